/*
 * A detailed channel row that also shows the feed item's recent message count. It leaves the user
 * name and date stamp unset by overriding their bind steps with empty bodies.
 */
package com.talronix.pepoandroid.customview.ViewHolders.ChannelList;

import android.view.View;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.pojos.feed2.FeedData;
import com.talronix.production.R;

import java.util.Locale;

public class RecentChannelViewHolder extends DetailedChannelViewHolder {
    private TextView recentCountView;

    public RecentChannelViewHolder(View rootView) {
        super(rootView);

        recentCountView = (TextView) rootView.findViewById(R.id.recent_count);
    }

    @Override
    public void bind(FeedData f) {
        super.bind(f);

        // Shown only for a positive count, which is put into R.string.recent_count. Zero or less
        // hides the view.
        if (f.getMessagesCount() > 0) {
            recentCountView.setText(String.format(Locale.US, ResourceHelper.getStringValue(R.string.recent_count), f.getMessagesCount()));
            recentCountView.setVisibility(View.VISIBLE);
        } else {
            recentCountView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindUserName(FeedData f) {
        // -- not required for RecentChannelView
    }

    @Override
    protected void bindDateStamp(FeedData f) {
        // -- not required for RecentChannelView
    }
}
