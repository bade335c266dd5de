/*
 * Collects a country and a phone number, checks them locally, and posts them to the login endpoint
 * with an intent of login or signup, chosen from the sign-up flow title. A submit starts from the
 * toolbar's next button or the keyboard's next action, runs through attemptLogin to a queued
 * request, and ends in the response or error listener, which restores the button and clears the
 * isSubmitting guard. onCreateView wires the views, onActivityCreated builds the toolbar, onResume
 * fills the country field and starts measuring the keyboard, and onDetach drops listeners and any
 * pending request. The host activity must implement LoginFragmentListener, which receives the
 * back, country-field and success callbacks.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ContactImporter;
import com.talronix.pepoandroid.helpers.ContactImporter.PhoneInfo;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.Country;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import org.json.JSONObject;

/**
 * Phone number entry screen used for both login and sign-up.
 */
public class LoginFragment extends TrackedBaseFragment {

    // UI references.
    private TextView nextButton;
    private EditText phoneEditText;
    /**
     * Shows the chosen country as "+ dial code name". A tap on it calls listener.canPause, and
     * attemptLogin only checks that its text is not empty.
     */
    private EditText countryCodeField;
    /**
     * Swapped with nextButton by setLoading, so only one of the two is visible at a time.
     */
    private ProgressBar progressBar;

    /**
     * Root view inflated in onCreateView. onActivityCreated and onDetach look views up through it,
     * so both rely on onCreateView having run first.
     */
    private View fragmentView;

    /**
     * Taken from the host activity in onAttach and cleared in onDetach. Every call site checks it
     * for null, so a callback arriving after detach is skipped.
     */
    private LoginFragmentListener listener;

    /**
     * Holds the text of the last missing-country, response-parse or network error.
     */
    private String errorMessage;
    /**
     * Stays null until setSelectedCountry runs or onResume or onHiddenChanged copies
     * AppGlobals.selectedCountry. attemptLogin sends no request while it is null.
     */
    private Country selectedCountry = null;
    private CustomFrameLayout homeLayout;
    /**
     * The listener instance is kept so that onPause removes the same object that
     * registerKeyboardListener added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    private ImageView backButton;
    private TextView signupTextView;
    private boolean isSubmitting = false;
    /**
     * These three are captured in attemptLogin when the request is built. The response listener
     * then saves the values that were actually sent, even if the user edits the fields while the
     * request is pending.
     */
    private String phoneNumber;
    private String countryIso;
    private int dialingCode;

    /**
     * Replaces the country and redraws the field at once, which also sends a country_select
     * analytics event. It writes to countryCodeField, so it needs onCreateView to have run.
     */
    public void setSelectedCountry(Country selectedCountry) {
        this.selectedCountry = selectedCountry;
        updateCountryDisplay();
    }

    /**
     * Callbacks to the host activity. onToolbarBackPressed comes from the back arrow, canPause
     * from a tap on the country field, and canSeekBackward after a successful login or signup
     * response.
     */
    public interface LoginFragmentListener {

        void onToolbarBackPressed();

        void canSeekBackward();

        void canPause();
    }

    public LoginFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Clears fullscreen and forces a non-fullscreen window while the phone form is up.
        // onHiddenChanged repeats this when the fragment is shown again.
        CommonUtils.initScreenConfig(getActivity());

        getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getActivity().getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Tints the spinner's indeterminate drawable in MULTIPLY mode.
        progressBar.getIndeterminateDrawable().setColorFilter(getActivity().getResources().getColor(R.color.color_219cae), android.graphics.PorterDuff.Mode.MULTIPLY);

        Toolbar appbar = (Toolbar) fragmentView.findViewById(R.id.app_bar);
        // The toolbar title and the signup text both show the flow title, the same string that
        // attemptLogin compares with "Sign up" to pick the API intent.
        ToolbarHelper.setAppBarTitle(getActivity(), appbar, SignUpFlowManager.getInstance().getFlowTitle());


        signupTextView.setText(SignUpFlowManager.getInstance().getFlowTitle());

        // The back arrow is built in code and placed in the toolbar. Its click hides the keyboard
        // first and then defers to the listener.
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideKeyboardForView(getActivity(), phoneEditText);
                if (listener != null) {
                    listener.onToolbarBackPressed();
                }
            }
        });

        ToolbarHelper.addBackButtonView(getActivity(), appbar, backButton);
        // The next button is a text view built in code and placed at the toolbar's end; setLoading
        // hides it while a request is pending.
        nextButton = new PepoTextView(getActivity());
        nextButton.setId(R.id.done);
        nextButton.setText(AppGlobals.application.getResources().getString(R.string.next));
        nextButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_30b3c5));
        nextButton.setBackgroundResource(android.R.color.transparent);
        nextButton.setTextSize(20);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isSubmitting blocks a second request while one is pending. Every exit path must
                // clear it: failed validation, no selected country, the response listener's finally
                // block, and the error listener.
                if (!isSubmitting) {
                    isSubmitting = true;
                    CommonUtils.hideKeyboardForView(getActivity(), phoneEditText);
                    attemptLogin();
                }
            }
        });
        ToolbarHelper.addEndView(getActivity(), appbar, nextButton);
        ((AppCompatActivity) getActivity()).setSupportActionBar(appbar);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            // Turns off the action bar's own title, so only the views added through ToolbarHelper
            // are shown.
            actionBar.setDisplayShowTitleEnabled(false);
        }

        countryCodeField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.canPause();
                }
            }
        });
    }

    /**
     * Precondition: selectedCountry is non-null. A country named "India" with dial code 91
     * produces the text "+ 91 India", and the hint is cleared first. Every call also logs a
     * country_select event.
     */
    private void updateCountryDisplay() {
        countryCodeField.setHint("");
        countryCodeField.setText("+ " + selectedCountry.getDialCode() + " " + selectedCountry.getName());
        trackCountrySelect();
    }

    /**
     * Measures the soft keyboard once. On each layout pass the listener estimates the keyboard's
     * height. When that height exceeds a quarter of the root view's height, it saves the value and
     * unregisters itself.
     */
    private void registerKeyboardListener() {
        homeLayout = (CustomFrameLayout) getActivity().findViewById(R.id.home_layout);

        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                homeLayout.getWindowVisibleDisplayFrame(r);
                int screenHeight = homeLayout.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - (r.bottom - r.top);


                // Without hardware menu and back keys the device shows a navigation bar.
                boolean hasMenuKey = ViewConfiguration.get(getActivity()).hasPermanentMenuKey();
                // deviceHasKey checks whether the device reports a hardware back key;
                // hasPermanentMenuKey does the same for a menu key.
                boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
                // A device with a hardware menu or back key is treated as having no navigation
                // bar. Otherwise AppGlobals.navigationBarHeight is taken off the measured height.
                if (hasMenuKey || hasBackKey) {
                    Log.d(getClass().getName(), "This device does not have a navigation bar : " + AppGlobals.navigationBarHeight);
                } else {
                    Log.d(getClass().getName(), "This device has a navigation bar : " + AppGlobals.navigationBarHeight);
                    keypadHeight -= AppGlobals.navigationBarHeight;
                }

                // Example: a root height of 1920 with r.top 72 and r.bottom 1100 gives 1920 - 1028
                // = 892, minus a 144 navigation bar = 748, which is above 480, so it is stored.
                // With the keyboard closed, r.bottom 1776 gives 216 - 144 = 72, and the value is
                // ignored.
                if (keypadHeight > screenHeight / 4) {
                    Log.d(getClass().getName(), "Keyboard Height: " + keypadHeight);
                    // The value is saved to preferences under "keyboardHeight" and mirrored in
                    // AppGlobals.keyboardHeight. commit writes the preference synchronously.
                    AppGlobals.preferencesEditor.remove("keyboardHeight");
                    AppGlobals.preferencesEditor.putInt("keyboardHeight", keypadHeight);
                    AppGlobals.preferencesEditor.commit();
                    AppGlobals.keyboardHeight = keypadHeight;
                    // The listener unregisters after the first qualifying measurement, so later
                    // layout passes cannot overwrite the saved height.
                    homeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // The phone field's input type is set to numeric only after the keyboard has
                    // been measured.
                    phoneEditText.setRawInputType(InputType.TYPE_CLASS_PHONE);
                    phoneEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
            }

        };

        homeLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
    }

    @Override
    public void onResume() {
        // The keyboard listener is registered on every resume, before super.onResume, and onPause
        // removes it again. This pairing keeps at most one instance registered.
        registerKeyboardListener();
        super.onResume();
        // Each resume sets the flow type from this class's screen name.
        SignUpFlowManager.getInstance().setFlowType(ScreenNames.getScreenName(this.getClass().getSimpleName()));
        // A country chosen before, or kept in AppGlobals, fills the field. Because
        // updateCountryDisplay runs, every resume with a country also logs country_select.
        if (null == selectedCountry && null != AppGlobals.selectedCountry) {
            selectedCountry = AppGlobals.selectedCountry;
        }
        if (null != selectedCountry) {
            updateCountryDisplay();
        }
        trackContentViewOnce();
        // Opening the keyboard here gives the layout listener the layout passes it needs to
        // measure the keyboard.
        CommonUtils.showKeyboardForActivityView(getActivity(), phoneEditText);
    }

    /**
     * The event is built from the base tracking params plus the action and dial code. Any
     * exception is printed and swallowed, so a tracking failure never interrupts country
     * selection.
     */
    private void trackCountrySelect() {
        try {
            JSONObject eventData = buildTrackingParams();
            eventData.put("action", "country_select");
            eventData.put("dial_code", selectedCountry.getDialCode());
            AnalyticsTracker.trackEvent("pepo_fe_event", eventData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Shows the same "+ dial code name" text as updateCountryDisplay, including the fallback
        // to AppGlobals.selectedCountry, but sends no country_select event.
        if (!hidden) {
            getActivity().getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            if (null == selectedCountry) {
                if (null != AppGlobals.selectedCountry) {
                    selectedCountry = AppGlobals.selectedCountry;
                    countryCodeField.setHint("");
                    countryCodeField.setText("+ " + selectedCountry.getDialCode() + " " + selectedCountry.getName());
                }
            } else {
                countryCodeField.setHint("");
                countryCodeField.setText("+ " + selectedCountry.getDialCode() + " " + selectedCountry.getName());
            }
        }
    }

    @Override
    public void onPause() {
        homeLayout.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Options menu callbacks below only delegate to super.
        setHasOptionsMenu(true);
        fragmentView = inflater.inflate(R.layout.fragment_login, container, false);

        // Returning true marks every touch on the root view as handled.
        fragmentView.findViewById(R.id.root_view).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        progressBar = (ProgressBar) fragmentView.findViewById(R.id.login_progress);
        phoneEditText = (EditText) fragmentView.findViewById(R.id.phone);
        countryCodeField = (EditText) fragmentView.findViewById(R.id.code);
        signupTextView = (TextView) fragmentView.findViewById(R.id.signup_text);

        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The keyboard's next action reuses the button click, so it passes through the
                // same isSubmitting guard.
                if (id == EditorInfo.IME_ACTION_NEXT) {
                    nextButton.performClick();
                    return true;
                }

                return false;
            }
        });


        phoneEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });


        return fragmentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Any host activity that does not implement LoginFragmentListener fails at attach time
            // with a RuntimeException.
            listener = (LoginFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(activity.toString() + " must implement OnLoginFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // A login request still pending is dropped, so its answer never reaches a detached fragment.
        VolleyManager.getRequestQueue().cancelAll("login");
        // Listeners are cleared so the views stop referring to this fragment's anonymous classes.
        // countryCodeField, fragmentView and phoneEditText are used without null checks, so detach
        // assumes onCreateView ran.
        listener = null;
        if (null != backButton) {
            backButton.setOnClickListener(null);
        }
        if (null != nextButton) {
            nextButton.setOnClickListener(null);
        }
        countryCodeField.setOnClickListener(null);
        fragmentView.findViewById(R.id.root_view).setOnTouchListener(null);
        phoneEditText.setOnFocusChangeListener(null);
        phoneEditText.setOnEditorActionListener(null);
        CommonUtils.releaseViewResources(fragmentView, true);
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress spinner in place of the next button, or the other way round.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoading(final boolean show) {
        // show=true hides the next button and shows the spinner; false does the reverse.
        nextButton.setVisibility(show ? View.GONE : View.VISIBLE);
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    private boolean isValidPhone(String phone) {
        // Accepts digits only, at least seven of them. "12345678" passes, while "123456",
        // "+1234567" and "123 4567" fail.
        return phone.matches("[0-9]+") && phone.length() > 6;
    }

    /**
     * Attempts to sign in or register the account specified by the login form.
     * If there are form errors (missing country code, invalid phone number), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {


        // Reset errors.
        countryCodeField.setError(null);
        phoneEditText.setError(null);


        // Store values at the time of the login attempt.
        String countryCode = countryCodeField.getText().toString();
        phoneNumber = phoneEditText.getText().toString();

        boolean cancel = false;

        // The same heading is used for all three validation dialogs.
        String alertHeading = "Get Started";
        // Check for a country code and a valid phone number.
        if (TextUtils.isEmpty(countryCode)) {
            DialogHelper.showActivityOkayDialog(getActivity(), alertHeading, getString(R.string.error_invalid_code), "");
            cancel = true;
        } else if (TextUtils.isEmpty(phoneNumber)) {
            DialogHelper.showActivityOkayDialog(getActivity(), alertHeading, getString(R.string.error_invalid_phone), "");
            cancel = true;
        } else if (!isValidPhone(phoneNumber)) {
            DialogHelper.showActivityOkayDialog(getActivity(), alertHeading, getString(R.string.error_invalid_phone), "");
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login, only track the failed validation.
            isSubmitting = false;
            // A failed check clears the guard so the user can retry. The failure is tracked, and
            // any exception from building the event is printed and swallowed.
            try {
                JSONObject eventData = buildTrackingParams();
                eventData.put("action", "phone_validation");
                eventData.put("dial_code", selectedCountry.getDialCode());
                eventData.put("error_code", "err_frontend_validation");
                AnalyticsTracker.trackEvent("pepo_fe_event", eventData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            setLoading(true);
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            JSONObject apiParams = new JSONObject();
            String apiType = "login", signupFlow = "loginWith.phoneNo";
            // A flow title equal to "Sign up", ignoring case, switches the intent to signup and
            // the ref to signUpWith.phoneNo. Any other title keeps login.
            if (SignUpFlowManager.getInstance().getFlowTitle().equalsIgnoreCase("Sign up")) {
                apiType = "signup";
                signupFlow = "signUpWith.phoneNo";
            }
            // When no country is selected, no request is sent and errorMessage is set.
            if (null != selectedCountry) {
                // These values are saved in fields for the response listener's saveSignupData
                // call.
                countryIso = selectedCountry.getCode();
                dialingCode = selectedCountry.getDialCode();

                try {
                    apiParams.put("intent", apiType);
                    apiParams.put("ref", signupFlow);
                    apiParams.put("phone_no", phoneNumber);
                    apiParams.put("dialing_code", selectedCountry.getDialCode());
                    apiParams.put("device_ad_id", AppGlobals.advertisingId);
                    apiParams.put("suppress_error", true);
                    JSONObject eventData = buildTrackingParams();
                    eventData.put("action", "phone_validation");
                    eventData.put("dial_code", selectedCountry.getDialCode());
                    // The tracking event travels inside the request body under tracking_data,
                    // named by event_name.
                    apiParams.put("tracking_data", eventData);
                    apiParams.put("event_name", "pepo_be_event");
                    try {
                        // parsePhone only decides whether the formatted fields are added; null
                        // skips them. If parsing throws, the inner catch lets the request go out
                        // with whichever fields were already added.
                        PhoneInfo info = ContactImporter.parsePhone(phoneNumber, dialingCode);

                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        // libphonenumber maps the dialing code to a region; for example, 44 gives
                        // "GB".
                        String regionCode = phoneUtil.getRegionCodeForCountryCode(dialingCode);
                        apiParams.put("country_code", regionCode);
                        if (info != null) {
                            // For a UK mobile, the four formats look like "+447911123456",
                            // "tel:+44-7911-123456", "+44 7911 123456" and "07911 123456".
                            apiParams.put("e164_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, regionCode), PhoneNumberUtil.PhoneNumberFormat.E164));
                            apiParams.put("rfc3966_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, regionCode), PhoneNumberUtil.PhoneNumberFormat.RFC3966));
                            apiParams.put("international_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, regionCode), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                            apiParams.put("national_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, regionCode), PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                            apiParams.put("phone_number_type", info.getTypeName());
                            apiParams.put("phone_number_int_type", info.getTypeCode());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Log.d(getClass().getName(), "Login Req. Params: " + apiParams);
                    // 1 is the POST request method
                    ApiJsonRequest req = new ApiJsonRequest(1, "api/v1/user/login",
                            apiParams, null, createLoginListener(), createErrorListener());
                    // Add a request object to the global request queue
                    req.setTag("login");
                    // The "login" tag lets onDetach cancel this request through cancelAll.
                    requestQueue.add(req);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Only the message is stored here, and the next button is given back so the
                // user can pick a country and submit again.
                isSubmitting = false;
                // Hides the spinner and shows the next button again.
                setLoading(false);
                errorMessage = getActivity().getResources().getString(R.string.invalid_country_error);
            }
        }
    }


    private Response.Listener<JSONObject> createLoginListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The spinner is hidden first, whatever the response holds.
                setLoading(false);
                try {
                    // A false success flag is turned into an ApiError that carries the server's
                    // action and its display texts.
                    if (!response.getBoolean("success")) {
                        ApiError errorResponse = new ApiError(response);
                        // A no-account action gets an OK-only dialog. Otherwise, heading plus text
                        // shows both, text alone uses "Get Started" as the heading, and no text
                        // shows nothing.
                        if (errorResponse.getAction().equalsIgnoreCase("no_account_found_for_phone_no_login")) {
                            showLoginError(errorResponse);
                        } else {
                            if (!TextUtils.isEmpty(errorResponse.getDisplayText()) && !TextUtils.isEmpty(errorResponse.getDisplayHeading())) {
                                DialogHelper.showActivityOkayDialog(getActivity(), errorResponse.getDisplayHeading(), errorResponse.getDisplayText(), "");
                            } else if (!TextUtils.isEmpty(errorResponse.getDisplayText())) {
                                DialogHelper.showActivityOkayDialog(getActivity(), "Get Started", errorResponse.getDisplayText(), "");
                            }
                        }
                    } else {
                        JSONObject json = response.getJSONObject("data");
                        // Missing keys fall back to defaults: 2 SMS retries, voice call off, zero
                        // contact-us and Facebook attempts, and a 60-second resend timer.
                        AppGlobals.smsRetryCount = json.optInt("sms_retry_count", 2);
                        AppGlobals.isVoiceCallEnabled = json.optInt("voice_call_attempt_count", 0) > 0;
                        AppGlobals.contactUsAttemptCount = json.optInt("contact_us_attempt_count", 0);
                        AppGlobals.failureCount = json.optInt("fb_connect_attempt_count", 0);
                        AppGlobals.refreshIntervalSec = json.optInt("resend_otp_timer", 60);
                        // optInt returns 0 for a missing is_fb_signup, so only an explicit 1 marks
                        // a Facebook signup.
                        SignUpFlowManager.getInstance().saveSignupData(countryIso, phoneNumber, dialingCode, json.optInt("is_fb_signup") == 1);
                        if (null != listener) {
                            listener.canSeekBackward();
                        }
                    }
                } catch (Exception e) {
                    // A malformed response only sets errorMessage, and finally still clears the
                    // guard.
                    errorMessage = getActivity().getResources().getString(R.string.something_went_wrong);
                    e.printStackTrace();
                } finally {
                    isSubmitting = false;
                }
            }
        };
    }

    private void showLoginError(final ApiError errorResponse) {
        // The dialog shows the server's heading and text with an OK button only.
        InstallDialogBuilder builder = new InstallDialogBuilder(errorResponse.getDisplayHeading(), errorResponse.getDisplayText(), getContext());
        builder.setShowCancel(false);
        builder.setOkLabel(getString(R.string.ok));
        builder.show();
    }

    private Response.ErrorListener createErrorListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error, the guard is cleared and the button comes back, so
                // the user can submit again.
                isSubmitting = false;
                setLoading(false);
                errorMessage = getActivity().getResources().getString(R.string.something_went_wrong);
                error.printStackTrace();
            }
        };
    }


}
