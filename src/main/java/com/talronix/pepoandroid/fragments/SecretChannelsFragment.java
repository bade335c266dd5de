/*
 * Shows a paginated, pull-to-refresh list of secret channel conversations and opens a chosen one
 * through the host activity. A Conversation model created in onAttach fetches pages and calls back
 * appendChatAdapter, which posts to the UI thread and merges the results into the ChatsAdapter:
 * unseen items are inserted, known ones updated, deleted ones removed, and an empty view is shown
 * when a clearing load returns nothing. Scrolling near the end requests older items with the
 * oldest pagination timestamp seen so far, while a pull refresh flushes the list. While resumed,
 * the fragment listens to SecretChannelsCountHolder, and any reported unread change leads to
 * zeroing the count and emitting a mark-read socket event.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.ChatAccessDialog;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.emptystate.SecretChannelEmptyView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.SocketHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.ViewModel.SecretChannelsCountHolder;
import com.talronix.pepoandroid.helpers.adapters.ChatsAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.ChatSoftAnchor;
import com.talronix.pepoandroid.helpers.sqlite.models.Conversation;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.BasicConversationData;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.feed2.FeedData;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/*
* Fragment used to show the list of user secrets
* */
public class SecretChannelsFragment extends TrackedBaseFragment implements View.OnClickListener, ChatAccessDialog.ChatAccessListener, SecretChannelsCountHolder.SecretChannelsCountListener, ChatsAdapter.ChatListener, Conversation.ConversationModelListener {

    /**
     * Created in onActivityCreated and shared with the adapter. The scroll listener and
     * appendChatAdapter read visible positions from it.
     */
    WrapContentLinearLayoutManager layoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private ChatsAdapter adapter;
    private OnSecretFragmentInteractionListener listener;
    private String viewName = "";

    private ChatAccessDialog chatOptionsDialog;

    private Toolbar toolbar;

    private ImageView backButton;
    private FrameLayout emptyView;
    private Resources resources = AppGlobals.appContext.getResources();

    //loading resources
    private ImageView loaderImage;
    private TextView loaderText;
    private AnimationDrawable loaderAnimation;

    /**
     * Blocks repeated load-more requests while one is pending. The scroll listener sets it, and
     * appendChatAdapter and resetPagination clear it.
     */
    private boolean loadingMore = false;
    /**
     * Rows of slack left before the end of the list at which the next older page is requested.
     */
    private int prefetchThreshold = 3;
    /**
     * Starts at Double.MAX_VALUE, so the first positive pagination timestamp always replaces it.
     * After that it only moves down, and it is the cursor sent with each "old" request.
     */
    private double oldestTimestamp = Double.MAX_VALUE;
    /**
     * Newest timestamp inserted so far. Starting at 0 means the first new item always takes the
     * addItem(..., true) path.
     */
    private double latestTimestamp = 0;

    /**
     * Created in onAttach and nulled in onDetach. Every fetch, whether initial, refresh or
     * load-more, goes through it.
     */
    private Conversation conversation;

    /**
     * Name of the socket event that markFeedRead emits.
     */
    private final String markReadEvent = "markSecretChannelsFeedRead";

    public interface OnSecretFragmentInteractionListener{
        void onBackClicked();

        void openSecretChat(long converSationId, String channelTitle, String ownerName, long startmessageId, int unreadmsgcount, String imageUrl, String conversationStatus, boolean favedByMe, boolean hasSpotLight, boolean hasUnreadSpotlight, BasicConversationData.SpotlightInfo lastSpotlightEntity, int coverId);
    }

    /**
     * viewName is stored only on the instance and passed to the Conversation in onAttach. The
     * arguments bundle is left empty.
     */
    public static SecretChannelsFragment newInstance(String viewName) {
        SecretChannelsFragment fragment = new SecretChannelsFragment();
        fragment.viewName = viewName;
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    public SecretChannelsFragment(){
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_secret_channels, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.chats_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        toolbar = (Toolbar) view.findViewById(R.id.app_bar);

        emptyView = (FrameLayout) view.findViewById(R.id.empty_view);
        // The empty state's button click comes back to onClick, which forwards it to the activity.
        emptyView.addView(SecretChannelEmptyView.create(getContext()).setOnButtonClickListener(this));

        loaderImage = (ImageView) view.findViewById(R.id.fetching_chats_loader);
        // The loader image's background in the layout must be an AnimationDrawable, otherwise this
        // cast throws.
        loaderAnimation = (AnimationDrawable) loaderImage.getBackground();

        loaderText = (TextView) view.findViewById(R.id.fetching_chats_text);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter already exists here because onAttach runs before onActivityCreated.
        recyclerView.setAdapter(adapter);
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setBackgroundColor(resources.getColor(R.color.pepo_off_white));
        adapter.setLayoutManager(layoutManager);

        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, resources.getString(R.string.secrets));

        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null)
                    listener.onBackClicked();
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull refresh skips the database, turns flushing on and asks for the first page
                // with no direction and cursor 0.
                conversation.setLoadFromDb(false);
                conversation.setFlushAdapter(true);
                conversation.processFetchConversationReq(null, 0);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                int visibleItemCount = view.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Check if user is trying to scroll down and not loading more then do a load more
                if (dy > 0 && !loadingMore && (totalItemCount - visibleItemCount) <= (prefetchThreshold + lastVisibleItem)){
                    loadingMore = true;
                    conversation.setLoadFromDb(true);
                    conversation.setFlushAdapter(false);
                    // Load-more may use the database and does not flush, so older items are merged
                    // into what is already shown.
                    conversation.processFetchConversationReq("old", oldestTimestamp);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume, or whenever the list is empty, the loader is shown and the first
        // page is requested with database loading allowed.
        if(adapter.getItemCount() == 0) {
            showLoader(true);

            conversation.setLoadFromDb(true);
            conversation.setFlushAdapter(true);
            conversation.processFetchConversationReq(null,0);
        }
        if(adapter != null){
            adapter.notifyDataSetChanged();
            // Registered on every resume and removed in onPause, so unread changes are handled
            // only while the fragment is resumed.
            SecretChannelsCountHolder.getInstance().addListener(this);
        }
        // Opening the list counts as reading it, so any pending unread count is cleared.
        resetNotificationCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        resetNotificationCount();
        SecretChannelsCountHolder.getInstance().removeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        adapter = new ChatsAdapter(this);
        conversation = new Conversation(this);
        conversation.setViewName(viewName);

        // The host activity must implement OnSecretFragmentInteractionListener, otherwise
        // attaching fails with a RuntimeException.
        if (context instanceof OnSecretFragmentInteractionListener) {
            listener = (OnSecretFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement onSecretFragmentInteractionListener");
        }
    }

    private void postToUi(Runnable runnable) {
        // When the fragment has no activity the runnable is dropped, so late callbacks after
        // detach do nothing.
        if(getActivity()!=null) getActivity().runOnUiThread(runnable);
    }

    @Override
    public void appendChatAdapter(final ArrayList<FeedData> feedList, final double nextPaginationTimestamp, final String startConversationId, final boolean fromCacheFlag, final boolean clearAdapter, final int unreadCount, JSONObject meta) {
        // All view and adapter changes run inside this posted runnable on the UI thread.
        postToUi(new Runnable() {
            @Override
            public void run() {
                // adapter is nulled in onDetach, so a runnable that runs after detach exits here.
                if (adapter == null) return;
                swipeRefreshLayout.setRefreshing(false);
                showLoader(false);
                if (clearAdapter){
                    resetPagination();
                }
                // Example: oldestTimestamp MAX_VALUE and next 1500 gives 1500. A later 1200 lowers
                // it to 1200, while 1800 or 0 leaves it unchanged.
                if ((nextPaginationTimestamp > 0) && (oldestTimestamp > nextPaginationTimestamp)) {
                    oldestTimestamp = nextPaginationTimestamp;
                }
                // The empty view appears only when a clearing load returns nothing. An empty
                // load-more page leaves the current list visible.
                if(feedList.isEmpty() && clearAdapter)
                    emptyView.setVisibility(View.VISIBLE);
                else {
                    emptyView.setVisibility(View.GONE);
                    FeedData feedData;
                    for(int i=0;i<feedList.size();i++) {
                        feedData = feedList.get(i);
                        // Entries that are null or have no conversation data are skipped.
                        if(feedData == null) continue;
                        ConversationData conversationData = feedData.getConversationData();
                        if(conversationData == null) {
                            continue;
                        }
                        Log.d(getClass().getName(), "ActivityId:::" + feedData.getId());
                        // Presence is checked by feed id, but updates and removals below are keyed
                        // by conversation id.
                        if (!adapter.hasChat(feedData.getId())) {
                            // item is not in adapter, so put in sorted
                            if (conversationData.getStatus().equalsIgnoreCase("deleted")) {
                                // A deleted conversation that is not yet listed is simply not
                                // added.
                                continue;
                            }
                            if (latestTimestamp < feedData.getTimestamp()){
                                latestTimestamp = feedData.getTimestamp();
                                adapter.addItem(feedData, true);
                                // If the user is at the top, the list scrolls back to position 0
                                // so the new top item is visible.
                                if (layoutManager.findFirstVisibleItemPosition() == 0)
                                    recyclerView.getLayoutManager().scrollToPosition(0);
                            }
                            else{
                                adapter.addItem(feedData, false);
                            }
                        } else {
                            //item is already in adapter, so we have to update it
                            if (conversationData.getStatus().equalsIgnoreCase("deleted")) {
                                adapter.removeChat(conversationData.getConversationId());
                                continue;
                            }

                            // The top position is read before updateChat, so the list returns to
                            // the top only if the user was already there before the update.
                            boolean downScroll = false;
                            if (layoutManager != null) {
                                if (layoutManager.findFirstVisibleItemPosition() == 0) {
                                    downScroll = true;
                                }
                            }
                            adapter.updateChat(conversationData.getConversationId(), feedData);
                            if(downScroll)
                                recyclerView.getLayoutManager().scrollToPosition(0);
                        }
                    }
                }
            }
        });
        // This runs on the calling thread right after posting, so loadingMore is cleared before
        // the posted merge has run.
        loadingMore = false;
    }

    /**
     * Clears the list and both timestamp cursors, so the next merge starts as a first page.
     */
    private void resetPagination() {
        adapter.clear();
        oldestTimestamp = Double.MAX_VALUE;
        latestTimestamp = 0;
        loadingMore = false;
    }

    /**
     * These listener callbacks are left empty here, and getFeedData always returns null.
     */
    @Override
    public void setAppBarTitle(String appBarTitle, String appBarSubtitle) {

    }

    @Override
    public void showFeedError(String caption, String captionParams, String pKey) {

    }

    @Override
    public void openLocationFragment() {

    }

    @Override
    public FeedData getFeedData(String id) {
        return null;
    }

    @Override
    public void updateFeed(FeedData feed) {

    }

    @Override
    public void onError(VolleyError error) {

    }

    @Override
    public void onChatSelected(FeedData feedData) {
        // The dialog is built for the conversation id and reports back to this fragment as its
        // listener.
        chatOptionsDialog = new ChatAccessDialog(getContext(), feedData.getConversationData().getConversationId(), null);
        chatOptionsDialog.setListener(SecretChannelsFragment.this);
        chatOptionsDialog.show();
    }

    @Override
    public boolean onChatAction(FeedData feedData) {
        // Returns false, and opens nothing, when no host listener is attached.
        if(listener != null){
            ConversationData conversationData = feedData.getConversationData();
            long channelId = conversationData.getConversationId();
            String title = conversationData.getTitle();
            int startedBy = conversationData.getStartedBy();
            String imageUrl = conversationData.getImageUrl();
            // The owner's name is looked up in the cached user data by the id in startedBy.
            String ownerName = CachedEntityGetter.getInstance().getUserData(startedBy).getFullName();
            long startMessageId = feedData.getMessageId();
            int unreadMessages = 0;
            // With a positive message id, the unread count is taken from the parent message's
            // reply count. Otherwise it stays 0.
            if (startMessageId > 0) {
                unreadMessages = feedData.getParentMessage().getReplyCount();
            }

            if (startMessageId <= 0) {
                // Without a message id, the start falls back to the stored soft anchor for this
                // channel, if one exists.
                ChatSoftAnchor anchor = new ChatSoftAnchor().getChatSoftAnchor(channelId);
                if(anchor != null) {
                    startMessageId = anchor.getAnchoringMessageId();
                }
            }
            listener.openSecretChat(channelId, title, ownerName, startMessageId, unreadMessages, imageUrl, conversationData.getStatus(), conversationData.isFavedByMe(), conversationData.isSpotlightPresent(), conversationData.hasUnreadSpotlight(), conversationData.getLastCreatedSpotlight(),conversationData.getPepoCoverId());

            return true;
        }
        return false;
    }

    @Override
    public void onMoreOptions(long channelId) {

    }

    @Override
    public void onOpenChat(final long chatId) {
        // Looks the chat up in the adapter by id and opens it through onChatAction.
        onChatAction(adapter.getChat(chatId));
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onClick(View v) {
        // Forwards clicks, such as the empty-state button, to the activity when the activity is
        // itself a click listener.
        if(getActivity() instanceof  View.OnClickListener)
            ((View.OnClickListener)getActivity()).onClick(v);
    }

    private void showLoader(boolean isShow) {
        if (isShow){
            loaderImage.setVisibility(View.VISIBLE);
            loaderAnimation.start();
            loaderText.setVisibility(View.VISIBLE);
        } else {
            loaderImage.setVisibility(View.GONE);
            loaderAnimation.stop();
            loaderText.setVisibility(View.GONE);
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the RecyclerView's resources when the view hierarchy is torn down.
        CommonUtils.releaseViewResources(recyclerView, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Drops the host listener, the model and the adapter, so callbacks that arrive later find
        // null and stop.
        listener = null;
        conversation = null;
        recyclerView.removeAllViews();
        recyclerView.setAdapter(null);
        adapter = null;
        super.onDetach();
    }

    private void markFeedRead() {
        // Any exception thrown while building or sending the event is printed and swallowed.
        try {
            // Mark the secret channels feed as read.
            JSONObject requestJson = new JSONObject();
            requestJson.put("user_id", AppGlobals.currentUser.getUserId());
            SocketHelper socketManager = AppGlobals.navigationController;
            // The event is emitted only if the navigation controller and its socket both exist.
            // Otherwise nothing is sent.
            if (socketManager != null && socketManager.getSocket() != null) {
                socketManager.emitEvent(markReadEvent , requestJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSecretChannelsUnreadChanged(int numberOfUnreadChannels) {
        Log.d("__CHECK__", "notificationUpdate called for "+ this);
        // Prepares a Looper when the callback arrives on a thread that has none. The reset itself
        // is posted to the main looper.
        if (Looper.myLooper() == null) {
            try {
                Looper.prepare();
            } catch (java.lang.IllegalStateException e) {
                Log.e("__CHECK__", "IllegalStateException while Looper.prepare");
                e.printStackTrace();
            }
        }
        scheduleCountReset();
        Log.d("__CHECK__", "notificationUpdate done");
    }

    private void scheduleCountReset(){
        // Posting with zero delay moves resetNotificationCount onto the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(new ResetCountRunnable(this), 0);
    }

    private void resetNotificationCount() {
        // Acts only when the count is positive, so repeated calls do not send repeated mark-read
        // events.
        if(SecretChannelsCountHolder.getInstance().getUnreadCount() > 0) {
            Log.d("__CHECK__", "resetSecretChatsNotificationCount :: RESET CALLED BY " + this);
            SecretChannelsCountHolder.getInstance().setUnreadCount(0);
            markFeedRead();
        } else {
            Log.d("__CHECK__", "resetSecretChatsNotificationCount :: Ignored By " + this);
        }
    }


    /**
     * Holds the fragment through a WeakReference, so a pending post does not keep it in memory. If
     * it has been collected, run does nothing.
     */
    private static class ResetCountRunnable implements Runnable {
        WeakReference<SecretChannelsFragment> fragmentRef = null;
        public SecretChannelsFragment getFragment() {
            return fragmentRef == null? null : fragmentRef.get();
        }
        public void setFragment(SecretChannelsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }
        public ResetCountRunnable(SecretChannelsFragment fragment){
            setFragment(fragment);
        }
        @Override
        public void run() {
            SecretChannelsFragment fragment = getFragment();
            if(fragment != null) {
                fragment.resetNotificationCount();
            }
        }
    }
}
