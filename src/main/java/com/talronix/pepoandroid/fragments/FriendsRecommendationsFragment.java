/*
 * Runs a recommendations screen with two paged lists: a horizontal row of friends and a vertical
 * list of follow suggestions, both fetched through one UserRequests instance that calls back into
 * onFriendsResponse and onSuggestionsResponse. On first creation a full-screen loader is shown and
 * both first pages are requested after a delay. Each response handler appends its rows, stores the
 * paging cursor from the response meta and refreshes its adapter. The two loadable flags are
 * shared between the scroll listeners and the handlers: they block duplicate page requests, and
 * they let the loader be removed only after both lists have answered. The toolbar's continue
 * button reports the follow count to the host activity.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.FullScreenLoader;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.adapters.SuggestionsAdapter;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.adapters.UserAdapter;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsRecommendationsFragment extends Fragment implements View.OnClickListener, SuggestionsAdapter.Listener, UserRequests.FriendsListener, UserRequests.SuggestionsListener {
    private Toolbar toolbar;
    private FullScreenLoader loadingView;
    private LinearLayout friendsLayout;
    private TextView finalStepText;
    private TextView friendsHereText;
    private TextView weSuggestText;
    private RecyclerView friendsRecyclerView;
    private WrapContentLinearLayoutManager friendsLayoutManager;
    private RecyclerView suggestionsRecyclerView;
    private WrapContentLinearLayoutManager suggestionsLayoutManager;
    /**
     * Suggestion user ids in display order, shared with the suggestions adapter; the full user
     * rows are written to UserEntityModel, and this list holds only their ids.
     */
    private ArrayList<Long> suggestionIds = new ArrayList<>();
    /**
     * Friend rows shared by reference with the friends adapter, so appending here and calling
     * notifyDataSetChanged is how new pages appear.
     */
    private ArrayList<UserData> friends = new ArrayList<>();
    private UserAdapter friendsAdapter;
    private SuggestionsAdapter suggestionsAdapter;
    private OnFriendsRecommendationsFragmentInteractionListener mListener;
    private FrameLayout mainLayout;
    private RecyclerView.OnScrollListener suggestionsScrollListener;
    /**
     * False while a suggestions page request is outstanding; the scroll listener checks it so it
     * does not send a second request, and the friends handler reads it to decide whether the
     * loader can go.
     */
    private boolean suggestionsLoadable = true;
    private RecyclerView.OnScrollListener friendsScrollListener;
    /**
     * Same role as suggestionsLoadable, for the friends list.
     */
    private boolean friendsLoadable = true;
    /**
     * Cursor taken from the last friends response meta and sent back unchanged with the next
     * loadFriends call; it is null and 0 for the very first request.
     */
    private String friendsListId;
    private int friendsPage;
    private boolean friendsHasMore;
    private String suggestionsListId;
    private int suggestionsPage;
    private boolean suggestionsHasMore;
    private View rootView;
    private UserRequests recommendationsService = new UserRequests();
    /**
     * Used in the signed-up header text; it stays 50 until a suggestions response carries
     * total_follow_suggestions.
     */
    private int totalSuggestions = 50;
    private int placeholderCount = 0;
    private TextView doneButton;
    /**
     * Taken from the meta total_friends of a friends response, but only when the friends list is
     * non-empty; otherwise it stays 0.
     */
    private int totalFriends = 0;

    public FriendsRecommendationsFragment() {
    }

    public int getTotalFriends() {
        return totalFriends;
    }

    /**
     * The empty arguments Bundle matters: onPause writes "reloading" into it and onActivityCreated
     * reads it, and getBoolean on a missing key returns false, so a new instance starts with a
     * fresh load.
     */
    public static FriendsRecommendationsFragment newInstance() {
        FriendsRecommendationsFragment fragment = new FriendsRecommendationsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Listeners are registered in onCreate, before any request can be sent from
        // onActivityCreated, and are cleared again in onDetach.
        recommendationsService.setFriendsListener(this);
        recommendationsService.setSuggestionsListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_friends_recommendations, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        mainLayout = (FrameLayout) rootView.findViewById(R.id.main_fl);

        finalStepText = (TextView) rootView.findViewById(R.id.final_step_tv);
        friendsLayout = (LinearLayout) rootView.findViewById(R.id.friends_ll);

        TextView followPeopleText = (TextView) rootView.findViewById(R.id.follow_people_tv);
        Typeface typeface = TypefaceLoader.getTypeface(getActivity(), "fonts/SourceSansPro-Regular.ttf");
        followPeopleText.setTypeface(typeface, Typeface.ITALIC);


        friendsHereText = (TextView) rootView.findViewById(R.id.friends_here_tv);
        weSuggestText = (TextView) rootView.findViewById(R.id.we_suggest_tv);
        friendsRecyclerView = (RecyclerView) rootView.findViewById(R.id.friends_rv);

        // Pages the horizontal friends row, so it reacts only to dx > 0 (scrolling toward the
        // end). It loads the next page when no more than 15 items lie past the visible window.
        friendsScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = friendsLayoutManager.getItemCount();
                int pastVisibleItems = friendsLayoutManager.findFirstVisibleItemPosition();

                if (dx > 0) {
                    if (friendsHasMore && friendsLoadable) {
                        // Example: 40 items, 5 visible, first visible at 20 gives 35 <= 35, so the
                        // load starts; at first visible 19 it gives 35 <= 34 and nothing happens.
                        if ((totalItemCount - visibleItemCount) <= (pastVisibleItems + 15)) {
                            friendsLoadable = false;

                            // Load the data
                            recommendationsService.loadFriends(friendsListId, friendsPage);
                        }
                    }
                }
            }
        };

        friendsRecyclerView.addOnScrollListener(friendsScrollListener);

        suggestionsRecyclerView = (RecyclerView) rootView.findViewById(R.id.suggestions_rv);
        // Same prefetch rule as the friends listener, but on dy > 0 because this list scrolls
        // vertically.
        suggestionsScrollListener = new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx, final int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = suggestionsLayoutManager.getItemCount();
                int pastVisibleItems = suggestionsLayoutManager.findFirstVisibleItemPosition();

                if (dy > 0) {
                    if (suggestionsHasMore && suggestionsLoadable) {
                        if ((totalItemCount - visibleItemCount) <= (pastVisibleItems + 15)) {
                            suggestionsLoadable = false;

                            // Load the data
                            recommendationsService.loadSuggestions(suggestionsListId, suggestionsPage);
                        }
                    }
                }
            }
        };

        suggestionsRecyclerView.addOnScrollListener(suggestionsScrollListener);


        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The continue button is built in code and placed at the toolbar's end; its id R.id.done
        // is what onClick switches on.
        doneButton = new PepoTextView(getActivity());
        doneButton.setId(R.id.done);
        doneButton.setText(AppGlobals.application.getResources().getString(R.string.continueButton));
        doneButton.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.color_30b3c5));
        doneButton.setBackgroundResource(android.R.color.transparent);
        doneButton.setTextSize(16);
        doneButton.setOnClickListener(this);
        ToolbarHelper.addEndView(getActivity(), toolbar, doneButton);

        // Friends scroll horizontally, which is why their listener tests dx; the suggestions
        // manager uses its default orientation and its listener tests dy.
        friendsLayoutManager = new WrapContentLinearLayoutManager(getActivity(), WrapContentLinearLayoutManager.HORIZONTAL, false);
        friendsRecyclerView.setLayoutManager(friendsLayoutManager);
        suggestionsLayoutManager = new WrapContentLinearLayoutManager(getActivity());
        suggestionsRecyclerView.setLayoutManager(suggestionsLayoutManager);

        // "reloading" is true only after an earlier onPause. In that case the adapters, lists and
        // cursors kept in this instance's fields are reattached without sending new requests.
        if (!getArguments().getBoolean("reloading")) {
            suggestionsAdapter = new SuggestionsAdapter(suggestionIds, this, false);
            suggestionsRecyclerView.setAdapter(suggestionsAdapter);
            friendsAdapter = new UserAdapter(friends);
            friendsRecyclerView.setAdapter(friendsAdapter);

            loadingView = new FullScreenLoader(getActivity());
            mainLayout.addView(loadingView.getView());
            loadingView.showProgress(getResources().getString(R.string.loading));


            // Both first pages are requested 5 seconds after the loader appears, with null list
            // ids and page 0 as their first cursors.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both flags are cleared before either request, so whichever response comes
                    // first sees the other flag still false and leaves the loader in place.
                    suggestionsLoadable = false;
                    friendsLoadable = false;
                    recommendationsService.loadSuggestions(suggestionsListId, suggestionsPage);
                    recommendationsService.loadFriends(friendsListId, friendsPage);
                }
            }, 1000 * 5);
        } else {
            suggestionsRecyclerView.setAdapter(suggestionsAdapter);
            friendsRecyclerView.setAdapter(friendsAdapter);
        }
    }

    /**
     * Setting loadingView to null makes a second call a no-op, since both response handlers may
     * call this.
     */
    private void hideLoading() {
        if (mainLayout != null && loadingView != null) {
            mainLayout.removeView(loadingView.getView());
            loadingView = null;
        }
    }

    /**
     * Sets the toolbar title and the suggestion heading, depending on whether sign-up is complete.
     * Only the suggestions handler calls it, after each page.
     */
    private void updateHeader() {
        if (UserPreferences.getInstance().isSignUpFlowComplete()) {
            ToolbarHelper.setAppBarTitle(getActivity(), toolbar, getActivity().getResources().getString(R.string.welcome_back));
            finalStepText.setVisibility(View.GONE);

            // totalSuggestions fills the format string. If the text contains "found ", the bold
            // span starts just after it and runs to the end, so the count and everything after it
            // are bold.
            String str = String.format(Locale.US, ResourceHelper.getStringValue(R.string.we_found_people_you_may_want_to_follow), totalSuggestions);
            int startIndex = str.indexOf("found ") + "found ".length();
            int endIndex = str.length();

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            weSuggestText.setText(spannableStringBuilder);
        } else {
            ToolbarHelper.setAppBarTitle(getActivity(), toolbar, ResourceHelper.getStringValue(R.string.recommendations_page_title));

            String str = AppGlobals.application.getResources().getString(R.string.we_suggest_you_follow);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);
            // In the sign-up case the bold span starts at the space before "some" and runs to the
            // end of the string.
            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), str.indexOf(" some"), str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            weSuggestText.setText(spannableStringBuilder);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interaction interface; any other host fails at once
        // with a RuntimeException.
        if (context instanceof OnFriendsRecommendationsFragmentInteractionListener) {
            mListener = (OnFriendsRecommendationsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFriendsRecommendationsFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Writes the flag into the same arguments Bundle, so if the view is created again,
        // onActivityCreated reuses the loaded data instead of fetching it again.
        Bundle args = getArguments();
        args.putBoolean("reloading", true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        if (doneButton != null) {
            doneButton.setOnClickListener(null);
        }
        if (suggestionsRecyclerView != null) {
            suggestionsRecyclerView.removeOnScrollListener(suggestionsScrollListener);
        }
        if (friendsRecyclerView != null) {
            friendsRecyclerView.removeOnScrollListener(friendsScrollListener);
        }
        // Listeners are taken off the views first, then the view tree is released and every view
        // reference dropped, so nothing keeps the detached layout alive.
        CommonUtils.releaseViewResources(rootView, true);

        friendsLayoutManager = null;
        suggestionsLayoutManager = null;

        friendsScrollListener = null;
        suggestionsScrollListener = null;

        rootView = null;
        mListener = null;
        // an answer that arrives later finds no listener (UserRequests holds them weakly and skips a missing one)
        recommendationsService.setFriendsListener(null);
        recommendationsService.setSuggestionsListener(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemSelected(int position) {
    }

    @Override
    public void onTimelineSelected(long timelineId) {

    }

    @Override
    public void onTagSelected(Tag tag, int position) {

    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public void onClick(View v) {
        // Only the code-built done button reaches this switch, because it is the only view given
        // this fragment as its click listener.
        switch (v.getId()) {
            case R.id.done:
                if (mListener != null) {
                    // The host is sent the static follow count kept by
                    // SuggestionsAdapter.
                    mListener.onRecommendationsAction(SuggestionsAdapter.followedCount);
                }
                break;
        }
    }

    /**
     * Host callback, receiving how many suggestions the user followed when they press continue.
     */
    public interface OnFriendsRecommendationsFragmentInteractionListener {
        void onRecommendationsAction(int followedCount);
    }

    /**
     * Handles one page of suggestions. It appends the returned ids, stores the paging cursor and
     * total count, refreshes the header and adapter, and then may hide the loader. A missing
     * required field throws, and the catch then skips every later step, including the loader
     * check.
     */
    public void handleSuggestionsResponse(JSONObject response) {
        try {
            // The flag is reset before anything else, so a failed or null response still lets the
            // next scroll request a page.
            suggestionsLoadable = true;
            if (response != null) {
                if (response.optBoolean("success")) {
                    JSONObject jsonData = response.getJSONObject("data");
                    JSONArray jsonResultArray;
                    jsonData.optJSONObject("user_common_friends");

                    // list_id, page and has_more are required fields and throw if absent; has_more
                    // counts as true only when it equals 1.
                    suggestionsListId = jsonData.getJSONObject("meta").getString("list_id");
                    suggestionsPage = jsonData.getJSONObject("meta").getInt("page");
                    suggestionsHasMore = jsonData.getJSONObject("meta").getInt("has_more") == 1;
                    // The total is optional; if it is missing, the previous value (initially 50)
                    // is kept.
                    totalSuggestions = jsonData.getJSONObject("meta").optInt("total_follow_suggestions", totalSuggestions);

                    // The array's key is not fixed: the response names it in result_type, and that
                    // key is then looked up.
                    jsonResultArray = jsonData.getJSONArray(jsonData.getString("result_type"));

                    // Full user records go to the local store, while the adapter receives only
                    // their ids.
                    UserEntityModel.getInstance().insertOrUpdateEntitiesArray(jsonResultArray);

                    for (int i = 0; i < jsonResultArray.length(); i++) {
                        JSONObject jsonObject = jsonResultArray.getJSONObject(i);
                        suggestionIds.add(jsonObject.getLong("id"));
                    }

                    updateHeader();
                    suggestionsAdapter.notifyDataSetChanged();
                }
            }

            // Hide the loader only when the friends list is not loading
            if (friendsLoadable) {
                hideLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Friends counterpart of handleSuggestionsResponse. It appends UserData rows, stores the
     * cursor, writes the friends heading and shows the friends section only when at least one
     * friend has been loaded.
     */
    public void handleFriendsResponse(JSONObject response) {
        try {
            friendsLoadable = true;
            if (response != null) {
                if (response.optBoolean("success")) {
                    JSONObject jsonData = response.getJSONObject("data");
                    JSONArray jsonResultArray;

                    friendsListId = jsonData.getJSONObject("meta").getString("list_id");
                    friendsPage = jsonData.getJSONObject("meta").getInt("page");
                    friendsHasMore = jsonData.getJSONObject("meta").getInt("has_more") == 1;
                    jsonResultArray = jsonData.getJSONArray(jsonData.getString("result_type"));

                    for (int i = 0; i < jsonResultArray.length(); i++) {
                        UserData userData = new UserData(jsonResultArray.getJSONObject(i));
                        friends.add(userData);
                    }

                    friendsAdapter.notifyDataSetChanged();

                    // The check uses the accumulated list, not this page alone, so an empty later
                    // page does not hide friends already loaded.
                    if (friends.size() > 0) {
                        // total_friends is read only inside this branch, so it must be present
                        // whenever friends exist, or the handler throws.
                        totalFriends = jsonData.getJSONObject("meta").getInt("total_friends");

                        if (UserPreferences.getInstance().isSignUpFlowComplete()) {
                            // Chooses the singular word for counts of 1 or less, and lowercases
                            // it. For example, 3 gives "3 friends" and 1 gives "1 friend".
                            String strFriends = totalFriends > 1 ? String.valueOf(totalFriends) + " " + ResourceHelper.getStringValue(R.string.friends).toLowerCase() : String.valueOf(totalFriends) + " " + ResourceHelper.getStringValue(R.string.friend).toLowerCase();
                            String str = AppGlobals.application.getResources().getString(R.string.you_already_have_friends, strFriends);
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);
                            // Bolds the text between "have" and the closing literal phrase, which
                            // covers the friend count and its word.
                            int startIndex = str.indexOf("have") + "have".length();
                            int endIndex = str.indexOf(" on Pepo!");
                            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            friendsHereText.setText(spannableStringBuilder);
                        } else {
                            String str = AppGlobals.application.getResources().getString(R.string.friends_already_here, String.valueOf(totalFriends));
                            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(str);
                            // Three bold spans: from index 5 to the next space, from "friends" to
                            // " are", and from " already" to the end. Each span's limits come from
                            // text searches on the formatted string.
                            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), 5, str.indexOf(" ", 5), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), str.indexOf("friends"), str.indexOf(" are"), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), str.indexOf(" already"), str.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                            friendsHereText.setText(spannableStringBuilder);
                        }

                        friendsLayout.setVisibility(View.VISIBLE);
                    } else {
                        friendsLayout.setVisibility(View.GONE);
                    }
                }
            }

            // Hide the loader only when the suggestions list is not loading
            if (suggestionsLoadable) {
                hideLoading();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both listener callbacks just forward to the public handlers.
     */
    @Override
    public void onFriendsResponse(JSONObject response) {
        handleFriendsResponse(response);
    }

    @Override
    public void onSuggestionsResponse(JSONObject response) {
        handleSuggestionsResponse(response);
    }
}
