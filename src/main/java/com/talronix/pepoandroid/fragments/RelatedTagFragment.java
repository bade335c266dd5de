/*
 * Shows a horizontal, paged list of tags related to one tag. Pages are loaded through a FetchInfo
 * whose callbacks (getResult, onError, onSucessError) append results and end the loading state.
 * The FetchInfo is built in onResume from sortOrder and sourceType, which callers set through the
 * setters before the fragment resumes. The first resume clears the list and fetches the first
 * page. onPause then writes a flag into the arguments, so later resumes keep the loaded items.
 * Scrolling forward near the end fetches the next page, and a parent fragment may drive the
 * loading indicator and hear whether a page had results.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.helpers.adapters.RelatedTagAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.FetchInfo;
import com.talronix.pepoandroid.helpers.sqlite.models.FetchTagInfo;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

public class RelatedTagFragment extends TrackedBaseFragment implements FetchInfo.FetchInfoListener {
    /**
     * How close to the end of the list the user must scroll before the next page is requested; see
     * the check in onScrolled.
     */
    private int loadThreshold = 10;

    /**
     * Weak references keep this child from holding its parent fragment in memory. They start
     * empty, so get() returns null and the fragment falls back to its own spinner and reports
     * results to no one.
     */
    private WeakReference<ResultsListener> resultsListener = new WeakReference<>(null);
    private WeakReference<LoadingListener> loadingListener = new WeakReference<>(null);

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public interface ResultsListener {
        void onResultsChanged(boolean hasResults);
    }

    public interface LoadingListener {
        void onLoadStarted();
        void onLoadFinished();
    }

    private View rootView;
    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager layoutManager;
    private ImageView loadProgress;
    private AnimationDrawable progressAnimation;

    //Local tag id
    private int tagId = 0;

    private ArrayList<Object> items = new ArrayList<>();
    private RelatedTagAdapter adapter;
    private RecyclerView.OnScrollListener scrollListener;
    /**
     * Used as a key in the arguments bundle, not as a state value.
     */
    private String reloadKey = "reloading";

    /**
     * Blocks overlapping requests. fetchNextPage sets it, and each of the three fetch callbacks
     * clears it.
     */
    private boolean fetching = false;

    private String tagName;
    private String sortOrder = "";
    private String sourceType = "";
    private FetchInfo fetchInfo;

    public static RelatedTagFragment newInstance(String searchInput, int tagId) {
        RelatedTagFragment fragment = new RelatedTagFragment();
        Bundle args = new Bundle();
        args.putString("tag_name", searchInput);
        args.putInt("tag_id", tagId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            tagId = getArguments().getInt("tag_id");
            tagName = getArguments().getString("tag_name");
        }

        // The parent is checked for LoadingListener here and for ResultsListener in onAttach.
        if (getParentFragment() instanceof RelatedTagFragment.LoadingListener) {
            loadingListener = new WeakReference<>(((RelatedTagFragment.LoadingListener) getParentFragment()));
        }
    }

    /**
     * A live parent LoadingListener takes over the indicator and the local spinner is left alone;
     * otherwise the local progress image is shown or hidden and its animation started or stopped.
     */
    private void showLoading(boolean show) {
        if (show) {
            LoadingListener current = loadingListener.get();
            if (current != null) {
                current.onLoadStarted();
            } else {
                loadProgress.setVisibility(View.VISIBLE);
                progressAnimation.start();
            }
        } else {
            LoadingListener current = loadingListener.get();
            if (current != null) {
                current.onLoadFinished();
            } else {
                loadProgress.setVisibility(View.GONE);
                progressAnimation.stop();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_related_tag, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        loadProgress = (ImageView) rootView.findViewById(R.id.load_progress);
        // The cast requires the layout to give load_progress an AnimationDrawable background.
        progressAnimation = (AnimationDrawable) loadProgress.getBackground();
        adapter = new RelatedTagAdapter(items, null);
        recyclerView.setAdapter(adapter);
        // The adapter works over this fragment's items list, so getResult and clearItems only
        // change that list and then notify.
        adapter.setSelectedTagId(tagId);

        layoutManager = new WrapContentLinearLayoutManager(getActivity());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int visibleItemCount = recyclerView.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                // Fetches only when scrolling forward, when no fetch is running and when more
                // pages exist. For example, with 30 items, 5 children on screen and the first
                // visible at 15: 30 - 5 = 25 and 10 + 15 = 25, and 25 <= 25, so the next page
                // loads.
                boolean shouldFetchNext = (dy > 0 && !fetching && fetchInfo.isHasMore()
                        && (totalItemCount - visibleItemCount) <= (loadThreshold + firstVisibleItemPosition));
                if (shouldFetchNext) {
                    fetchNextPage();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        return rootView;
    }

    private void setupFetchInfo() {
        // Only "tag_age" builds a FetchTagInfo, with this fragment as listener and its supported
        // entities cleared. Other sort orders leave fetchInfo as it was, null on the first call,
        // and onResume then fetches nothing.
        switch (sortOrder) {
            case "tag_age":
                fetchInfo = new FetchTagInfo(tagId, tagName);
                fetchInfo.setmListener(this);
                fetchInfo.clearSupportedEntities();
                break;
        }

        switch (sourceType) {
            case "tags":
                // "tags" adds the tag entity only when a FetchInfo was built above.
                if (fetchInfo != null) {
                    fetchInfo.addTagEntity();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof ResultsListener) {
            resultsListener = new WeakReference<>((ResultsListener) getParentFragment());
        }
    }

    /**
     * Marks the fetch as running and shows loading before fetchData; the results arrive through
     * the FetchInfo callbacks.
     */
    public void fetchNextPage() {
        fetching = true;
        showLoading(true);
        fetchInfo.fetchData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is written only by onPause, so the first resume loads fresh data and later
        // resumes keep the list. getArguments() is non-null here when the fragment was made
        // through newInstance.
        if (!(getArguments().getBoolean(reloadKey))) {
            setupFetchInfo();
            Log.d(getClass().getName(), "Fetching data onResume::" + sourceType);
            if (fetchInfo != null && !fetching) {
                // Empties the list and drops the next-page payload before fetching again.
                clearItems();
                fetchNextPage();
            }
        } else {
            Log.d(getClass().getName(), "Reloading");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getArguments().putBoolean(reloadKey,true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        CommonUtils.releaseViewResources(rootView, true);
        // The scroll listener is removed, and the FetchInfo and adapter listeners are nulled, so
        // late callbacks no longer reach this fragment.
        recyclerView.removeOnScrollListener(scrollListener);
        scrollListener = null;
        if (fetchInfo != null) {
            fetchInfo.setmListener(null);
        }

        if (adapter != null) {
            adapter.setItemListener(null);
        }
    }

    /**
     * Both failure callbacks only end the loading state and leave the items untouched.
     */
    @Override
    public void onSucessError(JSONObject responseObject) {
        fetching = false;
        showLoading(false);
    }

    @Override
    public void onError(VolleyError error) {
        fetching = false;
        showLoading(false);
    }

    @Override
    public void getResult(ArrayList<Object> items, JSONObject responseObject) {
        fetching = false;
        showLoading(false);

        // The check is made per page, so an empty later page reports false to the parent even when
        // earlier pages added items.
        if (1 > items.size()) {
            // Has no results
            ResultsListener current = resultsListener.get();
            if (current != null) {
                current.onResultsChanged(false);
            }
        } else {
            ResultsListener current = resultsListener.get();
            if (current != null) {
                current.onResultsChanged(true);
            }
        }

        // New items are appended after the existing ones, never replacing them.
        for (int i = 0; i < items.size(); i++) {
            this.items.add(items.get(i));
        }
        adapter.notifyDataSetChanged();
    }
    /**
     * Needs fetchInfo to be built already, because its next-page payload is reset here.
     */
    public void clearItems() {
        items.clear();
        fetchInfo.setNextPagePayload(null);
        adapter.notifyDataSetChanged();
    }
}
