/*
 * Runs the edit-profile screen: it shows the user's picture, cover, name, bio, location, tags,
 * social links and profile visibility, and saves changes back through ProfileEditor. Loading
 * starts in onActivityCreated with userRequests.loadEditProfile, and the onEditProfilePermissions
 * callback fills user, userProfile, socialLinks and privacyOptions, which most other methods read.
 * Edits are tracked by the profileChanged, coverChanged and dataChanged flags, by a picked
 * location and by text comparisons in isDirty. A new profile picture starts uploading as soon as
 * it is chosen, through GetConnectionParams and then UploadPhotoTask. Save runs handleSave, which
 * may crop the cover in CoverImageSaveTask and then goes through finishSaveFlow, exitEditor and
 * saveProfile; the result comes back through onPicsUpdated or onProfileUpdateError, and the host
 * activity, which must implement EditProfileListener, receives onEditFinished.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.EditLinkDialog;
import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.imagecrop.view.ImageRectCropView;
import com.talronix.pepoandroid.customview.typeface.PepoBoldTextView;
import com.talronix.pepoandroid.customview.typeface.PepoSemiBoldTextView;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.GetConnectionParams;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UploadPhotoTask;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.config.TagsConfig;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Tag.TagEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.EditPermissions;
import com.talronix.pepoandroid.pojos.Image;
import com.talronix.pepoandroid.pojos.PhotoUploadItem;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UploadInfo;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.UserProfile;
import com.talronix.pepoandroid.pojos.ValidationRule;
import com.talronix.pepoandroid.pojos.social.SocialLinks;
import com.android.volley.VolleyError;
import android.os.AsyncTask;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragment extends TrackedBaseFragment implements View.OnClickListener, View.OnTouchListener, EditLinkDialog.EditLinkListener,
                                                                   ImageRectCropView.TouchListener, ImageRectCropView.SingleTapListener,
                                                                    GetConnectionParams.ParamsListener, UploadPhotoTask.UploadListener,
                                                                    ProfileEditor.ProfileEditListener,
                                                                    UserRequests.EditProfileListener, FacebookConnectHelper.FacebookListener {
    /**
     * Sent as the "action" value of the save analytics event. onClick sends that event only when
     * isDirty() is false after handleSave, that is, when Save was pressed with nothing to persist.
     */
    private static String saveActionName = "save_with_no_change";
    /**
     * Set when Save is tapped. onComplete resumes the save flow after the profile picture upload
     * only when this is true, so an upload that finishes before Save is pressed does not close the
     * editor.
     */
    private boolean saveRequested;
    /**
     * Set only when a privacy button picks a value that differs from the current one. isDirty
     * counts it, saveProfile writes privacySetting into userProfile only when it is set, and only
     * onPicsUpdated clears it.
     */
    private boolean dataChanged;
    private ImageView loaderImage;
    private AnimationDrawable loaderAnimation;
    private FrameLayout loadProgressLayout;
    private ScrollView mainScrollView;
    private RelativeLayout mainLayout;
    private ImageView coverPhotoView;
    private ImageView profilePicView;
    private ImageView verifiedIconView;
    private EditText nameEdittext;
    private EditText bioEdittext;
    private TextView locationTextView;
    /**
     * Filled by setCoverImage for bundled asset covers, where the image value is parsed as a
     * resource id; reset to 0 on every setCoverImage call.
     */
    private int coverImageResId;
    private String coverImageName;
    /**
     * Assigned directly by newInstance rather than stored in the arguments bundle. It is passed
     * back to the host in onProfileTypeChanged and to ImageUtil.loadImageWithFallback.
     */
    private int tabPosition;
    private boolean coverCropShown;
    private FrameLayout coverCropperLayout;
    private Place userLocation;
    private Button everyoneButton;
    private Button hideForEveryoneButton;
    private Button onlyFolloweesButton;
    /**
     * Current visibility choice. The privacy buttons store a lowercased string-resource value, and
     * every comparison with it ignores case.
     */
    private String privacySetting;
    private ImageView fb;
    private ImageView twitter;
    private ImageView linkedin;
    private ImageView instagram;
    private ImageView medium;
    private ImageView webpage;
    private ImageView snapchat;
    private EditLinkDialog inputDialog;
    private RelativeLayout tagsParentLayout;
    private FlowLayout moreOptionsTagsLayout;
    private BroadcastReceiver tagsReceiver;
    /**
     * Remembers which social dialog was last opened, so that onFieldUpdateError can reopen the
     * same dialog after its error message is dismissed.
     */
    private String pendingSocialType;
    private TextView addTagsText;
    private ImageView addTagsIcon;
    private TextView addTagDescription;
    private EditPermissions privacyOptions;
    private LinearLayout locationSection;
    private UserProfile userProfile;
    private TextWatcher nWatcher;
    private LinearLayout accountsSection;
    private RelativeLayout findMeSection;
    private Button fbLoginButton;
    private TextView facebookText;
    private FrameLayout moreOptionsFrame;
    /**
     * Mirrors whether the options frame was last shown or hidden through showView or hideView;
     * onBackPressedHandled closes the frame first while this is true.
     */
    private boolean optionsVisible;
    private LinearLayout fbPrivacySection;
    private FrameLayout extraViews;
    private SocialLinks socialLinks;
    private FacebookConnectHelper fbConnector;
    private FrameLayout verifiedBadgeView;
    private UserData user;
    private TextView verifiedLabelText;
    private TextView whoCanSeeText;
    /**
     * Set by onFacebookConnected. In handleSave it selects the branches that save at once and ask
     * ProfileEditor to download the picture instead of waiting for an upload. It is cleared at the
     * end of every handleSave call, so it affects one save only.
     */
    private boolean skipSave;
    private ImageView overlayView;
    private TextView savingText;
    private ImageRectCropView coverCropView;
    private TextView dragToRepositionText;
    /**
     * Non-null only after the user picks a place through setLocation. Any non-null value makes
     * isDirty true, and saveProfile sends it through socialManager.setCityData.
     */
    private Place selectedLocation;
    private EditProfileListener listener;
    private boolean editDetailsFlag;
    private boolean fbConnectFlag;
    private boolean twitterConnectFlag;
    private boolean instaConnectFlag;
    private View rootView;
    private Toolbar toolbar;
    private ImageView backButton;
    private PepoSemiBoldTextView saveButton;
    private boolean mediaRequested;
    private GetConnectionParams connectionParamsTask;
    private UploadPhotoTask profileUploadTask;
    private UploadPhotoTask coverUploadTask;
    private Bitmap profileBitmap;
    private Bitmap coverBitmap;
    /**
     * True once the profile picture upload completes (onComplete) or when a Facebook picture URL
     * is used directly (applyFbDetails), which needs no upload.
     */
    private boolean profileUploaded;
    /**
     * Set by setProfileImage and applyFbDetails. Cleared by onPicsUpdated, by onProfileUpdateError
     * and by setPendingReload(true).
     */
    private boolean profileChanged;
    private boolean coverChanged;
    private boolean profileLoaded = false;
    private boolean coverLoaded = false;
    /**
     * Each holds one temporary file name that serves as the lookup key in the map returned to
     * onSuccess. onActivityCreated appends the name again every time it runs, but only index 0 is
     * read, so the repeats do not change the lookup.
     */
    private JSONArray coverUploadParams = new JSONArray();
    private JSONArray profileUploadParams = new JSONArray();
    /**
     * An empty path means no local file is waiting for upload; onSuccess skips the matching upload
     * when its path is empty.
     */
    private String profileImagePath = "";
    private String coverImagePath = "";
    /**
     * CoverImageSaveTask writes the cropped cover JPEG here, named by the current time in
     * milliseconds.
     */
    private File cacheDir = FileUtils.getCacheDir(AppGlobals.application, "cache");
    private String coverUrl = "";
    private String profileUrl = "";
    private String profileImageId = "";
    private String coverImageId = "";
    private SharedPreferences preferences = AppGlobals.preferences;
    /**
     * Built in onActivityCreated from the "full_name_validation_regex" preference; the name
     * watcher matches the trimmed name against all of them.
     */
    private ArrayList<ValidationRule> nameValidationRules = new ArrayList<>();
    /**
     * Result of the last name validation. isDirty and saveProfile count a changed name only while
     * this is true.
     */
    private boolean nameVerified = false;
    /**
     * Free-text location copied from Facebook. saveProfile sends it only when no place was picked;
     * applyFbDetails clears selectedLocation so that this text is the one used.
     */
    private String pendingLoc = "";
    private ProfileEditor socialManager = new ProfileEditor();
    private boolean coverUploaded = false;
    /**
     * Stops a second saveProfile call from starting another update while one is in flight; cleared
     * by onPicsUpdated and onProfileUpdateError.
     */
    private boolean saving = false;
    private String savedLocation = "";
    /**
     * Set once the user confirms the discard dialog; from then on hasUnsavedChanges is false, so
     * back presses and exitEditor no longer ask again or save.
     */
    private boolean discardConfirmed = false;
    private List<String> tagNames = new ArrayList<>();
    private UserRequests userRequests = new UserRequests();
    private Resources resources = AppGlobals.application.getResources();
    Typeface boldItalicFont = TypefaceLoader.getTypeface(AppGlobals.application,
            "fonts/SourceSansPro-BoldItalic.ttf");
    Typeface regularFont = TypefaceLoader.getTypeface(AppGlobals.application,
            "fonts/SourceSansPro-Regular.ttf");
    /**
     * When true and the view is being reloaded, onEditProfilePermissions repopulates the form from
     * the fetched data instead of keeping what is on screen.
     */
    private boolean reloadPending = false;
    /**
     * Reported to the host through onEditFinished; set by any successful social link update,
     * Facebook event or completed save.
     */
    private boolean profileEdited = false;

    /**
     * A pending reload drops the local picture change, so isDirty no longer counts it and the next
     * onEditProfilePermissions refills the form from fresh data.
     */
    public void setPendingReload(boolean pendingReload) {
        reloadPending = pendingReload;
        if (pendingReload) {
            profileChanged = false;
        }
    }

    /**
     * A null place clears the selection but keeps whatever label is already shown; a non-null
     * place both marks the form dirty and replaces the label.
     */
    public void setLocation(Place place) {
        this.selectedLocation = place;
        if (place != null) {
            locationTextView.setText(place.getDisplayText2());
        }
    }

    public void setTwitterConnect(boolean twitterConnectFlag) {
        this.twitterConnectFlag = twitterConnectFlag;
    }

    public void setInstaConnect(boolean instaConnectFlag) {
        this.instaConnectFlag = instaConnectFlag;
    }

    public void setEditDetails(boolean editDetailsFlag) {
        this.editDetailsFlag = editDetailsFlag;
    }

    public void setFbConnect(boolean fbConnectFlag) {
        this.fbConnectFlag = fbConnectFlag;
    }

    /**
     * The arguments bundle is created empty but must exist, because onActivityCreated and onPause
     * call getArguments() without a null check and write the "reloading" flag into it.
     */
    public static EditProfileFragment newInstance(int tabPosition) {
        EditProfileFragment fragment = new EditProfileFragment();
        Bundle args = new Bundle();
        fragment.tabPosition = tabPosition;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing keys read as false, so a fragment created through newInstance starts with all
        // four flags off unless the setters change them.
        if (getArguments() != null) {
            fbConnectFlag = getArguments().getBoolean("fb_connect");
            editDetailsFlag = getArguments().getBoolean("editDetails");
            twitterConnectFlag = getArguments().getBoolean("twitterConnect");
            instaConnectFlag = getArguments().getBoolean("instaConnect");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each lookup below searches inside its section view, so the ids only need to be unique
        // within that section.
        rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        mainScrollView = (ScrollView) rootView.findViewById(R.id.main_scroll_view);
        mainLayout = (RelativeLayout) rootView.findViewById(R.id.edit_profile_user_main_layout);
        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        loaderImage = (ImageView) rootView.findViewById(R.id.fetching_chats_loader);
        // The cast requires the loader image's background to be an AnimationDrawable; setLoading
        // starts and stops it.
        loaderAnimation = (AnimationDrawable) loaderImage.getBackground();
        loadProgressLayout = (FrameLayout) rootView.findViewById(R.id.load_progress);
        savingText = (TextView) loadProgressLayout.findViewById(R.id.saving_profile);
        findMeSection = (RelativeLayout) rootView.findViewById(R.id.profile_find_me_included);
        fb = (ImageView) findMeSection.findViewById(R.id.fb);
        twitter = (ImageView) findMeSection.findViewById(R.id.twitter);
        instagram = (ImageView) findMeSection.findViewById(R.id.instagram);
        linkedin = (ImageView) findMeSection.findViewById(R.id.linkedin);
        webpage = (ImageView) findMeSection.findViewById(R.id.webpage);
        medium = (ImageView) findMeSection.findViewById(R.id.medium);
        snapchat = (ImageView) findMeSection.findViewById(R.id.snapchat);
        accountsSection = (LinearLayout) rootView.findViewById(R.id.accounts_section);
        facebookText = (TextView) accountsSection.findViewById(R.id.facebook_text);
        fbLoginButton = (Button) accountsSection.findViewById(R.id.fb_login_button);
        fbPrivacySection = (LinearLayout) accountsSection.findViewById(R.id.fb_privacy_ll);
        whoCanSeeText = (TextView) fbPrivacySection.findViewById(R.id.who_can_see_facebook);
        extraViews = (FrameLayout) rootView.findViewById(R.id.extra_views);
        // The Facebook helper is created with every new view and reports back to this fragment; it
        // is also handed to socialManager in onActivityCreated.
        fbConnector = new FacebookConnectHelper();
        fbConnector.setReferrer("editPofile.fbConnect");
        fbConnector.setListener(this);
        fbConnector.setTrackingData(buildTrackingParams());
        moreOptionsFrame = (FrameLayout) rootView.findViewById(R.id.more_options_frameLayout);
        everyoneButton = (Button) moreOptionsFrame.findViewById(R.id.everyone_btn);
        hideForEveryoneButton = (Button) moreOptionsFrame.findViewById(R.id.hide_for_everyone_btn);
        onlyFolloweesButton = (Button) moreOptionsFrame.findViewById(R.id.only_people_i_follow_btn);
        tagsParentLayout = (RelativeLayout) rootView.findViewById(R.id.tags_parent_rl);
        moreOptionsTagsLayout = (FlowLayout) rootView.findViewById(R.id.tags_fl);
        addTagsIcon = (ImageView) rootView.findViewById(R.id.add_tags_iv);
        addTagDescription = (TextView) rootView.findViewById(R.id.add_tag_description);
        addTagsText = (TextView) rootView.findViewById(R.id.add_tags_tv);
        addTagsText.setText(AppGlobals.application.getString(R.string.add_tags,
                Integer.valueOf(TagsConfig.getMaxTags())));
        coverPhotoView = (ImageView) mainLayout.findViewById(R.id.cover_photo);
        overlayView = (ImageView) mainLayout.findViewById(R.id.overlay);
        coverCropperLayout = (FrameLayout) mainLayout.findViewById(R.id.profile_cover_cropper_view);
        coverCropView = (ImageRectCropView) coverCropperLayout.findViewById(R.id.edited_chat_cover_image);
        coverCropView.setmTouchListener(this);
        coverCropView.setSingleTapListener(this);
        profilePicView = (ImageView) mainLayout.findViewById(R.id.profile_pic);
        verifiedIconView = (ImageView) mainLayout.findViewById(R.id.verified_icon);
        dragToRepositionText = (TextView) coverCropperLayout.findViewById(R.id.drag_to_reposition);
        verifiedBadgeView = (FrameLayout) mainLayout.findViewById(R.id.verified_badge_view);
        nameEdittext = (EditText) mainLayout.findViewById(R.id.editable_name);
        bioEdittext = (EditText) mainLayout.findViewById(R.id.editable_bio);
        locationSection = (LinearLayout) mainLayout.findViewById(R.id.location_section);
        locationTextView = (TextView) locationSection.findViewById(R.id.location);
        ImageView editPhotoView = (ImageView) mainLayout.findViewById(R.id.edit_photo);
        verifiedLabelText = (TextView) mainLayout.findViewById(R.id.follows_you);
        // Marks the name as valid when it passes the configured validation rules
        nWatcher = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // The trimmed name is matched against every rule; a null result counts as invalid,
                // so the grey check is shown and nameVerified becomes false.
                ValidationRule.ValidationResult result = ValidationRule.matchAll(editable.toString().trim(),
                        nameValidationRules);
                if (result != null && result.isValid()) {
                    nameEdittext.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getActivity().getResources().getDrawable(R.drawable.green_check), null);
                    nameVerified = true;
                } else {
                    nameEdittext.setCompoundDrawablesWithIntrinsicBounds(null, null,
                            getActivity().getResources().getDrawable(R.drawable.check), null);
                    nameVerified = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
        };
        nameEdittext.addTextChangedListener(nWatcher);
        locationSection.setOnClickListener(this);
        profilePicView.setOnClickListener(this);
        fb.setOnClickListener(this);
        twitter.setOnClickListener(this);
        instagram.setOnClickListener(this);
        linkedin.setOnClickListener(this);
        webpage.setOnClickListener(this);
        medium.setOnClickListener(this);
        snapchat.setOnClickListener(this);
        // The root and the options frame get the shared onTouch handler, which consumes touches
        // only for the ids it lists.
        rootView.setOnTouchListener(this);
        addTagsIcon.setOnClickListener(this);
        everyoneButton.setOnClickListener(this);
        hideForEveryoneButton.setOnClickListener(this);
        onlyFolloweesButton.setOnClickListener(this);
        moreOptionsFrame.setOnTouchListener(this);
        fbLoginButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Builds the Facebook status line from one of three string resources and makes parts of it
     * tappable. Each span uses fixed character offsets into the resource text, so a reworded or
     * translated string must still be at least as long as the largest offset, or setSpan throws
     * IndexOutOfBoundsException.
     */
    private void bindFacebookText() {
        SpannableString ss = null;
        ClickableSpan clickable = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                showFacebookHelp();
            }
        };

        ClickableSpan clickableToCover = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                scrollToCover();
            }
        };
        ClickableSpan clickableOpenOverlayHelp = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                openOverlayHelp();
            }
        };
        // Until both user and userProfile are loaded, ss stays null and the text view is cleared.
        if (!(user == null || userProfile == null)) {

            if(UserPreferences.getInstance().isFbConnected()){
                // Verified users and internal users get the text whose tail scrolls to the cover;
                // everyone else gets a help link plus the same scroll link.
                if (user.isVerified() || user.isPepoInternal()){
                    ss = new SpannableString(resources.getString(R.string.fb_connected_and_verified));
                    ss.setSpan(clickableToCover, 79, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new CustomTypefaceSpan("", boldItalicFont), 79, ss.length(),
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)), 79,  ss.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
                else {
                    ss = new SpannableString(resources.getString(R.string.fb_connected_but_not_verified));
                    ss.setSpan(clickableOpenOverlayHelp, 50, 80, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new CustomTypefaceSpan("", boldItalicFont), 50, 80,
                            Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)), 50,  80,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

                    ss.setSpan(clickableToCover, 82, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new CustomTypefaceSpan("", boldItalicFont), 82, ss.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)), 82,  ss.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            else{
                //fb not connected
                ss = new SpannableString(resources.getString(R.string.fb_not_connected));
                // When Facebook is not connected, the single tappable range opens the verify help
                // through the listener.
                ss.setSpan(clickable, 26, 42, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new CustomTypefaceSpan("", boldItalicFont), 26, 42,
                        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)), 26,  42,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }

        }

        // LinkMovementMethod is what lets the ClickableSpans receive taps; without it the spans
        // are only styled.
        facebookText.setText(ss);
        facebookText.setMovementMethod(LinkMovementMethod.getInstance());
        updateFbSection();
        bindPrivacyText();
    }

    /**
     * Maps the stored visibility value to its display label by comparing it, ignoring case, with
     * the "everyone", "my_followees" and "none" resources. A value that matches none of them
     * yields an empty label, so the sentence ends with just the separating space.
     */
    private void bindPrivacyText() {
        privacySetting = userProfile.getProfileVisibility();

        String tempPrivacyText = "";

        if(privacySetting.equalsIgnoreCase(AppGlobals.application.getResources().getString(R.string.everyone))) {
            tempPrivacyText = AppGlobals.application.getResources().getString(R.string.everyone);
        }else if(privacySetting.equalsIgnoreCase(AppGlobals.application.getResources().getString(R.string.my_followees))) {
            tempPrivacyText = AppGlobals.application.getResources().getString(R.string.only_people_i_follow);
        }else if(privacySetting.equalsIgnoreCase(AppGlobals.application.getResources().getString(R.string.none))) {
            tempPrivacyText = AppGlobals.application.getResources().getString(R.string.hide_for_everyone);
        }

        bindWhoCanSee(tempPrivacyText);
    }

    /**
     * Appends the label after the fixed sentence with a space and makes everything from offset 72
     * to the end tappable, which opens the options frame. The sentence resource must therefore be
     * at least 72 characters long.
     */
    private void bindWhoCanSee(String privacyValue) {
        ClickableSpan clickableToMoreOptions = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                showView(moreOptionsFrame);
            }
        };

        String tempTextToCheck = TextUtils.concat(resources.getString(R.string.who_will_see_facebook), " ", privacyValue).toString();
        SpannableString ss = new SpannableString(tempTextToCheck);
        ss.setSpan(clickableToMoreOptions, 72, tempTextToCheck.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new CustomTypefaceSpan("", boldItalicFont), 72, tempTextToCheck.length(),
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)), 72,  tempTextToCheck.length(),Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        whoCanSeeText.setText(ss);
        whoCanSeeText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Connected users see the privacy section instead of the login button, and vice versa; both
     * views are always set, so calling it again is harmless.
     */
    private void updateFbSection() {
        if (UserPreferences.getInstance().isFbConnected()) {
            fbLoginButton.setVisibility(View.GONE);
            fbPrivacySection.setVisibility(View.VISIBLE);
            return;
        } else {
            fbLoginButton.setVisibility(View.VISIBLE);
            fbPrivacySection.setVisibility(View.GONE);
            return;
        }
    }

    private void showFacebookHelp() {
        if (listener != null) {
            listener.onVerifyStatusClicked();
        }
    }
    /**
     * Leads to the same host callback as showFacebookHelp; the two span handlers differ only in
     * which text range calls them.
     */
    private void openOverlayHelp() {
        if (listener != null) {
            listener.onVerifyStatusClicked();
        }
    }
    /**
     * Asks the host to scroll to the top, where the cover and verified badge sit.
     */
    private void scrollToCover() {
        if (listener != null) {
            listener.onScrollTo(0,0);
        }
    }

    /**
     * optionsVisible follows the last showView or hideView call whatever view is passed; in this
     * class both are only called with moreOptionsFrame.
     */
    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
        optionsVisible = true;
    }

    public void hideView(View view) {
        view.setVisibility(View.GONE);
        optionsVisible = false;
    }

    /**
     * Switches each social icon between its active and inactive drawable according to whether that
     * link URL is empty. Nothing happens before socialLinks is built in onEditProfilePermissions,
     * and the section becomes visible only on the first call that runs after that.
     */
    public void updateSocialIcons() {
        if (socialLinks != null) {
            if (!TextUtils.isEmpty(socialLinks.getFacebookUrl())) {
                fb.setImageDrawable(resources.getDrawable(R.drawable.fb_active));
            } else {
                fb.setImageDrawable(resources.getDrawable(R.drawable.fb_inactive));
            }
            if (!TextUtils.isEmpty(socialLinks.getTwitterUrl())) {
                twitter.setImageDrawable(resources.getDrawable(R.drawable.twitter_active));
            } else {
                twitter.setImageDrawable(resources.getDrawable(R.drawable.twitter_inactive));
            }
            if (!TextUtils.isEmpty(socialLinks.getInstagramUrl())) {
                instagram.setImageDrawable(resources.getDrawable(R.drawable.instagram_active));
            } else {
                instagram.setImageDrawable(resources.getDrawable(R.drawable.instagram_inactive));
            }
            if (!TextUtils.isEmpty(socialLinks.getWebsiteUrl())) {
                webpage.setImageDrawable(resources.getDrawable(R.drawable.webpage_active));
            } else {
                webpage.setImageDrawable(resources.getDrawable(R.drawable.webpage_inactive));
            }
            if (!TextUtils.isEmpty(socialLinks.getMediumUrl())) {
                medium.setImageDrawable(resources.getDrawable(R.drawable.medium_active));
            } else {
                medium.setImageDrawable(resources.getDrawable(R.drawable.medium_inactive));
            }
            if (!TextUtils.isEmpty(socialLinks.getSnapchatUrl())) {
                snapchat.setImageDrawable(resources.getDrawable(R.drawable.snapchat_active));
            } else {
                snapchat.setImageDrawable(resources.getDrawable(R.drawable.snapchat_inactive));
            }
            if (!TextUtils.isEmpty(socialLinks.getLinkedinUrl())) {
                linkedin.setImageDrawable(resources.getDrawable(R.drawable.in_active));
            } else {
                linkedin.setImageDrawable(resources.getDrawable(R.drawable.in_inactive));
            }
            findMeSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While loading, the overlay gets this fragment as touch listener; onTouch returns true for
     * load_progress, so taps do not reach the form underneath.
     */
    public void setLoading(boolean isLoading) {
        if (isLoading) {
            loaderAnimation.start();
            loadProgressLayout.setVisibility(View.VISIBLE);
            loadProgressLayout.setOnTouchListener(this);
        } else {
            loadProgressLayout.setVisibility(View.GONE);
            loaderAnimation.stop();
            loadProgressLayout.setOnTouchListener(null);
        }
    }

    /**
     * The first start shows the loader and waits for data. After onPause has set "reloading", a
     * view whose user data is already held is redrawn at once from the fields. In both cases
     * loadEditProfile is requested again, and its answer arrives in onEditProfilePermissions.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        userRequests.setEditProfileListener(this);

        if (!getArguments().getBoolean("reloading")) {
            setLoading(true);
        } else if (user != null) {
            refreshTags();
            loadProfilePic();
            loadLocation();
            applyPrivacyRules();
            bindFacebookText();
            mainScrollView.setVisibility(View.VISIBLE);
            extraViews.setVisibility(View.VISIBLE);
        }
        userRequests.loadEditProfile();

        inputDialog = new EditLinkDialog(getActivity());

        initToolbar();

        // Index 0 of each array is the key onSuccess uses to find the upload details for that
        // image.
        profileUploadParams.put("tmp_profile.jpg");
        coverUploadParams.put("tmp_cover.jpg");

        socialManager.setProfileListener(this);
        socialManager.setFacebookSession(fbConnector);
        // The preference holds a JSON array of rule objects. If parsing fails part way, the rules
        // already added stay in use and the rest are lost.
        String nameValidationRegex = preferences.getString("full_name_validation_regex", "");

        if (!nameValidationRegex.equalsIgnoreCase("")) {
            try {
                JSONArray namesJson = new JSONArray(nameValidationRegex);
                for (int i = 0; i < namesJson.length(); i++) {
                    final JSONObject nameJson = (JSONObject) namesJson.get(i);
                    nameValidationRules.add(new ValidationRule(nameJson));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Expects a "data" extra holding JSON with a "user_tags" array of ids. Ids not found are
        // skipped. A non-numeric id throws, and the whole update is dropped.
        // The receiver of an earlier view stays registered until onDetach and serves this one.
        if (tagsReceiver != null) {
            // Registering again would leave two receivers, and each would redraw the tags for
            // every broadcast.
            return;
        }
        tagsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONArray tagIds = new JSONObject(intent.getStringExtra("data")).getJSONArray("user_tags");
                    ArrayList<Tag> tagList = new ArrayList<Tag>();
                    for (int i = 0; i < tagIds.length(); i++) {
                        int tagId = Integer.parseInt(tagIds.getString(i));
                        Tag tag = AppGlobals.application.getTagById(tagId);
                        if (tag != null) {
                            tagList.add(tag);
                        }
                    }
                    // showTags also stores the list in userProfile, so the next Edit tag tap
                    // passes these tags to the host.
                    showTags(tagList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(tagsReceiver,
                new IntentFilter("user_tags_update"));
    }

    private void initToolbar() {
        // The toolbar is rebuilt each time the view is created, with a close icon on the left and
        // a Save text view on the right.
        ToolbarHelper.setAppBarTitle(getActivity(), toolbar, "Edit Profile");

        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setBackgroundResource(android.R.color.transparent);
        // The back button is made square, using the same AppGlobals value for width and height.
        backButton.setLayoutParams(new ViewGroup.LayoutParams(AppGlobals.screenHeight, AppGlobals.screenHeight));
        backButton.setImageDrawable(resources.getDrawable(R.drawable.close_blue_big));
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        // The action bar exists only after setSupportActionBar; its own title is hidden because
        // ToolbarHelper sets the title text.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }

        saveButton = new PepoSemiBoldTextView(getActivity());
        // Giving the view the id R.id.save is what routes its taps to the save case in onClick.
        saveButton.setId(R.id.save);
        saveButton.setText(R.string.save);
        saveButton.setTextSize(20);
        saveButton.setTextColor(resources.getColor(R.color.color_30b3c5));
        saveButton.setOnClickListener(this);

        ToolbarHelper.addEndView(getActivity(), toolbar, saveButton);
    }

    /**
     * Attaching to a host that does not implement EditProfileListener fails at once with a
     * RuntimeException, rather than later at the first callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EditProfileListener) {
            listener = (EditProfileListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Detaches every callback source so that late upload, Facebook or broadcast results do not
     * reach a detached fragment. Running uploads are cancelled.
     */
    @Override
    public void onDetach() {
        listener = null;
        rootView.setOnTouchListener(null);
        facebookText.setOnClickListener(null);
        profileBitmap = null;
        coverBitmap = null;
        if (coverUploadTask != null) {
            coverUploadTask.cancelAll();
            coverUploadTask.setListener((UploadPhotoTask.UploadListener) null);
        }
        if (profileUploadTask != null) {
            profileUploadTask.cancelAll();
            profileUploadTask.setListener((UploadPhotoTask.UploadListener) null);
        }
        if (connectionParamsTask != null) {
            connectionParamsTask.setListener((GetConnectionParams.ParamsListener) null);
        }
        if (nWatcher != null) {
            nameEdittext.removeTextChangedListener(nWatcher);
            nWatcher = null;
        }

        saveButton.setOnClickListener(null);
        loadProgressLayout.setOnTouchListener(null);
        loaderAnimation = null;
        backButton.setOnClickListener(null);
        if (userProfile != null) {
            if (coverCropView != null) {
                coverCropView.setmTouchListener(null);
                coverCropView.setSingleTapListener(null);
            }
            verifiedIconView.setOnClickListener(null);
        }
        locationSection.setOnClickListener(null);
        profilePicView.setOnClickListener(null);
        socialManager.setProfileListener((ProfileEditor.ProfileEditListener) null);
        socialManager.setFacebookSession((FacebookConnectHelper) null);
        socialManager = null;
        fbLoginButton.setOnClickListener(null);
        fbConnector.setListener((FacebookConnectHelper.FacebookListener) null);
        CommonUtils.releaseViewResources(this.rootView, true);
        // Unregistering and nulling the receiver lets the next onActivityCreated register a fresh
        // one.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tagsReceiver);
        tagsReceiver = null;
        whoCanSeeText.setMovementMethod(null);
        facebookText.setMovementMethod(null);
        fb.setOnClickListener(null);
        twitter.setOnClickListener(null);
        instagram.setOnClickListener(null);
        linkedin.setOnClickListener(null);
        webpage.setOnClickListener(null);
        medium.setOnClickListener(null);
        snapchat.setOnClickListener(null);
        addTagsIcon.setOnClickListener(null);
        everyoneButton.setOnClickListener(null);
        hideForEveryoneButton.setOnClickListener(null);
        onlyFolloweesButton.setOnClickListener(null);
        moreOptionsFrame.setOnTouchListener(null);
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the arguments so that the next onActivityCreated and onEditProfilePermissions take the
     * reload path and keep the user's unsaved edits on screen.
     */
    @Override
    public void onPause() {
        getArguments().putBoolean("reloading", true);
        super.onPause();
    }

    /**
     * false means the profile picture was tapped and true means the cover (see onSingleTap); the
     * host gets the flag together with tabPosition and opens the media picker.
     */
    public void setMediaRequested(boolean mediaRequested) {
        this.mediaRequested = mediaRequested;
        if (listener != null) {
            listener.onProfileTypeChanged(tabPosition, this.mediaRequested);
        }
    }

    public void openLocationPicker() {
        if (listener != null) {
            listener.onLocationRequested();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_tag:
            case R.id.add_tags_iv:
                // Opens the tag picker only when the server allows tag edits, passing the current
                // tag list; otherwise the tap is ignored.
                if (privacyOptions != null && privacyOptions.isTagsAllowed()) {
                    listener.onProfileRequested("profile_page", 0L, TagEntityModel.convertIntoTagObject(userProfile.getTagIds()));
                    break;
                }
                // Does nothing when tags cannot be edited
                break;
            case R.id.location_section:
                openLocationPicker();
                break;
            case R.id.app_bar_back:
            case R.id.back:
                // Leaving through the close button never shows the discard dialog. A close event
                // with unsaved_changes 0 is logged only when nothing is dirty, and the host is
                // told to finish either way.
                if(listener != null) {
                    if (!isDirty()) {
                        sendCloseEvent(false);
                    }
                    listener.onEditFinished(profileEdited);
                }
                break;
            case R.id.save:
                CommonUtils.hideKeyboard(getActivity());
                // The Save listener is removed to block repeated taps; onPicsUpdated and
                // onProfileUpdateError attach it again.
                saveButton.setOnClickListener(null);

                saveRequested = true;
                handleSave();
                // isDirty reads the same flags handleSave saw, so this event marks a Save pressed
                // with nothing to persist.
                if (!isDirty()) {
                    sendSaveEvent();
                }
                break;
            case R.id.facebook_text:
                showFacebookHelp();
                break;
            case R.id.fb_login_button:
                // The loader stays up until the Facebook helper calls onReady, onError or
                // onLoginFailed.
                savingText.setVisibility(View.VISIBLE);
                setLoading(true);
                fbConnector.login();
                sendFbConnectEvent();
                break;
            case R.id.profile_pic:
                setMediaRequested(false);
                break;
            case R.id.everyone_btn:
                // dataChanged is set only when a previous value exists and differs, ignoring case.
                // For example, a current value of "everyone" plus a tap on this button leaves
                // dataChanged unchanged, while a current value matching "none" sets it. The new
                // value is always stored lowercased.
                if (!TextUtils.isEmpty(privacySetting) && !privacySetting.equalsIgnoreCase(AppGlobals.application.getResources().getString(R.string.everyone).toLowerCase())) {
                    dataChanged = true;
                }
                privacySetting = AppGlobals.application.getResources().getString(R.string.everyone).toLowerCase();
                bindWhoCanSee(resources.getString(R.string.everyone));
                hideView(moreOptionsFrame);
                break;
            case R.id.only_people_i_follow_btn:
                if (!TextUtils.isEmpty(privacySetting) && !privacySetting.equalsIgnoreCase(AppGlobals.application.getResources().getString(R.string.my_followees).toLowerCase())) {
                    dataChanged = true;
                }
                privacySetting = AppGlobals.application.getResources().getString(R.string.my_followees).toLowerCase();
                bindWhoCanSee(resources.getString(R.string.only_people_i_follow));
                hideView(moreOptionsFrame);
                break;
            case R.id.hide_for_everyone_btn:
                if (!TextUtils.isEmpty(privacySetting) && !privacySetting.equalsIgnoreCase(AppGlobals.application.getResources().getString(R.string.none).toLowerCase())) {
                    dataChanged = true;
                }
                privacySetting = AppGlobals.application.getResources().getString(R.string.none).toLowerCase();
                bindWhoCanSee(resources.getString(R.string.hide_for_everyone));
                hideView(moreOptionsFrame);
                break;
            case R.id.instagram:
                openSocialInput("instagram");
                break;
            case R.id.linkedin:
                openSocialInput("linkedin");
                break;
            case R.id.webpage:
                openSocialInput("website");
                break;
            case R.id.medium:
                openSocialInput("medium");
                break;
            case R.id.snapchat:
                openSocialInput("snapchat");
                break;
            default:
                break;
        }
    }

    /**
     * The first argument given to the dialog is the profile field name, which comes back in onSave
     * and is passed to ProfileEditor.updateProfileField. The dialog is pre-filled with the current
     * link or username, so socialLinks must already be loaded.
     */
    private void openSocialInput(String socialShareType) {
        pendingSocialType = socialShareType;
        if (socialShareType.equalsIgnoreCase("instagram")) {
            inputDialog.setListener(this).show("instagram_username", resources.getString(R.string.add_str, resources.getString(R.string.instagram)), resources.getString(R.string.username), socialLinks.getInstagramUsername());
        } else if (socialShareType.equalsIgnoreCase("linkedin")) {
            inputDialog.setListener(this).show("linkedin_url", resources.getString(R.string.add_str, resources.getString(R.string.linkedin)), resources.getString(R.string.http), socialLinks.getLinkedinUrl());
        } else if (socialShareType.equalsIgnoreCase("website")) {
            inputDialog.setListener(this).show("website_url", resources.getString(R.string.add_str, resources.getString(R.string.website)), resources.getString(R.string.http), socialLinks.getWebsiteUrl());
        } else if (socialShareType.equalsIgnoreCase("medium")) {
            inputDialog.setListener(this).show("medium_username", resources.getString(R.string.add_str, resources.getString(R.string.medium)), resources.getString(R.string.username), socialLinks.getMediumUsername());
        } else if (socialShareType.equalsIgnoreCase("snapchat")) {
            inputDialog.setListener(this).show("snapchat_username", resources.getString(R.string.add_str, resources.getString(R.string.snapchat)), resources.getString(R.string.username), socialLinks.getSnapchatUsername());
        }
    }

    @Override
    public void onSave(String inputType, String url) {
        // The result arrives asynchronously in onFieldUpdated or onFieldUpdateError.
        socialManager.updateProfileField(inputType, url);
    }

    @Override
    public void onCancel(final String socialShareType, String pendingTwitterUrl) {

    }

    @Override
    public void onFieldUpdated(JSONObject data) {
        // A null result leaves links and icons as they were, but the dialog is still closed.
        if (data != null) {
            socialLinks.update(data);
            updateSocialIcons();
            profileEdited = true;
        }
        inputDialog.setLoading(false);
        inputDialog.dismiss();
    }

    @Override
    public void onFieldUpdateError(JSONObject errorData) {
        // After the error message is dismissed, the same social dialog is reopened through
        // pendingSocialType so the user can fix the input.
        DialogHelper.showOkayDialog(getActivity(), "Error", errorData.optString("msg"), AppGlobals.application.getResources().getString(R.string.ok), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                CommonUtils.hideKeyboard(getActivity());
                openSocialInput(pendingSocialType);
            }
        });
    }

    /**
     * Picks one save path in a fixed order. A changed cover is cropped first and the flow
     * continues from CoverImageSaveTask. A Facebook-driven picture change saves at once and lets
     * ProfileEditor download the picture. An uploaded picture or no picture change goes straight
     * to finishSaveFlow. A picture still uploading only shows the loader, and onComplete resumes
     * the flow because saveRequested is set.
     */
    private void handleSave() {
        if (coverChanged) {
            savingText.setVisibility(View.VISIBLE);
            setLoading(true);
            socialManager.setDownloadCoverPic(false);
            new CoverImageSaveTask(coverCropView).executeOnExecutor(AppGlobals.taskExecutor);
        } else if (profileChanged && skipSave && profileImagePath.equalsIgnoreCase("")) {
            socialManager.setProfilePicUploaded(false);
            socialManager.setDownloadProfilePic(true);
            savingText.setVisibility(View.VISIBLE);
            setLoading(true);
            saveProfile();
        } else if (profileChanged && skipSave) {
            socialManager.setProfilePicUploaded(false);
            socialManager.setDownloadProfilePic(true);
            savingText.setVisibility(View.VISIBLE);
            setLoading(true);
            saveProfile();
        } else if (profileChanged && profileUploaded) {
            socialManager.setProfilePicUploaded(true);
            socialManager.setDownloadProfilePic(false);
            finishSaveFlow();
        } else if (!profileChanged) {
            // The fresh ProfileEditor has no listener yet; saveProfile sets it before calling
            // updateProfileDetails.
            socialManager = new ProfileEditor();
            finishSaveFlow();
        } else {
            savingText.setVisibility(View.VISIBLE);
            setLoading(true);
        }
        skipSave = false;
    }

    /**
     * Returns true if the back press is not handled by the fragment.
     */
    public boolean onBackPressedHandled() {
        // Returns false when the discard dialog opens or the options frame closes, and true only
        // when the caller should go on with its own back handling.
        boolean handled = false;
        if (hasUnsavedChanges() && !discardConfirmed) {
            showDiscardDialog();
        } else  {
            if (optionsVisible) {
                hideView(moreOptionsFrame);
            } else {
                handled = true;
            }
        }
        return handled;
    }

    private void sendSaveEvent() {
        JSONObject json = buildTrackingParams();
        try {
            json.put("action", saveActionName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", json);
    }

    private void sendCloseEvent(boolean edited) {
        // Records whether the editor closed with edits thrown away (1) or with none (0).
        int c = edited ? 1 : 0;
        JSONObject json = buildTrackingParams();
        try {
            json.put("action", "close");
            json.put("unsaved_changes", c);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", json);
    }

    /**
     * Calls exitEditor when the cover is unchanged or already processed; a changed cover whose
     * task has not finished makes it return, and CoverImageSaveTask calls it again later.
     * coverUploaded is set true by that task in every outcome, so the flow never waits for it
     * twice.
     */
    private void finishSaveFlow() {
        if (profileChanged && profileUploaded) {
            if (coverChanged && coverUploaded) {
                socialManager.setDownloadCoverPic(false);
                exitEditor();
            } else if (!coverChanged) {
                exitEditor();
            }
        } else if (coverChanged && coverUploaded) {
            socialManager.setDownloadCoverPic(false);
            exitEditor();
        } else if (!coverChanged) {
            exitEditor();
        }
    }

    /**
     * Rebuilds the tag area from scratch. An Edit tag chip with id add_tag comes first, and its
     * taps go to onClick. Then at most TagsConfig.getMaxTags() tags are shown: with a maximum of 5
     * and 7 tags, 5 chips appear and the add prompt is hidden; with 3 tags, all 3 appear and the
     * prompt stays. An empty or null list shows the add icon instead, and any exception is only
     * logged.
     */
    private void showTags(ArrayList<Tag> tagList) {
        try {
            if (tagList != null) {
                userProfile.setTags(tagList);
            }
            moreOptionsTagsLayout.removeAllViews();
            addTagDescription.setVisibility(View.VISIBLE);
            tagsParentLayout.setVisibility(View.VISIBLE);
            if (tagList != null && tagList.size() > 0) {
                TextView editTag = new PepoBoldTextView(getActivity());
                editTag.setAllCaps(true);
                editTag.setPadding((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
                        (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5),
                        (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
                        (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
                editTag.setBackground(AppGlobals.application.getResources().getDrawable(R.drawable.add_tag_bg));
                editTag.setTextColor(AppGlobals.application.getResources().getColor(R.color.white));
                editTag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                editTag.setCompoundDrawablesWithIntrinsicBounds(AppGlobals.application.getResources().getDrawable(R.drawable.tag_icon_white), null, null, null);
                editTag.setCompoundDrawablePadding((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
                editTag.setId(R.id.add_tag);
                editTag.setText(AppGlobals.application.getResources().getString(R.string.edit_tag));
                editTag.setOnClickListener(this);
                FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5);
                layoutParams.bottomMargin = margin;
                layoutParams.topMargin = margin;
                layoutParams.rightMargin = margin;
                layoutParams.leftMargin = margin;
                editTag.setLayoutParams(layoutParams);
                moreOptionsTagsLayout.addView(editTag);

                if(tagList.size() >= TagsConfig.getMaxTags()){
                    addTagsText.setVisibility(View.GONE);
                }else{
                    addTagsText.setVisibility(View.VISIBLE);
                }
                for (int i = 0; i < tagList.size() && i < TagsConfig.getMaxTags(); i++) {
                    Tag tag = tagList.get(i);
                    TextView textView = new PepoTextView(getActivity());
                    textView.setText(tag.getName());
                    textView.setPadding((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
                            (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5),
                            (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_10),
                            (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
                    textView.setBackground(AppGlobals.application.getResources().getDrawable(R.drawable.tag_bg));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    textView.setTextColor(AppGlobals.application.getResources().getColor(R.color.color_75a9b0));
                    // All tag chips share one LayoutParams object with the Edit chip, so they all
                    // get the same margins.
                    textView.setLayoutParams(layoutParams);
                    moreOptionsTagsLayout.addView(textView);
                }
                moreOptionsTagsLayout.setVisibility(View.VISIBLE);
                addTagsIcon.setVisibility(View.GONE);
            } else {
                moreOptionsTagsLayout.setVisibility(View.GONE);
                addTagsIcon.setVisibility(View.VISIBLE);
                addTagsText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasUnsavedChanges() {
        return !discardConfirmed && isDirty();
    }

    /**
     * Bio and name comparisons ignore case, so changing "anna" to "Anna" alone does not count as
     * an edit, and a new name counts only while it passes validation. Any picked location or a
     * dataChanged flag also makes the form dirty.
     */
    private boolean isDirty() {
        return profileChanged || coverChanged ||
                (userProfile != null && !userProfile.getBio().equalsIgnoreCase(bioEdittext.getText().toString())) ||
                (user != null && nameVerified && !user.getFullName().equalsIgnoreCase(nameEdittext.getText().toString())) ||
                selectedLocation != null || dataChanged;
    }

    /**
     * With unsaved edits, saveProfile runs and the host is told only later from onPicsUpdated;
     * otherwise the host is told at once.
     */
    private void exitEditor() {
        if (hasUnsavedChanges()) {
            saveProfile();
        } else if (listener != null) {
            listener.onEditFinished(profileEdited);
        }
    }

    /**
     * Returns true, consuming the touch, for the listed ids, so touches on the loading overlay are
     * swallowed. A touch on the options frame closes it. Every other view returns false and keeps
     * its normal touch handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

         switch (v.getId()) {
             case R.id.load_progress:
             case R.id.main_layout:
             case R.id.account_is_verified:
             case R.id.verify_account_ll:
                 break;

             case R.id.more_options_frameLayout:
                 hideView(moreOptionsFrame);
                 break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Marks the cover as changed before loading anything, so even a load that fails leaves
     * coverChanged set and the next save goes through CoverImageSaveTask.
     */
    public void setCoverImage(Image image) {
        coverChanged = true;
        String path = image.getValue();
        coverImageResId = 0;
        coverImageName = "";
        try {
            if (image.isAssets()) {
                // For bundled covers the image value is the numeric resource id; a non-numeric
                // value throws and is caught below.
                coverImageResId = Integer.parseInt(path);
                ImageUtil.loadImageWithFallback(coverPhotoView, coverImageName, coverImageResId, false, null, tabPosition, null, null);
            } else {
                // Non-asset covers open the cropper, and CoverImageSaveTask later reads the
                // cropped bitmap from it.
                coverCropShown = true;
                coverCropperLayout.setVisibility(View.VISIBLE);
                coverCropView.setTag(image.getValue());
                if (image.isLocal()) {
                    new ImageUtil.CropLoadTask(coverCropView, dragToRepositionText).executeOnExecutor(AppGlobals.taskExecutor);
                } else if (image.isAssets()) {
                    String field = "cover_image_" + path;
                    Bitmap bitmap = BitmapFactory.decodeResource(AppGlobals.application.getResources(), R.drawable.class.getField(field).getInt(null));
                    coverCropView.setImageBitmap(bitmap);
                    dragToRepositionText.setVisibility(View.VISIBLE);
                } else if (image.isWebImage()) {
                    String url = image.getExtra();
                    VolleyManager.getImageLoader().get(url, new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap bitmap = response.getBitmap();
                            if (bitmap != null) {
                                Log.d(getClass().getName(), "width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                                if (bitmap != null) {
                                    Log.d(getClass().getName(), "Image width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                                    // A web image whose width or height reaches
                                    // AppGlobals.maxImageSize is scaled with
                                    // AppGlobals.maxPhotoHeight as the limit before it is shown in
                                    // the cropper.
                                    if (bitmap.getWidth() >= AppGlobals.maxImageSize) {
                                        bitmap = BitmapUtils.scaleToMax(bitmap, AppGlobals.maxPhotoHeight);
                                    } else if (bitmap.getHeight() >= AppGlobals.maxImageSize) {
                                        bitmap = BitmapUtils.scaleToMax(bitmap, AppGlobals.maxPhotoHeight);
                                    }
                                }
                                coverCropView.setImageBitmap(bitmap);
                                dragToRepositionText.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> headers) {
                        }
                    });
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void setProfileImage(String path) {
        // The picture is shown locally at once, while GetConnectionParams fetches upload details
        // in the background and hands them to onSuccess.
        profileChanged = true;
        profilePicView.setTag(path);
        profileImagePath = path;
        new ImageUtil.CropLoadTask(profilePicView).executeOnExecutor(AppGlobals.taskExecutor);
        connectionParamsTask = new GetConnectionParams(this);
        connectionParamsTask.setProfilePics(profileUploadParams);
        connectionParamsTask.executeOnExecutor(AppGlobals.taskExecutor);
    }

    // Starts the uploads for the images whose upload details were returned
    @Override
    public void onSuccess(long profilePicId, String name, long coverPicId, HashMap<String, UploadInfo> coverPics, HashMap<String, UploadInfo> videoDetails) {
        if (coverPics != null) {
            try {
                // The returned map is keyed by the temporary file name. The profile upload starts
                // only when that key is present and a local path exists, so a Facebook picture,
                // whose path is cleared, is never uploaded.
                if (coverPics.containsKey(profileUploadParams.getString(0)) && !profileImagePath.equalsIgnoreCase("")) {
                    UploadInfo profilePic = coverPics.get(profileUploadParams.getString(0));
                    final String pl = profilePic.getUploadUrl();
                    profileUrl = profilePic.getImageUrl();
                    String ap = profilePic.getUploadKey();
                    JSONObject fields = profilePic.getFields();
                    // A sample size of 1 decodes the file at full resolution; the bitmap is both
                    // uploaded and passed to CommonUtils.displayImage under the final URL.
                    profileBitmap = BitmapUtils.decodeFileWithSample(profileImagePath, 1);
                    ArrayList<PhotoUploadItem> uploadItems = new ArrayList<>();
                    profileUploadTask = new UploadPhotoTask(uploadItems, 0L, 0L, "edit_profile_pic", 0L);
                    profileUploadTask.setListener(this);
                    uploadItems.add(new PhotoUploadItem("image", pl, profileImagePath, ap, fields, null, profileBitmap, null));
                    profileUploadTask.uploadAll();
                    CommonUtils.displayImage(profileUrl, profileBitmap, false);
                }
                if (coverPics.containsKey(coverUploadParams.getString(0)) && !coverImagePath.equalsIgnoreCase("")) {
                    UploadInfo coverPic = coverPics.get(coverUploadParams.getString(0));
                    final String pl = coverPic.getUploadUrl();
                    coverUrl = coverPic.getImageUrl();
                    String ap = coverPic.getUploadKey();
                    JSONObject fields = coverPic.getFields();
                    coverBitmap = BitmapUtils.decodeFileWithSample(coverImagePath, 1);
                    ArrayList<PhotoUploadItem> uploadItems = new ArrayList<>();
                    // The task name "edit_cover_pic" is what onComplete matches to tell the two
                    // uploads apart.
                    coverUploadTask = new UploadPhotoTask(uploadItems, 0L, 0L, "edit_cover_pic", 0L);
                    coverUploadTask.setListener(this);
                    uploadItems.add(new PhotoUploadItem("image", pl, coverImagePath, ap, fields, null, coverBitmap, null));
                    coverUploadTask.uploadAll();
                    CommonUtils.displayImage(coverUrl, coverBitmap, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onFailure(long id) {

    }

    // Called when an image upload completes
    @Override
    public void onComplete(long profilePicId, String name, long coverPicId, long retryId, boolean retry) {
        // Only the profile upload changes state here: it marks the picture as uploaded and, if
        // Save was already pressed, continues the flow that handleSave left waiting.
        Log.d(getClass().getName(), "Image Uploaded::" + name);
        if (name.equalsIgnoreCase("edit_profile_pic")) {
            profileUploaded = true;
            socialManager.setProfilePicUploaded(true);
            if (saveRequested) {
                finishSaveFlow();
            }
        } else if (name.equalsIgnoreCase("edit_cover_pic")) {
        }
    }

    @Override
    public void onUploadError(long id, long retryId) {

    }

    @Override
    public void onProgress(long profilePicId, String name, long coverPicId, long retryId, int progress) {
        Log.d(getClass().getName(), "Progress:::" + progress);
    }

    @Override
    public void onTouched() {
        // The reposition hint disappears on the first drag in the cropper.
        dragToRepositionText.setVisibility(View.GONE);
    }

    @Override
    public void onSingleTap() {
        // A tap on the cover asks the host to pick a new cover (mediaRequested true).
        if (listener != null) {
            listener.onProfileTypeChanged(tabPosition, true);
        }
    }

    @Override
    public void onLoginResult(com.facebook.login.LoginResult result) {

    }

    @Override
    public void onReady() {
        // The Facebook session is ready, so its details are copied into the form before the loader
        // is hidden.
        onFacebookConnected();
        savingText.setVisibility(View.GONE);
        setLoading(false);
    }

    @Override
    public void onError(String message) {
        savingText.setVisibility(View.GONE);
        setLoading(false);
        // Re-enables the name field that onFacebookConnected disabled.
        nameEdittext.setEnabled(true);
        profileEdited = true;
    }

    @Override
    public void onLoginFailed(ApiError error) {
        savingText.setVisibility(View.GONE);
        setLoading(false);
    }

    /**
     * Reuses the unfollow dialog layout with the discard texts. Confirming sets discardConfirmed
     * before finishing, so no later check treats the edits as unsaved, and logs a close with
     * unsaved_changes 1. Nothing happens if the host is already gone.
     */
    private void showDiscardDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.unfollow_user);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        TextView unfollow = (TextView) dialog.findViewById(R.id.unfollow);
        TextView unfollowText = (TextView) dialog.findViewById(R.id.unfollow_text);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_action);
        TextView confirmUnfollow = (TextView) dialog.findViewById(R.id.unfollow_action);
        unfollow.setText(resources.getString(R.string.discard_edits));
        unfollowText.setText(resources.getString(R.string.discard_edit_text));
        confirmUnfollow.setText(resources.getString(R.string.discard));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        confirmUnfollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (listener != null) {
                    discardConfirmed = true;
                    sendCloseEvent(true);
                    listener.onEditFinished(profileEdited);
                }
            }
        });
        dialog.show();
    }

    // Copies the details fetched from Facebook into the form
    private void applyFbDetails() {
        // A Facebook picture URL is used as it is: it counts as changed and already uploaded, and
        // the local path is cleared so onSuccess skips it.
        if (!TextUtils.isEmpty(fbConnector.getPictureUrl())) {
            profileChanged = true;
            profileUploaded = true;
            profileUrl = fbConnector.getPictureUrl();
            profileImagePath = "";
            ImageUtil.loadImage(fbConnector.getPictureUrl(), profilePicView, false);
        }
        if (!TextUtils.isEmpty(fbConnector.getCoverUrl())) {
            coverUrl = fbConnector.getCoverUrl();
            // The cover goes through setCoverImage as a web image, which marks coverChanged and
            // loads it into the cropper.
            setCoverImage(new Image("", "webImage", coverUrl));
        }
        if (!TextUtils.isEmpty(fbConnector.getAbout())) {
            bioEdittext.setText(fbConnector.getAbout());
        }
        if (!TextUtils.isEmpty(fbConnector.getLocation())) {
            // Clearing the picked place makes saveProfile send the Facebook location as text.
            selectedLocation = null;
            pendingLoc = fbConnector.getLocation();
            locationTextView.setText(pendingLoc);
        }
        if (!TextUtils.isEmpty(fbConnector.getName())) {
            nameEdittext.setText(fbConnector.getName());
        }
        // Afterwards the cached user and profile are reloaded, and the verified badge and Facebook
        // section are refreshed.
        socialLinks.setFacebookUrl(fbConnector.getLink());
        loadProfileData();
    }

    private void loadProfileData() {
        // Needs AppGlobals.currentUser to be set, because its action id selects the cached
        // profile.
        user = AppGlobals.currentUser;
        userProfile = CachedEntityGetter.getInstance().getUserProfileData(user.getActionId());
        updateVerifiedState();
        updateFbSection();
    }

    @Override
    public void onProfileSynced(UserData profile) {
        // The Facebook link is cleared, the login button shown and the name field enabled again,
        // then the loader is hidden.
        profileEdited = true;
        fbLoginButton.setVisibility(View.VISIBLE);
        user = profile;
        updateVerifiedState();
        nameEdittext.setEnabled(true);
        socialLinks.setFacebookUrl("");
        updateFbSection();
        savingText.setVisibility(View.GONE);
        setLoading(false);
    }

    @Override
    public void onFriendsCount(int count) {

    }

    @Override
    public void onSessionExpired() {

    }

    @Override
    public void onPicsUpdated(String url, String coverpic) {
        // Successful save: every change marker is cleared and the Save button is re-armed, so
        // isDirty is false afterwards, and the host is told the profile was edited.
        saving = false;
        savingText.setVisibility(View.GONE);
        saveButton.setOnClickListener(this);
        setLoading(false);
        profileChanged = false;
        coverChanged = false;
        dataChanged = false;
        selectedLocation = null;
        if (listener != null) {
            profileEdited = true;
            listener.onEditFinished(profileEdited);
        }
    }

    @Override
    public void onProfileUpdateError(JSONObject error) {
        // A failed save clears the picture, cover and location markers but leaves dataChanged and
        // the text fields as they were, and restores the Save button without closing the editor.
        saving = false;
        profileChanged = false;
        coverChanged = false;
        selectedLocation = null;
        saveButton.setOnClickListener(this);
        setLoading(false);
    }

    public void onFacebookConnected() {
        // Disables the name field, which Facebook data now fills, and sets skipSave so the next
        // Save takes the immediate-save branch of handleSave.
        nameEdittext.setEnabled(false);
        profileEdited = true;
        skipSave = true;
        fbConnector.getValidToken();
        applyFbDetails();
    }

    /**
     * Main load callback. The user is looked up by an int id and the profile by its string form.
     * On the first load the form is filled and revealed; on a reload it is refilled only when
     * setPendingReload(true) was called, so edits made before onPause stay. The Facebook text,
     * tags and permission rules are refreshed in every case.
     */
    @Override
    public void onEditProfilePermissions(long baseUserId, EditPermissions editPermissions) {
        setLoading(false);
        user = CachedEntityGetter.getInstance().getUserData((int) baseUserId);
        userProfile = CachedEntityGetter.getInstance().getUserProfileData(String.valueOf(baseUserId));
        socialLinks = new SocialLinks(userProfile.getExternalLinks());
        privacyOptions = editPermissions;
        userLocation = userProfile.getCityEntity();

        if (!getArguments().getBoolean("reloading")) {
            populateFields();
            mainScrollView.setVisibility(View.VISIBLE);
            extraViews.setVisibility(View.VISIBLE);
        } else if (reloadPending) {
            populateFields();
        }

        bindFacebookText();
        refreshTags();
        applyPrivacyRules();
    }

    @Override
    public void onEditProfileFailed() {
        setLoading(false);
    }

    /**
     * Sends only what changed: an unchanged name or bio, a location that is not pending text, or a
     * picture that did not change goes as an empty string. For example, with only the bio edited
     * the call carries the bio plus empty name, location, picture and cover, and privacySetting
     * always goes through. A picked place reaches ProfileEditor through setCityData, so its
     * location text stays empty. Both texts are sent as typed, without trimming.
     */
    private void saveProfile() {
        try {
            if (!saving) {
                saving = true;

                final String tempBioTrimmed     = bioEdittext.getText().toString();
                final String tempNameTrimmed    = nameEdittext.getText().toString();

                int bio;
                if (!userProfile.getBio().equalsIgnoreCase(tempBioTrimmed)) {
                    userProfile.setBio(tempBioTrimmed);
                    bio = 1;
                } else {
                    bio = 0;
                }

                int name;
                if (!user.getFullName().equalsIgnoreCase(tempNameTrimmed) && nameVerified) {
                    user.setFullName(tempNameTrimmed);
                    name = 1;
                } else {
                    name = 0;
                }

                int location;
                if (selectedLocation != null) {
                    socialManager.setCityData(selectedLocation);
                    userProfile.setCityEntity(selectedLocation);
                    location = 0;
                } else if (!TextUtils.isEmpty(pendingLoc)) {
                    userProfile.setCityText(pendingLoc);
                    location = 1;
                } else {
                    location = 0;
                }

                int profilePic;
                if (profileChanged) {
                    socialManager.setProfilePicChanged(true);
                    user.setProfileImg(profileUrl);
                    profilePic = 1;
                } else {
                    profilePic = 0;
                }

                if (dataChanged) {
                    userProfile.setProfileVisibility(privacySetting);
                }

                socialManager.setProfileListener(this);
                socialManager.setCachedJson(buildTrackingParams());
                // The cover is sent as the local JPEG path that CoverImageSaveTask wrote, or as an
                // empty string when the cover did not change.
                socialManager.updateProfileDetails(name == 0 ? "" : tempNameTrimmed, bio == 0 ? "" : tempBioTrimmed, location != 0 ? pendingLoc : "", profilePic != 0 ? profileUrl : "", coverChanged ? coverImagePath : "", null, privacySetting);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadProfilePic() {
        // A changed picture is shown from the local path again instead of the stored URL, so a
        // redraw after reload keeps the unsaved choice.
        if (profileChanged) {
            profilePicView.setTag(profileImagePath);
            new ImageUtil.CropLoadTask(profilePicView).executeOnExecutor(AppGlobals.taskExecutor);
        } else {
            ImageUtil.loadImage(user.getProfileImg(), profilePicView, false);
        }
    }

    /**
     * Label priority: a newly picked place, then the saved city entity as "City, Country", then
     * the saved city name; with none of these the label keeps its current text.
     */
    private void loadLocation() {
        if (selectedLocation != null) {
            locationTextView.setText(TextUtils.concat(selectedLocation.getCity(), ", ", selectedLocation.getCountry()));
        } else if(userLocation != null){
            locationTextView.setText(TextUtils.concat(userLocation.getCity(), ", ", userLocation.getCountry()));
        } else {
            savedLocation = userProfile.getCityName();
            if (!TextUtils.isEmpty(savedLocation)) {
                locationTextView.setText(savedLocation);
            }
        }
    }

    private void populateFields() {
        loadProfilePic();
        if (!TextUtils.isEmpty(userProfile.getBio())) {
            bioEdittext.setText(userProfile.getBio());
        } else {
            // The bio is always overwritten, while an empty stored name leaves the name field as
            // it is.
            bioEdittext.setText("");
        }
        if (!TextUtils.isEmpty(user.getFullName())) {
            nameEdittext.setText(user.getFullName());
        }
        loadLocation();
        refreshTags();
    }

    private void refreshTags() {
        updateVerifiedState();
        // Also redraws the verified badge and social icons, which depend on the same loaded
        // profile.
        showTags(TagEntityModel.convertIntoTagObject(userProfile.getTagIds()));
        updateSocialIcons();
    }

    /**
     * Only disables: a denied bio or name disables its field, and a denied location or picture
     * removes the click listener. Nothing here turns an edit back on. The Facebook disconnect
     * permission is stored in UserPreferences and committed.
     */
    private void applyPrivacyRules() {
        if (privacyOptions != null) {
            if (!privacyOptions.isBioAllowed()) {
                bioEdittext.setEnabled(false);
            }
            if (!privacyOptions.isNameAllowed()) {
                nameEdittext.setEnabled(false);
            }
            if (!privacyOptions.isLocationAllowed()) {
                locationSection.setOnClickListener(null);
            }
            if (!privacyOptions.isProfilePicAllowed()) {
                profilePicView.setOnClickListener(null);
            }
            UserPreferences.getInstance().setFbDisconnectAllowed(privacyOptions.isFbDisconnectAllowed()).commit();
        }
    }

    private void updateVerifiedState() {
        // Verified and internal users always get the verified badge; for everyone else only the
        // label changes with the Facebook connection state.
        if (!user.isVerified() && !user.isPepoInternal()) {
            if (UserPreferences.getInstance().isFbConnected()) {
                verifiedIconView.setImageDrawable(resources.getDrawable(R.drawable.unverified_icon));
                verifiedLabelText.setText(resources.getString(R.string.unverified_profile));
            } else {
                verifiedLabelText.setText(resources.getString(R.string.connect_fb_verified));
                verifiedIconView.setImageDrawable(resources.getDrawable(R.drawable.unverified_icon));
            }
        } else {
            verifiedIconView.setImageDrawable(resources.getDrawable(R.drawable.verified_icon));
            verifiedLabelText.setText(resources.getString(R.string.verified_profile));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the activity result to the Facebook callback manager; without this the login
        // started from fbLoginButton never reports its result.
        if (fbConnector.getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
            Log.d(getClass().getName(), "Facebook Connect OnActivityResult");
        }
    }

    private void sendFbConnectEvent() {
        JSONObject json = buildTrackingParams();
        try {
            json.put("action", "fb_connect_click");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", json);
    }

    // Crops the cover image, writes it to the cache and continues the save flow
    public class CoverImageSaveTask extends AsyncTask<Void, Void, String> {

        /**
         * Crops on the background thread. Writing the file and continuing the save flow happen in
         * onPostExecute. A failed crop returns null: the cover is left out, and the flow still
         * continues.
         */
        ImageRectCropView cropView;

        /**
         * Holds the cropper view it reads the cropped bitmap from.
         */
        public CoverImageSaveTask(ImageRectCropView cropView) {
            this.cropView = cropView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Any exception from the crop makes the result null, which onResultReady treats as a
            // failed crop.
            String status;
            try {
                cropCover();
                status = "success";
            } catch (Exception e) {
                e.printStackTrace();
                status = null;
            }
            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            onResultReady(status);
        }

        /**
         * Runs only while the fragment still has a listener. coverUploaded is set in both outcomes
         * so finishSaveFlow can move on, and a failed crop clears coverChanged so saveProfile
         * sends no cover path.
         */
        protected void onResultReady(String status) {
            if (listener != null) {
                if (status != null) {
                    uploadCoverImage();
                } else {
                    coverChanged = false;
                }
                coverUploaded = true;
                finishSaveFlow();
            }
        }

        private void uploadCoverImage() {
            // The file name is the current time in milliseconds, and coverImagePath keeps that
            // path for saveProfile.
            coverImagePath = cacheDir.getAbsolutePath() + File.separator
                    + System.currentTimeMillis() + ".jpg";
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(coverImagePath);
                // JPEG at quality 100 keeps the cropped cover at the highest compression quality
                // before it is sent.
                coverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            if (getActivity() != null) {
            }
        }

        private void cropCover() {
            // With no cropper, coverBitmap keeps its previous value.
            if (cropView != null) {
                coverBitmap = cropView.getCroppedImage();
            }
        }
    }

    /**
     * Contract the host activity must fulfil (onAttach enforces it): opening pickers, scrolling,
     * verify help, and onEditFinished, which receives whether anything was edited.
     */
    public interface EditProfileListener {
        void onProfileTypeChanged(int tabPosition, boolean mediaRequested);

        void onProfileRequested(String source, long id, ArrayList<Tag> tags);

        void onScrollTo(int x, int y);

        void onEditFinished(boolean profileEdited);

        void onVerifyStatusClicked();

        void onLocationRequested();
    }
}
