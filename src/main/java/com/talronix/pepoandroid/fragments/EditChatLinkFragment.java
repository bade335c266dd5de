/*
 * Lets the user pick a share-link suffix for a conversation and checks it with the server as they
 * type. The field always starts with a fixed base link, and a text watcher puts back the last
 * accepted text whenever that prefix is broken. The watcher also turns spaces into hyphens and
 * passes the part after the base to validateLink. Suffixes that pass the local pattern and length
 * check go to the validate-permalink endpoint, and its answer, if it still matches the field, sets
 * the status text, the check icon and the Done button. Done either posts the suffix to the server
 * before telling the host or hands it straight to the host, depending on isNew; every request is
 * tagged "permalink" so onDetach can cancel them.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.talronix.pepoandroid.customview.typeface.PepoEditText;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.Locale;

import org.json.JSONObject;

public class EditChatLinkFragment extends Fragment {

    private ChatLinkListener listener;
    private long conversationId;
    private ImageView backButton;
    private PepoEditText linkInput;
    private TextView linkStatusText;
    Toolbar toolbar;
    private TextView doneButton;
    /**
     * When true, submitting updates the link on the server; when false, the suffix goes straight
     * back to the host. It also decides whether the availability check sends the conversation id.
     */
    private boolean isNew = true;
    /**
     * Fixed prefix shown in the field; the user edits only the text after it.
     */
    private String baseLink;
    private String linkSuffix;
    private Activity activity;
    /**
     * Allows only lowercase letters, digits, underscores and hyphens, so uppercase letters or any
     * other symbol fail the match.
     */
    private final String linkPattern = "[a-z0-9_-]+";
    private Resources resources;
    private TextWatcher linkWatcher;
    /**
     * Last field text that began with baseLink, used to undo edits that break the prefix.
     */
    private String lastValidLink;
    private View rootView;

    public EditChatLinkFragment() {
    }

    /**
     * All four values are kept in the argument bundle as well as in the fields set here.
     */
    public static EditChatLinkFragment newInstance(long conversationId, String baseLink, String suffix, boolean isNewPermalink) {
        EditChatLinkFragment fragment = new EditChatLinkFragment();
        Bundle args = new Bundle();
        args.putLong("conversation_id", conversationId);
        args.putString("base_link", baseLink);
        args.putString("suffix", suffix);
        args.putBoolean("is_new", isNewPermalink);
        fragment.setArguments(args);
        // The fields are set directly so they can be used before onCreate. onCreate then reads
        // them again from the bundle, which the fragment keeps when it is re-created.
        fragment.conversationId = conversationId;
        fragment.baseLink = baseLink;
        fragment.linkSuffix = suffix;
        fragment.isNew = isNewPermalink;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Checking for base_link means a bundle without these values leaves the fields as they
        // are.
        if (args != null && args.containsKey("base_link")) {
            conversationId = args.getLong("conversation_id");
            baseLink = args.getString("base_link");
            linkSuffix = args.getString("suffix");
            isNew = args.getBoolean("is_new", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_chat_link, container, false);
        linkInput = (PepoEditText) rootView.findViewById(R.id.share_link);
        linkStatusText = (TextView) rootView.findViewById(R.id.share_link_available);
        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);

        rootView.findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // consume every touch on the root view
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();

        // The title is the part of the fragment's tag before the first underscore; a tag of
        // "Edit_link" gives "Edit".
        ToolbarHelper.setAppBarTitle(activity, toolbar, getTag().split("_")[0]);
        backButton = new ImageView(activity);
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping back only notifies the host through isPlaying; the fragment does not
                // remove itself.
                if (listener!= null) listener.isPlaying();
            }
        });

        ToolbarHelper.addBackButtonView(activity, toolbar, backButton);

        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Hides the action bar's own title, since the toolbar title was already set through
        // ToolbarHelper.
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);

        doneButton = new PepoTextView(activity);
        doneButton.setText(R.string.done);
        doneButton.setTextSize(20);
        doneButton.setTextColor(resources.getColor(R.color.color_30b3c5));
        // Done starts disabled and is enabled only by showAvailable, once the server reports the
        // current suffix as free.
        doneButton.setEnabled(false);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideKeyboardForView(activity, v);
                // Strips the base from the field text and submits what remains as the suffix.
                submitLink(linkInput.getText().toString().replace(baseLink, ""));
            }
        });

        ToolbarHelper.addEndView(activity, toolbar, doneButton);

        // lastValidLink is seeded before the watcher is added, so this first setText runs no
        // validation. The first later edit that breaks the prefix falls back to the base plus the
        // original suffix.
        lastValidLink = baseLink + linkSuffix;
        linkInput.setText(lastValidLink);

        // Allows up to 32 characters after the base; with a 20-character base the field is capped
        // at 52 characters.
        int lengthAllowed = baseLink.length() + 32;
        InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(lengthAllowed);
        linkInput.setFilters(new InputFilter[]{lengthFilter});

        // The green check is shown for the starting link before anything has been checked.
        linkInput.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.green_check), null);

        linkWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit that removes or changes the base prefix is undone by restoring
                // lastValidLink. That setText calls this watcher again, and the second pass takes
                // the else branch.
                if (!s.toString().startsWith(baseLink, 0)) {
                    SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(lastValidLink);
                    linkInput.setText(lastValidLink);
                } else {
                    // Replacing the whole Editable calls this watcher again from inside this call.
                    // The nested pass finds no spaces and validates the hyphenated text, and this
                    // call then carries on with it too; "my chat" after the base becomes
                    // "my-chat".
                    if (s.toString().contains(" ")) {
                        SpannableStringBuilder builder = new SpannableStringBuilder(s.toString().replace(" ", "-"));
                        s.replace(0, s.length(), builder);
                    }
                    lastValidLink = s.toString();
                    validateLink(s.toString().replace(baseLink, ""));
                }
            }
        };
        linkInput.addTextChangedListener(linkWatcher);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChatLinkListener) {
            listener = (ChatLinkListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Cancels any availability or update request still in flight, so their listeners do not
        // update views after detach.
        VolleyManager.getRequestQueue().cancelAll("permalink");
        listener = null;
        backButton.setOnClickListener(null);
        doneButton.setOnClickListener(null);
        linkInput.removeTextChangedListener(linkWatcher);
        linkWatcher = null;
        rootView.findViewById(R.id.root_view).setOnTouchListener(null);
        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }



    /**
     * Rejects suffixes that fail the pattern or have 4 or fewer characters, without calling the
     * server. For example, "ab-c" shows the error, while "ab-cd" is sent for an availability
     * check.
     */
    private void validateLink(String s) {
        if (!s.matches(linkPattern) || s.length() <= 4) {
            showError(resources.getString(R.string.invalid_chat_link));
        } else {
            checkAvailability(s);
        }
    }

    /**
     * Only whether conversation_id is sent depends on isNew. The request is a GET tagged
     * "permalink", and any exception while building it is printed and dropped.
     */
    private void checkAvailability(String permalink) {
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject params = new JSONObject();
            params.put("permalink", permalink);
            params.put("suppress_error", true);
            if (isNew) {
                params.put("conversation_id", conversationId);
            }
            ApiJsonRequest request = ApiJsonRequest.create(Request.Method.GET, "api/v1/conversation/validate-permalink", params, null, getValidateListener(), null);
            request.setTag("permalink");
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> getValidateListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    // On failure, the server's display_text under err becomes the status message
                    // and Done is disabled.
                    if (!success) {
                        // Fail case
                        Log.d(this.getClass().getName(), "validatePermalinkListener ERR: " + response);
                        showError(response.getJSONObject("err").optString("display_text"));
                    } else {
                        JSONObject data = response.getJSONObject("data");
                        if (data.has("is_available")) {
                            boolean is_available = data.getInt("is_available") == 1;
                            String permalink = data.getString("permalink");
                            if (is_available) {
                                // The answer is applied only if the returned permalink still
                                // equals the field's current suffix, ignoring case. Answers for
                                // text the user has since changed are dropped.
                                if (linkInput.getText().toString().replace(baseLink, "").equalsIgnoreCase(permalink)) {
                                    showAvailable(permalink);
                                }
                            } else if (linkInput.getText().toString().replace(baseLink, "").equalsIgnoreCase(permalink)) {
                                showUnavailable();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Green status text, the green check and an enabled Done button; this is the only place Done
     * is enabled.
     */
    private void showAvailable(String permalink) {
        linkStatusText.setTextColor(resources.getColor(R.color.color_a7d646));
        linkStatusText.setText(resources.getString(R.string.link_is_available, permalink));
        linkInput.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.green_check), null);
        doneButton.setEnabled(true);
        doneButton.setTextColor(resources.getColor(R.color.color_30b3c5));
    }

    /**
     * Red status text, the plain check icon and a disabled, dimmer Done button.
     */
    private void showError(String message) {
        linkStatusText.setTextColor(resources.getColor(R.color.pepo_red));
        linkStatusText.setText(message);
        linkInput.setCompoundDrawablesWithIntrinsicBounds(null, null, resources.getDrawable(R.drawable.check), null);
        doneButton.setEnabled(false);
        doneButton.setTextColor(resources.getColor(R.color.color_30b3c5_90));
    }

    /**
     * Used when the server reports the suffix as taken: clears the status text and icon and
     * disables Done.
     */
    private void showUnavailable() {
        linkStatusText.setTextColor(resources.getColor(R.color.color_a7d646));
        linkStatusText.setText("");
        linkInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        doneButton.setEnabled(false);
        doneButton.setTextColor(resources.getColor(R.color.color_30b3c5_90));
    }


    /**
     * Repeats the local pattern and length check, and shows a toast instead of the status text
     * when it fails.
     */
    private void submitLink(String s) {
        if (s.matches(linkPattern) && s.length() > 4) {
            if (isNew) {
                updatePermalink(s);
            } else {
                // With no server call, the host receives this fragment's baseLink and the suffix
                // as typed.
                if (listener != null ) listener.onPermalinkChosen(conversationId, baseLink, s, isNew);
            }
        } else {
            Toast.makeText(AppGlobals.mInstance, resources.getString(R.string.invalid_chat_link), Toast.LENGTH_SHORT).show();
        }
    }

    private void updatePermalink(String permalink) {
        try {
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject params = new JSONObject();
            params.put("permalink", permalink);
            params.put("suppress_error", true);
            // The conversation id goes into the path, and Locale.US keeps the formatting
            // independent of the device locale.
            String url = String.format(Locale.US, "api/v1/conversation/%s/update-permalink", conversationId);
            // Unlike checkAvailability, this builds the request with the constructor and uses
            // POST; it is still tagged so onDetach can cancel it.
            ApiJsonRequest request = new ApiJsonRequest(Request.Method.POST, url, params, null, getUpdateListener(), null);
            request.setTag("permalink");
            requestQueue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> getUpdateListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (!success) {
                        // Fail case
                        Log.d(this.getClass().getName(), "updatePermalinkListener ERR: " + response);
                        showError(response.getJSONObject("err").optString("display_text"));
                    } else {
                        JSONObject data = response.getJSONObject("data");
                        // The host is told only when update is true. It then receives url_prefix
                        // and permalink from the response rather than from the field text.
                        if (data.has("update")) {
                            boolean is_up = data.getBoolean("update");
                            String permalink = data.getString("permalink");
                            String base = data.getString("url_prefix");
                            if (is_up) {
                                // Success
                                if (listener != null) {
                                    listener.onPermalinkChosen(conversationId, base, permalink, isNew);
                                }
                            } else {
                                showError("Oops! Please try again.");
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Implemented by the host activity. isPlaying is called from the toolbar back view, and
     * onPermalinkChosen receives the chosen prefix and suffix.
     */
    public interface ChatLinkListener {
        void isPlaying();
        void onPermalinkChosen(long conversationId, String prefix, String permalink, boolean isNew);
    }
}
