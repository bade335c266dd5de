/*
 * Runs the screen where the user types a numeric code sent to their phone, sends it to the server
 * for checking, and can ask for the code to be resent by SMS or by voice call. newInstance stores
 * the phone details in the arguments. onCreateView builds the views and a text watcher that
 * submits on its own once the code reaches otpLength digits. onActivityCreated sets up the toolbar
 * and starts the first countdown. Submits and resends go through the inner OtpRequest, which
 * builds a JSON body with the phone number in several formats, queues a POST and reacts in its
 * listeners by updating the progress bar, the resend control and the host listener. The fields
 * retryCount, timerFinishCount and voiceCallUsed are shared by the countdown and the resend
 * responses, and together they decide what the resend, contact-us and Facebook views show.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.login.LoginResult;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.FullScreenLoader;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ContactImporter;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper.FacebookListener;
import com.talronix.pepoandroid.helpers.ProfileEditor.ProfileEditListener;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.CurrentUserParser;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import org.json.JSONObject;

/**
 * Screen where the user types the code sent to their phone. The same screen serves sign-up and
 * login. After each countdown, resend becomes available. It switches from SMS to a voice call
 * after AppGlobals.smsRetryCount resends, and it offers contact-us and Facebook options once enough
 * countdowns have expired.
 */
public class OtpFragment extends TrackedBaseFragment implements View.OnClickListener, ProfileEditListener, FacebookListener {

    /**
     * Overlay that showLoading adds to rootView and hideLoading removes. It is null whenever no
     * overlay is shown, so hideLoading can run again without effect.
     */
    private FullScreenLoader loadingView;
    private RelativeLayout rootView;
    /**
     * Set in onActivityCreated. The countdown's onFinish reads it, so no countdown may start
     * before that point.
     */
    private Resources resources;
    private EditText otpField;
    private ProgressBar progressBar;
    /**
     * This class only ever sets contactUsView and fbView to VISIBLE. It does so when enough
     * countdowns have expired, in onFinish and in onActivityCreated.
     */
    private TextView contactUsView, viaSmsView, resendView, fbView;
    private String countryName, phoneNumber;
    /**
     * The country calling code without a plus sign. Together with phoneNumber it is shown and sent
     * as "+dialCode phoneNumber".
     */
    private int dialCode;
    private View fragmentView;
    /**
     * This one value both triggers auto-submit in the text watcher and is the exact length
     * isValidOtp requires, so changing it changes both.
     */
    private int otpLength = 4;
    private ImageView backButton;
    /**
     * Only one countdown is kept. startCountdown cancels this timer before replacing it, and
     * onDetach cancels it.
     */
    private CountDownTimer timer;
    /**
     * Set in onAttach and cleared in onDetach, so every callback that uses it checks for null
     * first.
     */
    private OtpFragmentListener listener;
    private TextWatcher otpWatcher;
    /**
     * Picks the wording of the Facebook and contact-us texts. The Facebook referrer keys are
     * instead chosen from SignUpFlowManager's current step.
     */
    private boolean isSignUp;
    /**
     * Created in onCreateView only when fbEnabled holds, and stays null otherwise.
     */
    private FacebookConnectHelper fbConnectHelper;

    /**
     * Used by the framework when it recreates the fragment. In that case the values come back from
     * the arguments in onCreate, not from newInstance.
     */
    public OtpFragment() {

    }

    /**
     * The values are stored in fields and in an arguments bundle, from which onCreate restores them
     * when the fragment is recreated. Callers must use this factory.
     */
    public static OtpFragment newInstance(
            String countryName,
            String phoneNumber,
            int dialCode,
            boolean isSignUp) {
        OtpFragment fragment = new OtpFragment();
        fragment.countryName = countryName;
        fragment.phoneNumber = phoneNumber;
        fragment.dialCode = dialCode;
        fragment.isSignUp = isSignUp;
        // These keys must match the ones onCreate reads.
        Bundle args = new Bundle();
        args.putString("countryName", countryName);
        args.putString("phoneNumber", phoneNumber);
        args.putInt("dialCode", dialCode);
        args.putBoolean("isSignUp", isSignUp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            countryName = args.getString("countryName");
            phoneNumber = args.getString("phoneNumber");
            dialCode = args.getInt("dialCode");
            isSignUp = args.getBoolean("isSignUp");
            // newInstance never writes "fbEnabled", so the value defaults to true unless
            // setFbEnabled stored false.
            fbEnabled = args.getBoolean("fbEnabled", true);
        }
    }

    /**
     * retryCount counts successful resends and picks SMS or call. timerFinishCount counts expired
     * countdowns and gates the contact-us and Facebook views. voiceCallUsed marks that a call was
     * requested, and from then on the countdown hides the resend control.
     */
    private int retryCount = 0;
    private int timerFinishCount = 0;
    private boolean voiceCallUsed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragmentView = inflater.inflate(R.layout.fragment_otp, container, false);
        rootView = (RelativeLayout)fragmentView.findViewById(R.id.root_view);
        // Returning true consumes every touch that reaches the root layout, so touches do not pass
        // through to whatever lies behind this screen.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        otpField = (EditText)fragmentView.findViewById(R.id.otp);
        contactUsLayout = (LinearLayout) fragmentView.findViewById(R.id.contact_us_ll);
        contactUsView = (TextView)fragmentView.findViewById(R.id.contact_us);
        contactUsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tracking sits in its own try, so a JSON failure is only printed and the
                    // email still opens.
                    JSONObject trackingData = buildTrackingParams();
                    trackingData.put("action", "contact_us");
                    trackingData.put("dial_code", dialCode);
                    AnalyticsTracker.trackEvent("pepo_fe_event", trackingData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The body joins "+", dialCode and phoneNumber with no separator between code and
                // number.
                CommonUtils.sendEmail(getActivity(), "support@app.example", "No Lumo Activation Code", "Hi.\n\nFor my phone number +"+dialCode+ phoneNumber + " I did not receive a Lumo activation code.\n\nThanks!");
            }
        });
        fbView = (TextView)fragmentView.findViewById(R.id.fb_tv);
        if(isSignUp){
            fbView.setText(AppGlobals.application.getString(R.string.sign_up_with_fb_instead));

            // The span runs from the first place the contact-us string appears up to the end.
            // Because that string is appended last, after a space, this normally makes only the
            // trailing contact-us words bold. The span sets a bold typeface, not a colour.
            String mainText = AppGlobals.application.getString(R.string.still_having_issues_signing_up) + " " + AppGlobals.application.getString(R.string.contact_us);
            SpannableString sb = new SpannableString(mainText);
            CustomTypefaceSpan blueSpan = new CustomTypefaceSpan("", TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Bold.ttf"));
            sb.setSpan(blueSpan, mainText.indexOf(AppGlobals.application.getString(R.string.contact_us)), mainText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            contactUsView.setText(sb);
        }else{
            fbView.setText(AppGlobals.application.getString(R.string.login_with_fb_instead));
            String mainText = AppGlobals.application.getString(R.string.still_having_issues_logging_in) + " " + AppGlobals.application.getString(R.string.contact_us);
            SpannableString sb = new SpannableString(mainText);
            CustomTypefaceSpan blueSpan = new CustomTypefaceSpan("",TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Bold.ttf"));
            sb.setSpan(blueSpan, mainText.indexOf(AppGlobals.application.getString(R.string.contact_us)), mainText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            contactUsView.setText(sb);
        }

        fbView.setOnClickListener(this);
        viaSmsView = (TextView)fragmentView.findViewById(R.id.via_sms);
        // onActivityCreated highlights exactly "+dialCode phoneNumber" inside this text, so the
        // two strings must stay formatted the same way.
        viaSmsView.setText(AppGlobals.application.getString(R.string.via_sms, "+" + dialCode + " " + phoneNumber));
        progressBar = (ProgressBar)fragmentView.findViewById(R.id.otp_progress);
        resendView = (TextView)fragmentView.findViewById(R.id.resend);

        otpField.setRawInputType(Configuration.KEYBOARD_12KEY);
        // setInputType runs after setRawInputType, so the number class is what the field ends up
        // reporting.
        otpField.setInputType(InputType.TYPE_CLASS_NUMBER);
        otpWatcher = new TextWatcher() {
            // Records whether the latest edit looked like a deletion, so that shrinking the text
            // to otpLength does not auto-submit.
            int lastKeyCode;
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // count 0 is a pure removal. before == count + 1 is a replacement that is one
                // character shorter. Both count as a delete. Example: going from "12345" to "1234"
                // by backspace gives count 0, so there is no submit. Typing the fourth digit gives
                // before 0 and count 1, so lastKeyCode is -1.
                if(count==0 || (before==count+1)){
                    lastKeyCode = KeyEvent.KEYCODE_DEL;
                }else{
                    lastKeyCode = -1;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example with otpLength 4: typing "1","2","3","4" reaches length 4 with no
                // delete, so validateAndSubmitOtp runs once. Pasting "12" leaves the length at 2,
                // so nothing happens.
                if(editable.length()==otpLength && lastKeyCode!=KeyEvent.KEYCODE_DEL){
                    // we need to submit
                    validateAndSubmitOtp();
                }
            }
        };
        otpField.addTextChangedListener(otpWatcher);
        // Resend stays disabled until the first countdown finishes.
        resendView.setEnabled(false);
        if(fbEnabled) {
            fbConnectHelper = new FacebookConnectHelper();
            fbConnectHelper.setListener(this);
            // The step is compared case-insensitively with "Sign up". intentName and refName are
            // later sent as "intent" and "ref", but only when fbEnabled holds, which is the same
            // condition that sets them here.
            if ("Sign up".equalsIgnoreCase(SignUpFlowManager.getInstance().getCurrentStep())) {
                fbConnectKey = "signUpWith.fbConnect";
                intentName = "signup";
                refName =   "signUpWith.phoneNo";
            } else {
                fbConnectKey = "loginWith.fbConnect";
                intentName = "login";
                refName =   "loginWith.phoneNo";
            }

            fbConnectHelper.setReferrer(fbConnectKey);
            // The tracking data is built once here and handed to the helper for its own events.
            JSONObject trackingParms = buildTrackingParams();
            fbConnectHelper.setTrackingData(trackingParms);
        }
        return fragmentView;
    }

    /**
     * Cancels any running countdown, then counts down refreshIntervalSec seconds with a tick each
     * second. It is called from onActivityCreated and after each successful resend. Example: with
     * refreshIntervalSec 30 the timer lasts 30000 ms, updates the label about once a second, then
     * runs onFinish.
     */
    private void startCountdown() {
        if (null != timer) {
            timer.cancel();
        }
        timer = new CountDownTimer(AppGlobals.refreshIntervalSec * 1000, 1000) {

            @Override
            public void onTick(long l) {
                // Applied on every tick so the control stays disabled and light for the whole
                // countdown.
                resendView.setEnabled(false);
                resendView.setTypeface(TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Light.ttf"));
                // There are three states. Before smsRetryCount resends, the countdown is shown for SMS.
                // After that, it is shown only while AppGlobals.isVoiceCallEnabled holds and no voice call
                // was requested. Otherwise resend is hidden, and nothing in this class makes it
                // visible again.
                if (retryCount < AppGlobals.smsRetryCount) {
                    resendView.setText(" ("+ DateUtils.formatCountdown(l) + " )");
                } else if (AppGlobals.isVoiceCallEnabled && !voiceCallUsed) {
                    resendView.setText(" ("+ DateUtils.formatCountdown(l) + " )");
                } else {
                    resendView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                // Incremented before the checks below. With contactUsMinRetries 2, contact-us
                // appears when the second countdown ends.
                timerFinishCount++;
                resendView.setEnabled(true);
                resendView.setTypeface(TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Bold.ttf"));
                // Same three states as onTick, but this sets the label for the next tap. Example
                // with smsRetryCount 2: after 0 or 1 successful resends the label offers SMS.
                // After 2 it offers a call if voice calls are enabled and no call was requested
                // yet. Otherwise the control is hidden.
                if (retryCount < AppGlobals.smsRetryCount) {
                    resendView.setText(resources.getString(R.string.resend_sms));
                } else if (AppGlobals.isVoiceCallEnabled && !voiceCallUsed) {
                    resendView.setText(resources.getString(R.string.callme));
                } else {
                    resendView.setVisibility(View.GONE);
                }
                if(timerFinishCount >= AppGlobals.contactUsMinRetries){
                    contactUsView.setVisibility(View.VISIBLE);
                }
                // A failureCount of 0 or less never shows the Facebook option. With failureCount 3
                // it appears when the third countdown ends.
                if(fbEnabled==true && AppGlobals.failureCount >0 && timerFinishCount >= AppGlobals.failureCount){
                    fbView.setVisibility(View.VISIBLE);
                }
            }
        }.start();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must come before startCountdown below, because the countdown's onFinish reads resources.
        resources = getActivity().getResources();
        otpField.requestFocus();
        CommonUtils.highlightText(viaSmsView,viaSmsView.getText().toString(),"+"+dialCode+" "+phoneNumber,resources.getColor(R.color.color_219cae));
        // MULTIPLY tints the indeterminate spinner drawable with the same colour used for the
        // highlighted number.
        progressBar.getIndeterminateDrawable().setColorFilter(resources.getColor(R.color.color_219cae), PorterDuff.Mode.MULTIPLY);

        Toolbar toolbar = (Toolbar)fragmentView.findViewById(R.id.app_bar);
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, resources.getString(R.string.verify));
        // The back button is built in code and given an id. On a click it hides the keyboard
        // first, then hands navigation to the host.
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.hideKeyboardForView(getActivity(), otpField);
                if(listener!=null)
                    listener.onToolbarBackPressed();
            }
        });
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // The action bar's own title is switched off; the title comes from ToolbarHelper above.
        if( null != actionBar ) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // Started here, after resources is set, because onFinish depends on it.
        startCountdown();

        otpField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focussed) {
            }
        });

        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling at once blocks repeated taps. A countdown's onFinish or a failed resend
                // enables it again, and a successful resend restarts the countdown.
                resendView.setEnabled(false);
                new OtpRequest(resendOtpAction, null).execute();
            }
        });

        // Repeats onFinish's checks for when the view is rebuilt while the counters persist. On a
        // first creation timerFinishCount is 0, so contact-us shows here only if
        // contactUsMinRetries is 0 or less.
        if(timerFinishCount >= AppGlobals.contactUsMinRetries){
            contactUsView.setVisibility(View.VISIBLE);
        }

        if(fbEnabled==true && AppGlobals.failureCount >0 && timerFinishCount >= AppGlobals.failureCount){
            fbView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OtpFragmentListener; any other host makes attachment
        // fail with a RuntimeException.
        if (activity instanceof OtpFragmentListener) {
            listener = (OtpFragmentListener)activity;
        } else {
            throw new RuntimeException(activity.toString()
                    + " must implement OnOtpFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Clearing the listener first means responses that arrive after detaching skip the host
        // callbacks. Cancelling the timer stops further ticks from touching views.
        listener = null;
        if (timer != null) {
            timer.cancel();
        }
        resendView.setOnClickListener(null);
        backButton.setOnClickListener(null);
        contactUsView.setOnClickListener(null);
        fragmentView.findViewById(R.id.root_view).setOnTouchListener(null);
        // The watcher is removed before being nulled so no late text change can submit a code.
        otpField.removeTextChangedListener(otpWatcher);
        otpField.setOnFocusChangeListener(null);
        otpWatcher = null;
        if(fbView!=null)
            fbView.setOnClickListener(null);
        // Called after every listener is removed and just before super.onDetach.
        CommonUtils.releaseViewResources(fragmentView, true);
        super.onDetach();
    }

    /**
     * Compared with OtpRequest.action in execute and in the error listener.
     */
    private final String resendOtpAction = "resend_otp";
    private final String submitOtpAction = "submit_otp";
    private LinearLayout contactUsLayout;
    private String fbConnectKey;
    private String intentName;
    private String refName;
    private boolean fbEnabled = true;

    /**
     * Must be called after newInstance, because it writes into the arguments bundle; onCreate
     * restores the value from there. It only affects whether the Facebook helper is built if it is
     * called before onCreateView.
     */
    public void setFbEnabled(boolean f) {
        fbEnabled = f;
        getArguments().putBoolean("fbEnabled", f);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fb_tv: {
                onFbConnectClicked();
                break;
            }
        }
    }

    @Override
    public void onLoginResult(LoginResult loginResult) {
        // Shows the overlay. If the flow does not want a profile update, it hands back at once.
        // Otherwise the overlay stays until handleFbFailure or onProfileUpdateError removes it.
        showLoading();
        if (!SignUpFlowManager.getInstance().shouldUpdateProfile()) {
            handleFbFailure();
        }
    }

    @Override
    public void onReady() {
        // With a profile update wanted, the referrer switches to the flow's prefixed
        // "updateProfile" key and the helper syncs without a new login.
        if (!SignUpFlowManager.getInstance().shouldUpdateProfile()) {
            handleFbFailure();
        } else {
            String prefixedKey = SignUpFlowManager.getInstance().prefixedKey("updateProfile");
            fbConnectHelper.setReferrer(prefixedKey);
            fbConnectHelper.syncWithoutLogin();
        }
    }

    @Override
    public void onProfileSynced(UserData mData) {

    }

    @Override
    public void onFriendsCount(int count) {

    }

    @Override
    public void onFieldUpdated(JSONObject response) {

    }

    @Override
    public void onPicsUpdated(String first, String second) {
        // Receiving pictures ends this path the same way as the other Facebook outcomes.
        handleFbFailure();
    }

    @Override
    public void onProfileUpdateError(JSONObject response) {
        // Only the overlay is removed; the host is not told, so the user stays on this screen.
        hideLoading();
    }

    @Override
    public void onFieldUpdateError(JSONObject response) {

    }

    @Override
    public void onError(String error) {
        // Only "start_again", in any case, is acted on, and it restarts the app; empty or other
        // messages are ignored.
        if (!TextUtils.isEmpty(error) && error.equalsIgnoreCase("start_again")) {
            CommonUtils.restartApp();
        }
    }

    @Override
    public void onLoginFailed(ApiError error) {

    }

    @Override
    public void onSessionExpired() {

    }

    /**
     * Called from onLoginResult, onReady and onPicsUpdated. It records the Facebook step in the
     * sign-up flow, removes the overlay and tells the host it can move on.
     */
    private void handleFbFailure() {
        SignUpFlowManager.getInstance().setCurrentStep("signUpWith.fbConnect");
        hideLoading();
        if (listener != null) {
            listener.canSeekBackward();
        }
    }

    private void showLoading() {
        // Does nothing before the view exists. Each call adds a new overlay and replaces the
        // stored reference, which hideLoading later removes.
        if (rootView != null) {
            loadingView = new FullScreenLoader(getActivity());
            rootView.addView(loadingView.getView());
            loadingView.showProgress(getResources().getString(R.string.loading));
        }
    }

    private void hideLoading() {
        if (rootView != null && loadingView != null) {
            rootView.removeView(loadingView.getView());
            loadingView = null;
        }
    }

    protected void onFbConnectClicked() {

        // With fbEnabled false there is no helper, so the click does nothing. Tracking runs after
        // login starts, and its failures are only printed.
        if (fbConnectHelper != null) {
            fbConnectHelper.login();
            // track event
            JSONObject trackingData = buildTrackingParams();
            try {
                trackingData.put("action", "fb_connect_click");
                AnalyticsTracker.trackEvent("pepo_fe_event", trackingData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook callback manager gets the result first; the log line is written only when
        // it handled the request code.
        if (fbConnectHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
            Log.d(this.getClass().getName(), "Facebook Connect OnActivityResult");
        }
    }

    /**
     * Reached from the text watcher. It checks for empty input, then for digits and exact length.
     * On failure it shows an error on the field and focuses it; otherwise it shows the spinner and
     * sends the code.
     */
    private void validateAndSubmitOtp() {

        // Reset errors.
        otpField.setError(null);

        // Store values at the time of the login attempt.
        String otpStr = otpField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid otp
        if (TextUtils.isEmpty(otpStr)) {
            otpField.setError(getString(R.string.error_field_required));
            focusView = otpField;
            cancel = true;
        } else if (!isValidOtp(otpStr)) {
            otpField.setError(getString(R.string.error_invalid_otp));
            focusView = otpField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner and send the otp for verification.
            showProgress(true);
            new OtpRequest(submitOtpAction, otpStr).execute();
        }
    }

    private boolean isValidOtp(String otp) {
        // Example with otpLength 4: "1234" passes, "12a4" fails the digit pattern and "123" fails
        // the length.
        return otp.matches("[0-9]+") && otp.length() == otpLength;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Only changes visibility; the annotation does not change what runs.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume records this screen as the flow type and raises the keyboard. Tracking is
        // left to trackContentViewOnce.
        SignUpFlowManager.getInstance().setFlowType(ScreenNames.getScreenName(this.getClass().getSimpleName()));
        trackContentViewOnce();
        CommonUtils.showKeyboardForEditText(otpField);
    }

    /**
     * One instance per request. execute picks submit or resend by action and only queues a network
     * request. Results arrive later through the listeners created here, which run on the
     * fragment's views and fields.
     */
    public class OtpRequest {
        private final String otp;
        private String errorMessage;
        private String action;

        public OtpRequest(String action, String otp) {
            this.otp = otp;
            this.action = action;
        }

        protected String execute() {
            // Any action other than the two constants does nothing, and the method always returns
            // null.
            if (action.equals(submitOtpAction)) {
                submitOtp();
            } else if (action.equals(resendOtpAction)) {
                resendOtp();
            }
            return null;
        }

        private void submitOtp() {
            try {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();

                JSONObject jsonObject = new JSONObject();
                // "intent" and "ref" go only with Facebook enabled, which is the same condition
                // under which onCreateView sets them.
                if(fbEnabled) {
                    jsonObject.put("intent", intentName);
                    jsonObject.put("ref", refName);
                }
                // The concatenation sends phoneNumber as a string; a null number becomes "null".
                jsonObject.put("phone_no", "" + phoneNumber);
                jsonObject.put("dialing_code", dialCode);
                jsonObject.put("suppress_error", true);

                JSONObject trackingData = buildTrackingParams();
                trackingData.put("action", "otp_validation");
                trackingData.put("dial_code", dialCode);

                jsonObject.put("tracking_data", trackingData);
                jsonObject.put("event_name", "pepo_be_event");

                // add country info json
                try {
                    // Has its own try, so a parsing or formatting failure only drops the remaining
                    // phone fields, not the request. country_code is the region libphonenumber
                    // gives for the dial code, for example "GB" for 44. The four formatted numbers
                    // and the type fields are added only when ContactImporter.parsePhone returns
                    // non-null. Fields put before an exception stay in the body.
                    ContactImporter.PhoneInfo phoneInfo = ContactImporter
                            .parsePhone(phoneNumber, dialCode);
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    String countryCode = phoneUtil
                            .getRegionCodeForCountryCode(dialCode);
                    jsonObject.put("country_code", countryCode);
                    if (phoneInfo != null) {
                        jsonObject.put(
                                "e164_phone_number",
                                phoneUtil.format(phoneUtil.parse(phoneNumber,
                                        countryCode), PhoneNumberUtil.PhoneNumberFormat.E164));
                        jsonObject
                                .put("rfc3966_phone_number",
                                        phoneUtil.format(
                                                phoneUtil.parse(phoneNumber,
                                                        countryCode),
                                                PhoneNumberUtil.PhoneNumberFormat.RFC3966));
                        jsonObject
                                .put("international_phone_number",
                                        phoneUtil.format(
                                                phoneUtil.parse(phoneNumber,
                                                        countryCode),
                                                PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                        jsonObject
                                .put("national_phone_number",
                                        phoneUtil.format(
                                                phoneUtil.parse(phoneNumber,
                                                        countryCode),
                                                PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                        jsonObject.put("phone_number_type",
                                phoneInfo.getTypeName());
                        jsonObject.put("phone_number_int_type",
                                phoneInfo.getTypeCode());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                jsonObject.put("otp", otp);
                jsonObject.put("device_ad_id", AppGlobals.advertisingId);
                // The flow flags and profile data are sent only when SignUpFlowManager has been
                // set up.
                if(SignUpFlowManager.isInitialized()) {
                    jsonObject.put("tag_selection_shown",SignUpFlowManager.getInstance().getStepFlagValue(ScreenNames.getScreenName(InterestSelectionFragment.class.getSimpleName())));
                    jsonObject.put("conversation_selection_shown",SignUpFlowManager.getInstance().getStepFlagValue(ScreenNames.getScreenName(ChannelSelectionFragment.class.getSimpleName())));
                    jsonObject.put("profile_data", SignUpFlowManager.getInstance().buildProfileJson());
                }

                ApiJsonRequest apiJsonRequest = null;

                String url = "";
                // Without Facebook, both the endpoint and the success listener change.
                // createResendListener only checks "success", while createOtpListener also parses
                // the logged-in user.
                if(fbEnabled) {
                    url = "api/v1/user/otp-verification";
                }else{
                    url = "api/v1/user/add-phone-otp-verification";
                }
                Log.d(this.getClass().getName(), "OTP Req. url: " + url);

                apiJsonRequest = new ApiJsonRequest(
                        1, // POST
                        url,
                        jsonObject,
                        null,
                        fbEnabled?createOtpListener():createResendListener(),
                        createErrorListener());
                // All requests from this screen share the tag "otp".
                apiJsonRequest.setTag("otp");
                requestQueue.add(apiJsonRequest);
            } catch (Exception e) {
                // If building the body throws, nothing is queued and no listener fires, so nothing
                // here hides the spinner or re-enables resend.
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
        }

        private void resendOtp() {
            try {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();

                JSONObject jsonObject = new JSONObject();
                if(fbEnabled){
                    jsonObject.put("intent", intentName);
                    jsonObject.put("ref", refName);
                }

                jsonObject.put("phone_no", "" + phoneNumber);
                jsonObject.put("dialing_code", dialCode);
                jsonObject.put("suppress_error", true);

                // retryCount counts only successful resends. With smsRetryCount at 2, the first two
                // resends are SMS and the third asks for a call. voiceCallUsed is set when the
                // request is built, before any response.
                if (retryCount >= AppGlobals.smsRetryCount) {
                    // After this, a call stays the choice for every later resend, because onTick
                    // and onFinish hide the control once voiceCallUsed is set.
                    jsonObject.put("enable_voice_call", 1);
                    voiceCallUsed = true;
                }else{
                    jsonObject.put("enable_voice_call", 0);
                }

                String url = "";
                // The endpoint follows fbEnabled, like the submit URL.
                if(fbEnabled){
                    url = "api/v1/user/resend-otp";
                }else{
                    url = "api/v1/user/add-phone-no-resend";
                }

                // add country info json
                try {
                    ContactImporter.PhoneInfo phoneInfo = ContactImporter.parsePhone(phoneNumber, dialCode);
                    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                    String countryCode = phoneUtil.getRegionCodeForCountryCode(dialCode);
                    jsonObject.put("country_code", countryCode);
                    if(phoneInfo !=null){
                        jsonObject.put("e164_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, countryCode), PhoneNumberUtil.PhoneNumberFormat.E164));
                        jsonObject.put("rfc3966_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, countryCode), PhoneNumberUtil.PhoneNumberFormat.RFC3966));
                        jsonObject.put("international_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, countryCode), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                        jsonObject.put("national_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, countryCode), PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                        jsonObject.put("phone_number_type", phoneInfo.getTypeName());
                        jsonObject.put("phone_number_int_type", phoneInfo.getTypeCode());
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                try {
                    JSONObject trackingData = buildTrackingParams();
                    trackingData.put("action", "resend_otp");
                    // retry_count is the number of this resend, counting from 1. The type reads
                    // "call" from the first call request onward.
                    trackingData.put("retry_count", retryCount+1);
                    trackingData.put("dial_code", dialCode);
                    trackingData.put("type", voiceCallUsed ? "call" : "sms");

                    jsonObject.put("event_name", "pepo_be_event");
                    jsonObject.put("tracking_data", trackingData);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Log.d(this.getClass().getName(), "Resend otp req. params: " + jsonObject);
                // The same error listener serves both actions; its action check decides whether
                // resend is enabled again.
                ApiJsonRequest apiJsonRequest = new ApiJsonRequest(1, url, jsonObject, null, createResendSuccessListener(), createErrorListener());
                apiJsonRequest.setTag("otp");
                requestQueue.add(apiJsonRequest);
            } catch (Exception e) {
                errorMessage = e.getMessage();
                e.printStackTrace();
            }
        }

        /**
         * The success path stores the login, hides the keyboard and notifies the host. A null from
         * parseLoginResponse, whether the server said false or parsing failed, goes to the error
         * branch. If "err" is missing there, the exception is only printed and no dialog is shown.
         */
        private Response.Listener<JSONObject> createOtpListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    showProgress(false);

                    try {
                        String success = parseLoginResponse(response);
                        if (success != null) {
                            CommonUtils.hideKeyboardForView(getActivity(), otpField);
                            if(listener!=null)
                                listener.canSeekBackward();
                        } else {
                            // invalid otp
                            JSONObject error = response.getJSONObject("err");
                            String displayText = error.optString("display_text");
                            String displayHeading = error.optString("display_heading");

                            // The server's heading is used when both heading and text are present,
                            // "Invalid OTP" when only text is present, and no dialog appears when
                            // the text is empty.
                            if (!TextUtils.isEmpty(displayText) && !TextUtils.isEmpty(displayHeading)) {
                                DialogHelper.showActivityOkayDialog(getActivity(), displayHeading, displayText, "");
                            } else if (!TextUtils.isEmpty(displayText)) {
                                DialogHelper.showActivityOkayDialog(getActivity(), "Invalid OTP", displayText, "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * Used by submitOtp when fbEnabled is false. Success is read from the "success" flag alone
         * and nothing is parsed or stored.
         */
        private Response.Listener<JSONObject> createResendListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    showProgress(false);

                    try {
                        Boolean success = response.getBoolean("success");
                        if (success) {
                            CommonUtils.hideKeyboardForView(getActivity(), otpField);
                            if(listener!=null)
                                listener.canSeekBackward();
                        } else {
                            // invalid otp
                            JSONObject error = response.getJSONObject("err");
                            String displayText = error.optString("display_text");
                            String displayHeading = error.optString("display_heading");

                            if (!TextUtils.isEmpty(displayText) && !TextUtils.isEmpty(displayHeading)) {
                                DialogHelper.showActivityOkayDialog(getActivity(), displayHeading, displayText, "");
                            } else if (!TextUtils.isEmpty(displayText)) {
                                DialogHelper.showActivityOkayDialog(getActivity(), "Invalid OTP", displayText, "");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * Returns "login_done" only if every step below succeeds, and null otherwise. A missing
         * "data", "user", "id" or "facebook_connect_params" throws and yields null. By then
         * CurrentUserParser and saveSignUpFlowComplete have already run.
         */
        private String parseLoginResponse(JSONObject response) {
            String status = null;
            try {
                Boolean success = response.getBoolean("success");
                if (success) {
                    new CurrentUserParser(response);
                    UserPreferences.getInstance().saveSignUpFlowComplete();
                    JSONObject data = response.getJSONObject("data");
                    JSONObject user = data.getJSONObject("user");
                    String userId = user.getString("id");

                    // saving dial code
                    JSONObject extUserDetails = data.optJSONObject("user_extended_details");
                    // The dial code is stored only if the extended details hold an entry keyed by
                    // the user id. optInt gives 0 when "dialing_code" is absent.
                    if (extUserDetails!=null && extUserDetails.has(userId)){
                        JSONObject userExtended = extUserDetails.getJSONObject(userId);
                        int dialCode = userExtended.optInt("dialing_code");
                        UserPreferences.getInstance().setDialCode(dialCode).commit();
                    }

                    JSONObject facebookConnect = data.getJSONObject("facebook_connect_params");
                    String fbId = facebookConnect.optString("id");
                    // The Facebook data is unlinked when the server's Facebook id is not the
                    // current one.
                    boolean isCurrent = FacebookConnectHelper.isCurrentUser(fbId);
                    if (!isCurrent) {
                        //unlink fb data
                        new FacebookConnectHelper().unlink(true);
                    }

                    // set go to value
                    JSONObject goTo = data.optJSONObject("go_to");
                    // Example: {"g":"f"} sets "Friends". Any other value, including a missing "g"
                    // (which optString turns into an empty string), falls to the default. With no
                    // "go_to" at all, landingTab is left unchanged.
                    if(goTo!=null) {
                        String key = goTo.optString("g");
                        switch (key) {
                            case "m":
                                AppGlobals.landingTab = "Home";
                                break;
                            case "f":
                                AppGlobals.landingTab = "Friends";
                                break;
                            case "d":
                                AppGlobals.landingTab = "Discover";
                                break;
                            default:
                                AppGlobals.landingTab = "Friends of Friends";
                                break;
                        }
                    }
                    status = "login_done";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return status;
        }

        /**
         * A false response enables resend again and shows the server message. A true response is
         * the only place retryCount grows; it then restarts the countdown, which disables resend
         * again.
         */
        private Response.Listener<JSONObject> createResendSuccessListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    showProgress(false);

                    try {
                        Boolean success = response.getBoolean("success");
                        if (!success) {
                            resendView.setEnabled(true);
                            // invalid otp
                            JSONObject error = response.getJSONObject("err");
                            String displayText = error.optString("display_text");
                            String displayHeading = error.optString("display_heading");

                            if (!TextUtils.isEmpty(displayText) && !TextUtils.isEmpty(displayHeading)) {
                                DialogHelper.showActivityOkayDialog(getActivity(), displayHeading, displayText, "");
                            } else if (!TextUtils.isEmpty(displayText)) {
                                DialogHelper.showActivityOkayDialog(getActivity(), "Invalid OTP", displayText, "");
                            }
                        } else {
                            retryCount++;
                            startCountdown();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        private Response.ErrorListener createErrorListener() {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // A network error only hides the spinner and, for a resend, enables resend
                    // again; no message is shown to the user.
                    showProgress(false);
                    if (resendOtpAction.equals(action)) {
                        resendView.setEnabled(true);
                    }
                    error.printStackTrace();
                }
            };
        }
    }

    /**
     * The host must implement this. canSeekBackward fires when verification or the Facebook path
     * completes, and onToolbarBackPressed fires from the toolbar back button.
     */
    public interface OtpFragmentListener {
        public void canSeekBackward();
        public void onToolbarBackPressed();

    }
}
