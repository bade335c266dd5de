/*
 * Shows a searchable, paged list of people the user can invite and hands the chosen set back to
 * the host activity through InviteeSelectionListener. InviteeListRequest posts the page, list id,
 * search text and visibility to the invitee-list endpoint. Its response handler stores user data,
 * participant and already-invited ids, and appends the page's ids to an InviteePage cached per
 * query string, then redraws the list or fetches for whatever the search text has become. Typing
 * reuses the longest cached prefix and filters it locally when it can, and scrolling near the end
 * asks for the next page. The followerIds and selectedIds lists are handed to the adapter at
 * construction, and a single loading flag keeps at most one request in flight.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CustomListView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.InviteesListAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.pojos.ConversationStatus;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteePickerFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, InviteesListAdapter.OnInviteListActionListener {

    /**
     * Chosen audience, sent with every request; "publicly", "privately", "secretly" and "Co-hosts"
     * pick the title in setupTitle, and "Co-hosts" in any case shows the selected-names block
     * instead of the select-all block.
     */
    public String visibility = "";

    /**
     * One server fetch for one query and page; the query it was created with is the key its
     * results are cached under in pagesByQuery, and it reads and writes the fragment's fields
     * directly.
     */
    private class InviteeListRequest {

        /**
         * Only "get_invitees" does anything in execute; any other value is ignored.
         */
        String requestType;

        private int page;


        private String query;
        private JSONObject responseData;
        private JSONObject responseMeta;

        public InviteeListRequest(String type, String q, int page) {
            requestType = type;
            query = q;
            this.page = page;
        }

        /**
         * The argument is not read.
         */
        public void execute(Object unused) {
            switch (requestType) {
                case "get_invitees": {
                    // At most one invitee request runs at a time; the flag is cleared in
                    // handleResponse when a response arrives, or when the request fails.
                    if(!loading) {
                        loading = true;
                        fetchInvitees();
                    }
                } break;
                default:
                    break;
            }
        }

        /**
         * Builds the JSON body from this request's page and the fragment's current listId,
         * searchQuery and visibility, then queues it. On an error response loading is cleared
         * before the shared default error handling runs, so a later scroll or search can start a
         * new request. Always returns null.
         */
        private String fetchInvitees() {

            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                params.put("page", page);
                params.put("list_id", listId);
                params.put("q", searchQuery);
                params.put("visibility", visibility);

                ApiJsonRequest searchRequest = ApiJsonRequest.create(
                        0,
                        "api/v1/conversation/invite/invitee-list",
                        params, null,
                        createResponseListener(),
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(com.android.volley.VolleyError error) {
                                loading = false;
                                ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
                            }
                        }
                );

                searchRequest.setTag("invitees");

                queue.add(searchRequest);

            } catch(Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Wraps handleResponse so any exception it throws, not only the JSON ones it catches
         * itself, is printed instead of propagating.
         */
        private Response.Listener<JSONObject> createResponseListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    try {
                        handleResponse(response);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }


                }
            };
        }

        /**
         * Expects success, data.meta with has_more, list_id and page, and data.result_type naming
         * the key that holds the user array. A missing key throws JSONException, which is printed;
         * loading is already cleared by then, and fields assigned before the failure keep their
         * new values.
         */
        private void handleResponse(JSONObject response) {
            loading = false;
            try {
                if (response.getBoolean("success")) {
                    responseData = response.getJSONObject("data");
                    // relationship_data is optional; the last one received is kept and passed to
                    // the host in onSelectionDone.
                    if(responseData.optJSONObject("relationship_data") != null){
                        relationshipData = responseData.getJSONObject("relationship_data");
                    }
                    responseMeta = responseData.getJSONObject("meta");
                    // has_more arrives as an integer; any non-zero value means more pages exist.
                    hasMore = responseMeta.getInt("has_more") != 0;
                    // The returned list id replaces the current one and is sent with the next
                    // request.
                    listId = responseMeta.getString("list_id");
                    // The stored value is the next page to ask for: a response for page 2 stores
                    // 3.
                    int pageNext = responseMeta.getInt("page") + 1;
                    String resultType = responseData.getString("result_type");
                    JSONArray users = responseData.getJSONArray(resultType);
                    // fails the response when the associations object is missing
                    responseData.getJSONObject("user_conversation_associations");
                    ArrayList<Long> ids = new ArrayList<>();
                    long userId;
                    UserData userData;
                    ConversationStatus conversationStatus;
                    // When this query is already cached, new ids are appended to that same list
                    // object, so the cache grows page by page in arrival order.
                    InviteePage existing = pagesByQuery.get(query);
                    if(existing != null) {
                        ids = existing.getIds();
                    }
                    UserEntityModel.getInstance().insertOrUpdateEntitiesArray(users);
                    for(int i = 0, l = users.length(); i < l; i++) {
                        JSONObject user = users.getJSONObject(i);
                        userId = user.getLong("id");
                        conversationStatus = CachedEntityGetter.getInstance().getUserAssociationData((int) userId);
                        userData = new UserData(user);
                        userDataById.put(userId, userData);
                        // Participants go to followerIds and already-invited users to selectedIds;
                        // filterInvitees and showCachedResults pass membership in these lists to
                        // addUser as the row flags.
                        if(conversationStatus.isParticipantFlag()) {
                            followerIds.add(userId);
                        }
                        if(conversationStatus.isAlreadyInvitedFlag()) {
                            selectedIds.add(userId);
                        }
                        ids.add(userId);
                        // allInviteeIds is the union of ids loaded for any query, in first-seen
                        // order without duplicates; select-all and submitSelection work over it.
                        if(!allInviteeIds.contains(userId)) {
                            allInviteeIds.add(userId);
                        }
                    }
                    if(existing != null) {
                        existing.setPage(pageNext);
                        existing.setHasMore(hasMore);
                        existing.setIds(ids);
                    } else {
                        InviteePage page = new InviteePage(ids, hasMore, pageNext);
                        pagesByQuery.put(query, page);
                    }
                    // execute further down only starts a request while loading is false.
                    loading = false;
                    // If the search text changed while this request was out, its results are only
                    // cached. A page-1 request for the current text starts when that text has no
                    // cache, since the watcher's own attempt may have been skipped by the loading
                    // guard.
                    if(query.equals(searchQuery)) {
                        showCachedResults(query);
                    } else if(pagesByQuery.get(searchQuery) == null) {
                        new InviteeListRequest(requestType, searchQuery, 1).execute(null);
                    }
                    // Ids given at creation are re-marked after every response, and the
                    // selected-names text is rebuilt.
                    if (initialIds != null) {
                        for (int i = 0; i < initialIds.size(); i++) {
                            inviteeAdapter.markInvited(initialIds.get(i));
                        }

                        updateSelectedText();
                    }
                    // In select-all mode each loaded id is marked invited unless it is in
                    // presetIds, so pages loaded later follow the select-all choice; an empty
                    // presetIds excludes nothing.
                    if (selectAllMode == 1) {
                        if(presetIds == null) {
                            presetIds = new ArrayList<>();
                        }
                        for(int i = 0; i < allInviteeIds.size(); i++) {
                            long id = allInviteeIds.get(i);
                            if(presetIds.contains(id)) {
                                continue;
                            }
                            inviteeAdapter.markInvited(id);
                        }
                    }
                }

            } catch(JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * How many rows from the end a downward scroll triggers loadNextPage: with 20 rows, a last
     * visible position of 15 gives 15 + 5 >= 20 and loads.
     */
    private static int prefetchThreshold = 5;
    /**
     * Argument keys under which newInstance stores its inputs and onCreate reads them back.
     */
    private static final String visibilityKey = "visibility";
    private static final String selectAllModeKey = "select_all_mode";
    private static final String idsKey = "ids";

    /**
     * Host callbacks; submitSelection passes the ids, userDataById, selectAllMode,
     * relationshipData and visibility, in that order, to onSelectionDone.
     */
    public interface InviteeSelectionListener {
        void onInviteeClicked(int id);
        void onSelectionDone(ArrayList ids, HashMap map, int example, JSONObject obj, String string);
        void onCloseRequested();
    }

    /**
     * Create through this factory: it stores visibility, mode and ids in the arguments so they
     * survive recreation. In select-all mode the ids are exclusions; otherwise they are
     * marked as invited.
     */
    public static InviteePickerFragment newInstance(String visibilityOfText, ArrayList<Long> ids, int selectAllMode) {
        InviteePickerFragment fragment = new InviteePickerFragment();
        if (visibilityOfText != null && visibilityOfText.length() > 0) {
            fragment.visibility = visibilityOfText;
        }
        if (selectAllMode == 1) {
            fragment.selectAllMode = 1;
            fragment.presetIds = ids;
        } else {
            fragment.selectAllMode = 0;
            fragment.initialIds = ids;
        }
        fragment.allInviteeIds = new ArrayList<>();
        // The no-arg constructor installs an empty Bundle, so the arguments are non-null here.
        Bundle args = fragment.getArguments();
        args.putString(visibilityKey, fragment.visibility);
        args.putInt(selectAllModeKey, fragment.selectAllMode);
        // The ids may be null; onCreate casts them back to a list of Long.
        args.putSerializable(idsKey, ids);
        return fragment;
    }

    private final String requestType = "get_invitees";
    private boolean hasMore = true;
    /**
     * True from when execute starts a fetch until its response or error arrives; while true,
     * execute does nothing.
     */
    private boolean loading = false;
    /**
     * Sent as list_id and replaced by meta.list_id from each successful response.
     */
    private String listId = "s";

    /**
     * Argument flag: set on pause so the following onResume does not refetch, and reset in
     * onCreate when restoring, so a recreated fragment fetches again. On first resume the key is
     * absent and reads as false.
     */
    private final String reloadingKey = "reloading";

    /**
     * Page number used by onResume and loadNextPage, copied from the current query's InviteePage
     * when one exists.
     */
    private int page = 1;
    private String searchQuery;
    private InviteesListAdapter inviteeAdapter;

    private RelativeLayout selectAllFriendsBlock;
    private FrameLayout selectAllFriendsView;
    private ImageView inviteAllCheckView;
    private ImageView searchCloseButton;
    private CustomListView inviteesList;
    private TextView doneButton;
    private TextView searchField;
    private Activity activity;
    private InviteeSelectionListener listener;
    private Toolbar toolbar;
    private TextView selectedPeopleText;
    private View rootView;
    private Resources resources;
    private ImageView backButton;
    /**
     * In normal mode, ids to mark as invited after each response.
     */
    private ArrayList<Long> initialIds;
    /**
     * In select-all mode, ids left unmarked when everything loaded is marked.
     */
    private ArrayList<Long> presetIds;
    /**
     * These three lists are the same objects the adapter received in the constructor, so changes
     * here and in the adapter are seen by both.
     */
    private ArrayList<Long> adapterIds = new ArrayList<>();
    private ArrayList<Long> followerIds = new ArrayList<>();
    private ArrayList<Long> selectedIds = new ArrayList<>();
    private ArrayList<Long> allInviteeIds;
    /**
     * Keyed by the exact query text, the empty string included.
     */
    private HashMap<String, InviteePage> pagesByQuery;
    /**
     * Filled for every loaded user; read by updateSelectedText and handed to the host on done.
     */
    private HashMap<Long, UserData> userDataById;
    private int selectAllMode = 0;
    private JSONObject relationshipData;

    public InviteePickerFragment() {
        super();
        searchQuery = "";
        inviteeAdapter = new InviteesListAdapter(adapterIds, followerIds, selectedIds, true, this, new HashMap());
        userDataById = new HashMap<>();
        pagesByQuery = new HashMap<>();
        allInviteeIds = new ArrayList<>();
        // Gives newInstance and the lifecycle methods a Bundle to write into without null checks.
        setArguments(new Bundle());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A fragment recreated by the system goes through the no-arg constructor, so its
        // visibility, mode and ids come back only from these arguments.
        if (args != null && args.containsKey(selectAllModeKey)) {
            visibility = args.getString(visibilityKey, "");
            selectAllMode = args.getInt(selectAllModeKey, 0);
            ArrayList<Long> ids = (ArrayList<Long>) args.getSerializable(idsKey);
            if (selectAllMode == 1) {
                presetIds = ids;
            } else {
                initialIds = ids;
            }
        }
        if (savedInstanceState != null) {
            // The recreated adapter starts empty, so the first page is requested again.
            args.putBoolean(reloadingKey, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView =  inflater.inflate(R.layout.fragment_select_people, container, false);

        // onTouch returns true for this view, so touches on the root background are consumed
        // there.
        rootView.findViewById(R.id.root_view).setOnTouchListener(this);

        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        selectedPeopleText = (TextView) rootView.findViewById(R.id.selected_people);
        selectAllFriendsBlock = (RelativeLayout) rootView.findViewById(R.id.select_all_friends_block);
        selectAllFriendsView = (FrameLayout) rootView.findViewById(R.id.select_all_friends);
        inviteAllCheckView = (ImageView) rootView.findViewById(R.id.invite_all_check);
        doneButton = (TextView) rootView.findViewById(R.id.done);
        searchCloseButton = (ImageView) rootView.findViewById(R.id.search_close);

        // Co-hosts selection shows picked names and no select-all option; every other visibility
        // hides the names and shows the select-all check in the current mode's state.
        if (visibility.equalsIgnoreCase("Co-hosts")) {
            selectAllFriendsBlock.setVisibility(View.GONE);
        } else {
            LinearLayout selectedPeopleBlock = (LinearLayout) rootView.findViewById(R.id.selected_people_block);
            selectedPeopleBlock.setVisibility(View.GONE);
            if (selectAllMode == 1) {
                inviteAllCheckView.setImageResource(R.drawable.green_check);

            } else {
                inviteAllCheckView.setImageResource(R.drawable.blue_circle_checkbox);
            }
        }

        inviteesList = (CustomListView) rootView.findViewById(R.id.invitees_list);
        inviteesList.setOnDetectScrollListener(new CustomListView.OnDetectScrollListener() {
            @Override
            public void onScrollUp() {
                Log.d(this.getClass().getName(),"Up Scrolling" );
            }

            @Override
            public void onScrollDown() {

                Log.d(this.getClass().getName(),"Down Scrolling" );

                // The adapter's count, not the cache size, decides when the next page is
                // requested.
                int count = inviteeAdapter.getCount();
                if(inviteesList.getLastVisiblePosition() + prefetchThreshold >= count) {
                    loadNextPage();
                }

            }
        });

        searchField = (TextView) rootView.findViewById(R.id.search);
        // Each edit runs searchWatcher, which updates searchQuery and the visible rows.
        searchField.addTextChangedListener(searchWatcher);

        inviteesList.setOnTouchListener(this);
        selectAllFriendsView.setOnClickListener(this);
        searchCloseButton.setOnClickListener(this);

        ToolbarHelper.expandTouchArea(searchCloseButton, 20);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();
        setupTitle();

        backButton = new ImageView(activity);
        backButton.setId(R.id.app_bar_back);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setLayoutParams(new ViewGroup.LayoutParams(AppGlobals.screenHeight,  AppGlobals.screenHeight));
        backButton.setImageDrawable(resources.getDrawable(R.drawable.close_blue_big));
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(activity, toolbar, backButton);
        doneButton.setOnClickListener(this);
        ToolbarHelper.expandTouchArea(doneButton, 20);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement InviteeSelectionListener; otherwise attaching throws with the
        // context's string as message.
        if (context instanceof InviteeSelectionListener) {
            listener = (InviteeSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString());
        }
    }

    @Override
    public void onDetach() {
        listener = null;

        // Views are released on detach, after the listener reference is dropped.
        CommonUtils.releaseViewResources(rootView, true);

        super.onDetach();
    }


    @Override
    public void onPause() {
        super.onPause();
        Bundle bundle = getArguments();
        // Marks that the list was already loaded, so coming back from a pause does not request
        // again.
        bundle.putBoolean(reloadingKey, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        Bundle bundle = getArguments();
        if(!bundle.getBoolean(reloadingKey)) {
            // Uses the page field, which is 1 until loadNextPage changes it.
            new InviteeListRequest(requestType, searchQuery, page).execute(null);
        }

        // The adapter's privacy is set only for a non-empty visibility other than Co-hosts.
        if (visibility != null && visibility.length() > 0 && !visibility.equalsIgnoreCase("Co-hosts")) {
            inviteeAdapter.setPrivacy(visibility);
        }
        // The adapter is reattached on every resume; its contents survive because the fragment
        // keeps it across pauses.
        inviteesList.setAdapter(inviteeAdapter);

    }

    private void setupTitle() {
        // A visibility outside these four cases leaves the toolbar title unchanged.
        switch(visibility) {
            case "publicly": {
                ToolbarHelper.setAppBarTitle(activity, toolbar, resources.getString(R.string.invite_to_public_channel));
            } break;
            case "Co-hosts": {
                ToolbarHelper.setAppBarTitle(activity, toolbar, "Select Co-hosts");
            } break;
            case "privately": {
                ToolbarHelper.setAppBarTitle(activity, toolbar, resources.getString(R.string.add_people));
            } break;
            case "secretly": {
                ToolbarHelper.setAppBarTitle(activity, toolbar, resources.getString(R.string.add_people));
            } break;
        }
    }

    @Override
    public void onUserClick(long id) {
        // The host receives the id narrowed to int.
        listener.onInviteeClicked((int) id);
    }

    @Override
    public void onInviteClick(long id) {
        // The names text is only visible for Co-hosts, so only then is it rebuilt.
        inviteeAdapter.markInvited(id);
        if (visibility.equalsIgnoreCase("Co-hosts")) {
            updateSelectedText();
        }
    }

    @Override
    public void onInvitedUserClick(long id) {
        inviteeAdapter.removeInvited(id);
        if (visibility.equalsIgnoreCase("Co-hosts")) {
            updateSelectedText();
        }
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence sequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            searchQuery = editable.toString();

            int queryLength = searchQuery.length();

            // While searching, the select-all block is hidden; clearing the text brings it back
            // except for Co-hosts.
            if(queryLength >= 1) {
                searchCloseButton.setVisibility(View.VISIBLE);
                selectAllFriendsBlock.setVisibility(View.GONE);
            } else {
                searchCloseButton.setVisibility(View.GONE);
                if (!visibility.equalsIgnoreCase("Co-hosts")) {
                    selectAllFriendsBlock.setVisibility(View.VISIBLE);
                }
            }
            // look for the longest cached prefix of the query, request from the server when none fits
            while(queryLength >= 0) {
                String sub = searchQuery.substring(0, queryLength);
                InviteePage page = pagesByQuery.get(sub);
                if(page == null) {
                    if(queryLength == 0) {
                        new InviteeListRequest(requestType, searchQuery, 1).execute(null);
                        break;
                    } else {
                        queryLength--;
                        continue;
                    }
                }

                // A prefix whose list is complete is treated as holding every match for the longer
                // text, so it is filtered locally without a request.
                if(page.getHasMore() == false) {
                    filterInvitees(searchQuery, page.getIds());
                    break;
                }

                // An exact cached entry is shown even if incomplete; its remaining pages come
                // through scrolling.
                if(searchQuery.equals(sub)) {
                    filterInvitees(searchQuery, page.getIds());
                    break;
                } else {
                    // Example: for "ann" with only "" cached and still incomplete, lengths 3, 2
                    // and 1 find no usable entry, and at 0 a page-1 request for "ann" is sent.
                    if(queryLength == 0) {
                        new InviteeListRequest(requestType, searchQuery, 1).execute(null);
                        break;
                    }
                }
                queryLength--;
            }
        }
    };
    
    /**
     * Rebuilds the rows from the given ids, keeping names where the query starts a word,
     * case-insensitively: "ann" matches "Mary Ann Lee" but not "Joanna". The query is quoted, so
     * characters such as "." match literally.
     */
    private void filterInvitees(String q, ArrayList<Long> ids) {
        inviteeAdapter.clear();
        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(q), Pattern.CASE_INSENSITIVE);

        for(Long id : ids) {
            // Names come from the entity cache by id narrowed to int.
            String fullName = CachedEntityGetter.getInstance().getUserData(id.intValue()).getFullName();

            if(pattern.matcher(fullName).find()) {
                inviteeAdapter.addUser(id, followerIds.contains(id), selectedIds.contains(id));
            }
        }
    }

    /**
     * With no cache for the current text, page 1 is requested; otherwise the cached next page is
     * requested only while the server reported more. Repeated scroll events stop at the loading
     * guard in execute.
     */
    private void loadNextPage() {
        InviteePage page = pagesByQuery.get(searchQuery);
        if(page == null) {
            this.page = 1;
            new InviteeListRequest(requestType, searchQuery, this.page).execute(null);
        } else {
            this.page = page.getPage();
            hasMore = page.getHasMore();
            if(hasMore) {
                new InviteeListRequest(requestType, searchQuery, this.page).execute(null);
            }
        }
    }

    /**
     * Joins the names of selectedIds from last to first with ", ": selected ids 5 then 9 give
     * "name of 9, name of 5". Each selected id needs an entry in userDataById, which
     * handleResponse fills for every loaded user.
     */
    private void updateSelectedText() {
        String names = "";
        selectedPeopleText.setText(names);
        long id;
        UserData userData;
        String name;
        for (int i = selectedIds.size() - 1; i >= 0; i--) {
            id = selectedIds.get(i);
            userData = userDataById.get(id);
            name = userData.getFullName();
            names += name;
            if (i > 0) {
                names += ", ";
            }
        }
        selectedPeopleText.setText(names);
    }

    /**
     * Flips the mode and the check icon, then marks or unmarks every id loaded so far; pages
     * loaded afterwards are handled by handleResponse when the mode is 1.
     */
    private void toggleSelectAll() {
        if (selectAllMode == 0) {
            selectAllMode = 1;
            inviteAllCheckView.setImageResource(R.drawable.green_check);
            for (int i = 0; i < allInviteeIds.size(); i++) {
                long id = allInviteeIds.get(i);
                inviteeAdapter.markInvited(id);
            }
        } else {
            selectAllMode = 0;
            inviteAllCheckView.setImageResource(R.drawable.blue_circle_checkbox);
            for (int i = 0; i < allInviteeIds.size(); i++) {
                long id = allInviteeIds.get(i);
                inviteeAdapter.removeInvited(id);
            }
        }
    }

    /**
     * In select-all mode the host gets the loaded ids absent from selectedIds: with allInviteeIds
     * 1, 2, 3 and selectedIds holding 2, it receives 1 and 3.
     */
    private void submitSelection() {
        ArrayList<Long> ids;
        if(selectAllMode == 1) {
            ids = new ArrayList<>();
            for(int i = 0; i < allInviteeIds.size(); i++) {
                long id = allInviteeIds.get(i);
                if(!selectedIds.contains(id)) {
                    ids.add(id);
                }
            }
        } else {
            // In normal mode the shared selectedIds list object itself is passed.
            ids = selectedIds;
        }
        listener.onSelectionDone(ids, userDataById, selectAllMode, relationshipData, visibility);
    }

    /**
     * Replaces the rows with every cached id for the query, unfiltered, and refreshes the list;
     * nothing changes when the query has no cache.
     */
    private void showCachedResults(String query) {
        inviteeAdapter.clear();
        InviteePage page = pagesByQuery.get(query);
        long id;
        if(page != null) {
            for (Long aLong : page.getIds()) {
                id = aLong;
                inviteeAdapter.addUser(id, followerIds.contains(id), selectedIds.contains(id));
            }
            inviteeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.app_bar_back:
                CommonUtils.hideKeyboardForView(activity, v);
                if (listener != null)
                    listener.onCloseRequested();
                break;
            case R.id.search_close:
                CommonUtils.hideKeyboardForView(activity, searchField);
                // Clearing the text runs searchWatcher with an empty query, which restores the
                // unfiltered list.
                searchField.setText("");
                break;
            case R.id.select_all_friends:
                toggleSelectAll();
                break;
            case R.id.done:
                CommonUtils.hideKeyboardForView(activity, v);
                // Without an attached listener the done tap only hides the keyboard.
                if (listener != null)
                    submitSelection();
                break;
        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the root view consumes touches; touches on the list hide the keyboard and return
        // false so the list still scrolls.
        boolean isConsumed = false;
        switch(v.getId()){
            case R.id.root_view:
                isConsumed = true;
                break;
            case R.id.invitees_list:
                CommonUtils.hideKeyboardForView(activity, searchField);
                break;
        }

        return isConsumed;
    }

    @Override
    public void onDestroy() {
        // Listeners are unhooked and references dropped so the views stop calling into this
        // fragment once it is destroyed.
        if(selectAllFriendsView != null) {
            selectAllFriendsView.setOnClickListener(null);
        }
        if(doneButton != null) {
            doneButton.setOnClickListener(null);
        }
        if(backButton != null) {
            backButton.setOnClickListener(null);
        }
        if(inviteesList != null) {
            inviteesList.setOnDetectScrollListener(null);
            inviteesList.setOnTouchListener(null);
            inviteesList.setAdapter(null);
            inviteesList = null;
        }
        if(inviteeAdapter != null) {
            inviteeAdapter.setListener(null);
        }
        // After this the adapter and both maps are null, so nothing may use them past onDestroy.
        inviteeAdapter = null;
        userDataById = null;
        pagesByQuery = null;
        searchField.removeTextChangedListener(searchWatcher);
        searchWatcher = null;
        searchCloseButton.setOnClickListener(null);
        listener = null;
        rootView.findViewById(R.id.root_view).setOnTouchListener(null);

        super.onDestroy();
    }

    /**
     * Cache entry for one query: every id fetched for it so far, whether the server has more, and
     * the next page number to request.
     */
    private class InviteePage {

        public int getPage() {
            return page;
        }

        public boolean getHasMore() {
            return hasMore;
        }

        public ArrayList<Long> getIds() {
            return ids;
        }

        /**
         * Appended to in place by handleResponse as pages arrive.
         */
        ArrayList<Long> ids;
        boolean hasMore;
        int page;

        public InviteePage(ArrayList<Long> ids, boolean hasMore, int page) {
            this.ids = ids;
            this.hasMore = hasMore;
            this.page = page;
        }

        public void setPage(int pageNext) {
            this.page = pageNext;
        }

        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

        public void setIds(ArrayList<Long> ids) {
            this.ids = ids;
        }
    }

}
