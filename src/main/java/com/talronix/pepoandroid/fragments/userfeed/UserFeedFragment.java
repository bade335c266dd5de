/*
 * Feed page showing one user's content; the user id arrives as the "user_id" argument that
 * newInstance sets. The adapter and view model are created lazily and handed to BaseFeedFragment
 * through its create hooks. Content comes from UFContentEM and CachedEntityGetter, and pull to
 * refresh and the empty view are turned off.
 */
package com.talronix.pepoandroid.fragments.userfeed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.talronix.pepoandroid.fragments.navfragments.BaseFeedFragment;
import com.talronix.pepoandroid.helpers.ViewModel.feed.FeedViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.feed.UserProfileViewModel;
import com.talronix.pepoandroid.helpers.adapters.feed.BaseContentAdapter;
import com.talronix.pepoandroid.helpers.adapters.feed.UserFeedAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.UFContentEM;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;

import java.util.ArrayList;

public class UserFeedFragment extends  BaseFeedFragment {
    /**
     * Defaults to 10 and is replaced in onAttach from the fragment arguments.
     */
    private Long userId = 10L;
    private UserFeedAdapter feedAdapter = null;
    private UserProfileViewModel feedViewModel = null;

    @Override
    protected BaseContentAdapter createFeedAdapter() {
        // Returns the same adapter on every call; it is created with an empty list on first use.
        return getFeedAdapter();
    }

    @Override
    protected FeedViewModel createViewModel() {
        return getFeedViewModel();
    }

    public Long getFeedUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public void onPageReset() {
        // Not implemented
    }

    protected UserFeedAdapter getFeedAdapter() {
        if (feedAdapter == null)
            feedAdapter = new UserFeedAdapter(new ArrayList<>());
        return feedAdapter;
    }

    protected UserProfileViewModel getFeedViewModel() {
        // Lazily create the view model for this user
        if(feedViewModel == null) {
            // The id is read only here, so calling setUserId after the first call leaves the
            // existing view model unchanged.
            feedViewModel = new UserProfileViewModel(getFeedUserId());
        }
        return feedViewModel;
    }

    @Override
    protected boolean isPullToRefreshEnabled() {
        // Pull to refresh is off, and createEmptyView returns null, so no empty view is shown.
        return false;
    }

    @Override
    protected View createEmptyView() {
        return null;
    }

    @Override
    protected BaseContentEM getContentModel() {
        return UFContentEM.getInstance();
    }

    @Override
    public void onAttach(final Context context) {
        // Needs arguments holding "user_id", as newInstance sets; Bundle.getLong gives 0 when the
        // key is absent, and a null bundle throws. The id is set before super.onAttach runs.
        setUserId(getArguments().getLong("user_id"));
        super.onAttach(context);
    }

    @Override
    protected BaseContentData getFeedData(String tabSelector) {
        // Data comes from the cached getter, keyed by the tab selector string.
        return CachedEntityGetter.getInstance().getUFContentData(tabSelector);
    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment UserFeedFragment.
     */

    public static UserFeedFragment newInstance(final Long userId) {
        // userId must be non-null, because putLong unboxes it.
        final Bundle bundle = new Bundle();
        bundle.putLong("user_id", userId);
        UserFeedFragment fragment = new UserFeedFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

}
