/*
 * Supplies an activity list to BaseFeedFragment through the same factory hooks as the feed: a
 * MyActivityAdapter, a MyActivityViewModel, MyActivityContentEM as content model, and cached
 * activity data looked up by lastFetchedId through CachedEntityGetter. It registers as the
 * activity update listener on ContentUpdateModel in onCreate, once per fragment creation, where
 * FeedFragment does so per view. Each resume reports the fragment as visible, and autoRefresh has
 * an empty body, so auto refresh requests leave this list unchanged.
 */
package com.talronix.pepoandroid.fragments.navfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talronix.pepoandroid.customview.emptystate.PostsEmptyView;
import com.talronix.pepoandroid.helpers.ViewModel.ContentUpdateModel;
import com.talronix.pepoandroid.helpers.ViewModel.feed.FeedViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.feed.MyActivityViewModel;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.adapters.feed.BaseContentAdapter;
import com.talronix.pepoandroid.helpers.adapters.feed.MyActivityAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.MyActivityContentEM;

import java.util.ArrayList;

public class MyActivityFragment extends BaseFeedFragment implements ContentUpdateModel.MyActivityUpdateListener{
    public static MyActivityFragment newInstance() {
        return new MyActivityFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Done in onCreate, so it happens once per fragment instance rather than each time the
        // view is rebuilt.
        ContentUpdateModel.getInstance().setMyActivityUpdateListener(this);
    }

    @Override
    protected BaseContentAdapter createFeedAdapter() {
        // The adapter starts with an empty list.
        return new MyActivityAdapter(new ArrayList<>());
    }

    @Override
    protected com.talronix.pepoandroid.pojos.feed.BaseContentData getFeedData(String lastFetchedId) {
        return CachedEntityGetter.getInstance().getMyActivityContentData(lastFetchedId);
    }

    @Override
    protected FeedViewModel createViewModel() {
        // Returns a new view model without keeping a field for it, unlike FeedFragment, since
        // nothing here uses it later.
        return new MyActivityViewModel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected View createEmptyView() {
        return PostsEmptyView.create(AppGlobals.application.getApplicationContext()).
                setOnButtonClickListener(this);
    }

    @Override
    public boolean handleBackPressed() {
        return super.handleBackPressed();
    }

    @Override
    public void autoRefresh() {
    }

    @Override
    protected BaseContentEM getContentModel() {
        return MyActivityContentEM.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after the base onResume on every resume, marking the fragment visible.
        notifyVisibilityChanged(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
