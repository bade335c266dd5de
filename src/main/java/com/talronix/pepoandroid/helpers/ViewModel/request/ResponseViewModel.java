/*
 * Runs the request for the next page of a paged list: it registers itself on the parent as the
 * down-page request, asks with the parent's list name and its parameters including extras, and
 * appends the parsed items. Callbacks reach the base ResultCallback or CompletionCallback first,
 * then the ActionListener or ResponseListener forms declared here.
 */
package com.talronix.pepoandroid.helpers.ViewModel.request;

import com.talronix.pepoandroid.helpers.ViewModel.PagedListViewModel;
import com.android.volley.VolleyError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseViewModel extends BaseRequestViewModel {

    public ResponseViewModel(PagedListViewModel parent) {
        super(parent);
        // The base constructor has already queued the request by the time this registration
        // happens.
        register();
    }

    private void register() {
        getParent().setDownPageRequest(this);
    }

    public ActionListener consumeActionListener() {
        // Calling this also clears the parent's down-page request, which onFinished does after the
        // base completion callback.
        getParent().setDownPageRequest(null);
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
        // When there is no ResultCallback, the base method has already sent the error to the
        // default error listener.
        super.notifyError(error);
        ResponseListener listener = getResponseListener();
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public String getPath() {
        return getParent().getListName();
    }

    @Override
    public JSONObject getParams() {
        return getParent().buildRequestParamsWithExtras();
    }

    @Override
    public List parseItems(JSONArray itemsArray, JSONObject metaPayload) {
        List list = super.parseItems(itemsArray, metaPayload);
        // Appends, so earlier pages stay in the parent's list.
        getParent().appendItems(list);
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
