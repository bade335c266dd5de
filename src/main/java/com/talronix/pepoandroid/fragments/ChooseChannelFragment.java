/*
 * Shows a searchable list of channels and reports the one the user taps to the host activity,
 * which must implement ChannelSelectionListener or onAttach throws. Each search creates a fresh
 * SuggestionPager with this fragment as its callback. Its pages arrive in onResult, where a first
 * page resets the adapter and later pages are appended without duplicate ids. Scrolling down near
 * the end of the list asks the current pager for the next page, and each edit of the search box
 * schedules a delayed search that runs only if the text is still the same. newInstance sets the
 * preselected channel, the source values and the suggestion tags on fields.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.feed.ChannelListAdapter;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseChannelFragment extends TrackedBaseFragment implements View.OnClickListener,
        SuggestionPager.SuggestionCallback, ChannelListAdapter.ChannelActionListener{
    /**
     * Preselected channel; when positive, it is put first on every first page and marked as
     * joined.
     */
    private long channelId;
    private Toolbar toolbar;
    private ImageView closeView;
    private ChannelSelectionListener channelSelectionListener;
    private ChannelListAdapter channelAdapter;
    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager layoutManager;
    private ImageView loaderView;
    private AnimationDrawable loaderAnimation;
    private EditText searchBar;
    private String sourceType, sourceId;
    private SuggestionPager resultsFetcher;
    /**
     * Ids already handed to the adapter for the current search, used to drop duplicates across
     * pages.
     */
    private ArrayList<Long> selectedIds = new ArrayList<>();
    /**
     * Suggestion tags handed to every new pager; newInstance replaces this default empty array.
     */
    private JSONArray channels = new JSONArray();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The values are kept in fields through setters, not in the arguments bundle.
     */
    public static Fragment newInstance(long channelId, String sourceType, JSONArray suggestionTags, String sourceId) {
        ChooseChannelFragment fragment = new ChooseChannelFragment();
        fragment.setChannelId(channelId);
        fragment.setChannels(suggestionTags);
        fragment.setSourceType(sourceType);
        fragment.setSourceId(sourceId);
        return fragment;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_choose_channel, container, false);
        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.channel_selection_recylcer_view);
        layoutManager = new WrapContentLinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Removed again in onDestroyView.
        recyclerView.addOnScrollListener(scrollListener);

        loaderView = (ImageView) rootView.findViewById(R.id.fetching_channels_loader);
        // The loader's background must be an AnimationDrawable for this cast to hold.
        loaderAnimation = (AnimationDrawable) loaderView.getBackground();

        searchBar = (EditText) rootView.findViewById(R.id.search_bar);
        searchBar.addTextChangedListener(searchWatcher);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, AppGlobals.application.getResources().getString(R.string.choose_channel));
        closeView = new ImageView(getActivity());
        // This id is what onClick matches to report a close.
        closeView.setId(R.id.close_view);
        closeView.setImageResource(R.drawable.close_blue_big);
        closeView.setScaleType(ImageView.ScaleType.CENTER);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, closeView);
        closeView.setOnClickListener(this);
        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // null check for actionbar
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        SignUpFlowManager.getInstance().setFlowType(ScreenNames.
                getScreenName(getClass().getSimpleName()));
        // Searches the current text on every resume; the loader shows until onResult hides it.
        performSearch(searchBar.getText().toString());
        recyclerView.setHasFixedSize(true);
        // The adapter is built in onAttach and attached again here on each resume, with this
        // fragment as its action listener.
        recyclerView.setAdapter(channelAdapter);
        if (channelAdapter != null) {
            channelAdapter.setListener(this);
        }
        trackContentViewOnce();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChannelSelectionListener) {
            channelSelectionListener = (ChannelSelectionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnChannelSelectionFragmentListener");
        }
        // A new adapter on each attach; onDestroy drops it.
        channelAdapter = new ChannelListAdapter();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_view:
                channelSelectionListener.onCloseClicked();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onDestroy() {
        closeView.setOnClickListener(null);
        if (channelAdapter != null) {
            channelAdapter = null;
        }
        if (channelSelectionListener != null) {
            channelSelectionListener = null;
        }
        super.onDestroy();
    }

    private void performSearch(String query) {
        // A new pager replaces the old one on each search, so loadNextPage from the scroll
        // listener continues the latest query.
        resultsFetcher = new SuggestionPager(this);
        resultsFetcher.setTags(channels);
        resultsFetcher.setMessageType(sourceType);
        resultsFetcher.setLocation(sourceId);
        resultsFetcher.search(query);
        loaderView.setVisibility(View.VISIBLE);
        loaderAnimation.start();
    }

    @Override
    public void onChatAction(long id, String userAction) {
        // userAction is ignored; any action on a row selects that channel.
        channelSelectionListener.onChannelSelected(id);
    }

    public void setChannels(JSONArray channels) {
        this.channels = channels;
    }

    @Override
    public void onResult(JSONObject response, int pageNo) {
        try {
            // The loader is hidden before parsing, so a malformed response, caught below, does not
            // leave it spinning.
            loaderView.setVisibility(View.GONE);
            loaderAnimation.stop();
            if (response != null && response.optBoolean("success")) {
                JSONObject responseData = response.getJSONObject("data");
                JSONObject metaData = responseData.getJSONObject("meta");
                String reference = metaData.getString("q");
                // An empty echoed query q switches the adapter to suggestion mode.
                channelAdapter.setSuggestionMode(TextUtils.isEmpty(reference));
                channelAdapter.setSearchQuery(reference);
                // check for isFirstPage
                if (metaData.getInt("is_first_page") == 1) {
                    selectedIds.clear();
                    channelAdapter.clear();
                    if (channelId > 0) {
                        selectedIds.add(channelId);
                        channelAdapter.addChatId(channelId);
                        channelAdapter.addJoinedChatId(channelId);
                    }
                }
                // result_type names the array under data that holds this page.
                String resultType = responseData.getString("result_type");
                JSONArray resultArray = responseData.getJSONArray(resultType);
                for(int i = 0 ; i < resultArray.length() ; i++) {
                    JSONObject chatEntity = resultArray.getJSONObject(i);
                    long chatId = chatEntity.getLong("e_id");
                    // For example, with channelId 7 and a first page of e_id values 7, 3, 3, 5,
                    // selectedIds ends as 7, 3, 5 and the adapter gets 7 as joined plus 3 and 5.
                    if (channelId != chatId && !selectedIds.contains(chatId)) {
                        selectedIds.add(chatId);
                        channelAdapter.addChatId(chatId);
                    }
                }
                channelAdapter.notifyDataSetChanged();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        int visibleCount, totalCount, firstVisibleItem;
        private int prefetchThreshold = 8;
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            visibleCount = recyclerView.getChildCount();
            totalCount = layoutManager.getItemCount();
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            // For example, 30 items with 10 on screen and the first visible at 12 gives 20 <= 20,
            // so the next page is requested; each further downward scroll inside that range
            // requests it again.
            if (dy > 0) {
                // Load the next page when scrolling down near the end of the list
                if ((totalCount - visibleCount) <= (firstVisibleItem + prefetchThreshold)) {
                    resultsFetcher.loadNextPage();
                    Log.i("ChooseChannelFragment", "Fetching older data");
                }
                // Any downward scroll also hides the keyboard.
                CommonUtils.hideKeyboard(getActivity());
            }
        }
   };

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    /**
     * Implemented by the host activity; onAttach enforces it.
     */
    public interface ChannelSelectionListener {
        void onCloseClicked();
        void onChannelSelected(long channelId);
    }

    /**
     * Read by GetResultsRunnable to check that the text has not changed since it was posted.
     */
    private String getSearchText() {
        return searchBar.getText().toString();
    }

    private TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit posts a new runnable holding the text at that moment. For example, typing
            // a then b within 500 ms posts runnables for a and ab; when the first one runs, the
            // box holds ab, so only the second searches.
            new Handler().postDelayed(createResultsRunnable(), 500);
        }
    };

    /**
     * Static, with a weak reference, so a pending post does not keep the fragment reachable; once
     * the fragment is collected, the search is skipped.
     */
    private static class GetResultsRunnable implements Runnable {

        WeakReference<ChooseChannelFragment> fragmentRef = null;
        String query = "";

        public ChooseChannelFragment getFragment() {
            return (null == fragmentRef) ? null : fragmentRef.get();
        }

        public void setFragment(ChooseChannelFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        public GetResultsRunnable(ChooseChannelFragment fragment, String query) {
            this.query = query;
            setFragment(fragment);
        }

        @Override
        public void run() {
            ChooseChannelFragment fragment = getFragment();
            // The comparison ignores case, so a runnable whose text differs from the box only in
            // case still searches.
            if (fragment != null && this.query.equalsIgnoreCase(fragment.getSearchText())) {
                fragment.performSearch(query);
            }
        }
    }

    private GetResultsRunnable createResultsRunnable() {
        return new GetResultsRunnable(this, getSearchText());
    }
}
