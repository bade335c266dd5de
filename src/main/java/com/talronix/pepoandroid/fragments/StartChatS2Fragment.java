/*
 * Runs the second step of starting a chat: it shows the title, visibility, cover image, location,
 * tags, permalink and a Facebook toggle, and then sends one start request for the conversation.
 * The host activity must implement StartChatListener; the fragment calls back into it for
 * navigation, pickers and the finished chat. Settings gathered in fields (co-hosts, invitees,
 * tags, place, cover) come together only in buildConversationJson, which startChat posts. A chosen
 * photo is cropped on a worker thread, saved as a JPEG, handed to GetConnectionParams and then
 * uploaded. The upload sets coverImageUrl so that a later start request sends the uploaded image
 * instead of a built-in cover number.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.customview.FacebookToggleView;
import com.talronix.pepoandroid.customview.OverlayHoleView;
import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.imagecrop.view.ImageRectCropView;
import com.talronix.pepoandroid.customview.messageview.AmaPopupView;
import com.talronix.pepoandroid.customview.messageview.HostModeView;
import com.talronix.pepoandroid.customview.typeface.PepoBoldTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.FacebookConnectHelper;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.GetConnectionParams;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UploadPhotoTask;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.config.TagsConfig;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.ChatShareInfo;
import com.talronix.pepoandroid.pojos.Image;
import com.talronix.pepoandroid.pojos.PhotoUploadItem;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.ShareData;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UploadInfo;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.android.volley.Request;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.ClientError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartChatS2Fragment extends Fragment implements View.OnClickListener, View.OnTouchListener,
        ImageRectCropView.CropTouchListener2, HostModeView.ModeManagerListener,AmaPopupView.AmaPopupListener,
        GetConnectionParams.ParamsListener, UploadPhotoTask.UploadListener, FacebookConnectHelper.FacebookListener {

    /**
     * Gives every instance an empty arguments Bundle; the static factories below store their
     * values in plain fields, not in this Bundle.
     */
    public StartChatS2Fragment() {
        setArguments(new Bundle());
    }

    /**
     * Starts with no cover choice, so setCoverImage later derives a built-in cover from the random
     * chatId.
     */
    public static StartChatS2Fragment newInstance(String title, String description){
        StartChatS2Fragment self = new StartChatS2Fragment();
        self.title = title;
        self.description = description;
        self.conversationRequest = new JSONObject();
        return self;
    }

    /**
     * coverId must be a decimal number string, because setCoverImage parses it with
     * Integer.parseInt outside its try block and looks up the drawable named cover_image_ followed
     * by that number.
     */
    public static StartChatS2Fragment newInstanceWithCoverId(String title, String description, String coverId) {
        StartChatS2Fragment self = new StartChatS2Fragment();
        self.title = title;
        self.description = description;
        self.conversationRequest = new JSONObject();
        self.coverId = coverId;
        return self;
    }

    /**
     * Both coverBitmap and croppedBitmap refer to the given bitmap; setCoverImage shows it only
     * when coverImageUrl is also non-empty.
     */
    public static StartChatS2Fragment newInstanceWithBitmap(String title, String description, Bitmap coverBitmap, String coverImageUrl) {
        StartChatS2Fragment self = new StartChatS2Fragment();
        self.title = title;
        self.description = description;
        self.conversationRequest = new JSONObject();
        self.coverBitmap = coverBitmap;
        self.croppedBitmap = coverBitmap;
        self.coverImageUrl = coverImageUrl;
        return self;
    }

    /**
     * Title, description, visibility and the invitee fields are public so the host can fill them
     * before the view is built; updateVisibilityView and buildConversationJson read them.
     */
    public String title;
    public String description = "";
    public String coverImageUrl = "";
    /**
     * Expected to be "publicly", "privately" or "secretly"; updateVisibilityView ignores any other
     * value and leaves the header unchanged.
     */
    public String visibility;
    /**
     * Filled only from the server's start response and passed on to onStartChatReady.
     */
    public String imageUrl;

    private FrameLayout startLiveChatButton;
    private StartChatListener listener;
    private Activity activity;
    private View rootView;
    /**
     * Created by the factories and reused across start attempts, so keys put on an earlier attempt
     * stay in it for the next one.
     */
    private JSONObject conversationRequest;
    private RelativeLayout shareView;
    private FrameLayout shareUrl;
    private TextView shareUrlText;
    private ImageView coverPhoto;
    private FrameLayout coverPhotoOverlay;
    LinearLayout chatEditView;
    private ImageRectCropView cropView;
    private ProgressBar loadProgress;
    private ImageView editPhotoClose;
    private RelativeLayout locationView;
    private Place place;
    private TextView locationText;
    private ImageView locationArrow;
    private ImageView locationCross;
    private RelativeLayout advancedSettings;
    private HostModeView managerView;
    private AmaPopupView messageSheetView;
    /**
     * Boxed flags copied into HostModeView when the panel opens and copied back through
     * onModeChanged.
     */
    private Boolean broadcastMode = false;
    private Boolean requestCoHostAllowed=false;
    private Boolean acceptAma = false;
    private Boolean chainCoHost = false;
    /**
     * Display string built by setCoHosts, such as "N1, N2 and N3", shown in the co-host panel.
     */
    private String coHostsSelected;
    private BroadcastReceiver tagsReceiver;
    private RelativeLayout tagsContainer;
    private FlowLayout tagsLayout;
    private TextView addTagsText;
    /**
     * Suggested tags from the permalink suggestion response, drawn as ghost entries only while the
     * user has no real tags.
     */
    private JSONArray ghostTags = new JSONArray();
    private ArrayList<Tag> tags = new ArrayList<Tag>();
    /**
     * Starts true and is not reassigned in this class, so refreshTags always draws the add/edit
     * tag button.
     */
    private boolean showAddTags = true;

    private String croppedImagePath;
    /**
     * Co-host ids are sent only while broadcastMode is on; turning broadcast off in the panel
     * replaces this array with an empty one.
     */
    public JSONArray coHostUserIds;
    public JSONArray inviteeUserIds;
    public JSONArray excludedInviteeIds;
    /**
     * Only the value 1 adds invite_all_friends and the excluded invitee list to the request.
     */
    public int inviteAllMode;
    /**
     * Count shown in the friends label; zero or less hides the label.
     */
    public int addedCount;
    private TextView savePhotoButton;
    private TextView dragToRepositionText;
    private TextView whoCanText;

    private String permalinkPrefix;
    private String permalink = "";
    /**
     * Set once setPermalink receives a value different from the current one; onActivityCreated
     * then keeps the user's permalink instead of requesting a new suggestion.
     */
    private boolean permalinkChanged = false;
    /**
     * facebookConnected drives the toggle's look; facebookLinked records a successful login or
     * existing publish permission and is what gates posting to the feed after the chat starts.
     */
    private boolean facebookConnected;
    private boolean facebookLinked;
    private FacebookConnectHelper facebookHelper;
    private ImageView fbIcon;
    private TextView facebookText;
    private FacebookToggleView fbToggle;
    private FrameLayout fbToggleContainer;
    private FrameLayout facebookBlock;

    /**
     * Sent as pepo_cover_id whenever coverImageUrl is empty; setCoverImage sets it from coverId or
     * from chatId.
     */
    private int coverPhotoId = 0;
    /**
     * Tracks whether the co-host panel is showing, so handleBack can close it.
     */
    private boolean managerOpen =false;
    public Bitmap coverBitmap;
    StartChatS2Fragment fragmentSelf;
    /**
     * True while the crop editor is open; handleBack closes that first.
     */
    boolean editingImage = false;

    private boolean cameraGranted = false;
    private boolean storageGranted = false;
    private boolean permissionsRequested = false;
    /**
     * Holds the cropped file path at index 0; onSuccess looks up the upload entry with the same
     * key.
     */
    JSONArray imagePaths = new JSONArray();

    public String coverId = "";
    private TextView chatTitleText;
    private TextView visibilityText;
    private TextView chatCreatorText;
    private Resources resources;
    private ImageView backButton;
    /**
     * A random placeholder until the start response replaces it with the server's conversation id.
     */
    private long chatId;
    private TextView friendsCountText;
    private FrameLayout mainLoadProgress;
    private ImageView loaderImage;
    private AnimationDrawable loaderAnimation;
    /**
     * The bitmap taken from the crop view; it is written to disk and handed to the upload item.
     */
    public Bitmap croppedBitmap;

    private UploadPhotoTask uploadTask;
    private GetConnectionParams connectionParamsTask;

    /**
     * Shared failure handler for the start request; each branch ends by re-enabling the start
     * button so the user can try again.
     */
    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (error != null && error.getCause() != null) {
                // A 401 from the server for a logged-in user clears local data and logs out
                // instead of showing a toast.
                if (error.getCause() instanceof ClientError && ((ClientError) error.getCause()).networkResponse != null
                        && ((ClientError) error.getCause()).networkResponse.statusCode == 401 && CommonUtils.isUserLoggedIn()) {
                    // Session is no longer valid
                    CommonUtils.clearLocalDatabase();
                    new ProfileEditor().logout();
                } else if (error.getCause() instanceof TimeoutError) {
                    // Toasts are shown only while the app is in the foreground; errors without a
                    // cause show nothing but still re-enable the button.
                    if (AppGlobals.isAppInForeground) {
                        CommonUtils.showErrorToast("Oops! Request Timeout.", 0);
                    }
                } else if (AppGlobals.isAppInForeground) {
                    CommonUtils.showErrorToast("Oops! Unable to Connect", 0);
                }
            }
            enableStartButton();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Kept so anonymous listeners and task constructors can pass this fragment as a listener.
        fragmentSelf = this;
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_start_chat_s2, container, false);

        startLiveChatButton = (FrameLayout)rootView.findViewById(R.id.start_live_chat_button);
        // onTouch returns true for this frame, so touches that reach it stop there and do not fall
        // through to views behind it.
        rootView.findViewById(R.id.content_frame).setOnTouchListener(this);
        backButton = (ImageView)rootView.findViewById(R.id.back);
        // Enlarges the tap area of the back icon by 20 on each side through ToolbarHelper.
        ToolbarHelper.expandTouchArea(backButton, 20);

        shareView = (RelativeLayout)rootView.findViewById(R.id.share_view);
        shareUrl = (FrameLayout)rootView.findViewById(R.id.share_url);
        shareUrlText = (TextView)rootView.findViewById(R.id.share_url_text);

        coverPhoto = (ImageView)rootView.findViewById(R.id.cover_photo);
        coverPhotoOverlay = (FrameLayout)rootView.findViewById(R.id.cover_photo_overlay);
        chatEditView = (LinearLayout)rootView.findViewById(R.id.chat_edit_view);
        cropView = (ImageRectCropView) rootView.findViewById(R.id.edited_chat_cover_image);
        cropView.setmTouchListener(this);
        savePhotoButton = (TextView)rootView.findViewById(R.id.edit_photo_save);
        editPhotoClose = (ImageView)rootView.findViewById(R.id.edit_photo_close);
        loadProgress = (ProgressBar)rootView.findViewById(R.id.load_progress);
        dragToRepositionText = (TextView)rootView.findViewById(R.id.drag_to_reposition);

        facebookBlock = (FrameLayout)rootView.findViewById(R.id.facebook_block);
        fbIcon = (ImageView)facebookBlock.findViewById(R.id.fb_icon);
        facebookText  = (TextView)facebookBlock.findViewById(R.id.facebook_text);

        mainLoadProgress = (FrameLayout)rootView.findViewById(R.id.main_load_progress);
        loaderImage = (ImageView)mainLoadProgress.findViewById(R.id.loader);
        // The loader image's background must be an AnimationDrawable; setLoaderVisible starts and
        // stops it.
        loaderAnimation = (AnimationDrawable)loaderImage.getBackground();

        ToolbarHelper.expandTouchArea(savePhotoButton,20);

        this.coverPhoto.setOnClickListener(this);
        // The crop editor consumes its own touches through onTouch, so taps do not reach the form
        // underneath.
        this.chatEditView.setOnTouchListener(this);
        this.savePhotoButton.setOnClickListener(this);
        this.editPhotoClose.setOnClickListener(this);

        this.tagsLayout = (FlowLayout)rootView.findViewById(R.id.tags_fl);
        this.tagsContainer = (RelativeLayout)rootView.findViewById(R.id.tags_parent_rl);

        // Adjust layout
        TextView tagsHeadingTV = (TextView) rootView.findViewById(R.id.tags_heading_tv);
        // Puts the gray tag icon to the left of the tags heading, with 8dp between icon and text.
        Drawable tagsIcon = AppGlobals.application.getResources().getDrawable(R.drawable.tag_icon_gray);
        tagsHeadingTV.setCompoundDrawablesWithIntrinsicBounds(tagsIcon, null, null, null);
        tagsHeadingTV.setCompoundDrawablePadding((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_8));

        RelativeLayout containerTagsPadding = (RelativeLayout) rootView.findViewById(R.id.tags_container);
        RelativeLayout.LayoutParams paddingLayoutParams = (RelativeLayout.LayoutParams) containerTagsPadding.getLayoutParams();
        // Moves the tags container 18dp in from the left by editing its existing RelativeLayout
        // params.
        paddingLayoutParams.leftMargin = (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_18);
        containerTagsPadding.setLayoutParams(paddingLayoutParams);

        addTagsText = (TextView) rootView.findViewById(R.id.add_tags_tv);
        addTagsText.setText(AppGlobals.application.getString(R.string.start_chat_add_tags));
        // sourceSansTypeface is a field initializer, so it is already loaded when the view is
        // built here.
        addTagsText.setTypeface(sourceSansTypeface, Typeface.ITALIC);

        this.advancedSettings = (RelativeLayout)rootView.findViewById(R.id.advanced_settings);
        whoCanText = (TextView)rootView.findViewById(R.id.who_can);

        return rootView;
    }

    //handle Back pressed, return true if fragment is consuming it
    public boolean handleBack(){
        // Closes the innermost open layer first: crop editor, then AMA sheet, then co-host panel.
        // It returns false after closing one and true only when none was open.
        if(editingImage){
            hideEditView();
            // Drops the bitmap from the crop view so it is not kept after the editor closes.
            cropView.setImageBitmap(null);
        }else if(messageSheetView!=null){
            onCloseClicked();
        } else if(managerOpen){
            onManagerCloseClicked();
        }else{
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity and resources must be set before bindHeaderViews, updateVisibilityView and
        // setCoverImage, which read them.
        activity = getActivity();
        resources = activity.getResources();
        bindHeaderViews();
        // The random id must exist before setCoverImage, whose fallback cover is derived from it.
        chatId = Math.abs(new Random().nextInt());
        // Also looks up locationView, which setClickListeners uses in onResume after this method.
        updateLocationView();
        setCoverImage();
        // A new suggestion is requested unless the user changed the permalink and both prefix and
        // permalink are filled; when permalinkChanged is true, permalinkPrefix must already be
        // non-null.
        if (!permalinkChanged || permalinkPrefix.equalsIgnoreCase("") || permalink.equalsIgnoreCase("")) {
            suggestPermalink();
        } else {
            shareUrlText.setText(permalinkPrefix + permalink);
        }

        fbToggle = new FacebookToggleView(activity);
        // The toggle gets an id so onClick can match it under fb_toggle_button; its margin is 20
        // pixels on the right.
        fbToggleContainer = fbToggle.createView(0);

        FrameLayout.LayoutParams fbToggleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.CENTER_VERTICAL
        );
        fbToggleParams.setMargins(0,0,20,0);

        fbToggleContainer.setId(R.id.fb_toggle_button);
        fbToggleContainer.setLayoutParams(fbToggleParams);
        fbToggleContainer.setOnClickListener(this);
        facebookBlock.addView(fbToggleContainer);

        // Removes any receiver from an earlier call first, so a repeated onActivityCreated does
        // not register two receivers.
        if (tagsReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(tagsReceiver);
        }
        tagsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Expects a "data" extra holding JSON with a "tags" array; the list is cleared
                // first, so a parse error midway leaves only the tags read so far and skips
                // refreshTags.
                try {
                    tags.clear();
                    JSONObject tagsObj = new JSONObject(intent.getStringExtra("data"));
                    JSONArray tagsArr = tagsObj.getJSONArray("tags");
                    for (int i = 0; i < tagsArr.length(); i++) {
                        tags.add(new Tag(tagsArr.getJSONObject(i)));
                    }
                    refreshTags();
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(this.tagsReceiver, new IntentFilter("start_chat_tags_update"));

    }

    /**
     * Picks the cover in priority order: a numbered built-in cover from coverId, then a supplied
     * bitmap with a URL (drawn under a dark overlay), then a built-in cover derived from chatId.
     */
    private void setCoverImage() {
        if(!coverId.equalsIgnoreCase("")){
            coverPhotoId = Integer.parseInt(coverId);
            // The drawable id is found by reflection on R.drawable; a missing cover_image_ field
            // is caught and leaves the previous image in place.
            try {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.class
                        .getField("cover_image_"+coverId).getInt(null));
                coverPhoto.setImageBitmap(bitmap);
                coverPhotoOverlay.setBackground(null);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        } else if( coverBitmap != null && !coverImageUrl.equalsIgnoreCase("")) { //set bitmap if already created
            coverPhoto.setImageBitmap(coverBitmap);
            coverPhotoOverlay.setBackgroundColor( getResources().getColor(R.color.black_overlay));
        }else{
            // For chatId 20, 20 % 7 is 6, so cover 7 is used; a non-negative chatId gives a number
            // from 1 to 7.
            coverPhotoId = (int)((chatId % 7)+1);
            String coverPhotoIdString = "drawable/cover_image_" + coverPhotoId;
            // getIdentifier returns 0 when no drawable has that name.
            int imageResource = resources.getIdentifier(coverPhotoIdString, null, getContext().getPackageName());
            coverPhoto.setImageResource(imageResource);//dynamically set image
            coverPhotoOverlay.setBackground(null);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement StartChatListener; any other context makes attaching fail with a
        // RuntimeException.
        if (context instanceof StartChatListener) {
            listener = (StartChatListener) context;
        } else {
            throw new RuntimeException(context.toString());
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        // Releases views and unregisters the tags receiver here, so no broadcast reaches a
        // fragment that has no host.
        CommonUtils.releaseViewResources(rootView, true);
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(tagsReceiver);
        tagsReceiver = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaching listeners here means they come back every time the fragment resumes, including
        // after a start attempt has removed the start button's listener.
        setClickListeners();
    }

    /**
     * Broadcast mode limits who can do the action to the hosts; otherwise all channel members can.
     */
    private void updateWhoCanText() {
        if(broadcastMode){
            whoCanText.setText(AppGlobals.application.getString(R.string.only_hosts_of_this_channel));
        }else{
            whoCanText.setText(AppGlobals.application.getString(R.string.all_members_of_this_channel));
        }
    }

    private void bindHeaderViews() {
        chatTitleText = (TextView)rootView.findViewById(R.id.chat_title);
        chatTitleText.setText(title);
        chatCreatorText = (TextView)rootView.findViewById(R.id.chat_creator);
        // The creator line always names the current user, since only the current user can start a
        // chat from this screen.
        chatCreatorText.setText("Created by " + AppGlobals.currentUser.getFullName());
        visibilityText = (TextView)rootView.findViewById(R.id.visibility);
        friendsCountText = (TextView)rootView.findViewById(R.id.friends_count_tv);
        updateVisibilityView();
    }

    private void updateVisibilityView() {
        if (this.visibility != null) {
            // Each known visibility sets its label and icon. Drawables are given bounds before
            // setCompoundDrawables, which draws nothing for a drawable without bounds.
            switch (this.visibility) {
                case "publicly":
                    visibilityText.setText(AppGlobals.application.getResources().getString(R.string.public_t));
                    Drawable publicDrawable = activity.getResources().getDrawable(R.drawable.public_white_icon);
                    publicDrawable.setBounds(0, 0, publicDrawable.getIntrinsicWidth(), publicDrawable.getIntrinsicHeight());
                    visibilityText.setCompoundDrawables(publicDrawable, null, null, null);
                    // Public and secret chats use the "added" wording for the count, while private
                    // chats use "invited".
                    if (addedCount > 0) {
                        friendsCountText.setText(resources.getString(R.string.added, addedCount));
                        friendsCountText.setVisibility(View.VISIBLE);
                    } else {
                        friendsCountText.setVisibility(View.INVISIBLE);
                    }
                    this.tagsContainer.setVisibility(View.VISIBLE);
                    this.shareView.setVisibility(View.VISIBLE);
                    break;
                case "privately":
                    visibilityText.setText(AppGlobals.application.getResources().getString(R.string.private_text));
                    Drawable privateDrawable = activity.getResources().getDrawable(R.drawable.open_lock_icon);
                    privateDrawable.setBounds(0, 0, privateDrawable.getIntrinsicWidth(), privateDrawable.getIntrinsicHeight());
                    visibilityText.setCompoundDrawables(privateDrawable, null, null, null);
                    if(addedCount > 0) {
                        friendsCountText.setText(resources.getString(R.string.x_invited, addedCount));
                        friendsCountText.setVisibility(View.VISIBLE);
                    } else {
                        friendsCountText.setVisibility(View.INVISIBLE);
                    }
                    this.tagsContainer.setVisibility(View.VISIBLE);
                    this.shareView.setVisibility(View.VISIBLE);
                    break;
                case "secretly":
                    visibilityText.setText(AppGlobals.application.getResources().getString(R.string.secret_text));
                    Drawable secretDrawable = activity.getResources().getDrawable(R.drawable.secret_chat_icon_white);
                    secretDrawable.setBounds(0, 0, secretDrawable.getIntrinsicWidth(), secretDrawable.getIntrinsicHeight());
                    visibilityText.setCompoundDrawables(secretDrawable, null, null, null);
                    if (addedCount > 0) {
                        friendsCountText.setText(resources.getString(R.string.added, addedCount));
                        friendsCountText.setVisibility(View.VISIBLE);
                    } else {
                        friendsCountText.setVisibility(View.INVISIBLE);
                    }
                    // Secret chats hide both tags and the share link.
                    this.tagsContainer.setVisibility(View.GONE);
                    this.shareView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    private void setClickListeners() {
        backButton.setOnClickListener(this);
        startLiveChatButton.setOnClickListener(this);
        shareUrl.setOnClickListener(this);
        locationView.setOnClickListener(this);
        advancedSettings.setOnClickListener(this);
    }

    /**
     * Builds a fresh HostModeView from the current flags each time, sizes it to fill the content
     * frame and slides it in from the right; onModeChanged and setCoHosts then update the fields.
     */
    private void showCoHostsPanel() {
        managerOpen = true;
        managerView = new HostModeView(activity);
        managerView.setManagerClickListener(fragmentSelf);
        managerView.setConversationCreator(true);
        managerView.setCanEditBroadcastMode(true);
        managerView.setConversationCreator(true);
        managerView.setmBroadcastMode(broadcastMode);
        managerView.setmChainCoHost(chainCoHost);
        managerView.setmAcceptCoHostRequest(requestCoHostAllowed);
        managerView.setmAcceptAMA(acceptAma);
        managerView.setmCoHostsSelected(coHostsSelected);
        managerView.setmSource("start_chat_page");
        managerView.setCohost(true);
        managerView.refreshView();

        RelativeLayout managerRLayout = managerView.getView();
        // Reuses the panel's own layout params when it has them, forcing both sizes to
        // MATCH_PARENT.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) managerRLayout.getLayoutParams();
        if(layoutParams ==null){
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        }else{
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
         }
        managerRLayout.setLayoutParams(layoutParams);
        Animation leftIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
        managerRLayout.startAnimation(leftIn);
        ((FrameLayout) rootView.findViewById(R.id.content_frame)).addView(managerRLayout);
    }

    @Override
    public void onModeChanged(Boolean broadcastMode, Boolean acceptCoHostRequest, Boolean acceptAma, Boolean chainCoHost) {
        // Copies the panel's choices back; buildConversationJson reads these fields when the chat
        // starts.
        this.broadcastMode = broadcastMode;
        this.requestCoHostAllowed = acceptCoHostRequest;
        this.acceptAma = acceptAma;
        this.chainCoHost = chainCoHost;
        // Leaving broadcast mode drops the chosen co-hosts, so the panel and the request show
        // none.
        if(!broadcastMode){
            // clean co hosts
            coHostUserIds = new JSONArray();
            coHostsSelected="";
        }
        updateWhoCanText();
    }

    @Override
    public void onAddCoHost() {
        // navigate to invite connection
        if(listener!=null){
            // Converts the JSON id array to a list for the invite picker; a read error stops the
            // copy and passes on only the ids read before it.
            ArrayList<Long> userIds = new ArrayList<>();
            try {
                if(coHostUserIds!=null){
                    for(int i=0;i<coHostUserIds.length();i++){
                        long userId = coHostUserIds.getLong(i);
                        userIds.add(userId);
                    }
                }
            } catch (Exception e) {

            }
            listener.onInviteClicked("Co-hosts",userIds,0);
        }
    }

    @Override
    public void onManagerCloseClicked() {
        managerOpen = false;
        if(managerView != null){
            RelativeLayout managerRLayout  = managerView.getView();
            Animation rightOut = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);
            managerRLayout.startAnimation(rightOut);
            ((FrameLayout)managerRLayout.getParent()).removeView(managerRLayout);
            managerView = null;
        }
    }

    /**
     * Rebuilds the co-host id array and a readable name list from userIds; usersMap must map every
     * id to a UserData, or getFullName fails on null.
     */
    public void setCoHosts(ArrayList userIds, HashMap usersMap) {
        coHostUserIds = new JSONArray();
        coHostsSelected = "";
        for(int i=0;i<userIds.size();i++){
            coHostUserIds.put(userIds.get(i));
            UserData userData = (UserData) usersMap.get(userIds.get(i));
            // Before the last name the separator is " and ", otherwise ", ": three names N1, N2,
            // N3 give "N1, N2 and N3", and two give "N1 and N2".
            if(i>0){
                coHostsSelected = coHostsSelected + (i == userIds.size() - 1 ? " and " : ", ")  ;
            }
            coHostsSelected = coHostsSelected +userData.getFullName();
        }
        // The open panel is refreshed only when at least one name was built.
        if(managerView!=null && !TextUtils.isEmpty(coHostsSelected) ){
            managerView.setmCoHostsSelected(coHostsSelected);
            managerView.refreshView();
        }

    }

    @Override
    public void onGoLiveClicked() {

    }

    @Override
    public void onAskSelected(String message) {
    }

    @Override
    public void onRequestCoHost() {

    }

    @Override
    public void onAcceptAmaClicked() {
        // A non-null messageSheetView marks the sheet as open for handleBack; onCloseClicked sets
        // it back to null.
        messageSheetView = new AmaPopupView(activity);
        messageSheetView.setmListener(fragmentSelf);
        RelativeLayout managerRLayout  =  messageSheetView.getView();
        Animation bottomIn = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        managerRLayout.startAnimation(bottomIn);
        ((FrameLayout) rootView.findViewById(R.id.content_frame)).addView(managerRLayout);
    }

    @Override
    public void onCloseClicked() {
        if(messageSheetView != null){
            RelativeLayout managerRLayout  =  messageSheetView.getView();
            Animation bottomOut = AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom);
            managerRLayout.startAnimation(bottomOut);
            ((FrameLayout)managerRLayout.getParent()).removeView(managerRLayout);
            messageSheetView = null;
        }
    }

    // Tags
    private void refreshTags() {
        // Redraws the whole tag row from scratch: the add/edit button first, then the user's tags,
        // or, if there are none, the ghost suggestions or a placeholder.
        try {
            tagsLayout.removeAllViews();
            FlowLayout.LayoutParams flowlp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            int padding5 = (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_5);
            // All four margins share one 5dp value.
            flowlp.bottomMargin = flowlp.topMargin = flowlp.rightMargin = flowlp.leftMargin = padding5;

            // Created even when it is not added, because the branches below set its label either
            // way.
            PepoBoldTextView addTagTextView = new PepoBoldTextView(getActivity());

            // Add the + tag button
            if (this.showAddTags) {
                addTagTextView.setAllCaps(true);
                addTagTextView.setPadding((int)AppGlobals.application.getResources().getDimension(R.dimen.dp_10), (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_5), (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_10), (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
                addTagTextView.setBackground(AppGlobals.application.getResources().getDrawable(R.drawable.add_tag_bg));
                addTagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                addTagTextView.setTextColor(AppGlobals.application.getResources().getColor(R.color.white));
                addTagTextView.setCompoundDrawablesWithIntrinsicBounds(AppGlobals.application.getResources().getDrawable(R.drawable.tag_icon_white), null, null, null);
                addTagTextView.setCompoundDrawablePadding((int)AppGlobals.application.getResources().getDimension(R.dimen.dp_5));

                addTagTextView.setId(R.id.add_tag);
                addTagTextView.setOnClickListener(this);
                addTagTextView.setLayoutParams(flowlp);
                tagsLayout.addView(addTagTextView);
                // The whole tags container also opens the tag editor, so tapping anywhere in it
                // works.
                this.tagsContainer.setOnClickListener(this);
            }

            // Add the current tags
            if (this.tags != null && this.tags.size() > 0) {
                addTagTextView.setText(AppGlobals.application.getResources().getString(R.string.edit_tag));
                // With a limit of 5, exactly 5 tags hide the "add tags" hint and 7 tags draw only
                // the first 5.
                if (this.tags.size() >= TagsConfig.getMaxTags()) {
                    this.addTagsText.setVisibility(View.GONE);
                } else {
                    this.addTagsText.setVisibility(View.VISIBLE);
                }
                // Display the current tags, up to the maximum allowed
                for (int i=0; i<this.tags.size() && i < TagsConfig.getMaxTags(); i++) {
                    tagsLayout.addView(CommonUtils.createTagView(this.tags.get(i).getName(), false));
                }
            }
            // Add the ghost tags
            else if (this.showAddTags){
                addTagTextView.setText(AppGlobals.application.getResources().getString(R.string.add_tag));
                if (this.ghostTags != null) {
                    for (int i=0; i<this.ghostTags.length() && i < TagsConfig.getMaxTags(); i++) {
                        // Ghost tags are drawn in the ghost style (true flag) and are not added to
                        // tags, so they are not sent with the chat.
                        Tag ghostTag = new Tag(this.ghostTags.getJSONObject(i));
                        tagsLayout.addView(CommonUtils.createTagView(ghostTag.getName(), true));
                    }
                }
            } else {
                // Only reached when showAddTags is false and there are no tags.
                tagsLayout.addView(CommonUtils.createTagView(resources.getString(R.string.noTagsUpdated), true));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.advanced_settings:
                showCoHostsPanel();
                break;
            case R.id.back:
                if (listener != null) {
                    listener.onBackRequested();
                }
                break;
            // The button is disabled and loses its listener before the request is queued, so a
            // second tap cannot start a second chat. handleStartResponse restores both when the
            // server reports failure. onResume also reattaches the listener.
            case R.id.start_live_chat_button:
                // Hides the keyboard first, since the share text is the focused field on this
                // screen.
                CommonUtils.hideKeyboardForView(activity, shareUrlText);
                setLoaderVisible(true);
                startLiveChatButton.setEnabled(false);
                startLiveChatButton.setOnClickListener(null);
                startChat();
                break;
            case R.id.share_url:
                if (listener != null) {
                    listener.onShareRequested(chatId, permalinkPrefix, permalink, false);
                }
                break;
            case R.id.cover_photo:
                // The gallery opens only after the needed storage and camera permissions are
                // present or granted.
                requestMediaPermissions();
                break;
            case R.id.location_view:
                if (listener != null) {
                    listener.openLocationPicker();
                }
                break;
            case R.id.edit_photo_save:
                // Cropping runs on the app's shared executor; onCropDone applies the result on the
                // main thread.
                CropImageTask task = new CropImageTask(cropView);
                task.executeOnExecutor(AppGlobals.taskExecutor, new Void[0]);
                break;
            case R.id.edit_photo_close:
                hideEditView();
                break;
            case R.id.location_cross:
                // With no place set, the cross works as a second way into the location picker;
                // with a place it clears it.
                if(place==null){
                    if (listener != null) {
                        listener.openLocationPicker();
                    }
                }else{
                    this.place = null;
                    updateLocationView();
                }
                break;
            case R.id.tags_parent_rl:
            case R.id.add_tag:
                if (this.listener != null) {
                    this.listener.onTagsEdit("start_chat_page", 0L, this.tags);
                }
                break;
            case R.id.fb_toggle_button:
                // Turning off only changes local state. Turning on may finish at once when publish
                // permission is already present, or later through the login callbacks.
                if(facebookConnected){
                    facebookConnected = false;
                    updateFacebookButton();
                } else {
                    connectFacebook();
                    updateFacebookButton();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Matches the toggle, text color and icon to facebookConnected; every Facebook callback calls
     * this after changing the flag.
     */
    private void updateFacebookButton() {
        if(facebookConnected){
            fbToggle.setActive();
            facebookText.setTextColor(resources.getColor(R.color.color_3c5a96));
            fbIcon.setImageDrawable(resources.getDrawable(R.drawable.facebook_active));
        }else{
            fbToggle.setInactive();
            facebookText.setTextColor(resources.getColor(R.color.color_ace4f7));
            fbIcon.setImageDrawable(resources.getDrawable(R.drawable.fb_inactive_blue));
        }
    }

    private void connectFacebook(){
        // A new helper is made on each connect, and it is the one onActivityResult forwards login
        // results to.
        facebookHelper = new FacebookConnectHelper();
        facebookHelper.setReadPermissions(FacebookConnectHelper.PUBLISH_PERMISSIONS);
        facebookHelper.setListener(StartChatS2Fragment.this);
        facebookHelper.setFetchProfileOnLogin(true);
        facebookHelper.setReadLogin(false);
        // The full-screen loader is shown only while a login is pending; onLoginResult, onReady,
        // onError, onLoginFailed, onProfileSynced and onSessionExpired hide it.
        if (!facebookHelper.hasPublishPermissions()) {
            setLoaderVisible(true);
            facebookHelper.login();
        } else {
            facebookLinked = true;
            facebookConnected = true;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes touches on the content frame and the crop editor; other views
        // return false and handle the event normally.
        switch (v.getId()) {
            case R.id.content_frame:
            case R.id.chat_edit_view:
                return true;


        } return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the Facebook callback manager, which handles the login screen's
        // result; nothing happens before connectFacebook has made a helper.
        if (facebookHelper != null && facebookHelper.getCallbackManager().onActivityResult(requestCode, resultCode, data)) {
            Log.d(getClass().getName(), "Facebook Connect OnActivityResult");
        }
    }

    @Override
    public void onLoginResult(com.facebook.login.LoginResult loginResult) {
        setLoaderVisible(false);
        // A successful login both switches the toggle on and allows posting to the feed after the
        // chat starts.
        facebookConnected = true;
        updateFacebookButton();
        facebookLinked = true;
    }

    @Override
    public void onReady() {
        setLoaderVisible(false);
    }

    @Override
    public void onError(String message) {
        facebookConnected = false;
        updateFacebookButton();
        setLoaderVisible(false);
    }

    @Override
    public void onLoginFailed(ApiError apiError) {
        setLoaderVisible(false);
    }

    @Override
    public void onProfileSynced(UserData user) {
        // A synced profile sets the toggle back to off, while facebookLinked keeps its value.
        facebookConnected = false;
        updateFacebookButton();
        setLoaderVisible(false);
    }

    @Override
    public void onFriendsCount(int totalCount) {

    }

    @Override
    public void onSessionExpired() {
        facebookConnected = false;
        updateFacebookButton();
        setLoaderVisible(false);
    }

    /**
     * Implemented by the host activity, which onAttach checks; this fragment calls it for
     * navigation, pickers, tag editing and the finished chat.
     */
    public interface StartChatListener {
        void onBackRequested();
        void onShareRequested(long chatId, String urlPrefix, String permalink, boolean userSelected);
        /**
         * Receives the server's chat id, title and image URL once a start response is handled.
         */
        void onStartChatReady(long chatId, String title, String userName, String imagePath, int coverImageId);
        void openGallery(String startedBy);
        void openLocationPicker();
        void onTagsEdit(String startChatCreatePage, long l, ArrayList<Tag> tags);
        void onInviteClicked(String coHosts, ArrayList<Long> userIds, int requestCode);
    }

    /**
     * Raw AsyncTask that reads the crop out of the crop view off the main thread; the result
     * string is "success" or null when cropping threw.
     */
    public class CropImageTask extends AsyncTask  {
        ImageRectCropView cropView;

        public CropImageTask(ImageRectCropView cropView) {
            this.cropView = cropView;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return cropInBackground((Void[])params);
        }

        /**
         * Any exception from cropping becomes a null result, which onCropDone treats as failure.
         */
        protected String cropInBackground(Void... voids) {
            String result = null;
            try {
                cropImage();
                result = "success";
            }catch(Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            onCropDone((String)o);
        }

        /**
         * A null listener means the fragment is detached, and a null result that cropping failed,
         * so nothing is applied.
         */
        protected void onCropDone(String result) {
            // The order matters: the file must be saved before its path goes into imagePaths, and
            // GetConnectionParams gets that path as its only image.
            if(listener!=null && result!=null) {
                coverPhoto.setImageBitmap(croppedBitmap);
                coverPhotoOverlay.setBackgroundColor(getResources().getColor(R.color.black_overlay));
                hideEditView();
                saveCroppedFile();
                // Clears the editor's bitmap through the outer field; the task's own cropView
                // field refers to the same view.
                StartChatS2Fragment.this.cropView.setImageBitmap(null);
                imagePaths = new JSONArray();
                imagePaths.put(croppedImagePath);
                // Passing this fragment as the listener lets its onSuccess start the actual
                // upload.
                connectionParamsTask = new GetConnectionParams(imagePaths, new JSONArray(), fragmentSelf);
                connectionParamsTask.executeOnExecutor(AppGlobals.taskExecutor, new Void[0]);
            }
        }

        /**
         * Names the file from the current time in milliseconds and writes it as a JPEG at quality
         * 100; a write error is only logged, and croppedImagePath still points at the new name.
         */
        private void saveCroppedFile() {
            croppedImagePath = cacheDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
            try {
                FileOutputStream out = new FileOutputStream(croppedImagePath);
                croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
                out.close();
            } catch (Exception ex){
                ex.printStackTrace();
            }
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * A null crop view leaves croppedBitmap unchanged.
         */
        private void cropImage() {
            if (this.cropView != null) {
                croppedBitmap = this.cropView.getCroppedImage();
            }
        }
    }

    /**
     * Raw AsyncTask that decodes a local photo for the crop editor; the Image must already be
     * stored as the view's tag, which applyImage does before creating the task.
     */
    public class LoadImageTask extends AsyncTask {
        ImageRectCropView targetView;
        Image image;
        String imagePath;
        Bitmap bitmap = null;

        public LoadImageTask(ImageRectCropView targetView) {
            this.targetView = targetView;
            this.image = (Image)targetView.getTag();
            if(image!=null) {
                this.imagePath = this.image.getValue();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the small progress bar and hides the save button until decoding ends.
            setLoading(true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        protected String loadInBackground(Void... voids) {
            String result = null;
            try {
                decodeImage();
                result = "success";
            }catch(Exception ex) {
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object o) {
            onLoadDone((String)o);
        }

        protected void onLoadDone(String result) {
            // Skips view updates when the fragment is no longer attached to an activity.
            if(getActivity()!=null) {
                setLoading(false);
                this.targetView.setImageBitmap(this.bitmap);
                dragToRepositionText.setVisibility(View.VISIBLE);
                showCropFrame();
            }
        }

        @Override
        protected void onCancelled() {
            if(getActivity()!=null) {
                setLoading(false);
            }
        }

        /**
         * Decodes fully once to read the size, then large images are decoded again at a reduced
         * size. If maxImageSize were 2000, a 2400-wide image is decoded again with a target width
         * of 1000; a height of 2000 or more uses the height instead.
         */
        private void decodeImage() {
            try {
                if (this.imagePath != null) {
                    bitmap = BitmapFactory.decodeFile(imagePath);
                    if (bitmap != null) {
                        Log.d(getClass().getName(), "Image width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                        if (bitmap.getWidth() >= AppGlobals.maxImageSize) {
                            bitmap = BitmapUtils.decodeScaledFileByDimension(imagePath, AppGlobals.maxImageSize / 2, "width");
                        } else if (bitmap.getHeight() >= AppGlobals.maxImageSize) {
                            bitmap = BitmapUtils.decodeScaledFileByDimension(imagePath, AppGlobals.maxImageSize / 2, "height");
                        } else {
                            // Smaller images are recompressed at their own size and then rotated
                            // to match their EXIF orientation.
                            bitmap = BitmapUtils.compressAndDecodeJpeg(bitmap, bitmap.getWidth(), bitmap.getHeight());
                            bitmap = BitmapUtils.applyExifRotation(bitmap, imagePath);
                        }
                    }
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }

        private void showCropFrame() {
            RectF cropRect = targetView.getCropRect();
            OverlayHoleView overlayHole =  new OverlayHoleView(getActivity(), (int)cropRect.width(), (int)cropRect.height());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            overlayHole.setBackground(null);
            overlayHole.setLayoutParams(layoutParams);
        }
    }

    /**
     * Called by the host after the location picker; a null place clears the location line.
     */
    public void setPlace(Place place){
        this.place = place;
        updateLocationView();
    }

    public void setPermalink(String perma){
        // The comparison ignores case, so changing only letter case does not set permalinkChanged.
        if(!permalink.equalsIgnoreCase(perma)){
            permalinkChanged = true;
        }
        permalink = perma;
        // shareUrlText exists only after onCreateView, so this must not be called before the view
        // is built.
        shareUrlText.setText(permalinkPrefix + permalink);
    }

    /**
     * Fills conversationRequest with the conversation, extended details, tags, co-hosts, invitees
     * and place, and returns false only if a JSON or null error was thrown. A null description
     * makes it return false.
     */
    private boolean buildConversationJson() {
        boolean retval = false;
        try {
            JSONObject conversation = new JSONObject();
            JSONObject description = new JSONObject();
            // Without a title the conversation object gets only the broadcast fields below.
            if (title != null && title.length() > 0) {
                conversation.put("title", title);
                conversation.put("visibility", this.visibility);
                conversation.put("broadcast", this.broadcastMode);
                // An uploaded or supplied image URL wins; otherwise the built-in cover number is
                // sent.
                if(!coverImageUrl.equalsIgnoreCase("")) {
                    conversation.put("image_url", coverImageUrl);
                }else{
                    conversation.put("pepo_cover_id", coverPhotoId);
                }

            }
            // Description and permalink are sent together whenever either is non-empty.
            if (this.description.length() > 0 || permalink.length() > 0) {
                description.put("description", this.description);
                description.put("permalink", permalink);
            }
            if(tags != null && tags.size()>0) {
                List<String> tagNames = new ArrayList<>();
                for(int i=0;i<tags.size();i++) {
                    tagNames.add(tags.get(i).getName());
                }
                conversationRequest.put("tags", new JSONArray(tagNames));
            }
            // This later put replaces the boolean "broadcast" value with 1 or 0.
            conversation.put("broadcast", broadcastMode ? 1 : 0);
            // Co-host settings and ids are sent only in broadcast mode.
            if(broadcastMode) {
                conversation.put("co_hosts_can_add_other_co_hosts", this.chainCoHost ? 1 : 0);
                conversation.put("request_co_host_allowed", this.requestCoHostAllowed ? 1 : 0);
                conversation.put("hosts_accepting_ama_post", this.acceptAma ? 1 : 0);
                if(coHostUserIds != null && coHostUserIds.length() > 0) {
                    conversationRequest.put("co_host_user_ids", coHostUserIds);
                }
            }
            conversationRequest.put("conversation",conversation);
            conversationRequest.put("conversation_extended_details",description);
            if(inviteeUserIds != null && inviteeUserIds.length() > 0)
                conversationRequest.put("invitee_user_ids", inviteeUserIds);
            if(inviteAllMode == 1) {
                conversationRequest.put("invite_all_friends", 1);
                if(excludedInviteeIds != null && excludedInviteeIds.length() > 0) {
                    conversationRequest.put("excluded_invitee_user_ids", excludedInviteeIds);
                }
            }

            // description was already put into the request above; org.json stores the object
            // itself, so adding the place id here still shows up in the sent JSON.
            if (place != null) {
                description.put("included_place_entity_id", place.getGooglePlaceId());
                JSONObject placeJson = new JSONObject();
                placeJson.put("google_place_id", place.getGooglePlaceId());
                placeJson.put("display_text", place.getShortAddress());
                JSONObject placeDataJson = new JSONObject();
                placeDataJson.put("content_type", "place");
                placeDataJson.put("payload", placeJson);
                JSONObject entities = new JSONObject();
                // Entities are keyed by the place id, the same value given as
                // included_place_entity_id.
                entities.put(place.getGooglePlaceId(), placeDataJson);
                conversationRequest.put("included_entities",entities);
            }
            retval = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return retval;
    }

    /**
     * Asks the server for a permalink and ghost tags from the current visibility, title and
     * description; any failure only logs, leaving the share text as it was.
     */
    private void suggestPermalink() {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            JSONObject postParams = new JSONObject();
            postParams.put("visibility", this.visibility);
            postParams.put("title", this.title);
            postParams.put("description", this.description);
            ApiJsonRequest request = ApiJsonRequest.create(
                    Request.Method.GET,
                    "api/v1/conversation/start-suggestions",
                    postParams,
                    null,
                    createSuggestListener(),
                    null
            );
            request.setTag("Chat Suggest Permalink");
            queue.add(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createSuggestListener() {
        return new Response.Listener<JSONObject> () {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A response with success false only logs its err object.
                    if (!response.getBoolean("success")) {
                        Log.d("Suggest Permalink", response.getJSONObject("err").toString());
                    } else {
                        JSONObject data = response.getJSONObject("data");
                        JSONObject permalinkData = data.getJSONObject("permalink");
                        permalinkPrefix = permalinkData.getString("url_prefix");
                        permalink = permalinkData.getString("permalink");
                        shareUrlText.setText(permalinkPrefix + permalink);
                        // The response must contain ghost_tags next to the permalink; if that key
                        // is missing, the permalink is still shown but tags are not redrawn.
                        ghostTags = data.getJSONArray("ghost_tags");
                        refreshTags();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        };
    }

    /**
     * Any failure before the request is queued shows a toast and calls enableStartButton, because
     * onClick has already disabled the button and shown the loader.
     */
    private void startChat() {
        if (buildConversationJson()) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                // Added to the request body on each attempt, after buildConversationJson has run.
                conversationRequest.put("suppress_error", true);
                ApiJsonRequest request = new ApiJsonRequest(
                        Request.Method.POST,
                        "api/v1/conversation/start",
                        conversationRequest,
                        null,
                        createStartListener(),
                        errorListener
                );
                request.setTag("Start chat");
                queue.add(request);
            } catch (Exception ex) {
                Toast.makeText(AppGlobals.application, "Something went wrong!", Toast.LENGTH_SHORT).show();
                enableStartButton();
                ex.printStackTrace();
            }
        } else {
            Toast.makeText(AppGlobals.application, "Invalid Input!", Toast.LENGTH_SHORT).show();
            enableStartButton();
        }
    }

    /**
     * Undoes what onClick does before a start attempt: enables the button, attaches the listener
     * again and hides the loader.
     */
    private void enableStartButton() {
        startLiveChatButton.setEnabled(true);
        startLiveChatButton.setOnClickListener(StartChatS2Fragment.this);
        setLoaderVisible(false);
    }

    private Response.Listener<JSONObject> createStartListener() {
        return new Response.Listener<JSONObject> () {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Responses that come back after the fragment has left its activity are
                    // dropped.
                    if(activity!=null && isAdded()) {
                        System.out.println(response);
                        // onStartChatReady is called whenever handleStartResponse returns without
                        // throwing, whichever branch it took.
                        handleStartResponse(response);
                        if (listener != null) {
                            listener.onStartChatReady(chatId, title, AppGlobals.currentUser.getFullName(), imageUrl, coverPhotoId);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        };
    }

    /**
     * On failure it shows the server's display_text as a toast; on success it replaces chatId,
     * title and imageUrl with the server's values.
     */
    private void handleStartResponse(JSONObject response) throws JSONException {
        if (!response.getBoolean("success")) {
            String errorString = response.getJSONObject("err").getString("display_text");
            startLiveChatButton.setEnabled(true);
            startLiveChatButton.setOnClickListener(StartChatS2Fragment.this);
            setLoaderVisible(false);
            CommonUtils.showErrorToast(errorString, 0);
        } else {
            JSONObject data = response.getJSONObject("data");
            JSONObject conversation = data.getJSONObject("conversation");
            chatId = conversation.getLong("id");
            title = conversation.getString("title");
            imageUrl = conversation.getString("image_url");
            JSONObject propsConversation = data.optJSONObject("conversation_share_info");
            if(propsConversation != null && propsConversation.length()>0){
                // Share info is keyed by the chat id as a string, so id 42 reads the "42" entry.
                JSONObject conversationShareInfo = propsConversation.optJSONObject(String.valueOf(chatId));
                ChatShareInfo shareInfo = new ChatShareInfo(conversationShareInfo);
                ShareData shareObject = CommonUtils.buildShareData(shareInfo, "facebook", "");
                // Posts to the Facebook feed only when a login or existing permission linked the
                // account, a helper exists and the share text is non-empty.
                if (facebookLinked && facebookHelper != null && !TextUtils.isEmpty(shareObject.getShareText())) {
                    facebookHelper.postToFeed(shareObject.getShareUrl(), shareObject.getShareText());
                }

            }
        }
    }

    /**
     * Looks up the location views again on each call; onActivityCreated must call it before
     * onResume, because setClickListeners uses locationView.
     */
    private void updateLocationView() {
        this.locationView = (RelativeLayout)rootView.findViewById(R.id.location_view);
        locationText = (TextView)rootView.findViewById(R.id.location);
        this.locationArrow = (ImageView)rootView.findViewById(R.id.forward_arrow_location);
        locationCross = (ImageView)rootView.findViewById(R.id.location_cross);

        if(this.place==null){
            locationText.setText(resources.getString(R.string.set_location));
            this.locationCross.setVisibility(View.GONE);
            this.locationArrow.setVisibility(View.VISIBLE);
        } else {
            locationText.setText(this.place.getFormattedAddress());
            this.locationCross.setVisibility(View.VISIBLE);
            this.locationArrow.setVisibility(View.GONE);
        }

        // The listener and the 30-unit larger tap area are set again on every call.
        locationCross.setOnClickListener(this);
        ToolbarHelper.expandTouchArea(locationCross,30);
    }

    /**
     * Closes the crop editor without touching the cover image, so closing it keeps the previous
     * cover.
     */
    private void hideEditView() {
        editingImage = false;
        chatEditView.setVisibility(View.GONE);
        savePhotoButton.setVisibility(View.GONE);
    }
    /**
     * Both are field initializers, so they are ready before any lifecycle method runs.
     */
    private File cacheDir = FileUtils.getCacheDir(AppGlobals.application, "cache");
    Typeface sourceSansTypeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");

    @Override
    public void onSuccess(long clientId, String folderId, long timestamp, HashMap<String, UploadInfo> photoIdsMap
            , HashMap<String, UploadInfo> chatAttachmentMap) {
        try {
            // Acts only on the entry keyed by the saved crop path; any other map leaves the
            // request unchanged.
            if (photoIdsMap != null && photoIdsMap.containsKey(imagePaths.getString(0))) {
                // set the image url and the path of the entity
                UploadInfo uploadInfo = photoIdsMap.get(imagePaths.getString(0));
                String photoId = uploadInfo.getName();
                // coverImageUrl is set before the upload finishes, so a start tapped after this
                // point sends image_url.
                this.coverImageUrl = uploadInfo.getUrl();
                // The upload URL comes from the entry's getMediaType value.
                String uploadUrl = uploadInfo.getMediaType();
                JSONObject postFields = uploadInfo.getParams();

                ArrayList<PhotoUploadItem> photoUploadItems = new ArrayList<>();
                PhotoUploadItem item = new PhotoUploadItem("image", photoId, this.croppedImagePath, uploadUrl, postFields,
                        null, this.croppedBitmap, null);
                photoUploadItems.add(item);

                // Uploads the single cropped file with this fragment as the listener; onDestroy
                // removes that listener.
                uploadTask = new UploadPhotoTask(photoUploadItems, 0L,
                        0L, "chat_details_page", 0L);
                uploadTask.setListener(fragmentSelf);
                uploadTask.uploadAll();
                // Shows the cropped bitmap for the new URL at once, without waiting for the
                // upload.
                CommonUtils.displayImage(coverImageUrl, croppedBitmap, true);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onFailure(long clientId) {

    }

    @Override
    public void onComplete(long clientId, String folderId, long timestamp, long chatId, boolean hasChatAttachment) {
        Log.d(getClass().getName(), "Image Uploaded====>" + this.coverImageUrl );
    }

    @Override
    public void onUploadError(long clientId, long timestamp) {

    }

    @Override
    public void onProgress(long clientId, String folderId, long timestamp, long chatId, int progress) {
        Log.d(getClass().getName(), "Image progress:: " + progress);
    }

    @Override
    public void hideDragText(){
        this.dragToRepositionText.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes match requestMediaPermissions: 104 asked for storage and camera, 103
        // for storage only, 101 for camera only. Any denial leaves the gallery closed.
        switch (requestCode) {
            case 103:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (listener != null) {
                        listener.openGallery("New Chat Step 2");
                    }
                }
                return;
            case 101:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (listener != null) {
                        listener.openGallery("New Chat Step 2");
                    }
                }
                break;
            case 104:
                // When both were asked for, both must be granted.
                if ( grantResults.length > 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && grantResults[1] == PackageManager.PERMISSION_GRANTED ) {
                    if (listener != null) {
                        listener.openGallery("New Chat Step 2");
                    }
                }
        }
    }

    /**
     * Asks only for whichever of storage and camera is missing, each set under its own request
     * code, and opens the gallery right away when both are already granted.
     */
    private void requestMediaPermissions() {
        try {
            storageGranted = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            cameraGranted = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

            if ( storageGranted && cameraGranted ) {
                if ( listener != null )
                    listener.openGallery("New Chat Step 2");
            } else if ( !storageGranted && !cameraGranted ) {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA}, 104);
            } else if ( !storageGranted) {
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
            } else if (!cameraGranted) {
                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 101);
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    // Applies the cover image the user selected
    public void applyImage(Image image){
        // Resets coverId and coverImageUrl first, so an old choice cannot win in setCoverImage or
        // buildConversationJson.
        String imagePath = image.getValue();
        coverId = "";
        coverImageUrl = "";
        try {
            if (image.isAssets()) {
                // For built-in covers the image value is the cover number, which setCoverImage
                // parses.
                coverId = imagePath;
                setCoverImage();
            } else {
                editingImage = true;
                chatEditView.setVisibility(View.VISIBLE);
                savePhotoButton.setVisibility(View.VISIBLE);
                // The Image is stored as the view's tag before LoadImageTask is created, because
                // its constructor reads the path from that tag.
                cropView.setTag(image);
                if (image.isLocal()) {
                    LoadImageTask task = new LoadImageTask(cropView);
                    task.executeOnExecutor(AppGlobals.taskExecutor, new Void[0]);
                } else if ( image.isWebImage() ) {
                    this.setLoading(true);
                    // For web images the URL comes from getExtra, not from getValue.
                    String imageUrl = image.getExtra();
                    ImageLoader imageLoader = VolleyManager.getImageLoader();
                    imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setLoading(false);
                        }

                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                            Bitmap bitmap = response.getBitmap();
                            // A null bitmap returns without hiding the progress bar; only an error
                            // response or a non-null bitmap ends the loading state.
                            if (bitmap != null) {
                                Log.d(getClass().getName(), "width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                                if ( bitmap != null) {
                                    Log.d(getClass().getName(), "Image width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                                    // Either side at or above maxImageSize triggers scaleToMax
                                    // with maxPhotoHeight as the limit.
                                    if (bitmap.getWidth() >= AppGlobals.maxImageSize) {
                                        bitmap = BitmapUtils.scaleToMax(bitmap, AppGlobals.maxPhotoHeight);
                                    } else if (bitmap.getHeight() >= AppGlobals.maxImageSize) {
                                        bitmap = BitmapUtils.scaleToMax(bitmap, AppGlobals.maxPhotoHeight);
                                    }
                                }
                                setLoading(false);
                                cropView.setImageBitmap(bitmap);
                                dragToRepositionText.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onResponseHeaders(ImageLoader.ImageContainer response, Map<String, String> headers) {
                        }
                    });
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Removes this fragment as a listener from tasks, helpers and views, so callbacks after
        // destruction do not reach it.
        if ( connectionParamsTask != null ) {
            connectionParamsTask.setListener((GetConnectionParams.ParamsListener) null);
        }
        if ( cropView != null ) {
            cropView.setmTouchListener(null);
        }
        if ( uploadTask != null ) {
            uploadTask.setListener(null);
        }
        if ( chatEditView != null ) {
            chatEditView.setOnTouchListener(null);
        }
        if ( savePhotoButton != null ) {
            savePhotoButton.setOnClickListener(null);
        }
        // rootView, fbToggleContainer and advancedSettings are used without null checks, so this
        // assumes onCreateView and onActivityCreated have both run.
        rootView.findViewById(R.id.content_frame).setOnTouchListener(null);
        if ( backButton != null ) {
            backButton.setOnClickListener(null);
        }
        if ( startLiveChatButton != null ) {
            startLiveChatButton.setOnClickListener(null);
        }
        if ( shareUrl != null ) {
            shareUrl.setOnClickListener(null);
        }
        if ( locationView != null ) {
            locationView.setOnClickListener(null);
        }
        if ( editPhotoClose!= null ) {
            editPhotoClose.setOnClickListener(null);
        }
        if ( locationCross != null ) {
            locationCross.setOnClickListener(null);
        }
        fbToggleContainer.setOnClickListener(null);
        advancedSettings.setOnClickListener(null);

        if(managerView != null){
            managerView.setManagerClickListener(null);
            managerView = null;
        }
        if(messageSheetView != null){
            messageSheetView = null;
        }
        // With loaderAnimation null, setLoaderVisible does nothing from here on.
        loaderAnimation = null;
        if ( facebookHelper != null ) {
            facebookHelper.setListener((FacebookConnectHelper.FacebookListener) null);
        }

        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoading(boolean isLoading) {
        loadProgress.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        this.savePhotoButton.setVisibility( isLoading ? View.GONE : View.VISIBLE );
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoaderVisible(boolean visible) {
        if(loaderAnimation != null) {
            if ( visible ) {
                loaderAnimation.start();
                mainLoadProgress.setVisibility(View.VISIBLE);
            } else {
                mainLoadProgress.setVisibility(View.GONE);
                loaderAnimation.stop();
            }
        }
    }
}
