/*
 * Shows a preview of a recorded or picked video before it is posted to a chat, where the user can
 * add a caption with mentions, a location and, outside reply mode, a default reaction for the
 * conversation. On startup a background task grabs a thumbnail; for a new video a MergeVideos step
 * first repoints videoPath. When the thumbnail step finishes, the image is written as a JPEG and
 * saved as an image media record. The video is then saved as a media record and handed to a
 * MediaPostProcessor. Send stays disabled until then; tapping it stores a pending-message row and
 * reports to the host through EditVideoListener, while the close button cancels the processor and
 * reports the preview as closed.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.talronix.pepoandroid.BaseActivity;
import com.talronix.pepoandroid.customview.AutoSuggestLayout;
import com.talronix.pepoandroid.customview.EmojiPickerView;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.typeface.MentionsEditText;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.postmessage.MediaPostProcessor;
import com.talronix.pepoandroid.helpers.sqlite.models.ConversationDefaultReaction;
import com.talronix.pepoandroid.helpers.sqlite.models.MediaLocalEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.MediaItem;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.MentionQueryCallback;
import com.talronix.pepoandroid.pojos.mention.QueryToken;
import com.talronix.production.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click, focus, touch, mention-selection, emoji-selection and mention-query
 * listener, so each callback switches on the view id and leaves ids it does not handle alone.
 */
public class EditVideoFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, View.OnTouchListener, AutoSuggestLayout.UserSelectListener, EmojiPickerView.EmojiSelectionListener, MentionQueryCallback {
    private final static MediaType IMAGE_MEDIA_TYPE = MediaType.parse("image/jpeg");
    private final static MediaType VIDEO_MEDIA_TYPE = MediaType.parse("video/mp4");

    /**
     * Both names are stamped with the construction time in milliseconds, so each fragment instance
     * gets its own thumbnail file name under the cache directory, such as thumb_<millis>.jpg.
     */
    String thumbFileName = "thumb_" + System.currentTimeMillis() + ".jpg";
    String videoTempName = "VID_" + System.currentTimeMillis() + ".mp4";

    private String source;
    String imageSource;
    String videoSource;

    int playCount = 0;
    /**
     * chatTargetId is chosen in onCreate from source: the message id for reply-style sources, the
     * chat id on chat_page, the temp message id in the creation flow, and 0 for any other source.
     */
    private long chatId, messageId, chatTargetId;
    long tempMessageId;
    private ArrayList<MediaItem> pendingMentions = new ArrayList<>();

    /**
     * Playback position in milliseconds, saved on pause and reset to 0 when playback completes.
     */
    int playbackPosition = 0;
    FrameLayout innerFrame;
    ImageView imageView;
    PepoTextView sendButton = null;
    private ProgressBar progressBar;
    MentionsEditText captionEditor;
    Editable captionText;
    Toolbar toolbar;
    private EditVideoListener listener;
    Activity activity;
    ImageView closeButton, playIcon;
    boolean isUploading = false;
    private String mediaName;
    private String videoPath;
    private String imagePath;
    private String videoFileName;
    ImageView addLocationIcon;
    ImageView addReactionIcon;
    private TextView locationText;
    ImageView locationRemoveIcon;
    private Place locationData;
    private EmojiPickerView reactionPicker;
    private ImageView defaultReactionBg;
    private LinearLayout rootView;
    private View fragmentView;
    private FrameLayout baseFrame;
    private MediaPostProcessor postMessageHelper;
    /**
     * Local id of the thumbnail's media record, derived from the negated clock; 0 means not yet
     * registered, and sendThumbnailMessage uses that as its run-once guard.
     */
    private int thumbnailMediaId;
    /**
     * Local id of the video media record, also stored with the pending message on Send; it stays 0
     * until sendVideoMessage first assigns it.
     */
    private int pendingMessageId;
    private boolean isPreviewShown = false;
    /**
     * Set once the thumbnail step has run, even if no thumbnail could be written; it drives the
     * progress bar and whether Send is clickable.
     */
    private boolean thumbnailReady = false;
    private boolean fromGallery;
    private VideoView videoView;
    private boolean isNewVideo;
    LinearLayout imageContainer;
    LinearLayout videoContainer;
    LinearLayout playIconContainer;
    RelativeLayout bottomPanel;
    private boolean isMerging = false;
    private boolean hasVideo = false;
    private boolean isSending = false;
    private boolean isCancelled = false;
    Bitmap videoThumbnail = null;
    JSONArray videoFileNames = new JSONArray();
    JSONArray thumbFileNames = new JSONArray();
    /**
     * Resolved in onCreate from the application cache folders named cache and video-cache.
     */
    private File cacheDir, videoCacheDir;
    private Handler handler = new Handler();
    private boolean isMergeDone = false;
    private int videoDuration = 0;
    private MediaPlayer.OnCompletionListener completionListener;
    private boolean isBackPressed = false;
    View contentView;
    /**
     * True for reply-style sources and the AMA accept page; it keeps the default-reaction controls
     * hidden and goes with allowPostFlag being false.
     */
    private Boolean isReplyMode = false;
    /**
     * Holds this fragment so the inner VideoAsyncTask can pass it as the play icon's touch
     * listener.
     */
    private EditVideoFragment editFragment;
    /**
     * Passed into the pending-message row on Send; onCreate sets it to false in reply mode.
     */
    private boolean allowPostFlag = true;
    private AutoSuggestLayout mentionPanel;

    /**
     * The tempMessageId parameter is stored under the messageId key and read back into messageId,
     * while mTempMessageId keeps its own key. The caption and the parsed place are assigned
     * straight to fields, so they are not part of the arguments bundle the framework restores when
     * it recreates a fragment. A null or empty mPlaceData skips parsing, and malformed JSON is
     * printed and leaves locationData null.
     */
    public static EditVideoFragment newInstance(String fileName, String mName, long chatId, long tempMessageId, String source, Editable captionText, boolean isNewVideo, long mTempMessageId, String mPlaceData) {
        EditVideoFragment fragment = new EditVideoFragment();
        fragment.captionText = captionText;
        Bundle bundle = new Bundle();
        bundle.putString("fileName", fileName);
        bundle.putString("mName", mName);
        bundle.putLong("mChatId", chatId);
        bundle.putString("source", source);
        bundle.putLong("messageId", tempMessageId);
        bundle.putBoolean("isNewVideo", isNewVideo);
        bundle.putLong("mTempMessageId", mTempMessageId);
        fragment.setArguments(bundle);
        try {
            if (!TextUtils.isEmpty(mPlaceData))
                fragment.locationData = new Place(new JSONObject(mPlaceData));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return fragment;
    }

    /**
     * Copies the arguments into fields and derives the target id from source. Later steps rely on
     * arguments having been set, since without them source, videoPath and both cache directories
     * stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("EditVideoFragment", "onCreate");
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoPath = getArguments().getString("fileName");
            mediaName = getArguments().getString("mName");
            source = getArguments().getString("source");
            chatId = getArguments().getLong("mChatId");
            messageId = getArguments().getLong("messageId");
            tempMessageId = getArguments().getLong("mTempMessageId");
            // Reply-style sources target the message being replied to, turn on reply mode and
            // disallow posting, and accept_ama_page is handled the same way.
            if ("message_details_page".equalsIgnoreCase(source) ||
                    "spotlightmessage_details_page".equalsIgnoreCase(source) ||
                    "add_reply_page".equalsIgnoreCase(source) || isAcceptAmaPage()) {
                chatTargetId = messageId;
                isReplyMode = true;
                allowPostFlag = false;
            } else if ("chat_page".equalsIgnoreCase(source))
                chatTargetId = chatId;
            else if (isMessageCreationFlow())
                chatTargetId = tempMessageId;
            isNewVideo = getArguments().getBoolean("isNewVideo");
            // The last path segment becomes videoFileName; for example, /a/b/clip.mp4 gives
            // clip.mp4. MergeVideos later overwrites it for new videos.
            String parts[] = videoPath.split("/");
            videoFileName = parts[parts.length - 1];
            // Each JSON array starts with the single timestamped name chosen when the fragment was
            // constructed.
            thumbFileNames.put(thumbFileName);
            videoFileNames.put(videoTempName);
            cacheDir = FileUtils.getCacheDir(AppGlobals.application, "cache");
            videoCacheDir = FileUtils.getCacheDir(AppGlobals.application, "video-cache");
            editFragment = this;
        }
    }

    /**
     * Inflates the preview, starts the video pipeline and wires the caption, player, location and
     * reaction controls. The toolbar buttons are added later, in onActivityCreated, once the
     * activity is available.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragmentView = inflater.inflate(R.layout.fragment_edit_video, container, false);
        baseFrame = (FrameLayout) fragmentView.findViewById(R.id.base_fl);
        rootView = (LinearLayout) fragmentView.findViewById(R.id.root_view);
        rootView.setOnTouchListener(this);
        imageView = (ImageView) fragmentView.findViewById(R.id.image);
        progressBar = (ProgressBar) fragmentView.findViewById(R.id.load_progress);
        captionEditor = (MentionsEditText) fragmentView.findViewById(R.id.caption);
        videoView = (VideoView) fragmentView.findViewById(R.id.video_view);
        // The thumbnail JPEG path depends on cacheDir from onCreate and is set before either
        // background task can reach saveThumbnail.
        imagePath = cacheDir.getAbsolutePath() + File.separator + thumbFileName;
        // A new video goes through MergeVideos, which sets videoPath and then starts the thumbnail
        // task itself; an existing file gets the thumbnail task and the player path right away.
        // Both initial tasks run on AppGlobals.taskExecutor.
        if (isNewVideo) {
            new MergeVideos(videoPath).executeOnExecutor(AppGlobals.taskExecutor, new String[0]);
        } else {
            new VideoAsyncTask("show").executeOnExecutor(AppGlobals.taskExecutor);
            videoView.setVideoPath(videoPath);
        }
        captionEditor.setQueryTokenReceiver(this);
        bottomPanel = (RelativeLayout) fragmentView.findViewById(R.id.bottom_panel);
        // After the caption from newInstance is set, captionText is rebound to the editor's own
        // Editable, so the text stored on Send reflects any later edits.
        captionEditor.setText(captionText);
        captionText = captionEditor.getEditableText();
        innerFrame = (FrameLayout) fragmentView.findViewById(R.id.innermost_frame_layout);
        playIcon = (ImageView) fragmentView.findViewById(R.id.play_icon);
        playIconContainer = (LinearLayout) fragmentView.findViewById(R.id.play_icon_ll);
        videoContainer = (LinearLayout) fragmentView.findViewById(R.id.video_view_ll);
        imageContainer = (LinearLayout) fragmentView.findViewById(R.id.image_ll);
        toolbar = (Toolbar) fragmentView.findViewById(R.id.app_bar);
        captionEditor.setOnFocusChangeListener(this);
        // On completion the player is rewound to 0 and hidden behind the thumbnail and the play
        // icon, so the next tap on the icon starts from the beginning.
        completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playbackPosition = 0;
                videoContainer.setVisibility(View.GONE);
                videoView.seekTo(playbackPosition);
                imageContainer.setVisibility(View.VISIBLE);
                playIconContainer.setVisibility(View.VISIBLE);
            }
        };
        videoView.setOnCompletionListener(completionListener);
        // Touches on the player toggle between pause and resume through onTouch.
        videoView.setOnTouchListener(this);
        ImageView profImg = (ImageView) fragmentView.findViewById(R.id.profile_img);
        // The header shows the current user's avatar and full name from AppGlobals.currentUser.
        ImageUtil.loadImage(CommonUtils.buildEncodedUrl(AppGlobals.currentUser.getProfileImg()), profImg, false);
        ((TextView) fragmentView.findViewById(R.id.user_name)).setText(AppGlobals.currentUser.getFullName());
        addReactionIcon = (ImageView) fragmentView.findViewById(R.id.add_default_reaction);
        defaultReactionBg = (ImageView) fragmentView.findViewById(R.id.add_default_reaction_bg);
        // The default-reaction controls are shown, made clickable and given a touch area enlarged
        // by 20 only outside reply mode.
        if (!isReplyMode) {
            defaultReactionBg.setVisibility(View.VISIBLE);
            addReactionIcon.setVisibility(View.VISIBLE);
            addReactionIcon.setOnClickListener(this);
            ToolbarHelper.expandTouchArea(addReactionIcon, 20);
        }
        addLocationIcon = (ImageView) fragmentView.findViewById(R.id.add_location);
        addLocationIcon.setOnClickListener(this);
        ToolbarHelper.expandTouchArea(addLocationIcon, 20);
        locationText = (TextView) fragmentView.findViewById(R.id.add_location_text);
        locationRemoveIcon = (ImageView) fragmentView.findViewById(R.id.location_remove);
        locationRemoveIcon.setOnClickListener(this);
        locationText.setOnClickListener(this);
        ToolbarHelper.expandTouchArea(locationRemoveIcon, 20);
        // A place passed to newInstance is applied now that the location views exist.
        if (locationData != null) {
            setLocation(locationData);
        }
        // The AMA and creation flows take the taller layout, which also hides the reaction
        // controls and the bottom panel.
        if (isAcceptAmaPage() || isMessageCreationFlow()) {
            applyMediaLayout();
        } else {
            // The inner frame height is AppGlobals.displayHeight minus the screen width minus the
            // dp_135 dimension in pixels. For example, 1920 - 1080 - 405 = 435. The AMA and
            // creation flows use applyMediaLayout, which drops the dp_135 term.
            int distance = (int)(AppGlobals.displayHeight - AppGlobals.screenWidth - AppGlobals.application.getResources().getDimension(R.dimen.dp_135));
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, distance);
            innerFrame.setLayoutParams(layoutParams);
        }
        return fragmentView;
    }

    /**
     * Brings the player in front of the thumbnail; VideoView.start continues from wherever a pause
     * left it.
     */
    private void startVideoPlayback() {
        playIconContainer.setVisibility(View.GONE);
        imageContainer.setVisibility(View.GONE);
        videoContainer.setVisibility(View.VISIBLE);
        videoView.start();
    }

    /**
     * Records where playback stopped and shows the play icon again, while the player itself stays
     * visible.
     */
    private void pauseVideoPlayback() {
        videoView.pause();
        playbackPosition = videoView.getCurrentPosition();
        playIconContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Needs mentionPanel and activity, which exist only after onActivityCreated. It requests focus
     * on imageView before clearing focus from the caption.
     */
    public void clearFocusAndHide() {
        imageView.requestFocus();
        captionEditor.clearFocus();
        mentionPanel.hide();
        CommonUtils.hideKeyboard(activity);
    }



    private void insertMention(ChatUserData chatHash) {
        captionEditor.insertMention(chatHash);
    }

    /**
     * Casts the host to BaseActivity, so the host must extend it as well as implement
     * EditVideoListener. The error text set here is replaced with a fixed string in onDestroy.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setErrorText(AppGlobals.application.getResources().getString(R.string.lost_internet_connection));
    }

    /**
     * Hides the keyboard for the caption so it does not stay open after the preview pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        CommonUtils.hideKeyboardForView(activity, captionEditor);
    }

    /**
     * Builds the parts that need the activity: the mention suggestion panel, the toolbar with its
     * close and send buttons, and the default reaction already stored for this chat.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // For reply sources the suggestion panel also receives chatTargetId, the id of the
        // replied-to message; accept_ama_page and every other source pass only the chat id.
        if ("message_details_page".equalsIgnoreCase(source) ||
                "spotlightmessage_details_page".equalsIgnoreCase(source) ||
                "add_reply_page".equalsIgnoreCase(source) ){
            mentionPanel = new AutoSuggestLayout(getActivity(), chatId, chatTargetId);
        } else {
            mentionPanel = new AutoSuggestLayout(getActivity(), chatId);
        }
        mentionPanel.setmListener(this);
        baseFrame.addView(mentionPanel.getView());
        activity = getActivity();
        // A fullscreen window does not resize for the keyboard, so fullscreen is cleared here for
        // the ADJUST_RESIZE mode that onFocusChange sets.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        final Resources resources = activity.getResources();
        contentView = activity.getWindow().findViewById(android.R.id.content);
        ToolbarHelper.setAppBarTitle(activity, toolbar, resources.getString(R.string.preview));
        closeButton = new ImageView(activity);
        // This id routes taps on the button to the app_bar_back case in onClick.
        closeButton.setId(R.id.app_bar_back);
        closeButton.setImageResource(R.drawable.close_blue_big);
        closeButton.setBackgroundResource(android.R.color.transparent);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(activity, toolbar, closeButton);
        ((android.support.v7.app.AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));
        android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) getActivity())
                .getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);
        // Send starts in the dimmed color with no click listener; updateSendButton enables it once
        // the thumbnail step is done.
        sendButton = new PepoTextView(activity);
        sendButton.setId(R.id.send);
        sendButton.setText(resources.getString(R.string.send));
        sendButton.setTextColor(resources.getColor(R.color.color_84d1d3));
        sendButton.setTextSize(20);
        sendButton.setGravity(Gravity.CENTER);
        ToolbarHelper.addEndView(activity, toolbar, sendButton);
        Emoji mDefaultEmoji = ConversationDefaultReaction.getConversationDefaultReaction(chatId);
        if (mDefaultEmoji != null)
            setDefaultReactionIcon(mDefaultEmoji);
    }

    /**
     * The host must implement EditVideoListener, otherwise attaching throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EditVideoListener) {
            listener = (EditVideoListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnEditVideoFragmentInteractionListener");
        }
    }

    /**
     * Drops the listener and unhooks the callbacks set on the views before releasing view
     * resources. It assumes onActivityCreated has run, since closeButton and sendButton are
     * dereferenced.
     */
    @Override
    public void onDetach() {
        listener = null;
        captionEditor.setQueryTokenReceiver(null);
        videoView.setOnPreparedListener(null);
        videoView.setOnCompletionListener(null);
        videoView.setOnTouchListener(null);
        closeButton.setOnClickListener(null);
        sendButton.setOnClickListener(null);
        completionListener = null;
        playIcon.setOnTouchListener(null);
        fragmentView.findViewById(R.id.root_view).setOnTouchListener(null);
        captionEditor.setOnFocusChangeListener(null);
        CommonUtils.releaseViewResources(fragmentView, true);
        addLocationIcon.setOnClickListener(null);
        addReactionIcon.setOnClickListener(null);
        locationRemoveIcon.setOnClickListener(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        ((BaseActivity) getActivity()).setErrorText("No Internet Connection");
        super.onDestroy();
    }

    /**
     * Each new mention query filters the suggestion panel directly; SuggestionTask does this on
     * the calling thread.
     */
    @Override
    public void onQueryStarted(QueryToken queryToken) {
        new SuggestionTask("get_suggestion").dispatch(queryToken.getQuery());
    }

    /**
     * Query changes are ignored; filtering happens only in onQueryStarted.
     */
    @Override
    public void onQueryChanged(String query) {
    }

    /**
     * mentionPanel is null until onActivityCreated, hence the check.
     */
    @Override
    public void onSuggestionsDismissed() {
        if (mentionPanel != null) mentionPanel.hide();
    }

    public void setFromGallery(boolean fromGallery) {
        this.fromGallery = fromGallery;
    }

    /**
     * Both source checks call equalsIgnoreCase on source, so they require source to be non-null.
     */
    public boolean isMessageCreationFlow() {
        return source.equalsIgnoreCase("message_creation_flow");
    }

    public boolean isAcceptAmaPage() {
        return source.equalsIgnoreCase("accept_ama_page");
    }

    /**
     * Returns true only when the host may run its own back action: the mention panel is closed,
     * the close button is still visible and no reaction picker is attached. Otherwise it closes
     * whichever panel is open. After Send has hidden the close button it returns false, so back is
     * absorbed while the message is being sent.
     */
    public boolean handleBackPress() {
        boolean isBackAllowed = false;
        if (mentionPanel.isShowing()) {
            mentionPanel.hide();
        } else if (closeButton.getVisibility() != View.GONE) {
            if (reactionPicker != null && reactionPicker.getParent() != null) {
                hidePanelView(reactionPicker, 0, null);
            } else {
                isBackAllowed = true;
            }
        }
        return isBackAllowed;
    }


    /**** EditVideoListener interface****/
    public interface EditVideoListener {
        void openLocationPicker();

        void onPreviewClosed(long chatId, String source, long tempMessageId);

        void onMessageSent(long chatId, String source, long tempMessageId, long messageId);
    }

    /**
     * Besides setting the frame height, hides the default-reaction icon, its background and the
     * bottom panel.
     */
    public void applyMediaLayout() {
        int distance = (int)(AppGlobals.displayHeight - AppGlobals.screenWidth);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, distance);
        innerFrame.setLayoutParams(layoutParams);
        defaultReactionBg.setVisibility(View.GONE);
        addReactionIcon.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_bar_back:
                // Close cancels any running MediaPostProcessor before telling the host that the
                // preview closed.
                isBackPressed = true;
                if (postMessageHelper != null) postMessageHelper.cancel();
                sendLocationMessage();
                break;
            case R.id.send:
                // The listener is removed first so a second tap cannot queue the message twice.
                // Hiding the close button also makes handleBackPress return false from here on.
                sendButton.setOnClickListener(null);
                closeButton.setVisibility(View.GONE);
                isSending = true;
                // The pending row stores the video media id, the live caption Editable, the
                // location JSON or null, and allowPostFlag, keyed by tempMessageId and
                // chatTargetId.
                PendingMessageEntityModel.getInstance().insertPendingMessage(tempMessageId, chatId,
                        chatTargetId, 1, pendingMessageId, captionText, false, null, null, null, null,
                        (locationData != null ? locationData.getJson().toString() : null),
                        allowPostFlag, source, null);
                listener.onMessageSent(chatId, source, chatTargetId, tempMessageId);
                break;
            case R.id.location_remove:
                // Removing the location restores the add icon and makes the label clickable again,
                // undoing what setLocation did.
                locationData = null;
                addLocationIcon.setImageResource(R.drawable.add_location_icon);
                locationText.setText(null);
                locationText.setOnClickListener(this);
                locationRemoveIcon.setVisibility(View.GONE);
                break;
            case R.id.add_default_reaction:
                showReactionPicker();
                break;
            case R.id.add_location:
            case R.id.add_location_text:
                // The picker opens only when AppGlobals.isOnline is true. Otherwise the
                // offline dialog is shown.
                if (AppGlobals.isOnline)
                    listener.openLocationPicker();
                else
                    DialogHelper.showActivityOkayDialog(getActivity(), getActivity().getResources().getString(R.string.offline),
                            "Locations cannot be added while you are offline. Please try once online.", getActivity().getResources().getString(R.string.ok));
                break;

        }
    }

    /**
     * Returns true to consume touches on the play icon and on the root or scroll view. Touches on
     * the player return false after toggling playback, and touches on other views are passed on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean isHandled = true;
        switch (v.getId()) {
            case R.id.play_icon:
                // Starting playback from the play icon first hides the keyboard and the
                // suggestions.
                clearFocusAndHide();
                startVideoPlayback();
                break;
            case R.id.video_view:
                if (videoView != null && videoView.isPlaying()) {
                    pauseVideoPlayback();
                } else if (videoView != null && !videoView.isPlaying()) {
                    startVideoPlayback();
                }
                isHandled = false;
                break;
            case R.id.scroll_view:
            case R.id.root_view:
                break;
            default:
                isHandled = false;
                break;
        }
        return isHandled;
    }

    /**
     * While the caption has focus the window resizes for the keyboard; once focus leaves, the
     * window no longer adjusts.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.caption:
                if (hasFocus) {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
                break;
        }
    }

    /**
     * A suggestion picked in the panel is inserted into the caption as a mention.
     */
    @Override
    public void onUserSelected(final ChatUserData chatHash) {
        insertMention(chatHash);
    }

    /**
     * A null place is ignored, so any existing location stays. The address is cut to 50 characters
     * plus an ellipsis: a 72-character address shows its first 50 characters and then ..., 53
     * characters in all. The label stops responding to clicks while a place is set, and the remove
     * icon restores that.
     */
    public void setLocation(Place mLocationData) {
        if (mLocationData != null) {
            locationData = mLocationData;
            String locationLabel = locationData.getFormattedAddress();
            if (locationLabel.length() > 50) {
                locationLabel = locationLabel.substring(0, 50) + "...";
            }
            locationText.setText(locationLabel);
            locationText.setOnClickListener(null);
            addLocationIcon.setImageResource(R.drawable.added_location_icon);
            locationRemoveIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only reports the preview as closed to the host, passing the current chat target id.
     */
    private void sendLocationMessage() {
        listener.onPreviewClosed(chatId, source, chatTargetId);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a fresh picker on each call, tagged with this chat and message id; hidePanelView
     * later compares the picked message id with messageId.
     */
    public void showReactionPicker() {
        CommonUtils.hideKeyboard(activity);
        reactionPicker = new EmojiPickerView(activity);
        reactionPicker.setmListener(this);
        reactionPicker.initViews();
        reactionPicker.setmChatId(chatId);
        reactionPicker.setmMessageId(messageId);
        reactionPicker.setmHeading("Set a Primary Reaction");
        showPanelView(reactionPicker);
    }

    /**
     * Any error while hiding the picker is printed and ignored.
     */
    @Override
    public void onEmojiPicked(Emoji emoji, long chatId, long messageId) {
        try {
            hidePanelView(reactionPicker, messageId, emoji);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back inside the picker hides it with message id 0 and no emoji, so no reaction is saved.
     */
    @Override
    public void onBackPressed() {
        hidePanelView(reactionPicker, 0, null);
    }

    /**
     * Swaps the bottom panel out for the given view and slides it in, and fill-after keeps the end
     * state. hidePanelView puts the bottom panel back.
     */
    public void showPanelView(View view) {
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        rootView.removeView(bottomPanel);
        rootView.addView(view);
        view.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });
    }

    /**
     * Slides the view down by 5.2 times its own height over 400 ms, but removes it from rootView
     * right after starting the animation and re-adds the bottom panel. The reaction is saved only
     * when the animation ends, and only if the id matches this fragment's messageId and the emoji
     * has non-empty text.
     */
    public void hidePanelView(final View view, final long messageId, final Emoji emoji) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 5.2f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        view.startAnimation(animation);
        rootView.removeView(view);
        rootView.addView(bottomPanel);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(getClass().getName(), "Close Animation Complete");
                if (messageId == EditVideoFragment.this.messageId && emoji != null && !TextUtils.isEmpty(emoji.getText())) {
                    saveDefaultReaction(emoji, chatId);
                }
            }
        });
    }

    /**
     * Updates the toolbar icon and stores the reaction for the chat; a null emoji does nothing.
     */
    private void saveDefaultReaction(Emoji mDefaultEmoji, long mChatId) {
        if (mDefaultEmoji != null) {
            setDefaultReactionIcon(mDefaultEmoji);
            ConversationDefaultReaction.addConversationDefaultReaction(mChatId, mDefaultEmoji, 2);
        }
    }

    /**
     * Decodes the emoji's drawable resource and scales it to a square of dp_20 on each side.
     */
    private void setDefaultReactionIcon(Emoji mDefaultEmoji) {
        int width = (int) (getResources().getDimension(R.dimen.dp_20));
        Bitmap origBitmap = BitmapFactory.decodeResource(getResources(), mDefaultEmoji.getResId());
        Bitmap emojiBitmap = BitmapUtils.scaleBitmap(origBitmap, width, width);
        addReactionIcon.setImageBitmap(emojiBitmap);
    }

    /**
     * In the creation flow the label becomes share in both states; only the color and the click
     * listener depend on thumbnailReady. A null sendButton is skipped because the button is built
     * only in onActivityCreated.
     */
    private void updateSendButton() {
        if (thumbnailReady) {
            if (sendButton != null) {
                if (isMessageCreationFlow()) {
                    sendButton.setText(activity.getResources().getString(R.string.share));
                }
                sendButton.setTextColor(activity.getResources().getColor(R.color.pepo_feed_app_bar_text));
                sendButton.setOnClickListener(this);
            }
        } else {
            if (sendButton != null) {
                if (isMessageCreationFlow()) {
                    sendButton.setText(activity.getResources().getString(R.string.share));
                }
                sendButton.setTextColor(activity.getResources().getColor(R.color.color_84d1d3));
                sendButton.setOnClickListener(null);
            }
        }
    }

    /**
     * The progress bar shows while the thumbnail step is pending and hides once thumbnailReady is
     * set.
     */
    private void updateProgressBar() {
        if (thumbnailReady) {
            setProgressVisible(false);
        } else {
            setProgressVisible(true);
        }
    }


    /**
     * Runs after sendThumbnailMessage. It stores thumbnail_media_id, the video duration and
     * from_gallery with the video's media record, then reuses the processor built for the
     * thumbnail. If the thumbnail step failed, thumbnailMediaId is 0 and a new processor is built
     * here instead.
     */
    private void sendVideoMessage() {
        try {
            JSONObject mParams = new JSONObject();
            mParams.put("thumbnail_media_id", thumbnailMediaId);
            mParams.put("video_duration", videoDuration);
            mParams.put("from_gallery", fromGallery);
            // The id is generated once, from the negated clock truncated to int. thumbnailMediaId
            // came from the same formula, so a call in the same millisecond would give the same
            // value, and the loop re-reads the clock until the two differ.
            if (pendingMessageId == 0) {
                pendingMessageId = (int) (System.currentTimeMillis() * -1);
                while (pendingMessageId == thumbnailMediaId) {
                    pendingMessageId = (int) (System.currentTimeMillis() * -1);
                }
            }
            // videoPath is passed as both path arguments, together with videoSource and the video
            // media type.
            MediaPostProcessor.saveMediaRecord(pendingMessageId, mParams, videoPath, videoPath,
                    videoSource, MediaLocalEntityModel.VIDEO_MEDIA_TYPE, 0);
            if (postMessageHelper == null) {
                postMessageHelper = new MediaPostProcessor(2,
                        thumbnailMediaId, pendingMessageId);
            } else {
                // The thumbnail step built the processor while pendingMessageId was still 0, so
                // the real video id is set now and the processor is registered under that id in
                // AppGlobals.messageHandlers.
                postMessageHelper.setVideoId(pendingMessageId);
                AppGlobals.messageHandlers.put(pendingMessageId, postMessageHelper);
            }
            // Processing starts only if the loaded media info does not already mark the work as
            // finished.
            postMessageHelper.loadMediaInfo();
            if (!postMessageHelper.isFinished())
                postMessageHelper.processMedia();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs at most once per fragment, guarded by thumbnailMediaId being 0. It stores the
     * thumbnail's width and height with an image media record for imagePath. A null thumbnail
     * throws on getWidth; the exception is printed and thumbnailMediaId stays 0.
     */
    private void sendThumbnailMessage() {
        try {
            if (thumbnailMediaId == 0) {
                int mediaId = (int) (System.currentTimeMillis() * -1);
                JSONObject mParams = new JSONObject();
                mParams.put("width", videoThumbnail.getWidth());
                mParams.put("height", videoThumbnail.getHeight());
                MediaPostProcessor.saveMediaRecord(mediaId, mParams, imagePath, imagePath,
                        imageSource, MediaLocalEntityModel.IMAGE_MEDIA_TYPE, 2);
                thumbnailMediaId = mediaId;
                if (postMessageHelper == null) {
                    // This is reached from saveThumbnail before sendVideoMessage, so
                    // pendingMessageId is still 0 when the processor is first built.
                    postMessageHelper = new MediaPostProcessor(2, thumbnailMediaId, pendingMessageId);
                } else {
                    postMessageHelper.setMediaId(thumbnailMediaId);
                    AppGlobals.messageHandlers.put(pendingMessageId, postMessageHelper);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends /Part1.mp4 to the given path and points videoPath there; for /x/rec the player then
     * loads /x/rec/Part1.mp4. The background step only reassigns videoPath, and the main-thread
     * steps show and hide progress and then chain the thumbnail task.
     */
    private class MergeVideos extends AsyncTask {
        private String sourcePath;
        private String mergedPath;

        private MergeVideos(String path) {
            sourcePath = path;
            // Overwrites the name taken from the path in onCreate.
            videoFileName = "Part1.mp4";
            mergedPath = path + "/" + videoFileName;
        }

        protected String mergeParts(String... strings) {
            videoPath = mergedPath;
            return "success";
        }

        /**
         * Runs on the main thread and starts VideoAsyncTask with AsyncTask's default executor
         * rather than AppGlobals.taskExecutor.
         */
        protected void onMergeComplete(String result) {
            setProgressVisible(false);
            videoView.setVideoPath(videoPath);
            new VideoAsyncTask("show").execute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return mergeParts((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onMergeComplete((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setProgressVisible(true);
        }
    }

    /**
     * Only the show mode does any work. It grabs a mini-kind thumbnail in the background, then on
     * the main thread saves it, updates progress and Send, shows the thumbnail with the play icon
     * and registers the video.
     */
    private class VideoAsyncTask extends AsyncTask {
        String mode;

        public VideoAsyncTask(String m) {
            mode = m;
        }

        /**
         * Returns success unless the switch itself throws. onProcessed does not look at the
         * result, so a missing thumbnail still leads to the save and send steps.
         */
        protected String processVideo(Object... params) {
            try {
                switch (mode) {
                    case "show":
                        createThumbnail();
                        break;
                }
                return "success";
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        protected void onProcessed(String result) {
            // Skips all UI work if the fragment has already been detached.
            if (getActivity() == null) return;
            switch (mode) {
                case "show":
                    saveThumbnail();
                    updateProgressBar();
                    updateSendButton();
                    imageView.setImageBitmap(videoThumbnail);
                    playIconContainer.setVisibility(View.VISIBLE);
                    // The play icon becomes touchable only now, once the thumbnail is in place.
                    playIcon.setOnTouchListener(editFragment);
                    sendVideoMessage();
                    break;
            }
        }

        /**
         * Reads the duration in seconds, writes the thumbnail as a quality-100 JPEG to imagePath
         * when one exists, and sets thumbnailReady either way, so Send is enabled even without a
         * file.
         */
        private void saveThumbnail() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                videoDuration = CommonUtils.getVideoDurationSeconds(videoPath);
                if (videoThumbnail != null) {
                    FileOutputStream fOut = new FileOutputStream(imagePath);
                    videoThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            thumbnailReady = true;
            sendThumbnailMessage();
        }

        /**
         * Hides the progress bar on cancel, but only while the fragment is attached.
         */
        @Override
        protected void onCancelled() {
            if (getActivity() != null)
                setProgressVisible(false);
        }

        protected Object doInBackground(Object[] params) {
            return processVideo(params);
        }

        protected void onPostExecute(Object o) {
            onProcessed((String) o);
        }

        /**
         * Shows the progress bar before the background work starts, since thumbnailReady is still
         * false at this point.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (mode.equals("show"))
                updateProgressBar();
        }

        /**
         * Any failure leaves videoThumbnail null, which saveThumbnail checks and
         * sendThumbnailMessage catches.
         */
        private void createThumbnail() {
            try {
                videoThumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs synchronously despite its name: dispatch maps the action to a call that filters the
     * suggestion panel. Unknown actions do nothing and return null.
     */
    public class SuggestionTask {
        String action;

        public SuggestionTask(String action) {
            this.action = action;
        }

        protected Void dispatch(Object param) {
            switch (action) {
                case "get_suggestion":
                    requestSuggestions((String) param);
                    break;
            }
            return null;
        }

        private void requestSuggestions(String query) {
            mentionPanel.filterSuggestions(query);
        }

    }
}
