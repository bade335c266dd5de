/*
 * Drives the first step of creating a chat: the user enters a title and description within length
 * limits, picks a cover image and a chat type, and chooses invitees, while the host activity,
 * which must implement ChatCreationListener, receives each choice and the final submission. A
 * cover is either a bundled drawable looked up by name, or a local or web image shown in a crop
 * mode. For the second kind, a background task crops it, saves it as a JPEG in the cache and
 * starts a two-stage upload: GetConnectionParams first, then UploadPhotoTask from that task's
 * onSuccess callback. Chat-type and invite choices leave through the listener and return through
 * setChatType and applyFriendSelection, with pendingChatType recording which type a pending
 * selection belongs to. The UI callbacks and the async tasks share many fields, and onDestroy
 * unhooks the listeners held by the views and the tasks.
 */
package com.talronix.pepoandroid.fragments;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.OverlayHoleView;
import com.talronix.pepoandroid.customview.imagecrop.view.ImageRectCropView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.GetConnectionParams;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UploadPhotoTask;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Image;
import com.talronix.pepoandroid.pojos.PhotoUploadItem;
import com.talronix.pepoandroid.pojos.UploadInfo;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click, touch, crop-hint, connection-params and upload listener, so the
 * tasks it starts are handed self. Views are bound in onCreateView, hostActivity in
 * onActivityCreated and chatListener in onAttach, and later methods rely on all three already
 * being set.
 */
public class StartChatS1Fragment extends TrackedBaseFragment implements View.OnClickListener,
        View.OnTouchListener, ImageRectCropView.CropTouchListener2, GetConnectionParams.ParamsListener, UploadPhotoTask.UploadListener {

    /**
     * Inflated layout from onCreateView; every view lookup goes through it, and
     * scrollToFocusedField and prepareCameraInput use its height, bottom and top as scroll
     * targets.
     */
    private View rootView;

    private GetConnectionParams connectionParamsTask;

    private EditText dummyEditText;

    private Toolbar toolbar;

    private ScrollView scrollView;

    private ImageView cameraIcon, backButton;

    private ImageView defaultCoverImage;

    private LinearLayout startChatSection;

    LinearLayout chatEditView;

    private ChatCreationListener chatListener;

    private EditText chatTitleEdit;

    private EditText chatDescriptionEdit;

    /**
     * Read from integer resources when the fragment object is constructed; the LengthFilter and
     * the remaining-count arithmetic use the same value, so the counter cannot fall below zero
     * while the filter is in place.
     */
    private int titleMaxLength = ResourceHelper.getIntegerValue(com.talronix.production.R.integer.chat_title_max_length);

    private int descriptionMaxLength = ResourceHelper.getIntegerValue(com.talronix.production.R.integer.chat_desc_max_length);

    private TextView remainingTitleChars;

    private TextView remainingDescriptionChars;

    /**
     * Gives the inner task classes a reference to the fragment where this would mean the task
     * itself; it is assigned at the start of onCreateView.
     */
    StartChatS1Fragment self;

    private ImageRectCropView cropImageView;

    private UploadPhotoTask photoUploadTask;

    /**
     * Keeps the title counter and the look of the next-page button in step with the title text;
     * only afterTextChanged does any work.
     */
    private TextWatcher titleTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable sText) {
            // With a limit of 40 and a 12-character title, this shows 28.
            int remaining = titleMaxLength - sText.length();
            setRemainingChars(remainingTitleChars, remaining);
            // Any non-empty title switches the button to the active colour; the same one-character
            // minimum is checked again in onClick before submitting.
            if (sText.length() >= 1)
                nextPageButton.setTextColor(getResources().getColor(com.talronix.production.R.color.color_30b3c5));
            else
                nextPageButton.setTextColor(getResources().getColor(com.talronix.production.R.color.pepo_status_bar_blue));
        }
    };

    private TextWatcher descriptionTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable sText) {
            // Works the same way as the title counter, using the description limit.
            int remaining = descriptionMaxLength - sText.length();
            setRemainingChars(remainingDescriptionChars, remaining);
        }
    };

    /**
     * Set in onActivityCreated; the keyboard, toolbar-title and permission helpers all need it, so
     * they must not run before that point.
     */
    private Activity hostActivity;

    private EditText.OnEditorActionListener titleEditorActionListener;

    /**
     * These flags are refreshed on every call to requestPhotoPermissions and decide which
     * permission request, if any, is sent.
     */
    private boolean cameraPermissionGranted = false;

    private boolean storagePermissionGranted = false;

    private boolean permissionRequested = false;

    private View.OnFocusChangeListener descriptionFocusListener;

    /**
     * Submits the details when clicked, and is hidden while a photo is being cropped.
     */
    private TextView nextPageButton;

    /**
     * True until a custom or bundled cover is chosen; updateCoverClickState reads it to decide
     * whether the default image or the camera icon accepts clicks.
     */
    boolean defaultCover = true;

    /**
     * Holds the single cached cover path used as the key that the connection-params result is
     * looked up by in onSuccess; it is replaced on every crop.
     */
    JSONArray uploadedImageIds = new JSONArray();

    /**
     * Path of the JPEG written by saveCroppedBitmap, built from the cache directory and the
     * current time.
     */
    private String coverImagePath;

    /**
     * Server URL of the uploaded cover. previewImage empties it, onSuccess fills it, and
     * loadDefaultCover checks it.
     */
    public String coverImageUrl = "";

    boolean coverEdited = false;

    /**
     * Suffix of a bundled cover drawable name, or empty when the cover is not a bundled one.
     */
    public String defaultCoverName = "";

    /**
     * Cropped cover produced by CropImageTask; it is shown, saved, uploaded and passed on submit.
     */
    public Bitmap coverBitmap;

    FrameLayout coverFrameLayout, editPhotoFrameLayout;

    /**
     * Directory in which cropped covers are written before upload.
     */
    private File cacheDir = FileUtils.getCacheDir(AppGlobals.application, "cache");

    /**
     * One of "publicly", "privately" or "secretly"; updateChatTypeViews picks labels and icons by
     * exact match on this value.
     */
    private String chatType = "publicly";

    private TextView chatTypeName;
    private TextView inviteName;
    private TextView friendsInvitedText;

    /**
     * Number of friends shown in the invited label. It is computed differently for the private and
     * public invite modes in storeInvitees.
     */
    private int invitedCount = 0;

    private int coverSource = 0;

    private ImageView chatTypeIcon;

    private RelativeLayout chatTypeView;

    RelativeLayout inviteView;

    /**
     * Records which chat type an outgoing selection request was opened for. onClick sets it,
     * setChatType may replace it, and applyFriendSelection reads it and then empties it.
     */
    private String pendingChatType;

    /**
     * Mode 1 means the selection is kept in privateInvitees; any other value uses publicInvitees.
     */
    private int inviteMode = 0;

    private JSONArray coHostIds, publicInvitees, privateInvitees;

    /**
     * True while the crop view is showing. The back button and handleBackPress use it to leave
     * crop mode instead of cancelling.
     */
    boolean editingPhoto = false;

    /**
     * Merged user data for every selection stored so far; storeInvitees adds to it and
     * resetInvites replaces it.
     */
    private HashMap<Long, UserData> userDataById;

    private TextView savePhotoButton;

    private ProgressBar loadProgress;

    private TextView dragToRepositionText;

    /**
     * Shows a chosen image as the cover. A bundled image is applied straight away, while a local
     * or web image opens crop mode and loads the bitmap into the crop view asynchronously.
     */
    public void previewImage(Image image) {
        String path = image.getValue();
        // Both cover sources are cleared first, so only the new source is kept for
        // loadDefaultCover and for submission.
        defaultCoverName = "";
        coverImageUrl = "";
        try {
            // Bundled images skip cropping: the name is stored, the drawable is loaded and the
            // method returns before the toolbar title is changed.
            if (image.isAssets()) {
                defaultCoverName = path;
                loadDefaultCover();
                // Clearing defaultCover before updateCoverClickState makes the camera icon visible
                // and clickable.
                defaultCover = false;
                updateCoverClickState();
                return;
            } else {
                // Enters crop mode by showing the edit view and the save button and hiding
                // next-page; exitPhotoEdit reverses these steps.
                editingPhoto = true;
                chatEditView.setVisibility(View.VISIBLE);
                savePhotoButton.setVisibility(View.VISIBLE);
                nextPageButton.setVisibility(View.GONE);
                // LoadImageTask reads the Image back from this tag in its constructor, so the tag
                // has to be set before the task is created.
                cropImageView.setTag(image);
                if (image.isLocal()) {
                    new LoadImageTask(cropImageView).executeOnExecutor(AppGlobals.taskExecutor);
                } else if (image.isWebImage()) {
                    // Shows the progress bar in place of the save button until the network image
                    // arrives or fails.
                    setLoading(true);
                    String location = image.getExtra();
                    VolleyManager.getImageLoader().get(location, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> headers) {
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setLoading(false);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap bitmap = response.getBitmap();
                            // A response without a bitmap leaves the views untouched, including
                            // the progress bar.
                            if (bitmap != null) {
                                Log.d(getClass().getName(), "width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                                if (bitmap != null) {
                                    Log.d(getClass().getName(), "Image width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                                    // An image whose width or height reaches maxImageSize is
                                    // scaled with maxPhotoHeight as the bound; smaller images are
                                    // used as they are.
                                    if (bitmap.getWidth() >= AppGlobals.maxImageSize)
                                        bitmap = BitmapUtils.scaleToMax(bitmap, AppGlobals.maxPhotoHeight);
                                    else if (bitmap.getHeight() >= AppGlobals.maxImageSize)
                                        bitmap = BitmapUtils.scaleToMax(bitmap, AppGlobals.maxPhotoHeight);
                                }
                                setLoading(false);
                                cropImageView.setImageBitmap(bitmap);
                                dragToRepositionText.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached after a local or web load starts, and also after an exception has been printed,
        // but not on the bundled-image branch, which returns earlier.
        ToolbarHelper.setAppBarTitle(hostActivity, toolbar, "Preview");
    }

    /**
     * Decodes a local image file on the task executor and hands the result to the crop view on the
     * main thread.
     */
    public class LoadImageTask extends AsyncTask<Void, Void, String> {

        Bitmap loadedBitmap = null;
        String imagePath;
        Image image;
        ImageRectCropView cropView;

        public LoadImageTask(ImageRectCropView cropImageView) {
            cropView = cropImageView;
            // Reads the Image that previewImage stored as the tag; with no tag, imagePath stays
            // null and nothing is decoded.
            image = (Image) cropView.getTag();
            if (image != null)
                imagePath = image.getValue();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the decode, so the progress bar appears at once.
            setLoading(true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // decodeScaledBitmap catches its own exceptions, so the outcome of the decode is
                // carried by whether loadedBitmap is null.
                decodeScaledBitmap();
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            onImageLoadFinished(s);
        }

        protected void onImageLoadFinished(String result) {
            // A detached fragment has no activity, so the view updates are skipped when the decode
            // finishes after the user has left.
            if (getActivity() != null) {
                setLoading(false);
                // If decoding failed, loadedBitmap is null and the crop view is given null.
                cropView.setImageBitmap(loadedBitmap);
                dragToRepositionText.setVisibility(View.VISIBLE);
                addCropOverlay();
            }
        }

        @Override
        protected void onCancelled() {
            if (getActivity() != null) {
                setLoading(false);
            }
        }

        /**
         * Builds an OverlayHoleView sized to the crop rectangle's width and height, with full-size
         * frame layout parameters and no background.
         */
        private void addCropOverlay() {
            RectF rect = cropView.getCropRect();
            OverlayHoleView overlayHoleView = new OverlayHoleView(getActivity(), (int) rect.width(), (int) rect.height());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            overlayHoleView.setBackground(null);
            overlayHoleView.setLayoutParams(params);
        }

        /**
         * Picks a decode strategy from the image's natural size, measured by decoding the full
         * file first.
         */
        private void decodeScaledBitmap() {
            try {
                if (imagePath != null) {
                    loadedBitmap = BitmapFactory.decodeFile(imagePath);
                    if (loadedBitmap != null) {
                        Log.d(getClass().getName(), "Image width: " + loadedBitmap.getWidth() + ", height: " + loadedBitmap.getHeight());
                        // Width is checked before height. When width reaches the limit, the file
                        // is decoded again by the width dimension, passing half of maxImageSize;
                        // only if width is under the limit is height tested the same way.
                        if (loadedBitmap.getWidth() >= AppGlobals.maxImageSize) {
                            loadedBitmap = BitmapUtils.decodeScaledFileByDimension(imagePath, AppGlobals.maxImageSize / 2, "width");
                        } else if (loadedBitmap.getHeight() >= AppGlobals.maxImageSize) {
                            loadedBitmap = BitmapUtils.decodeScaledFileByDimension(imagePath, AppGlobals.maxImageSize / 2, "height");
                        } else {
                            // Images within the limit are re-encoded as JPEG at their own size,
                            // and then the EXIF orientation of the file is applied to them.
                            loadedBitmap = BitmapUtils.compressAndDecodeJpeg(loadedBitmap, loadedBitmap.getWidth(), loadedBitmap.getHeight());
                            loadedBitmap = BitmapUtils.applyExifRotation(loadedBitmap, imagePath);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Inflates the layout, binds the views, fixes both cover frames to a 16:9 height and sets up
     * counters, filters and touch targets. Click listeners for the chat-type, invite and next-page
     * views are added later in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        self = this;
        setHasOptionsMenu(true);
        rootView = inflater.inflate(com.talronix.production.R.layout.fragment_start_chat_s1, container, false);
        rootView.findViewById(com.talronix.production.R.id.root_view).setOnTouchListener(this);
        // Needs rootView, so it must come after the inflate call.
        initChatTypeViews();
        toolbar = (Toolbar) rootView.findViewById(com.talronix.production.R.id.app_bar);
        scrollView = (ScrollView) rootView.findViewById(com.talronix.production.R.id.scrollView);
        dummyEditText = (EditText) rootView.findViewById(com.talronix.production.R.id.dummy_edit_text);
        chatTitleEdit = (EditText) rootView.findViewById(com.talronix.production.R.id.chat_title_edit);
        defaultCoverImage = (ImageView) rootView.findViewById(com.talronix.production.R.id.start_chat_default_image);
        cameraIcon = (ImageView) rootView.findViewById(com.talronix.production.R.id.camera_icon);
        coverFrameLayout = (FrameLayout) rootView.findViewById(com.talronix.production.R.id.chat_cover_frame_layout);
        inviteView = (RelativeLayout) rootView.findViewById(com.talronix.production.R.id.invite_view);
        inviteName = (TextView) rootView.findViewById(com.talronix.production.R.id.invite_name);
        friendsInvitedText = (TextView) rootView.findViewById(com.talronix.production.R.id.friends_invited_text);
        LinearLayout.LayoutParams frameName_layoutParams = (LinearLayout.LayoutParams) coverFrameLayout.getLayoutParams();
        // The height is the screen width divided by 16/9; for a 1080 px wide screen it is 607 px
        // after truncation.
        frameName_layoutParams.height = (int) (AppGlobals.screenWidthPx * 1.0F / 1.7777778F);
        coverFrameLayout.setLayoutParams(frameName_layoutParams);
        editPhotoFrameLayout = (FrameLayout) rootView.findViewById(com.talronix.production.R.id.edit_photo_frame_layout);
        LinearLayout.LayoutParams frameLayoutParams = (LinearLayout.LayoutParams) editPhotoFrameLayout.getLayoutParams();
        frameLayoutParams.height = (int) (AppGlobals.screenWidthPx * 1.0F / 1.7777778F);
        editPhotoFrameLayout.setLayoutParams(frameLayoutParams);
        // With defaultCover still true, the default image takes clicks and the camera icon is
        // hidden.
        updateCoverClickState();
        chatTitleEdit.addTextChangedListener(titleTextWatcher);
        remainingTitleChars = (TextView) rootView.findViewById(com.talronix.production.R.id.remaining_chars_title);
        // Each counter starts at its full limit because both fields are empty at this point.
        setRemainingChars(remainingTitleChars, titleMaxLength);
        chatTitleEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(titleMaxLength)});
        chatDescriptionEdit = (EditText) rootView.findViewById(com.talronix.production.R.id.chat_description_edit);
        remainingDescriptionChars = (TextView) rootView.findViewById(com.talronix.production.R.id.remaining_chars_description);
        chatDescriptionEdit.addTextChangedListener(descriptionTextWatcher);
        setRemainingChars(remainingDescriptionChars, descriptionMaxLength);
        chatDescriptionEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(descriptionMaxLength)});
        nextPageButton = (TextView) rootView.findViewById(com.talronix.production.R.id.next_page);
        startChatSection = (LinearLayout) rootView.findViewById(com.talronix.production.R.id.start_chat_section);
        chatEditView = (LinearLayout) rootView.findViewById(com.talronix.production.R.id.chat_edit_view);
        cropImageView = (ImageRectCropView) rootView.findViewById(com.talronix.production.R.id.edited_chat_cover_image);
        // Lets the crop view call hideDragHint on this fragment.
        cropImageView.setmTouchListener(this);
        savePhotoButton = (TextView) rootView.findViewById(com.talronix.production.R.id.edit_photo_save);
        loadProgress = (ProgressBar) rootView.findViewById(com.talronix.production.R.id.load_progress);
        dragToRepositionText = (TextView) rootView.findViewById(com.talronix.production.R.id.drag_to_reposition);
        // Widens the touch areas of the two small toolbar text buttons.
        ToolbarHelper.expandTouchArea(nextPageButton, 20);
        ToolbarHelper.expandTouchArea(savePhotoButton, 20);
        chatEditView.setOnTouchListener(this);
        savePhotoButton.setOnClickListener(this);
        return rootView;
    }

    /**
     * Exactly one of two entry points opens the photo flow: the default image while no cover is
     * set, or the visible camera icon once a cover exists.
     */
    private void updateCoverClickState() {
        if (defaultCover) {
            defaultCoverImage.setOnClickListener(StartChatS1Fragment.this);
            cameraIcon.setVisibility(View.GONE);

        } else {
            cameraIcon.setVisibility(View.VISIBLE);
            cameraIcon.setOnClickListener(StartChatS1Fragment.this);
        }

    }

    /**
     * Finishes setup that needs the activity: it stores hostActivity, sets the toolbar title,
     * builds and installs a close button, makes the toolbar the support action bar and restores
     * the cover.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hostActivity = getActivity();
        Resources resources = hostActivity.getResources();
        ToolbarHelper.setAppBarTitle(hostActivity, toolbar, resources.getString(com.talronix.production.R.string.create_a_pepo_channnel));
        backButton = new ImageView(hostActivity);
        // This id sends the close button's clicks to the back case in onClick.
        backButton.setId(com.talronix.production.R.id.app_bar_back);
        backButton.setBackgroundResource(android.R.color.transparent);
        // Both sides of the button are AppGlobals.screenHeight.
        backButton.setLayoutParams(new ViewGroup.LayoutParams(AppGlobals.screenHeight, AppGlobals.screenHeight));
        backButton.setImageDrawable(resources.getDrawable(com.talronix.production.R.drawable.close_blue_big));
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(hostActivity, toolbar, backButton);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // Hides the action bar's own title, since the title is set through ToolbarHelper.
        ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }
        // Shows the current bundled or uploaded cover again, for example when the view is rebuilt.
        loadDefaultCover();
        // Adds layoutListener, which onDestroy removes using the same instance.
        registerLayoutListener();

    }

    /**
     * Returns from crop mode to the details form by reversing the view changes that previewImage
     * makes.
     */
    private void exitPhotoEdit() {
        editingPhoto = false;
        chatEditView.setVisibility(View.GONE);
        savePhotoButton.setVisibility(View.GONE);
        nextPageButton.setVisibility(View.VISIBLE);
        ToolbarHelper.setAppBarTitle(hostActivity, toolbar, ResourceHelper.getStringValue(com.talronix.production.R.string.create_a_channel));
    }


    private void initChatTypeViews() {
        chatTypeName = (TextView) rootView.findViewById(com.talronix.production.R.id.chat_type_name);
        chatTypeIcon = (ImageView) rootView.findViewById(com.talronix.production.R.id.chat_type_icon);
        chatTypeView = (RelativeLayout) rootView.findViewById(com.talronix.production.R.id.chat_type_view);
    }


    /**
     * Sets the type label, icon and invite caption for the current chatType, and shows the invited
     * count only when it is positive.
     */
    private void updateChatTypeViews() {
        // Hidden up front so a count of zero, or an unmatched chatType, leaves the label hidden.
        friendsInvitedText.setVisibility(View.GONE);
        switch (chatType) {
            case "publicly":
                chatTypeName.setText(ResourceHelper.getStringValue(com.talronix.production.R.string.public_t));
                chatTypeIcon.setImageResource(com.talronix.production.R.drawable.public_icon);
                inviteName.setText(ResourceHelper.getStringValue(com.talronix.production.R.string.invite_your_friends));
                if (invitedCount > 0) {
                    // The second argument is a plural suffix: a count of 1 gives "", and a count
                    // of 3 gives "s".
                    friendsInvitedText.setText(String.format(ResourceHelper.getStringValue(com.talronix.production.R.string.friends_invited), invitedCount, invitedCount > 1 ? "s" : ""));
                    friendsInvitedText.setVisibility(View.VISIBLE);
                }
                break;
            case "privately":
                chatTypeName.setText(ResourceHelper.getStringValue(com.talronix.production.R.string.private_t));
                chatTypeIcon.setImageResource(com.talronix.production.R.drawable.private_icon_blue_medium);
                inviteName.setText(ResourceHelper.getStringValue(com.talronix.production.R.string.invite_your_friends));
                if (invitedCount > 0) {
                    friendsInvitedText.setText(String.format(ResourceHelper.getStringValue(com.talronix.production.R.string.friends_invited), invitedCount, invitedCount > 1 ? "s" : ""));
                    friendsInvitedText.setVisibility(View.VISIBLE);
                }
                break;
            case "secretly":
                chatTypeName.setText(ResourceHelper.getStringValue(com.talronix.production.R.string.secret));
                chatTypeIcon.setImageResource(com.talronix.production.R.drawable.secret_icon);
                // Secret chats use the add-people caption and the friends-added wording instead of
                // the invite wording.
                inviteName.setText(ResourceHelper.getStringValue(com.talronix.production.R.string.add_people));
                if (invitedCount > 0) {
                    friendsInvitedText.setText(String.format(ResourceHelper.getStringValue(com.talronix.production.R.string.friends_added), invitedCount, invitedCount > 1 ? "s" : ""));
                    friendsInvitedText.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Receives the type chosen by the host. pendingChatType follows the new type unless a
     * "Co-hosts" selection is pending. pendingChatType must be non-null here; onClick sets it
     * before the host is asked.
     */
    public void setChatType(String type) {
        chatType = type;
        if (!pendingChatType.equalsIgnoreCase("Co-hosts") && !chatType.equalsIgnoreCase(pendingChatType)) {
            pendingChatType = chatType;
        }
        updateChatTypeViews();
    }

    /**
     * Receives a friend selection from the host. It is stored only when pendingChatType is one of
     * the three chat types; for "Co-hosts", an empty value or anything else, nothing is stored.
     */
    public void applyFriendSelection(ArrayList friends, HashMap userDataById, int type, JSONObject extra) {
        switch (pendingChatType) {
            case "secretly":
                storeInvitees(friends, userDataById, type, extra);
                break;
            case "privately":
                storeInvitees(friends, userDataById, type, extra);
                break;
            case "publicly":
                storeInvitees(friends, userDataById, type, extra);
                break;
        }
        // Emptied after every call, so a repeated callback for the same request stores nothing.
        pendingChatType = "";
    }

    /**
     * Drops both invitee lists and the user data, returns to mode 0 with a count of zero, and
     * refreshes the labels.
     */
    public void resetInvites() {
        publicInvitees = new JSONArray();
        privateInvitees = new JSONArray();
        inviteMode = 0;
        userDataById = new HashMap<>();
        invitedCount = 0;
        updateChatTypeViews();
    }

    /**
     * Replaces both invitee lists with the new selection, filed by mode, and works out
     * invitedCount.
     */
    private void storeInvitees(ArrayList friends, HashMap userDataById, int type, JSONObject extra) {
        publicInvitees = new JSONArray();
        privateInvitees = new JSONArray();
        inviteMode = type;
        if (this.userDataById == null) {
            this.userDataById = new HashMap<>();
        }
        // If extra lacks "total_friends", the exception is printed and invitedCount keeps its
        // previous value.
        if (extra != null) {
            try {
                invitedCount = extra.getInt("total_friends");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Mode 1 files the IDs as private invitees, and the count becomes the reported total minus
        // those IDs.
        if (inviteMode == 1) {
            for (int i = 0; i < friends.size(); i++) {
                privateInvitees.put(friends.get(i));
            }
            // For example, total_friends 10 with 3 IDs selected gives 7. When the count is already
            // zero or less, it is left unchanged.
            if (invitedCount > 0)
                invitedCount -= privateInvitees.length();
        } else {
            for (int i = 0; i < friends.size(); i++) {
                publicInvitees.put(friends.get(i));
            }
            // In every other mode the count is simply the number of IDs selected.
            invitedCount = publicInvitees.length();
        }
        // Entries are added to the existing map rather than replacing it, so data from earlier
        // selections remains.
        this.userDataById.putAll(userDataById);
        updateChatTypeViews();
    }

    /**
     * Refreshes the type labels and listeners on every resume, and makes the window resize for the
     * soft keyboard so the fields stay reachable.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateChatTypeViews();
        // New editor-action and focus listener objects are created on each resume and replace the
        // old ones on the views.
        setupListeners();
        CommonUtils.setSoftInputMode(getActivity(), android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Requires the host to implement ChatCreationListener and throws a RuntimeException carrying
     * the context's text otherwise.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ChatCreationListener) {
            chatListener = (ChatCreationListener) context;
        } else {
            throw new RuntimeException(context.toString());
        }
    }

    /**
     * A null chatListener is what onCropFinished and the click and permission handlers check
     * before calling the host.
     */
    @Override
    public void onDetach() {
        chatListener = null;
        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    /**
     * Connects the form's navigation: pressing Done on the title moves focus to the description,
     * and when the description gains focus the form scrolls.
     */
    private void setupListeners() {
        titleEditorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions return false, so the default handling still runs for them.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    chatDescriptionEdit.requestFocus();
                    return true;
                }
                return false;
            }
        };
        descriptionFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    scrollToFocusedField(v);
                }
            }
        };
        chatTypeView.setOnClickListener(this);
        inviteView.setOnClickListener(this);
        chatTitleEdit.setOnEditorActionListener(titleEditorActionListener);
        chatDescriptionEdit.setOnFocusChangeListener(descriptionFocusListener);
        nextPageButton.setOnClickListener(this);
    }

    /**
     * GetConnectionParams callback, started from onCropFinished. It looks up the upload data for
     * the cached cover path and starts the actual upload of the cropped bitmap.
     */
    @Override
    public void onSuccess(long uploadTimestamp, String largeImgUrl, long userId, HashMap<String, UploadInfo> imgUploadInfo, HashMap<String, UploadInfo> videoUploadInfo) {
        try {
            // uploadedImageIds holds exactly one path, the key that onCropFinished put there. If
            // that key is missing from the result, nothing happens.
            if (imgUploadInfo != null && imgUploadInfo.containsKey(uploadedImageIds.getString(0))) {
                UploadInfo uploadInfo = imgUploadInfo.get(uploadedImageIds.getString(0));
                String serverFileName = uploadInfo.getFilePath();
                // Stored here so that submission and loadDefaultCover treat the cover as uploaded.
                coverImageUrl = uploadInfo.getUrl();
                String uploadUrl = uploadInfo.getName();
                JSONObject postFields = uploadInfo.getExtra();
                ArrayList<PhotoUploadItem> photoUploadItems = new ArrayList<>();
                // The item bundles the server file name, the local path, the target URL, the post
                // fields and the bitmap.
                photoUploadItems.add(new PhotoUploadItem("image", serverFileName, coverImagePath, uploadUrl, postFields, null, coverBitmap, null));
                photoUploadTask = new UploadPhotoTask(photoUploadItems, 0, 0, "chat_details_page", 0);
                // Callbacks come back to this fragment as onProgress, onComplete and
                // onUploadError; onDestroy clears this listener.
                photoUploadTask.setListener(self);
                photoUploadTask.uploadAll();
                // Hands the new URL and the bitmap to CommonUtils.displayImage.
                CommonUtils.displayImage(coverImageUrl, coverBitmap, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(long uploadTimestamp) {

    }

    @Override
    public void onComplete(long uploadTimestamp, String type, long uploadId, long userId, boolean uploadStatus) {

        // Only logs the cover URL; the submission reads coverImageUrl directly.
        Log.d(getClass().getName(), "Image Uploaded====>" + coverImageUrl);
    }

    @Override
    public void onUploadError(long t, long userId) {

    }

    @Override
    public void onProgress(long t, String type, long uploadId, long userId, int percent) {

        // percent is only logged and does not update the UI.
        Log.d(getClass().getName(), "Image progress:: " + percent);

    }

    /**
     * Crop-view callback registered in onCreateView; it hides the drag hint that a finished image
     * load showed.
     */
    @Override
    public void hideDragHint() {
        dragToRepositionText.setVisibility(View.GONE);
    }

    /**
     * Crops the image on the task executor, then applies the cover and starts the upload on the
     * main thread.
     */
    public class CropImageTask extends AsyncTask<Void, Void, String> {

        ImageRectCropView cropView;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The cropped bitmap is assigned to coverBitmap from the background thread and
                // read afterwards in onPostExecute.
                fetchCroppedImage();
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            onCropFinished(s);
        }

        public CropImageTask(ImageRectCropView cropImageView) {
            cropView = cropImageView;
        }

        /**
         * chatListener is null once the fragment is detached, so a crop that finishes late changes
         * no views. A failed crop (null result) changes nothing either.
         */
        protected void onCropFinished(String result) {
            if (chatListener != null && result != null) {
                // Order matters: the cover is shown, crop mode is closed, and the click state then
                // shows the camera icon because the save click already cleared defaultCover.
                defaultCoverImage.setImageBitmap(coverBitmap);
                exitPhotoEdit();
                updateCoverClickState();
                // saveCroppedBitmap assigns coverImagePath, so it must run before that path is put
                // into uploadedImageIds.
                saveCroppedBitmap();
                cropImageView.setImageBitmap(null);
                uploadedImageIds = new JSONArray();
                uploadedImageIds.put(coverImagePath);
                // Starts the first upload stage; its onSuccess callback starts the second.
                connectionParamsTask = new GetConnectionParams(uploadedImageIds, new JSONArray(), self);
                connectionParamsTask.executeOnExecutor(AppGlobals.taskExecutor);
            }
        }

        /**
         * Writes coverBitmap to a new cache file; a write failure is printed, and the stream is
         * still closed in finally.
         */
        private void saveCroppedBitmap() {
            // For example, "<cache>/1712345678901.jpg"; naming by time gives each crop its own
            // file.
            coverImagePath = cacheDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(coverImagePath);
                // Quality 100 keeps the saved JPEG as close as the format allows to the cropped
                // bitmap.
                coverBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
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

        /**
         * With no crop view, coverBitmap keeps its previous value.
         */
        private void fetchCroppedImage() {
            if (cropView != null) {
                coverBitmap = cropView.getCroppedImage();
            }
        }
    }

    /**
     * Lets the host dismiss the keyboard opened for the title field.
     */
    public void hideKeyboard() {
        CommonUtils.hideKeyboardForView(hostActivity, chatTitleEdit);
    }

    /**
     * Dispatches every click handled by the fragment. The keyboard is hidden first, whichever view
     * was clicked.
     */
    @Override
    public void onClick(View view) {
        CommonUtils.hideKeyboardForView(hostActivity, chatTitleEdit);
        switch (view.getId()) {
            case com.talronix.production.R.id.app_bar_back:
                // In crop mode the close button only leaves crop mode; otherwise the host is told
                // that chat creation was cancelled.
                if (editingPhoto)
                    handleBackPress();
                else if (chatListener != null)
                    chatListener.onStartChatCancelled();
                break;

            case com.talronix.production.R.id.start_chat_default_image:
            case com.talronix.production.R.id.camera_icon:
                // The default image and the camera icon both start the photo flow through the
                // permission check.
                requestPhotoPermissions();
                break;

            case com.talronix.production.R.id.chat_type_view:
                // Records which type this request was for, so setChatType and applyFriendSelection
                // can match the reply.
                pendingChatType = chatType;
                ArrayList<Long> selectedFriends = new ArrayList<>();
                // The host receives the current selection to pre-fill its picker: the private list
                // in mode 1, the public list otherwise. If an entry is not a long, copying stops
                // at that entry and the IDs already copied are still sent.
                if (inviteMode == 1) {
                    if (privateInvitees != null && privateInvitees.length() > 0) {
                        try {
                            for (int i = 0; i < privateInvitees.length(); i++)
                                selectedFriends.add(privateInvitees.getLong(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (publicInvitees != null && publicInvitees.length() > 0) {
                        try {
                            for (int i = 0; i < publicInvitees.length(); i++)
                                selectedFriends.add(publicInvitees.getLong(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (chatListener != null) {
                    chatListener.onChatTypeSelected(chatType, selectedFriends, inviteMode);
                }

                break;

            case com.talronix.production.R.id.invite_view:
                // Same pre-fill as the chat-type case, but it opens the invite picker for the
                // current type.
                pendingChatType = chatType;
                selectedFriends = new ArrayList<>();
                if (inviteMode == 1) {
                    if (privateInvitees != null && privateInvitees.length() > 0) {
                        try {
                            for (int i = 0; i < privateInvitees.length(); i++)
                                selectedFriends.add(privateInvitees.getLong(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    if (publicInvitees != null && publicInvitees.length() > 0) {
                        try {
                            for (int i = 0; i < publicInvitees.length(); i++)
                                selectedFriends.add(publicInvitees.getLong(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (chatListener != null) {
                    chatListener.onInviteClicked(pendingChatType, selectedFriends, inviteMode);
                }

                break;
            case com.talronix.production.R.id.next_page:
                // A title of at least one character is required; this matches the colour rule in
                // titleTextWatcher.
                if (chatTitleEdit.getText().length() >= 1 && chatListener != null) {
                    // publicInvitees goes to the listener's invitees parameter and privateInvitees
                    // to its mutualFriends parameter.
                    chatListener.onChatDetailsSubmitted(chatTitleEdit.getText().toString(), chatDescriptionEdit.getText().toString(), coverBitmap, coverImageUrl, defaultCoverName, chatType, coverSource, coHostIds, publicInvitees, privateInvitees, inviteMode, invitedCount);
                }
                break;

            case com.talronix.production.R.id.edit_photo_save:
                // Marks the cover as custom before cropping, so the camera icon replaces the
                // default-image click target once the crop finishes.
                coverEdited = true;
                defaultCover = false;
                new CropImageTask(cropImageView).executeOnExecutor(AppGlobals.taskExecutor);
                break;
        }
    }


    /**
     * Opens the gallery only when every permission in the matching request was granted; a denial,
     * or any other request code, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 101 is the camera-only request from requestPhotoPermissions.
            case 101:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && chatListener != null) {
                    chatListener.openGallery("New Chat Step 1");
                }
                break;
            case 104:
                // Code 104 requested storage and camera together, so both results must be present
                // and granted.
                if (grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED
                        && chatListener != null) {
                    chatListener.openGallery("New Chat Step 1");
                }
                break;
            // Code 103 is the storage-only request.
            case 103:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && chatListener != null) {
                    chatListener.openGallery("New Chat Step 1");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true for every view it is attached to, so touches on the root and the crop edit view
     * are consumed there.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {

            default:
                break;

        }
        return true;
    }

    /**
     * Shows the remaining count as plain digits.
     */
    private void setRemainingChars(TextView view, int remaining) {
        view.setText(String.valueOf(remaining));
    }

    /**
     * A focused title scrolls to a quarter of the root height, and a focused description scrolls
     * to the root's bottom.
     */
    private void scrollToFocusedField(View view) {
        switch (view.getId()) {
            case com.talronix.production.R.id.chat_title_edit:
                scrollView.smoothScrollTo(0, rootView.getHeight() / 4);
                break;
            case com.talronix.production.R.id.chat_description_edit:
                scrollView.smoothScrollTo(0, rootView.getBottom());
                break;
        }
    }

    /**
     * Kept in a field so that onDestroy can remove the same instance it registered.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
        }
    };

    private void registerLayoutListener() {
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Returns false when it handled the press by leaving crop mode, and true when the caller
     * should perform the normal back action.
     */
    public boolean handleBackPress() {
        boolean backPressed = false;
        if (editingPhoto) {
            exitPhotoEdit();
            editingPhoto = false;
            cropImageView.setImageBitmap(null);
        } else {
            backPressed = true;
        }
        return backPressed;
    }

    /**
     * Before checking permissions, it moves focus away from the form. The gallery opens directly
     * when both storage and camera are granted; otherwise only the missing permissions are
     * requested, each combination with its own request code.
     */
    private void requestPhotoPermissions() {
        try {
            prepareCameraInput();
            // Both flags come from ContextCompat.checkSelfPermission, which reads the permission
            // state fresh on each call.
            storagePermissionGranted = android.support.v4.content.ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            cameraPermissionGranted = android.support.v4.content.ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            if (storagePermissionGranted && cameraPermissionGranted) {
                if (chatListener != null) {
                    chatListener.openGallery("New Chat Step 1");
                }
            } else if (!storagePermissionGranted && !cameraPermissionGranted) {
                // When both are missing, one request covers both and uses code 104.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA},
                        104);
            } else if (!storagePermissionGranted) {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        103);
            } else if (!cameraPermissionGranted) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA},
                        101);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Detaches the fragment from its tasks and views before destruction: task listeners are
     * cleared, view listeners are removed and the watcher and listener fields are set to null.
     */
    @Override
    public void onDestroy() {
        // Results from the tasks that are still running are no longer delivered to this fragment.
        if (connectionParamsTask != null)
            connectionParamsTask.setListener(null);

        if (cropImageView != null) {
            cropImageView.setmTouchListener(null);
        }
        if (photoUploadTask != null)
            photoUploadTask.setListener(null);

        chatEditView.setOnTouchListener(null);
        savePhotoButton.setOnClickListener(null);
        rootView.findViewById(com.talronix.production.R.id.root_view).setOnTouchListener(null);
        nextPageButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        cameraIcon.setOnClickListener(null);
        defaultCoverImage.setOnClickListener(null);
        if (chatTitleEdit != null) {
            chatTitleEdit.setOnEditorActionListener(null);
            titleEditorActionListener = null;
        }
        if (chatDescriptionEdit != null) {
            chatDescriptionEdit.setOnFocusChangeListener(null);
            descriptionFocusListener = null;
        }
        if (chatTypeView != null) {
            chatTypeView.setOnClickListener(null);
        }
        if (inviteView != null) {
            inviteView.setOnClickListener(null);
        }
        if (chatTitleEdit != null)
            chatTitleEdit.removeTextChangedListener(titleTextWatcher);
        titleTextWatcher = null;
        if (chatDescriptionEdit != null)
            chatDescriptionEdit.removeTextChangedListener(descriptionTextWatcher);
        descriptionTextWatcher = null;
        // Must run before layoutListener is set to null, because removal needs the same instance
        // that was registered.
        rootView.getViewTreeObserver()
                .removeOnGlobalLayoutListener(layoutListener);
        layoutListener = null;
        super.onDestroy();
    }


    /**
     * Shows the bundled cover named by defaultCoverName, or otherwise the uploaded cover bitmap;
     * if neither is set, the image stays as it is.
     */
    public void loadDefaultCover() {
        if (!defaultCoverName.equalsIgnoreCase("")) {
            try {
                // Bundled cover images are resolved by their field name
                Class cover_image_resource = R.drawable.class;
                // For example, the name "beach" resolves R.drawable.cover_image_beach. A missing
                // field throws, the exception is printed and the cover does not change.
                Field cover_image = cover_image_resource.getField("cover_image_" + defaultCoverName);
                int resourceId = cover_image.getInt(null);
                Bitmap defaultCoverBitmap = BitmapFactory.decodeResource(getResources(), resourceId);
                defaultCoverImage.setImageBitmap(defaultCoverBitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (coverBitmap != null && !coverImageUrl.equalsIgnoreCase("")) {
            // A custom cover is shown again only after its upload has set coverImageUrl.
            defaultCoverImage.setImageBitmap(coverBitmap);
        }
    }

    /**
     * Focusing the hidden dummy field takes focus away from the text fields, so the keyboard can
     * be hidden and the form scrolled to the top before the photo flow starts.
     */
    private void prepareCameraInput() {
        dummyEditText.requestFocus();
        CommonUtils.hideKeyboardForView(hostActivity, dummyEditText);
        scrollView.smoothScrollTo(0, rootView.getTop());
    }

    /**
     * The progress bar and the save button are never visible together: loading shows the bar, and
     * finishing shows the save button.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoading(boolean loading) {
        loadProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        savePhotoButton.setVisibility(loading ? View.GONE : View.VISIBLE);
    }

    /**
     * Callbacks the host activity provides, checked in onAttach. The fragment calls them to open
     * pickers and the gallery, to cancel and to submit the details.
     */
    public interface ChatCreationListener {
        void onInviteClicked(String inviteType, ArrayList<Long> prePopulatedFriends, int prePopulatedMode);

        void onChatTypeSelected(String chatType, ArrayList<Long> prePopulatedFriends, int prePopulatedMode);

        /**
         * Called from the next-page click with the form fields, the cover data, the chat type, the
         * invitee lists, the invite mode and the invited count.
         */
        void onChatDetailsSubmitted(String title, String description, Bitmap coverImage, String coverImageUrl, String defaultCoverName, String chatType, int coverSource, JSONArray coHostIds, JSONArray invitees, JSONArray mutualFriends, int inviteOptions, int inviteeCount);

        void onStartChatCancelled();

        void openGallery(String startedBy);
    }
}
