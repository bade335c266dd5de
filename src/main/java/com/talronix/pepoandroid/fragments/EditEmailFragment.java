/*
 * A screen for adding an email address, confirming it and resending the verification mail. The
 * arguments give the starting email and verified flag. onCreate registers the fragment as all
 * three response listeners on its UserRequests. The confirm and resend clicks show the spinner and
 * send a request. The response handlers hide the spinner, then either copy the server's email and
 * verified flag and redraw through updateViews, or open an ApiError dialog. The three fields
 * email, isVerified and emailSent pick the state updateViews shows, and any edit in the text field
 * clears emailSent.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.production.R;

import org.json.JSONObject;

/**
 * The host activity must implement OnEditEmailFragmentInteractionListener, or onAttach throws.
 */
public class EditEmailFragment extends Fragment implements View.OnClickListener, UserRequests.AddEmailResendListener,
        UserRequests.AddEmailListener, UserRequests.VerifyEmailListener, InstallDialogBuilder.InstallDialogListener {
    private OnEditEmailFragmentInteractionListener listener;
    private UserRequests requester = new UserRequests();
    private String email;
    private boolean isVerified;

    private Toolbar toolbar;

    private TextView topMessage;

    private TextView bottomMessage;
    private ImageView backIcon;
    private EditText emailEditText;
    private Button confirmButton;
    private TextView resendEmailView;

    /**
     * Tells updateViews which of the two unverified states to show. It starts true when the
     * argument email is non-empty, becomes true after a successful add or resend, and returns to
     * false on every edit of the field.
     */
    private boolean emailSent;

    private TextView.OnEditorActionListener editorActionListener;

    private FrameLayout progressFrame;
    private ImageView progressBar;
    private AnimationDrawable progressAnimation;

    private InstallDialogBuilder errorPopup;

    public EditEmailFragment() {
        // Required empty public constructor
    }

    /**
     * The values are kept in the arguments Bundle, which Android restores when it recreates the
     * fragment, so onCreate reads them from there rather than from fields.
     */
    public static EditEmailFragment newInstance(String email, boolean isVerified) {
        EditEmailFragment fragment = new EditEmailFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putBoolean("is_verified", isVerified);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            email = getArguments().getString("email");
            isVerified = getArguments().getBoolean("is_verified");
            emailSent = !TextUtils.isEmpty(email);
        }

        // Registers before any request can be made, so every response is delivered to this
        // fragment's handlers.
        requester.setVerifyEmailListener(this);
        requester.setAddEmailListener(this);
        requester.setAddEmailResendListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_edit_email, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        topMessage =(TextView) rootView.findViewById(R.id.top_message_tv);
        bottomMessage =(TextView) rootView.findViewById(R.id.bottom_message_tv);
        emailEditText =(EditText) rootView.findViewById(R.id.email_et);
        confirmButton =(Button) rootView.findViewById(R.id.confirm_tv);
        confirmButton.setOnClickListener(this);

        resendEmailView = (TextView) rootView.findViewById(R.id.resend_email_tv);
        resendEmailView.setOnClickListener(this);

        editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action acts like a tap on confirm. Returning false leaves
                // the event unconsumed, so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    confirmButton.performClick();
                }
                return false;
            }
        };
        emailEditText.setOnEditorActionListener(editorActionListener);

        progressFrame = (FrameLayout)rootView.findViewById(R.id.progress_fl);
        progressBar =(ImageView)rootView.findViewById(R.id.progress_bar);
        // The progress_bar view's background must be an AnimationDrawable, or this cast throws.
        progressAnimation = (AnimationDrawable) progressBar.getBackground();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The back button is built in code and given the id R.id.back, so onClick's switch handles
        // it with the other views.
        backIcon = new ImageView(getActivity());
        backIcon.setId(R.id.back);
        backIcon.setImageResource(R.drawable.back_arrow_blue);
        backIcon.setBackgroundResource(android.R.color.transparent);
        backIcon.setScaleType(ImageView.ScaleType.CENTER);
        backIcon.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backIcon);

        // The title is the part of the fragment tag before the first underscore, for example tag
        // "Email_edit" gives "Email". The fragment must therefore be added with a non-null tag.
        String[] tag = getTag().split("_");
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, tag[0]);

        topMessage.setTypeface(TypefaceLoader.getTypeface(getActivity(), "fonts/SourceSansPro-Regular.ttf"), Typeface.ITALIC);
        bottomMessage.setTypeface(TypefaceLoader.getTypeface(getActivity(), "fonts/SourceSansPro-Regular.ttf"), Typeface.ITALIC);

        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume with a stored email, or on any resume while emailSent is true, fills
        // the field and asks the server for the current status. After a pause, "reloading" is
        // true, so only the emailSent case queries again.
        if ( (!getArguments().getBoolean("reloading") && !TextUtils.isEmpty(email)) || emailSent ) {
            // This runs before the watcher is attached below, so filling the field does not clear
            // emailSent.
            emailEditText.setText(email);
            setLoading(true);
            requester.verifyEmailStatus(email, true);
        }
        // The watcher is attached only while the fragment is resumed, and onPause removes it. This
        // keeps it from being added twice across pause and resume cycles.
        emailEditText.addTextChangedListener(emailTextWatcher);
    }

    @Override
    public void onPause() {
        super.onPause();
        emailEditText.removeTextChangedListener(emailTextWatcher);
        // Writes the flag into the arguments Bundle itself, so later resumes, even of a recreated
        // fragment, skip the first-time status query.
        getArguments().putBoolean("reloading", true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEditEmailFragmentInteractionListener) {
            listener = (OnEditEmailFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEditEmailFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Clears the listeners that point back at this fragment, so the views and the dialog stop
        // holding it after it is destroyed.
        if (backIcon != null) {
            backIcon.setOnClickListener(null);
        }
        if (confirmButton != null) {
            confirmButton.setOnClickListener(null);
        }
        if (emailEditText != null) {
            emailEditText.removeTextChangedListener(emailTextWatcher);
        }
        if (errorPopup != null) {
            errorPopup.setListener(null);
        }
        editorActionListener = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_tv: {
                CommonUtils.hideKeyboardForView(getActivity(), emailEditText);

                // Overwrites the email field with the typed text even when that text is empty. A
                // request is sent only for non-empty text, and a blank field does nothing.
                email = emailEditText.getText().toString();
                if (!TextUtils.isEmpty(email)) {
                    setLoading(true);
                    requester.addEmail(email,true);
                }

                break;
            }
            case R.id.back: {
                CommonUtils.hideKeyboardForView(getActivity(), emailEditText);
                // listener is null once the fragment is detached, so this check avoids a call on
                // null.
                if(listener != null) {
                    listener.onToolbarBackPressed();
                }
                break;
            }
            case R.id.resend_email_tv: {
                CommonUtils.hideKeyboardForView(getActivity(), emailEditText);
                email = emailEditText.getText().toString();
                if (!TextUtils.isEmpty(email)) {
                    setLoading(true);
                    requester.resendEmailVerification(email,true);
                }

                break;
            }
        }
    }

    @Override
    public void onVerifyEmailResponse(JSONObject response) {
        try {
            setLoading(false);
            if (response.getBoolean("success")) {
                JSONObject data = response.getJSONObject("data");
                email = data.getString("email");
                isVerified = data.optInt("is_verified") == 1;

                updateViews();
            } else {
                showErrorDialog(response);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateViews() {
        if (isVerified) {
            if(TextUtils.isEmpty(email) || email.equalsIgnoreCase(emailEditText.getText().toString())) {
                topMessage.setText(AppGlobals.appContext.getString(R.string.your_email_is_confirmed_text));
                confirmButton.setVisibility(View.GONE);
            }else {
                topMessage.setText(AppGlobals.appContext.getString(R.string.by_verifying_new_email_text));
                confirmButton.setVisibility(View.VISIBLE);
            }
            topMessage.setTextColor(ContextCompat.getColor(AppGlobals.appContext, R.color.color_9aaaaa));
            resendEmailView.setVisibility(View.GONE);
        } else {
            if (emailSent) {
                topMessage.setText(AppGlobals.appContext.getString(R.string.we_have_sent_email_text));
                topMessage.setTextColor(ContextCompat.getColor(AppGlobals.appContext, R.color.color_a7d646));
                confirmButton.setVisibility(View.GONE);
                resendEmailView.setVisibility(View.VISIBLE);
            } else {
                topMessage.setText(AppGlobals.appContext.getString(R.string.please_confirm_email_text));
                topMessage.setTextColor(ContextCompat.getColor(AppGlobals.appContext, R.color.color_9aaaaa));
                confirmButton.setVisibility(View.VISIBLE);
                resendEmailView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAddEmailResponse(JSONObject response) {
        handleEmailResponse(response);
    }

    /**
     * Keeps the popup in a field so onCancel can read its heading and onDestroy can clear its
     * listener. Only the action "email_already_associated_with_other_user" gets a second,
     * contact-us button.
     */
    private void showErrorDialog(JSONObject errorJSON){
        ApiError error = new ApiError(errorJSON);
        errorPopup = new InstallDialogBuilder(error.getDisplayHeading(), error.getDisplayText(), getActivity());
        errorPopup.setOkLabel(getActivity().getResources().getString(R.string.got_it));
        errorPopup.setListener(this);

        switch (error.getAction()) {
            case "email_already_associated_with_other_user":{
                errorPopup
                        .setCancelLabel(getActivity().getResources().getString(R.string.contact_us))
                        .setShowCancel(true)
                        .show();
                break;
            }
            default:{
                errorPopup.setShowCancel(false).show();
                break;
            }
        }
    }

    @Override
    public void onInstall(String packageName) {

    }

    /**
     * This button only appears in the contact-us case, so tapping it opens a support email whose
     * subject comes from the error heading.
     */
    @Override
    public void onCancel(String packageName) {
        CommonUtils.sendSupportEmail(getActivity(), errorPopup.getHeading());
    }

    @Override
    public void onBottomClick(String packageName) {

    }

    @Override
    public void onAddEmailResendResponse(JSONObject response) {
        handleEmailResponse(response);
    }

    /**
     * Shared by the add and resend responses. It works like onVerifyEmailResponse, but success
     * also sets emailSent, so an unverified address moves to the "sent" state with the resend
     * link.
     */
    private void handleEmailResponse(JSONObject response) {
        try {
            setLoading(false);
            if (response.getBoolean("success")) {
                emailSent = true;
                JSONObject data = response.getJSONObject("data");
                email = data.getString("email");
                isVerified = data.optInt("is_verified") == 1;

                updateViews();
            } else {
                showErrorDialog(response);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called with true just before each request and with false at the start of each response
     * handler, so the spinner covers the whole round trip.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            progressFrame.setVisibility(View.VISIBLE);
            progressAnimation.start();
        } else {
            progressFrame.setVisibility(View.GONE);
            progressAnimation.stop();
        }
    }

    private TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Any change, even deleting one character, drops the "sent" state, so an unverified
            // address shows the confirm button again for the new text.
            emailSent = false;
            updateViews();
        }
    };

    public interface OnEditEmailFragmentInteractionListener {
        void onToolbarBackPressed();
    }
}
