/*
 * Shows a host's inbox of posts for one chat, filtered by a status label that starts as "Pending"
 * or as the HostInbox's initial filter. Paging goes out through hostInbox.getPosts when scrolling
 * nears either end, and results come back through showPosts. That call also clears the in-flight
 * flag and may scroll to a pending post. A slide-down filter list over a tap-to-close backdrop
 * changes the filter, and a change clears the list and reloads. Status changes from a local
 * broadcast or onSocketUpdate patch posts in place. User actions go to the PostsInboxListener, and
 * hostInbox is only set through newInstance.
 */
package com.talronix.pepoandroid.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.FullScreenVideoPlayerActivity;
import com.talronix.pepoandroid.PhotoViewer;
import com.talronix.pepoandroid.customview.FullScreenLoader;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.adapters.FilterAdapter;
import com.talronix.pepoandroid.helpers.adapters.PostAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.HostInbox;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationMessage;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PostsInboxFragment extends Fragment implements View.OnClickListener,
        PostAdapter.PostActionListener,
        FilterAdapter.FilterListener{

    private PostAdapter adapter = new PostAdapter(this);

    /**
     * True from a paging request until showPosts runs, so scrolling sends at most one page request
     * at a time.
     */
    private boolean isLoadingMore = false;
    /**
     * Number of items away from either end at which the next page is fetched.
     */
    private int prefetchThreshold = 10;
    private long chatId;
    private String chatTitle;

    private RecyclerView recyclerView;
    private PostsInboxListener listener;
    private LinearLayout rootLayout;
    private TextView filterTextView;

    private WrapContentLinearLayoutManager layoutManager;
    private FullScreenLoader loadingView;

    private FrameLayout rootFrame;
    private FrameLayout overlayFrame;

    private int firstVisibleItem = 0;
    private int lastVisibleItem = 0;

    private RelativeLayout noResultsView;

    /**
     * Status label used for requests and for the header text, kept with each word capitalised.
     */
    private String filter = "Pending";
    private FilterAdapter filterAdapter;
    private ListView filterListView;

    private TextView newIndicatorView;
    private HostInbox hostInbox;
    private BroadcastReceiver updateReceiver;

    /**
     * Post to scroll to once it is loaded; 0 means none.
     */
    private long pendingMessageId;
    private int childCount;
    private int totalItemCount;

    public void setListener(PostsInboxListener listener) {
        this.listener = listener;
    }

    public static PostsInboxFragment newInstance(long chatId, String chatTitle, HostInbox hostInbox){
        PostsInboxFragment fragment = new PostsInboxFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("chat_id", chatId);
        arguments.putString("chat_title", chatTitle);

        // hostInbox is held as a field, not in the arguments, because it is an object passed
        // straight into newInstance.
        fragment.hostInbox = hostInbox;

        if(hostInbox != null){
            arguments.putString("filter", hostInbox.getInitialFilter());
        }

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            chatId = getArguments().getLong("chat_id");
            chatTitle = getArguments().getString("chat_title");
            if(!TextUtils.isEmpty(getArguments().getString("filter"))){
                // Capitalises each word, so "pending" becomes "Pending" to match the default.
                filter = org.apache.commons.lang3.text.WordUtils.capitalize(getArguments().getString("filter"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_posts_inbox, container, false);
        rootLayout = (LinearLayout)rootView.findViewById(R.id.root_ll);
        newIndicatorView = (TextView) rootView.findViewById(R.id.new_indicator_tv);
        newIndicatorView.setOnClickListener(this);

        recyclerView = (RecyclerView)rootView.findViewById(R.id.posts_rv);
        rootFrame = (FrameLayout)rootView.findViewById(R.id.root_fl);
        filterTextView = (TextView) rootView.findViewById(R.id.filter_tv);
        filterTextView.setOnClickListener(this);

        noResultsView = (RelativeLayout) rootView.findViewById(R.id.no_results_view);

        TextView chatTitleView = (TextView)rootView.findViewById(R.id.chat_name);
        chatTitleView.setText(chatTitle);
        chatTitleView.setOnClickListener(this);

        overlayFrame = (FrameLayout)rootView.findViewById(R.id.overlay);
        overlayFrame.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                childCount = recyclerView.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                if(dy > 0){
                    //User scrolled down so loading next page
                    if(totalItemCount - childCount <= (lastVisibleItem + prefetchThreshold)){
                        if(!isLoadingMore){
                            isLoadingMore = true;
                            hostInbox.getPosts(filter, "down",  false);
                        }
                    }
                }else if(dy < 0){
                    // Scrolling up fetches in the "up" direction once the first visible position
                    // is within 10 of the top.
                    if(firstVisibleItem <= prefetchThreshold){
                        if(!isLoadingMore){
                            isLoadingMore = true;
                            hostInbox.getPosts(filter, "up", false);
                        }
                    }
                }
            }
        });

        loadingView = new FullScreenLoader(getActivity());

        filterListView = new ListView(getActivity());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filterListView.setLayoutParams(params);
        // Sizes and styles the filter list in code, because it is only attached to rootFrame when
        // the overlay opens.
        filterListView.setDivider(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.color_84d1d4)));
        filterListView.setDividerHeight((int)(AppGlobals.application.getResources().getDimension(R.dimen.dp_1)));
        filterListView.setId(R.id.filters_list_view);

        filterAdapter = new FilterAdapter(filter, this);
        filterListView.setAdapter(filterAdapter);

        // The header shows the adapter's label for the current filter, not the raw filter string.
        filterTextView.setText(filterAdapter.getLabel(filter));

        // Handles accepted-post updates for this chat only, because the action name ends in
        // chatId. The "accepted_message_id" extra carries a whole JSON object string, not a bare
        // id. Any parse failure is logged and ignored.
        // The receiver of an earlier view stays registered until onDestroy and serves this one.
        if(updateReceiver != null){
            return;
        }
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try{
                    String jsonString = intent.getStringExtra("accepted_message_id");
                    if(!TextUtils.isEmpty(jsonString)){
                        JSONObject obj = new JSONObject(jsonString);
                        updatePostFromJson(obj);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(updateReceiver, new IntentFilter("accepted_ama_" + chatId));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Frees view resources and drops the layout manager and listener, so a detached fragment
        // holds no views and sends no callbacks.
        CommonUtils.releaseViewResources(rootLayout, true);
        layoutManager = null;
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if(newIndicatorView != null){
            newIndicatorView.setOnClickListener(null);
        }
        if(filterTextView != null){
            filterTextView.setOnClickListener(null);
        }
        if(filterAdapter != null){
            filterAdapter.setListener(null);
        }
        if(updateReceiver != null){
            // Unregisters the receiver registered in onActivityCreated and nulls it, so a new
            // instance can register again.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }

        filterAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void select(String title, int filterId) {
        filterAdapter.setSelected(title);

        this.filter = org.apache.commons.lang3.text.WordUtils.capitalize(title);
        filterTextView.setText(filterAdapter.getLabel(filter));
        if(filterListView.getParent() != null){
            hideOverlay(filterListView);
        }
        adapter.clear();
        showLoading();
        if(hostInbox != null){
            hostInbox.getPosts(filter, null, true);
        }
    }

    public void showOverlay(View inlayView) {
        // Starts one view-height above and slides down to its place in 200 ms; fill-after keeps it
        // at the end position.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);

        // The backdrop is shown behind the list; tapping it (R.id.overlay) closes the list.
        overlayFrame.setVisibility(View.VISIBLE);
        rootFrame.addView(inlayView);
        inlayView.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }


    public void hideOverlay(View inlayView) {
        // Slides up by one view height, but the view is removed from rootFrame and the backdrop
        // hidden right away, before the animation runs.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1.0f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);

        overlayFrame.setVisibility(View.GONE);
        rootFrame.removeView(inlayView);
        inlayView.startAnimation(animation);

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    public void showPosts(ArrayList<ConversationMessage> messageArrayList){
        // Each page result ends the in-flight request, so scrolling can ask for the next page.
        isLoadingMore = false;
        hideLoadingIfShown();

        // If the filter has become empty, it falls back to the inbox's initial filter and
        // refreshes the header.
        if(TextUtils.isEmpty(filter) && hostInbox != null && filterAdapter != null){
            filter = org.apache.commons.lang3.text.WordUtils.capitalize(hostInbox.getInitialFilter());
            filterTextView.setText(filterAdapter.getLabel(filter));
        }
        if(adapter != null && messageArrayList != null && messageArrayList.size() > 0) {
            noResultsView.setVisibility(View.GONE);
            adapter.addPosts(messageArrayList);

            // The pending post is scrolled to in the first batch that contains it, then cleared so
            // later pages don't jump back. If it is not found, it stays pending for later batches.
            if(pendingMessageId > 0){
                int position = adapter.indexOfPost(pendingMessageId);
                if(position > -1){
                    layoutManager.scrollToPosition(position);
                    pendingMessageId = 0;
                }
            }
        }else if(adapter != null && adapter.getItemCount() == 0){
            noResultsView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onChannelSelected(long userId) {
        if(listener != null){
            listener.onChannelSelected(userId);
        }
    }

    @Override
    public void onPostDeclined(long messageId) {
        if(listener != null){
            listener.onPostDeclined(messageId);
        }
    }

    @Override
    public void onPostSelected(long messageId) {
        // Broadcasts "move_to_message_<chatId>" with the message id so the chat can jump to it,
        // then tells the listener the move happened. Any failure is logged and ignored.
        try{
            Bundle bundle = new Bundle();
            bundle.putLong("message_id", messageId);
            CommonUtils.broadcastIntent("move_to_message_" + chatId, bundle);
            if(listener != null){
                listener.onMessageMoved();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onImageOpen(String imageUrl) {
        if(!TextUtils.isEmpty(imageUrl)) {
            Intent intent = new Intent(getContext(), PhotoViewer.class);
            intent.putExtra("image_url", imageUrl);
            // The viewer is given an empty caption.
            intent.putExtra("message", new SpannableString(""));
            startActivity(intent);
        }
    }

    @Override
    public void onVideoOpen(String videoUrl, String thumbContent) {
        if (!TextUtils.isEmpty(videoUrl)) {
            Intent intent = new Intent(getActivity(), FullScreenVideoPlayerActivity.class);
            intent.putExtra("video_url", videoUrl);
            intent.putExtra("image_url", thumbContent);
            startActivity(intent);
        } else {
            // An empty video URL shows an "invalid video URL" toast instead of opening the player.
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.invalid_video_url), Toast.LENGTH_LONG).show();
        }
    }
    @Override
    public void onUserSelected(long userId) {
        if(listener != null){
            listener.loadProfile(userId);
        }
    }

    @Override
    public void onLinkOpen(String url, String urlTitle, String urlDescription) {
        if(listener != null){
            listener.launchBrowser(url, urlTitle, urlDescription);
        }
    }

    @Override
    public void onPostMenuSelected(ConversationMessage conversationMessage) {
        if(listener != null){
            listener.onPostMenu(conversationMessage);
        }
    }

    @Override
    public void onTagSelected(Tag tag, int pos) {
        if(listener != null){
            listener.onTagSelected(tag, pos);
        }
    }

    @Override
    public void onClick(View v) {
        // Sends taps on the backdrop, the new-posts banner, the chat title and the filter header
        // to their actions.
        switch (v.getId()){
            case R.id.overlay:
                hideOverlay(filterListView);
                break;
            case R.id.new_indicator_tv:
                // Tapping the banner hides it and reloads from the initial filter.
                hideNewIndicator();
                reloadPosts();
                break;
            case R.id.chat_name:
                if(listener != null){
                    listener.onChatNameClicked();
                }
                break;
            case R.id.filter_tv:
                toggleFilterList();
                break;
            default:
                break;

        }
    }

    public interface PostsInboxListener{
        void onChannelSelected(long userId);

        void onTagSelected(Tag tag, int pos);

        void onPostMenu(ConversationMessage conversationMessage);

        void onMessageMoved();

        void onPostDeclined(long messageId);

        void launchBrowser(String url, String urlTitle, String urlDescription);

        void loadProfile(long userId);
        void onChatNameClicked();
    }

    public void refresh(boolean force){
        // Reloads only when the list is empty or force is true; otherwise the posts on screen are
        // kept.
        if(adapter == null || adapter.getItemCount() == 0 || force){
            reloadPosts();
        }
    }

    public void removePost(long messageId){
        if(adapter != null){
            adapter.removePost(messageId);
            if(adapter.getItemCount() == 0){
                // Removing the last post shows the no-results view.
                noResultsView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void reloadPosts(){
        this.adapter.clear();
        if(hostInbox != null){
            // Goes through select, so the filter resets to the inbox's initial filter and a fresh
            // first page is requested. Without an inbox, only the loader is shown.
            select(hostInbox.getInitialFilter(), 0);
        }else{
            showLoading();
        }
    }

    private void showLoading(){
        // Removes the loader before adding it, since adding a view that already has a parent
        // throws IllegalStateException.
        removeLoading();

        rootFrame.addView(loadingView.getView());
        loadingView.showProgress(getResources().getString(R.string.loading));
    }

    private void hideLoadingIfShown(){
        removeLoading();
    }

    private void removeLoading(){
        if(rootFrame != null && loadingView != null){
            rootFrame.removeView(loadingView.getView());
        }
    }

    public void onSocketUpdate(JSONObject jsonObject){
        if(jsonObject != null){
            updatePostFromJson(jsonObject);
        }
    }

    private void toggleFilterList(){
       if(filterListView.getParent() != null){
           hideOverlay(filterListView);
       }else{
           showOverlay(filterListView);
       }
    }

    public void showDeclineFailed(){
        Toast.makeText(AppGlobals.application, "Decline failed!", Toast.LENGTH_SHORT).show();
    }

    public void showNewIndicator(int count){
        // The banner always shows the same string; the count argument is not used in it.
        String str = AppGlobals.application.getResources().getString(R.string.new_guest_post);
        newIndicatorView.setText(str);
        newIndicatorView.setVisibility(View.VISIBLE);
    }

    /**
     * Expects {"id", "status", "content": {"acted_by", "acted_at"}}. A missing "content" throws a
     * JSONException, which is caught and logged. Missing numbers read as 0 through optLong. Only a
     * post already in the adapter is changed, and its row is redrawn in place.
     */
    private void updatePostFromJson(JSONObject json){
        if(adapter != null){
            try{
                long msgId = json.optLong("id");
                String status = json.optString("status");
                JSONObject contentObj = json.getJSONObject("content");
                long actedBy = contentObj.optLong("acted_by");
                long actedAt = contentObj.optLong("acted_at");
                ConversationMessage msg = adapter.getPostById(msgId);
                if(msg != null && adapter.indexOfPost(msgId) > -1){
                    msg.setStatus(status);
                    msg.setActedBy(actedBy);
                    msg.setActedAt(actedAt);
                    adapter.notifyItemChanged(adapter.indexOfPost(msgId));
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    public void setPendingMessageId(long messageId){
        this.pendingMessageId = messageId;
    }

    public void hideNewIndicator(){
        newIndicatorView.setVisibility(View.GONE);
    }
}
