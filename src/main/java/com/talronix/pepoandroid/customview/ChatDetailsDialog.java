/*
 * Shows a title-less popup describing one conversation, filled from the local conversation cache
 * and optionally refreshed with preview details from the server. showDialog inflates the layout,
 * starts the fetch when asked, then calls the subclass hook onDetailsLoaded at once with empty
 * defaults. The network response calls the same hook again with inviters, the lock flag and the
 * request-button state. Subclasses render by calling bindConversationDetails from that hook, so
 * one dialog's views can be bound twice. Context and listener are held through weak references,
 * and release() drops the listener and the fave handler's listener.
 */
package com.talronix.pepoandroid.customview;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.ConversationApi;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds and shows a dialog with the details of a {@link ConversationData}
 */
public abstract class ChatDetailsDialog {

    private long conversationId;
    /**
     * Held weakly, so this object does not keep the context alive; getContext returns null once it
     * is collected.
     */
    private WeakReference<Context> contextRef;
    /**
     * Also weak, so the caller must keep its own reference. getListener returns null when none was
     * set, after setListener(null), or once the listener is collected.
     */
    private WeakReference<ChatDetailsListener> listenerRef;
    /**
     * Replaced on every bind, so release() reaches only the handler from the latest bind.
     */
    private ConversationApi favoriteHandler;

    public interface ChatDetailsListener {
        void onOpenChat(long conversationId);
        void onDismissed();
    }

    public ChatDetailsListener getListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    public void setListener(ChatDetailsListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    private Context getContext() {
        return contextRef != null ? contextRef.get() : null;
    }

    public ChatDetailsDialog(Context context, long conversationId) {
        this.conversationId = conversationId;
        contextRef = new WeakReference<>(context);
    }

    /**
     * With fetchDetails true, the loader shows and the preview request is queued before the first
     * bind. The first hook call passes no inviters, a total of 0 and a lock flag of 1, so a
     * private chat shows the locked icon until a response says otherwise. Any dismissal, including
     * the fave click or a subclass button, notifies onDismissed. Returns the shown dialog so
     * subclasses can bind their own views.
     */
    public Dialog showDialog(boolean fetchDetails) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.chat_details_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final ImageView faveIcon = dialog.findViewById(R.id.fave_icon);
        final ImageView loader = dialog.findViewById(R.id.load_progress);
        ToolbarHelper.expandTouchArea(faveIcon, 20);

        if (fetchDetails) {
            loader.setVisibility(View.VISIBLE);
            fetchPreviewDetails(conversationId, dialog, loader);
        }

        onDetailsLoaded(conversationId, dialog, null, 0, 1, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ChatDetailsListener listener = getListener();
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
        dialog.show();

        return dialog;
    }

    private void fetchPreviewDetails(final long conversationId, final Dialog dialog, final ImageView loader) {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            // Locale.US keeps the formatted id in plain ASCII digits in the request path.
            ApiJsonRequest request = ApiJsonRequest.create(com.android.volley.Request.Method.GET,
                    String.format(Locale.US, "api/v1/conversation/%d/get-preview-details", conversationId),
                    new JSONObject(), null,
                createPreviewListener(conversationId, dialog, loader), null);
            request.setTag("Update chat dialog");

            // Add it to the queue.
            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.ResponseListener<JSONObject> createPreviewListener(final long conversationId, final Dialog dialog, final ImageView loader) {
        return new Response.ResponseListener<JSONObject>() {

            @Override
            public void onResponse(JSONObject object) {
                // Hidden on any response, before the success flag is checked, so a failed reply
                // also ends the spinner.
                loader.setVisibility(View.GONE);
                handlePreviewResponse(object, conversationId, dialog);
            }
        };
    }

    private void handlePreviewResponse(JSONObject object, long conversationId, Dialog dialog) {
        try {
            // The reply carries a success boolean; on failure err.msg is logged and the dialog
            // keeps what the first bind showed.
            if (!object.getBoolean("success")) {
                JSONObject err = object.getJSONObject("err");
                Log.d(getClass().getName(), err.getString("msg"));
                return;
            }
            JSONObject data = object.getJSONObject("data");
            // result_type names the key under data that holds the inviter array. optJSONArray
            // gives null if that key is absent or not an array, which the bind treats as no
            // inviters.
            JSONArray resultArray = data.optJSONArray(data.getString("result_type"));
            int totalInviters = data.optInt("total_inviters");
            // optInt falls back to 0 for a missing key, so a reply without is_locked shows a
            // private chat as unlocked; optString gives "" for a missing request_button_state.
            int isLockedPrivately = data.optInt("is_locked");
            String requestBtnState = data.optString("request_button_state");

            // Exceptions thrown by the subclass hook are also caught and printed here.
            onDetailsLoaded(conversationId, dialog, resultArray, totalInviters, isLockedPrivately, requestBtnState);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once synchronously from showDialog with a null array and null state, then again for
     * each successful preview response, so implementations must handle both.
     */
    public abstract void onDetailsLoaded(long conversationId, Dialog dialog, JSONArray resultArray, int totalInviters, int isLockedPrivately, String requestState);

    /**
     * Everything except inviters and the lock flag comes from the cached ConversationData for the
     * id, so the cache must hold that conversation. Each call replaces the fave handler and the
     * heart's click listener.
     */
    protected void bindConversationDetails(final long conversationId, final Dialog dialog, JSONArray resultArray, int totalInviters, int isLockedPrivately) {
        ImageView chatImage = dialog.findViewById(R.id.image);
        TextView title = dialog.findViewById(R.id.title);
        TextView description = dialog.findViewById(R.id.description);
        final ImageView faveIcon = dialog.findViewById(R.id.fave_icon);
        final TextView faveCount = dialog.findViewById(R.id.fave_count);
        TextView participantsCount = dialog.findViewById(R.id.participants_count);
        TextView viewCount = dialog.findViewById(R.id.view_count);
        TextView inviters = dialog.findViewById(R.id.inviters);
        TextView lockTV = dialog.findViewById(R.id.lock_icon);
        ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(conversationId);
        final ConversationPermission permission = conversationData.getPermission();
        final PostStats postStats = conversationData.getStatistics();
        favoriteHandler = new ConversationApi();

        final boolean isFaved = conversationData.isFavedByMe();
        // A one-element array so the anonymous click listener can change the state it captured.
        final boolean[] favedNow = {isFaved};

        if (isFaved) {
            faveIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.faved_heart_icon));
        } else {
            faveIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.fav_heart));
        }

        // Visibility is matched ignoring case; any other value leaves the lock label as the layout
        // defines it.
        if (conversationData.getVisibility().equalsIgnoreCase("publicly")) {
            lockTV.setText(ResourceHelper.getStringValue(R.string.public_t));
            lockTV.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.public_white_icon), null, null, null);
        } else if (conversationData.getVisibility().equalsIgnoreCase("privately")) {
            // 0 means unlocked; any other value, including the 1 passed before the response, shows
            // the lock icon.
            if (isLockedPrivately == 0) {
                lockTV.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.unlock_feed_icon), null, null, null);
            } else {
                lockTV.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.locked_icon), null, null, null);
            }
            lockTV.setText(ResourceHelper.getStringValue(R.string.private_t));
        } else if (conversationData.getVisibility().equalsIgnoreCase("secretly")) {
            lockTV.setText(ResourceHelper.getStringValue(R.string.secret));
            lockTV.setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.getDrawableValue(R.drawable.secret_chat_icon_white), null, null, null);
        }

        // Names up to three inviters from the array and counts the rest. For example,
        // totalInviters 5 with names Ann, Bob and Cy gives "Ann, Bob, Cy and 2 others invited you
        // to this chat."
        if (totalInviters > 0 && resultArray != null && resultArray.length() > 0) {
            try {

                Typeface chatTypeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Semibold.ttf");

                // Start and end offsets of each highlighted piece in the final string; an end of 0
                // means that piece was never set.
                int userOneIndex = 0, userOneEndIndex = 0, userTwoIndex = 0, userTwoEndIndex = 0, userThreeIndex = 0, userThreeEndIndex = 0;
                int otherNamesIndex = 0, othersIndexEnd = 0;
                String inviteString = "";
                for (int i = 0; i < resultArray.length() && i < 3; i++) {
                    JSONObject userObject = (JSONObject) resultArray.get(i);
                    String userName = userObject.getString("full_name");

                    // " and " goes before the name of the last inviter overall; earlier names are
                    // joined by commas. For example, two inviters Ann and Bob give "Ann and Bob",
                    // with Ann at 0–3 and Bob at 8–11.
                    if (i > 0 && i + 1 == totalInviters) {
                        inviteString += " and ";
                    } else if (i > 0) {
                        inviteString += ", ";
                    }
                    if (i == 0) {
                        userOneIndex = inviteString.length();
                        userOneEndIndex = userOneIndex + userName.length();
                    } else if (i == 1) {
                        userTwoIndex = inviteString.length();
                        userTwoEndIndex = userTwoIndex + userName.length();
                    } else if (i == 2) {
                        userThreeIndex = inviteString.length();
                        userThreeEndIndex = userThreeIndex + userName.length();
                    }

                    inviteString = inviteString + userName;
                }

                // The rest is the total minus the names in the array, for example 5 − 3 = 2, and
                // only those digits are highlighted.
                if (totalInviters - resultArray.length() > 0) {
                    String otherText = inviteString + " and ";
                    String otherCount = String.valueOf(totalInviters - resultArray.length());
                    otherNamesIndex = otherText.length();
                    othersIndexEnd = otherNamesIndex + otherCount.length();
                    inviteString = otherText + otherCount + " others";
                }
                inviteString += " invited you to this chat.";
                if (inviteString.length() > 0) {

                    SpannableString ss = new SpannableString(inviteString);
                    // The first name starts at offset 0, so only its end is checked. Later pieces
                    // test for a start above 0, which holds whenever they were set, because a
                    // separator comes before them.
                    if (userOneIndex >= 0 && userOneEndIndex > 0) {
                        // Each highlighted piece gets the accent colour and the semibold typeface
                        // loaded above.
                        ss.setSpan(new ForegroundColorSpan(ResourceHelper.getColorValue(R.color.color_30b3c5)), userOneIndex, userOneEndIndex, 0);
                        ss.setSpan(new CustomTypefaceSpan("", chatTypeface), userOneIndex, userOneEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if (userTwoIndex > 0 && userTwoEndIndex > 0) {
                        ss.setSpan(new ForegroundColorSpan(ResourceHelper.getColorValue(R.color.color_30b3c5)), userTwoIndex, userTwoEndIndex, 0);
                        ss.setSpan(new CustomTypefaceSpan("", chatTypeface), userTwoIndex, userTwoEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if (userThreeIndex > 0 && userThreeEndIndex > 0) {
                        ss.setSpan(new ForegroundColorSpan(ResourceHelper.getColorValue(R.color.color_30b3c5)), userThreeIndex, userThreeEndIndex, 0);
                        ss.setSpan(new CustomTypefaceSpan("", chatTypeface), userThreeIndex, userThreeEndIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    if (otherNamesIndex > 0 && othersIndexEnd > 0) {
                        ss.setSpan(new ForegroundColorSpan(ResourceHelper.getColorValue(R.color.color_30b3c5)), otherNamesIndex, othersIndexEnd, 0);
                        ss.setSpan(new CustomTypefaceSpan("", chatTypeface), otherNamesIndex, othersIndexEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    inviters.setText(ss);
                    inviters.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(getClass().getName(), "Faved Chat" + conversationData.isFavedByMe());
        ImageUtil.loadImageWithFallback(chatImage, conversationData.getImageUrl(), conversationData.getPepoCoverId(), true, null, 0, null, null);

        title.setText(conversationData.getTitle());
        String descText = conversationData.getDescription();

        // A null or empty description hides its view instead of leaving a blank line.
        if (descText == null || descText.equals("")) {
            description.setVisibility(View.GONE);
        } else {
            description.setText(descText);
            description.setVisibility(View.VISIBLE);
        }
        // With a count of 0, the fave count text stays as the layout defines it.
        if (postStats.getTotalFaves() > 0) {
            faveCount.setText(String.valueOf(postStats.getTotalFaves()));
        }
        participantsCount.setText(String.valueOf(postStats.getTotalParticipants()));
        viewCount.setText(String.valueOf(postStats.getTotalViews()));

        // Without fave permission the heart still shows but has no click listener.
        if (permission.canFave()) {
            faveIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // favedNow tracks the state after each click. Every click sends the opposite
                    // of that state and shows the cached count adjusted to match. Faving closes
                    // the dialog; unfaving keeps it open.
                    final boolean fav = !favedNow[0];
                    favedNow[0] = fav;
                    favoriteHandler.faveConversation(conversationId, fav);
                    // Removes the user's own fave as cached at bind time. For example, a cached
                    // total of 5 with isFaved true gives 4, so the count shows 5 after faving and
                    // 4 after unfaving, whatever the server later returns.
                    int othersFaves = postStats.getTotalFaves() - (isFaved ? 1 : 0);

                    if (fav) {
                        faveIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.faved_heart_icon));
                        faveCount.setText(String.valueOf(othersFaves + 1));
                        dialog.dismiss();
                    } else {
                        faveIcon.setImageDrawable(ResourceHelper.getDrawableValue(R.drawable.fav_heart));
                        faveCount.setText(String.valueOf(othersFaves));
                    }
                }
            });
        }
    }

    /**
     * After this, a dismissal notifies no one, and the latest fave handler no longer reports to a
     * listener.
     */
    public void release() {
        setListener(null);
        if (favoriteHandler != null) {
            favoriteHandler.setFaveListener(null);
        }
    }
}
