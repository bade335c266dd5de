/*
 * Runs the sign-up screen where the user sets a profile picture and full name and then submits
 * both. The name is checked against rules parsed from a JSON array in shared preferences, with the
 * field's right-hand icon updated as the user types. A picture passed in through setMediaId is
 * decoded for display and handed to a MediaPostProcessor upload task shared through
 * AppGlobals.messageHandlers. The submitting and imageReady flags tie the two together: Next
 * validates and shows the spinner, but the profile request goes out only once the upload reports
 * onTaskRemoved. The server reply arrives in onUpdateProfileResponse, which on success resets the
 * sign-up session and tells the host activity through canSeekBackward.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talronix.pepoandroid.ProfileSetupActivity;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.postmessage.MediaPostProcessor;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.CurrentUserParser;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.ValidationRule;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives profile-request replies from UserRequests and upload callbacks from MediaPostProcessor;
 * the host activity must also implement UpdateProfileFragmentInteractionListener or onAttach
 * throws.
 */
public class UpdateProfileFragment extends TrackedBaseFragment implements UserRequests.UpdateProfileListener, MediaPostProcessor.ProcessingCallback {
    Toolbar toolbar;
    private UpdateProfileFragmentInteractionListener listener;
    /**
     * Taken from AppGlobals when the fragment is constructed; read in onActivityCreated for the
     * full-name rules.
     */
    private SharedPreferences preferences = AppGlobals.preferences;

    private View rootView;
    private Bitmap profileBitmap = null;
    /**
     * Filled in onActivityCreated from the stored JSON array and passed to ValidationRule.matchAll
     * by validateFullName.
     */
    private ArrayList<ValidationRule> validationRules = new ArrayList<>();

    private Button nextButton;
    private ProgressBar progressBar;
    private ImageView profileImageView;
    private ImageView cameraView;
    private EditText fullNameField;
    /**
     * Zero means no new picture has been picked, which sends refreshImage down its branch that
     * shows only the cached bitmap or the camera placeholder.
     */
    private int mediaId;

    private UserRequests profileUpdater = new UserRequests();

    private Activity activity;
    private TextView firstLineView;
    private TextView secondLineView;
    /**
     * True from a passing Next tap until the request is sent, so onTaskRemoved knows whether to
     * resume the submission.
     */
    private boolean submitting = false;
    /**
     * Starts true so a submission with no new picture goes out at once; refreshImage sets it false
     * when an upload starts and onTaskRemoved sets it back.
     */
    private boolean imageReady = true;

    /**
     * The same task is stored in AppGlobals.messageHandlers, so it can outlive this fragment; its
     * listener is cleared whenever it is replaced or the fragment detaches.
     */
    private MediaPostProcessor uploadTask;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        // Colours the given phrase inside each line's existing text with the accent colour.
        CommonUtils.highlightText(firstLineView, firstLineView.getText().toString(), "profile picture", ContextCompat.getColor(getActivity(), R.color.color_30b3c5));
        CommonUtils.highlightText(secondLineView, secondLineView.getText().toString(), "full name", ContextCompat.getColor(getActivity(), R.color.color_30b3c5));
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_30b3c5), PorterDuff.Mode.MULTIPLY);

        ToolbarHelper.setAppBarTitle(activity, toolbar, getActivity().getResources().getString(R.string.about_you));

        CommonUtils.hideKeyboard(activity);

        UserData user = AppGlobals.currentUser;
        // The empty-string default means no rules are stored, and parsing is skipped.
        String json = preferences.getString("full_name_validation_regex", "");

        if (!json.equalsIgnoreCase("")) {
            // A JSONException stops the loop, leaving only the rules parsed before it.
            try {
                JSONArray arr = new JSONArray(json);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject jsonValidation = (JSONObject) arr.get(i);
                    validationRules.add(new ValidationRule(jsonValidation));
                }
            } catch (

                    JSONException e)

            {
                e.printStackTrace();
            }
        }

        // Only a user who already has a profile image gets the name prefilled and the remote image
        // loaded over the hidden camera placeholder.
        if (user != null && !TextUtils.isEmpty(user.getProfileImg())) {
            cameraView.setVisibility(View.GONE);

            fullNameField.setText(user.getFullName());
            ImageUtil.loadImage(user.getProfileImg(), profileImageView, false);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate so replies to updateProfile reach onUpdateProfileResponse.
        profileUpdater.setUpdateProfileListener(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_update_profile, container, false);

        // Returning true consumes every touch on the root, so touches do not fall through to views
        // underneath the fragment.
        rootView.findViewById(R.id.update_profile).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        profileImageView = (ImageView) rootView.findViewById(R.id.profile_image_view);
        cameraView = (ImageView) rootView.findViewById(R.id.camera);
        fullNameField = (EditText) rootView.findViewById(R.id.fullname);
        nextButton = (Button) rootView.findViewById(R.id.next);
        progressBar = (ProgressBar) rootView.findViewById(R.id.profile_progress);
        firstLineView = (TextView) rootView.findViewById(R.id.first_line);
        secondLineView = (TextView) rootView.findViewById(R.id.second_line);

        // If setMediaId ran before the views existed, the image was skipped there because
        // profileImageView was null; this call shows it now.
        refreshImage();

        // Taps on the image or the camera icon only call the host's canPause; the fragment opens
        // nothing itself.
        profileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.canPause();
            }
        });

        cameraView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.canPause();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is hidden first so it cannot be tapped twice; submitProfile shows it again
                // if validation fails.
                nextButton.setVisibility(View.GONE);
                CommonUtils.hideKeyboard(activity);
                submitProfile();
            }
        });

        fullNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Pan mode moves the window instead of resizing the layout while the keyboard
                    // is up.
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        });


        fullNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard's Next action behaves exactly like tapping the Next button.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    CommonUtils.hideKeyboardForView(activity, fullNameField);
                    nextButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        fullNameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validates silently on each edit; validateFullName already sets the grey or green
                // icon for both outcomes.
                if (validateFullName(false)) {
                    fullNameField.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.green_check), null);
                }
            }
        });

        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);

        return rootView;
    }

    /**
     * Shows the picked picture and starts or rejoins its upload, or falls back to the cached
     * bitmap, or to the camera placeholder when neither exists.
     */
    private void refreshImage() {
        if (mediaId != 0) {
            // new media id
            Bitmap image = BitmapUtils.decodeScaledFileByDimension(CachedEntityGetter.getInstance().getLocalMediaInfo(mediaId).getOriginalPath(),
                    (int) AppGlobals.application.getResources().getDimension(R.dimen.about_you_image_width), "width");
            // The decode is scaled by width to the about_you_image_width dimension, and nothing
            // changes if it fails or the views are not yet created.
            if (image != null && profileImageView != null) {
                profileBitmap = image;
                cameraView.setVisibility(View.GONE);
                profileImageView.setImageBitmap(profileBitmap);
                profileImageView.setVisibility(View.VISIBLE);
                // Marks the upload as pending so a submission waits for onTaskRemoved.
                imageReady = false;

                // Detaches the previous task so an earlier picture's upload no longer calls back
                // here.
                if (uploadTask != null) {
                    uploadTask.setListener(null);
                    uploadTask = null;
                }

                // Reuses a task already registered for this media id instead of starting a second
                // upload; otherwise a new one is created and registered.
                uploadTask = AppGlobals.messageHandlers.get(mediaId);

                if (uploadTask == null) {
                    uploadTask = new MediaPostProcessor(1, mediaId, 0);
                    AppGlobals.messageHandlers.put(mediaId, uploadTask);
                }

                uploadTask.setSingleItem(true);
                uploadTask.loadMediaInfo();
                uploadTask.setListener(this);

                // Starts processing only if the shared task is not already running, so a rejoined
                // upload is not restarted.
                if (!uploadTask.isProcessing()) {
                    uploadTask.processMedia();
                }
            }
        } else {
            if (profileBitmap != null) {
                cameraView.setVisibility(View.GONE);
                profileImageView.setImageBitmap(profileBitmap);
                profileImageView.setVisibility(View.VISIBLE);
                return;
            }
            cameraView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entry point for a newly picked picture; storing the id before refreshImage lets it take the
     * new-media branch.
     */
    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
        refreshImage();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // A host that does not implement the listener fails immediately with a RuntimeException
        // naming the context.
        if (context instanceof UpdateProfileFragmentInteractionListener) {
            listener = (UpdateProfileFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(
                    context.toString() + " must implement UpdateProfileFragmentInteractionListener");
        }
    }

    private void showError(String title, String message) {
        DialogHelper.showActivityOkayDialog(activity, title, message, "");
    }

    @Override
    public void onDetach() {
        // Clearing the listener and the upload task's callback keeps later events from reaching a
        // detached fragment and its released views.
        listener = null;
        CommonUtils.releaseViewResources(rootView, true);

        if (uploadTask != null) {
            uploadTask.setListener(null);
            uploadTask = null;
        }

        super.onDetach();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        nextButton.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {
        // Also Fragment.onStart here, which must reach super.
        super.onStart();
    }

    /**
     * Matches the trimmed name against all rules; a null result counts as invalid, and the dialog
     * and error event appear only when showError is true and a result exists.
     */
    private boolean validateFullName(boolean showError) {
        boolean isValid;
        ValidationRule.ValidationResult result = ValidationRule.matchAll(fullNameField.getText().toString().trim(), validationRules);

        if (result == null || !result.isValid()) {
            isValid = false;
            fullNameField.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.check), null);
        } else {
            isValid = true;
            fullNameField.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.green_check), null);
        }

        if (showError && !isValid && result != null) {
            showError(result.getErrorHeading(), result.getMessage());
            sendErrorEvent(result.getErrorCode());
        }

        return isValid;
    }

    /**
     * Sends the tracking params plus the action, the raw name and the rule's error code; any
     * exception is printed and the event is dropped.
     */
    private void sendErrorEvent(String errCode) {
        try {
            JSONObject jsonData = buildTrackingParams();
            jsonData.put("action", "profile_update");
            jsonData.put("full_name", fullNameField.getText());
            jsonData.put("error_code", errCode);
            AnalyticsTracker.trackEvent("pepo_fe_event", jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Until the image task has finished, imageReady is false, so this only sets submitting and
     * leaves the spinner up. onTaskRemoved then calls back here and the request goes out.
     */
    private void submitProfile() {
        // the profile is sent here only once the image upload is no longer pending
        if (validateFullName(true)) {
            // Example: Next is tapped while an upload runs, so imageReady is false; submitting
            // becomes true and the spinner stays until onTaskRemoved re-enters and sends.
            showLoading(true);
            submitting = true;
            if (imageReady)
                uploadProfile();
        } else {
            nextButton.setVisibility(View.VISIBLE);
            submitting = false;
        }
    }

    /**
     * Builds and sends the profile request; tags, conversation ids and location come from
     * SignUpFlowManager only when it is initialized and stay null otherwise.
     */
    private void uploadProfile() {
        JSONArray tags = null;
        JSONArray conversationIds = null;
        Place location = null;

        if (SignUpFlowManager.isInitialized()) {
            tags = SignUpFlowManager.getInstance().getTags();
            conversationIds = SignUpFlowManager.getInstance().getConversationIds();
            location = SignUpFlowManager.getInstance().getCurrentLocation();
        }
        JSONObject jsonData = buildTrackingParams();
        try {
            jsonData.put("action", "profile_update");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The uploaded media's server URL is sent as the picture path.
        String filePath = CachedEntityGetter.getInstance().getLocalMediaInfo(mediaId).getServerUrl();
        // Cleared before sending so a later onTaskRemoved does not submit a second time.
        submitting = false;
        profileUpdater.updateProfile(fullNameField.getText().toString().trim(), location, tags, conversationIds, filePath, jsonData, SignUpFlowManager.getInstance().prefixedKey("updateProfile"));
    }

    @Override
    public void onUpdateProfileResponse(JSONObject response) {
        try {
            // On failure the err object's JSON text is shown as the field's error; both outcomes
            // then clear submitting and restore the button.
            if (!response.getBoolean("success")) {
                JSONObject err = response.getJSONObject("err");
                fullNameField.setError(err.toString());
            } else {
                SignUpFlowManager.getInstance().resetSession(true, true);

                // The parser instance is not kept; only its constructor runs on the response.
                new CurrentUserParser(response);

                if (listener != null) {
                    listener.canSeekBackward();
                }
            }

            submitting = false;
            showLoading(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onTaskRemoved() {
        // The upload task has finished, so a submission that was waiting on it is resumed and
        // revalidated.
        imageReady = true;

        if (submitting) {
            submitProfile();
        }
    }

    @Override
    public void onProgress(int value) {
    }

    @Override
    public void onError() {
        // showLoading(false) already brings the Next button back; clearing submitting stops a
        // later onTaskRemoved from resubmitting, while imageReady stays false so the next tap
        // waits again.
        showLoading(false);

        if (submitting) {
            nextButton.setVisibility(View.VISIBLE);
            submitting = false;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface UpdateProfileFragmentInteractionListener {
        void canPause();

        void canSeekBackward();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen's name as the sign-up flow type, and assumes the host is a
        // ProfileSetupActivity for the network-view refresh.
        SignUpFlowManager.getInstance().setFlowType(ScreenNames.getScreenName(getClass()));
        ((ProfileSetupActivity) activity).refreshNetworkViews();
        trackContentViewOnce();
    }

}
