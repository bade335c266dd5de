/*
 * Sends conversation-level actions to the backend: join, leave, favourite, hide or unhide in the
 * personalized feed, report abuse, and look up permissions. Each action is a JSON POST or GET
 * queued on the shared Volley request queue from VolleyManager. Every request carries a response
 * listener that parses the JSON reply and passes the outcome to a listener the caller registered.
 * Callers register the join, leave, fave and permission listeners through setters before starting
 * the matching call. The instance keeps them only as weak references, so a listener that nothing
 * else holds may be collected and its result dropped without notice. Favourite results are also
 * sent to the rest of the app as a broadcast intent.
 */
package com.talronix.pepoandroid.helpers.chat;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConversationApi {

    /**
     * Posts to api/v1/conversation/{id}/join and adds a "ref" field only when ref is non-empty.
     * The JoinListener is read when the response arrives, not when the request starts, so
     * whichever listener is registered at that moment receives the result. No error listener is
     * given, so a network failure notifies nobody. Any exception while building or queueing the
     * request is printed and swallowed.
     */
    public void joinConversation(final long conversationId, String ref) {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            Response.Listener clockTimeResponseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JoinListener message = getMessage();
                        // When "success" is false, reading "err" throws JSONException if that key
                        // is absent. The catch below then prints it, and the listener call is
                        // skipped.
                        if (!response.getBoolean("success")) {
                            response.getJSONObject("err");
                            if (message != null) {
                                message.onJoinResult(false, conversationId);
                            }
                        } else {
                            // Runs only for successful joins, and before the listener is told.
                            CommonUtils.postJoinedChat(conversationId);
                            if (message != null) {
                                message.onJoinResult(true, conversationId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };

            JSONObject requestObject = new JSONObject();
            if (!TextUtils.isEmpty(ref)) {
                requestObject.put("ref", ref);
            }
            // Locale.US keeps the id in ASCII digits whatever the device locale is. For example,
            // id 42 gives "api/v1/conversation/42/join".
            String url = String.format(Locale.US, "api/v1/conversation/%d/join", conversationId);
            ApiJsonRequest postRequest = new ApiJsonRequest(Request.Method.POST, url, requestObject,
                    null, clockTimeResponseListener, null);
            postRequest.setTag("joinChat");
            queue.add(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface JoinListener {
        void onJoinResult(boolean isSuccess, long conversationId);
    }

    /**
     * Held weakly so this object does not keep the registering screen alive. Each setJoinListener
     * call replaces it.
     */
    private WeakReference<JoinListener> joinListener;

    /**
     * Returns the registered JoinListener, or null when none was set or it has been
     * garbage-collected. Every join response goes through this check.
     */
    public JoinListener getMessage() {
        return joinListener != null ? joinListener.get() : null;
    }
    public LeaveListener getListener() {
        return leaveListener != null ? leaveListener.get() : null;
    }
    public FaveListener getCallback() {
        return faveListener != null ? faveListener.get() : null;
    }
    /**
     * Returns the registered PermissionsListener, or null when none was set or it has been
     * collected. The fetchPermissions response handler reads its listener through this method.
     */
    public PermissionsListener updateReadCount(){
        return permissionsListener != null ? permissionsListener.get() : null;
    }
    /**
     * Each setter replaces the previous reference. Only the last registered listener of each kind
     * receives results, including results of requests started earlier.
     */
    public void setJoinListener(JoinListener listener) {
        joinListener = new WeakReference<JoinListener>(listener);
    }


    public void setLeaveListener(LeaveListener listener) {
        leaveListener = new WeakReference<LeaveListener>(listener);
    }


    public void setFaveListener(FaveListener listener) {
        faveListener = new WeakReference<FaveListener>(listener);
    }


    public void setPermissionsListener(PermissionsListener listener) {
        permissionsListener = new WeakReference<PermissionsListener>(listener);
    }

    public interface LeaveListener {
        void onLeaveResult(JSONObject response, long conversationId);
    }

    private WeakReference<LeaveListener> leaveListener;

    /**
     * Posts to api/v1/conversation/{id}/leave with an optional "ref". Unlike join, the raw
     * response goes to the LeaveListener unparsed, so the listener decides what success means. No
     * error listener is given.
     */
    public void leaveConversation(final long conversationId, String ref) {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            Response.Listener leaveConversationResponseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    LeaveListener listener = getListener();
                    if (listener != null) {
                        listener.onLeaveResult(response, conversationId);
                    }
                }
            };

            JSONObject requestObject = new JSONObject();
            if (!TextUtils.isEmpty(ref)) {
                requestObject.put("ref", ref);
            }
            String url = String.format(Locale.US, "api/v1/conversation/%d/leave", conversationId);
            ApiJsonRequest postRequest = new ApiJsonRequest(Request.Method.POST, url, requestObject,
                    null, leaveConversationResponseListener, null);
            postRequest.setTag("leaveChat");
            queue.add(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public interface FaveListener {
        void onFaveResult(long conversationId, boolean fav);
    }

    private WeakReference<FaveListener> faveListener;

    /**
     * Posts "starred" as the string "1" or "0" to api/v1/conversation/{id}/fave.
     */
    public void faveConversation(final long conversationId, final boolean fave) {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            Response.Listener markFaveResponseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The FaveListener is told the requested state as soon as any response
                    // arrives, before success is checked. It therefore receives that value even
                    // when the server reports failure.
                    FaveListener callback = getCallback();
                    if (callback != null) {
                        callback.onFaveResult(conversationId, fave);
                    }
                    if(response.optBoolean("success", false)){
                        // Only a successful favourite, not an unfavourite, shows the dialog on the
                        // current activity, with the big heart icon and the favourite popup text.
                        if (fave) {
                            DialogHelper.showEditSettingsDialog(AppGlobals.application.getCurrentActivity(), conversationId,
                                    ResourceHelper.getDrawableValue(R.drawable.faved_heart_icon_big), ResourceHelper.getStringValue(R.string.faved_popup_text));
                        }
                    }
                    // Runs for every response; updateFaveStats itself does nothing with failed
                    // ones.
                    updateFaveStats(response, conversationId, fave);
                }
            };

            JSONObject requestObject = new JSONObject();
            requestObject.put("starred", fave ? "1" : "0");

            String url = String.format(Locale.US, "api/v1/conversation/%d/fave", conversationId);
            ApiJsonRequest postRequest = new ApiJsonRequest(Request.Method.POST, url, requestObject,
                    null, markFaveResponseListener, null);
            postRequest.setTag("faveConversation");
            queue.add(postRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public interface HideListener {
        void onHideResult(String type, long id, long conv_id, boolean hide);
    }

    /**
     * Kept apart from the setter-based listeners. Each hideConversation call replaces it, so a
     * reply to an earlier call reports to the latest listener.
     */
    private WeakReference<HideListener> hideListener;

    /**
     * Posts {"conversation_id": conv_id, "preference": "hide" or "unhide"} to the
     * personalized-feed settings endpoint. The listener always receives the state the item should
     * end up in: the requested hide on success, and !hide on an unsuccessful reply, a network
     * error or a JSON build failure, so callers can undo an early UI change. For example,
     * hide=true with a reply of {"success":false} calls onHideResult(type, id, conv_id, false).
     * type and id are only passed back to the listener and are never sent.
     */
    public void hideConversation(final String type, final long id, final long conv_id, final boolean hide, HideListener hideListener) {
        this.hideListener = new WeakReference<HideListener>(hideListener);
        RequestQueue queue = VolleyManager.getRequestQueue();
        JSONObject massageTypes = new JSONObject();
        try {
            massageTypes.put("conversation_id", conv_id);
            if (hide) {
                massageTypes.put("preference", "hide");
            } else {
                massageTypes.put("preference", "unhide");
            }
            Log.d("MessageApi", "Message hide :" + hide + " :: url = api/v1/user/personalized-feed-settings/update/conversation");
            ApiJsonRequest verificationRequest = new ApiJsonRequest(Request.Method.POST,
                    "api/v1/user/personalized-feed-settings/update/conversation",
                    massageTypes, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // optBoolean returns false when "success" is missing or not a boolean,
                            // so such replies count as failures.
                            if (!response.optBoolean("success")) {
                                HideListener current = ConversationApi.this.hideListener.get();
                                if (current != null) {
                                    current.onHideResult(type, id, conv_id, !hide);
                                }
                            } else {
                                HideListener current = ConversationApi.this.hideListener.get();
                                if (current != null) {
                                    current.onHideResult(type, id, conv_id, hide);
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    HideListener current = ConversationApi.this.hideListener.get();
                    if (current != null) {
                        current.onHideResult(type, id, conv_id, !hide);
                    }
                }
            });
            queue.add(verificationRequest);
        } catch (JSONException e) {
            HideListener current = ConversationApi.this.hideListener.get();
            if (current != null) {
                current.onHideResult(type, id, conv_id, !hide);
            }
            e.printStackTrace();
        }
    }


    /**
     * On success it reads data.conversation_stats.{conversationId}.total_faves; for conversation
     * 42 the key is "42". It then broadcasts one "fave_status_update" intent whose data holds the
     * id, the fave state and that count as a string. A missing key throws JSONException, which is
     * printed, and no broadcast is sent.
     */
    private void updateFaveStats(JSONObject response, long conversationId, boolean fave) {
        try {
            // A failed reply sends no broadcast; reading "err" has no other effect than possibly
            // throwing.
            if (!response.getBoolean("success")) {
                response.getJSONObject("err");
            } else {
                JSONObject dataObject = response.getJSONObject("data");
                JSONObject convStats = dataObject.getJSONObject("conversation_stats");
                JSONObject convSubStats = convStats.getJSONObject(String.valueOf(conversationId));
                String totalFavePoints = convSubStats.getString("total_faves");
                try {
                    JSONArray arr = new JSONArray();

                    JSONObject objStats = new JSONObject();
                    JSONObject obj = new JSONObject();
                    obj.put("conversation_id", conversationId);
                    obj.put("fave_status", fave);
                    obj.put("fave_count", totalFavePoints);

                    objStats.put("data", obj);
                    objStats.put("intent-name", "fave_status_update");

                    arr.put(objStats);

                    CommonUtils.broadcastIntents(arr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts {"conversation_id": id} to api/v1/report-abuse/conversation. The only feedback is the
     * toast from the report listener on success; no error listener is given.
     */
    public void reportConversation(final long conversationId) {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            JSONObject reportMassage = new JSONObject();
            reportMassage.put("conversation_id", conversationId);
            ApiJsonRequest reportUserRequest = new ApiJsonRequest(Request.Method.POST,
                    "api/v1/report-abuse/conversation", reportMassage, null, createReportResponseListener(), null);
            reportUserRequest.setTag("profilePage");
            queue.add(reportUserRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the same thank-you toast for the "unhandled" and "auto_approved" statuses, compared
     * case-insensitively. Any other status, a failed reply or a missing field shows nothing, and
     * exceptions are printed.
     */
    private Response.Listener<JSONObject> createReportResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (!response.getBoolean("success")) {
                        response.getJSONObject("err");
                    } else {
                        JSONObject dataObject = response.getJSONObject("data");
                        String status = dataObject.getString("status");
                        if (status.equalsIgnoreCase("unhandled")) {
                            CommonUtils.showSuccessToast("Thank you for Reporting. It is being reviewed.", Toast.LENGTH_SHORT);
                        } else if (status.equalsIgnoreCase("auto_approved")) {
                            CommonUtils.showSuccessToast("Thank you for Reporting. It is being reviewed.", Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

    }

    public interface PermissionsListener {
        void onPermissionsResult(boolean isAllowed, long conversationId);
    }

    private WeakReference<PermissionsListener> permissionsListener;

    /**
     * Skips the request when the conversation is cached and inactive; a conversation that is not
     * cached is still queried. A conversationId of zero or less is left out of the request. On
     * success the listener receives the server's "selected_conversation_id" (0 when absent), not
     * the id asked for. For example, asking for 0 and getting
     * {"data":{"selected_conversation_id":42}} reports (true, 42). On failure it reports (false,
     * conversationId).
     */
    public void fetchPermissions(final long conversationId) {
        try {
            ConversationData conversationData = CachedEntityGetter.getInstance().getNullableConversationData(conversationId);
            if(conversationData == null || !conversationData.isInactive()) {
                RequestQueue queue = VolleyManager.getRequestQueue();
                Response.Listener fetchPermissionsResponseListener = new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            PermissionsListener listener = updateReadCount();
                            if (!response.getBoolean("success")) {
                                response.getJSONObject("err");
                                if (listener != null) {
                                    listener.onPermissionsResult(false, conversationId);
                                }
                            } else {
                                JSONObject dataJson = response.getJSONObject("data");
                                long selectedConversationId = dataJson.optLong("selected_conversation_id", 0);
                                if (listener != null) {
                                    listener.onPermissionsResult(true, selectedConversationId);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                };

                JSONObject requestObject = new JSONObject();
                if(conversationId > 0){
                    requestObject.put("conversation_id", conversationId);
                }
                String url = String.format(Locale.US, "api/v1/conversation/get-permissions");
                ApiJsonRequest postRequest = ApiJsonRequest.create(Request.Method.GET, url, requestObject,
                        null, fetchPermissionsResponseListener, null);
                postRequest.setTag("conversationPermissions");
                queue.add(postRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
