/*
 * Runs the request that fills a paged list's first page: it registers itself on the parent as the
 * first-page request, builds the call from the parent's source name and parameters, and replaces
 * the parent's items with the parsed result. Each outcome goes first to the base ResultCallback or
 * CompletionCallback and then to the ActionListener or ResponseListener forms declared here. On
 * finishing, it unregisters from the parent.
 */
package com.talronix.pepoandroid.helpers.ViewModel.request;

import com.talronix.pepoandroid.helpers.ViewModel.PagedListViewModel;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionViewModel extends BaseRequestViewModel {

    public ActionViewModel(PagedListViewModel parent) {
        super(parent);
        // When doSubmit is true, the base constructor has already queued the request before this
        // registration happens.
        register();
    }

    public ActionViewModel(PagedListViewModel parent, boolean executeTask) {
        super(parent, executeTask);
        register();
    }

    private void register() {
        getParent().setFirstPageRequest(this);
    }

    /**
     * Changes no state; it only returns the adapter listener when that listener is an
     * ActionListener.
     */
    public ActionListener consumeActionListener() {
        Listener listener = getActiveListener();
        if (listener != null && listener instanceof ActionListener) {
            return (ActionListener) listener;
        } else {
            return null;
        }
    }

    @Override
    public void onFinished() {
        super.onFinished();
        // Unregistration comes after the base CompletionCallback call and before this class's own
        // listener call, so a listener implementing both CompletionCallback and ActionListener has
        // onComplete called twice.
        getParent().setFirstPageRequest(null);

        ActionListener actionListener = consumeActionListener();
        if (actionListener != null) {
            actionListener.onComplete();
        }
    }

    public ResponseListener getResponseListener() {
        Listener listener = getActiveListener();
        if (listener != null && listener instanceof ResponseListener) {
            return (ResponseListener) listener;
        } else {
            return null;
        }
    }

    @Override
    public void notifySuccess(JSONObject response) {
        // The ResultCallback form is notified first, so a listener implementing both forms
        // receives both calls.
        super.notifySuccess(response);
        ResponseListener listener = getResponseListener();
        if (listener != null) {
            listener.onSuccess(response);
        }
    }

    @Override
    public void notifyFailure(JSONObject response) {
        super.notifyFailure(response);
        ResponseListener listener = getResponseListener();
        if (listener != null) {
            listener.onFailure(response);
        }
    }

    @Override
    public void notifyError(VolleyError error) {
        // With no ResultCallback, the base method also sends the error to the default error
        // listener, even when a ResponseListener handles it here.
        super.notifyError(error);
        ResponseListener listener = getResponseListener();
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public String getPath() {
        return getParent().getSourceName();
    }

    @Override
    public JSONObject getParams() {
        return getParent().buildRequestParams();
    }

    @Override
    public List parseItems(JSONArray itemsArray, JSONObject metaPayload) {
        List list = super.parseItems(itemsArray, metaPayload);
        // Replaces the parent's items instead of appending, which distinguishes this class from
        // ResponseViewModel.
        getParent().replaceItems(list);
        return list;
    }

    public interface ActionListener extends Listener {
        public void onComplete();
    }

    public interface ResponseListener extends Listener {
        public void onSuccess(JSONObject response);
        public void onFailure(JSONObject response);
        public void onError(VolleyError error);
    }

}
