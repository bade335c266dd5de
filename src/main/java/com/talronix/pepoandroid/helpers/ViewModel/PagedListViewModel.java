/*
 * Holds the shared state of a paged list: the items from the subclass's getItems, the base request
 * params, extra params used as the down-page cursor, and the current first-page and down-page
 * request objects. loadFirstPage and loadDownPage create an ActionViewModel or ResponseViewModel
 * bound to this object, and refuse to while the matching request field is non-null. Those fields
 * change only through their public setters. appendItems and replaceItems merge new items without
 * duplicates and tell the adapter listener to refresh.
 */
package com.talronix.pepoandroid.helpers.ViewModel;

import android.util.Log;

import com.talronix.pepoandroid.helpers.ViewModel.request.ActionViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.request.BaseRequestViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.request.JsonMerger;
import com.talronix.pepoandroid.helpers.ViewModel.request.ResponseViewModel;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PagedListViewModel {
    private static boolean isInitialized = false;
    private static String logTag = "BSDVM";

    /**
     * Note the crossed names: listener holds the AdapterListener set by setAdapterListener, while
     * adapterListener holds the BaseRequestViewModel.Listener set by setBaseRequestListener; both
     * are weak and read back as null once collected.
     */
    private WeakReference<PagedListViewModel.AdapterListener> listener      = null;
    private WeakReference<BaseRequestViewModel.Listener>      adapterListener = null;

    /**
     * Base params start as an empty object; extraParams starts null, which hasExtraParams treats
     * as no down page.
     */
    private JSONObject requestParams  = new JSONObject();
    private JSONObject extraParams    = null;

    private ActionViewModel firstPageRequest = null;
    private ResponseViewModel downPageRequest = null;
    private boolean canLoadMore = true;
    private boolean isLoading = false;

    /**
     * Passes params directly to a new ActionViewModel's handleResponse; unlike loadFirstPage, it
     * neither checks nor sets firstPageRequest, and canLoadMore is cleared first.
     */
    public void loadPageWithExtras(JSONObject params){
        ActionViewModel actionViewModel = new ActionViewModel(this, false);
        setCanLoadMore(false);
        actionViewModel.handleResponse(params);
    }

    public PagedListViewModel.AdapterListener getListener() {
        return listener == null ? null : listener.get();
    }

    public void setAdapterListener(PagedListViewModel.AdapterListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    public BaseRequestViewModel.Listener getAdapterListener() {
        return adapterListener == null ? null : adapterListener.get();
    }

    public void setBaseRequestListener(BaseRequestViewModel.Listener listener) {
        this.adapterListener = new WeakReference<>(listener);
    }

    public String getSourceName() {
        return getCacheName();
    }

    public String getListName() {
        return getCacheName();
    }

    public void setRequestParams(JSONObject requestParams){
        this.requestParams = requestParams;
    }

    public JSONObject getRequestParams() {
        return requestParams;
    }

    /**
     * The two builders differ only in whether the extra params are passed to JsonMerger.merge with
     * the base params.
     */
    public JSONObject buildRequestParams() {
        return JsonMerger.merge(getRequestParams(), null);
    }

    public JSONObject buildRequestParamsWithExtras() {
        return JsonMerger.merge(getRequestParams(), getExtraParams());
    }

    // Extra params
    public JSONObject getExtraParams() {
        return extraParams;
    }

    public void setExtraParams(JSONObject extraParams) {
        this.extraParams = extraParams;
    }

    /**
     * True only when extra params exist and have at least one key, so an empty object also means
     * no down page.
     */
    public boolean hasExtraParams() {
        JSONObject jsonObject = getExtraParams();

        if ( jsonObject != null ) {
            if ( jsonObject.keys().hasNext() ) {
                return jsonObject.keys().hasNext();
            }
        }

        return false;
    }

    // List manipulation
    public abstract List getItems();

    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    /**
     * appendItems already notifies the adapter; afterwards an empty replacement marks the list as
     * loading and a non-empty one clears that flag.
     */
    public void replaceItems(List list) {
        getItems().clear();
        appendItems(list);

        if ( list.size() < 1 ) {
            setLoading(true);
        } else {
            setLoading(false);
        }
    }

    /**
     * Duplicates are detected with contains, so equality follows the items' equals; an item
     * repeated within the new list is added once, and the adapter is notified even when nothing
     * was added.
     */
    public void appendItems(List list) {
        List myList = getItems();

        for (Object entity : list) {
            if (!myList.contains(entity)) {
                myList.add(entity);
            }
        }

        PagedListViewModel.AdapterListener listener = getListener();
        if ( listener != null ) {
            listener.notifyDataSetChanged();
        }
    }

    // Parsers
    public String getResultType(JSONObject response) {
        return response.optString("result_type");
    }

    /**
     * Reads the array named by result_type, e.g. {"result_type":"users","users":[...]} gives that
     * array; a missing type or key gives null.
     */
    public JSONArray getResultArray(JSONObject response) {
        String resultType = getResultType(response);
        return resultType != null ? response.optJSONArray(resultType) : null;
    }

    public abstract String getCacheName();
    public abstract List parseItems(JSONArray activityArray, JSONObject dataObj);

    public JSONObject getNextPagePayload(JSONObject response) {
        return response.optJSONObject("next_page_payload");
    }

    // Request managers
    public ActionViewModel getFirstPageRequest() {
        return firstPageRequest;
    }

    public void setFirstPageRequest(ActionViewModel firstPageRequest) {
        this.firstPageRequest = firstPageRequest;
    }

    public ResponseViewModel getDownPageRequest() {
        return downPageRequest;
    }

    public void setDownPageRequest(ResponseViewModel downPageRequest) {
        this.downPageRequest = downPageRequest;
    }

    /**
     * This method does not store the request it creates, so the in-progress guard only holds once
     * setFirstPageRequest has been called.
     */
    public void loadFirstPage() {
        if ( getFirstPageRequest() != null ) {
            Log.d(logTag, " First page request already in progress");
        } else {
            setCanLoadMore(false);

            // Start the first page request
            new ActionViewModel(this);
        }
    }

    public void loadDownPage() {
        // Checks run in order: no cursor, then a first page in progress, then a down page in
        // progress; only when all three pass is a ResponseViewModel created, and it is not stored
        // here either.
        if ( !hasExtraParams() ) {
            // No next page
            Log.d(logTag, "Downpage is not available");
        } else if ( getFirstPageRequest() != null ) {
            // First page loading is in progress
            Log.d(logTag, "First page request already in progress");
        } else if ( getDownPageRequest() != null ) {
            // Down page loading  is in progress
            Log.d(logTag, "Down page request already in progress");
        } else {
            // Make request
            new ResponseViewModel(this);
        }
    }

    public boolean canLoadMoreValue() {
        return canLoadMore;
    }

    public void setCanLoadMore(boolean canLoadMore) {
        this.canLoadMore = canLoadMore;
    }

    public boolean isLoadingValue() {
        return isLoading;
    }

    protected void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }

    public interface AdapterListener {
        void notifyDataSetChanged();
    }
}
