/*
 * Pages through suggested users in a ViewPager, fetching them one page at a time from the
 * extended-suggestions endpoint. The first fetch starts when the enter animation ends, or at once
 * when there is no animation, unless the arguments hold "reloading", which onPause sets. Each
 * response appends ConversationGroups to the suggestions list that UserAdapter2 reads and also
 * indexes them by id in suggestionsById. Skipping or following a user removes the entry from both.
 * onPageSelected asks for the next page as the user moves forward near the end, and the left and
 * right arrows step the pager. All requests share one tag, so onDetach can cancel them together.
 */
package com.talronix.pepoandroid.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.UserAdapter2;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.User.UserEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationGroups;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainSuggestionsFragment extends BaseChildPageFragment implements ViewPager.OnPageChangeListener, View.OnClickListener
        , View.OnTouchListener, SuggestUserFragment.SuggestUserInteraction {

    private TextView noItemsText;
    private UserAdapter2 pagerAdapter;
    private ViewPager pager;
    /**
     * Together with listId, this is copied from the response's meta and used to ask for the page
     * after it.
     */
    private int currentPage;
    private String listId;
    /**
     * While this is true, selections are only recorded in pendingPosition, and neither navigation
     * nor paging is processed.
     */
    private boolean pageSelectionLocked;
    private int pendingPosition;
    private int currentPosition;
    private String navDirection;
    private View rootView;
    private FrameLayout loadProgress;
    private AnimationDrawable loaderAnimation;
    private ImageView chatsLoader;
    private ImageView leftNav;
    private ImageView rightNav;

    private ArrayList<ConversationGroups> suggestions = new ArrayList<>();
    private boolean hasMore;
    /**
     * False while a suggestions request is in flight. This stops page selection from starting a
     * second fetch.
     */
    private boolean notLoading = true;
    /**
     * Maps each user id to its card so that skip and follow callbacks, which only receive an id,
     * can remove the right list entry.
     */
    private HashMap<Integer, ConversationGroups> suggestionsById = new HashMap<>();

    public static MainSuggestionsFragment newInstance(){
        MainSuggestionsFragment fragment = new MainSuggestionsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation animation = super.onCreateAnimation(transit, enter, nextAnim);
        // When the base class gives no animation but a resource id was supplied, the resource is
        // loaded here so the load can wait for its end.
        if (animation == null && nextAnim != 0) {
            animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }
        if (null != animation) {
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Loads only on the first show. After a pause the flag set in onPause stops a
                    // second fetch, which would otherwise add the same users again.
                    if (!getArguments().getBoolean("reloading")) {
                        loadSuggestions();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        } else {
            if (!getArguments().getBoolean("reloading")) {
                loadSuggestions();
            }
        }
        return animation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main_suggestations, container, false);

        pagerAdapter =  new UserAdapter2(getChildFragmentManager(), suggestions, this);
        pager = ((ViewPager) rootView.findViewById(R.id.suggestions_view_pager));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);
        // Keeps up to three pages on each side of the current one alive in the child fragment
        // manager.
        pager.setOffscreenPageLimit(3);

        noItemsText = (TextView) rootView.findViewById(R.id.no_items_tv);
        loadProgress = (FrameLayout) rootView.findViewById(R.id.load_progress);
        chatsLoader = (ImageView) rootView.findViewById(R.id.fetching_chats_loader);
        leftNav = (ImageView) rootView.findViewById(R.id.left_nav);
        rightNav = (ImageView) rootView.findViewById(R.id.right_nav);

        leftNav.setOnClickListener(this);
        rightNav.setOnClickListener(this);

        loaderAnimation = (AnimationDrawable) chatsLoader.getBackground();
        // The empty-state text swallows touches, because onTouch returns true for it, so they do
        // not reach the views beneath.
        noItemsText.setOnTouchListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onDetach() {
        // Clears the adapter's data and callbacks, releases the view tree and cancels any queued
        // requests carrying this fragment's tag.
        listener = null;
        if(pagerAdapter!=null){
            pagerAdapter.clearUsers();
            pagerAdapter.reset();
            pagerAdapter.setListener((SuggestUserFragment.SuggestUserInteraction)null);
        }
        CommonUtils.releaseViewResources(rootView, true);
        // Only leftNav is checked, because both arrows are assigned together in onCreateView.
        if(leftNav!=null){
            leftNav.setOnClickListener(null);
            rightNav.setOnClickListener(null);
        }
        VolleyManager.getRequestQueue().cancelAll("mainSuggestionFragment");
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the fragment so that a later enter animation does not reload the suggestions.
        getArguments().putBoolean("reloading",true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private OnSuggestionActionListener listener;

    public void setListener(OnSuggestionActionListener listener){
        this.listener = listener;
    }

    public interface OnSuggestionActionListener{
        void onChatRequested(int userId);
        void onItemSelected(int position);
    }

    @Override
    public void onProfileClicked(int userId) {
        if(listener!=null)
            listener.onItemSelected(userId);
    }

    @Override
    public void onSkipClicked(int userId) {
        // The skip request is sent, and the card is then removed locally right away, the same way
        // as a follow, without waiting for the server's reply.
        skipSuggestion(userId);
        onFollowed(userId);
    }

    @Override
    public void onFollowed(int userId) {
        if(pagerAdapter!=null){
            // Ids that are not in the map are ignored. The entry is removed from the list by
            // object and then from the map, and the adapter is told the data changed.
            if(suggestionsById.containsKey(userId)){
                ConversationGroups suggestion = suggestionsById.get(userId);
                suggestions.remove(suggestion);
                pagerAdapter.notifyDataSetChanged();
                suggestionsById.remove(userId);
            }
        }

    }
    @Override
    public void onChatClicked(int userId) {
        Log.d(getClass().getName(),"Loading chat::"+userId);
        if(listener != null)
            listener.onChatRequested(userId);
    }

    private void skipSuggestion(int userId){
        try{
            RequestQueue requestQueue = VolleyManager.getRequestQueue();

            JSONObject jsonParams = new JSONObject();
            // For example, userId 42 gives "/api/v1/user/42/skip-suggestion". Locale.US keeps the
            // digits in plain ASCII.
            String formatString = "/api/v1/user/%d/skip-suggestion";

            // method 1: POST
            ApiJsonRequest skipRequest = new ApiJsonRequest(1,
                    String.format(Locale.US, formatString, userId), jsonParams, null, skipCallback(), null);
            skipRequest.setTag("mainSuggestionFragment");
            requestQueue.add(skipRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The skip reply only reads the success field, and no screen change follows from it. Parse
     * errors are printed.
     */
    private Response.ResponseListener<JSONObject> skipCallback(){
        return new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
                return;
            }

            public void handleResponse(JSONObject details){
                try{
                    details.getBoolean("success");
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        };
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes touches on the loading overlay, the empty text and the root, so
        // they do not pass through. Every other view gets false.
        switch (v.getId()){
            case R.id.load_progress:
            case R.id.no_items_tv:
            case R.id.root_fl:
                return true;

        }
        return false;
    }


    private void loadSuggestions() {
        try {
            notLoading = false;
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject jsonParams = new JSONObject();
            // Paging fields are sent only after a page has been loaded. The first request has no
            // parameters and shows the full-screen loader instead. For example, after meta reports
            // page 1, the next request sends page 2.
            if (listId != null && currentPage > 0) {
                jsonParams.put("list_id", listId);
                jsonParams.put("page", currentPage + 1);
            } else {
                setLoading(true);
            }
            // method 0: GET
            ApiJsonRequest homePageRequest = ApiJsonRequest.create(0,
                    "api/v1/user/extended-suggestions", jsonParams, null, loadCallback(), null);
            homePageRequest.setTag("mainSuggestionFragment");
            requestQueue.add(homePageRequest);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private Response.ResponseListener<JSONObject> loadCallback(){
        return new Response.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleResponse(response);
                return;
            }

            public void handleResponse (JSONObject details){
                // The loader is hidden and notLoading is reset before parsing, so a bad response
                // still allows a later fetch.
                setLoading(false);
                try {
                    notLoading = true;
                    if(details!=null && details.optBoolean("success")){
                        details = details.getJSONObject("data");
                        // Each getJSONObject throws if its key is missing. The exception is caught
                        // below before any suggestion has been added.
                        details.getJSONObject("user_common_friends");
                        JSONObject hostedCommunities = details.getJSONObject("hosted_conversations");
                        JSONObject followedCommunities = details.getJSONObject("participated_conversations");
                        JSONObject allCommunities = details.getJSONObject("conversations");
                        JSONObject meta = details.getJSONObject("meta");
                        listId = meta.getString("list_id");
                        currentPage = meta.getInt("page");
                        // A has_more value of 1 allows further pages. Any other value stops
                        // onPageSelected from fetching more.
                        hasMore = meta.getInt("has_more")==1;
                        // result_type names which array inside data holds this page's users.
                        String key = details.getString("result_type");
                        JSONArray suggestionsList = details.getJSONArray(key);
                        // The full user objects go into the entity model. The pager list keeps
                        // only each id together with the shared conversation maps.
                        UserEntityModel.getInstance().insertOrUpdateEntitiesArray(suggestionsList);
                        ConversationGroups suggestion = null;
                        for(int i=0; i< suggestionsList.length(); i++) {
                            int id = suggestionsList.getJSONObject(i).getInt("id");
                            suggestion = new ConversationGroups(id, hostedCommunities, followedCommunities, allCommunities);
                            suggestions.add(suggestion);
                            suggestionsById.put(id, suggestion);
                        }

                        pagerAdapter.notifyDataSetChanged();
                        // The empty text shows when the adapter has no pages after the update, and
                        // also whenever the response is not marked successful.
                        if(pagerAdapter.getCount()==0){
                            noItemsText.setVisibility(View.VISIBLE);
                        } else {
                            noItemsText.setVisibility(View.GONE);
                        }
                        updateNavVisibility();
                    } else {
                        noItemsText.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }

            }
        };
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d(getClass().getName(),"onPageSelected::"+position);
        if(pageSelectionLocked){
            pendingPosition =position;
            Log.d(getClass().getName(),"onPageSelected if::"+position);
        } else {
            // When the position equals currentPosition, the previous direction is kept.
            if(currentPosition > position){
                navDirection = "old";
            } else if(currentPosition < position){
                navDirection = "new";
            }
            currentPosition = position;
            // More are fetched only when moving forward within five of the end. For example, with
            // 20 suggestions, selecting position 15 gives 15+5 >= 20, so a fetch starts if hasMore
            // is true and no request is in flight.
            if(navDirection.equalsIgnoreCase("new") && (position+5) >= suggestions.size() && notLoading) {
                if(hasMore)
                    loadSuggestions();
            }
            updateNavVisibility();
        }

    }

    private void updateNavVisibility() {
        // The left arrow hides on the first page and the right arrow on the last. With an empty
        // list, size()-1 is -1, so the right arrow stays visible.
        if(currentPosition == 0){
            leftNav.setVisibility(View.GONE);
        } else {
            leftNav.setVisibility(View.VISIBLE);
        }
        if(currentPosition == suggestions.size() - 1){
            rightNav.setVisibility(View.GONE);
        } else {
            rightNav.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While it is visible, the loader also swallows touches through onTouch, which blocks taps on
     * the pager beneath.
     */
    public void setLoading(boolean loading){
        if(loading){
            loaderAnimation.start();
            loadProgress.setVisibility(View.VISIBLE);
            loadProgress.setOnTouchListener(this);
        } else {
            loadProgress.setVisibility(View.GONE);
            loaderAnimation.stop();
            loadProgress.setOnTouchListener(null);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.left_nav:
                // Moving the pager fires onPageSelected, which updates the arrows and may start
                // the next page fetch.
                pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                break;
            case R.id.right_nav:
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                break;
        }
    }
}
