/*
 * Shows the people a user can invite to one conversation, or make co-hosts of it in the Co-hosts
 * role, and offers share targets for the conversation link. Lists come page by page from
 * role-specific endpoints through the inner InviteRequest. They are cached per search query in
 * pageCache and shown by rebuilding the adapter from the cached ids; the search watcher reuses a
 * cached prefix list when it can and otherwise fetches. The loading, hasMore, page and listId
 * fields are shared by the scroll listener, the search watcher and the response handler.
 * Relationship totals from list responses drive the invite-all rows and one reused confirmation
 * dialog, whose confirm callback sends the bulk invite.
 */
package com.talronix.pepoandroid.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.InviteesRecyclerAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ChatShareInfo;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.ConversationStatus;
import com.talronix.pepoandroid.pojos.FollowStatus;
import com.talronix.pepoandroid.pojos.ShareData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This is the fragment for the screen which shows the list of people who can be invited to the conversation
 */

public class InviteFragment extends TrackedBaseFragment implements View.OnClickListener, View.OnTouchListener, InviteesRecyclerAdapter.OnInviteeActionListener,InstallDialogBuilder.InstallDialogListener {
    private TextView shareView;
    private TextView inviteTextView;
    /**
     * chatUrl is shown as the text of chatUrlView. shareUrl starts equal to chatUrl and is
     * overwritten only by the share_url of a successful share-content response.
     */
    private String chatUrl,shareUrl,shareMessage, shareHeading;
    private TextView chatUrlView;
    private FrameLayout invitePhone, inviteFacebook, inviteFbMessenger, inviteWechat, inviteTwitter, inviteWhatsapp, inviteEmail, inviteMoreOptions;
    private ImageView backButton;
    /**
     * Stays null until a list response carries a non-empty conversation_share_info. Until then
     * updateShareVisibility leaves the share views untouched, and getShareInfo hands null to the
     * share-data builder.
     */
    private ChatShareInfo chatShareInfo;
    private LinearLayout secretChatWarning;
    private LinearLayout thirdPartyInvites, invitesLayout, successLayout;
    private TextView successView;
    Toolbar toolbar;
    private RecyclerView inviteesList;
    private FrameLayout searchFrame, selectAllFollowers, selectAllFriends;
    private TextView searchInput,followersCountView,friendsCountView,inviteAllFollowersView,inviteAllFriendsView;
    private ImageView searchClose,friendsInviteCheck,followersInviteCheck;
    /**
     * Argument key that onPause sets to true. onResume fetches the first page only while it reads
     * false: on first display, when the key is absent, and after onCreate resets it on recreation.
     * Returning from another screen therefore keeps the loaded list.
     */
    private final String reloadKey = "reloading";
    /**
     * The three lists and inviteStates go to the adapter in onActivityCreated. The response
     * handler appends to selectedIds and invitedIds, and showCachedPage and filterInvitees read
     * them on every rebuild, so the flags survive a change of search text.
     */
    private ArrayList<Long> allIds = new ArrayList<>(), selectedIds = new ArrayList<>(), invitedIds = new ArrayList<>();
    /**
     * Maps each listed user id to the blocked flag from that user's association data. Any later
     * response that lists the user again overwrites the entry.
     */
    private HashMap<Long, Boolean> inviteStates = new HashMap<>();
    private View rootView;
    /**
     * hasMore mirrors the has_more of the last handled response, or of the cached page that
     * loadNextPage looked up. loading is true from the start of a list fetch until its response is
     * handled or its error listener runs. searchActive is set by touching the search box and
     * cleared by closeSearchIfOpen.
     */
    private boolean hasMore = true, loading = false, searchActive;
    private final String inviteesAction = "get_invitees";
    /**
     * page is the next page number to request, copied from the cache in loadNextPage. sourceType
     * is only stored and restored in this class.
     */
    private int page = 1, sourceType;
    private long conversationId;
    /**
     * searchQuery holds the current search text, written by the watcher and sent as q. listId
     * starts as "s", is replaced by the list_id in each response's meta, and is sent back with the
     * next list fetch.
     */
    private String searchQuery = "", inviteMode, role, listId = "s";
    private ConversationData conversationData;
    private ConversationPermission conversationPermission;
    /**
     * Keyed by the query a list request was made for. Each entry gathers every id loaded for that
     * query plus the next page to fetch, so both search and scrolling can reuse earlier results
     * without refetching.
     */
    private HashMap<String, InviteePage> pageCache = new HashMap<>();
    private InviteCallbacks listener;
    /**
     * Id of the first listed user whose association data has the creator flag. It is assigned only
     * while still 0 or less, so later creators never replace it; showCachedPage passes it as the
     * host flag for the matching row.
     */
    private long highlightedUserId = 0;
    private WrapContentLinearLayoutManager layoutManager;
    /**
     * Number of rows below the last visible one at which the scroll listener asks for the next
     * page.
     */
    private static int prefetchThreshold = 5;
    private InviteesRecyclerAdapter inviteeAdapter;
    private BroadcastReceiver blockUserReceiver;
    private int collapsedWidth = R.dimen.dp_210, expandedWidth= R.dimen.dp_260;
    /**
     * relationshipData stays null until a list response includes relationship_data.
     * invitePermissions starts as an empty object, so optInt yields 0 and updateInviteCounts hides
     * both invite-all rows until permissions arrive.
     */
    private JSONObject relationshipData,invitePermissions = new JSONObject();
    private AppBarLayout appBarLayout;
    /**
     * Set to false only in the Co-hosts role. While false, updateShareVisibility hides the share
     * label instead of showing the share views.
     */
    private boolean showShareButton=true;

    /**
     * Fields are assigned directly on the new instance and also stored in the arguments Bundle,
     * from which onCreate restores them on recreation. shareUrl starts out equal to chatUrl and is
     * replaced only when a share-content response supplies share_url.
     */
    public static InviteFragment newInstance(long conversationId, String role, String shareMessage, String shareHeading, int sourceType, String chatUrl, String inviteMode) {
        InviteFragment inviteFragment = new InviteFragment();
        Bundle arguments = new Bundle();
        // A Bundle is attached up front so that onPause and onResume can call
        // getArguments() for the reload flag without a null check.
        arguments.putLong("conversation_id", conversationId);
        arguments.putString("role", role);
        arguments.putString("share_message", shareMessage);
        arguments.putString("share_heading", shareHeading);
        arguments.putInt("source_type", sourceType);
        arguments.putString("chat_url", chatUrl);
        arguments.putString("invite_mode", inviteMode);
        inviteFragment.setArguments(arguments);
        inviteFragment.conversationId = conversationId;
        inviteFragment.role = role;
        inviteFragment.shareMessage = shareMessage;
        inviteFragment.shareHeading = shareHeading;
        inviteFragment.sourceType = sourceType;
        inviteFragment.chatUrl = chatUrl;
        inviteFragment.shareUrl = chatUrl;
        inviteFragment.inviteMode = inviteMode;
        return inviteFragment;
    }

    public InviteFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Bundle arguments = getArguments();
            conversationId = arguments.getLong("conversation_id");
            role = arguments.getString("role");
            shareMessage = arguments.getString("share_message");
            shareHeading = arguments.getString("share_heading");
            sourceType = arguments.getInt("source_type");
            chatUrl = arguments.getString("chat_url");
            // shareUrl goes back to chatUrl, because a share_url received before recreation was
            // held only in the field and not in the arguments.
            shareUrl = chatUrl;
            inviteMode = arguments.getString("invite_mode");
            // The recreated adapter starts empty, so the first page is requested again.
            arguments.putBoolean(reloadKey, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_invitation, container, false);
        // The root view's touches go to onTouch, which reports them as handled. Touches on empty
        // areas of the screen therefore stop at this fragment.
        rootView.findViewById(R.id.root_view).setOnTouchListener(this);
        inviteesList = (RecyclerView) rootView.findViewById(R.id.invitees_list);
        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        inviteesList.setLayoutManager(layoutManager);
        // Each downward scroll checks how close the last visible row is to the end and may call
        // loadNextPage.
        inviteesList.addOnScrollListener(scrollListener);

        appBarLayout= (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        thirdPartyInvites=(LinearLayout)rootView.findViewById(R.id.thrid_party_invites);
        shareView = (TextView) thirdPartyInvites.findViewById(R.id.share_tv);
        inviteTextView = (TextView) thirdPartyInvites.findViewById(R.id.invite_text_view);
        invitesLayout=(LinearLayout)rootView.findViewById(R.id.invites_ll);
        searchFrame = (FrameLayout)rootView.findViewById(R.id.search_frame);
        searchInput = (TextView)rootView.findViewById(R.id.search);
        // Every text change, including the clearing done by the close button, runs the
        // prefix-cache lookup in searchWatcher. Touching the box runs onTouch, which collapses the
        // app bar.
        searchInput.addTextChangedListener(searchWatcher);
        searchInput.setOnTouchListener(this);
        searchClose = (ImageView)rootView.findViewById(R.id.search_close);
        searchClose.setOnClickListener(this);
        ToolbarHelper.expandTouchArea(searchClose, 20);
        toolbar = rootView.findViewById(R.id.app_bar);
        chatUrlView = (TextView) rootView.findViewById(R.id.chat_url_tv);
        invitePhone = (FrameLayout) rootView.findViewById(R.id.invite_phone);
        inviteFacebook = (FrameLayout) rootView.findViewById(R.id.invite_facebook);
        inviteFbMessenger = (FrameLayout) rootView.findViewById(R.id.invite_fb_messenger);
        inviteWechat = (FrameLayout) rootView.findViewById(R.id.invite_wechat);
        inviteTwitter = (FrameLayout) rootView.findViewById(R.id.invite_twitter);
        inviteWhatsapp = (FrameLayout) rootView.findViewById(R.id.invite_whatsapp);
        inviteEmail = (FrameLayout) rootView.findViewById(R.id.invite_email);
        inviteMoreOptions = (FrameLayout) rootView.findViewById(R.id.invite_more_options);
        TextView friendsHeader = (TextView) rootView.findViewById(R.id.friends_text);
        friendsHeader.setTypeface(null, Typeface.ITALIC);
        TextView followersHeader = (TextView) rootView.findViewById(R.id.followers_text);
        followersHeader.setTypeface(null,Typeface.ITALIC);
        selectAllFollowers = (FrameLayout)rootView.findViewById(R.id.select_all_followers);
        selectAllFriends  = (FrameLayout)rootView.findViewById(R.id.select_all_friends);
        followersCountView = rootView.findViewById(R.id.followers_count_tv);
        friendsCountView = rootView.findViewById(R.id.friends_count_tv);
        inviteAllFollowersView = rootView.findViewById(R.id.invite_all_followers);
        inviteAllFriendsView = rootView.findViewById(R.id.invite_all_friends);
        friendsInviteCheck = rootView.findViewById(R.id.friends_invite_check);
        followersInviteCheck = rootView.findViewById(R.id.followers_invite_check);
        successLayout = rootView.findViewById(R.id.successLl);
        successView = rootView.findViewById(R.id.successTv);

        invitePhone.setOnClickListener(this);
        inviteFacebook.setOnClickListener(this);
        inviteWhatsapp.setOnClickListener(this);
        inviteMoreOptions.setOnClickListener(this);
        inviteFbMessenger.setOnClickListener(this);
        inviteWechat.setOnClickListener(this);
        inviteTwitter.setOnClickListener(this);
        inviteEmail.setOnClickListener(this);
        chatUrlView.setOnClickListener(this);
        inviteAllFollowersView.setOnClickListener(this);
        inviteAllFriendsView.setOnClickListener(this);
        secretChatWarning=(LinearLayout)rootView.findViewById(R.id.secret_chat_warning);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Conversation data and permission are read from the local entity cache by id. A null
        // permission is handled like having no right to add invitees, both in the title choice
        // below and in updateShareVisibility.
        conversationData = CachedEntityGetter.getInstance().getConversationData(conversationId);
        conversationPermission = CachedEntityGetter.getInstance().getConversationPermission(conversationId);
        // The adapter gets the same list and map objects that the response handler fills, this
        // fragment as its action listener, and the role, which decides how rows behave.
        inviteeAdapter = new InviteesRecyclerAdapter(allIds, selectedIds, invitedIds, role, (InviteesRecyclerAdapter.OnInviteeActionListener) this, inviteStates);
        inviteeAdapter.setPrivacy(inviteMode);
        // Chooses one of three modes. The Co-hosts role, matched case-insensitively, shows the
        // address-book title without a share button. A user allowed to add invitees gets the
        // share-and-invite title. Anyone else gets a share-only title and loses the search box.
        if (role != null && role.equalsIgnoreCase("Co-hosts")) {
            showShareButton = false;
            ToolbarHelper.setAppBarTitle(getActivity(),toolbar,ResourceHelper.getStringValue(R.string.address_book));
        }
        else if (conversationPermission != null && conversationPermission.canAddInvitee()) {
            showShareButton = true;
            String inviteText = ResourceHelper.getStringValue(R.string.share_n_invite);
            ToolbarHelper.setTwoLineTitle(getActivity(),toolbar,inviteText,shareMessage,false);
        }
        else {
            showShareButton = true;
            String inviteText = ResourceHelper.getStringValue(R.string.share);
            ToolbarHelper.setTwoLineTitle(getActivity(), toolbar, inviteText, shareMessage, false);
            searchFrame.setVisibility(View.GONE);
        }

        // The back button is built in code and given the app_bar_back id, so onClick can recognise
        // it by id like the layout's views.
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(),toolbar,backButton);
        chatUrlView.setText(chatUrl);
        ((AppCompatActivity)getActivity()).setSupportActionBar((Toolbar) (getActivity().findViewById(R.id.app_bar)));
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // An earlier receiver is unregistered before a new one is made, so running this method a
        // second time does not leave two receivers registered.
        if (blockUserReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(blockUserReceiver);
        }
        // Handles block_user_state broadcasts whose data extra is JSON holding user_id, and drops
        // that user from the adapter. Malformed JSON or a missing user_id is only logged.
        blockUserReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JSONObject object = null;
                try {
                    object = new JSONObject(intent.getStringExtra("data"));
                    long userId = object.getLong("user_id");
                    if (inviteeAdapter != null) {
                        inviteeAdapter.removeUser(userId);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(blockUserReceiver,new IntentFilter("block_user_state"));
        // One dialog serves both invite-all confirmations. Each show method resets its payload,
        // heading, text, button label and listener before showing it.
        shareDialog = new InstallDialogBuilder(com.talronix.pepoandroid.helpers.ResourceHelper.getStringValue(R.string.invite),"",getActivity());
}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement InviteCallbacks, because row taps and the back button
        // report to it; attaching to any other context throws.
        if (context instanceof InviteCallbacks) {
            listener = (InviteCallbacks) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Click listeners are removed and the view tree released before the block receiver is
        // unregistered. Nulling the receiver field means a later onActivityCreated skips the
        // unregister step and registers a new receiver.
        invitePhone.setOnClickListener(null);
        inviteFacebook.setOnClickListener(null);
        inviteWhatsapp.setOnClickListener(null);
        inviteMoreOptions.setOnClickListener(null);
        inviteFbMessenger.setOnClickListener(null);
        inviteWechat.setOnClickListener(null);
        inviteTwitter.setOnClickListener(null);
        inviteEmail.setOnClickListener(null);
        chatUrlView.setOnClickListener(null);
        CommonUtils.releaseViewResources(rootView,true);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(blockUserReceiver);
        blockUserReceiver = null;
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Records that this instance has already loaded its list, so the next onResume does not
        // request page 1 again.
        getArguments().putBoolean(reloadKey, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page 1 is requested only while the flag is false. The adapter is attached on every
        // resume, after the fetch has been started.
        if (!getArguments().getBoolean(reloadKey)) {
            new InviteRequest(inviteesAction, searchQuery, page).start(null);
        }
        inviteesList.setAdapter(inviteeAdapter);
    }

    // RecyclerView Action Listeners

    @Override
    public void onUserClick(long userId) {
        // Row taps go to the host through InviteCallbacks, with the id cast to int.
        listener.onInviteeSelected((int)userId);
    }

    @Override
    public void onInviteClick(long userId) {
        // Each invite tap sends its own request without the loading guard. The row is marked
        // invited only in the success branch of buildInviteListener.
        new InviteRequest("send_invite_request", userId).start(null);
    }

    @Override
    public void onInvitedUserClick(long userId) {

    }

    // Local Methods

    // Load next page on scrolling behavior
    private void loadNextPage() {
        // Continues the current query's list. With no cache entry it starts again at page 1.
        // Otherwise it takes the stored next page and fetches only while that entry still reports
        // more. Requests made while another list fetch runs are dropped by start.
        InviteePage pageData = pageCache.get(searchQuery);
        if (pageData == null) {
            page = 1;
            new InviteRequest(inviteesAction, searchQuery, page).start(null);
        } else {
            page = pageData.getPage();
            hasMore = pageData.getHasMore();
            if (hasMore) {
                new InviteRequest(inviteesAction, searchQuery, page).start(null);
            }
        }
    }

    // Filters invitee list on searching
    private void filterInvitees(String query, ArrayList<Long> ids) {
        inviteeAdapter.clear();
        // The query is quoted, so regex characters in it match literally. The leading word
        // boundary means only the start of a word has to match, ignoring case. For example, "an"
        // matches "Mary Ann" through "Ann" but not "Joan", where the letters sit inside a word.
        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(query), Pattern.CASE_INSENSITIVE);
        for (long id : ids) {
            // Each kept id is re-added with its selected and invited flags taken from the shared
            // lists, so filtering never loses earlier invite states.
            if (pattern.matcher(CachedEntityGetter.getInstance().getUserData((int)id).getFullName()).find()) {
                inviteeAdapter.addUser(id, selectedIds.contains(id), invitedIds.contains(id));
            }
        }
    }

    /**
     * Called when the shared dialog is confirmed, with the payload set by the show method, so
     * confirming sends the matching bulk invite.
     */
    @Override
    public void onInstall(String action) {
        switch(action){
            case "invite_all_followers":
                sendInviteAllFollowers();
                break;

            case "invite_all_friends":
                sendInviteAllFriends();
                break;
        }
    }

    @Override
    public void onCancel(String action) {

    }

    @Override
    public void onBottomClick(String action){

    }

    /**
     * Created in onActivityCreated and reused by showFollowersInviteDialog and
     * showFriendsInviteDialog.
     */
    private InstallDialogBuilder shareDialog;

    /**
     * One server call described by requestType. The two-argument form carries the id to invite,
     * and the three-argument form carries a query and page for a list fetch. start chooses the
     * call, and each listener writes its results back into the fragment's fields.
     */
    private class InviteRequest {
        String requestType;
        private long inviteeId;
        private String query;
        /**
         * Hides the fragment's page field inside this class. fetchInvitees sends this value, which
         * only the three-argument constructor sets.
         */
        private int page;
        private JSONObject responseData, meta;

        public InviteRequest(String requestType, long inviteeId) {
            this.requestType = requestType;
            this.inviteeId = inviteeId;
        }

        public InviteRequest(String requestType, String query, int page) {
            this.requestType = requestType;
            this.query = query;
            this.page = page;
        }

        /**
         * params is not read. requestType alone chooses the call, and an unknown type does
         * nothing.
         */
        public void start(Object params) {
            switch (requestType) {
                // The loading flag lets only one list fetch run at a time. It is cleared when
                // handleInviteesResponse runs or the request fails.
                case inviteesAction:
                    if (!loading) {
                        loading = true;
                        fetchInvitees();
                    }
                    break;

                case "send_invite_request":
                    sendInvite();
                    break;

                case "secret_chat_url":
                    fetchShareContent();
                    break;
            }
        }

        // Sends invite to the specified invitee
        private String sendInvite() {
            try {
                com.talronix.pepoandroid.volley.RequestQueue jsonRequestQueue = VolleyManager.getRequestQueue();
                JSONObject requestData = new JSONObject();
                requestData.put("invitee_id", inviteeId);
                requestData.put("conversation_id", conversationId);
                String path = "";
                // The Co-hosts role uses the co-host send endpoint. Every other role, including
                // null, sends a normal invitee invite.
                if (role != null && role.equalsIgnoreCase("Co-hosts")) {
                    path = "api/v1/conversation/invite/send-as-co-host";
                } else {
                    path = "api/v1/conversation/invite/send-as-invitee";
                }
                // Sent with method code 1 and the JSON body, tagged "invite", with no error
                // listener passed.
                ApiJsonRequest jsonRequest = new ApiJsonRequest(1, path, requestData, null, buildInviteListener(), null);
                jsonRequest.setTag("invite");
                jsonRequestQueue.add(jsonRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        // Builds the invite listener for invites
        private com.talronix.pepoandroid.volley.Response.Listener<JSONObject> buildInviteListener() {
            return new com.talronix.pepoandroid.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject responseObject) {
                    try {
                        // On success, the followers "already invited" counter grows by one when
                        // the invitee follows the user, and the friends counter too when the user
                        // also follows the invitee. For example, 3 of 10 followers invited becomes
                        // 4, leaving 6 for "invite all".
                        if (responseObject.getBoolean("success")) {
                            inviteeAdapter.markInvited(inviteeId);
                            // Reads the invitee's cached follow relation. An invitee who does not
                            // follow the user leaves both counters unchanged, and the friends
                            // counter moves only together with the followers counter.
                            FollowStatus relation = CachedEntityGetter.getInstance().getUserRelation((int) inviteeId);
                            if (relation.getIsFollower()) {
                                relationshipData.put("already_invited_added_followers",relationshipData.getInt("already_invited_added_followers")+1);
                                if (relation.getIsFollowee()) relationshipData.put("already_invited_added_friends",relationshipData.getInt("already_invited_added_friends")+1);
                            }
                            updateInviteCounts();
                        } else {
                            Log.d(this.getClass().getName(), "sendInvitationListener ERR: " + responseObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        // Fetches the share content of the conversation
        private void fetchShareContent(){
            try {
                com.talronix.pepoandroid.volley.RequestQueue jsonRequestQueue = VolleyManager.getRequestQueue();
                JSONObject requestData = new JSONObject();
                requestData.put("conversation_id", conversationId);

                // Uses method code 0, as the list fetch does, and shares the list fetch's tag.
                ApiJsonRequest jsonRequest = ApiJsonRequest.create(0, "api/v1/fetch-share-content", requestData, null, buildShareListener(), null);
                jsonRequest.setTag("invitees");
                jsonRequestQueue.add(jsonRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Builds listener for getting fetch_share_content api response
        private com.talronix.pepoandroid.volley.Response.Listener<JSONObject> buildShareListener(){
            return new com.talronix.pepoandroid.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject responseObject) {
                    JSONObject data;
                    try {
                        if(responseObject.getBoolean("success")){
                            data=responseObject.getJSONObject("data");
                            // optString leaves shareUrl empty instead of throwing when share_url
                            // is absent. The share views are then re-evaluated.
                            shareUrl=data.optString("share_url");
                            updateShareVisibility();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
         // Fetches the list of invitees and applies the necessary filters
        private String fetchInvitees() {
            try {
                com.talronix.pepoandroid.volley.RequestQueue jsonRequestQueue = VolleyManager.getRequestQueue();
                JSONObject requestData = new JSONObject();
                // page comes from this request object, while q is read from the fragment's
                // searchQuery at send time. The response is later filed under this request's own
                // query.
                requestData.put("page", page);
                requestData.put("list_id", listId);
                requestData.put("q", searchQuery);
                requestData.put("conversation_id", conversationId);
                String path = "";
                if (role != null && role.equalsIgnoreCase("Co-hosts")) {
                    path = "api/v1/conversation/invite/co-host-list";
                } else {
                    path = "api/v1/conversation/invite/invitee-list";
                }
                // On a network or server error the loading flag is cleared first, so scrolling or
                // searching can start a new fetch, and the default handling follows.
                ApiJsonRequest jsonRequest = ApiJsonRequest.create(0, path, requestData, null, buildInviteesListener(), new com.talronix.pepoandroid.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        loading = false;
                        ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
                    }
                });
                jsonRequest.setTag("invitees");
                jsonRequestQueue.add(jsonRequest);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        // Builds the listener for the invitees list response
        private com.talronix.pepoandroid.volley.Response.Listener<JSONObject> buildInviteesListener() {
            return new com.talronix.pepoandroid.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject responseObject) {
                    try {
                        handleInviteesResponse(responseObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * Applies one list page. It stores users, updates the paging state and the relationship
         * totals, records the selected, invited and blocked flags per user, appends the ids to the
         * query's cache entry, and rebuilds the visible list from that entry.
         */
        private void handleInviteesResponse(JSONObject responseObject) {
            // Cleared at the start, so a success of false or a JSON error further down still lets
            // the next fetch start.
            loading = false;
            try {
                if (responseObject.getBoolean("success")) {
                    JSONObject shareInfo;
                    responseData = responseObject.getJSONObject("data");
                    // meta data processing
                    meta = responseData.getJSONObject("meta");
                    // has_more is an integer, and any nonzero value means more pages exist.
                    hasMore = meta.getInt("has_more") != 0;
                    listId = meta.getString("list_id");
                    // The cache stores the next page to request. A response for page 1 is stored
                    // as 2, and loadNextPage then sends 2.
                    int page = meta.getInt("page") + 1;
                    // result data processing
                    String resultType = responseData.getString("result_type");
                    boolean relationDataFetched=false;
                    JSONArray resultData = responseData.getJSONArray(resultType);
                    // The users are written to the entity store before the loop below reads each
                    // user's association data through CachedEntityGetter.
                    UserEntityModel.getInstance().insertOrUpdateEntitiesArray(resultData);
                    if(responseData.has("relationship_data")){
                        relationshipData=responseData.getJSONObject("relationship_data");
                        relationDataFetched=true;
                    }

                    if(responseData.has("invite_permissions")){
                        invitePermissions=responseData.getJSONObject("invite_permissions");
                        relationDataFetched=true;
                    }

                    shareInfo=responseData.optJSONObject("conversation_share_info");
                    // Only the presence of a non-empty share info object matters here.
                    // chatShareInfo itself is then read from the cache for this conversation.
                    if(shareInfo!=null&&shareInfo.length()>0){
                        chatShareInfo=CachedEntityGetter.getInstance().getChatShareInfo(conversationId);
                    }

                    // Counts are refreshed only when relationship_data or invite_permissions
                    // arrived with this page. Otherwise the rows keep their earlier state.
                    if(relationDataFetched){
                        updateInviteCounts();
                    }

                    ArrayList<Long> ids = new ArrayList<>();
                    // An existing entry's id list is appended to in place, so successive pages of
                    // one query build up; a query seen for the first time starts a new list.
                    InviteePage inviteePage = pageCache.get(query);
                    if (inviteePage != null) {
                        ids = inviteePage.getIds();
                    }

                    for (int i = 0; i < resultData.length(); i++) {
                        long userId = resultData.getJSONObject(i).getLong("id");
                        ConversationStatus conversationStatus = CachedEntityGetter.getInstance().getUserAssociationData((int)userId);
                        // Only the first creator found across all responses is kept as the
                        // highlighted user.
                        if (highlightedUserId <= 0 && conversationStatus.isCreatorFlag()) {
                            highlightedUserId = userId;
                        }
                        // In the Co-hosts role, current co-hosts count as selected. Otherwise
                        // participants count as selected and already-invited users go to
                        // invitedIds. Co-host lists never fill invitedIds.
                        if (role != null && role.equalsIgnoreCase("Co-hosts")) {
                            if (conversationStatus.isCoHostFlag()) {
                                selectedIds.add(userId);
                            }
                        } else {
                            if (conversationStatus.isParticipantFlag()) {
                                selectedIds.add(userId);
                            }
                            if (conversationStatus.isAlreadyInvitedFlag()) {
                                invitedIds.add(userId);
                            }
                        }
                        // Every listed user gets a blocked-state entry, whatever the role.
                        inviteStates.put(userId, conversationStatus.isBlockedFlag());
                        ids.add(userId);
                    }



                    // setting paging records
                    if (inviteePage != null) {
                        inviteePage.setPage(page);
                        inviteePage.setHasMore(hasMore);
                        inviteePage.setIds(ids);
                    } else {
                        InviteePage newPageData = new InviteePage(ids, hasMore, page);
                        pageCache.put(query, newPageData);
                    }

                    // The adapter is rebuilt from every id cached for this query, not just the new
                    // page, and the share views are re-evaluated.
                    showCachedPage(query);
                    updateShareVisibility();
                    loading = false;
                    // If the search text changed while this request ran, the watcher runs again
                    // with the current text, so the list shown matches the search box.
                    if (!query.equals(searchQuery)) {
                        searchWatcher.afterTextChanged(new SpannableStringBuilder(searchQuery));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the follower and friend totals as " - N" and labels the buttons "add all" in secretly
     * mode and "invite all" otherwise. Each row appears only when its permission is 1, with a
     * button while some remain and a check mark otherwise. Any missing key or a null
     * relationshipData is caught and logged, leaving the views set before the failure.
     */
    private void updateInviteCounts(){
        try {
            followersCountView.setText(" - "+relationshipData.getString("total_followers"));
            friendsCountView.setText(" - "+relationshipData.getString("total_friends"));
            if ("secretly".equalsIgnoreCase(inviteMode)) {
                inviteAllFollowersView.setText(AppGlobals.application.getResources().getString(R.string.add_all));
                inviteAllFriendsView.setText(AppGlobals.application.getResources().getString(R.string.add_all));
            }else{
                inviteAllFollowersView.setText(AppGlobals.application.getResources().getString(R.string.invite_all));
                inviteAllFriendsView.setText(AppGlobals.application.getResources().getString(R.string.invite_all));
            }

            if(invitePermissions.optInt("can_invite_followers")==1){
                // For example, with 10 followers of whom 4 are already invited, 6 remain, so the
                // invite-all button shows. Once all 10 are invited, the check mark replaces it.
                if(relationshipData.getInt("total_followers") - relationshipData.getInt("already_invited_added_followers")>0){
                    inviteAllFollowersView.setVisibility(View.VISIBLE);
                    followersInviteCheck.setVisibility(View.GONE);
                }else{
                    inviteAllFollowersView.setVisibility(View.GONE);
                    followersInviteCheck.setVisibility(View.VISIBLE);
                }
                selectAllFollowers.setVisibility(View.VISIBLE);
            }else{
                selectAllFollowers.setVisibility(View.GONE);
            }

            if(invitePermissions.optInt("can_invite_friends")==1){
                if(relationshipData.getInt("total_friends") - relationshipData.getInt("already_invited_added_friends")>0){
                    inviteAllFriendsView.setVisibility(View.VISIBLE);
                    friendsInviteCheck.setVisibility(View.GONE);
                }else {
                    inviteAllFriendsView.setVisibility(View.GONE);
                    friendsInviteCheck.setVisibility(View.VISIBLE);
                }
                selectAllFriends.setVisibility(View.VISIBLE);
            }else{
                selectAllFriends.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Clears the adapter and re-adds every cached id for the query with its selected, invited and
     * host flags, then notifies the adapter. With no entry for the query the adapter is left
     * cleared.
     */
    private void showCachedPage(String query) {
        inviteeAdapter.clear();
        InviteePage pageData = pageCache.get(query);
        if (pageData != null) {
            for (long userId : pageData.getIds()) {
                inviteeAdapter.addUserWithHost(userId, selectedIds.contains(userId), invitedIds.contains(userId), (highlightedUserId == userId));
            }
            inviteeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        ShareData shareInfo;
        // Dispatches by view id, so the layout views, the coded back button and the close icon can
        // share this one listener.
        switch (view.getId()){
            case R.id.app_bar_back:
                CommonUtils.hideKeyboardForView(getActivity(), view);
                if (listener != null) {
                    // The back button only hides the keyboard and reports to the host through
                    // canPause.
                    listener.canPause();
                }
                break;

            case R.id.search_close:
                // Clearing the text fires searchWatcher with an empty query, which restores the
                // full list from cache or requests it again.
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                searchInput.setText("");
                break;

            case R.id.chat_url_tv:
            // The link text and the more-options button both open a plain-text send intent and are
            // tracked as the share tray.
            case R.id.invite_more_options:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                shareInviteLink();
                trackInviteEvent("invite_via_share_tray");
                break;

            case R.id.invite_phone:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                // Each target builds share data from chatShareInfo with its own ref query and
                // type. When the share text comes back empty, nothing opens and no event is
                // tracked.
                shareInfo=(getShareInfo("ref=aa.sms.invite","sms"));
                if (!TextUtils.isEmpty(shareInfo.getShareText())) {
                    CommonUtils.sendSmsInvite(getActivity(), shareInfo.getShareText());
                    trackInviteEvent("invite_contact_friends");
                }
                break;

            case R.id.invite_facebook:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                shareInfo=(getShareInfo("ref=aa.fb.invite","facebook"));
                if (!TextUtils.isEmpty(shareInfo.getShareText())) {
                    CommonUtils.shareToApp(getActivity(), "com.facebook.katana", ResourceHelper.getStringValue(R.string.facebook), shareInfo.getShareText());
                trackInviteEvent("invite_facebook_friends");
                }
                break;

            case R.id.invite_fb_messenger:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                shareInfo=(getShareInfo("ref=aa.fb.messenger.invite","fb_messenger"));
                if (!TextUtils.isEmpty(shareInfo.getShareText())) {
                    CommonUtils.shareToApp(getActivity(), "com.facebook.orca", ResourceHelper.getStringValue(R.string.fb_messenger), shareInfo.getShareText());
                trackInviteEvent("invite_facebook_messanger_friends");
                }
                break;

            case R.id.invite_wechat:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                // WeChat passes the type "default", while the other targets pass their own names.
                shareInfo=(getShareInfo("ref=aa.wechat.invite","default"));
                if (!TextUtils.isEmpty(shareInfo.getShareText())) {
                    CommonUtils.shareToApp(getActivity(), "com.tencent.mm", ResourceHelper.getStringValue(R.string.wechat), shareInfo.getShareText());
                    trackInviteEvent("invite_wechat_friends");
                }
                break;

            case R.id.invite_twitter:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                shareInfo=(getShareInfo("ref=aa.twitter.invite","twitter"));
                if (!TextUtils.isEmpty(shareInfo.getShareText())) {
                    CommonUtils.shareToApp(getActivity(), "com.twitter.android", ResourceHelper.getStringValue(R.string.twitter), shareInfo.getShareText());
                    trackInviteEvent("invite_twitter_friends");
                }
                break;

            case R.id.invite_whatsapp:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                shareInfo=(getShareInfo("ref=aa.whatsapp.invite","whatsapp"));
                if (!TextUtils.isEmpty(shareInfo.getShareText())) {
                    CommonUtils.shareToApp(getActivity(), "com.whatsapp", ResourceHelper.getStringValue(R.string.whatsapp), shareInfo.getShareText());
                    trackInviteEvent("invite_whatsapp_friends");
                }
                break;

            case R.id.invite_email:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                shareInfo=(getShareInfo("ref=aa.email.invite","email"));
                if (!TextUtils.isEmpty(shareInfo.getShareText())) {
                    // Email uses the share heading as subject and leaves the recipient empty.
                    CommonUtils.sendEmail(getActivity(), "", shareInfo.getShareHeading(), shareInfo.getShareText());
                    trackInviteEvent("invite_email_friends");
                }
                break;

            case R.id.invite_friends:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                break;

            case R.id.invite_all_followers:
                showFollowersInviteDialog();
                break;
            case R.id.invite_all_friends:
                showFriendsInviteDialog();
                break;
        }
    }

    /**
     * Fills the shared dialog for inviting all followers, with totals defaulting to 0 when
     * relationshipData is missing or incomplete. For example, 12 followers with 5 invited gives a
     * line about the 5 already invited, a newline, then a confirmation for the remaining 7. With
     * none invited only the confirmation shows, and with none remaining only the first line shows.
     */
    private void showFollowersInviteDialog(){
        shareDialog.setPayload("invite_all_followers");
        int totalFollowers=0;
        int alreadyInvited=0;
        try {
            totalFollowers=relationshipData.getInt("total_followers");
            alreadyInvited=relationshipData.getInt("already_invited_added_followers");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Secretly mode uses the add and member wording, including the same confirm_add string for
        // one or many. Other modes use the invite wording, with separate strings for the singular.
        if("secretly".equalsIgnoreCase(inviteMode)){
            shareDialog.setHeading(AppGlobals.application.getResources().getString(R.string.add_your_followers));
            String alreadyAdded = "";
            if (alreadyInvited > 1) {
                alreadyAdded += AppGlobals.application.getResources().getString(R.string.already_members, alreadyInvited + " " + AppGlobals.application.getResources().getString(R.string.followers));
                alreadyAdded += "\n";
            } else if (alreadyInvited == 1) {
                alreadyAdded += AppGlobals.application.getResources().getString(R.string.already_member, alreadyInvited + " " + AppGlobals.application.getResources().getString(R.string.follower));
                alreadyAdded += "\n";
            }
            if (totalFollowers - alreadyInvited > 1) {
                alreadyAdded += AppGlobals.application.getResources().getString(R.string.confirm_add, (totalFollowers - alreadyInvited) + " " + AppGlobals.application.getResources().getString(R.string.followers));
            } else if (totalFollowers - alreadyInvited == 1) {
                alreadyAdded += AppGlobals.application.getResources().getString(R.string.confirm_add, (totalFollowers - alreadyInvited) + " " + AppGlobals.application.getResources().getString(R.string.follower));
            }
            shareDialog.setText(alreadyAdded);
            shareDialog.setOkLabel(AppGlobals.application.getResources().getString(R.string.add));
        }else{
            shareDialog.setHeading(AppGlobals.application.getResources().getString(R.string.invite_your_followers));
            String alreadyInvitedText = "";
            if (alreadyInvited > 1) {
                alreadyInvitedText += AppGlobals.application.getResources().getString(R.string.already_invited, alreadyInvited + " " + AppGlobals.application.getResources().getString(R.string.followers));
                alreadyInvitedText += "\n";
            } else if (alreadyInvited == 1) {
                alreadyInvitedText += AppGlobals.application.getResources().getString(R.string.already_invited_one, alreadyInvited + " " + AppGlobals.application.getResources().getString(R.string.follower));
                alreadyInvitedText += "\n";
            }
            if (totalFollowers - alreadyInvited > 1) {
                alreadyInvitedText += AppGlobals.application.getResources().getString(R.string.confirm_invite, (totalFollowers - alreadyInvited) + " " + AppGlobals.application.getResources().getString(R.string.followers));
            } else if (totalFollowers - alreadyInvited == 1) {
                alreadyInvitedText += AppGlobals.application.getResources().getString(R.string.confirm_invite_one, (totalFollowers - alreadyInvited) + " " + AppGlobals.application.getResources().getString(R.string.follower));
            }
            shareDialog.setText(alreadyInvitedText);
            shareDialog.setOkLabel(AppGlobals.application.getResources().getString(R.string.invite));
        }
        shareDialog.setListener(this);
        shareDialog.show();
    }

    /**
     * Builds the same dialog as the followers version, from the friends totals and the friend and
     * friends words, with the invite_all_friends payload.
     */
    private void showFriendsInviteDialog(){
        shareDialog.setPayload("invite_all_friends");
        int totalFriends=0;
        int alreadyInvited=0;
        try {
            totalFriends=relationshipData.getInt("total_friends");
            alreadyInvited=relationshipData.getInt("already_invited_added_friends");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if("secretly".equalsIgnoreCase(inviteMode)){
            shareDialog.setHeading(AppGlobals.application.getResources().getString(R.string.add_your_friends));
            String alreadyAdded = "";
            if (alreadyInvited > 1) {
                alreadyAdded += AppGlobals.application.getResources().getString(R.string.already_members, alreadyInvited + " " + AppGlobals.application.getResources().getString(R.string.friends));
                alreadyAdded += "\n";
            } else if (alreadyInvited == 1) {
                alreadyAdded += AppGlobals.application.getResources().getString(R.string.already_member, alreadyInvited + " " + AppGlobals.application.getResources().getString(R.string.friend));
                alreadyAdded += "\n";
            }
            if (totalFriends - alreadyInvited > 1) {
                alreadyAdded += AppGlobals.application.getResources().getString(R.string.confirm_add, (totalFriends - alreadyInvited) + " " + AppGlobals.application.getResources().getString(R.string.friends));
            } else if (totalFriends - alreadyInvited == 1) {
                alreadyAdded += AppGlobals.application.getResources().getString(R.string.confirm_add, (totalFriends - alreadyInvited) + " " + AppGlobals.application.getResources().getString(R.string.friend));
            }
            shareDialog.setText(alreadyAdded);
            shareDialog.setOkLabel(AppGlobals.application.getResources().getString(R.string.add));
        }else{
            shareDialog.setHeading(AppGlobals.application.getResources().getString(R.string.invite_your_friends));
            String alreadyInvitedText = "";
            if (alreadyInvited > 1) {
                alreadyInvitedText += AppGlobals.application.getResources().getString(R.string.already_invited, alreadyInvited + " " + AppGlobals.application.getResources().getString(R.string.friends));
                alreadyInvitedText += "\n";
            } else if (alreadyInvited == 1) {
                alreadyInvitedText += AppGlobals.application.getResources().getString(R.string.already_invited_one, alreadyInvited + " " + AppGlobals.application.getResources().getString(R.string.friend));
                alreadyInvitedText += "\n";
            }
            if (totalFriends - alreadyInvited > 1) {
                alreadyInvitedText += AppGlobals.application.getResources().getString(R.string.confirm_invite, (totalFriends - alreadyInvited) + " " + AppGlobals.application.getResources().getString(R.string.friends));
            } else if (totalFriends - alreadyInvited == 1) {
                alreadyInvitedText += AppGlobals.application.getResources().getString(R.string.confirm_invite_one, (totalFriends - alreadyInvited) + " " + AppGlobals.application.getResources().getString(R.string.friend));
            }
            shareDialog.setText(alreadyInvitedText);
            shareDialog.setOkLabel(AppGlobals.application.getResources().getString(R.string.invite));
        }
        shareDialog.setListener(this);
        shareDialog.show();
    }

    /**
     * Sends one bulk request flagged invite_all_followers for the conversation. On success it
     * shows how many were just invited, marks every row invited, and sets both "already" counters
     * to their totals. Failures are only logged.
     */
    private void sendInviteAllFollowers(){
        try {
            com.talronix.pepoandroid.volley.RequestQueue jsonRequestQueue = VolleyManager.getRequestQueue();
            JSONObject requestData = new JSONObject();
            com.talronix.pepoandroid.volley.Response.Listener<JSONObject> blockListener = new com.talronix.pepoandroid.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject responseObject) {
                    try {
                        if (!responseObject.getBoolean("success")) {
                            Log.d(this.getClass().getName(), "inviteAllFollowers ERR: " + responseObject);
                        }else{
                            // The message is built before the counters change, so it shows the
                            // number that were still outstanding. For example, a total of 10 with
                            // 4 already invited yields "6 followers have been invited".
                            showSuccessMessage(relationshipData.getInt("total_followers") - relationshipData.getInt("already_invited_added_followers")+" followers have been " +("secretly".equalsIgnoreCase(inviteMode)?"added":"invited"));
                            inviteeAdapter.markAllInvited();
                            // Friends are also set to their total, consistent with the
                            // single-invite listener, which counts a friend only among followers.
                            // Inviting every follower therefore covers every friend.
                            relationshipData.put("already_invited_added_followers", relationshipData.getInt("total_followers"));
                            relationshipData.put("already_invited_added_friends", relationshipData.getInt("total_friends"));
                            updateInviteCounts();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            requestData.put("conversation_id", conversationId);
            requestData.put("invite_all_followers",1);
            // The bulk request always goes to the invitee endpoint, whatever the role, and carries
            // a flag instead of an invitee id. It is sent with no error listener.
            ApiJsonRequest jsonRequest = new ApiJsonRequest(1, "api/v1/conversation/invite/send-as-invitee", requestData, null, blockListener, null);
            jsonRequest.setTag("inviteAllFollowers");
            jsonRequestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendInviteAllFriends(){
        try {
            com.talronix.pepoandroid.volley.RequestQueue jsonRequestQueue = VolleyManager.getRequestQueue();
            JSONObject requestData = new JSONObject();
            com.talronix.pepoandroid.volley.Response.Listener<JSONObject> blockListener = new com.talronix.pepoandroid.volley.Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject responseObject) {
                    try {
                        if (!responseObject.getBoolean("success")) {
                            Log.d(this.getClass().getName(), "inviteAllFriends ERR: " + responseObject);
                        }else{
                            showSuccessMessage(relationshipData.getInt("total_friends") - relationshipData.getInt("already_invited_added_friends")+" friends have been " +("secretly".equalsIgnoreCase(inviteMode)?"added":"invited"));
                            inviteeAdapter.markAllInvited();
                            // Each newly invited friend is also a follower, so the outstanding
                            // friends are added to the followers counter. For example, 8 friends
                            // with 3 invited and 5 followers invited leaves followers at 10 and
                            // friends at 8.
                            relationshipData.put("already_invited_added_followers", relationshipData.getInt("already_invited_added_followers")+(relationshipData.getInt("total_friends") - relationshipData.getInt("already_invited_added_friends")));
                            relationshipData.put("already_invited_added_friends", relationshipData.getInt("total_friends"));
                            updateInviteCounts();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            requestData.put("conversation_id", conversationId);
            requestData.put("invite_all_friends",1);
            ApiJsonRequest jsonRequest = new ApiJsonRequest(1, "api/v1/conversation/invite/send-as-invitee", requestData, null, blockListener, null);
            jsonRequest.setTag("inviteAllFriends");
            jsonRequestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSuccessMessage(String message){
        successView.setText(message);
        successLayout.setVisibility(View.VISIBLE);
        // The banner hides itself 5000 ms after being shown. The runnable is posted on the message
        // view.
        successView.postDelayed(new Runnable() {
            @Override
            public void run() {
                successLayout.setVisibility(View.GONE);

            }
        },5000);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // A true result consumes the touch. Only the root view returns true, so the search box
        // still receives its touch to place the cursor.
        boolean handled = false;
        switch (view.getId()) {
            case R.id.root_view:
                handled = true;
                break;

            case R.id.search:
                // Touching the search box marks search as active, which closeSearchIfOpen relies
                // on. It also collapses the app bar and opens the keyboard.
                searchActive = true;
                appBarLayout.setExpanded(false,true);
                CommonUtils.showKeyboardForTextView(searchInput);
                break;

            case R.id.invitees_list:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                break;

        }
        return handled;
    }

    @Override
    public void onDestroy() {
        // Drops listeners and references so the list, adapter, cache and watcher can be released.
        // searchInput, searchClose and rootView are used without checks, so onCreateView must have
        // run.
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        if (inviteesList != null) {
            inviteesList.removeOnScrollListener(scrollListener);
            inviteesList.setAdapter(null);
            inviteesList = null;
        }
        if (inviteeAdapter != null) {
            inviteeAdapter.setListener(null);
        }
        inviteeAdapter = null;
        pageCache = null;
        searchInput.removeTextChangedListener(searchWatcher);
        searchWatcher = null;
        searchClose.setOnClickListener(null);
        listener = null;
        layoutManager = null;
        searchInput.setOnTouchListener(null);
        rootView.findViewById(R.id.root_view).setOnTouchListener(null);
        super.onDestroy();
    }

    /**
     * Returns true when the caller should close the fragment. An active search is cleared instead
     * and false is returned.
     */
    public boolean closeSearchIfOpen() {
        boolean closeFragment = false;
        if (searchActive) {
            searchActive = false;
            // The programmatic click runs the search_close branch of onClick, which hides the
            // keyboard and empties the text, triggering the watcher.
            searchClose.performClick();
            appBarLayout.setExpanded(true,true);
        } else {
            closeFragment = true;
        }

        return closeFragment;
    }

    /**
     * Share views appear only once chatShareInfo is known and the share button is allowed, with
     * the secret-chat warning added in secretly mode. The invite text shows whenever the user may
     * add invitees. Nothing here hides views again except the share label.
     */
    private void updateShareVisibility(){
        if(showShareButton){
            if(chatShareInfo !=null) {
                if (inviteMode.equalsIgnoreCase("secretly"))
                    secretChatWarning.setVisibility(View.VISIBLE);
                shareView.setVisibility(View.VISIBLE);
                invitesLayout.setVisibility(View.VISIBLE);
            }
        }else{
            shareView.setVisibility(View.GONE);
        }
        if(conversationPermission != null && conversationPermission.canAddInvitee()){
            inviteTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paging record for one query: every id loaded so far, whether the server reported more, and
     * the next page number to request.
     */
    private class InviteePage {
        boolean hasMore;
        ArrayList<Long> ids;
        int page;

        public int getPage() {
            return page;
        }

        public boolean getHasMore() {
            return hasMore;
        }

        public ArrayList<Long> getIds() {
            return ids;
        }

        public InviteePage(ArrayList<Long> ids, boolean hasMore, int page) {
            this.ids = ids;
            this.hasMore = hasMore;
            this.page = page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

        public void setIds(ArrayList<Long> ids) {
            this.ids = ids;
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            searchQuery = editable.toString();
            int length = searchQuery.length();
            if (length >= 1) {
                searchClose.setVisibility(View.VISIBLE);
            } else {
                searchClose.setVisibility(View.GONE);
            }
            // Reuse the cached list of the longest cached prefix, else fetch from the server
            int substringEnd = length;
            // Walks from the whole query down to the zero-length prefix. A cached prefix with no
            // more pages is filtered locally. For example, typing "jo" with a complete list cached
            // for the zero-length prefix misses "jo" and "j", then filters that full list for
            // "jo".
            while (substringEnd >= 0) {
                String eligibleString = searchQuery.substring(0, substringEnd);
                InviteePage pageData = pageCache.get(eligibleString);
                if (pageData != null) {
                    // A complete prefix list holds every match for the longer query, because any
                    // name matching the query also matches its prefix.
                    if (!pageData.getHasMore()) {
                        filterInvitees(searchQuery, pageData.getIds());
                        break;
                    } else {
                        // An incomplete list for the exact query is filtered as loaded, and
                        // scrolling fetches the rest. An incomplete list for a shorter prefix is
                        // skipped, and the loop keeps shortening.
                        if (searchQuery.equals(eligibleString)) {
                            filterInvitees(searchQuery, pageData.getIds());
                            break;
                        } else {
                            // Reaching the zero-length prefix without a usable list requests page
                            // 1 of the full query from the server. Every path through the loop
                            // ends with a break at this point at the latest.
                            if (substringEnd == 0) {
                                new InviteRequest(inviteesAction, searchQuery, 1).start(null);
                                break;
                            }
                        }
                    }
                } else {
                    if (substringEnd == 0) {
                        new InviteRequest(inviteesAction, searchQuery, 1).start(null);
                        break;
                    }
                }
                substringEnd--;
            }
        }
    };


    public interface InviteCallbacks {
        void onInviteeSelected(int userId);
        void canPause();
    }

    /**
     * Acts only on downward scrolls. For example, with 20 rows and the last visible at position
     * 15, 15 + 5 reaches 20 and the next page is requested; at position 14 nothing happens. The
     * loading flag drops repeats while a fetch runs.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (dy > 0) {
                int pastVisibleItems;
                int visibleItemCount = inviteeAdapter.getItemCount();
                pastVisibleItems = layoutManager.findLastVisibleItemPosition();
                if (pastVisibleItems + prefetchThreshold >= visibleItemCount) {
                    loadNextPage();
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

        }
    };
    /**
     * All share targets go through this one builder, which gets the current chatShareInfo, the
     * target type and the ref query string.
     */
    private ShareData getShareInfo(String extraQuery,String type){
        return CommonUtils.buildShareData(chatShareInfo,type,extraQuery);
    }

    /**
     * Opens a plain-text send intent with the share heading as subject and the share text as body.
     * Nothing starts when the text is empty.
     */
    private void shareInviteLink(){
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        ShareData inviteInfo = getShareInfo("ref=aa.inv.invite", "share_tray");
        if (!TextUtils.isEmpty(inviteInfo.getShareText())) {
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, inviteInfo.getShareHeading());
            sharingIntent.putExtra(Intent.EXTRA_TEXT, inviteInfo.getShareText());
            startActivity(sharingIntent);
        }
    }

    /**
     * Sends a pepo_fe_event with the base tracking parameters, the conversation id and the given
     * action. A failure to add the action is only logged and the event is still sent.
     */
    private void trackInviteEvent(String action) {
        JSONObject trackingData=buildTrackingParams();
        try {
            trackingData.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", trackingData);
    }

    /**
     * Adds conversation_id to the base tracking parameters, so every event from this screen
     * carries it.
     */
    @Override
    public JSONObject buildTrackingParams() {
        JSONObject addTracking = super.buildTrackingParams();
        try {
            addTracking.put("conversation_id",conversationId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return addTracking;
    }
}
