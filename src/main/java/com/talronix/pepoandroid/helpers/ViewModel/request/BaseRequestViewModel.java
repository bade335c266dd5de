/*
 * Wraps one JSON API request for a weakly held paged list: it builds the call from an overridable
 * method, path and parameters, queues it, and routes the single reply into the parent. A reply is
 * handled at most once, as either a response or an error, and is ignored entirely once the parent
 * has been collected. A response is split into its data page, its error object and its success
 * flag, and items and the next-page payload reach the parent before any listener is told.
 * Listeners are found by checking which callback interfaces the parent's adapter listener
 * implements.
 */
package com.talronix.pepoandroid.helpers.ViewModel.request;

import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.ViewModel.PagedListViewModel;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseRequestViewModel implements Response.ErrorListener, Response.Listener<JSONObject> {

    /**
     * Weak, so the request does not keep the list alive; getParent returns null once the list is
     * gone.
     */
    private WeakReference<PagedListViewModel> parentRef = null;
    private ApiJsonRequest request;
    /**
     * Set by whichever of handleResponse or onErrorResponse runs first, after which the other is
     * ignored.
     */
    private boolean finished = false;

    public BaseRequestViewModel(PagedListViewModel parent) {
        this(parent, true);
    }

    public BaseRequestViewModel(PagedListViewModel parent, boolean doSubmit) {
        setParent(parent);
        if (doSubmit) {
            // Submitting from the constructor calls getPath and getParams, so overrides run before
            // subclass constructor bodies; the parent is set just before so that they can use it.
            submitRequest();
        }
    }

    public PagedListViewModel getParent() {
        return parentRef == null ? null : parentRef.get();
    }

    public void setParent(PagedListViewModel parent) {
        this.parentRef = new WeakReference<PagedListViewModel>(parent);
    }

    private void setRequest(ApiJsonRequest request) {
        this.request = request;
    }

    public boolean isFinished() {
        return finished;
    }

    public int getMethod() {
        return com.android.volley.Request.Method.GET;
    }

    public Response.Listener<JSONObject> getResponseCallback() {
        return this;
    }

    public Response.ErrorListener getErrorCallback() {
        return this;
    }

    /**
     * Builds a new request on each call, with this object as both the listener and the error
     * listener unless those getters are overridden.
     */
    public ApiJsonRequest buildRequest() {
        return ApiJsonRequest.create(this.getMethod(), this.getPath(), this.getParams(), null, this.getResponseCallback(), this.getErrorCallback());
    }

    public void submitRequest() {
        VolleyManager.getRequestQueue().add(buildRequest());
    }

    @Override
    public void onResponse(JSONObject response) {
        this.handleResponse(response);
    }

    public final void handleResponse(JSONObject jsonObject) {
        // If the parent is gone, finished stays false and nothing runs. Otherwise finished is set
        // before handling, so a later error for the same request is dropped.
        if (!isFinished() && getParent() != null) {
            finished = true;
            handleResponseData(jsonObject);
            onFinished();
        }
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        if (!isFinished() && getParent() != null) {
            finished = true;
            this.notifyError(error);
            onFinished();
        }
    }

    public void notifySuccess(JSONObject response) {
        ResultCallback listener = getResultCallback();
        if (listener != null)
            listener.onSuccess(response);
    }

    public void notifyFailure(JSONObject response) {
        ResultCallback listener = getResultCallback();
        if (listener != null)
            listener.onFailure(response);
    }

    public void notifyError(VolleyError error) {
        ResultCallback listener = getResultCallback();
        // Without a ResultCallback, the error goes to the shared default error listener instead.
        if (listener == null) {
            ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
        } else {
            listener.onError(error);
        }
    }

    /**
     * Order matters: data is parsed into the parent, err goes to onErrorData, and then success
     * decides the notification. A missing success flag counts as false, so a reply with data but
     * no flag still fills the list and then reports failure.
     */
    public void handleResponseData(JSONObject responseJson) {
        JSONObject responseData, errorData;
        boolean success;

        responseData = responseJson.optJSONObject("data");
        if (responseData != null) {
            handlePage(responseData);
        }

        errorData = responseJson.optJSONObject("err");
        if (errorData != null) {
            onErrorData(errorData);
        }

        success = responseJson.optBoolean("success");
        if (success) {
            notifySuccess(responseJson);
        } else {
            notifyFailure(responseJson);
        }

    }

    public void handlePage(JSONObject pageData) {
        JSONObject metaPayload, auxPayload;
        JSONArray itemsArray;

        // meta is handed to onMetaData here and passed again to parseItems, possibly as null; the
        // parent decides where the items and the next-page payload sit in pageData.
        metaPayload = pageData.optJSONObject("meta");
        if (metaPayload != null)
            onMetaData(metaPayload);

        itemsArray = getParent().getResultArray(pageData);
        if (itemsArray != null)
            parseItems(itemsArray, metaPayload);

        auxPayload = getParent().getNextPagePayload(pageData);
        if (auxPayload != null)
            handleAuxPayload(auxPayload);

    }

    /**
     * Called right before parseItems, so anything relating to the items that needs to happen before they are added to the parent
     * or their meta is added should happen here.
     */
    public void onMetaData(JSONObject metaPayload) {

    }

    public void handleAuxPayload(JSONObject auxPayload) {
        // Stores the next-page payload in the parent through setExtraParams.
        getParent().setExtraParams(auxPayload);
    }

    public List parseItems(JSONArray itemsArray, JSONObject metaPayload) {
        return getParent().parseItems(itemsArray, metaPayload);
    }

    /**
     * Handle error data if necessary.
     */
    public void onErrorData(JSONObject errorData) {

    }

    public void onFinished() {
        // Runs after the reply is handled, so CompletionCallback listeners hear about completion
        // after any success, failure or error callback.
        setRequest(null);

        CompletionCallback action = getActionCallback();
        if (action != null) {
            action.onComplete();
        }
    }

    public Listener getActiveListener() {
        PagedListViewModel parent = getParent();
        // The parent's adapter listener is looked up again on every call, so a listener swapped in
        // during a request receives the later callbacks.
        return parent == null ? null : parent.getAdapterListener();
    }

    public CompletionCallback getActionCallback() {
        Listener listener = getActiveListener();
        if (listener != null && listener instanceof CompletionCallback) {
            return (CompletionCallback) listener;
        } else {
            return null;
        }
    }

    public ResultCallback getResultCallback() {
        Listener listener = getActiveListener();
        if (listener != null && listener instanceof ResultCallback) {
            return (ResultCallback) listener;
        } else {
            return null;
        }
    }

    public interface Listener {
    }

    public interface CompletionCallback extends Listener {
        public void onComplete();
    }

    public interface ResultCallback extends Listener {
        public void onSuccess(JSONObject response);
        public void onFailure(JSONObject response);
        public void onError(VolleyError error);
    }

    public abstract String getPath();
    public abstract JSONObject getParams();

}
