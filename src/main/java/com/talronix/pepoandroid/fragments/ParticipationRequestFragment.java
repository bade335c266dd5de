/*
 * Shows a conversation's pending co-host and participation requests in two paged lists and lets
 * the user accept or reject each one. On the first resume it fetches the co-host list, whose
 * response handler then starts the participant fetch. When co-host requests are hidden, it fetches
 * participants alone. After each page, the handler requests the next page while the server reports
 * more and the loaded rows are within a page of the last visible row. RequestTask carries every
 * network call and picks fetch or respond by its type string. All tasks share the fragment's
 * adapters, totals, cursors and id-to-type map, and a failed respond call reloads the lists.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CustomListView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.RequestAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ProfileSummary;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for approving or rejecting co-host and participation requests of a conversation.
 */
public class ParticipationRequestFragment extends Fragment
        implements View.OnClickListener, RequestAdapter.RequestAdapterListener {

    /**
     * Both are set only through newInstance: conversationId is formatted into every endpoint path,
     * and chatName fills the header text view.
     */
    private String chatName;
    private long conversationId;

    /**
     * Implemented by the host to hear about taps on the chat name header; it is registered through
     * setListener and cleared in onDetach.
     */
    public interface ChatNameClickListener{
        void onChatNameClicked();
    }

    /**
     * When false, the co-host block and list are hidden and co-host fetches are skipped; when
     * true, it takes precedence over showParticipantRequests in choosing which fetch starts a
     * load.
     */
    private boolean showCoHostRequests;
    private ChatNameClickListener listener;

    private LinearLayout rootView;
    private LinearLayout coHostRequestBlock;
    private LinearLayout participantRequestBlock;
    private TextView hostsCountText;
    private TextView participantsCountText;
    private RelativeLayout noResultsView;
    private TextView chatNameView;

    private CustomListView coHostsList;
    private CustomListView participantRequestsList;
    /**
     * Each cursor holds the pagination_timestamp of the last request in the latest page of its
     * list and is sent as the starting point of the next load-more fetch; it stays 0 until a page
     * arrives.
     */
    private double hostPaginationTimestamp;
    private double participantPaginationTimestamp;
    private ArrayList<ProfileSummary> coHostRequests = new ArrayList<ProfileSummary>();
    private ArrayList<ProfileSummary> participantRequests = new ArrayList<ProfileSummary>();
    private Activity activity;
    private Resources resources;
    /**
     * Key in the arguments bundle that onPause sets to true; once set, onResume no longer starts
     * fetches for as long as this bundle is kept.
     */
    private final String reloadingKey = "reloading";
    /**
     * Maps each requester id from a parsed page to the list it came from, so accept and reject
     * taps pick the right endpoint and adapter; an id seen in both lists keeps the type of the
     * later fetch.
     */
    private HashMap<Long, String> requestTypesById = new HashMap<Long, String>();
    /**
     * These type and action strings serve both as RequestTask modes and as case labels in
     * RequestTask.execute, so they must stay constant initialised strings with distinct values.
     */
    private final String coHostRequestType = "cohost_request_type";
    private final String participantRequestType = "participant_request_type";

    private final String acceptCoHostAction = "accept_co_host";
    private final String rejectCoHostAction = "reject_co_host";
    private final String acceptParticipantAction = "accept_participant";
    private final String rejectParticipantAction = "reject_participant";

    private final String hostLoadMoreAction = "host_load_more";
    private final String participantLoadMoreAction = "participant_load_more";
    /**
     * Sent as the status field of a respond call.
     */
    private final int acceptStatus = 1;
    private final int rejectStatus = 0;
    /**
     * Used only as the look-ahead distance when deciding whether to load more; it is not sent to
     * the server.
     */
    private final int pageSize = 20;
    /**
     * Totals come from the server's total_requests and are decremented locally on each accept or
     * reject; they drive the count labels.
     */
    private int hostRequestsTotal = 0;
    private int participantRequestsTotal = 0;
    private boolean hasMoreHostRequests = false;
    private boolean hasMoreParticipantRequests = false;
    private boolean showParticipantRequests = false;
    /**
     * Created once per fragment with this fragment as their listener, so they outlive view
     * recreation and are attached to the lists again in every onResume.
     */
    private RequestAdapter coHostAdapter = new RequestAdapter(coHostRequests, this);
    private RequestAdapter participantAdapter = new RequestAdapter(participantRequests, this);
    private TextView newIndicatorView;
    private int initialRequestCount = 0;

    public ParticipationRequestFragment() {
        // The empty bundle makes getArguments non-null in onPause and onResume, which write and
        // read reloadingKey in it.
        setArguments(new Bundle());
        // Required empty public constructor
    }

    /**
     * Values are written straight into fields, not into the arguments bundle, so call this before
     * the fragment is shown; onCreateView and onResume read them.
     */
    public static ParticipationRequestFragment newInstance(long conversationId, String chatName,
                                                           boolean showCoHostRequests, boolean showParticipantRequests, int initialRequestCount) {
        ParticipationRequestFragment frag = new ParticipationRequestFragment();
        frag.conversationId = conversationId;
        frag.chatName = chatName;
        frag.showCoHostRequests = showCoHostRequests;
        frag.showParticipantRequests = showParticipantRequests;
        frag.initialRequestCount = initialRequestCount;
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_approve_participation_request, container, false);
        rootView = (LinearLayout)view.findViewById(R.id.root_view);

        coHostRequestBlock = (LinearLayout)view.findViewById(R.id.co_host_request_block);
        hostsCountText = (TextView)view.findViewById(R.id.hosts_count_text);

        participantRequestBlock = (LinearLayout)view.findViewById(R.id.participants_request_block);
        participantsCountText = (TextView)view.findViewById(R.id.participants_count_text);

        noResultsView = (RelativeLayout)view.findViewById(R.id.no_results_view);

        // Returning true consumes every touch on the root, so taps on empty areas don't fall
        // through to views beneath this fragment.
        view.findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        coHostsList = (CustomListView) view.findViewById(R.id.co_hosts_list);
        // Each scroll-down asks loadMoreHosts for a page, and loadMoreHosts decides whether one is
        // needed; a fetch sent with an unchanged cursor is dropped when its response arrives.
        coHostsList.setOnDetectScrollListener(new CustomListView.OnDetectScrollListener() {
            @Override
            public void onScrollUp() {
                Log.d(getClass().getName(), "Up Scrolling");
            }

            @Override
            public void onScrollDown() {
                Log.d(getClass().getName(), "Down Scrolling");
                loadMoreHosts();
            }
        });

        participantRequestsList = (CustomListView) view.findViewById(R.id.participant_requests_list);
        participantRequestsList.setOnDetectScrollListener(new CustomListView.OnDetectScrollListener() {
            @Override
            public void onScrollUp() {
                Log.d(getClass().getName(), "Up Scrolling");
            }

            @Override
            public void onScrollDown() {
                Log.d(getClass().getName(), "Down Scrolling");
                loadMoreParticipants();
            }
        });

        // Hiding both the header block and the list keeps a disabled request type from taking any
        // space.
        if (!showCoHostRequests){
            coHostRequestBlock.setVisibility(View.GONE);
            coHostsList.setVisibility(View.GONE);
        }

        if (!showParticipantRequests){
            participantRequestBlock.setVisibility(View.GONE);
            participantRequestsList.setVisibility(View.GONE);
        }

        chatNameView = (TextView) view.findViewById(R.id.chat_name);
        chatNameView.setText(chatName);
        chatNameView.setOnClickListener(this);
        newIndicatorView = (TextView) rootView.findViewById(R.id.new_indicator_tv);
        newIndicatorView.setOnClickListener(this);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activity and its resources are cached here, once the activity exists.
        activity = getActivity();
        resources = activity.getResources();


    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void setListener(ChatNameClickListener listener){
        this.listener = listener;
    }

    @Override
    public void onDetach() {
        // Clearing the listener turns later chat-name taps into no-ops, since onClick checks it
        // for null.
        listener = null;
        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that happens without onCreateView ever having run.
        if (newIndicatorView != null){
            newIndicatorView.setOnClickListener(null);
        }
        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();

        // Mark that the fragment will be resumed rather than created,
        // so the requests are not fetched again in onResume.
        getArguments().putBoolean(reloadingKey, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // If this fragment is resuming with in the same lifecycle,
        // do not reload requests.
        if (!getArguments().getBoolean(reloadingKey)){
            // Only one fetch starts here: the co-host response chains the participant fetch, and
            // participants are fetched directly only when co-host requests are hidden.
            if (showCoHostRequests){
                new RequestTask(coHostRequestType).execute();
            }
            else if(showParticipantRequests){
                new RequestTask(participantRequestType).execute();
            }
        }

        // Adapters are attached on every resume, including after the view was recreated, and they
        // keep their loaded rows across it.
        coHostsList.setAdapter(coHostAdapter);
        participantRequestsList.setAdapter(participantAdapter);
    }


    @Override
    public void onRequestAccepted(ProfileSummary request) {
        // requestTypesById, filled when pages are parsed, decides which list and endpoint this
        // request belongs to.
        long requesterId = request.getId();

        if (requestTypesById.get(requesterId).equalsIgnoreCase(coHostRequestType)){
            // The server call is queued first, and the row is removed locally without waiting for
            // its result; a failed response reloads the lists through createResponseListener.
            new RequestTask(acceptCoHostAction, requesterId). execute();
            hostRequestsTotal--;
            // With 3 pending, accepting one leaves 2 and reads "2 HOSTS REQUESTS"; from 2 it reads
            // "1 HOST REQUEST"; from 1 the block is hidden and the no-results view shown.
            if (hostRequestsTotal > 0){
                hostsCountText.setText(String.valueOf(hostRequestsTotal) + (hostRequestsTotal > 1 ? " HOSTS REQUESTS" : " HOST REQUEST"));
            }
            else{
                coHostRequestBlock.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
            }

            coHostAdapter.removeRequest(request);
            coHostAdapter.notifyDataSetChanged();
            // Removing a row can bring the loaded count within pageSize of the last visible row,
            // so another page is requested if the server said more exist.
            loadMoreHosts();
        }
        else if (requestTypesById.get(requesterId).equalsIgnoreCase(participantRequestType)){
            new RequestTask(acceptParticipantAction, requesterId). execute();
            participantRequestsTotal--;
            if (participantRequestsTotal > 0){
                participantsCountText.setText(String.valueOf(participantRequestsTotal) + (participantRequestsTotal > 1 ? " MEMBERS REQUESTS" : " MEMBER REQUEST"));
            }
            else{
                participantRequestBlock.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
            }

            // Participant requests follow the same flow as co-host ones, using the participant
            // count label, adapter and cursor.
            participantAdapter.removeRequest(request);
            participantAdapter.notifyDataSetChanged();
            loadMoreParticipants();
        }

    }

    @Override
    public void onRequestRejected(ProfileSummary request) {
        long requesterId = request.getId();
        if (requestTypesById.get(requesterId).equalsIgnoreCase(coHostRequestType)){
            // Same flow as onRequestAccepted; only the action string differs, which makes
            // sendResponse send rejectStatus.
            new RequestTask(rejectCoHostAction, requesterId). execute();
            hostRequestsTotal--;
            if (hostRequestsTotal > 0){
                hostsCountText.setText(String.valueOf(hostRequestsTotal) + (hostRequestsTotal > 1 ? " HOSTS REQUESTS" : " HOST REQUEST"));
            }
            else{
                coHostRequestBlock.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
            }
            coHostAdapter.removeRequest(request);
            coHostAdapter.notifyDataSetChanged();
            loadMoreHosts();
        }
        else if (requestTypesById.get(requesterId).equalsIgnoreCase(participantRequestType)){
            new RequestTask(rejectParticipantAction, requesterId). execute();
            participantRequestsTotal--;
            if (participantRequestsTotal > 0){
                participantsCountText.setText(String.valueOf(participantRequestsTotal) + (participantRequestsTotal > 1 ? " MEMBERS REQUESTS" : " MEMBER REQUEST"));
            }
            else{
                participantRequestBlock.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
            }
            participantAdapter.removeRequest(request);
            participantAdapter.notifyDataSetChanged();
            loadMoreParticipants();
        }
    }

    @Override
    public void onPageRequested(long pageId) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.new_indicator_tv:
                // Tapping the new-requests banner hides it and refetches from the first page,
                // replacing what is loaded.
                hideNewIndicator();
                reloadRequests();
                break;
            case R.id.chat_name:
                if (listener != null){
                    listener.onChatNameClicked();
                }
                break;
        }
    }

    /**
     * Fetches the request lists and sends the responses to pending requests.
     */
    private class RequestTask {
        /**
         * Set only for respond actions; fetch tasks leave it at 0.
         */
        private long requesterId;
        private String requestType;
        /**
         * Records the cursor this task sent, so its response can be checked against the fragment's
         * current cursor.
         */
        private double cursor;

        public RequestTask(String requestType){
            this.requestType = requestType;
        }

        public RequestTask(String requestType, long requesterId){
            this.requestType = requestType;
            this.requesterId = requesterId;
        }


        /**
         * All four fetch modes go through sendRequest, which picks the endpoint and cursor from
         * requestType; respond modes map to a list type and a status, and any other string does
         * nothing.
         */
        public void execute(){
            switch (requestType){
                case coHostRequestType:
                case participantRequestType:
                case hostLoadMoreAction:
                case participantLoadMoreAction:
                    sendRequest();
                    break;
                case acceptCoHostAction:
                    sendResponse(coHostRequestType, acceptStatus);
                    break;
                case rejectCoHostAction:
                    sendResponse(coHostRequestType, rejectStatus);
                    break;
                case acceptParticipantAction:
                    sendResponse(participantRequestType, acceptStatus);
                    break;
                case rejectParticipantAction:
                    sendResponse(participantRequestType, rejectStatus);
                    break;
            }
        }


        /**
         * Fetches the co-host or participation requests of the conversation.
         */
        private void sendRequest(){

            try {
                // Every fetch request carries this same tag on the queue.
                String workerTag = "invitees";
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject data = new JSONObject();
                ApiJsonRequest request;
                String endPoint;

                // Initial fetches send no pagination_timestamp, so the server starts from the
                // first page; load-more fetches send the list's current cursor.
                if (requestType.equalsIgnoreCase(coHostRequestType)){
                    endPoint = String.format(Locale.US, "api/v1/conversation/%d/inbox/co-host-requests", conversationId);
                }
                else if(requestType.equalsIgnoreCase(hostLoadMoreAction)){
                    endPoint = String.format(Locale.US, "api/v1/conversation/%d/inbox/co-host-requests", conversationId);
                    // The value sent is captured now, so the stale-page check in
                    // handleFetchResponse can compare it once the response arrives.
                    cursor = hostPaginationTimestamp;
                    data.put("pagination_timestamp", hostPaginationTimestamp);
                }
                else if(requestType.equalsIgnoreCase(participantLoadMoreAction)){
                    endPoint = String.format(Locale.US, "api/v1/conversation/%d/inbox/participation-requests", conversationId);
                    cursor = participantPaginationTimestamp;
                    data.put("pagination_timestamp", participantPaginationTimestamp);
                }
                else{
                    endPoint = String.format(Locale.US, "api/v1/conversation/%d/inbox/participation-requests", conversationId);
                }

                request  = ApiJsonRequest.create(0,
                        endPoint, data, null, createFetchListener(), null);

                request.setTag(workerTag);

                queue.add(request);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> createFetchListener(){
            return new Response.ResponseListener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                // Exceptions thrown while applying the page are caught and logged, so they don't
                // escape the response callback.
                public void handleResponse(JSONObject response) {
                    try {
                        handleFetchResponse(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        private void handleFetchResponse(JSONObject response){
            try{
                JSONObject data;
                JSONObject meta;
                JSONObject userProfiles;
                JSONObject commonFriends;
                JSONArray requestsArr;
                JSONObject requestObj;
                ProfileSummary profile;
                double paginationTimestamp;
                // getBoolean throws when success is absent, which lands in the JSONException catch
                // at the end.
                boolean success = response.getBoolean("success");
                int length = 0;
                long requesterId;

                // An unsuccessful fetch shows the no-results view and leaves both lists as they
                // are.
                if (!success){
                    noResultsView.setVisibility(View.VISIBLE);
                    return;
                }
                // Load-more fetches sent with the same cursor get the same page, so only the first
                // one to arrive, which moves the cursor on, is appended.
                if ((requestType.equalsIgnoreCase(hostLoadMoreAction) && cursor != hostPaginationTimestamp)
                        || (requestType.equalsIgnoreCase(participantLoadMoreAction) && cursor != participantPaginationTimestamp)){
                    return;
                }

                data = response.getJSONObject("data");
                // result_type names the key of the array that holds the requests, so one parser
                // serves both endpoints.
                requestsArr = data.getJSONArray(data.getString("result_type"));
                meta = data.getJSONObject("meta");
                // Profiles and common friends are optional; optJSONObject yields null when either
                // is absent, and ProfileSummary gets the value as is.
                userProfiles = data.optJSONObject("user_profiles");
                commonFriends = data.optJSONObject("user_common_friends");
                length = requestsArr.length();
                // The raw request objects are stored through UserEntityModel before the page is
                // added to the list.
                UserEntityModel.getInstance().insertOrUpdateEntitiesArray(requestsArr);

                if (requestType.equalsIgnoreCase(coHostRequestType) || requestType.equalsIgnoreCase(hostLoadMoreAction)){
                    // An initial fetch replaces the list, while a load-more fetch appends to it.
                    // total_requests defaults to 0 when absent, while a missing has_more aborts
                    // the handler.
                    if (requestType.equalsIgnoreCase(coHostRequestType)){
                        coHostAdapter.clearRequests();
                    }
                    hostRequestsTotal = meta.optInt("total_requests");
                    hasMoreHostRequests = meta.getInt("has_more") > 0;
                    // The loop overwrites the cursor on each item, so it ends holding the last
                    // item's pagination_timestamp; an empty page leaves it unchanged.
                    for (int i = 0; i < length; i++) {
                        requestObj = requestsArr.getJSONObject(i);
                        requesterId = requestObj.getLong("id");
                        profile = new ProfileSummary(requesterId, userProfiles, commonFriends);
                        coHostAdapter.addRequest(profile);
                        requestTypesById.put(requesterId, coHostRequestType);
                        paginationTimestamp = requestObj.getDouble("pagination_timestamp");
                        hostPaginationTimestamp = paginationTimestamp;

                    }
                    coHostAdapter.notifyDataSetChanged();

                    // The label uses the server total, not the loaded count; with 45 total and 20
                    // loaded it reads "45 HOSTS REQUESTS".
                    if (coHostAdapter.getCount() > 0){
                        coHostRequestBlock.setVisibility(View.VISIBLE);
                        noResultsView.setVisibility(View.GONE);
                        hostsCountText.setText(String.valueOf(hostRequestsTotal) + (hostRequestsTotal > 1 ? " HOSTS REQUESTS" : " HOST REQUEST"));
                    }
                    else{
                        // The no-results view is shown only when the participant list is empty
                        // too.
                        coHostRequestBlock.setVisibility(View.GONE);
                        if (participantAdapter.getCount() == 0){
                            noResultsView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The participant fetch is chained from the initial co-host fetch, whether or
                    // not more co-host pages remain.
                    if (hasMoreHostRequests){
                        // Prefetching continues page by page, because each response makes this
                        // same check; it stops once the server reports no more or pageSize rows
                        // lie ahead of the last visible one.
                        loadMoreHosts();
                    }
                    if (requestType.equalsIgnoreCase(coHostRequestType) && showParticipantRequests){
                        new RequestTask(participantRequestType).execute();
                    }

                }
                else if (requestType.equalsIgnoreCase(participantRequestType) || requestType.equalsIgnoreCase(participantLoadMoreAction)){
                    // The participant list follows the same replace-or-append rule as the co-host
                    // branch, using its own adapter, total and cursor.
                    if (requestType.equalsIgnoreCase(participantRequestType)){
                        participantAdapter.clearRequests();
                    }
                    participantRequestsTotal = meta.optInt("total_requests");
                    hasMoreParticipantRequests = meta.getInt("has_more") > 0;
                    for (int i = 0; i < length; i++) {
                        requestObj = requestsArr.getJSONObject(i);
                        requesterId = requestObj.getLong("id");
                        profile = new ProfileSummary(requesterId, userProfiles, commonFriends);
                        participantAdapter.addRequest(profile);
                        requestTypesById.put(requesterId, participantRequestType);
                        paginationTimestamp = requestObj.getDouble("pagination_timestamp");
                        participantPaginationTimestamp = paginationTimestamp;
                    }
                    participantAdapter.notifyDataSetChanged();

                    if (participantAdapter.getCount() > 0){
                        participantRequestBlock.setVisibility(View.VISIBLE);
                        noResultsView.setVisibility(View.GONE);
                        participantsCountText.setText(String.valueOf(participantRequestsTotal) + (participantRequestsTotal > 1 ? " MEMBERS REQUESTS" : " MEMBER REQUEST"));
                    }
                    else{
                        participantRequestBlock.setVisibility(View.GONE);
                        // The no-results view appears only when the co-host list is empty too.
                        if (coHostAdapter.getCount() == 0){
                            noResultsView.setVisibility(View.VISIBLE);
                        }
                    }

                    // A participant page chains only its own next page, never a co-host fetch.
                    if (hasMoreParticipantRequests){
                        loadMoreParticipants();
                    }
                }


            }
            catch (JSONException e){
                e.printStackTrace();
            }
        }


        /**
         * Responds to a pending request, either accepting or rejecting it.
         */
        private void sendResponse(final String requestType, int status){
            try{
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject data = new JSONObject();

                // The body carries only the decision and the requester; the conversation is named
                // in the path.
                data.put("status", status);
                data.put("requester_id", requesterId);
                String endPoint;
                // Any type other than the co-host one goes to the participation endpoint.
                if (requestType.equalsIgnoreCase(coHostRequestType)){
                    endPoint = String.format(Locale.US, "api/v1/conversation/%d/respond-request-to-co-host", conversationId);
                }
                else{
                    endPoint = String.format(Locale.US, "api/v1/conversation/%d/respond-request-to-participate", conversationId);
                }
                ApiJsonRequest request = new ApiJsonRequest(1,
                        endPoint, data, null, createResponseListener(), null);

                request.setTag("Approve request");
                queue.add(request);

            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> createResponseListener(){
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(JSONObject response) {
                    try {

                        Log.d("Request response", response.toString());
                        // A response without "success" lands in the catch and is only logged.
                        // A failed response refetches the requests so the unanswered one is shown again.
                        if (!response.getBoolean("success")){
                            reloadRequests();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    /**
     * Without fetchNow, a list is reloaded only when it is empty; with 5 co-host rows loaded and
     * fetchNow false, nothing happens. Co-host again takes precedence over participants.
     */
    public void refreshRequests(boolean fetchNow){
        if (showCoHostRequests && (coHostAdapter.getCount() == 0 || fetchNow))
        {
            reloadRequests();
        }
        else if (showParticipantRequests && (participantAdapter.getCount() == 0 || fetchNow))
        {
            reloadRequests();
        }
    }

    /**
     * Clearing empties the starting list at once, before the fetch returns; when co-host requests
     * are shown, the participant list is replaced only once the chained fetch arrives.
     */
    private void reloadRequests(){
        if (showCoHostRequests){
            coHostAdapter.clearRequests();
            new RequestTask(coHostRequestType).execute();
        }
        else if(showParticipantRequests){
            participantAdapter.clearRequests();
            new RequestTask(participantRequestType).execute();
        }

    }

    /**
     * The next page is requested only when the server reported more and the last visible row is
     * within pageSize of the end. With 20 loaded and row 3 last visible, 3+20 >= 20 and a fetch
     * starts; with 40 loaded and row 10 last visible, 30 < 40 and nothing happens.
     */
    private void loadMoreHosts(){
        if (hasMoreHostRequests){
            int loadedRequests = coHostAdapter.getCount();
            int positionRequested = coHostsList.getLastVisiblePosition();
            if ((positionRequested + pageSize) >= loadedRequests){
                new RequestTask(hostLoadMoreAction).execute();
            }
        }

    }

    /**
     * Applies the loadMoreHosts rule to the participant list, with its own flag, adapter and
     * cursor.
     */
    private void loadMoreParticipants(){
        if (hasMoreParticipantRequests){
            int loadedRequests = participantAdapter.getCount();
            int positionRequested = participantRequestsList.getLastVisiblePosition();
            if ((positionRequested + pageSize) >= loadedRequests){
                new RequestTask(participantLoadMoreAction).execute();
            }
        }
    }

    public void onCoHostRequestsChanged(ArrayList<ProfileSummary> newRequests){

    }

    public void onParticipantRequestsChanged(ArrayList<ProfileSummary> newRequests){

    }

    /**
     * The banner text is chosen by showCoHostRequests alone; a tap on the banner reaches onClick,
     * which hides it and reloads.
     */
    public void showNewIndicator(int requestCount){
        String text = showCoHostRequests ? AppGlobals.application.getResources().getString(R.string.new_co_host_request)
                        : AppGlobals.application.getResources().getString(R.string.new_join_request);
        newIndicatorView.setText(text);
        newIndicatorView.setVisibility(View.VISIBLE);
    }

    public void hideNewIndicator(){
        newIndicatorView.setVisibility(View.GONE);
    }

}
