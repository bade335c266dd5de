/*
 * Feed item view that inflates no layout of its own and has no heading views or data; its reset
 * and data-binding hooks do nothing.
 */
package com.talronix.pepoandroid.customview.feed;

import android.content.Context;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.formattedContentProviders.providers.MessageContentProvider;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;

public class EmptyFeedView extends FeedContentView {
    public EmptyFeedView(Context context) {
        super(context);
    }

    @Override
    public void resetView() {

    }

    @Override
    protected TextView getHeadingTextView() {
        return null;
    }

    @Override
    protected TextView getSubHeadingTextView() {
        return null;
    }

    /**
     * These overrides only delegate to FeedContentView, so content binding behaves exactly as in
     * the base class.
     */
    @Override
    public void bind(BaseContentData contentData, MessageContentProvider messageContentProvider) {
        super.bind(contentData, messageContentProvider);
    }

    @Override
    public BaseContentData getContentData() {
        return super.getContentData();
    }

    @Override
    protected BaseData getData() {
        return null;
    }

    @Override
    public void bindData(Object restoreState) {

    }
}
