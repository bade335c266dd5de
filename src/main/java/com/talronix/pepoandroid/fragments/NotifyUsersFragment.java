/*
 * Lets the user pick recipients from a paged, searchable list and then send a notification about
 * one message to them. Typed search text goes through searchWatcher, which reuses the per-query
 * pageCache where it can and otherwise starts a PeopleRequest. Each recipients response is stored
 * in UserEntityModel and appended to the cache entry for the query it was made for. It is shown
 * only if that query is still the current one. Scrolling near the end calls loadNextPage, and the
 * toolbar's next button sends the picked ids through a second kind of PeopleRequest. The loading
 * and notifySent flags allow one fetch and one send at a time, and onPause cancels both kinds of
 * request by their shared tag.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.CustomListView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.InviteesListAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationStatus;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotifyUsersFragment extends Fragment implements InviteesListAdapter.OnInviteListActionListener {
    Toolbar toolbar;
    private ImageView backButton;
    private ImageView nextButton;
    private FragmentActivity activity;
    private TextView searchView;

    private OnNotifyUsersListener listener;
    private TextWatcher searchWatcher;
    private String searchQuery;
    private InviteesListAdapter adapter;
    private CustomListView participantsList;
    private MyApplication app;
    /**
     * Ids the user has picked. They are handed to the adapter, used to keep picked state when
     * filtering, and sent as the recipient list by notifyUsers.
     */
    private ArrayList<Long> selectedUserIds;
    private long messageId;
    private Long chatId;

    private ArrayList<Long> allUserIds;
    private ArrayList<Long> matchedUserIds ;
    private boolean searchEnabled;

    /**
     * Argument key, set to true once this instance has been paused, telling onResume to reattach
     * the adapter instead of fetching again.
     */
    private final String reloadingKey = "reloading";
    /**
     * Action names for PeopleRequest.execute; they are final String constants, which lets the
     * switch there use them as case labels.
     */
    private final String getPeopleKey = "get_people";
    private final String notifyKey = "notify";
        /**
         * notifySent blocks a second send while one is pending or after one succeeded.
         * notifyDelivered records a successful send so onPause can restore notifySent from it.
         */
        private boolean notifySent;
    private boolean notifyDelivered;

    /**
     * Results for one search query: every user id fetched so far in fetch order, the next page
     * number to request, and whether the server reported more pages.
     */
    private class PeopleCacheEntry {
        int page;

        public int getPage() {
            return page;
        }

        ArrayList<Long> userIds;

        public boolean isHasMore() {
            return hasMore;
        }

        boolean hasMore;

        public ArrayList<Long> getUserIds() {
            return userIds;
        }

        public PeopleCacheEntry(ArrayList<Long> userIds, boolean hasMore, int page) {
            this.userIds = userIds;
            this.hasMore = hasMore;
            this.page = page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

        public void setUserIds(ArrayList<Long> userIds) {
            this.userIds = userIds;
        }
    };
    /**
     * Keyed by the exact query text a fetch was made with; the empty string holds the unfiltered
     * list.
     */
    private HashMap<String,PeopleCacheEntry> pageCache;

    /**
     * Next page to request for the current query, copied from its cache entry by loadNextPage.
     */
    private int page = 1;
    /**
     * Scroll threshold: loading starts once the last visible row is within five rows of the end.
     */
    private static int pageSize = 5;
    private View rootView;
    private boolean hasMore;
    /**
     * User id to blocked flag, filled from each response that carries conversation associations
     * and passed to the adapter.
     */
    private HashMap<Long, Boolean> associations;
    /**
     * True while a recipients fetch is in flight; PeopleRequest.execute skips new fetches while it
     * is set.
     */
    private boolean loading;
    private Resources resources;
    /**
     * Sent with each fetch and replaced by the list_id of each successful response, so later pages
     * carry the id the server last returned.
     */
    private String listId = "s";

    public NotifyUsersFragment() {
        this.allUserIds = new ArrayList<>();
        this.selectedUserIds = new ArrayList<>();
        this.matchedUserIds = new ArrayList<>();
        this.associations = new HashMap<>();
        this.adapter = new InviteesListAdapter(this.allUserIds, this.matchedUserIds, this.selectedUserIds, true, this, this.associations);
        hasMore = true;
        loading = false;
        searchEnabled = true;
        app = AppGlobals.application;
        pageCache = new HashMap<>();
        // An empty query stands for the unfiltered list, which the first fetch in onResume asks
        // for.
        searchQuery = "";

        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchQuery = s.toString();
                // Looks for the longest prefix of the new text that has a cache entry, from the
                // full text down to the empty string. An entry with no more pages, for any prefix,
                // is filtered locally by the full text. An entry that still has pages is used only
                // when its key is the full text. Example: typing "ann" with a finished entry for
                // "an" filters that list by "ann" with no request. If "an" still has pages, the
                // search goes on to "a" and "", and at "" page 1 for "ann" is requested unless the
                // "" entry is finished.
                int cacheLookupLength = searchQuery.length();
                // The loop ends at length 0 at the latest, because that step always either shows a
                // cached list or sends a request.
                while(cacheLookupLength >= 0) {
                    String cacheLookupKey = searchQuery.substring(0, cacheLookupLength);
                    PeopleCacheEntry cacheEntry = pageCache.get(cacheLookupKey);
                    if (cacheEntry != null) {
                        if (!cacheEntry.isHasMore()) {
                            showFilteredUsers(searchQuery, cacheEntry.getUserIds());
                            return;
                        }
                        if(searchQuery.equals(cacheLookupKey)) {
                            showFilteredUsers(searchQuery, cacheEntry.getUserIds());
                            return;
                        } else if(cacheLookupLength == 0) {
                            // Page 1 of the full text, since no prefix entry could be used.
                            new PeopleRequest(getPeopleKey, searchQuery, 1).execute(null);
                            break;
                        }
                    } else {
                        if(cacheLookupLength == 0) {
                            new PeopleRequest(getPeopleKey, searchQuery, 1).execute(null);
                            break;
                        }
                    }
                    --cacheLookupLength;
                }
            }
        };
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NotifyUsersFragment.
     */
    public static NotifyUsersFragment newInstance(long chatId, long messageId) {
        NotifyUsersFragment fragment = new NotifyUsersFragment();
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        args.putLong("message_id", messageId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments()!=null){
            this.chatId = getArguments().getLong("chat_id");
            messageId = getArguments().getLong("message_id");
            if (savedInstanceState != null) {
                // The recreated adapter starts empty, so the first page is requested again.
                getArguments().putBoolean(reloadingKey, false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks this instance as paused so the next onResume only reattaches the adapter.
        getArguments().putBoolean(reloadingKey, true);
        // Cancels every fetch and send tagged "notifyUsers". A cancelled Volley request gets no
        // callback, so loading is reset here; otherwise no later fetch could start.
        VolleyManager.getRequestQueue().cancelAll("notifyUsers");
        loading = false;
        // A send cut off before success can be made again, while one that succeeded stays blocked.
        notifySent = notifyDelivered;
    }

    @Override
    public void onResume() {
        super.onResume();
        // True after a pause of this same instance. It is false on first start and after
        // recreation, when the current page for searchQuery is requested (page 1 with an empty
        // query the first time). getArguments must be non-null, as newInstance ensures.
        if(getArguments().getBoolean(reloadingKey)) {
            participantsList.setAdapter(adapter);
        } else {
            new PeopleRequest(getPeopleKey, searchQuery, page).execute(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notify_users, container, false);

        rootView = view.findViewById(R.id.root_view);
        // Consumes every touch on the root view.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consume the event
                return true;
            }
        });

        searchView = (TextView)view.findViewById(R.id.search);

        participantsList = (CustomListView) view.findViewById(R.id.participants_list);
        participantsList.setAdapter(adapter);

        searchView.addTextChangedListener(searchWatcher);

        participantsList.setOnDetectScrollListener(new CustomListView.OnDetectScrollListener() {
            @Override
            public void onScrollUp() {
                Log.d(getClass().getName(), "Up Scrolling");
            }

            @Override
            public void onScrollDown() {
                Log.d(getClass().getName(), "Down Scrolling");
                int adapterSize = adapter.getCount();
                int lastVisibleItem = participantsList.getLastVisiblePosition();

                // Example: 20 rows with row 15 the last one visible gives 15 + 5 >= 20, so the
                // next page is asked for. The loading flag drops repeat calls while a fetch is in
                // flight.
                if (lastVisibleItem + pageSize >= adapterSize ) {
                    loadNextPage();
                }
            }
        });
        participantsList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        toolbar = (Toolbar) view.findViewById(R.id.app_bar);
        return view;
    }

    /**
     * With no entry for the current query, it starts again from page 1. Otherwise it asks for the
     * entry's stored next page, and only if the server said more pages exist; for example, an
     * entry with page 3 and hasMore true requests page 3.
     */
    private void loadNextPage() {
        PeopleCacheEntry cacheEntry;
        cacheEntry = pageCache.get(searchQuery);
        if(cacheEntry == null) {
            page = 1;
            new PeopleRequest(getPeopleKey, searchQuery, page).execute(null);
        } else {
            page = cacheEntry.getPage();
            hasMore = cacheEntry.isHasMore();
            if(hasMore) {
                new PeopleRequest(getPeopleKey, searchQuery, page).execute(null);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = this.getActivity();
        resources = activity.getResources();

        ToolbarHelper.setAppBarTitle(activity, toolbar, activity.getResources().getString(R.string.send_push_notification));

        backButton = new ImageView(activity);
        backButton.setId(R.id.app_bar_back);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setLayoutParams(new ViewGroup.LayoutParams(AppGlobals.screenHeight, AppGlobals.screenHeight));
        backButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.close_blue_big));
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onCloseRequested();
                }
            }
        });
        ToolbarHelper.addBackButtonView(activity,toolbar,backButton);

        nextButton = new ImageView(activity);
        nextButton.setId(R.id.app_bar_next);
        nextButton.setBackgroundResource(android.R.color.transparent);
        nextButton.setLayoutParams(new ViewGroup.LayoutParams(AppGlobals.screenHeight, AppGlobals.screenHeight));
        nextButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.post_spotlight_icon));
        nextButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending needs a host listener and at least one picked user; otherwise the tap
                // does nothing.
                if(listener != null && selectedUserIds != null && selectedUserIds.size() > 0) {
                    sendNotifications();
                }
            }
        });
        ToolbarHelper.addEndView(activity, toolbar, nextButton);
    }

    @Override
    public void onDestroyView() {
        // Hides the keyboard while searchView still exists.
        hideKeyboard();
        super.onDestroyView();
    }

    private void sendNotifications() {
        // Allows one notify request at a time. notifySent is cleared when a send fails or is
        // cancelled before it is delivered.
        if(!notifySent) {
            // Set before the request goes out, so further taps while it is pending are ignored.
            notifySent = true;
            new PeopleRequest(notifyKey).execute(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnNotifyUsersListener; any other context fails at attach.
        if (context instanceof OnNotifyUsersListener) {
            listener = (OnNotifyUsersListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnShowParticipantFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        listener = null;
        nextButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        if(adapter!=null) {
            adapter.setListener(null);
        }
        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    @Override
    public void onInvitedUserClick(long userId) {
        adapter.removeInvited(userId);
    }

    @Override
    public void onInviteClick(long userId) {
        adapter.markInvited(userId);
    }

    @Override
    public void onUserClick(long userId){}

    private void showFilteredUsers(String searchQuery, ArrayList<Long> userIds) {
        // Clears the list and adds back only the users from userIds whose full name matches,
        // keeping each one's picked state from selectedUserIds.
        adapter.clear();
        // Word-prefix match of the typed text, taken literally
        Pattern pattern = Pattern.compile("\\b" + Pattern.quote(searchQuery), Pattern.CASE_INSENSITIVE);
        Matcher matcher;
        for(Long userId: userIds) {
            // getUserData takes an int, so the id is narrowed with intValue. Example: "jo" matches
            // "Mary Jones" because "Jones" starts a word, but not "Bojo", where the j does not
            // start a word.
            matcher = pattern.matcher(CachedEntityGetter.getInstance().getUserData(userId.intValue()).getFullName());
            if(matcher.find()) {
                adapter.addUser(userId, false, selectedUserIds.contains(userId));
            }
        }
    }

    private void showCachedPage(String cachedQuery) {
        // Unlike showFilteredUsers, this adds every cached id unfiltered, in fetch order, with the
        // picked flag off; with no entry the list is left empty.
        adapter.clear();
        PeopleCacheEntry cacheEntry = pageCache.get(cachedQuery);
        if (cacheEntry != null) {
            for(Long userId: cacheEntry.getUserIds()) {
                adapter.addUser(userId, false, false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void hideKeyboard() {
        CommonUtils.hideKeyboardForView(activity, searchView);
    }

    public interface OnNotifyUsersListener {
        void onNotifySent(long chatId, long messageId, int audience);
        void  onCloseRequested();
    }

    /**
     * One request object per action. The three-argument constructor builds a recipients fetch for
     * a query and page; the one-argument constructor builds a send to the picked users. Responses
     * write the enclosing fragment's fields directly.
     */
    public class PeopleRequest {
        String action;
        private String query;
        private int requestPage;
        private JSONObject responseData;
        private JSONObject responseMeta;

        public PeopleRequest(String action, String searchQuery, int page ) {
            this.action = action;
            this.query = searchQuery;
            this.requestPage = page;
        }

        public PeopleRequest(String action) {
            this.action = action;
        }

        public void execute(Object o) {
            switch (action) {
                case getPeopleKey:
                    // A fetch is skipped while another is loading. loading is cleared when a
                    // recipients response arrives or the fetch fails or is cancelled.
                    if (!loading) {
                        loading = true;
                        fetchRecipients();
                    }
                    break;
                // Sends are gated by notifySent in sendNotifications, not here.
                case notifyKey:
                    notifyUsers();
                    break;
            }
        }

        private void notifyUsers() {
            JSONObject postData;
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();

                postData = new JSONObject();

                // Serializes the picked ids as they stand at send time.
                postData.put("reciepient_list", new JSONArray(selectedUserIds));

                // Locale.US keeps the message id in ASCII digits whatever the device locale.
                String url = String.format(Locale.US, "api/v1/message/%d/notify/send", messageId);

                String keyOfRequest = "notifyUsers";
                // 1 = POST
                ApiJsonRequest request = new ApiJsonRequest(1, url, postData, null, createNotifyListener(), new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // The error path clears notifySent so the user can retry, then defers to
                        // the shared default handler.
                        notifySent = false;
                        ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
                    }
                });
                request.setTag(keyOfRequest);
                queue.add(request);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> createNotifyListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleNotifyResponse(response);
                }
            };
        }

        public void handleNotifyResponse(JSONObject response) {
            try {
                boolean success = response.getBoolean("success");

                // onNotifySent is called only on success. A failure clears notifySent, so the
                // button can send again.
                if (!success) {
                    notifySent = false;
                    response.getJSONObject("err");
                } else {
                    notifyDelivered = true;
                    // Reports the number of picked users as the audience size.
                    listener.onNotifySent(chatId, messageId, selectedUserIds.size());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Always returns null; the result arrives through createRecipientsListener. Page, query
         * text, conversation id and the current listId go into postData.
         */
        private String fetchRecipients() {
            JSONObject postData;
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();

                postData = new JSONObject();

                postData.put("page", requestPage);
                postData.put("q", query);
                postData.put("conversation_id", chatId);
                postData.put("list_id", listId);

                String url = String.format(Locale.US, "api/v1/message/%d/notify/recipients-list", messageId);

                String keyOfRequest = "notifyUsers";
                // 0 = GET
                ApiJsonRequest request = ApiJsonRequest.create(0, url, postData, null, createRecipientsListener(), new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // Clearing loading here lets the next scroll or keystroke start a fetch.
                        loading = false;
                        ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
                    }
                });
                request.setTag(keyOfRequest);
                queue.add(request);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        private Response.ResponseListener<JSONObject> createRecipientsListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    parseResponse(response);
                }
            };
        }

        private JSONObject responseAssociations;

        public void parseResponse(JSONObject response) {
            try {
                handleRecipientsResponse(response);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void handleRecipientsResponse(JSONObject response) {
            // Cleared before parsing, so a failed or malformed response does not block later
            // fetches.
            loading = false;
            try {
                boolean success = response.getBoolean("success");

                if (!success) {
                    response.getJSONObject("err");
                } else {
                    responseData = response.getJSONObject("data");

                    responseMeta = responseData.getJSONObject("meta");

                    responseAssociations = responseData.optJSONObject("user_conversation_associations");

                    // parse meta data
                    hasMore = (responseMeta.getInt("has_more")!= 0);
                    listId = responseMeta.getString("list_id");
                    int fetchedPage = responseMeta.getInt("page");
                    // The cache stores the page after the one received; for example, a response
                    // for page 2 stores 3 as the next page.
                    int nextPage = fetchedPage + 1;
                    // result_type names the key under data that holds the user array.
                    String resultType = responseData.getString("result_type");

                    JSONArray usersArray = responseData.getJSONArray(resultType);
                    // The user records are stored before their ids are cached and shown.
                    UserEntityModel.getInstance().insertOrUpdateEntitiesArray(usersArray);

                    ArrayList<Long> userIds = new ArrayList<>();
                    // Looked up by the request's own query, not searchQuery, since typing may have
                    // moved on. New ids are appended to that entry's list.
                    PeopleCacheEntry cacheEntry = pageCache.get(query);
                    if(cacheEntry != null) {
                        userIds = cacheEntry.getUserIds();
                    }
                    for (int l = 0, ll = usersArray.length(); l < ll; l++) {
                        long userId = usersArray.getJSONObject(l).getLong("id");
                        // The blocked flag is read from CachedEntityGetter for each user, and only
                        // when the response carries associations.
                        if (responseAssociations != null) {
                            ConversationStatus conversationStatus = CachedEntityGetter.getInstance().getUserAssociationData((int) userId);
                            associations.put(userId, conversationStatus.isBlockedFlag());
                        }
                        userIds.add(userId);
                    }
                    if(cacheEntry != null) {
                        if(cacheEntry!=null) {
                            cacheEntry.setPage(nextPage);
                            cacheEntry.setHasMore(hasMore);
                            cacheEntry.setUserIds(userIds);
                        }
                    }else {
                        cacheEntry = new PeopleCacheEntry(userIds, hasMore, nextPage);
                        pageCache.put(query, cacheEntry);
                    }
                    // If the user kept typing, the page stays cached under its own query and a
                    // fetch for the current query starts instead of showing stale rows.
                    // loadNextPage requests page 1 when that query has no entry yet.
                    if (query.equals(searchQuery)) {
                        showCachedPage(query);
                    } else {
                        loadNextPage();
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
