/*
 * RecyclerView holder whose item view is a FeedContentView. Every method forwards to that view:
 * headings, binding content with its provider, the two listeners, and handing state objects out
 * and back in.
 */
package com.talronix.pepoandroid.customview.ViewHolders.feed;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;

import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.MessageContentProvider;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;

public class FeedViewHolder extends RecyclerView.ViewHolder {


    public FeedContentView getFeedView() {
        return feedView;
    }

    protected void setFeedView(FeedContentView feedView) {
        this.feedView = feedView;
    }

    private FeedContentView feedView;

    public FeedViewHolder(FeedContentView feedView) {
        super(feedView);
        this.setFeedView(feedView);
    }

    /**
     * Resets the view before giving it the adapter position. getAdapterPosition is -1
     * (NO_POSITION) while the holder has no valid position.
     */
    public void refresh() {
        getFeedView().resetView();
        getFeedView().setSourcePosition(getAdapterPosition());
    }


    public void setHeading(SpannableStringBuilder builder) {
        getFeedView().setHeading(builder);
    }

    public void setSubHeading(SpannableStringBuilder stringBuilder) {
        getFeedView().setSubHeading(stringBuilder);
    }


    public void bindFeedItem(BaseContentData contentData, MessageContentProvider provider) {
        getFeedView().bind(contentData, provider);
    }


    public BaseContentData getContentData() {
        return getFeedView().getContentData();
    }


    public void setFeedMessageInteractionListener(FeedContentView.FeedMessageInteractionListener feedMessageInteractionListener) {
        getFeedView().setFeedMessageInteractionListener(feedMessageInteractionListener);
    }

    /**
     * Takes the object that getRestoreStateData returned and passes it back to the view's
     * bindData.
     */
    public void restoreState(Object player) {
        getFeedView().bindData(player);
    }


    public void setFeedFragmentInteractionListener(FeedContentView.FeedFragmentInteractionListener feedFragmentInteractionListener) {
        getFeedView().setFeedFragmentInteractionListener(feedFragmentInteractionListener);
    }

    public Object getRestoreStateData() {
        return getFeedView().getRestoreStateData();
    }
}
