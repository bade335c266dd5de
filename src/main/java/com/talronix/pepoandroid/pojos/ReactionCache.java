/*
 * Pairs a message id with the reaction views built for it, an extra overflow view and a show-all
 * flag; nothing here changes them after construction.
 */
package com.talronix.pepoandroid.pojos;

import android.view.View;

import java.util.ArrayList;

/**
 * The reaction views built for one message, and the show-all view kept beside them.
 */
public class ReactionCache {

    private long messageId;
    private ArrayList<View> views;
    private View overflowView;
    private boolean showAllEnabled;

    public ReactionCache(long messageId, ArrayList<View> views, View overflowView, boolean showAllEnabled) {
        this.messageId = messageId;
        this.views = views;
        this.overflowView = overflowView;
        this.showAllEnabled = showAllEnabled;
    }

    public ArrayList<View> getViews() {
        return views;
    }

    /**
     * Returns the same list as getViews, not a copy, so a change made through either is seen by
     * both.
     */
    public ArrayList<View> getReactions() {
        return views;
    }

    public View getOverflowView() {
        return overflowView;
    }

    /**
     * Returns the show-all flag, as isShowAllEnabled does; it is not worked out from the overflow
     * view or the list size.
     */
    public boolean hasOverflow() {
        return showAllEnabled;
    }

    public boolean isShowAllEnabled() {
        return showAllEnabled;
    }
}
