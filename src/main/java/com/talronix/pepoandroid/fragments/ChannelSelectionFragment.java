/*
 * Lets a user pick channels from server suggestions, keeps the picks in selectedIds and reports
 * the outcome to its host. onResume builds a fresh adapter each time. It refills the adapter from
 * suggestedIds when they were already fetched and requests them otherwise. The adapter reports
 * joins and leaves back through onMembershipChanged. With a signed-in user each change is sent to
 * the server at once; without one, the picks go to SignUpFlowManager when Continue is tapped.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.ChannelListAdapter;
import com.talronix.pepoandroid.helpers.chat.ConversationApi;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Channel picker during sign-up. The host must implement OnChannelSelectionFragmentListener. The
 * continue button only proceeds once at least AppGlobals.minChannelsToSelect channels are selected.
 */
public class ChannelSelectionFragment extends TrackedBaseFragment implements View.OnClickListener, ChannelListAdapter.ChannelActionListener {

    private Toolbar toolbar;
    private ImageView backButton;
    private TextView doneButton;
    private OnChannelSelectionFragmentListener listener;
    private ChannelListAdapter adapter;
    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager layoutManager;
    private ImageView loader;
    private AnimationDrawable loaderAnimation;
    private InstallDialogBuilder dialog;
    /**
     * These lists outlive the view and the adapter, so picks and fetched suggestions survive a
     * pause and are replayed into each new adapter.
     */
    private ArrayList<Long> selectedIds = new ArrayList<>(),
            suggestedIds = new ArrayList<>();
    private ConversationApi conversationTracker = new ConversationApi();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_selection, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.app_bar);
        recyclerView = (RecyclerView) view.findViewById(R.id.channel_selection_recylcer_view);
        recyclerView.setHasFixedSize(true);
        layoutManager = new WrapContentLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        loader = (ImageView) view.findViewById(R.id.fetching_channels_loader);
        // The loader's background must be an AnimationDrawable. The fetch starts the animation and
        // the response stops it.
        loaderAnimation = (AnimationDrawable) loader.getBackground();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, AppGlobals.application.getResources().getString(R.string.channels));

        // Both toolbar buttons are created in code with the ids that onClick switches on, and both
        // use this fragment as click listener.
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);

        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);
        backButton.setOnClickListener(this);
        doneButton = new PepoTextView(getActivity());
        doneButton.setText(R.string.continueButton);
        doneButton.setTextSize(16);
        doneButton.setTextColor(getContext().getResources().getColor(R.color.color_30b3c5));
        doneButton.setId(R.id.done);
        doneButton.setOnClickListener(this);
        ToolbarHelper.addEndView(getActivity(), toolbar, doneButton);

        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));
        // Hides the action bar's built-in title text.
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SignUpFlowManager.getInstance().setFlowType(ScreenNames.getScreenName(getClass().getSimpleName()));
        // A new adapter is made on every resume, and known suggestions are replayed into it
        // without a request. For example, suggestedIds 5, 8, 9 with selectedIds 8 gives three
        // channels with 8 marked as joined.
        adapter = new ChannelListAdapter();

        if(suggestedIds.size() > 0) {
            for (int i = 0; i < suggestedIds.size(); i++) {
                long eid = suggestedIds.get(i);
                if(selectedIds.contains(eid)) adapter.addJoinedChannel(eid);
                adapter.addChannel(eid);
            }
            adapter.notifyDataSetChanged();
        }else {
            // With no suggestions yet, the adapter stays empty until the response fills it.
            fetchSuggestions();
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        // Registers this fragment for membership changes from the new adapter.
        if (adapter != null) adapter.setListener(this);

        trackContentViewOnce();
        // Sets the button's dimming for any picks carried over from before the pause.
        updateDoneButton();
    }

    @Override
    public void onPause() {
        // A pending suggestion request is dropped here. onResume fetches again while suggestedIds is empty.
        VolleyManager.getRequestQueue().cancelAll("ChannelSelection");
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof OnChannelSelectionFragmentListener)) {
            throw new RuntimeException(context.toString() + " must implement OnChannelSelectionFragmentListener");
        }
        listener = (OnChannelSelectionFragmentListener) context;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                onDoneClicked(v);
                break;
            case R.id.app_bar_back:
                // Back navigation is left entirely to the host.
                listener.onToolbarBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Clears the click listeners and drops the adapter and host references when the fragment
        // is destroyed.
        backButton.setOnClickListener(null);
        doneButton.setOnClickListener(null);
        if (adapter != null) {
            adapter = null;
        }
        if (listener != null) {
            listener = null;
        }
        super.onDestroy();
    }

    private void updateDoneButton() {
        // The button is only dimmed, never disabled, so a tap with too few picks still reaches
        // onDoneClicked and its dialog. For example, with minChannelsToSelect 3, two picks give
        // alpha 0.5 and a third gives 1.
        if (selectedIds.size() >= AppGlobals.minChannelsToSelect) {
            doneButton.setAlpha(1);
        } else {
            doneButton.setAlpha(0.5f);
        }
    }

    protected void onDoneClicked(View view) {
        // The same threshold as updateDoneButton decides whether to move on.
        boolean justPassingThrough = selectedIds.size() >= AppGlobals.minChannelsToSelect;

        JSONObject trackingParams = buildTrackingParams();
        int selectionCount = selectedIds.size();

        // Both paths track a continue action with the current count. A failure while filling the
        // params is only printed.
        try{
            trackingParams.put("action", "continue");
            trackingParams.put("no_of_channels_selected", selectionCount);
        }catch (Exception ex){ex.printStackTrace();}

        if (justPassingThrough) {
            // The ids are stored for the sign-up flow only when no user is signed in, because a
            // signed-in user's joins were already sent from onMembershipChanged.
            JSONArray params = new JSONArray(selectedIds);
            if(AppGlobals.currentUser == null){
                SignUpFlowManager.getInstance().setConversationIds(params);
            }

            AnalyticsTracker.trackEvent("pepo_fe_event", trackingParams);
            // Tracks the event, then hands control to the host through canSeekBackward.
            listener.canSeekBackward();
        } else {
            // The count is pluralised in code. For example, minChannelsToSelect 3 gives "3 channels" and
            // minChannelsToSelect 1 gives "1 channel".
            String message = getString(R.string.select_interest_tags, String.valueOf(AppGlobals.minChannelsToSelect) + (AppGlobals.minChannelsToSelect > 1 ? " channels" : " channel"));
            // The dialog has an empty title and shows only an OK button.
            dialog = new InstallDialogBuilder("", message, getActivity());
            dialog.setOkLabel(AppGlobals.application.getResources().getString(R.string.ok));
            dialog.setShowCancel(false);
            dialog.setShowBottom(false);
            dialog.show();

            try{
                // A rejected attempt is tracked with a front-end validation error code added to
                // the continue params.
                trackingParams.put("error_code", "err_frontend_validation");
                AnalyticsTracker.trackEvent("pepo_fe_event", trackingParams);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void fetchSuggestions(){
        try{
            // The loader shows and animates until a response arrives, and only the response
            // listener hides it.
            loader.setVisibility(View.VISIBLE);
            loaderAnimation.start();
            RequestQueue requestQueue = VolleyManager.getRequestQueue();

            JSONObject params = new JSONObject();

            // Tags and the current city are sent only when the sign-up flow has them.
            if(SignUpFlowManager.getInstance().getTags().length() > 0){
                params.put("tags", SignUpFlowManager.getInstance().getTags());
            }

            if(SignUpFlowManager.getInstance().getCurrentLocation() != null){
                params.put("current_city", SignUpFlowManager.getInstance().getCurrentLocation().getCity());
            }

            // The request tag matches the one cancelled in onPause. No error listener is passed
            // here.
            ApiJsonRequest request = ApiJsonRequest.create(Request.Method.GET, "api/v1/conversation/join-suggestion", params, null, createSuggestionListener(), null);
            request.setTag("ChannelSelection");
            requestQueue.add(request);
        }catch (Exception ex){ex.printStackTrace();}
    }

    private Response.ResponseListener<JSONObject> createSuggestionListener(){
        return new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    loader.setVisibility(View.GONE);
                    loaderAnimation.stop();
                    // Only a response with success true is read. data.result_type names the key
                    // that holds the result array; for example, result_type "items" reads
                    // data.items. Each element's e_id is added to both suggestedIds and the
                    // adapter.
                    if(response != null && response.optBoolean("success")){
                        JSONObject data = response.getJSONObject("data");
                        JSONArray results = data.getJSONArray(data.getString("result_type"));
                        for(int i=0; i<results.length(); i++){
                            long eid = results.getJSONObject(i).getLong("e_id");
                            suggestedIds.add(eid);
                            adapter.addChannel(eid);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }catch (Exception e){e.printStackTrace();}
            }
        };
    }

    @Override
    public void onMembershipChanged(long eventId, String aciton) {
        // Any action other than add, compared without regard to case, counts as a removal.
        if(aciton.equalsIgnoreCase("add")){
            selectedIds.add(eventId);
            if(AppGlobals.currentUser != null){
                // With a signed-in user the join or leave is sent right away. Otherwise only the
                // local list changes, and onDoneClicked passes it on.
                conversationTracker.joinConversation(eventId, SignUpFlowManager.getInstance().prefixedKey("joinConversation"));
            }
        }else{
            // The long argument is boxed, so this removes the id by value rather than by index.
            selectedIds.remove(eventId);
            if(AppGlobals.currentUser != null){
                conversationTracker.leaveConversation(eventId, SignUpFlowManager.getInstance().prefixedKey("leave_conversation"));
            }
        }

        updateDoneButton();
    }

    /**
     * Implemented by the hosting activity. onToolbarBackPressed handles the back arrow, and
     * canSeekBackward is called once Continue is tapped with enough channels chosen.
     */
    public interface OnChannelSelectionFragmentListener {
        void onToolbarBackPressed();
        void canSeekBackward();
    }
}
