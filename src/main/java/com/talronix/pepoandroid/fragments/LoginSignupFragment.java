/*
 * Shows the choice between Facebook and mobile number for either login or sign-up, and changes its
 * text to match the current step held by SignUpFlowManager. onCreateView builds the buttons and
 * sets up a FacebookConnectHelper with a referrer and tracking data. onActivityCreated adds the
 * toolbar back button and the clickable terms and policies text. A Facebook login goes through the
 * helper's callbacks onLoginResult, onReady and onPicsUpdated, and ends in continueLogin, which
 * moves the flow forward through the host's canSeekBackward. The host activity must implement
 * OnFragmentInteractionListener, which onAttach enforces. onDetach clears the listener, so every
 * use of it checks for null first.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.FullScreenLoader;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import org.json.JSONObject;

public class LoginSignupFragment extends TrackedBaseFragment implements View.OnClickListener, ProfileEditor.ProfileEditListener, FacebookConnectHelper.FacebookListener {

    /**
     * Every lifecycle Log.d call here is gated by this flag, so those messages print only when it
     * is true.
     */
    private static boolean debugLogEnabled = false;
    private static String logTag="LoginSignupLog";

    private Toolbar toolbar;
    private TextView fbConnectTv;
    private TextView mobileTv;
    private TextView serviceTermsButton;
    private ImageView backButton;
    /**
     * Set in onCreateView to the sign-up or the login key. It serves as the Facebook referrer and
     * is later written as the flow's current step in continueLogin.
     */
    private String fbEventSource;

    private OnFragmentInteractionListener listener;
    private FacebookConnectHelper facebookManager;

    private FullScreenLoader loadingView;
    private FrameLayout rootLayout;

    public LoginSignupFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(debugLogEnabled)
            Log.d(logTag, "LoginSignupFragment onCreate called");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(debugLogEnabled)
            Log.d(logTag, "LoginSignupFragment onCreateView called");
        View layout = inflater.inflate(R.layout.fragment_login_signup, container, false);

        rootLayout = (FrameLayout) layout.findViewById(R.id.root_fl);
        toolbar = (Toolbar) layout.findViewById(R.id.app_bar);

        TextView selectedTv = (TextView) layout.findViewById(R.id.selected_tv);

        fbConnectTv = (TextView) layout.findViewById(R.id.fb_connect_tv);
        fbConnectTv.setOnClickListener(this);
        TextView fbConnectText = (TextView) layout.findViewById(R.id.fb_connect_text_tv);
        fbConnectText.setTypeface(TypefaceLoader.getTypeface(getActivity(),"fonts/SourceSansPro-Regular.ttf"),Typeface.NORMAL);

        mobileTv = (TextView) layout.findViewById(R.id.mobile_tv);
        mobileTv.setOnClickListener(this);

        // The step is compared with "Log in" ignoring case. The login layout shows a welcome-back
        // header, pushes the Facebook button down by dp_45, hides the helper text under it and
        // relabels both buttons. Any other step gets the sign-up layout.
        if("Log in".equalsIgnoreCase(SignUpFlowManager.getInstance().getCurrentStep())){
            selectedTv.setText(AppGlobals.application.getResources().getString(R.string.welcome_back) + "!");
            ((ViewGroup.MarginLayoutParams)fbConnectTv.getLayoutParams()).setMargins(0,
                    (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_45),0,0);
            fbConnectTv.setText("Log in with Facebook");
            fbConnectText.setVisibility(View.GONE);
            mobileTv.setText("Log in with Mobile Number");
        } else {
            // Builds a summary of what was picked earlier in the flow. For example, 3 tags and 1
            // conversation give "3 interests & 1 channel", and 0 tags with 2 conversations give "2
            // channels". When both counts are zero the header is hidden.
            String selectedText="";
            int tagsCount = SignUpFlowManager.getInstance().getTags().length();
            if(tagsCount > 0){
                selectedText=selectedText+(tagsCount>1?String.valueOf(tagsCount)+" interests":"1 interest");
            }
            int likesCount = SignUpFlowManager.getInstance().getConversationIds().length();
            if(likesCount > 0){
                // The " & " joiner is added only when the interests part is already present, so a
                // channels-only summary has no leading separator.
                if(!TextUtils.isEmpty(selectedText)){
                    selectedText = selectedText +" & ";
                }
                selectedText=selectedText+(likesCount>1?String.valueOf(likesCount)+" channels":"1 channel");
            }
            if(TextUtils.isEmpty(selectedText)){
                selectedTv.setVisibility(View.GONE);
            } else {
                selectedTv.setText(AppGlobals.application.getResources().getString(R.string.you_have_selected,selectedText));
            }
        }

        serviceTermsButton = (TextView) layout.findViewById(R.id.service_terms_button);

        facebookManager = new FacebookConnectHelper();
        facebookManager.setListener(this);
        // This check looks for "Sign up", while the layout check above looks for "Log in". A step
        // that matches neither gets the sign-up texts but the login event source.
        if("Sign up".equalsIgnoreCase(SignUpFlowManager.getInstance().getCurrentStep())){
            fbEventSource = "signUpWith.fbConnect";
        } else {
            fbEventSource = "loginWith.fbConnect";
        }

        facebookManager.setReferrer(fbEventSource);

        // The same parameter builder is used again for the click events below, so Facebook
        // tracking and button tracking carry the same base fields.
        JSONObject jsParams = buildTrackingParams();
        facebookManager.setTrackingData(jsParams);

        return layout;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(debugLogEnabled)
            Log.d(logTag, "LoginSignupFragment onActivityCreated called");
        super.onActivityCreated(savedInstanceState);

        // The back button is built in code with id app_bar_back and its own listener that calls
        // onToolbarBackPressed. Its taps do not pass through the onClick switch below.
        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.back_arrow_blue);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null){
                    listener.onToolbarBackPressed();
                }
            }
        });
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);

        // The final text is the terms_policies line, a line break, the bold clickable terms, the
        // "and" string, and the bold clickable policies, joined with spaces.
        SpannableString contestMessage = new SpannableString(AppGlobals.application.getResources().getString(R.string.terms_policies));
        SpannableString termsMessage = new SpannableString(AppGlobals.application.getResources().getString(R.string.terms_of_service));
        ClickableSpan clickableTerms = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                if (listener != null)
                    listener.onTermsClicked();
            }

        };
        Typeface boldFace = TypefaceLoader.getTypeface(getActivity(), "fonts/SourceSansPro-Bold.ttf");
        int strLen = termsMessage.length();
        // The clickable span covers the whole terms string. The colour and bold spans use an
        // inclusive end, so they also apply to text inserted at the end of the span.
        termsMessage.setSpan(clickableTerms, 0, termsMessage.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(AppGlobals.application, R.color.color_5e5e5e)), 0, strLen, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        termsMessage.setSpan(new CustomTypefaceSpan("", boldFace), 0, strLen, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        SpannableString andMessage = new SpannableString(AppGlobals.application.getResources().getString(R.string.and));
        SpannableString policyMessage = new SpannableString(AppGlobals.application.getResources().getString(R.string.policies));

        ClickableSpan clickablePolicy = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                if (listener != null)
                    listener.onPoliciesClicked();
            }

        };

        strLen = policyMessage.length();
        policyMessage.setSpan(clickablePolicy, 0, strLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        policyMessage.setSpan(new ForegroundColorSpan(ContextCompat.getColor(AppGlobals.application, R.color.color_5e5e5e)), 0, policyMessage.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        policyMessage.setSpan(new CustomTypefaceSpan("", boldFace), 0, strLen, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        serviceTermsButton.setText(TextUtils.concat(contestMessage, "\n", termsMessage, " ", andMessage, " ", policyMessage));
        // Without LinkMovementMethod the TextView would not route taps to the ClickableSpans.
        serviceTermsButton.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen's name as the flow type on every resume, so returning from another
        // screen sets it again.
        SignUpFlowManager.getInstance().setFlowType(ScreenNames.getScreenName(getClass().getSimpleName()));
        trackContentViewOnce();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to any context that is not an OnFragmentInteractionListener fails at once with
        // a RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results to the Facebook callback manager. This relies on facebookManager
        // having been created in onCreateView before any result arrives.
        if(facebookManager.getCallbackManager().onActivityResult(requestCode, resultCode, data)){
            Log.d(getClass().getName(),"Facebook Connect OnActivityResult");
        }
    }

    @Override
    public void onDetach() {
        // Drops the click listeners and the host reference on detach, so later taps or Facebook
        // callbacks do not reach the activity.
        if(backButton!=null)
            backButton.setOnClickListener(null);
        if(fbConnectTv != null)
            fbConnectTv.setOnClickListener(null);
        if(mobileTv != null)
            mobileTv.setOnClickListener(null);
        listener = null;
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                if(listener!=null)
                    listener.onToolbarBackPressed();
                break;
            case R.id.fb_connect_tv:
                trackFbConnectClick(v);
                break;
            case R.id.mobile_tv:
                trackMobileClick(v);
                break;
        }
    }

    /**
     * Login starts before the event is built. A failure while building or sending the event is
     * only printed, so it cannot stop the login.
     */
    protected void trackFbConnectClick(View v){
        facebookManager.login();
        JSONObject jsParams = buildTrackingParams();
        try {
            jsParams.put("action", "fb_connect_click");
            AnalyticsTracker.trackEvent("pepo_fe_event", jsParams);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The mobile option opens nothing here; it asks the host to move on through canSeekBackward,
     * the same call continueLogin makes, and then logs the click.
     */
    protected void trackMobileClick(View v){
        if(listener!=null)
            listener.canSeekBackward();
        JSONObject jsParams = buildTrackingParams();
        try {
            jsParams.put("action", "button_contd_mobile_number_click");
            AnalyticsTracker.trackEvent("pepo_fe_event", jsParams);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onLoginResult(com.facebook.login.LoginResult loginResult) {
        showLoading();
        if(!SignUpFlowManager.getInstance().shouldUpdateProfile()){
            continueLogin();
        }
    }

    @Override
    public void onLoginFailed(ApiError error) {

    }

    @Override
    public void onError(String error) {
        // Only the error text "start_again", matched ignoring case, restarts the app. Empty or
        // other errors are ignored.
        if(!TextUtils.isEmpty(error) && error.equalsIgnoreCase("start_again")){
            CommonUtils.restartApp();
        }
    }

    @Override
    public void onReady() {
        // When the profile needs updating, the referrer is switched to the prefixed
        // "updateProfile" key before syncing. The sync completes through onPicsUpdated, which then
        // continues the login.
        if(!SignUpFlowManager.getInstance().shouldUpdateProfile()){
            continueLogin();
        } else {
            String setPicReferrer = SignUpFlowManager.getInstance().prefixedKey("updateProfile");
            facebookManager.setReferrer(setPicReferrer);
            facebookManager.syncWithoutLogin();
        }
    }

    @Override
    public void onProfileSynced(UserData user) {

    }

    @Override
    public void onFriendsCount(int facebookFriendsCount) {

    }

    @Override
    public void onSessionExpired() {

    }

    @Override
    public void onPicsUpdated(String path, String cover) {
        continueLogin();
    }

    @Override
    public void onFieldUpdated(JSONObject details) {

    }

    @Override
    public void onProfileUpdateError(JSONObject details) {
        hideLoading();
    }

    @Override
    public void onFieldUpdateError(JSONObject details) {

    }

    /**
     * Each call creates and adds a new loader view. hideLoading removes only the one stored in
     * loadingView.
     */
    private void showLoading() {
        if (rootLayout != null) {
            loadingView = new FullScreenLoader(getActivity());
            rootLayout.addView(loadingView.getView());
            loadingView.showProgress(getResources().getString(R.string.loading));
        }
    }

    private void hideLoading() {
        if (rootLayout != null && loadingView != null) {
            rootLayout.removeView(loadingView.getView());
            loadingView = null;
        }
    }

    /**
     * The step is stored before the host is notified, so the host sees the new step when
     * canSeekBackward runs.
     */
    private void continueLogin(){
        SignUpFlowManager.getInstance().setCurrentStep(fbEventSource);
        hideLoading();
        if(listener!=null)
            listener.canSeekBackward();
    }



    public interface OnFragmentInteractionListener {
        void onToolbarBackPressed();
        void canSeekBackward();
        void onPoliciesClicked();
        void onTermsClicked();
    }
}
