/*
 * Supplies the main feed screen to BaseFeedFragment by overriding its factory hooks: an empty
 * FeedAdapter, a FeedActivityViewModel, FeedContentEM as the content model, and cached feed data
 * looked up by lastFetchedId through CachedEntityGetter. It registers itself as the feed update
 * listener on the shared ContentUpdateModel each time its view is built. On every resume it
 * refreshes with the id ContentUpdateModel reports as updated. After the first resume, if
 * SocketHelper reports no connection, it also asks the view model to merge previous page
 * parameters.
 */
package com.talronix.pepoandroid.fragments.navfragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talronix.pepoandroid.customview.emptystate.FeedEmptyView;
import com.talronix.pepoandroid.customview.toolcomponents.HideFromFeedView;
import com.talronix.pepoandroid.helpers.SocketHelper;
import com.talronix.pepoandroid.helpers.ViewModel.ContentUpdateModel;
import com.talronix.pepoandroid.helpers.ViewModel.feed.FeedViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.feed.FeedActivityViewModel;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.adapters.feed.BaseContentAdapter;
import com.talronix.pepoandroid.helpers.adapters.feed.FeedAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.FeedContentEM;

import java.util.ArrayList;

public class FeedFragment extends BaseFeedFragment  implements ContentUpdateModel.FeedUpdateListener{

    /**
     * Starts true and is cleared at the end of the first onResume, so the offline merge of page
     * parameters is skipped on that first resume only.
     */
    private boolean firstResume = true;

    /**
     * Holds the view model built in createViewModel so onResume can reach it; stays null until the
     * base class calls createViewModel.
     */
    private FeedViewModel feedViewModel;

    @Override
    protected BaseContentAdapter createFeedAdapter() {
        return newFeedAdapter();
    }

    @Override
    protected FeedViewModel createViewModel() {
        // The reference is kept before returning, so a subclass overriding newFeedViewModel still
        // ends up stored here.
        feedViewModel = newFeedViewModel();
        return feedViewModel;
    }

    @Override
    protected BaseContentEM getContentModel() {
        return getFeedContentEM();
    }


    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    /**
     * Creates a feed adapter with an empty list.
     */
    protected FeedAdapter newFeedAdapter() {
        return new FeedAdapter(new ArrayList<>());
    }

    @Override
    protected com.talronix.pepoandroid.pojos.feed.BaseContentData getFeedData(String lastFetchedId) {
        // Passes lastFetchedId through unchanged to the cached entity store.
        return CachedEntityGetter.getInstance().getFeedContentData(lastFetchedId);
    }

    /**
     * Overridable factory; whatever it returns becomes feedViewModel through createViewModel.
     */
    protected FeedViewModel newFeedViewModel() {
        return new FeedActivityViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // Registration runs on every view creation, so a recreated view registers the fragment
        // again.
        ContentUpdateModel.getInstance().setFeedUpdateListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The refresh runs on every resume, including the first, because it comes before the
        // firstResume check.
        refreshFeed(ContentUpdateModel.getInstance().getUpdatedContentId());
        if(!SocketHelper.getInstance().isConnected() && !firstResume){
            // Guards against resuming before the base class has created the view model.
            if (feedViewModel != null) {
                feedViewModel.mergePreviousPageParams();
            }
        }

        firstResume = false;
    }

    @Override
    protected void createFeedOptionsView() {
        feedOptionsView = new HideFromFeedView(getContext());
    }

    @Override
    protected View createEmptyView() {
        // Built from the application context rather than the fragment's, with this fragment as the
        // button click listener.
        return FeedEmptyView.create(AppGlobals.application.getApplicationContext()).
                setOnButtonClickListener(this);
    }

    @Override
    public boolean handleBackPressed() {
        return super.handleBackPressed();
    }

    @Override
    public void autoRefresh() {
        Log.i("FeedActivityFragment", "AutoRefresh");
        super.refreshIfEmpty();
    }

    /**
     * Overridable so a subclass can supply another content model; getContentModel returns whatever
     * this gives.
     */
    protected FeedContentEM getFeedContentEM() {
        return FeedContentEM.getInstance();
    }
}
