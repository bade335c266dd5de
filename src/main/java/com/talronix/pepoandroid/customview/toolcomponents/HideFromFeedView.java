package com.talronix.pepoandroid.customview.toolcomponents;

import android.content.Context;

/**
 * The options sheet of the home feed (FeedFragment), whose hide-post and hide-channel rows take
 * the item out of the feed. It keeps FeedOptionsView's rows and behaviour as they are.
 */
public class HideFromFeedView extends FeedOptionsView {

    public HideFromFeedView(Context context) {
        super(context);
    }
}
