/*
 * Shows three chat visibility choices (public, private, secret) and marks the current one with a
 * check icon. How a tap behaves depends on origin. When origin is "chat_details_page", a tap only
 * opens a confirmation dialog. Confirming it (onInstall) stores the choice, updates the cached
 * conversation, posts the new visibility for chatId and, after a successful reply, broadcasts a
 * local change for that chat. From any other origin a tap records the choice and reports it
 * straight to the host activity, which must implement PrivacyListener. visibility, selectedIds,
 * offset, origin and chatId survive recreation through the saved state bundle.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own dialog listener, so the dialog built in showConfirmDialog calls back
 * onInstall with the visibility string it was given as payload.
 */
public class ChatPrivacyFragment extends Fragment implements InstallDialogBuilder.InstallDialogListener {
    private View rootView;
    private Activity activity;
    private Toolbar toolbar;

    /**
     * Holds "publicly", "privately" or "secretly". updateCheckboxes switches on it, and a switch
     * on a null String throws, so it must be set before onActivityCreated runs.
     */
    private String visibility;
    private RelativeLayout publicCell;
    private RelativeLayout privateCell;
    private RelativeLayout secretCell;

    /**
     * The host activity must implement these callbacks; onAttach enforces it.
     */
    public interface PrivacyListener {
        void onVisibilityChanged(String origin, String visibility);
        /**
         * Hands the host the current invite selection and its paging offset along with the chosen
         * visibility.
         */
        void onInviteClicked(String visibility, ArrayList<Long> selectedIds, int offset);
        void onPrivacyCloseRequested();
        void onSelectionCleared();
    }

    private PrivacyListener listener;

    private ImageView publicCheckbox;
    private ImageView privateCheckbox;
    private ImageView secretCheckbox;
    /**
     * origin chooses between the confirm-and-post flow and the report-only flow. chatId names the
     * conversation in the request path and in the broadcast.
     */
    private String origin;
    private long chatId;
    private InstallDialogBuilder confirmDialog;

    /**
     * Taken by reference from newInstance; the secret handler clears this list in place.
     */
    private ArrayList<Long> selectedIds;
    private int offset;

    /**
     * Gives the fragment an empty arguments bundle. The values from newInstance are plain fields
     * and outlive recreation only through onSaveInstanceState.
     */
    public ChatPrivacyFragment() {
        setArguments(new Bundle());
    }

    public static ChatPrivacyFragment newInstance(String visibility, ArrayList<Long> selectedIds, int offset) {
        ChatPrivacyFragment fragment = new ChatPrivacyFragment();
        fragment.visibility = visibility;
        fragment.selectedIds = selectedIds;
        fragment.offset = offset;
        return fragment;
    }

    /**
     * Must be called before onActivityCreated, because origin picks the click handlers there and
     * chatId is read later for the request and the broadcast.
     */
    public void setChatContext(String origin, long chatId) {
        this.origin = origin;
        this.chatId = chatId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bundle is present only when the fragment is recreated; on a fresh start the fields
        // keep what newInstance and setChatContext set.
        if (savedInstanceState != null) {
            visibility = savedInstanceState.getString("visibility");
            // getSerializable returns a Serializable, hence the unchecked cast back to the
            // ArrayList stored by onSaveInstanceState.
            selectedIds = (ArrayList<Long>) savedInstanceState.getSerializable("selectedIds");
            offset = savedInstanceState.getInt("offset");
            origin = savedInstanceState.getString("origin");
            chatId = savedInstanceState.getLong("chatId");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("visibility", visibility);
        outState.putSerializable("selectedIds", selectedIds);
        outState.putInt("offset", offset);
        outState.putString("origin", origin);
        outState.putLong("chatId", chatId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_select_chat_type, container, false);
        // Returning true consumes every touch on the root, so touches don't fall through to views
        // beneath this layout.
        rootView.findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Views are only looked up here; their click handlers are attached in onActivityCreated
        // once the activity is available.
        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        publicCell = (RelativeLayout) rootView.findViewById(R.id.public_type_cell);
        privateCell = (RelativeLayout) rootView.findViewById(R.id.private_type_cell);
        secretCell = (RelativeLayout) rootView.findViewById(R.id.secret_type_cell);
        publicCheckbox = (ImageView) rootView.findViewById(R.id.public_type_checkbox);
        privateCheckbox = (ImageView) rootView.findViewById(R.id.private_type_checkbox);
        secretCheckbox = (ImageView) rootView.findViewById(R.id.secret_type_checkbox);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();
        Resources res = activity.getResources();
        ToolbarHelper.setAppBarTitle(activity, toolbar, "Privacy");

        ImageView backButton = new ImageView(activity);
        backButton.setId(R.id.app_bar_back);
        backButton.setBackgroundResource(android.R.color.transparent);
        // The close button is square, with both sides set to AppGlobals.screenHeight.
        backButton.setLayoutParams(new ViewGroup.LayoutParams(AppGlobals.screenHeight, AppGlobals.screenHeight));
        backButton.setImageDrawable(res.getDrawable(R.drawable.close_blue_big));
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is left to the host through the listener.
                listener.onPrivacyCloseRequested();
            }
        });
        ToolbarHelper.addBackButtonView(activity, toolbar, backButton);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // getSupportActionBar may return null, so the default title is turned off only when an
        // action bar exists.
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Shows the starting visibility before any tap.
        updateCheckboxes();

        // In this branch a tap changes nothing by itself; the visibility is applied only when the
        // dialog calls onInstall.
        if (origin != null && origin.equalsIgnoreCase("chat_details_page")) {
            publicCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog("publicly");
                }
            });

            privateCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog("privately");
                }
            });

            secretCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog("secretly");
                }
            });
        } else {
            // From any other origin the choice takes effect at once, with no dialog and no server
            // call.
            publicCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    visibility = "publicly";
                    updateCheckboxes();
                    listener.onVisibilityChanged(origin, visibility);
                }
            });

            privateCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    visibility = "privately";
                    updateCheckboxes();
                    // The selection goes on unchanged; for example, 3 picked ids with offset 20
                    // reach the host as they are.
                    listener.onInviteClicked(visibility, selectedIds, offset);
                }
            });

            secretCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switching to secret from another visibility drops the earlier picks. For
                    // example, coming from private with 5 ids selected, the list is emptied,
                    // offset becomes 0 and the host gets an empty list. Tapping secret while
                    // already secret keeps the selection.
                    if (!visibility.equalsIgnoreCase("secretly")) {
                        selectedIds.clear();
                        offset = 0;
                        listener.onSelectionCleared();
                    }
                    visibility = "secretly";
                    updateCheckboxes();
                    listener.onInviteClicked(visibility, selectedIds, offset);
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, with the context's text as the message, so listener is non-null
        // while the fragment is attached.
        if (!(context instanceof PrivacyListener)) {
            throw new RuntimeException(context.toString());
        }
        listener = (PrivacyListener)context;
    }

    @Override
    public void onDetach() {
        listener = null;
        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The payload comes back as s; showConfirmDialog set it to the tapped visibility, so
     * confirming "privately" applies "privately".
     */
    @Override
    public void onInstall(String s) {
        applyVisibility(s);
    }

    @Override
    public void onCancel(String s) {

    }

    @Override
    public void onBottomClick(String s) {

    }

    /**
     * Resets all three icons to unchecked, then checks the one matching visibility. The switch
     * compares exactly, unlike the equalsIgnoreCase checks above, so a value matching no case
     * leaves all three unchecked.
     */
    private void updateCheckboxes() {
        publicCheckbox.setImageResource(R.drawable.blue_circle_checkbox);
        privateCheckbox.setImageResource(R.drawable.blue_circle_checkbox);
        secretCheckbox.setImageResource(R.drawable.blue_circle_checkbox);
        switch (visibility) {
            case "publicly":
                publicCheckbox.setImageResource(R.drawable.green_check);
                break;
            case "privately":
                privateCheckbox.setImageResource(R.drawable.green_check);
                break;
            case "secretly":
                secretCheckbox.setImageResource(R.drawable.green_check);
                break;
        }
    }

    /**
     * The title is switch_to formatted with the target's name. Public has its own body text, while
     * private and secret share switch_to_non_public_text. A value matching no case shows no
     * dialog.
     */
    private void showConfirmDialog(String visibilityType) {
        switch (visibilityType) {
            case "publicly":
                confirmDialog = new InstallDialogBuilder(AppGlobals.application.getResources().getString(R.string.switch_to, AppGlobals.application.getResources().getString(R.string.public_t)),
                        AppGlobals.application.getResources().getString(R.string.switch_to_public_text),
                        getActivity());
                confirmDialog.setListener(this);
                confirmDialog.setPayload(visibilityType);
                confirmDialog.show();

                break;
            case "privately":
                confirmDialog = new InstallDialogBuilder(AppGlobals.application.getResources().getString(R.string.switch_to, AppGlobals.application.getResources().getString(R.string.private_text)),
                        AppGlobals.application.getResources().getString(R.string.switch_to_non_public_text),
                        getActivity());
                confirmDialog.setListener(this);
                confirmDialog.setPayload(visibilityType);
                confirmDialog.show();
                break;
            case "secretly":
                confirmDialog = new InstallDialogBuilder(AppGlobals.application.getResources().getString(R.string.switch_to, AppGlobals.application.getResources().getString(R.string.secret_text)),
                        AppGlobals.application.getResources().getString(R.string.switch_to_non_public_text),
                        getActivity());
                confirmDialog.setListener(this);
                confirmDialog.setPayload(visibilityType);
                confirmDialog.show();
                break;
        }
    }

    private void applyVisibility(String targetVisibility) {
        // The field is set first so the request, the icons and the host callback all see the new
        // value. The icons update without waiting for the server's reply.
        visibility = targetVisibility;

        sendVisibilityUpdate();
        updateCheckboxes();
        listener.onVisibilityChanged(origin, visibility);
    }

    private void sendVisibilityUpdate() {
        try {
            // When the conversation is in the cache, it takes the new visibility before the
            // request is sent.
            ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(chatId);
            if (conversationData != null) {
                conversationData.setVisibility(visibility);
            }

            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject payload = new JSONObject();

            // The body carries only visibility, and chatId goes into the path; for example, chat
            // 42 posts to api/v1/conversation/42/update/visibility.
            payload.put("visibility", visibility);

            // Method 1 is POST
            ApiJsonRequest request = ApiJsonRequest.create(Request.Method.POST,
                    "api/v1/conversation/" + chatId + "/update/visibility",
                    payload,
                    null,
                    buildResponseListener(),
                    null);
            // Files the request in the queue under the tag "chat".
            request.setTag((Object) "chat");
            requestQueue.add(request);

        } catch (Exception e) {
            // Any failure while building or queuing the request is only printed.
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> buildResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {

                try {
                    // The reply must carry a boolean "success". When it is false, the "err" object
                    // is logged and its msg is toasted with the application context rather than
                    // the fragment's activity.
                    if (!object.getBoolean("success")) {
                        JSONObject error = object.getJSONObject("err");
                        Log.d(getClass().getName(), "Error in updateVisibility: " + error);

                        Toast.makeText(AppGlobals.application, error.optString("msg"), Toast.LENGTH_SHORT).show();
                    } else {
                        // The local broadcast goes out only after the server confirms the change.
                        broadcastVisibilityChange();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Sends a one-entry list whose data holds chat_id and visibility. Its intent-name is suffixed
     * with the chat id, for example chatLocalVisibilityChange_42, so only listeners for that chat
     * receive it.
     */
    private void broadcastVisibilityChange() {
        JSONObject broadcastData = new JSONObject();
        JSONArray intentDataList = new JSONArray();
        try {
            broadcastData.put("chat_id", chatId);
            broadcastData.put("visibility", visibility);

            JSONObject intentData = new JSONObject();
            intentData.put("data", broadcastData);
            intentData.put("intent-name", "chatLocalVisibilityChange_" + chatId);
            intentDataList.put(intentData);

            CommonUtils.broadcastIntents(intentDataList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
