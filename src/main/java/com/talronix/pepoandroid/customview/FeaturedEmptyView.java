/*
 * Inflates an empty-state layout with host and member sections and shows one of them by role; the
 * inflated view is not attached here, so callers take it from getMainView.
 */
package com.talronix.pepoandroid.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talronix.production.R;

public class FeaturedEmptyView extends LinearLayout {

    private boolean isHost = false;
    private View mainView;
    private LinearLayout hostView;
    private LinearLayout membersView;

    public FeaturedEmptyView(Context context) {
        super(context);
        mainView = LayoutInflater.from(context).inflate(R.layout.featured_empty_view,
                this, false);
        hostView = (LinearLayout) mainView.findViewById(R.id.host_view);
        membersView = (LinearLayout) mainView.findViewById(R.id.members_view);
    }

    public void setIsHost(boolean isHost) {
        this.isHost = isHost;
        // Only ever sets a section to VISIBLE and never hides the other one.
        if (isHost) {
            hostView.setVisibility(VISIBLE);
        } else {
            membersView.setVisibility(VISIBLE);
        }
    }

    public View getMainView() {
        return mainView;
    }
}
