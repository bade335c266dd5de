/*
 * A screen for entering a phone number, adding it and checking whether it is verified. The country
 * can come from the arguments, from AppGlobals.selectedCountry in onResume, or from the host
 * through setCountry after a dial-code tap. buildRequestBody combines it with the number into the
 * JSON body sent by both addPhone and verifyPhoneStatus. Verify responses overwrite the number,
 * dialing code, country and verified flag and redraw the screen. Add responses store retry
 * settings in AppGlobals and pass the country and number to the host. requestOtp re-verifies and
 * arms syncPending, so a verified reply opens a sync-contacts popup.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ContactImporter;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.Country;
import com.talronix.production.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPhoneNumberFragment extends Fragment implements View.OnClickListener, UserRequests.AddPhoneListener,
        UserRequests.VerifyPhoneListener, InstallDialogBuilder.InstallDialogListener {
    private OnEditPhoneNumberFragmentInteractionListener listener;
    private UserRequests requester = new UserRequests();
    /**
     * Rebuilt from scratch by every buildRequestBody call and reused by both requests. While
     * country is null it keeps its previous content.
     */
    private JSONObject requestBody = new JSONObject();
    private Country country;
    /**
     * The numeric dial code of the current country. It is also used to strip the leading code from
     * a stored full number.
     */
    private int dialingCode;
    private String phoneNumber;
    private boolean isVerified;

    private Toolbar toolbar;

    private TextView topMessage;

    private TextView bottomMessage;
    private ImageView backIcon;
    private EditText dialCodeEditText;
    private EditText phoneEditText;
    private Button confirmButton;

    private InstallDialogBuilder errorPopup;

    /**
     * Set by requestOtp; once the verify response reports a verified number,
     * the sync contacts popup is shown a single time.
     */
    private boolean syncPending = false;

    public EditPhoneNumberFragment() {
        // Required empty public constructor
    }

    public static EditPhoneNumberFragment newInstance(Country country, String phoneNo, boolean isVerified) {
        EditPhoneNumberFragment fragment = new EditPhoneNumberFragment();
        Bundle args = new Bundle();
        args.putSerializable("country", country);
        args.putString("phone_no", phoneNo);
        args.putBoolean("is_verified", isVerified);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            country = (Country) getArguments().getSerializable("country");
            phoneNumber = getArguments().getString("phone_no");
            isVerified = getArguments().getBoolean("is_verified");
        }

        requester.setVerifyPhoneListener(this);
        requester.setAddPhoneListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_edit_phone_number, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        topMessage =(TextView) rootView.findViewById(R.id.top_message_tv);
        bottomMessage =(TextView) rootView.findViewById(R.id.bottom_message_tv);
        dialCodeEditText =(EditText) rootView.findViewById(R.id.dial_code_et);
        // Both fields share one watcher. Any change to either, including the setText in
        // updateDialCodeText, shows the confirm button.
        dialCodeEditText.addTextChangedListener(phoneTextWatcher);
        phoneEditText =(EditText) rootView.findViewById(R.id.phone_et);
        phoneEditText.setRawInputType(Configuration.KEYBOARD_12KEY);
        // Sets the number input class, so the keyboard offers digits for the local part of the
        // number.
        phoneEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        phoneEditText.addTextChangedListener(phoneTextWatcher);
        confirmButton =(Button) rootView.findViewById(R.id.confirm_tv);
        confirmButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        backIcon = new ImageView(getActivity());
        backIcon.setId(R.id.back);
        backIcon.setImageResource(R.drawable.back_arrow_blue);
        backIcon.setBackgroundResource(android.R.color.transparent);
        backIcon.setScaleType(ImageView.ScaleType.CENTER);
        backIcon.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backIcon);

        String[] tag = getTag().split("_");
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, tag[0]);

        topMessage.setTypeface(TypefaceLoader.getTypeface(getActivity(), "fonts/SourceSansPro-Regular.ttf"), Typeface.ITALIC);
        bottomMessage.setTypeface(TypefaceLoader.getTypeface(getActivity(), "fonts/SourceSansPro-Regular.ttf"), Typeface.ITALIC);

        // Tapping the dial-code field only asks the host to choose a country. The choice can come
        // back through setCountry.
        dialCodeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener != null) {
                    listener.onDialCodeClicked();
                }
            }
        });

        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    confirmButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Sets dialingCode from the argument country here, because onResume needs it to strip the
        // prefix from the stored number.
        if (country != null) {
            dialingCode = country.getDialCode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the arguments gave no country, falls back to the one chosen globally.
        if (country == null && AppGlobals.selectedCountry != null) {
            country = AppGlobals.selectedCountry;
            dialingCode = country.getDialCode();
        }

        // First resume only, and it needs both a country and a stored number. The first occurrence
        // of the dial code is removed, for example "919876543210" with 91 gives "9876543210". Then
        // the server is asked for the status.
        if (!getArguments().getBoolean("reloading") && country != null && !TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = phoneNumber.replaceFirst(String.valueOf(dialingCode), "");
            phoneEditText.setText(phoneNumber);
            buildRequestBody();
            requester.verifyPhoneStatus(requestBody);
        }
        // Runs on every resume, so the dial-code text and the confirm state match the current
        // fields after a pause.
        refreshViews();
    }

    /**
     * Public so the host can set the picked country. The rebuilt body uses the phoneNumber field
     * as last read, not the current text in the field.
     */
    public void setCountry(Country country) {
        this.country = country;
        updateDialCodeText();
        buildRequestBody();
    }

    private void refreshViews() {
        updateDialCodeText();
        updateConfirmState();
    }

    /**
     * Depends only on isVerified. The text watcher can still show the button again after an edit.
     */
    private void updateConfirmState() {
        if (isVerified) {
            topMessage.setText(getActivity().getResources().getString(R.string.your_mobile_number_is_confirmed_text));
            confirmButton.setVisibility(View.GONE);
        } else {
            topMessage.setText(getActivity().getResources().getString(R.string.help_your_friends));
            confirmButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateDialCodeText() {
        if(country != null) {
            dialCodeEditText.setHint("");
            // Writes the code and the name in one field, for example dial code 44 gives text
            // starting "+ 44 ". Clearing the hint keeps it from mixing with that text.
            dialCodeEditText.setText("+ " + country.getDialCode() + " " + country.getName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets the same flag the email screen uses, so later resumes skip the first-time status
        // query.
        getArguments().putBoolean("reloading", true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnEditPhoneNumberFragmentInteractionListener) {
            listener = (OnEditPhoneNumberFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEditPhoneNumberFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (backIcon != null) {
            backIcon.setOnClickListener(null);
        }
        if (confirmButton != null) {
            confirmButton.setOnClickListener(null);
        }
        if (dialCodeEditText != null) {
            dialCodeEditText.removeTextChangedListener(phoneTextWatcher);
        }
        if (phoneEditText != null) {
            phoneEditText.removeTextChangedListener(phoneTextWatcher);
        }
        if (errorPopup != null) {
            errorPopup.setListener(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.confirm_tv: {
                CommonUtils.hideKeyboardForView(getActivity(), phoneEditText);

                phoneNumber = phoneEditText.getText().toString();
                // Both a typed number and a known country are required. Without either, the tap
                // does nothing.
                if (!TextUtils.isEmpty(phoneNumber) && country != null) {
                    buildRequestBody();
                    requester.addPhone(requestBody);
                }
                break;
            }
            case R.id.back: {
                CommonUtils.hideKeyboardForView(getActivity(), phoneEditText);
                if(listener != null) {
                    listener.onToolbarBackPressed();
                }
                break;
            }
        }
    }

    @Override
    public void onVerifyPhoneResponse(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                applyPhoneData(response);
            } else {
                showErrorDialog(response);
            }
            if(syncPending) {
                if(isVerified) {
                    syncPending = false;
                    syncContactsIfPending();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works the same as the email screen's dialog, with
     * "phone_no_already_associated_with_other_user" as the action that adds a contact-us button.
     */
    private void showErrorDialog(JSONObject errorJSON){
        ApiError error = new ApiError(errorJSON);
        errorPopup = new InstallDialogBuilder(error.getDisplayHeading(), error.getDisplayText(), getActivity());
        errorPopup.setOkLabel(getActivity().getResources().getString(R.string.got_it));
        errorPopup.setListener(this);

        switch (error.getAction()) {
            case "phone_no_already_associated_with_other_user":{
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

    /**
     * Does nothing without a country. country_code is the main region for the dial code, for
     * example 1 gives "US". The four formatted forms are added only when
     * ContactImporter.parsePhone returns non-null. For US "2015550123" they are "+12015550123",
     * "tel:+1-201-555-0123", "+1 201-555-0123" and "(201) 555-0123". A parse exception is only
     * printed, which leaves the body partly filled.
     */
    private void buildRequestBody() {
        if (country != null) {
            dialingCode = country.getDialCode();
            try {
                requestBody = new JSONObject();
                requestBody.put("suppress_error", true);
                requestBody.put("phone_no", phoneNumber);
                requestBody.put("dialing_code", dialingCode);

                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                String countryCode = phoneUtil.getRegionCodeForCountryCode(dialingCode);
                requestBody.put("country_code", countryCode);

                ContactImporter.PhoneInfo phoneInfo = ContactImporter.parsePhone(phoneNumber,dialingCode);
                if (phoneInfo != null) {
                    requestBody.put("e164_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, countryCode), PhoneNumberUtil.PhoneNumberFormat.E164));
                    requestBody.put("rfc3966_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, countryCode),PhoneNumberUtil.PhoneNumberFormat.RFC3966));
                    requestBody.put("international_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, countryCode),PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
                    requestBody.put("national_phone_number", phoneUtil.format(phoneUtil.parse(phoneNumber, countryCode),PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
                    requestBody.put("phone_number_type", phoneInfo.getTypeName());
                    requestBody.put("phone_number_int_type", phoneInfo.getTypeCode());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Success stores the retry settings and then hands the country and the number last read to the
     * host. isVerified and the views are not touched here.
     */
    @Override
    public void onAddPhoneResponse(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                applyRetryConfig(response);

                if(listener != null) {
                    listener.onPhoneConfirmed(country, phoneNumber);
                }
            } else {
                showErrorDialog(response);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Server values go into AppGlobals with defaults for missing keys: sms_retry_count 2,
     * contact_us_attempt_count 0 and resend_otp_timer 60. isVoiceCallEnabled is true only when
     * voice_call_attempt_count is above 0.
     */
    private void applyRetryConfig(JSONObject response) throws JSONException{
        JSONObject data = response.getJSONObject("data");
        AppGlobals.smsRetryCount = data.optInt("sms_retry_count", 2);
        AppGlobals.isVoiceCallEnabled = data.optInt("voice_call_attempt_count", 0) > 0;
        AppGlobals.contactUsAttemptCount = data.optInt("contact_us_attempt_count", 0);
        AppGlobals.refreshIntervalSec = data.optInt("resend_otp_timer", 60);
    }

    /**
     * The server's phone_no includes the dialing code. The first occurrence is removed, for
     * example "447700900123" with 44 gives "7700900123". The country is looked up again from that
     * code.
     */
    private void applyPhoneData(JSONObject response) throws JSONException {
        JSONObject data = response.getJSONObject("data");
        String fullPhoneNumber = data.getString("phone_no");
        dialingCode = data.getInt("dialing_code");
        phoneNumber = fullPhoneNumber.replaceFirst(String.valueOf(dialingCode), "");
        country = CommonUtils.getCountryByCode(String.valueOf(dialingCode));
        isVerified = data.optInt("is_verified") == 1;

        refreshViews();
    }

    /**
     * Meant to be called by the host. It rebuilds the body from the current country and number,
     * then arms syncPending before the status request, so the response handler can see the flag.
     */
    public void requestOtp() {
        if(requester != null) {
            buildRequestBody();

            syncPending = true;
            requester.verifyPhoneStatus(requestBody);
        }
    }

    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Shows the button on any edit, even when the number is verified and
            // updateConfirmState hid it.
            confirmButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Reached only from onVerifyPhoneResponse, after syncPending has been cleared and the number
     * reported as verified.
     */
    private void syncContactsIfPending() {
        showSyncContactsPopup();
    }

    /**
     * A title-less dialog with a transparent window background. Continue closes it and calls
     * onSyncRequested(1, 0), then removes its own click listener so a second tap does nothing.
     */
    private void showSyncContactsPopup() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.sync_contacts_popup);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.findViewById(R.id.continue_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if(listener != null) {
                    listener.onSyncRequested(1, 0);
                }

                view.setOnClickListener(null);
            }
        });

        dialog.show();
    }

    @Override
    public void onInstall(String packageName) {

    }

    @Override
    public void onCancel(String packageName) {
        // This button only appears for the "phone_no_already_associated_with_other_user" error, so
        // tapping it opens a support email headed with the error heading.
        CommonUtils.sendSupportEmail(getActivity(), errorPopup.getHeading());
    }

    @Override
    public void onBottomClick(String packageName) {

    }

    /**
     * The host implements this. It handles the back button, country selection, a confirmed number
     * and the contact sync request.
     */
    public interface OnEditPhoneNumberFragmentInteractionListener {
        void onToolbarBackPressed();
        void onDialCodeClicked();
        void onPhoneConfirmed(Country country, String phoneNumber);
        void onSyncRequested(int page, int country_id);
    }
}
