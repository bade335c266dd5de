/*
 * Runs a search screen that shows one of two views. With no query, it shows a list of suggestions
 * (search history and suggested chats). Once a query is set, it shows a four-page ViewPager of
 * result pages. Each edit to the search field posts a GetResultsRunnable that runs 500 ms later
 * and applies the query only if the field still holds that text, so in a burst of typing only the
 * latest text reaches applyQuery. applyQuery hands the query to all four SearchResultsFragment
 * pages, then asks the page on screen to clear and refetch. Suggestions arrive through
 * SearchString callbacks into onSuccess, which drops duplicate texts before they reach the
 * SearchAdapter. The pages are built in onActivityCreated, and both applyQuery and
 * TabPagerAdapter.createPage depend on that having run first.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.ChildPageAdapter;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.ViewPagerHolderFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.SearchAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.SearchString;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.HistoryItem;
import com.talronix.pepoandroid.pojos.SearchItem;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class NewSearchFragment extends ViewPagerHolderFragment implements ViewPager.OnPageChangeListener, View.OnClickListener, BaseChildPageFragment.OnResumeCompletedListener, SearchAdapter.SearchListener, SearchString.SearchStringInterface {

    private TextView.OnEditorActionListener mEditorActionListener;
    private ImageView backButton;
    private ImageView searchCloseButton;
    private SearchBackListener searchBackListener;
    private ViewPager viewPager;
    private SearchResultsFragment s1SearchChatFragment;
    private SearchResultsFragment s2SearchPeopleFragment;
    private SearchResultsFragment s3SearchTagFragment;
    private SearchResultsFragment s0SearchAllFragment;
    /**
     * Tab page ids passed to ScreenNames.getScreenName in onActivityCreated, giving each result
     * page its own tracking screen name.
     */
    public static String allTabPageId = "SearchAllTabPageId";
    public static String chatTabPageId = "SearchChatTabPageId";
    public static String peopleTabPageId = "SearchPeopleTabPageId";
    public static String tagTabPageId = "SearchTagTabPageId";
    private Resources resources = AppGlobals.application.getResources();
    private Toolbar toolbar;
    private TabPagerAdapter mPagerAdapter;
    /**
     * The query currently applied. An empty string makes updateViewVisibility show the suggestion
     * view instead of the result pages. It starts from the "query_string" argument.
     */
    private String queryString = "";
    private TextView allTab;
    private TextView chatsTab;
    private TextView peopleTab;
    private TextView relatedTab;
    private EditText searchInput;
    /**
     * Constructed with this fragment as its listener, so stored-search results come back through
     * onSuccess, onError and onSucessError.
     */
    private SearchString searchStringHelper = new SearchString(this);
    private RecyclerView recyclerView;
    private SearchAdapter mAdapter;
    private WrapContentLinearLayoutManager mLayoutManager;
    /**
     * Suggestions keyed by their text, so the same text from history and from suggested chats
     * shows only once. It also tells onSuccess which adapter item a history entry should replace.
     */
    private HashMap<String, SearchItem> suggestionsMap = new HashMap<>();
    private View rootView;
    private FrameLayout noSearchQueryView;
    private RelativeLayout resultsView;
    /**
     * Titles indexed by pager position: 0 top/all, 1 chats, 2 people, 3 tags. getCount returns
     * this length, so the four cases in createPage, applyQuery, onPageSelected and onClick must
     * stay in step with it. The strings are read once, when the class is initialised.
     */
    private final static String[] tabTitles = {AppGlobals.application.getResources().getString(R.string.top), AppGlobals.application.getResources().getString(R.string.chats), AppGlobals.application.getResources().getString(R.string.people_caps), AppGlobals.application.getResources().getString(R.string.tags)};

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Stores the starting query under "query_string", which onCreate reads back. Going through
     * this factory also gives the fragment the arguments Bundle that onResume and onPause read and
     * write.
     */
    public static NewSearchFragment newInstance(String queryString) {
        NewSearchFragment fragment = new NewSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putString("query_string", queryString);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, queryString keeps its empty default and the suggestion view is shown.
        if (getArguments() != null) {
            queryString = getArguments().getString("query_string", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_search, container, false);
        toolbar = rootView.findViewById(R.id.app_bar);
        resultsView = rootView.findViewById(R.id.results_view);

        viewPager = rootView.findViewById(R.id.view_pager);
        // Keeps one page on each side of the current page alive, so neighbouring result pages are
        // not torn down on every swipe.
        viewPager.setOffscreenPageLimit(1);
        allTab = rootView.findViewById(R.id.top_tv);
        chatsTab = rootView.findViewById(R.id.chats_tv);
        peopleTab = rootView.findViewById(R.id.people_tv);
        relatedTab = rootView.findViewById(R.id.related_tv);

        allTab.setOnClickListener(this);
        chatsTab.setOnClickListener(this);
        peopleTab.setOnClickListener(this);
        relatedTab.setOnClickListener(this);

        searchInput = rootView.findViewById(R.id.search);

        searchCloseButton = rootView.findViewById(R.id.search_close);
        searchCloseButton.setOnClickListener(this);
        // The text watcher is only attached further down, so this prefill does not schedule a
        // debounced query. The pages instead receive queryString directly in onActivityCreated.
        if (!TextUtils.isEmpty(queryString)) {
            searchInput.setText(queryString);
        }
        ToolbarHelper.expandTouchArea(searchCloseButton, 20);

        noSearchQueryView = rootView.findViewById(R.id.no_search_query_view);
        recyclerView = noSearchQueryView.findViewById(R.id.recyclerView);
        mAdapter = new SearchAdapter(this);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        mLayoutManager = new WrapContentLinearLayoutManager(getContext());
        mLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // When the keyboard's search key is pressed, the keyboard is hidden and the current text
        // is recorded in "history", with System.nanoTime() as its time value. The result pages are
        // driven by the text watcher, not by this listener. Returning false leaves the editor
        // action unconsumed, so the default handling still runs.
        mEditorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    CommonUtils.hideKeyboardForView(NewSearchFragment.this.getActivity(), searchInput);

                    searchStringHelper.updateOrInsertSearchString(searchInput.getText().toString(), System.nanoTime(), "history");
                }
                return false;
            }
        };
        searchInput.setOnEditorActionListener(mEditorActionListener);
        searchInput.addTextChangedListener(textWatcher);
        return rootView;
    }

    /**
     * Switches between the two views purely on whether queryString is empty.
     */
    private void updateViewVisibility() {
        if (TextUtils.isEmpty(queryString)) {
            showNoQueryView();
        } else {
            showResultsView();
        }
    }

    private String getQueryText() {
        return searchInput.getText().toString();
    }

    /**
     * Captures the field's text as it is at the moment of the edit. The runnable later compares
     * this snapshot with the field's text at that time.
     */
    private GetResultsRunnable createResultsRunnable() {
        return new GetResultsRunnable(this, getQueryText());
    }


    /**
     * Applies the query only if the input text is still the same when it runs.
     */
    private static class GetResultsRunnable implements Runnable {
        /**
         * Held weakly so a delayed post still waiting in the Handler does not keep a detached
         * fragment reachable.
         */
        WeakReference<NewSearchFragment> fragmentRef = null;
        String query = "";

        public NewSearchFragment getFragment() {
            return fragmentRef == null ? null : fragmentRef.get();
        }

        public void setFragment(NewSearchFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        public GetResultsRunnable(NewSearchFragment fragment, String query) {
            this.query = query;
            setFragment(fragment);
        }

        @Override
        public void run() {
            NewSearchFragment newSearchFragment = getFragment();
            // The query is skipped if the fragment is gone, not added, or the field has changed
            // since this runnable was posted. For example, typing "ca" then "cat" within 500 ms:
            // the "ca" runnable finds "cat" in the field and returns, and the "cat" runnable
            // applies the query. The comparison ignores case.
            if (newSearchFragment == null || !newSearchFragment.isAdded() || !query.equalsIgnoreCase(newSearchFragment.getQueryText())) {
                return;
            }
            newSearchFragment.applyQuery(query);
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The clear button shows whenever the field holds at least one character, and is
            // hidden when it is empty.
            if (editable.toString().length() >= 1) {
                searchCloseButton.setVisibility(View.VISIBLE);
            } else {
                searchCloseButton.setVisibility(View.GONE);
            }
            // Each edit posts its own runnable 500 ms later on the Handler of the thread running
            // the watcher. Earlier posts are not cancelled; they discard themselves in run.
            new Handler().postDelayed(createResultsRunnable(), 500);
        }
    };


    /**
     * Every page receives the new query, but only the page currently on screen is told to clear
     * and fetch. An empty query is still handed to all four pages, but triggers no fetch. This
     * needs the four pages created in onActivityCreated, or the setQueryString calls fail on null.
     */
    private void applyQuery(String query) {
        queryString = query;
        updateViewVisibility();
        s1SearchChatFragment.setQueryString(queryString);
        s0SearchAllFragment.setQueryString(queryString);
        s2SearchPeopleFragment.setQueryString(queryString);
        s3SearchTagFragment.setQueryString(queryString);
        if (!TextUtils.isEmpty(queryString)) {
            // The positions follow the tab order: 0 all, 1 chats, 2 people, 3 tags.
            switch (getViewPager().getCurrentItem()) {
                case 0:
                    s0SearchAllFragment.clearAndFetchResults();
                    break;
                case 1:
                    s1SearchChatFragment.clearAndFetchResults();
                    break;
                case 2:
                    s2SearchPeopleFragment.clearAndFetchResults();
                    break;
                case 3:
                    s3SearchTagFragment.clearAndFetchResults();
                    break;
            }
        }

    }

    /**
     * The host activity must implement SearchBackListener, otherwise attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SearchBackListener) {
            searchBackListener = (SearchBackListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSearchFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupToolbar();

        // All four pages are built from the current queryString and tagged "search_page". They
        // differ only in result type ("conversations", "people", "tags", "all") and in screen
        // name.
        this.s1SearchChatFragment = SearchResultsFragment.newSearchInstance(queryString);
        this.s1SearchChatFragment.setPageType("search_page");
        this.s1SearchChatFragment.setResultType("conversations");
        this.s1SearchChatFragment.setScreenName(ScreenNames.getScreenName(chatTabPageId));

        this.s2SearchPeopleFragment = SearchResultsFragment.newSearchInstance(queryString);
        this.s2SearchPeopleFragment.setPageType("search_page");
        this.s2SearchPeopleFragment.setResultType("people");
        this.s2SearchPeopleFragment.setScreenName(ScreenNames.getScreenName(peopleTabPageId));

        this.s3SearchTagFragment = SearchResultsFragment.newSearchInstance(queryString);
        this.s3SearchTagFragment.setPageType("search_page");
        this.s3SearchTagFragment.setResultType("tags");
        this.s3SearchTagFragment.setScreenName(ScreenNames.getScreenName(tagTabPageId));

        this.s0SearchAllFragment = SearchResultsFragment.newSearchInstance(queryString);
        this.s0SearchAllFragment.setPageType("search_page");
        this.s0SearchAllFragment.setResultType("all");
        this.s0SearchAllFragment.setScreenName(ScreenNames.getScreenName(allTabPageId));
    }

    /**
     * The button is given the id app_bar_back so that onClick can route its taps to
     * searchBackListener.
     */
    private void setupToolbar() {
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.close_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, getActivity().getResources().getString(R.string.search));
    }

    /**
     * Unhooks every listener set in onCreateView and setupToolbar, detaches the pager adapter, and
     * clears each result page's query before dropping the reference to it. Afterwards the fields
     * that applyQuery and createPage use are null.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        searchBackListener = null;

        mAdapter.setListener(null);
        searchStringHelper.setmListener(null);
        searchInput.setOnEditorActionListener(null);
        searchInput.removeTextChangedListener(textWatcher);
        textWatcher = null;
        mEditorActionListener = null;

        allTab.setOnClickListener(null);
        chatsTab.setOnClickListener(null);
        peopleTab.setOnClickListener(null);
        relatedTab.setOnClickListener(null);
        searchCloseButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        viewPager.removeOnPageChangeListener(this);
        viewPager.setAdapter(null);
        mPagerAdapter = null;

        if (s1SearchChatFragment != null) {
            s1SearchChatFragment.setQueryString(null);
            s1SearchChatFragment = null;
        }
        if (s0SearchAllFragment != null) {
            s0SearchAllFragment.setQueryString(null);
            s0SearchAllFragment = null;
        }
        if (s3SearchTagFragment != null) {
            s3SearchTagFragment.setQueryString(null);
            s3SearchTagFragment = null;
        }
        if (s2SearchPeopleFragment != null) {
            s2SearchPeopleFragment.setQueryString(null);
            s2SearchPeopleFragment = null;
        }

        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    /**
     * Relies on the arguments Bundle that newInstance creates. The "reloading" flag is set in
     * onPause, so when the fragment returns, the suggestion list's adapter is set on the
     * RecyclerView again before suggestions reload.
     */
    @Override
    public void onResume() {
        super.onResume();
        Bundle arguments = getArguments();
        if (arguments.getBoolean("reloading")) {
            recyclerView.setAdapter(mAdapter);
        }

        loadSuggestions();
        updateViewVisibility();
    }

    private void showResultsView() {
        resultsView.setVisibility(View.VISIBLE);
        noSearchQueryView.setVisibility(View.GONE);
    }

    public void showNoQueryView() {
        resultsView.setVisibility(View.GONE);
        noSearchQueryView.setVisibility(View.VISIBLE);
    }

    /**
     * Clears both the dedup map and the adapter, then requests the "history" and "suggested_chats"
     * sources. Their replies arrive separately in onSuccess, which only accepts responses tagged
     * "SUGGESTIONS", the request source set here. Reference names are captured only until the
     * content view has been tracked.
     */
    public void loadSuggestions() {

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(mAdapter);
        }
        suggestionsMap.clear();
        mAdapter.clear();
        searchStringHelper.setRequestSource("SUGGESTIONS");
        searchStringHelper.fetchSearchStrings("history", false);
        searchStringHelper.fetchSearchStrings("suggested_chats", false);
        if (!isContentViewTracked()) {
            captureRefNames();
        }
        updateTrackingRefManager();
        trackContentViewOnce();
    }

    /**
     * Marks the arguments so the next onResume knows it is returning rather than starting fresh.
     */
    @Override
    public void onPause() {
        Bundle arguments = getArguments();
        arguments.putBoolean("reloading", true);
        super.onPause();
    }

    @Override
    public void onPageScrolled(int area, float offset, int pixels) {
    }

    /**
     * Selecting the page triggers onPageSelected, which updates the tab highlighting, so clicks
     * and swipes share one path.
     */
    private void setCurrentTab(int position) {
        getViewPager().setCurrentItem(position);
    }

    /**
     * Highlights the matching tab label and records the position as the landing position.
     * Positions outside 0 to 3 change no highlight.
     */
    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        switch (position) {

            case 0:
                highlightAllTab();
                break;
            case 1:
                highlightChatsTab();
                break;
            case 2:
                highlightPeopleTab();
                break;
            case 3:
                highlightTagsTab();
                break;
        }
        setLandingPosition(position);
    }

    /**
     * Each highlight method gives the selected label a white background and darker text, and gives
     * the other three the tinted background and lighter text. relatedTab is the tags tab at
     * position 3.
     */
    private void highlightPeopleTab() {
        peopleTab.setBackgroundResource(R.color.white);
        peopleTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_435353));
        chatsTab.setBackgroundResource(R.color.color_daf2f1);
        chatsTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        relatedTab.setBackgroundResource(R.color.color_daf2f1);
        relatedTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        allTab.setBackgroundResource(R.color.color_daf2f1);
        allTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
    }

    private void highlightTagsTab() {
        peopleTab.setBackgroundResource(R.color.color_daf2f1);
        peopleTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        chatsTab.setBackgroundResource(R.color.color_daf2f1);
        chatsTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        relatedTab.setBackgroundResource(R.color.white);
        relatedTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_435353));
        allTab.setBackgroundResource(R.color.color_daf2f1);
        allTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
    }

    private void highlightChatsTab() {
        chatsTab.setBackgroundResource(R.color.white);
        chatsTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_435353));
        peopleTab.setBackgroundResource(R.color.color_daf2f1);
        peopleTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        relatedTab.setBackgroundResource(R.color.color_daf2f1);
        relatedTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        allTab.setBackgroundResource(R.color.color_daf2f1);
        allTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
    }

    private void highlightAllTab() {
        chatsTab.setBackgroundResource(R.color.color_daf2f1);
        chatsTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        allTab.setBackgroundResource(R.color.white);
        allTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_435353));
        peopleTab.setBackgroundResource(R.color.color_daf2f1);
        peopleTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
        relatedTab.setBackgroundResource(R.color.color_daf2f1);
        relatedTab.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_5a7a7f));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Clearing the field also fires the text watcher, whose runnable later applies the empty query
     * and shows the suggestion view. Suggestions are reloaded right away so the list is fresh when
     * it appears.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_close:
                searchInput.setText("");
                loadSuggestions();
                break;
            case R.id.app_bar_back:
                // The back tap is ignored once searchBackListener has been cleared in onDetach.
                // Otherwise the host handles back and the keyboard is hidden.
                if (searchBackListener != null) {
                    searchBackListener.onBackPressed();
                    CommonUtils.hideKeyboard(getContext());
                }
                break;
            case R.id.top_tv:
                setCurrentTab(0);
                break;
            case R.id.chats_tv:
                setCurrentTab(1);
                break;
            case R.id.people_tv:
                setCurrentTab(2);
                break;
            case R.id.related_tv:
                setCurrentTab(3);
                break;
        }
    }

    @Override
    public void onError(VolleyError err) {

    }

    @Override
    public void onSucessError(JSONObject obj) {
    }

    /**
     * With clearExisting set, the source's earlier entries are removed from both the map and the
     * adapter first. A non-empty batch gets a section header, then each item is added unless its
     * text is already present. On a clash, a history item replaces the existing entry in place,
     * while a suggested chat is skipped. For example, suggested "cat" followed by history "cat"
     * leaves the history entry; the reverse order leaves the history entry too.
     */
    @Override
    public void onSuccess(ArrayList<SearchItem> searchItemArrayList, boolean clearExisting, String source, String respondeTo) {
        if (respondeTo.equalsIgnoreCase("SUGGESTIONS")) {
            if (clearExisting) {
                removeSuggestionsBySource(source);
                mAdapter.removeItemsWithKey(source);
            }
            if (searchItemArrayList.size() > 0) {
                if (source.equalsIgnoreCase("suggested_chats")) {
                    mAdapter.addItem(new HistoryItem("suggested_chats", "SUGGESTIONS"));
                } else if (source.equalsIgnoreCase("history")) {
                    mAdapter.addItem(new HistoryItem("history", "SEARCH HISTORY"));
                }
            }
            for (SearchItem suggestion : searchItemArrayList
                    ) {
                SearchItem insertedItem = suggestionsMap.get(suggestion.getText());
                if (insertedItem == null) {
                    mAdapter.addItem(suggestion);
                    suggestionsMap.put(suggestion.getText(), suggestion);
                } else {
                    if (source.equalsIgnoreCase("history")) {
                        mAdapter.replaceItem(insertedItem, suggestion);
                        suggestionsMap.put(suggestion.getText(), suggestion);
                    }
                }
            }

        }
    }

    @Override
    public void onItemClick(SearchItem item) {
        queryString = item.getText();
        searchInput.setText(queryString);
        applyQuery(queryString);
        updateViewVisibility();
        searchStringHelper.updateSearchString(item.getId(), System.nanoTime(), "history");

    }

    /**
     * Public way to run a search from outside. It behaves like tapping a suggestion, except the
     * history is written by text, inserting a new entry if none matches.
     */
    public void searchFor(String query) {
        queryString = query;
        searchInput.setText(queryString);
        applyQuery(queryString);
        updateViewVisibility();
        searchStringHelper.updateOrInsertSearchString(query, System.nanoTime(), "history");
    }

    /**
     * Clears the stored history, then removes history entries from the dedup map and the list, so
     * suggested chats stay visible.
     */
    @Override
    public void onClearHistory() {
        searchStringHelper.clearSearchString("history");
        removeSuggestionsBySource("history");
        mAdapter.removeItemsWithKey("history");
    }

    /**
     * Removing through the iterator lets entries be dropped while iterating. Entries match when
     * their own source equals the given one, ignoring case.
     */
    private void removeSuggestionsBySource(String source) {
        for (Iterator<Map.Entry<String, SearchItem>> it = suggestionsMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, SearchItem> entry = it.next();
            if (entry.getValue().getSource().equalsIgnoreCase(source)) {
                it.remove();
            }
        }
    }

    /**
     * Implemented by the host activity to handle the toolbar's back button.
     */
    public interface SearchBackListener {
        void onBackPressed();
    }

    @Override
    public ChildPageAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    /**
     * Keeps the created adapter in mPagerAdapter, so getPagerAdapter returns the same instance the
     * holder installs.
     */
    @Override
    protected ChildPageAdapter createAdapter() {
        mPagerAdapter = new TabPagerAdapter(getChildFragmentManager());
        return mPagerAdapter;
    }


    /**
     * Hands out the four prebuilt result pages rather than creating new fragments. A position
     * outside 0 to 3 yields null.
     */
    public class TabPagerAdapter extends ChildPageAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return createPage(position);
        }

        @Override
        public BaseChildPageFragment createPage(int position) {
            SearchResultsFragment result;
            switch (position) {
                case 1:
                    result = s1SearchChatFragment;
                    break;
                case 2:
                    result = s2SearchPeopleFragment;
                    break;
                case 3:
                    result = s3SearchTagFragment;
                    break;
                case 0:
                    result = s0SearchAllFragment;
                    break;
                default:
                    result = null;
                    break;
            }
            return result;
        }

        /**
         * Any exception from the base finishUpdate is logged at debug level and not rethrown.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            try {
                super.finishUpdate(container);
            } catch (Exception e) {
                Log.d(getClass().getName(), "Catch in finishUpdate");
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps any position inside the four titles, for example position 5 gives
            // the chats title. The title is upper-cased with the default locale.
            return tabTitles[position % tabTitles.length].toUpperCase();
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

    }

}
