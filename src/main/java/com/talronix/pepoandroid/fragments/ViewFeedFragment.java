/*
 * Shows one category of chats as a paged, pull-to-refresh list, with a loader, per-category empty
 * states, a notifications badge and a report overlay for a chosen chat. A fetch starts in
 * fetchFeed or loadMoreFeed and runs through ConversationFetchTask into the Conversation model.
 * The model answers through appendChatAdapter, showFeedError or onError, which post their view
 * changes with runOnUi. The flags fetchInProgress, isLoading, hasMore, noMoreData and
 * pendingMoreData, together with lastPageCursor, are shared across these paths and decide whether
 * a new request may start and from which cursor. setCategory must run before onCreate, because
 * viewName, derived from the category, tags requests, sets the adapter's chat type and names the
 * remove broadcast; onAttach must create the model before onActivityCreated configures it.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.customview.ChatAccessDialog;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.emptystate.EmptyView;
import com.talronix.pepoandroid.customview.emptystate.HostingEmptyView;
import com.talronix.pepoandroid.customview.emptystate.LikesEmptyView;
import com.talronix.pepoandroid.customview.emptystate.MyChannelsEmptyView;
import com.talronix.pepoandroid.customview.toolcomponents.PepoPullToRefreshView;
import com.talronix.pepoandroid.customview.typeface.PepoSemiBoldTextView;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ContactImporter;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.ChatListAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.ChatSoftAnchor;
import com.talronix.pepoandroid.helpers.sqlite.models.Conversation;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.BasicConversationData;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.feed2.FeedData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.ClientError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as listener for its own views, the chat adapter, the conversation model, the
 * broadcast receiver and both dialogs, so callbacks from all of them read and write the same
 * fields below.
 */
public class ViewFeedFragment extends BaseChildPageFragment
    implements View.OnClickListener, ChatAccessDialog.ChatAccessListener, View.OnTouchListener,
    PepoPullToRefreshView.OnRefreshListener, ChatListAdapter.ChatListListener,
    PepoBroadcastReceiver.Callback, InstallDialogBuilder.InstallDialogListener,
    Conversation.ConversationModelListener, PepoPullToRefreshView.OnChildScrollUpCallback {
    /**
     * Set by ConversationFetchTask.markFetching and cleared by appendChatAdapter, onError,
     * onPause, or by runFetch when it sends nothing; while true, fetchFeed, loadMoreFeed and the
     * scroll listener start no new request.
     */
    boolean fetchInProgress;
    /**
     * Built in onActivityCreated; it calls loadMoreFeed when the user scrolls down near the end of
     * the list.
     */
    private RecyclerView.OnScrollListener scrollListener;
    Resources resources;
    /* private buttons and views*/
    private Button copyButton, deleteButton, reportButton;
    private PepoPullToRefreshView refreshView;
    private FrameLayout moreOptionsFrame;
    private ChatAccessDialog menuDialog;
    /**
     * Key into the arguments bundle: onPause sets it and onResume reads it to decide whether to
     * restore viewName from the bundle.
     */
    private final String reloadingKey = "reloading";
    private final String viewNameKey = "viewName";
    /**
     * Double.MAX_VALUE means no page has been applied yet. appendChatAdapter lowers it to the
     * smallest positive page cursor seen, and "more_data" fetches send it to the model. For
     * example, pages with cursors 500 and then 320 leave 320, and a later 400 is ignored.
     * clearFeedAdapter and resetPagination put it back to MAX_VALUE.
     */
    private double lastPageCursor = Double.MAX_VALUE;
    private RecyclerView recyclerView;
    /**
     * Derived from category by toViewName. It is used as the request tag cancelled in onPause, is
     * compared with actionViewName to accept model results, and is the suffix of the remove
     * broadcast action.
     */
    private String viewName = "";
    private ViewFeedInteractionListener interactionListener;
    /**
     * Extra rows of slack in the scroll listener's near-end test; a larger value starts loading
     * more rows earlier.
     */
    private int prefetchThreshold = 3;
    /**
     * Refreshed on every scroll event; appendChatAdapter checks firstVisibleItem to decide whether
     * to jump back to the top after an insert.
     */
    private int firstVisibleItem = 0, visibleItemCount, totalItemCount;
    /**
     * noMoreData is set when an empty page arrives and makes later "more_data" tasks send nothing.
     * hasMore mirrors the last accepted page's hasNext. internetConnected starts from
     * AppGlobals.isOnline and then follows connection_state broadcasts. pendingMoreData records a
     * deferred "more_data" request.
     */
    private boolean visibleToUser = false, noMoreData = false, isLoading = false,
        hasMore = true, internetConnected = AppGlobals.isOnline, pendingMoreData = false;
    /**
     * Reset to -1 by each fresh fetch and set to the adapter's item count after each accepted
     * page.
     */
    private int lastItemCount = -1;
    private ChatListAdapter feedAdapter;
    private Conversation conversation;
    private FrameLayout frameHolder;
    int[] cachedSizes = new int[2];
    /**
     * Both actions start as PepoBroadcastReceiver.defaultId and get their real names in
     * setBroadcastReceiverIntentFilterActions; onBroadcastReceive compares incoming actions
     * against them.
     */
    private String feedRemoveAction;
    private String connectionStateAction;
    private PepoBroadcastReceiver feedReceiver;
    FrameLayout badgeContainer;
    /**
     * Last badge total passed to updateBadge, kept even when it is zero or negative and the badge
     * is hidden.
     */
    private int badgeValue;
    /**
     * Stays null until the first downward scroll sets it to "old". It is passed into every
     * ConversationFetchTask, but only "more_data" fetches send it to the model.
     */
    private String paginationOrder;
    WrapContentLinearLayoutManager layoutManager;
    private int lastVisibleItem;
    private FrameLayout feedErrorBlock;
    /**
     * Built in onActivityCreated; onClick sets its payload, text, heading and listener again
     * before each show, and its confirm button reaches onInstall.
     */
    private InstallDialogBuilder reportDialog;
    /**
     * Created lazily by showFeedError for the fragment's category and reused. It is dropped in
     * onDestroyView because it belongs to the old view hierarchy.
     */
    private EmptyView emptyStateView;
    TextView badgeCount;
    /**
     * Scroll state saved by onPause and onSaveInstanceState and restored in onResume.
     */
    private Parcelable savedLayoutState;
    private String category;
    private ImageView loaderImage;
    private AnimationDrawable loaderAnimation;
    private TextView loaderText;
    /**
     * Set by setAppBarTitle and handed to the host by openLocationFragment.
     */
    private boolean locationEnabled;

    /**
     * Fragments need a public no-argument constructor. The empty arguments Bundle set here
     * guarantees getArguments() is non-null in onPause and onResume, and resources come from the
     * application object so they can be used before the fragment is attached.
     */
    public ViewFeedFragment() {
        savedLayoutState = null;
        fetchInProgress = false;
        this.locationEnabled = false;
        resources = AppGlobals.application.getResources();
        emptyStateView = null;
        feedRemoveAction = PepoBroadcastReceiver.defaultId;
        connectionStateAction = PepoBroadcastReceiver.defaultId;
        setArguments(new Bundle());
    }

    /**
     * setCategory must come before resolveTitle, because resolveTitle switches on category and a
     * switch on a null String throws NullPointerException. The final setArguments replaces the
     * bundle made by the constructor with another empty one.
     */
    public static ViewFeedFragment newInstance(String category) {
        ViewFeedFragment fragment = new ViewFeedFragment();
        fragment.setCategory(category);
        fragment.resolveTitle();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Maps a category to the view name used for tags and broadcasts. "Home" becomes "my_chats";
     * any other value is lowercased with spaces turned into underscores, so "Friends of Friends"
     * becomes "friends_of_friends" and "My Favorite Chats" becomes "my_favorite_chats". A null
     * category throws NullPointerException in the switch.
     */
    private static String toViewName(String category) {
        String viewName;
        switch (category) {
            case "Home":
                viewName = "my_chats";
                break;
            default:
                viewName = category.toLowerCase().replace(" ", "_");
                break;
        }
        return viewName;
    }

    /**
     * Runs when this page becomes the selected one. The adapter check skips fragments that have
     * not reached onCreate. A load then starts with the loader shown and local data allowed,
     * unless loadFeedIfNeeded finds the list already loading and filled.
     */
    @Override
    public void onSelected() {
        super.onSelected();
        Log.d(getClass().getName(),
            "ViewName::" + viewName + "==" + "is visible now");
        if (feedAdapter != null) {
            Log.d(getClass().getName(), "ViewName::" + viewName + "==" + "is loading now");
            feedErrorBlock.setVisibility(View.GONE);
            loadFeedIfNeeded(true, true);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /***
     * On create
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedAdapter = new ChatListAdapter(this);
        feedAdapter.setChatType(viewName);
        feedReceiver = new PepoBroadcastReceiver(this, getContext());
    }

    /**
     * Binds the layout's views. Pull-to-refresh is wired only when supportsPullToRefresh allows
     * it. Copy and delete are hidden, so the overlay offers only report, and any touch on the
     * overlay itself dismisses it through onTouch.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(getClass().getName(), "onCreateView started at : " + System.currentTimeMillis());
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_view_feed, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.chats_recycler_view);
        frameHolder = (FrameLayout) v.findViewById(R.id.frameHolder);
        moreOptionsFrame = (FrameLayout) v.findViewById(R.id.more_options_frameLayout);
        copyButton = (Button) moreOptionsFrame.findViewById(R.id.copy);
        deleteButton = (Button) moreOptionsFrame.findViewById(R.id.delete);
        reportButton = (Button) moreOptionsFrame.findViewById(R.id.report);
        refreshView = (PepoPullToRefreshView) v.findViewById(R.id.swipeContainer);
        if (supportsPullToRefresh()) {
            refreshView.setOnChildScrollUpCallback(this);
            refreshView.setOnRefreshListener(this);
        } else {
            refreshView.setEnabled(false);
        }
        moreOptionsFrame.setOnTouchListener(this);
        copyButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
        reportButton.setOnClickListener(this);
        // The scroll listener is created and added later, in onActivityCreated, once the layout
        // manager exists.
        recyclerView.removeOnScrollListener(scrollListener);
        feedErrorBlock = (FrameLayout) v.findViewById(R.id.feed_error_block);
        /*Fetching Chats*/
        loaderImage = (ImageView) v.findViewById(R.id.fetching_chats_loader);
        // The loader image's background must be an AnimationDrawable, or this cast throws
        // ClassCastException; setLoaderVisible starts and stops it.
        loaderAnimation = (AnimationDrawable) loaderImage.getBackground();
        loaderText = (TextView) v.findViewById(R.id.fetching_chats_text);
        return v;
    }

    /**
     * Attaches the adapter, prepares the report dialog, builds a header row with a search icon and
     * a notifications badge, and installs the layout manager and scroll listener. It ends by
     * passing viewName to the conversation model, which onAttach has already created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        CommonUtils.hideKeyboard(getContext());
        recyclerView.setAdapter(feedAdapter);
        reportDialog = new InstallDialogBuilder(
            "Report Chat",
            "Chatwave is a safe community with 0 tolerance for bullying or abuse. Click below to Report this channel and our team will review it immediately.",
            getContext()
        );
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setBackground(null);
        ImageView search = new ImageView(getContext());
        LinearLayout.LayoutParams searchParam = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        searchParam.gravity = Gravity.CENTER_VERTICAL;
        search.setLayoutParams(searchParam);
        search.setImageDrawable(resources.getDrawable(R.drawable.search_nav_icon));
        search.setBackgroundResource(android.R.color.transparent);
        // The search icon opens the host's search with an empty query and category 0.
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != interactionListener) {
                    interactionListener.onSearchClicked("", 0);
                }
            }
        });
        linearLayout.addView(search);

        // badge icon
        badgeContainer = new FrameLayout(getContext());
        ImageView bubble = new ImageView(getContext());
        FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        bubbleParams.gravity = Gravity.CENTER_VERTICAL;
        FrameLayout.LayoutParams resParam = new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        bubble.setLayoutParams(resParam);
        bubble.setImageDrawable(resources.getDrawable(R.drawable.bitmap_copy));
        bubble.setBackgroundResource(android.R.color.transparent);
        bubble.setPadding(0, (int) resources.getDimension(R.dimen.dp_6), 0,
            (int) resources.getDimension(R.dimen.dp_6));

        badgeContainer.addView(bubble);
        badgeCount = new PepoSemiBoldTextView(getContext());
        FrameLayout.LayoutParams textParam = new FrameLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        badgeCount.setLayoutParams(textParam);
        badgeCount.setVisibility(View.GONE);
        badgeCount.setTextColor(resources.getColor(android.R.color.white));
        badgeCount.setBackground(resources.getDrawable(R.drawable.notification_center));
        badgeCount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badgeCount.setGravity(Gravity.CENTER);
        badgeCount.setPadding((int) resources.getDimension(R.dimen.dp_3), badgeCount.getTop(),
            (int) resources.getDimension(R.dimen.dp_3), badgeCount.getBottom());
        badgeContainer.addView(badgeCount);
        FrameLayout.LayoutParams countParam = (FrameLayout.LayoutParams) badgeCount.getLayoutParams();
        countParam.leftMargin = (int) resources.getDimension(R.dimen.dp_15);
        countParam.bottomMargin = (int) resources.getDimension(R.dimen.dp_6);
        badgeCount.setLayoutParams(countParam);
        // searchParam is the same LayoutParams object the search icon already uses, so this dp_20
        // left margin applies to the search icon as well as to the badge container.
        searchParam.leftMargin = (int) (resources.getDimension(R.dimen.dp_20));
        badgeContainer.setLayoutParams(searchParam);
        linearLayout.addView(badgeContainer);
        ToolbarHelper.expandTouchArea(badgeContainer, 50);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // getSupportActionBar may return null when the activity has no action bar, so the title is
        // hidden only when one exists.
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        layoutManager = new WrapContentLinearLayoutManager(getActivity(), 5f);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        // Only downward scrolls (dy > 0) can trigger more data, and each one fixes the order to
        // "old". The test compares rows not on screen with the last visible position plus
        // prefetchThreshold. For example, with 20 items, 6 on screen and the last visible at 12,
        // 14 <= 15 calls loadMoreFeed; with the last visible at 10, 14 <= 13 does not.
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                if (dy > 0) {
                    paginationOrder = "old";
                    if (!fetchInProgress && (totalItemCount - visibleItemCount)
                        <= (lastVisibleItem + prefetchThreshold)) {
                        loadMoreFeed();
                    }
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);
        // Tapping the badge opens notifications in the host, if it is still attached.
        badgeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != interactionListener) {
                    interactionListener.openNotifications();
                }
            }
        });
        // conversation was created in onAttach, which always runs before onActivityCreated, so it
        // is non-null here.
        feedAdapter.setLayoutManager(layoutManager);
        conversation.setViewName(viewName);
        AppGlobals.application.setUserProperties(
            String.valueOf(UserPreferences.getInstance().getUserId()),
            String.valueOf(UserPreferences.getInstance().getDialCode()),
            UserPreferences.getInstance().getUserName());
        Log.d(getClass().getName(), "onActivityCreated finished at : " + System.currentTimeMillis());
    }

    /**
     * Only request code 102, with the first permission granted, starts the contact import; a
     * denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (102 == requestCode && grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ContactImporter.importContacts("view");
        }
    }

    /**
     * Subclasses can return false, and onCreateView then disables the pull-to-refresh container
     * instead of wiring its callbacks.
     */
    protected boolean supportsPullToRefresh() {
        return true;
    }

    @Override
    public WrapContentLinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Opens an access dialog for the tapped chat's conversation. The dialog is kept in menuDialog
     * so onDetach can release it.
     */
    @Override
    public void onChatClick(FeedData chat) {
        ConversationData cData = chat.getConversationData();
        menuDialog = new ChatAccessDialog(getContext(), cData.getConversationId(), null);
        menuDialog.setListener(this);
        menuDialog.show();
    }

    /**
     * Attach to context if we have registered to listen
     *
     * @param context
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ViewFeedInteractionListener) {
            interactionListener = (ViewFeedInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnViewFeedFragmentInteractionListener");
        }
        conversation = createConversation(this);
    }

    /**
     * Factory hook so subclasses can supply their own Conversation; this fragment is always passed
     * as its listener.
     */
    protected Conversation createConversation(Conversation.ConversationModelListener listener) {
        return new Conversation(listener);
    }

    /**
     * During detach, on* events shouldnt be exposed to the activity
     */
    @Override
    public void onDetach() {
        interactionListener = null;
        badgeContainer.setOnClickListener(null);
        refreshView.setOnRefreshListener(null);
        if (null != menuDialog) {
            menuDialog.release();
        }
        feedReceiver.unregister(getContext());
        feedReceiver = null;
        if (null != conversation) {
            conversation.clearReceivers();
            conversation.setModelListener(null);
        }
        conversation = null;
        moreOptionsFrame.setOnTouchListener(null);
        super.onDetach();
        AppGlobals.application.watchReference(this, "ViewFeedFragment");
    }

    /**
     * Stores the reloading flag and viewName in the arguments for onResume, then cancels queued
     * requests tagged with viewName or "gcm". fetchInProgress is cleared so a fetch started after
     * resuming is not blocked by a request that was cancelled here. The scroll position is
     * captured for onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(getClass().getName(), "On Pause Called for View");
        getArguments().putBoolean(reloadingKey, true);
        getArguments().putString(viewNameKey, viewName);
        // clear out all the api's
        VolleyManager.getRequestQueue().cancelAll(viewName);
        VolleyManager.getRequestQueue().cancelAll("gcm");
        fetchInProgress = false;
        setLoaderVisible(false);
        savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    /**
     * When the fragment is shown again, the window leaves full-screen mode and any leftover
     * refresh spinner is stopped.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
            );
            refreshView.setRefreshing(false);
        }
    }

    /**
     * on resume restore the feed state
     */
    @Override
    public void onResume() {
        Log.d(getClass().getName(), "onResume called: " + viewName + "::" + visibleToUser);
        super.onResume();
        refreshView.setRefreshing(false);
        if (getArguments().getBoolean(reloadingKey)) {
            Log.d(getClass().getName(), "Reloading Feed fragment!");
            viewName = getArguments().getString(viewNameKey);
        }
        if (feedAdapter != null) {
            feedAdapter.notifyDataSetChanged();
        }
        refreshFeedAdapter();
        if (null != savedLayoutState) {
            recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
        }
        Log.d(getClass().getName(), "onResume finished at : " + System.currentTimeMillis());
        notifyVisibilityChanged(true);
    }

    /**
     * force refresh
     */
    public void refreshFeed(boolean showLoader, boolean fromDb) {
        isLoading = false;
        loadFeedIfNeeded(showLoader, fromDb);
    }

    /**
     * Fetch the feed unless it is already loading and has items
     */
    public void loadFeedIfNeeded(boolean showLoader, boolean useLocal) {
        // isLoading becomes true on the first fetch and is cleared only by refreshFeed and
        // clearPage. Until then, repeat calls fetch only when the adapter is empty.
        if (!isLoading || feedAdapter.getItemCount() < 1) {
            // Inside fetchFeed a running request still blocks a new one; only the loader is shown
            // and the refresh spinner is stopped.
            fetchFeed(showLoader, useLocal);
        }
    }

    /**
     * The layout state is captured here as well as in onPause, so onResume has a position to
     * restore whichever path ran last.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loaded_once", true);
        savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    /**
     * on view destroyed
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(getClass().getName(), "viewType::" + viewName);
        emptyStateView = null;
        CommonUtils.releaseViewResources(frameHolder, true);
        frameHolder.removeAllViews();
        recyclerView.setAdapter(null);
    }

    /**
     * on destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * back pressed
     */
    public void handleBackPressed() {
        Log.d(getClass().getName(), "onBackPressedCallback called!");
    }

    /**
     * scroll the list back to the top
     */
    @Override
    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * refresh Feed adapter
     */
    public void refreshFeedAdapter() {
        if (feedAdapter != null) {
            feedAdapter.unlock();
        }
    }

    /**
     * Open profile listener
     */
    @Override
    public void onNavigate(String payload, long screenId, ArrayList<Tag> tags) {
        if (interactionListener != null) {
            interactionListener.onProfileRequested("profile_page", 0, tags);
        }
    }

    /**
     * Open chat on tap
     *
     * @param chat
     */
    @Override
    public boolean onJoinRequest(FeedData chat) {
        if (interactionListener != null) {
            ConversationData cData = chat.getConversationData();
            long conversationId = cData.getConversationId();
            String title = cData.getTitle();
            int creatorId = cData.getStartedBy();
            String imageUrl = cData.getImageUrl();
            String creatorName = CachedEntityGetter.getInstance()
                .getUserData(creatorId).getFullName();
            long anchoringMessageId = 0;
            int replyCount = 0;
            if ("Home".equalsIgnoreCase(category)) {
                anchoringMessageId = chat.getMessageId();
            }
            if (anchoringMessageId > 0) {
                replyCount = chat.getParentMessage().getReplyCount();
            }
            if (anchoringMessageId <= 0) {
                ChatSoftAnchor chatSoftAnchor = new ChatSoftAnchor()
                    .getChatSoftAnchor(conversationId);
                if (chatSoftAnchor != null) {
                    anchoringMessageId = chatSoftAnchor.getAnchoringMessageId();
                }
            }
            interactionListener.openSecretChat(
                conversationId,
                title,
                creatorName,
                anchoringMessageId,
                replyCount,
                imageUrl,
                cData.getStatus(),
                cData.isFavedByMe(),
                cData.isSpotlightPresent(), // spotlight_present,
                cData.isSpotlightUnread(),// spotlight unread,
                cData.getLastCreatedSpotlight(),// last_created spotlight;
                cData.getPepoCoverId() // backgroundId
            );
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any touch on the overlay background hides it and is consumed; touches on other views pass
     * through.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.more_options_frameLayout:
                moreOptionsFrame.setVisibility(View.GONE);
                notifyVisibilityChanged(true);
                return true;
            default:
                return false;
        }
    }

    /**
     * The report button hides the overlay, sets the report text, heading and "report_chat" payload
     * on the dialog again, and shows it. Other clicks go to the activity when it implements
     * View.OnClickListener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report:
                moreOptionsFrame.setVisibility(View.GONE);
                reportDialog.setPayload("report_chat");
                reportDialog.setText(
                    "Chatwave is a safe community with 0 tolerance for bullying or abuse. Click below to Report this channel and our team will review it immediately."
                );
                reportDialog.setHeading("Report Chat");
                reportDialog.setListener(this);
                reportDialog.show();
                notifyVisibilityChanged(true);
                break;
            default:
                if (getActivity() instanceof View.OnClickListener) {
                    ((android.view.View.OnClickListener) getActivity()).onClick(v);
                }
                break;
        }
    }

    /**
     * Confirming the report dialog starts the report for the chat id stored on the overlay's tag
     * by onMoreOptions; other payloads are ignored.
     */
    @Override
    public void onInstall(String payload) {
        switch (payload) {
            case "report_chat":
                new FeedActionTask("report_chat").executeAction(
                    moreOptionsFrame.getTag()
                );
                break;
        }
    }

    @Override
    public void onCancel(String payload) {

    }

    @Override
    public void onBottomClick(String payload) {

    }

    /**
     * Direction -1 asks whether the list can still scroll up; pull-to-refresh only takes over when
     * the list is at its top.
     */
    @Override
    public boolean canScrollUp(PepoPullToRefreshView pepoPullToRefreshView, View target) {
        return ViewCompat.canScrollVertically(recyclerView, -1);
    }

    /**
     * A pull refresh shows no loader, since the spinner is already visible, and reads from the
     * network rather than the local store.
     */
    @Override
    public void onRefresh() {
        fetchFeed(false, false);
    }

    public String getCategory() {
        return category;
    }

    /**
     * Also derives viewName, so call it before onCreate and before the receiver's actions are
     * built.
     */
    public void setCategory(String category) {
        this.category = category;
        viewName = toViewName(category);
    }

    /**
     * Callbacks the host activity must provide; onAttach rejects any context that does not
     * implement them.
     */
    public interface ViewFeedInteractionListener {
        void openSecretChat(long conversationId, String conversationTitle, String creatorName,
                            long anchoringMessageId, int replyCount,
                            String imageUrl, String conversationStatus,
                            boolean favored, boolean spotlightPresent, boolean spotlightUnread,
                            BasicConversationData.SpotlightInfo lastCreatedSpotlight,
                            int selectedBackgroundId);

        void onSearchClicked(String s, int category);

        void onProfileRequested(String screenName, long screenId, ArrayList<Tag> tags);

        void openLocation(boolean isSelected);

        void openNotifications();
    }

    /**
     * @param chatId
     */
    @Override
    public void onOpenChat(long chatId) {
        FeedData chat = feedAdapter.getChatById(chatId);
        onJoinRequest(chat);
    }

    /**
     * A parent fragment implementing OnConversationOpenListener handles the chosen chat itself.
     * Otherwise the id is stored on the overlay's tag, autoboxed to Long, which is the type
     * FeedActionTask casts it back to when reporting.
     */
    @Override
    public void onMoreOptions(long chatId) {
        notifyVisibilityChanged(false);
        if (getParentFragment() instanceof OnConversationOpenListener) {
            ((OnConversationOpenListener) getParentFragment()).onConversationChosen(chatId);
        } else {
            moreOptionsFrame.setTag(chatId);
            moreOptionsFrame.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDismissed() {

    }

    /**
     * The loader may be shown even when a request is already running; in that case only the
     * refresh spinner is stopped. Otherwise the next response is set to replace the adapter's
     * items, the local-store choice is passed to the model, and paging is reset. isLoading is then
     * set and an "initial_data" request starts.
     */
    private void fetchFeed(boolean showLoader, boolean useLocal) {
        if (showLoader) {
            recyclerView.setBackgroundColor(resources.getColor(R.color.pepo_off_white));
            setLoaderVisible(true);
        }
        if (!fetchInProgress) {
            lastItemCount = -1;
            conversation.setFlushAdapter(true);
            conversation.setLoadFromDb(useLocal);
            resetPagination();
            isLoading = true;
            new ConversationFetchTask(paginationOrder, "initial_data").runFetch();
        } else {
            refreshView.setRefreshing(false);
        }
    }

    /**
     * Keeps the image, its frame animation and the label in step, so the animation is running only
     * while the loader is visible.
     */
    private void setLoaderVisible(boolean visible) {
        if (visible) {
            loaderImage.setVisibility(View.VISIBLE);
            loaderAnimation.start();
            loaderText.setVisibility(View.VISIBLE);
        } else {
            loaderImage.setVisibility(View.GONE);
            loaderAnimation.stop();
            loaderText.setVisibility(View.GONE);
        }
    }

    /**
     * With more pages reported and the device online, the request is only marked pending;
     * appendChatAdapter starts it once a page arrives whose hasNext is false. When hasMore is
     * false or the device is offline, the "more_data" task starts at once, appending rather than
     * replacing, and runFetch still sends nothing if noMoreData is set.
     */
    private void loadMoreFeed() {
        if (!fetchInProgress) {
            if (hasMore && internetConnected) {
                // fetched later, once the current page has been appended
                pendingMoreData = true;
            } else {
                conversation.setFlushAdapter(false);
                new ConversationFetchTask(paginationOrder, "more_data").runFetch();
            }
        }
    }

    /**
     * The adapter is cleared on the UI thread, but the cursor is reset at once on the calling
     * thread, so a fetch started right after this already uses MAX_VALUE.
     */
    private void clearFeedAdapter() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                feedAdapter.clear();
            }
        });
        lastPageCursor = Double.MAX_VALUE;
    }

    /**
     * Forgets any deferred load, assumes more pages exist and restarts paging from the top cursor.
     */
    private void resetPagination() {
        pendingMoreData = false;
        hasMore = true;
        lastPageCursor = Double.MAX_VALUE;
    }

    /**
     * Only leftHeader matters. "Selected", in any case, turns the location flag off, and any other
     * text turns it on. A null leftHeader throws inside the posted runnable.
     */
    @Override
    public void setAppBarTitle(final String leftHeader, final String rightHeader) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (leftHeader.equalsIgnoreCase("Selected")) {
                    locationEnabled = false;
                } else {
                    locationEnabled = true;
                }
            }
        });
    }

    /**
     * Errors without a cause show nothing. A 401 ClientError while logged in restarts the app and
     * logs out. A timeout, or any other cause, shows a toast only while AppGlobals reports the
     * device online. The loader and fetchInProgress are reset inside the posted runnable, so they
     * change only when an activity is attached.
     */
    @Override
    public void onError(final VolleyError error) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                refreshView.setRefreshing(false);
                if (error != null && error.getCause() != null) {
                    if (error.getCause() instanceof ClientError &&
                        ((ClientError) error.getCause()).networkResponse != null &&
                        ((ClientError) error.getCause()).networkResponse.statusCode == 401 &&
                        CommonUtils.isUserLoggedIn()) {
                        CommonUtils.restartApp();
                        ProfileEditor editor = new ProfileEditor();
                        editor.logout();
                    } else if (error.getCause() instanceof TimeoutError) {
                        if (AppGlobals.isOnline) {
                            CommonUtils.showErrorToast("Oops! Request Timeout.", Toast.LENGTH_SHORT);
                        }
                    } else {
                        // any other failure is shown as a connection problem
                        if (AppGlobals.isOnline) {
                            CommonUtils.showErrorToast(
                                "Oops! Unable to Connect",
                                Toast.LENGTH_SHORT
                            );
                        }
                    }
                }
                setLoaderVisible(false);
                fetchInProgress = false;
            }
        });
    }

    /**
     * @param errorType
     * @param message
     * @param actionViewName
     */
    @Override
    public void showFeedError(final String errorType, final String message, final String actionViewName) {
        runOnUi(new Runnable() {
            @Override
            public void run() {

                refreshView.setRefreshing(false);
                if (errorType.equalsIgnoreCase("suppress_error")) {
                    return;
                }
                clearFeedAdapter();
                setLoaderVisible(false);
                loaderText.setText(resources.getString(R.string.fetching_chats));
                recyclerView.setBackgroundColor(resources.getColor(R.color.color_d3eff2));
                if (viewName.toLowerCase().equalsIgnoreCase("Nearby")) {
                    feedErrorBlock.setVisibility(View.VISIBLE);
                } else if (viewName.equalsIgnoreCase(actionViewName)) {
                    feedErrorBlock.setVisibility(View.VISIBLE);
                    if (category.equalsIgnoreCase("Home")) {
                        if (emptyStateView == null) {
                            emptyStateView = MyChannelsEmptyView
                                .create(getContext())
                                .setOnButtonClickListener(ViewFeedFragment.this);
                        }
                        feedErrorBlock.removeView(emptyStateView);
                        feedErrorBlock.addView(emptyStateView);
                    } else if (category.equalsIgnoreCase("My Favorite Chats")) {
                        if (emptyStateView == null) {
                            emptyStateView = LikesEmptyView
                                .create(getContext())
                                .setOnButtonClickListener(ViewFeedFragment.this);
                        }
                        feedErrorBlock.removeView(emptyStateView);
                        feedErrorBlock.addView(emptyStateView);
                    } else if (category.equalsIgnoreCase("hosted_chats")) {
                        if (emptyStateView == null) {
                            emptyStateView = HostingEmptyView
                                .create(getContext())
                                .setOnButtonClickListener(ViewFeedFragment.this);
                        }
                        feedErrorBlock.removeView(emptyStateView);
                        feedErrorBlock.addView(emptyStateView);
                    } else {
                        feedErrorBlock.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Passes the flag last set by setAppBarTitle to the host, if one is attached.
     */
    @Override
    public void openLocationFragment() {
        if (interactionListener != null) {
            interactionListener.openLocation(locationEnabled);
        }
    }

    /**
     * Append chat based on paginated response for my chats
     *
     * @param chats
     * @param pageCursor
     * @param actionViewName
     * @param hasNext
     * @param unlockAdapter
     * @param totalBadgeValue
     * @param modifiedSettings
     */
    @Override
    public void appendChatAdapter(final ArrayList<FeedData> chats, double pageCursor,
                                  final String actionViewName, boolean hasNext, final boolean unlockAdapter,
                                  final int totalBadgeValue, JSONObject modifiedSettings) {
        // An empty page sets noMoreData, so later "more_data" tasks send nothing until a non-empty
        // page arrives. It returns before any view change, leaving the loader and spinner as they
        // are.
        if (chats.isEmpty()) {
            noMoreData = true;
            fetchInProgress = false;
            return;
        }
        noMoreData = false;
        if (emptyStateView != null) {
            feedErrorBlock.removeView(emptyStateView);
            feedErrorBlock.setVisibility(View.GONE);
        }
        // Results meant for another view name are ignored completely, including the
        // fetchInProgress reset.
        if (viewName.equalsIgnoreCase(actionViewName)) {
            // clear feed adapter
            if (unlockAdapter) {
                clearFeedAdapter();
            }
            hasMore = hasNext;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    refreshView.setRefreshing(false);
                    setLoaderVisible(false);
                    loaderText.setText(resources.getString(R.string.fetching_chats));
                    feedErrorBlock.setVisibility(View.GONE);
                    recyclerView.setBackgroundColor(resources.getColor(R.color.color_d3eff2));
                    // Items are matched by their activity id: known items are removed when their
                    // status is "deleted" and updated otherwise, while new items are added unless
                    // deleted. For example, a page with A (known, deleted), B (new, active) and C
                    // (new, deleted) removes A, adds B and skips C. Null items, and items without
                    // conversation data, are skipped.
                    for (int j = 0; j < chats.size(); ++j) {
                        FeedData chat = chats.get(j);
                        if (null == chat) continue;
                        ConversationData cData = chat.getConversationData();
                        if (null == cData) continue;
                        long chatId = cData.getConversationId();
                        Log.d(getClass().getName(), "ActivityId:::" + chat.getId());
                        if (feedAdapter.containsChat(chat.getId())) {
                            FeedData fdata = feedAdapter.getChatByName(chat.getId());
                            Log.d(getClass().getName(), chat.getId() + "::" +
                                fdata + "::" + fdata.getToken());
                            if (cData.getStatus().equalsIgnoreCase("deleted")) {
                                feedAdapter.removeChat(chatId);
                            } else {
                                feedAdapter.updateChat(chatId, chat);
                            }
                        } else {
                            if (!cData.getStatus().equalsIgnoreCase("deleted")) {
                                int feedIndex = feedAdapter.addItem(chat);
                                Log.d(getClass().getName(), "Added item at index: " + feedIndex);
                                // If the list was at the top, it is scrolled back to the top after
                                // each insert so the new item is shown. firstVisibleItem tracks
                                // this fragment's own list.
                                if (firstVisibleItem == 0) {
                                    //scroll to top
                                    scrollToTop();
                                }
                            }
                        }
                    }

                    /**
                     * Update badge based on api response
                     */
                    int cCount = feedAdapter.getItemCount();
                    // Tracks the adapter size after each accepted page; fetchFeed resets it to -1.
                    if (lastItemCount != cCount) {
                        lastItemCount = cCount;
                    }
                    updateBadge(totalBadgeValue);
                }
            });
            // Keeps the smallest positive cursor seen, so "more_data" always continues from the
            // oldest page loaded; zero or negative cursors are ignored.
            if (pageCursor > 0) {
                if (lastPageCursor > pageCursor) {
                    lastPageCursor = pageCursor;
                }
            }
            // fetchInProgress is cleared before the deferred load, so the "more_data" task can
            // mark it again. That load starts only when this page reports no next page and
            // loadMoreFeed left a request pending.
            fetchInProgress = false;
            if (!hasNext && pendingMoreData) {
                pendingMoreData = false;
                new ConversationFetchTask(paginationOrder, "more_data").runFetch();
            }
        }
    }

    /**
     * on UI thread
     *
     * @param runnable
     */
    public void runOnUi(Runnable runnable) {
        if (null != getActivity()) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * update badge
     *
     * @param totalBadgeValue
     */
    private void updateBadge(int totalBadgeValue) {
        if (totalBadgeValue > 0) {
            badgeValue = totalBadgeValue;
            badgeCount.setText(String.valueOf(badgeValue));
            badgeCount.setVisibility(View.VISIBLE);
        } else {
            badgeCount.setVisibility(View.GONE);
            badgeValue = totalBadgeValue;
        }
    }

    /**
     * @param idToken
     * @return
     */
    @Override
    public FeedData getFeedData(String idToken) {
        return feedAdapter.getChatByName(idToken);
    }

    /**
     * @param chatData
     */
    @Override
    public void updateFeed(FeedData chatData) {
        feedAdapter.notifyChatChanged(chatData);
    }

    /**
     * Maps the category to a screen-name key and registers the result with setScreenName. Unknown
     * categories give an empty title, and a null category throws NullPointerException in the
     * switch.
     */
    protected String resolveTitle() {
        String title = "";
        switch (category) {
            case "Home":
                title = ScreenNames.getScreenName("MyChannels");
                break;
            case "hosted_chats":
                title = ScreenNames.getScreenName("HostedChannels");
                break;

            case "Discover":
                title = ScreenNames.getScreenName("DiscoverChannels");
                break;
            case "Friends":
                title = ScreenNames.getScreenName("FriendsChannels");
                break;
            case "Friends of Friends":
                title = ScreenNames.getScreenName("FOFChannels");
                break;
            case "My Favorite Chats":
                title = ScreenNames.getScreenName("LikedChannels");
                break;
            case "Nearby":
                title = ScreenNames.getScreenName("NearByChannels");
                break;
            default:
                break;
        }
        setScreenName(title);
        return title;
    }

    /**
     * @param iFilter
     */
    @Override
    public void setBroadcastReceiverIntentFilterActions(IntentFilter iFilter) {
        feedRemoveAction = "remove_feed_from_view_" + viewName;
        iFilter.addAction(feedRemoveAction);
        connectionStateAction = "connection_state";
        iFilter.addAction(connectionStateAction);
    }

    /**
     * On Broadcast receive
     *
     * @param context
     * @param intent
     */
    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (feedRemoveAction.compareTo(action) == 0) {
            try {
                JSONObject messageObj = new JSONObject(intent.getStringExtra("data"));
                feedAdapter.removeChat(messageObj.getLong("conversation_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (connectionStateAction.compareTo(action) == 0) {
            try {
                JSONObject messageObj = new JSONObject(intent.getStringExtra("data"));
                new FeedActionTask("connection_state_message").executeAction(messageObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetch conversation from remote
     */
    private class ConversationFetchTask {
        private String order = "old";
        private String conversationType;

        public ConversationFetchTask(String order, String conversationType) {
            this.conversationType = conversationType;
            this.order = order;
        }

        protected void markFetching() {
            fetchInProgress = true;
        }

        protected Object runFetch() {
            try {
                markFetching();
                if (conversationType.equals("initial_data")) {
                    conversation.processFetchConversationReq(null, 0);
                } else if (conversationType.equals("more_data") && !noMoreData) {
                    conversation.setLoadFromDb(true);
                    conversation.processFetchConversationReq(
                        order,
                        lastPageCursor
                    );
                } else {
                    fetchInProgress = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Clears the list so the next load fetches again
     */
    @Override
    public void clearPage() {
        super.clearPage();
        isLoading = false;
        feedAdapter.clear();
    }

    /**
     * Feed action task
     */
    public class FeedActionTask {
        String actionType;

        public FeedActionTask(String actionType) {
            this.actionType = actionType;
        }

        /**
         * For reports, the chat id is read from the overlay's tag, not from mData. JSON errors
         * from the connection message are printed and dropped.
         */
        protected Void executeAction(Object mData) {
            try {
                switch (actionType) {
                    case "report_chat":
                        long chatId = (Long) moreOptionsFrame.getTag();
                        reportConversation(chatId);
                        break;
                    case "connection_state_message":
                        handleConnectionState((JSONObject) mData);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }


        /**
         * Report chat
         *
         * @param chatId
         */
        private void reportConversation(long chatId) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                params.put("conversation_id", chatId);
                // method 1 is POST
                ApiJsonRequest reportRequest = new ApiJsonRequest(1,
                    "api/v1/report-abuse/conversation", params, null,
                    buildReportListener(), null);
                queue.add(reportRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * handle report response
         *
         * @return
         */
        private Response.Listener<JSONObject> buildReportListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    handleResponse(jsonObject);
                }

                public void handleResponse(JSONObject jsonObject) {
                    try {
                        if (jsonObject.getBoolean("success")) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String statusText = data.getString("status");
                            if (statusText.equalsIgnoreCase("unhandled")) {
                                CommonUtils.showSuccessToast(
                                    "Thank you for Reporting. It is being reviewed.",
                                    Toast.LENGTH_SHORT
                                );
                            } else if (statusText.equalsIgnoreCase("auto_approved")) {
                                CommonUtils.showSuccessToast(
                                    "Thank you for Reporting. It is being reviewed.",
                                    Toast.LENGTH_SHORT
                                );
                            }
                        } else {
                            JSONObject error = jsonObject.getJSONObject("err");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * Handle connection status
         *
         * @param messageObj
         * @throws JSONException
         */
        private void handleConnectionState(JSONObject messageObj) throws JSONException {
            String state = messageObj.getString("state");
            switch (state) {
                case "socket_disconnected":
                case "socket_error_connected":
                case "socket_error_timeout":
                    Log.d(getClass().getName(), "Socket Issues");
                    break;
                case "socket_connected":
                    Log.d(getClass().getName(), "Socket Connected");
                    break;
                case "internet_connected":
                    //refresh feed
                    if (!internetConnected) {
                        internetConnected = true;
                        Log.d(getClass().getName(), "Internet Connected");
                        refreshFeed(false, false);
                    }
                    break;
                case "internet_disconnected":
                    internetConnected = false;
                    Log.d(getClass().getName(), "Internet Disconnected");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A parent fragment implementing this takes over the more-options action from onMoreOptions
     * instead of the built-in overlay.
     */
    public interface OnConversationOpenListener {
        void onConversationChosen(long chatId);
    }
}
