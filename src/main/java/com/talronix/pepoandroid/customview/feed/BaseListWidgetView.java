/*
 * Abstract feed card that shows a horizontal, paginated RecyclerView of result entities under a
 * heading and sub-heading. Subclasses supply the widget data, the adapter and the tracking ids.
 * bindData registers this view as a listener on both, then shows either placeholder cards or the
 * current results. Data callbacks (results updated, item removed, no results) push id lists into
 * the adapter and toggle the root layout's visibility. A scroll listener holding a weak reference
 * back to the view asks the data for its next page once the last visible item comes within a page
 * size of the end.
 */
package com.talronix.pepoandroid.customview.feed;

import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.adapters.feed.widget.FeedWidgetAdapter;
import com.talronix.pepoandroid.helpers.analytics.events.ActionEvent.ActionData;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.feed.widget.BaseWidgetData;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class BaseListWidgetView extends FeedContentView implements FeedWidgetAdapter.FeedWidgetListener, BaseWidgetData.ResultsListener {
    /**
     * Log tag and switch shared with the nested classes; the verbose logging runs only when the
     * switch is true.
     */
    private static String logTag = "BELWid";
    private static boolean debugEnabled = false;


    /**
     * Horizontal layout manager created in initViews; it also carries the scroll position that
     * getRestoreStateData saves and bindData restores.
     */
    WrapContentLinearLayoutManager layoutManager;
    RelativeLayout rootLayout = null;
    TextView headingTextView = null;
    TextView subHeadingTextView = null;
    TextView actionTextView = null;
    RecyclerView recyclerView = null;
    /**
     * Ids shown while results are not yet available; initPlaceholderIds fills it with five unset
     * ids.
     */
    private ArrayList<Long> placeholderIds = new ArrayList<>();
    /**
     * Created lazily by getRvScrollChangeListener, so the instance added to the RecyclerView is
     * the same one onItemRemoved asks to check pagination.
     */
    PaginationScrollListener scrollListener = null;

    public BaseListWidgetView(Context context) {
        super(context);

        // Inflation happens in the constructor, so every child view and the layout manager exist
        // before any bind call.
        initViews();
    }

    @Override
    public void resetView() {
        // Detaches from the previously bound data so a reused view no longer receives its
        // callbacks; this is skipped when no entity id is set.
        if (getEntityId() != null) {
            BaseWidgetData uData = getData();
            if (null != uData)
                uData.removeListener(this);
        }
        SpannableStringBuilder blankStr = new SpannableStringBuilder("");
        setHeading(blankStr);
        setSubHeading(blankStr);
        // A reset widget stays hidden until new data shows placeholders or results.
        hide();
    }

    @Override
    protected TextView getHeadingTextView() {
        return headingTextView;
    }

    @Override
    protected TextView getSubHeadingTextView() {
        return subHeadingTextView;
    }

    protected void hide() {
        rootLayout.setVisibility(GONE);
    }

    protected void show(){
        rootLayout.setVisibility(VISIBLE);

    }

    @Override
    public void bindData(Object restoreStateData) {
        BaseWidgetData data = getData();
        FeedWidgetAdapter adapter = getAdapter();
        if (null != data) {
            data.addListener(this);

            // The listener and layout manager go to the adapter before it is attached to the
            // RecyclerView.
            adapter.setListener(this);
            adapter.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            ArrayList<Long> resultEntityIds = data.getResultEntityIds();
            adapter.setItemIds(resultEntityIds);
            Log.i("BELW", "populateView :: resultEntityIds.size() = " + resultEntityIds.size() + " for " + this.getClass().getSimpleName() + " this = " + this);

            // When the flag is false, placeholders fill the list and the results arrive later
            // through onResultsUpdated; otherwise any existing results are shown at once.
            if (!data.isLoading()) { // BaseWidgetData: "loading" is set once its results are known
                Log.i("BELW", "populateView :: waiting for callback! for " + this.getClass().getSimpleName() + " this = " + this);
                showPlaceholderCards();
            } else {
                if (data.getResultEntityIds().size() > 0) {
                    onResultsUpdated();
                }
                // Scroll position is restored only after the results are pushed, so the saved
                // state applies to the populated list; the state comes from getRestoreStateData.
                if (null != restoreStateData) {
                    Parcelable restoredState = (Parcelable) restoreStateData;
                    layoutManager.onRestoreInstanceState(restoredState);
                }
            }
        }
    }


    protected void showPlaceholderCards() {
        if (debugEnabled) {
            Log.d(logTag, "showPlaceHolderCards called for " + this.getClass().getSimpleName() + " this = " + this);
        }
        show();
        // The adapter receives five unset ids in place of real results.
        updateAdapterDataSet(this.placeholderIds);
    }

    @Override
    public void onResultsUpdated() {
        if (debugEnabled) {
            Log.d(logTag, "onResultsUpdated triggered! for " + this.getClass().getSimpleName() + " this = " + this);
        }
        show();
        updateAdapterDataSet(getData().getResultEntityIds());
    }


    /**
     * Replaces the adapter's ids and redraws every item; it serves both the placeholder list and
     * the real results.
     */
    protected void updateAdapterDataSet(ArrayList<Long> resultEntityIds) {
        if (debugEnabled) {
            Log.d(logTag, "updateAdapterDataSet resultEntityIds.size() = " + resultEntityIds.size());
        }

        FeedWidgetAdapter adapter = getAdapter();
        adapter.setItemIds(resultEntityIds);
        adapter.notifyDataSetChanged();
    }

    protected void initViews() {
        initPlaceholderIds();
        // With attachToRoot true the inflater returns this view itself, so rootLayout, hide and
        // show act on the whole widget.
        rootLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.base_list_widget, this, true);
        headingTextView = (TextView) rootLayout.findViewById(R.id.heading_text);
        subHeadingTextView = (TextView) rootLayout.findViewById(R.id.sub_heading_text);
        recyclerView = (RecyclerView) rootLayout.findViewById(R.id.widget_items_recycler_view);
        actionTextView = (TextView) rootLayout.findViewById(R.id.action_text);

        layoutManager = new WrapContentLinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setBackgroundColor(ResourceHelper.getColorValue(R.color.white));
        recyclerView.addOnScrollListener(getRvScrollChangeListener());


        // Hidden until bindData shows placeholders or results.
        hide();
    }

    /**
     * inflate with the default number of items u want to show.
     */
    protected void initPlaceholderIds() {
        placeholderIds = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            placeholderIds.add(FeedWidgetAdapter.unsetId);
        }
    }

    @Override
    public void onItemRemoved(Long resultId, int position) {
        if (debugEnabled) {
            Log.d(logTag, "onRemoveResultEntity called for resultId = " + resultId + " position = " + position);
        }
        FeedWidgetAdapter adapter = getAdapter();
        // Only the removed position is notified, not a full redraw.
        adapter.notifyItemRemoved(position);

        // in case we are near the end of the recycler-view
        getRvScrollChangeListener().checkPagination();
    }

    @Override
    public void onNoResults() {
        if (debugEnabled) {
            Log.d(logTag, "onNoMoreData :: for " + this.getClass().getSimpleName() + " this = " + this);
        }
        // With no results the whole widget is hidden, and the adapter is refreshed against
        // whatever ids it currently holds.
        hide();
        getAdapter().notifyDataSetChanged();
    }


    @Override
    public void onItemClicked(Long clickedEntityId) {
        track(getItemGoToAction(), getItemData(clickedEntityId), getItemViewId());
    }

    @Override
    public void onRemoveClicked(Long resultIdToRemove) {
        if (debugEnabled) {
            Log.d(logTag, "onRemoveButtonClicked called for resultId = " + resultIdToRemove);
        }
        // The item data for the tracking event is looked up by id after the result has been
        // removed from the widget data.
        getData().removeResult(resultIdToRemove);
        track("remove", getItemData(resultIdToRemove), getItemViewId());
    }

    public abstract BaseData getItemData(Long itemId);


    public TextView getActionText() {
        return actionTextView;
    }

    protected abstract FeedWidgetAdapter getAdapter();

    public void scrollToItem(Long entityId) {
        FeedWidgetAdapter adapter = getAdapter();
        // Scrolls to the position one past the item's index, so an item at index 3 targets
        // position 4; a missing item (negative index) does nothing.
        int position = adapter.indexOfItem(entityId);
        if (position >= 0) {
            position++;
            scrollToPosition(position);
        }
    }

    public void scrollToPosition(int position) {
        // Out-of-range positions are ignored; with 6 items, only positions 0 to 5 start a scroll.
        if (this.getAdapter().getItemCount() > position && position >= 0) {
            FastSmoothScroller smoothScroller = getSmoothScroller();
            smoothScroller.setTargetPosition(position);
            layoutManager.startSmoothScroll(smoothScroller);
        }
    }

    public FastSmoothScroller getSmoothScroller() {
        return new FastSmoothScroller(getContext());
    }

    @Override
    public Object getRestoreStateData() {
        if (null == layoutManager) {
            return null;
        } else {
            // Returns the layout manager's saved Parcelable state, which bindData later casts back
            // and restores.
            return layoutManager.onSaveInstanceState();
        }
    }


    @Override
    public boolean isRemovable() {
        BaseWidgetData data = getData();
        if (null != data) {
            return data.isRemovable();
        } else {
            return false;
        }
    }


    protected static class FastSmoothScroller extends LinearSmoothScroller {
        // snaps the target item to the start
        @Override
        protected int getHorizontalSnapPreference() {
            return SNAP_TO_START;
        }

        // caps the scroll time at 200
        @Override
        protected int calculateTimeForScrolling(int dx) {
            int superTime = super.calculateTimeForScrolling(dx);
            if (debugEnabled) {
                Log.d(logTag, "superTime =  " + superTime);
            }
            // Time is in milliseconds, so a long scroll that the base class would spread over 600
            // ms finishes in 200.
            return Math.min(200, superTime);
        }

        public FastSmoothScroller(Context context) {
            super(context);
        }
    }


    /**
     * Reached through PaginationScrollListener.triggerPagination when the list nears its end; it
     * requests the next page from the widget data.
     */
    protected void onReachingEndOfList() {
        if (debugEnabled) {
            Log.d(logTag, "onReachingEndOfList triggered!");
        }

        BaseWidgetData data = getData();
        data.fetchNextPage();
    }

    public int getPaginationBufferCount() {
        BaseWidgetData data = getData();
        // The buffer equals the data's page size, or 10 when no data is bound; a page size of 20
        // starts paging once 20 or fewer items remain past the last visible one.
        return null == data ? 10 : data.getPageSize();
    }

    public PaginationScrollListener getRvScrollChangeListener() {
        if (null == scrollListener) {
            scrollListener = new PaginationScrollListener(this);
        }
        return scrollListener;
    }

    public void setRvScrollChangeListener(PaginationScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void track(String eventName, ActionData actionData) {
        super.track(eventName, actionData);
    }

    public abstract String getItemGoToAction();

    @Override
    protected abstract BaseWidgetData getData();

    public abstract String getItemViewId();


    protected static class PaginationScrollListener extends RecyclerView.OnScrollListener {
        /**
         * The reference is weak, so the registered listener does not keep the widget reachable;
         * once the widget is collected, getOwner returns null and every check becomes a no-op.
         */
        WeakReference<BaseListWidgetView> owner = null;

        public PaginationScrollListener(BaseListWidgetView owner) {
            super();
            this.setOwner(owner);
        }

        public BaseListWidgetView getOwner() {
            return null == owner ? null : owner.get();
        }

        public void setOwner(BaseListWidgetView owner) {
            this.owner = (new WeakReference<>(owner));
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Pagination is checked only when a scroll starts settling (a fling or a programmatic
            // smooth scroll); the idle and dragging states do nothing here.
            switch (newState) {
                case RecyclerView.SCROLL_STATE_IDLE:
                    break;
                case RecyclerView.SCROLL_STATE_DRAGGING:
                    break;
                case RecyclerView.SCROLL_STATE_SETTLING:
                    this.checkPagination();
                    break;
            }
        }

        public void checkPagination() {
            BaseListWidgetView owner = getOwner();
            if ((null != owner) && isNearEnd(owner.recyclerView)) {
                triggerPagination();
            }
        }

        protected boolean isNearEnd(RecyclerView recyclerView) {
            BaseListWidgetView owner = getOwner();
            boolean nearEnd = false;
            if (null == owner) {
                // nothing to do!
            } else {
                int totalItemCount = recyclerView.getAdapter().getItemCount();
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // Counting the remaining items needs findLastVisibleItemPosition, which only
                // LinearLayoutManager offers; any other manager logs an error and never paginates.
                if (!(layoutManager instanceof LinearLayoutManager)) {
                    Log.e(logTag, "layoutManager is not an instanceof LinearLayoutManager!");
                    nearEnd = false;
                } else {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    // remaining items after scroll
                    int remaingItems = totalItemCount - linearLayoutManager.findLastVisibleItemPosition();
                    nearEnd = remaingItems <= owner.getPaginationBufferCount();
                }
            }
            return nearEnd;
        }

        protected void triggerPagination() {
            BaseListWidgetView owner = getOwner();
            if (null != owner) {
                owner.onReachingEndOfList();
            }
        }
    }
}
