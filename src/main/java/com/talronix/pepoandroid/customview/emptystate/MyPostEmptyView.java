/*
 * Inflates my_post_empty_view without attaching it to this LinearLayout; callers get the inflated
 * view through getMainView and add it wherever the empty state should appear.
 */
package com.talronix.pepoandroid.customview.emptystate;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talronix.production.R;

public class MyPostEmptyView extends LinearLayout {

    private View mainView;

    public MyPostEmptyView(Context context) {
        super(context);
        mainView = LayoutInflater.from(context).inflate(R.layout.my_post_empty_view, this, false);
    }

    public View getMainView() {
        return mainView;
    }
}
