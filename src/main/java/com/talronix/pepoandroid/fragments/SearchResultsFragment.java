/*
 * Shows a paged, mixed list of search or tag results in a RecyclerView. onCreate reads the page
 * type, result type, tag and query from the arguments, and onResume builds a FetchInfo fetcher
 * from them before clearing the list and loading the first page. The scroll listener loads later
 * pages near the end of the list. The fetcher callbacks append data, clear the shared loading flag
 * and toggle a no-results view, which asks SearchString for up to five suggestions. Item and
 * suggestion clicks are passed to the host activity's ResultsListener, and item clicks also save
 * the query to history.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.adapters.MixedListAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.FetchInfo;
import com.talronix.pepoandroid.helpers.sqlite.models.FetchSearchInfo;
import com.talronix.pepoandroid.helpers.sqlite.models.FetchTagInfo;
import com.talronix.pepoandroid.helpers.sqlite.models.SearchString;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.SearchItem;
import com.talronix.pepoandroid.pojos.Tag;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves as the adapter's item listener, the FetchInfo listener, the SearchString
 * listener and the click listener of each suggestion view.
 */
public class SearchResultsFragment extends BaseChildPageFragment implements View.OnClickListener, MixedListAdapter.ListItemListener, FetchInfo.FetchInfoListener, SearchString.SearchStringInterface {

    /**
     * Starts as a reference to null so get() can be called before onCreate, and being weak it does
     * not keep the parent fragment reachable.
     */
    private WeakReference<LoadingListener> parentLoadingListener = new WeakReference<>(null);

    /**
     * Backing list given to the adapter in onCreateView; getResult appends each page and
     * clearResults empties it, each followed by notifyDataSetChanged.
     */
    private ArrayList<Object> results;
    private ResultsListener listener;
    private RecyclerView recyclerView;
    private View rootView;
    private WrapContentLinearLayoutManager layoutManager;
    private RecyclerView.OnScrollListener scrollListener;
    private MixedListAdapter adapter;
    /**
     * Example: with 40 items, 8 on screen and the first visible at position 22, 40 - 8 = 32 <= 22
     * + 10, so the next page is requested.
     */
    private int prefetchThreshold = 10;
    private FetchInfo fetchInfo;
    /**
     * Holds the "q" value echoed by the last search response; onResume and setUserVisibleHint
     * compare it with queryString to tell that the query changed and a reload is due.
     */
    private String previousQuery = "";
    private RelativeLayout noResultsView;
    private TextView noResultsMessage;
    /**
     * Arguments key that onPause sets to true, so later onResume calls know the fragment has
     * already loaded once.
     */
    private String reloadingKey = "reloading";
    private SearchString searchStringFetcher = new SearchString();
    private LinearLayout suggestionsList;

    private ImageView loadProgress;
    private AnimationDrawable loadAnimation;
    /**
     * True from fetchNextPage until a fetcher callback arrives; every fetch path checks it so
     * requests do not overlap.
     */
    private boolean loading;
    /**
     * Chooses the fetcher ("tag_age" or "search_page") and the no-results wording, while
     * resultType chooses which entity kinds are requested.
     */
    private String pageType;
    private String resultType;
    /**
     * Read only in onCreateView, so it must be set before the view is created.
     */
    private boolean useActionBarPadding = false;

    private String queryString;
    private String tagName;
    private int tagId;

    /**
     * Empty strings keep the switch statements and equalsIgnoreCase calls from getting null when
     * the arguments omit these keys.
     */
    public SearchResultsFragment() {
        results = new ArrayList<>();
        loading = false;
        pageType = "";
        resultType = "";
        tagId = 0;
        queryString = "";
    }

    /**
     * Also pushes the query into an existing fetcher; the cast expects that fetcher to be a
     * FetchSearchInfo, as on a search page.
     */
    public void setQueryString(String query){
        Log.d(getClass().getName(), "Setting queryString::"+query);
        queryString = query;
        if(fetchInfo != null){
            ((FetchSearchInfo)fetchInfo).setQueryString(query);
        }
    }

    /**
     * Also written to the arguments so onCreate restores it later; this needs arguments to be set,
     * as both factory methods do.
     */
    public void setPageType(String pageType) {
        this.pageType = pageType;
        getArguments().putString("page_type", pageType);
    }

    public void setResultType(String type) {
        resultType = type;
        getArguments().putString("result_type", type);
    }

    /**
     * Page and result types are not stored here; setPageType and setResultType supply them.
     */
    public static SearchResultsFragment newTagInstance(String tagName, int tagId) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        args.putString("tag_name", tagName);
        args.putInt("tag_id", tagId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A null or empty query leaves the key out, so onCreate keeps the constructor's empty string.
     */
    public static SearchResultsFragment newSearchInstance(String queryString) {
        SearchResultsFragment fragment = new SearchResultsFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(queryString)) {
            args.putString("queryString", queryString);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            tagId = getArguments().getInt("tag_id");
            tagName = getArguments().getString("tag_name");
            pageType = getArguments().getString("page_type", pageType);
            resultType = getArguments().getString("result_type", resultType);
            Log.d(getClass().getName(), "Before Query String::"+queryString);
            queryString = getArguments().getString("queryString", queryString);
            Log.d(getClass().getName(), "After Query String::"+queryString);
        }
        // A parent fragment implementing LoadingListener takes over the progress display from this
        // fragment's own spinner.
        if (getParentFragment() instanceof LoadingListener) {
            parentLoadingListener = new WeakReference<LoadingListener>((LoadingListener) getParentFragment());
        }
    }

    /**
     * Sends start and finish to the parent listener while it is still alive; otherwise it toggles
     * the local spinner, which needs onCreateView to have run.
     */
    private void setLoadingState(boolean loading) {
        if (loading == true) {
            LoadingListener current = parentLoadingListener.get();
            if (current != null) {
                current.onLoadStarted();
            } else {
                loadProgress.setVisibility(View.VISIBLE);
                loadAnimation.start();
            }
        } else {
            LoadingListener current = parentLoadingListener.get();
            if (current != null) {
                current.onLoadFinished();
            } else {
                loadProgress.setVisibility(View.GONE);
                loadAnimation.stop();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_all_results, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        loadProgress = (ImageView) rootView.findViewById(R.id.load_progress);
        // The cast expects the background of load_progress to be an AnimationDrawable.
        loadAnimation = (AnimationDrawable) loadProgress.getBackground();
        adapter = new MixedListAdapter(results, this);
        recyclerView.setAdapter(adapter);
        adapter.setSelectedTagId(tagId);
        // onAttach runs before onCreateView, so listener already holds the host activity here.
        adapter.setFragmentCallback(listener);

        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                /* Code to hide keyboard*/
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    CommonUtils.hideKeyboardForView(getActivity(), noResultsMessage);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Needs fetchInfo to be set, which onResume does through configureFetcher; only
                // downward scrolls with no load running and more data reported can trigger a
                // fetch.
                if (dy > 0 //check for scroll down
                        && !loading
                        && fetchInfo.isHasMore()
                        && (totalItemCount - visibleItemCount) <= (firstVisibleItem + prefetchThreshold)) {
                    //fetch next page here
                    fetchNextPage();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        //no result view
        noResultsView = (RelativeLayout) rootView.findViewById(R.id.no_results_view);
        noResultsMessage = (TextView) noResultsView.findViewById(R.id.no_results_message);
        suggestionsList = (LinearLayout) noResultsView.findViewById(R.id.list);

        // Adds bottom padding equal to the theme's action bar height so the last rows can scroll
        // clear of the bar.
        if (useActionBarPadding) {
            recyclerView.setClipToPadding(true);
            TypedValue tv = new TypedValue();
            if (MyApplication.getInstance().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                recyclerView.setPadding(0, 0, 0, actionBarHeight);
            }
        }

        return rootView;
    }

    /**
     * Runs in two steps: the page type creates the fetcher and empties its entity set, then the
     * result type adds kinds, with "all" adding conversations, users and tags. An unknown page
     * type leaves fetchInfo as it was.
     */
    private void configureFetcher() {
        switch (pageType) {
            case "tag_age":
                fetchInfo = new FetchTagInfo(tagId, tagName);
                fetchInfo.setmListener(this);
                fetchInfo.clearSupportedEntities();
                break;
            case "search_page":
                fetchInfo = new FetchSearchInfo();
                ((FetchSearchInfo) fetchInfo).setQueryString(queryString);
                fetchInfo.setmListener(this);
                fetchInfo.clearSupportedEntities();
                break;
            default:
                break;
        }

        switch (resultType) {
            case "tags":
                fetchInfo.addTagEntity();
                break;
            case "conversations":
                fetchInfo.addConversationEntity();
                break;
            case "people":
                fetchInfo.addUserEntity();
                break;
            case "search_message":
                fetchInfo.addSearchMessageEntity();
                break;
            case "all":
                fetchInfo.addConversationEntity();
                fetchInfo.addUserEntity();
                fetchInfo.addTagEntity();
                break;
        }
    }

    /**
     * The host activity must implement ResultsListener; any other context makes this throw a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ResultsListener) {
            listener = (ResultsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnAllResultsFragmentInteractionListener");
        }
    }

    /**
     * The flag is set before the request so scroll events during it cannot start a second fetch;
     * search pages resend the current query first.
     */
    public void fetchNextPage() {
        loading = true;
        setLoadingState(true);
        if (pageType.equalsIgnoreCase("search_page")) {
            ((FetchSearchInfo) fetchInfo).setQueryString(queryString);
        }
        fetchInfo.fetchData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // first resume, or no fetcher yet: configure the fetcher and load
        if (getArguments().getBoolean(reloadingKey) == false || fetchInfo == null) {
            configureFetcher();
            Log.d(getClass().getName(), "Fetching data onResume::"+resultType);
            if (fetchInfo != null && !loading) {
                clearResults();
                fetchNextPage();
            }
        } else if (previousQuery.equalsIgnoreCase(queryString) == false) {
            // query changed since the last load
            Log.d(getClass().getName(), "Reloading with different query string");
            if (fetchInfo != null && !loading) {
                clearResults();
                fetchNextPage();
            }
        } else {
            // Same query as before: the kept results stay and only the empty-state view is
            // refreshed.
            Log.d(getClass().getName(), "Reloading");
            updateNoResultsView();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stored in the arguments so the next onResume takes the reload branch instead of starting
        // over.
        getArguments().putBoolean(reloadingKey, true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity callback and unhooks this fragment as listener from both fetchers and
        // the adapter, besides releasing the view resources.
        listener = null;
        CommonUtils.releaseViewResources(rootView, true);
        recyclerView.removeOnScrollListener(scrollListener);
        scrollListener = null;
        if (searchStringFetcher != null) {
            searchStringFetcher.setmListener(null);
        }
        if (fetchInfo != null) {
            fetchInfo.setmListener(null);
        }
        if (adapter != null) {
            adapter.setItemListener(null);
        }
    }

    /**
     * Ends the load with nothing appended, then shows the empty state if the list has no items.
     */
    @Override
    public void onSucessError(JSONObject responseJson) {
        loading = false;
        setLoadingState(false);
        updateNoResultsView();
    }

    @Override
    public void onSuccess(ArrayList<SearchItem> searchStringList, boolean hasMore, String refKey, String requestSource) {
        // Only replies tagged by fetchSearchSuggestions are handled; e.g. 8 strings produce 5
        // views, and none are built once the activity is gone, since createSuggestionView needs
        // it.
        if (requestSource.equalsIgnoreCase("no_result_suggestions")) {
            suggestionsList.removeAllViews();
            if (getActivity() != null) {
                //show top suggested
                for (int i = 0; i < Math.min(searchStringList.size(), 5); i++) {
                    suggestionsList.addView(createSuggestionView(searchStringList.get(i).getSearchString()));
                }
            }
        }
    }

    /**
     * The view tag keeps the suggestion text and the id R.id.search_string routes its clicks to
     * the matching case in onClick.
     */
    private TextView createSuggestionView(String suggestion) {
        PepoTextView textView = new PepoTextView(getActivity());
        textView.setText(suggestion);
        textView.setTextColor(getActivity().getResources().getColor(R.color.color_30b3c5));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        textView.setLayoutParams(params);
        textView.setTag(suggestion);
        textView.setId(R.id.search_string);
        textView.setOnClickListener(this);
        return textView;
    }

    @Override
    public void onError(VolleyError error) {
        loading = false;
        setLoadingState(false);
        updateNoResultsView();
    }

    /**
     * Appends the page to the end of the list, refreshes the empty state, then records which query
     * the server answered.
     */
    @Override
    public void getResult(ArrayList<Object> data, JSONObject responseJson) {
        loading = false;
        setLoadingState(false);
        for (int i = 0; i < data.size(); i++) {
            results.add(data.get(i));
        }
        adapter.notifyDataSetChanged();
        updateNoResultsView();
        updatePreviousQuery(responseJson);
    }

    /**
     * Runs for both visible and hidden hints and reloads only when the query changed since the
     * last answered search.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        try {
            if (previousQuery.equalsIgnoreCase(queryString) == false) {
                // fetch again when the query changed since the last load
                Log.d(getClass().getName(), "FetchingData for different string:"+resultType);
                if (fetchInfo != null && !loading) {
                    Log.d(getClass().getName(), "FetchingData for different string inside:"+resultType);
                    clearResults();
                    fetchNextPage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only search pages record the query; on tag pages previousQuery stays empty. A missing "q"
     * gives an empty string through optString.
     */
    private void updatePreviousQuery(JSONObject responseJson) {
        if (responseJson == null) {
            return;
        }
        switch (pageType) {
            case "search_page":
                previousQuery = responseJson.optString("q");
                break;

        }
    }

    private void updateNoResultsView() {
        if (getActivity() != null) {
            // The message uses the tag name on tag pages and the query on search pages; any other
            // page type shows the view without changing the text.
            if (adapter.getItemCount() == 0) {
                switch (pageType) {
                    case "tag_age":
                        noResultsMessage.setText(String.format(Locale.US,
                                getActivity().getResources().getString(R.string.no_results_for_search), tagName));
                        break;
                    case "search_page":
                        noResultsMessage.setText(String.format(Locale.US,
                                AppGlobals.AppContextHolder.getResources().getString(R.string.no_results_for_search), queryString));
                        break;
                }
                noResultsView.setVisibility(View.VISIBLE);
                // Each time the list ends up empty, suggestions are requested again and onSuccess
                // replaces the views already shown.
                fetchSearchSuggestions();
            } else {
                noResultsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The request source tag is what lets onSuccess recognise this reply.
     */
    private void fetchSearchSuggestions() {
        searchStringFetcher.setmListener(this);
        searchStringFetcher.setRequestSource("no_result_suggestions");
        searchStringFetcher.fetchSearchStrings("suggested_chats", true);
    }

    @Override
    public void onConversationClicked(ConversationData conversationData) {
        saveSearchHistory();
        if (listener != null) {
            this.listener.onConversationSelected(conversationData);
        }
    }

    @Override
    public void onIdClicked(int userId) {
        saveSearchHistory();
        if (listener != null) {
            listener.onProfileSelected(userId);
        }
    }

    @Override
    public void onTagClicked(Tag tag, int position) {
        saveSearchHistory();
        if (listener != null) {
            listener.onTagSelected(tag, position);
        }
    }

    /**
     * Empty queries, as on tag pages, are not saved; the entry goes under "history" with
     * System.nanoTime() as its time value.
     */
    private void saveSearchHistory() {
        if (!TextUtils.isEmpty(queryString)) {
            new SearchString().updateOrInsertSearchString(queryString, System.nanoTime(), "history");
        }
    }

    /**
     * Does nothing while a load is running or before a fetcher exists.
     */
    public void clearAndFetchResults() {
        if (fetchInfo != null & !loading) {
            clearResults();
            Log.d(getClass().getName(), "Fetching Data:: ClearAndFetchResults Called::"+resultType);
            fetchNextPage();
        }
    }

    /**
     * Needs fetchInfo to be non-null; it resets the fetcher's next-page payload together with the
     * list, so the next fetch is not tied to the old results.
     */
    public void clearResults() {
        results.clear();
        fetchInfo.setNextPagePayload(null);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_string:
                // The tag is the suggestion text set in createSuggestionView; it goes to the tag
                // or search callback according to the page type.
                String id = (String) v.getTag();
                switch (pageType) {
                    case "tag_age":
                        if (this.listener != null) {
                            this.listener.onTagSuggestionClicked(id);
                        }
                        break;

                    case "search_page":
                        if (this.listener != null) {
                            this.listener.onSearchSuggestionClicked(id);
                        }
                        break;

                }
                break;
        }
    }

    public void setUseActionBarPadding(boolean useActionBarPadding) {
        this.useActionBarPadding = useActionBarPadding;
    }

    /**
     * Tag pages add the tag id and name from the arguments to the base tracking parameters.
     */
    @Override
    public JSONObject buildTrackingParams() {
        JSONObject params = super.buildTrackingParams();
        if ("tag_age".equalsIgnoreCase(pageType)) {
            try {
                int tagIdArg = getArguments().getInt("tag_id");
                String tagNameArg = getArguments().getString("tag_name");
                params.put("tag_id", tagIdArg);
                params.put("tag_name", tagNameArg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return params;
    }

    /**
     * Must be implemented by the host activity, as onAttach requires.
     */
    public interface ResultsListener {
        void onConversationSelected(ConversationData conversationData);

        void onProfileSelected(int userId);

        void onTagSelected(Tag tag, int position);

        void onJsonReceived(JSONObject jsonObject);

        void onTagSuggestionClicked(String searchString);

        void onSearchSuggestionClicked(String searchString);

        void onMessageSelected(long conversationId, long messageId, int mode);
    }

    /**
     * Implemented by a parent fragment that shows loading progress in place of this fragment's own
     * spinner.
     */
    public interface LoadingListener {
        void onLoadStarted();

        void onLoadFinished();
    }
}
