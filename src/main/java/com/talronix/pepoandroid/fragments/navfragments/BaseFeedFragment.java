/*
 * Hosts a paged feed list in a RecyclerView, plus the overlays a user opens from it: a text
 * reaction box, a slide-in emoji picker and an options sheet, each added to the activity's
 * root_view. Subclasses supply the adapter, view model, empty view and content model. onAttach
 * builds the adapter and view model, onCreateView wires them to the views and registers this
 * fragment as their listener, and onDestroyView clears those listeners. The view model's callbacks
 * either replace (onFeedPageLoaded) or append (onFeedLoaded) content ids, and they stop the
 * loader, the refresh spinner and the older-page guard. Hide, unhide and report actions call the
 * message and conversation APIs and show progress on the row; when the result arrives they update
 * the adapter and the persisted content model.
 */
package com.talronix.pepoandroid.fragments.navfragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.ViewHolders.feed.FeedViewHolder;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.feed.FeedContentView;
import com.talronix.pepoandroid.customview.feed.FeedContentView.FeedFragmentInteractionListener;
import com.talronix.pepoandroid.customview.feed.FeedContentView.FeedMessageInteractionListener;
import com.talronix.pepoandroid.customview.feed.HiddenMessageView.HiddenMessageListener;
import com.talronix.pepoandroid.customview.feed.MessageActivity.FeedMessageActivityView;
import com.talronix.pepoandroid.customview.EmojiPickerView;
import com.talronix.pepoandroid.customview.EmojiPickerView.EmojiSelectionListener;
import com.talronix.pepoandroid.customview.messageview.TextReactionBox;
import com.talronix.pepoandroid.customview.messageview.TextReactionBox.TextReactionListener;
import com.talronix.pepoandroid.customview.reactions.MessageReactionsView;
import com.talronix.pepoandroid.customview.toolcomponents.FeedOptionsView;
import com.talronix.pepoandroid.customview.toolcomponents.FeedOptionsView.FeedOptionsListener;
import com.talronix.pepoandroid.customview.toolcomponents.PepoPullToRefreshView;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.ViewModel.ContentUpdateModel;
import com.talronix.pepoandroid.helpers.ViewModel.feed.FeedViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.feed.FeedViewModel.FeedListener;
import com.talronix.pepoandroid.helpers.chat.ConversationApi;
import com.talronix.pepoandroid.helpers.chat.MessageApi;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.feed.BaseContentAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.BaseContentEM;
import com.talronix.pepoandroid.helpers.analytics.events.ScreenEvent.ScreenData;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.feed.BaseContentData;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Abstract feed page; the listener interfaces let the adapter, overlays, pull-to-refresh view,
 * view model and hide APIs all call back into this one fragment.
 */
public abstract class BaseFeedFragment extends BaseChildPageFragment implements View.OnClickListener ,
        FeedFragmentInteractionListener ,HiddenMessageListener,
        EmojiSelectionListener ,
        TextReactionListener, PepoPullToRefreshView.OnChildScrollUpCallback, PepoPullToRefreshView.OnRefreshListener,
        FeedOptionsListener , ContentUpdateModel.ContentUpdateListener, FeedListener, ConversationApi.HideListener, MessageApi.MessageHideListener{

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private BaseContentAdapter feedAdapter;
    /**
     * rootView is the activity's root_view, not part of this fragment's layout, so every overlay
     * added to it covers the whole activity.
     */
    private FrameLayout rootView, emptyView;

    private EmojiPickerView reactionsView;
    private TextReactionBox messageOverlay;
    /**
     * isOverlayVisible tracks the emoji picker and isMessageOverlayVisible tracks the text
     * reaction box; handleBackPressed reads both to decide what to close first.
     */
    private boolean isOverlayVisible = false ,isMessageOverlayVisible = false;

    /**
     * Replaced by a new instance on each onFeedActionTaken; showReportDialog only reports while it
     * is non-null.
     */
    protected FeedOptionsView feedOptionsView;
    private RelativeLayout loadProgressLayout;
    private AnimationDrawable loaderAnimation;
    private TextView postUpdateText;
    /**
     * Static and never reassigned in this class, so the prependFeed, refreshFeed and deleteFeed
     * logs stay off unless it is edited here.
     */
    private static boolean DEBUG_LOGS = false;

    private TextView fetchingFeedsText ;
    private PepoPullToRefreshView pullToRefreshView;
    private boolean isInitialDataLoaded = false ;
    /**
     * Set only when the parent fragment is a HomeFragment; canScrollUp reads its app bar state.
     */
    private TabLayoutFragment homeFragment;
    private FeedViewModel baseFeedViewModel;

    /**
     * Shared by every options view: the first animation end marks the view as added (its show
     * finished), and the next one removes it from rootView and clears the flag (its hide
     * finished), so isAdded is true only between a completed show and the end of its hide.
     */
    private AnimatorListenerAdapter feedOptionsAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if(null != feedOptionsView){
                if(feedOptionsView.isAdded()) {
                    rootView.removeView(feedOptionsView);
                    feedOptionsView.setAdded(false);
                }else{
                    feedOptionsView.setAdded(true);
                }
            }
        }
    };

    private FeedMessageInteractionListener interactionListener;
    /**
     * Written by the scroll listener on every scroll event; canShowFeedItem starts its scan from
     * the stored firstVisiblePosition.
     */
    private int firstVisiblePosition, visibleItemCount;
    /**
     * isFetchingOlder keeps the scroll listener from firing a second older-page request. Only
     * onFeedPageLoaded, onFeedLoaded and onError clear it. scrollToTopPending asks for one latest-page
     * fetch when a requested scroll reaches position 0.
     */
    private boolean isFetchingOlder = false ,scrollToTopPending = false;

    /**
     * Downward scrolls may request an older page, and any other scroll can complete a pending
     * scroll-to-top fetch.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        // Number of items left below the visible window that triggers the older-page request.
        private int prefetchThreshold = 5;
        int itemCount;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            visibleItemCount = recyclerView.getChildCount();
            itemCount = layoutManager.getItemCount();
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            // A dy of 0 or less goes to the else branch, which includes layout passes that report
            // no movement.
            if(dy > 0) {
                // Load older items once the end of the list comes near
                if (!isFetchingOlder && itemCount - visibleItemCount <= firstVisiblePosition +
                        prefetchThreshold) {
                    isFetchingOlder = true;
                    loadOlderFeed();
                    Log.i("BaseFeedFragment", "Fetching older feed data");
                }
            }else{
                if(scrollToTopPending && firstVisiblePosition == 0){
                    scrollToTopPending = false;
                    fetchLatestFeed();
                }
            }
        }
    };

    /**
     * Maps an adapter content id to its data; canShowFeedItem relies on this for each visible
     * position.
     */
    protected abstract BaseContentData getFeedData(String contentId);

    /**
     * Called in onAttach, and again in onCreateView only if the adapter is still null.
     */
    protected abstract BaseContentAdapter createFeedAdapter();

    /**
     * Called in onAttach, and again in onCreateView only if the view model is still null.
     */
    protected abstract FeedViewModel createViewModel();

    /**
     * May return null, in which case the empty container stays blank.
     */
    protected abstract View createEmptyView();

    /**
     * Receives hide and unhide results so the stored post and conversation visibility matches the
     * adapter.
     */
    protected abstract BaseContentEM getContentModel();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement FeedMessageInteractionListener, because it is handed to the
        // adapter as the view listener; any other host fails fast here.
        if(!(context instanceof FeedMessageInteractionListener)){
            throw new RuntimeException("Fragment Holding Activity should implement FeedActivityInteractionListener");
        }
        interactionListener = (FeedMessageInteractionListener) context;
        // Built at attach time so they outlive the view; onDestroyView only detaches their
        // listeners, and the next onCreateView reattaches them.
        baseFeedViewModel = createViewModel();
        feedAdapter = createFeedAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel_feed, container, false);
        // Looked up on the activity, not on the inflated view, so getActivity() must be non-null
        // when the view is created.
        rootView = (FrameLayout) getActivity().findViewById(R.id.root_view);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        // WrapContentLinearLayoutManager is built with a 5.0F float argument; the same manager
        // serves the scroll listener, canShowFeedItem and the scroll-to-top logic.
        layoutManager = new WrapContentLinearLayoutManager(getActivity(), 5.0F);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(feedAdapter);
        recyclerView.addOnScrollListener(scrollListener);

        emptyView  = (FrameLayout)v.findViewById(R.id.empty_view);
        View emptyviewLayout =  createEmptyView();
        if(null != emptyviewLayout){
            emptyView.addView(emptyviewLayout);
        }

        pullToRefreshView = (PepoPullToRefreshView) v.findViewById(R.id.swipeLayout);
        // When a subclass disables pull-to-refresh, the whole view is disabled, and onRefresh and
        // fetchLatestFeed skip setRefreshing.
        if(isPullToRefreshEnabled()) {
            pullToRefreshView.setOnChildScrollUpCallback(this);
            pullToRefreshView.setOnRefreshListener(this);
        }else{
            pullToRefreshView.setEnabled(false);
        }

        loadProgressLayout = (RelativeLayout)v.findViewById(R.id.load_progress_layout);
        fetchingFeedsText = (TextView)v.findViewById(R.id.fetching_feeds_text);
        ImageView loaderIconView = (ImageView)v.findViewById(R.id.feed_loader);
        loaderAnimation = (AnimationDrawable)loaderIconView.getBackground();
        if(baseFeedViewModel == null){
            baseFeedViewModel = createViewModel();
        }
        // Registers this fragment for the view model's page, error and update callbacks;
        // onDestroyView sets it back to null.
        baseFeedViewModel.setListener(this);

        postUpdateText = (TextView)v.findViewById(R.id.post_update_tv);
        // Hidden until showNewPostsUpdate receives a positive count; tapping it reaches onClick,
        // which scrolls to the top or fetches.
        postUpdateText.setVisibility(View.GONE);
        postUpdateText.setOnClickListener(this);
        if(getParentFragment() !=  null){
            Fragment parent = getParentFragment();
            if(parent instanceof  HomeFragment){
                homeFragment = (HomeFragment) parent;
            }
        }
        if(feedAdapter == null){
            feedAdapter = createFeedAdapter();
        }
        // The activity receives view events, and this fragment receives view holder and
        // hidden-message events, until onDestroyView nulls all three.
        feedAdapter.setViewListener(interactionListener);
        feedAdapter.setViewHolderListener(this);
        feedAdapter.setHiddenViewListener(this);
        return v;
    }

    /**
     * Subclasses override this to return false for feeds without pull-to-refresh.
     */
    protected boolean isPullToRefreshEnabled() {
        return true;
    }

    /**
     * Scans only from firstVisiblePosition, as stored by the last scroll event, up to the layout
     * manager's last visible position. A message outside that window gives false.
     */
    @Override
    public boolean canShowFeedItem(long messageId){
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        for (int position = firstVisiblePosition; position <= lastVisiblePosition; position++) {
            BaseContentData contentData = getFeedData(feedAdapter.getContentId(position));
            // Items with no message are skipped; the first item whose message id matches ends the
            // scan with true.
            if(null !=  contentData.getMessage() && contentData.getMessage().getMessageId() ==  messageId){
                return true;
            }
        }
        return false;
    }

    protected void showNewPostsUpdate(int newPostsCount) {
        if(newPostsCount >  0){
            postUpdateText.setVisibility(View.VISIBLE);
            // Only the plural suffix is passed to the format: empty for exactly 1, and "s" for any
            // larger count.
            postUpdateText.setText(String.format(Locale.US,ResourceHelper.getStringValue(R.string.new_posts_update),newPostsCount == 1?"":"s"));
        }else{
            postUpdateText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFeedPageLoaded(List<String> contentIds , boolean hasMore) {
        // An empty page shows the empty view and leaves isInitialDataLoaded false, so the next
        // onSelected reloads with the loader.
        if (contentIds.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            isInitialDataLoaded = false ;
        }else {
            emptyView.setVisibility(View.GONE);
            isInitialDataLoaded = true ;
        }
        // Replaces the adapter's whole id list, unlike onFeedLoaded, which appends.
        feedAdapter.setContentIds(contentIds);
        feedAdapter.notifyDataSetChanged();
        setLoadingState(false);
        pullToRefreshView.setRefreshing(false);
        isFetchingOlder = false;

    }

    @Override
    public void onFeedLoaded(List<String> contentIds) {
        // Appends to the existing ids, so older pages extend the list instead of replacing it.
        feedAdapter.addContentIds(contentIds);
        feedAdapter.notifyDataSetChanged();
        setLoadingState(false);
        pullToRefreshView.setRefreshing(false);
        isFetchingOlder = false;
    }

    @Override
    public void showError(String title, String message) {
        // Unlike onError, this also shows the empty view and resets isInitialDataLoaded, so the
        // next onSelected retries with the loader.
        emptyView.setVisibility(View.VISIBLE);
        pullToRefreshView.setRefreshing(false);
        setLoadingState(false);
        isInitialDataLoaded = false ;

    }

    @Override
    public void onError(VolleyError error) {
        // Only stops the loading indicators and releases the older-page guard; the current list
        // and empty view are left as they are.
        pullToRefreshView.setRefreshing(false);
        setLoadingState(false);
        isFetchingOlder = false;
    }

    @Override
    public void onRefresh() {
        // The loader stays hidden because the pull-to-refresh spinner already shows progress.
        reloadFeed(false);
        if(isPullToRefreshEnabled())
            pullToRefreshView.setRefreshing(true);
    }

    private void reloadFeed(boolean showLoader) {
        if(baseFeedViewModel == null){
            Log.e("BaseFeedFragment" , "Unexpected mBaseFeeViewModel is null");
        }else {
            // Starts a paged fetch with (showLoader, true, true); it differs from fetchLatestFeed
            // only in the first and last arguments.
            baseFeedViewModel.fetchFeedPaged(showLoader,true, true);
            // Re-registers this fragment as the view model listener after every fetch request.
            baseFeedViewModel.setListener(this);
            // Resets the shared new-posts counter, because this reload fetches those posts.
            ContentUpdateModel.getInstance().setNewPostsCount(0);
        }
    }

    private void loadOlderFeed() {
        if (baseFeedViewModel == null) {
            Log.e("BaseFeedFragment", "Unexpected mBaseFeeViewModel is null");
        } else {
            // Requests the next older page; isFetchingOlder, set by the scroll listener, blocks
            // repeats until a load or error callback clears it.
            baseFeedViewModel.fetchFeed(false, false);
            baseFeedViewModel.setListener(this);
        }
    }

    private void fetchLatestFeed() {
        if(baseFeedViewModel == null){
            Log.e("BaseFeedFragment" , "Unexpected mBaseFeeViewModel is null");
        }else {
            // Paged fetch with (false, true, false); it is used by the new-posts banner,
            // scroll-to-top and refreshIfEmpty, and it shows the pull spinner instead of the
            // loader.
            baseFeedViewModel.fetchFeedPaged(false,true, false);
            baseFeedViewModel.setListener(this);
            if(isPullToRefreshEnabled())
                pullToRefreshView.setRefreshing(true);
            ContentUpdateModel.getInstance().setNewPostsCount(0);
        }
    }

    private void setLoaderVisible(boolean visible){
        if(visible){
            loadProgressLayout.setVisibility(View.VISIBLE);
            loaderAnimation.start();
        }else {
            loadProgressLayout.setVisibility(View.GONE);
            loaderAnimation.stop();
        }
    }

    /**
     * Shows or hides the animated loader together with the "fetching feeds" text.
     */
    private void setLoadingState(boolean isLoading) {
        setLoaderVisible(isLoading);
        fetchingFeedsText.setVisibility(isLoading?View.VISIBLE:View.GONE);
    }

    @Override
    public void onSelected(){
        super.onSelected();
        Log.d("BaseFeedFragment" , "onSelected called with mInitialDataLoaded :"+isInitialDataLoaded);
        // Runs on the first selection, and again after an empty page, showError or clearPage have
        // reset the flag.
        if(!isInitialDataLoaded){
            reloadFeed(true);
            setLoadingState(true);
            emptyView.setVisibility(View.GONE);
        }
        // Called on every selection, loaded or not, so the adapter always reports against this
        // screen.
        feedAdapter.setScreenData(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports visibility before redrawing, so rows bound on resume see the feed as visible.
        notifyVisibilityChanged(true);
        feedAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume: each attached FeedViewHolder is removed from the adapter through
        // removeContent when the page goes to the background.
        unregisterVisibleViews();
    }

    private void unregisterVisibleViews() {

        if(layoutManager != null && recyclerView != null) {
            // Only children currently attached to the layout manager are visited; recycled holders
            // are not reached.
            for (int index = 0; index < layoutManager.getChildCount(); index++) {
                final View childAt = layoutManager.getChildAt(index);
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(childAt);
                if( holder instanceof FeedViewHolder) {
                    FeedViewHolder feedViewHolder = (FeedViewHolder) holder;
                    feedAdapter.removeContent(feedViewHolder);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.post_update_tv:
                scrollToTopOrRefresh();
                break;
            default:
                // Any click not on the new-posts banner is forwarded to the activity, if the
                // activity handles clicks.
                if(getActivity() instanceof  View.OnClickListener){
                    ((View.OnClickListener)getActivity()).onClick(v);
                }
        }
    }

    /**
     * If the first visible position is 0, the latest page is fetched now. Otherwise it scrolls to 0 and
     * scrollToTopPending makes the scroll listener fetch once firstVisiblePosition reaches 0.
     */
    private void scrollToTopOrRefresh() {
        // At position 0 the list is already at the top, so it fetches at once; otherwise the fetch
        // waits for the scroll listener.
        if(layoutManager.findFirstVisibleItemPosition() == 0){
            fetchLatestFeed();
        }else{
            recyclerView.smoothScrollToPosition(0);
            scrollToTopPending = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter and view model survive the view, so their references back to this fragment
        // are cleared here and restored in onCreateView.
        feedAdapter.setViewListener(null);
        feedAdapter.setViewHolderListener(null);
        feedAdapter.setHiddenViewListener(null);
        baseFeedViewModel.setListener(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onFeedItemSelected(long messageId) {

        // The conversation id comes from the cached message, so the message must already be in
        // CachedEntityGetter's cache.
        long chatId = CachedEntityGetter.getInstance().getMessageData(messageId).getConversationId();

        Activity contextCompat = getActivity();
        if (contextCompat != null) {
            // Stops the keyboard from resizing the window while the reaction box takes text input.
            contextCompat.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

            messageOverlay = new TextReactionBox(contextCompat , this);
            messageOverlay.setChatId(chatId);
            messageOverlay.setMessageId(messageId);
            // The box stays on rootView until onReactionSent, onReactionBoxClosed or
            // handleBackPressed removes it.
            rootView.addView(messageOverlay);
            isMessageOverlayVisible = true;
        }

    }

    @Override
    public void onFeedItemDismissed(long messageId) {

        // Opens the emoji picker for the message, with its conversation id taken from the cache.
        long chatId = CachedEntityGetter.getInstance().getMessageData(messageId).getConversationId();
        FragmentActivity contextCompat = getActivity();

        if (contextCompat != null) {
            CommonUtils.hideKeyboard(contextCompat);

            reactionsView = new EmojiPickerView(contextCompat);
            reactionsView.setmListener(this);
            reactionsView.initViews();

            reactionsView.setmChatId(chatId);
            reactionsView.setmMessageId(messageId);
            // A message id of 0 opens the picker for choosing a primary reaction, and any other id
            // opens it with the "All Reactions" heading.
            if(messageId == 0) {
                reactionsView.setmHeading("Set a Primary Reaction");
            }else {
                reactionsView.setmHeading("All Reactions");
            }
            showSlideInView(reactionsView);

        }
    }

    /**
     * Overridable factory; onFeedActionTaken calls it each time, so every options sheet is a new
     * view.
     */
    protected void createFeedOptionsView(){
        feedOptionsView = new FeedOptionsView(getContext());
    }

    @Override
    public void onEmojiPicked(Emoji emoji, long chatid, long messageId) {
        try{
            // Passing the message id and emoji lets the close animation apply the reaction to the
            // visible row; exceptions are only printed.
            hideSlideInView(reactionsView, messageId, emoji);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void showSlideInView(View view){
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
        // setFillAfter keeps the view at its end position once the slide-in finishes.
        anim.setFillAfter(true);
        anim.setFillEnabled(true);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The picker fills the root except for a 10dp gap at the top.
        layoutParams.topMargin = ResourceHelper.getDimensionValue(R.dimen.dp_10);

        view.setLayoutParams(layoutParams);
        rootView.addView(view);
        view.startAnimation(anim);

        isOverlayVisible = true;
        // Tells the feed it is covered while the picker is open; hideSlideInView reports it
        // visible again.
        notifyVisibilityChanged(false);

    }

    @Override
    public void onBackPressed() {

        // Closes the picker with id 0 and no emoji, so no reaction is applied after the animation.
        hideSlideInView(reactionsView, 0, null);

    }

    private void hideSlideInView(final View view, final long messageId, final Emoji emoji) {
        // Moves the view down by 5.2 times its own height over 400 ms.
        Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 5.2f);
        anim.setDuration(400);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);

        view.startAnimation(anim);
        // The view is removed straight after the animation starts, and the overlay flag and feed
        // visibility are reset at once instead of waiting for the animation to end.
        rootView.removeView(view);
        isOverlayVisible = false;
        notifyVisibilityChanged(true);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(this.getClass().getName(), "Close Animation Complete");
                // The reaction is applied only for a real pick: non-null emoji, positive message
                // id and non-empty text. A back press passes 0 and null, so it changes nothing.
                if (emoji != null && messageId > 0 && !TextUtils.isEmpty(emoji.getText())) {
                    updateReactionView(messageId , emoji.getText());
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    @Override
    public void onReactionSent(long chatId, long messageId , String reaction) {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        // A null or empty reaction leaves the box open; otherwise the box is removed and the
        // visible row shows the new reaction.
        if(reaction!=null && !TextUtils.isEmpty(reaction)) {
            try {
                rootView.removeView(messageOverlay);
                isMessageOverlayVisible =  false;
                updateReactionView(messageId, reaction);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReactionBoxClosed() {
        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }
        // Closes the box without changing any reaction.
        rootView.removeView(messageOverlay);
        isMessageOverlayVisible = false;

    }
    private void updateReactionView(long messageId , String reactionCode){
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Walks only the attached children and stops at the first FeedMessageActivityView for the
        // message; a row scrolled out of view is not updated here.
        for (int index = 0; index < layoutManager.getChildCount(); index++) {
            final View childAt = layoutManager.getChildAt(index);
            if(childAt instanceof FeedMessageActivityView){
                FeedMessageActivityView feedMessageView = (FeedMessageActivityView) childAt;
                if(feedMessageView.getmMessageData().getMessageId()== messageId){
                    MessageReactionsView messageReactionsView = feedMessageView.getChannelReactionView();
                    if(messageReactionsView != null){
                        messageReactionsView.setSource(reactionCode);
                    }
                    break ;
                }
            }
        }
    }

    private void showReportDialog(final MessageData chatData){
        String text = "Chirply is a safe community with 0 tolerance for bullying or abuse. Click below to Report this message and user and our team will review it immediately.";
        final InstallDialogBuilder installDialogBuilder = new InstallDialogBuilder(
                "Report Message", text, getActivity());
        installDialogBuilder.setText(text);
        String title= "Report Message";
        installDialogBuilder.setHeading(title);
        installDialogBuilder.setListener(new InstallDialogBuilder.InstallDialogListener() {
            @Override
            public void onInstall(String responseText) {
                // feedOptionsView exists only after onFeedActionTaken, so a report goes out only
                // once the options sheet has been created; otherwise it is just logged.
                if(feedOptionsView != null && chatData != null) {
                    feedOptionsView.track("report", chatData);
                    new MessageApi(chatData).reportMessage(chatData.getMessageId());
                }else{
                    Log.e("BaseFeedFragment" , "Null value of FeedOptionsView Or ChatDat");
                }
            }

            // Cancel and the bottom button do nothing; only onInstall sends the report.
            @Override
            public void onCancel(String responseText) {

            }

            @Override
            public void onBottomClick(String responseText) {

            }


        });
        installDialogBuilder.show();
    }

    @Override
    public void onFeedActionTaken(BaseContentData contentData, BaseMessageData baseMessageData) {
        createFeedOptionsView();
        // Builds a new options sheet for this item; its source position is the item's current
        // index in the adapter.
        String contentId = contentData.getId();
        feedOptionsView.setScreenParams(this);
        feedOptionsView.setContentData(contentData);
        feedOptionsView.setSourcePosition(feedAdapter.indexOfContent(contentId));

        feedOptionsView.setData(baseMessageData);
        // Stores the message data as a view tag under R.id.chat_data.
        feedOptionsView.setTag(R.id.chat_data , baseMessageData);
        rootView.addView(feedOptionsView);
        // The shared animator listener sets the added flag when show() finishes and removes the
        // sheet after its hide animation.
        feedOptionsView.setAnimatorListenerAdapter(feedOptionsAnimatorListener);
        feedOptionsView.setListener(this);
        feedOptionsView.show();
    }

    @Override
    public void onFeedLinkOpened(String contentId) {
        // Drops the item from the list and marks the cached content deleted.
        feedAdapter.removeContent(contentId);
        CachedEntityGetter.getInstance().getFeedContentData(contentId).markDeleted();
    }

    /**
     * Closes one layer per call, in this order: emoji picker, text reaction box, options sheet.
     * Returns false when something was closed and true when nothing was open.
     */
    public boolean handleBackPressed(){
        if(isOverlayVisible){
            hideSlideInView(reactionsView , 0 , null);
            notifyVisibilityChanged(true);
        }else if(isMessageOverlayVisible){
            rootView.removeView(messageOverlay);
            isMessageOverlayVisible = false;
        }else if(feedOptionsView != null && feedOptionsView.isAdded()){
            // hide() animates the sheet out; the shared animator listener removes it from rootView
            // when that animation ends.
            feedOptionsView.hide();
        }else{
            return true;
        }
        return false;
    }

    @Override
    public void onHeadingClicked(int newTag) {
        // The handlers from here to onEditPostClicked forward events to the activity's listener
        // when it is set.
        if(interactionListener != null){
            interactionListener.onItemHidden(newTag);
        }
    }

    @Override
    public void onHidePost(String contentId ,  long chatId, int position) {
        // The message is looked up by the chatId parameter; an uncached message means no request
        // and no row progress.
        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(chatId);
        if(messageData != null){
            setItemLoading(contentId , true);
            MessageApi messageApi = new MessageApi(messageData);
            // Shows progress on the row first; onHideResult or onHideChanged turns it off when the
            // result comes back.
            messageApi.hideMessage(contentId, true ,this);
        }
    }

    @Override
    public void onHideChannel(String baseContentId, long messageId, long chatMessageId) {
        setItemLoading(baseContentId, true);
        // Requests the conversation hide with true and this fragment as callback; the row spinner
        // is cleared in onHideResult or onHideChanged.
        new ConversationApi().hideConversation(baseContentId, messageId, chatMessageId,true, BaseFeedFragment.this);
    }

    @Override
    public void onReportClicked(long chatId, int position) {
        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(chatId);
        // The cached message for chatId may be null; the dialog's confirm handler checks it before
        // reporting.
        showReportDialog(messageData);
    }

    @Override
    public void onMoreOptionsClicked(long chatId, int position) {
        if(interactionListener != null){
            interactionListener.onRangeChanged(chatId , position);
        }
    }

    @Override
    public void onEditPostClicked(long chatId, int position) {
        if(interactionListener != null){
            interactionListener.onTagSelected("feed");
        }
    }

    @Override
    public void onHideResult(String baseContentId, long messageId, long chatMessageId , boolean willHide) {
        // Updates the adapter, persists the conversation visibility through the subclass's content
        // model, then clears the row spinner started by the request.
        feedAdapter.setHiddenState(messageId, chatMessageId, willHide);
        getContentModel().updateConversationContentVisibility(chatMessageId,willHide);
        setItemLoading(baseContentId, false);
    }

    @Override
    public void onHideChanged(String baseContentId, long messageId, boolean isActive) {
        // Same flow as onHideResult, for a single post's active state.
        feedAdapter.setActiveState(messageId, isActive);
        getContentModel().updatePostContentVisibility(messageId, isActive);
        setItemLoading(baseContentId, false);
    }

    @Override
    public void onUnhideMessage(String contentId, long messageId) {
        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
        if(messageData != null){
            setItemLoading(contentId , true);
            MessageApi messageApi = new MessageApi(messageData);
            // Same request as onHidePost, with false to show the message again.
            messageApi.hideMessage(contentId, false ,this);
        }
    }
    @Override
    public void onUnhideConversation(String contentId,  long messageId) {
        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
        if(messageData != null){
            setItemLoading(contentId , true);
            // Passes the cached message's conversation id as the conversation argument, with false
            // to unhide.
            new ConversationApi().hideConversation(contentId, messageId, messageData.getConversationId(),
                    false, BaseFeedFragment.this);
        }
    }

    @Override
    public void onOptionsClicked() {
        if(interactionListener != null){
            interactionListener.onTagSelected("feed");
        }
    }

    private void setItemLoading(String contentId, boolean isLoading) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Only attached FeedContentView rows are searched; a row scrolled out of view keeps
        // whatever progress state it is rebound with.
        for (int index = 0; index < layoutManager.getChildCount(); index++) {
            final View childAt = layoutManager.getChildAt(index);
            if(childAt instanceof FeedContentView) {
                FeedContentView feedContentView = (FeedContentView) childAt;
                if(feedContentView.getContentId() != null && feedContentView.getContentId().equals(contentId)) {
                    if(isLoading) {
                        feedContentView.showProgress();
                    }else{
                        feedContentView.hideProgress();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean canScrollUp(PepoPullToRefreshView pepoPullToRefreshView, View content) {
        // True when the list can still scroll up, or when a home parent exists and its app bar is
        // not EXPANDED; only when both are false is the content reported as at its top.
        return ViewCompat.canScrollVertically(recyclerView, -1) || (homeFragment != null && TabLayoutFragment.State.EXPANDED != homeFragment.getAppBarState());
    }

    @Override
    public void onNewPostsCountChanged(int count) {
        showNewPostsUpdate(count);
    }

    @Override
    public void onContentIdsChanged(ArrayList<String> contentIds) {
        if(feedAdapter != null){
            // Replaces the adapter's id list with the one from the update model; an adapter that
            // is still null ignores the update.
            feedAdapter.setContentIds(contentIds);
        }
    }

    protected void refreshIfEmpty() {
        // Fetches when isReadyToShow() is false or the list is at position 0; with a ready page
        // and a null layout manager nothing happens.
        if(!isReadyToShow() || (null != layoutManager && layoutManager.findFirstVisibleItemPosition() == 0)){
            fetchLatestFeed();
        }
    }
    /**
     * Hook for a feed page that is reset; the base does nothing.
     */
    public void onPageReset() {
    }

    @Override
    public void clearPage() {
        super.clearPage();
        // Clears the adapter and resets the flag so the next onSelected reloads with the loader.
        isInitialDataLoaded = false;
        feedAdapter.clearContents();
    }
    @Override
    public void scrollToTop() {
        if(recyclerView != null && layoutManager !=  null) {
            // Like scrollToTopOrRefresh, but scrollToTopPending is not set, so arriving at the top
            // does not fetch.
            if (layoutManager.findFirstVisibleItemPosition() == 0) {
                fetchLatestFeed();
            } else {
                recyclerView.smoothScrollToPosition(0);
            }
        }
    }


    @Override
    public void prependFeed(String contentId) {
        if(DEBUG_LOGS){
            Log.d("BaseFeedFragment" , "prependFeed triggered for contentId = "+contentId);
        }
        feedAdapter.prependContent(contentId);
        // Jumping to position 2 first keeps the smooth scroll short however far down the user was:
        // from position 40 it animates across two items, not forty.
        recyclerView.scrollToPosition(2);
        recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void refreshFeed(String contentId) {
        if(DEBUG_LOGS){
            Log.d("BaseFeedFragment" , "refreshFeed triggered for contentId = "+contentId);
        }
        // Rebinds the one item in the adapter; the list order is unchanged.
        feedAdapter.refreshContent(contentId);
    }

    @Override
    public void deleteFeed(String contentId) {
        if(DEBUG_LOGS){
            Log.d("BaseFeedFragment" , "deleteFeed triggered for contentId = "+contentId);
        }
        // Removes the item from the adapter only; the cached content is not marked deleted here,
        // unlike onFeedLinkOpened.
        feedAdapter.deleteContent(contentId);
    }

}
