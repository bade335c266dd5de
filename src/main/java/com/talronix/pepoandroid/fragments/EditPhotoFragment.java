/*
 * Shows a photo chosen or captured for a chat, reply or AMA post, and lets the user add a caption
 * with mentions, a location and a default reaction before sending it. The factory methods pack the
 * path and ids into arguments, and onCreate reads them and picks the target id from the source
 * string. onCreateView chooses the file paths and starts ImageAsyncTask. Its background step crops
 * the image when a touch point was set, caches the bitmap and registers a media upload before the
 * user presses send. The send click then records a pending message and hands control back through
 * EditPhotoFragmentListener. setTouchPoint must run before onCreateView for the crop to apply, and
 * the host activity must implement the listener.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.BaseActivity;
import com.talronix.pepoandroid.customview.AutoSuggestLayout;
import com.talronix.pepoandroid.customview.EmojiPickerView;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.typeface.MentionsEditText;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.ImageCropper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.postmessage.MediaPostProcessor;
import com.talronix.pepoandroid.helpers.sqlite.models.ConversationDefaultReaction;
import com.talronix.pepoandroid.helpers.sqlite.models.MediaLocalEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ImageFile;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.MentionQueryCallback;
import com.talronix.pepoandroid.pojos.mention.QueryToken;
import com.talronix.production.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditPhotoFragment extends Fragment implements View.OnClickListener,
        View.OnFocusChangeListener,
        View.OnTouchListener, AutoSuggestLayout.UserSelectListener,
        EmojiPickerView.EmojiSelectionListener, MentionQueryCallback {


    private static final MediaType JPEG_MEDIA_TYPE = MediaType.parse("image/jpeg");
    private View rootView;

    ImageView imageView;
    /**
     * Stays null until loadImage fills it; once it is set, a later "show" run reuses it instead of
     * decoding again.
     */
    Bitmap bitmap = null;
    Toolbar toolbar;
    PepoTextView sendButton = null;
    Editable captionEditable;
    /**
     * saveBitmap only displays the bitmap when this is non-null; it is also passed to the saved
     * media record.
     */
    String mediaSource;
    /**
     * Set in onCreate: messageId for the detail, reply and accept-AMA sources, chatId for the chat
     * and post-AMA pages, and left at 0 for any other source.
     */
    private long targetId;
    private long chatId;
    private long messageId;
    /**
     * 0 means no media record has been saved yet; postImageMessage assigns it once and keys the
     * upload handler by it.
     */
    private int tempId;
    long tempMessageId;
    private EditPhotoFragmentListener listener;
    FrameLayout innermostFrame;
    View homeLayout;
    RelativeLayout bottomPanel;
    /**
     * Send is enabled only when both this and captionEnabled are true; see updateSendButton.
     */
    boolean imageLoaded = false;
    boolean captionEnabled = true;
    String captionValue = "";
    /**
     * Filled by BitmapUtils.getDisplayedImageRect. Indices 0 to 3 are the displayed image's left,
     * top, width and height, and 4 and 5 are the scale values the log prints.
     */
    float[] imageDimens = new float[7];
    private String source;
    private SharedPreferences preferences = AppGlobals.preferences;
    FrameLayout baseFrame;
    int offset = 0;
    /**
     * Set by setTouchPoint. Both must be above zero for onCreateView to switch to cropping into a
     * new file.
     */
    int touchX;
    int touchY;
    private File appMediaDirectory = CommonUtils.getAppMediaDirectory();
    private String imageFilePath;
    private ProgressBar progressBar;
    private String filePath;
    private File editedCacheDir = FileUtils.getCacheDir(AppGlobals.application, "cache");
    private String fileName;
    private String outputPath;
    private int imageWidth;
    private int imageHeight;
    private Place location;
    LinearLayout rootLayout;
    private MediaPostProcessor sendTask;
    Activity activity;
    EditText heading;
    TextWatcher headingWatcher;
    /**
     * Set when the close button is clicked; other objects can read it because it is public.
     */
    public boolean backPressed =  false;
    /**
     * False on detail, reply and accept-AMA pages; passed unchanged into the pending message
     * record.
     */
    private boolean sendAllowed = true;
    /**
     * Counts accepted move steps since the last ACTION_DOWN on the heading. More than 10 makes
     * onTouch consume the gesture, and fewer than 2 lets a focus gain open the keyboard.
     */
    private int dragCount = 0;
    /**
     * The four bounds stay at -1 until computeImageBounds runs. They use the same vertical origin
     * as the heading drag checks, which adds AppGlobals.screenHeight and AppGlobals.screenWidth to
     * the image top.
     */
    private float boundsLeft = -1;
    private float boundsTop = -1;
    private float boundsRight = -1;
    private float boundsBottom = -1;
    /**
     * drawHeadingOnImage multiplies text size and line height by scaleX / scaleY; scaleX keeps its
     * initial 1 here, and scaleY is set from imageDimens[4].
     */
    private float scaleX = 1;
    private float scaleY = 1;
    private String captionText = "";
    /**
     * True means the file at filePath is used as is; onCreateView clears it when a touch point
     * exists, so loadImage crops first.
     */
    private boolean fromCapturedFile = true;
    JSONArray fileNames = new JSONArray();
    private Boolean isDetailPage = false;
    /**
     * The drag offsets are the distance from the finger to the heading's margins at ACTION_DOWN,
     * so the heading moves with the finger without jumping.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    private int lastTouchX;
    private int lastTouchY;

    ActionMode.Callback selectionCallback;
    ImageView locationIcon;
    ImageView locationRemoveIcon;
    ImageView defaultReactionIcon;
    ImageView backButton;

    private TextView locationText;
    MentionsEditText caption;
    private TextView remainingCharsText;
    private LinearLayout contentRoot;
    private EmojiPickerView reactionPicker;
    private AutoSuggestLayout suggestionsView;
    private boolean fromGallery;
    ViewGroup container;

    /**
     * The caption Editable goes straight into a field, because a Bundle does not hold it. Every
     * other value travels in the arguments that onCreate reads.
     */
    public static EditPhotoFragment newInstance(String fileName, String mName, String mSource, long mChatId,
                                                long messageId, Editable caption, long mTempMessageId) {
        EditPhotoFragment editPhotoFragment = new EditPhotoFragment();
        editPhotoFragment.captionEditable = caption;

        Bundle args = new Bundle();
        args.putString("fileName", fileName);
        args.putString("mName", mName);
        args.putString("mSource", mSource);
        args.putLong("mChatId", mChatId);
        args.putLong("messageId", messageId);
        args.putLong("mTempMessageId", mTempMessageId);
        // With this flag false, onCreateView sets outputPath to the original file path instead of
        // an "edited_" copy in the cache directory.
        args.putBoolean("imageInCache", false);
        editPhotoFragment.setArguments(args);
        return editPhotoFragment;
    }

    /**
     * Same as newInstance, but it also parses locJson into a Place. A null string or a parse
     * failure leaves location null, and the failure only prints a stack trace.
     */
    public static EditPhotoFragment newInstanceWithLocation(String fileName, String mName, String mSource, long mChatId,
                                                            long messageId, Editable caption, long mTempMessageId, String locJson) {
        EditPhotoFragment editPhotoFragment = new EditPhotoFragment();
        editPhotoFragment.captionEditable = caption;

        Bundle args = new Bundle();
        args.putString("fileName", fileName);
        args.putString("mName", mName);
        args.putString("mSource", mSource);
        args.putLong("mChatId", mChatId);
        args.putLong("messageId", messageId);
        args.putLong("mTempMessageId", mTempMessageId);
        args.putBoolean("imageInCache", false);
        editPhotoFragment.setArguments(args);

        if(locJson != null) {
            try {
                Place loc = new Place(new JSONObject(locJson));
                editPhotoFragment.location = loc;
            } catch (Exception e) { e.printStackTrace(); }
        }

        return editPhotoFragment;
    }


    /**
     * Truncates to int. Call it before the view is created, because onCreateView reads touchX and
     * touchY only once.
     */
    public void setTouchPoint(float x, float y) {
        touchX = (int)x;
        touchY = (int)y;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        if (getArguments() != null) {
            filePath = getArguments().getString("fileName");
            source = getArguments().getString("mSource");
            chatId = getArguments().getLong("mChatId");
            messageId = getArguments().getLong("messageId");
            if ("message_details_page".equalsIgnoreCase(source)
                    || "spotlightmessage_details_page".equalsIgnoreCase(source)
                    || "add_reply_page".equalsIgnoreCase(source)
                    || "accept_ama_page".equalsIgnoreCase(source)) {
                targetId = messageId;
                isDetailPage = true;
                sendAllowed = false;
            } else if ("chat_page".equalsIgnoreCase(source)) {
                targetId = chatId;
            } else if (isPostAmaPage()) {
                targetId = chatId;
                captionEnabled = false;
            }
            // Keeps the last path segment as the file name; for example "/media/pics/a.jpg" gives
            // "a.jpg".
            String[] splitStr = filePath.split("/");
            fileName = splitStr[splitStr.length - 1];
            tempMessageId = getArguments().getLong("mTempMessageId");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_photo, container, false);
        rootView = view;
        contentRoot = (LinearLayout) view.findViewById(R.id.root_view);
        contentRoot.setOnTouchListener(this);
        this.container = container;
        imageView = (ImageView) view.findViewById(R.id.image);
        progressBar = (ProgressBar) view.findViewById(R.id.load_progress);
        caption = (MentionsEditText) view.findViewById(R.id.caption);
        remainingCharsText = (TextView) view.findViewById(R.id.remaining_chars_description);
        baseFrame = (FrameLayout)view.findViewById(R.id.base_fl);


        // A touch point means the image is cropped into a new time-stamped file
        if(touchX > 0 && touchY > 0) {
            fromCapturedFile = false;
            Calendar calendar = Calendar.getInstance();
            // Calendar fields are joined with no padding or separators, and Calendar.MONTH counts
            // from zero, so the name is a plain digit string followed by ".jpg".
            String date_time = "" + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DAY_OF_MONTH) + calendar.get(Calendar.YEAR) + calendar.get(Calendar.HOUR_OF_DAY) +
                    calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND);
            fileName = date_time + ".jpg";
            imageFilePath = appMediaDirectory.getAbsolutePath() + File.separator + fileName;
        }
        else {
            imageFilePath = filePath;
        }

        if(getArguments() != null && getArguments().getBoolean("imageInCache"))
            outputPath = editedCacheDir + "/" + "edited_" + fileName;
        else
            outputPath = filePath;

        fileNames.put(fileName);
        // Starts loading before the rest of the view is wired. updateSendButton in onPreExecute
        // skips its work while sendButton is still null, because that button is created in
        // onActivityCreated.
        new ImageAsyncTask("show").executeOnExecutor(AppGlobals.taskExecutor);

        caption.setQueryTokenReceiver(this);
        bottomPanel = (RelativeLayout) view.findViewById(R.id.bottom_panel);
        // Copy the incoming caption into the EditText, then keep the EditText's own buffer. Later
        // typing is then included in the Editable that the send click stores.
        caption.setText(captionEditable);
        captionEditable = caption.getEditableText();
        innermostFrame = (FrameLayout) view.findViewById(R.id.innermost_frame_layout);
        // The frame height is the display height minus AppGlobals.screenHeight,
        // AppGlobals.screenWidth and the dp_135 dimension, truncated to int.
        int height = (int) (AppGlobals.displayHeight - AppGlobals.screenHeight - AppGlobals.screenWidth
                - AppGlobals.application.getResources().getDimension(R.dimen.dp_135));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        innermostFrame.setLayoutParams(params);


        heading = (EditText) view.findViewById(R.id.heading);
        rootLayout = (LinearLayout) view.findViewById(R.id._root);

        toolbar = (Toolbar) view.findViewById(R.id.app_bar);

        imageView.setOnTouchListener(this);
        heading.setOnFocusChangeListener(this);
        // beforeTextChanged saves the whole text and the edit start, so afterTextChanged can
        // restore both when an edit reaches the line limit set in computeImageBounds.
        headingWatcher = new TextWatcher() {
            private int selectionStart = 0;
            private int pendingCount = 0;
            private String previousText;
            @Override
            public void onTextChanged(CharSequence arg0, int start,
                                      int before, int count) {
                if(!TextUtils.isEmpty(heading.getText().toString().trim()))
                    heading.setHint("");
                else
                    heading.setHint(R.string.tap_to_type);

            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count,
                                          int after) {
                previousText = sequence.toString();
                this.selectionStart = start;


            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Revert the edit once the heading reaches its line limit
                if(heading.getLineCount()>= heading.getMaxLines())
                {
                    heading.setText(previousText);
                    heading.setSelection(this.selectionStart);
                }
            }
        };
        heading.addTextChangedListener(headingWatcher);

        // Because onCreateActionMode returns false, Android does not start the text-selection
        // action mode, so the heading shows no copy or paste bar.
        selectionCallback = new ActionMode.Callback(){

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {}

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }
        };
        heading.setCustomSelectionActionModeCallback(selectionCallback);
        // The heading shares onTouch with the image and root view; the heading branch there drags
        // it inside the image bounds.
        heading.setOnTouchListener(this);

        ImageView profileImage = (ImageView) view.findViewById(R.id.profile_img);
        ImageUtil.loadImage(CommonUtils.buildEncodedUrl(AppGlobals.currentUser.getProfileImg()), profileImage, false);
        ((TextView) view.findViewById(R.id.user_name)).setText(AppGlobals.currentUser.getFullName());
        locationIcon = (ImageView) view.findViewById(R.id.add_location);
        locationIcon.setOnClickListener(this);
        ToolbarHelper.expandTouchArea(locationIcon , 20);
        defaultReactionIcon = (ImageView) view.findViewById(R.id.add_default_reaction);
        // The default-reaction button is shown and clickable only off detail pages; on detail
        // pages it keeps no click listener.
        if(!isDetailPage) {
            ((ImageView) view.findViewById(R.id.add_default_reaction_bg)).setVisibility(View.VISIBLE);
            defaultReactionIcon.setVisibility(View.VISIBLE);
            defaultReactionIcon.setOnClickListener(this);
            ToolbarHelper.expandTouchArea(defaultReactionIcon, 20);
        }

        locationText = (TextView)view.findViewById(R.id.add_location_text);
        locationRemoveIcon = (ImageView) view.findViewById(R.id.location_remove);
        locationRemoveIcon.setOnClickListener(this);
        locationText.setOnClickListener(this);
        ToolbarHelper.expandTouchArea(locationRemoveIcon, 20);

        // Applies a location supplied by newInstanceWithLocation now that the location views
        // exist.
        if(location != null) {
            setLocation(location);
        }

        return view;
    }

    /**
     * Stored into the media record's extra data as "from_gallery" when postImageMessage runs.
     */
    public void setFromGallery(boolean fromGallery) {
        this.fromGallery = fromGallery;
    }

    /**
     * Uses suggestionsView and activity, which are set in onActivityCreated, so it must not run
     * before that.
     */
    public void resetFocus() {
        imageView.requestFocus();
        caption.clearFocus();
        suggestionsView.hide();
        CommonUtils.hideKeyboard(activity);
    }

    private void insertMention(ChatUserData user) {
        caption.insertMention(user);
    }


    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setErrorText(AppGlobals.application.getResources().getString(R.string.lost_internet_connection));
    }

    @Override
    public void onPause() {
        super.onPause();
        CommonUtils.hideKeyboardForView(activity, heading);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        if(!"message_details_page".equalsIgnoreCase(source)
                && !"spotlightmessage_details_page".equalsIgnoreCase(source)
                && !"add_reply_page".equalsIgnoreCase(source))
            suggestionsView = new AutoSuggestLayout(getActivity(), chatId);
        else
            suggestionsView = new AutoSuggestLayout(getActivity(), chatId, targetId);
        suggestionsView.setmListener(this);
        baseFrame.addView(suggestionsView.getView());

        activity = getActivity();
        // Clears fullscreen and forces non-fullscreen so the status bar shows while previewing.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        Resources resources = activity.getResources();
        Window window = activity.getWindow();
        homeLayout = window.findViewById(R.id.home_layout);
        ToolbarHelper.setAppBarTitle(activity, toolbar, resources.getString(R.string.preview));
        // The id app_bar_back routes clicks on this close button to the first case in onClick.
        backButton = new ImageView(activity);
        backButton.setId(R.id.app_bar_back);
        backButton.setImageResource(R.drawable.close_blue_big);
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(activity, toolbar, backButton);
        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));
        ActionBar actionBar = (((AppCompatActivity) getActivity()).getSupportActionBar());
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // The send button starts in the disabled colour with no click listener until
        // updateSendButton finds the image loaded and the caption allowed.
        sendButton = new PepoTextView(activity);
        sendButton.setId(R.id.send);
        sendButton.setText(resources.getString(R.string.send));
        sendButton.setTextColor(resources.getColor(R.color.color_84d1d3));
        sendButton.setTextSize(20);
        sendButton.setGravity(Gravity.CENTER);
        ToolbarHelper.addEndView(activity, toolbar, sendButton);
        // With null text the post-AMA page starts disabled and shows the remaining-characters
        // hint; other pages enable the caption at once.
        updateCaptionState(null);
        // The 30 here matches the minimum length checked in updateCaptionState.
        remainingCharsText.setText(getActivity().getResources().getString(R.string.min_x_chars, String.valueOf(30)));
        caption.setOnFocusChangeListener(this);

        // Shows the reaction already saved for this chat, if any, on the default-reaction button.
        Emoji defaultReaction = ConversationDefaultReaction.getConversationDefaultReaction(chatId);
        if(defaultReaction != null) {
            showDefaultReactionIcon(defaultReaction);
        }

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EditPhotoFragmentListener)
            listener = (EditPhotoFragmentListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnEditPhotoFragmentInteractionListener");
    }


    @Override
    public void onDetach() {
        listener = null;
        backButton.setOnClickListener(null);
        sendButton.setOnClickListener(null);
        caption.setOnFocusChangeListener(null);
        heading.setOnFocusChangeListener(null);
        imageView.setOnTouchListener(null);
        rootView.findViewById(R.id.root_view).setOnTouchListener(null);
        caption.setQueryTokenReceiver(null);
        heading.removeTextChangedListener(headingWatcher);
        heading.setCustomSelectionActionModeCallback(null);
        heading.setOnTouchListener(null);
        selectionCallback = null;
        headingWatcher = null;
        CommonUtils.releaseViewResources(rootView, true);
        locationIcon.setOnClickListener(null);
        locationRemoveIcon.setOnClickListener(null);
        defaultReactionIcon.setOnClickListener(null);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        ((BaseActivity) getActivity()).setErrorText("No Internet Connection");
        super.onDestroy();
    }


    @Override
    public void onQueryStarted(QueryToken query) {
        QuerySuggestionTask task = new QuerySuggestionTask("get_suggestion");
        task.executeAction(query.getQuery());
    }

    @Override
    public void onSuggestionsDismissed() {
        if(suggestionsView != null)
            suggestionsView.hide();
    }

    @Override
    public void onQueryChanged(String s) {
        updateCaptionState(s);
    }

    /**
     * Runs one of two modes off the main thread: "show" loads the image and starts the upload, and
     * "add_heading" draws the heading text into the image. The result goes back to onTaskResult on
     * the main thread.
     */
    public class ImageAsyncTask extends AsyncTask {
        String mode;

        public ImageAsyncTask(String mode) {
            super();
            this.mode = mode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On the first "show" run imageLoaded is still false, so this keeps send disabled
            // while loading.
            updateSendButton();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runTask(params);
        }

        /**
         * An exception in either mode returns null instead of "success"; onTaskResult branches
         * only on the mode.
         */
        protected String runTask(Object... params) {
            try {
                switch (mode) {
                    case "show":
                        loadImage();
                        break;
                    case "add_heading":
                        drawHeadingOnImage();
                        break;
                }
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object task) {
            onTaskResult((String) task);
        }

        protected void onTaskResult(String result) {
            // Skips the UI work when the fragment is no longer attached by the time the background
            // step ends.
            if (getActivity() == null)
                return;
            switch (mode) {
                case "show":
                    // imageLoaded must be set before updateSendButton to enable send.
                    // computeImageBounds must follow setImageBitmap, because it measures the
                    // rectangle the ImageView shows.
                    imageLoaded = true;
                    updateSendButton();
                    updateLoadingState();
                    imageView.setImageBitmap(bitmap);
                    computeImageBounds();
                    saveBitmap();
                    break;
                case "add_heading":
                    imageLoaded = true;
                    updateLoadingState();
                    saveBitmap();
                    // After the heading is drawn and saved, control returns to the host in the
                    // same way as the send click.
                    listener.onMessageSent(chatId, source, targetId, tempMessageId);
                    break;
            }
        }

        @Override
        protected void onCancelled() {
            if (getActivity() == null)
                return;
            setProgressVisible(false);
        }


        /**
         * The crop writes to imageFilePath and returns the path used next. cacheBitmapFull then
         * supplies both the bitmap and the path the upload will use, replacing outputPath. Errors
         * are printed and swallowed.
         */
        private void loadImage() {
            try {
                if(bitmap == null) {
                    if(!fromCapturedFile) {
                        filePath = ImageCropper.cropImage(filePath, imageFilePath, touchX, touchY);
                    }

                    ImageFile file = BitmapUtils.cacheBitmapFull(null, filePath);
                    bitmap = file.getBitmap();
                    outputPath = file.getPath();
                }

                imageWidth = bitmap.getWidth();
                imageHeight = bitmap.getHeight();

                // The upload is prepared as soon as the image loads, before the user presses send.
                postImageMessage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void postImageMessage() {
            try {

                // The zero check makes sure only one media record and one handler are created per
                // fragment. The cast applies to the millisecond value, keeping its low 32 bits,
                // and the result is then negated.
                if (tempId == 0) {
                    tempId = (int) System.currentTimeMillis() * -1;

                    JSONObject extraData = new JSONObject();
                    extraData.put("width" , imageWidth);
                    extraData.put("height" , imageHeight);
                    extraData.put("from_gallery" , fromGallery);

                    MediaPostProcessor.saveMediaRecord(tempId, extraData, outputPath, outputPath, mediaSource, MediaLocalEntityModel.IMAGE_MEDIA_TYPE, 2);
                    sendTask  = new MediaPostProcessor(1, tempId, 0);

                    // Registered globally under tempId. The close click cancels it through
                    // sendTask, and the pending message links to it by tempId.
                    AppGlobals.messageHandlers.put(tempId, sendTask);
                    // Media info is loaded first; processing starts only if the task does not
                    // already report itself finished.
                    sendTask.loadMediaInfo();
                    if (!sendTask.isFinished()) {
                        sendTask.processMedia();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }



        /**
         * Worked example for a portrait image shown at left 0, top 100, width 1080 and height
         * 1440. boundsTop is the offset plus 100 plus (1440 - 1080) / 2, that is offset + 280, and
         * the box is a 1080 square. The layout top margin becomes 280, and with a line height of
         * 60 the heading allows 18 lines.
         */
        private void computeImageBounds() {
            imageDimens = BitmapUtils.getDisplayedImageRect(imageView);
            Log.d(getClass().getName(), "imageDimes[0] (left):" + imageDimens[0] + ", imageDimens[1] (top): " + imageDimens[1] + ", imageDimens[2] (width): " + imageDimens[2] + ", imageDimens[3] (height): " + imageDimens[3]);

            // The heading area is a square fitted to the shorter side of the displayed image
            boolean isPortrait = imageDimens[2] < imageDimens[3];

            if(imageDimens[4] != imageDimens[5])
                Log.d(getClass().getName(), "IMPORTANT: Aspect ratio not preserved! scaleX:" + imageDimens[4] + ", scaleY: " + imageDimens[5]);
            scaleY = imageDimens[4];

            if(isPortrait) {
                boundsLeft = imageDimens[0];
                boundsTop = AppGlobals.screenHeight + AppGlobals.screenWidth + imageDimens[1] + (float)(imageDimens[3] - imageDimens[2]) / 2;
                boundsRight = boundsLeft + imageDimens[2];
                boundsBottom = boundsTop + imageDimens[2];
            } else {
                boundsTop = AppGlobals.screenHeight + AppGlobals.screenWidth + imageDimens[1];
                boundsLeft = imageDimens[0] + (float)(imageDimens[2] - imageDimens[3]) / 2;
                boundsRight = boundsLeft + imageDimens[3];
                boundsBottom = boundsTop + imageDimens[3];
            }

            //Set image bounds for the editable TextView
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(boundsRight - boundsLeft), (int) (boundsBottom - boundsTop));
            // Subtracts the same screenHeight + screenWidth offset again, so the margin is
            // relative to the parent while the bounds fields keep the shared origin.
            params.setMargins((int) boundsLeft, (int) boundsTop -  AppGlobals.screenHeight - AppGlobals.screenWidth, 0, 0);
            rootLayout.setLayoutParams(params);
            rootLayout.setGravity(Gravity.CENTER);

            heading.setMaxWidth((int) (boundsRight - boundsLeft));
            heading.setMaxHeight((int) (boundsBottom - boundsTop));
            // Integer division; the line count at or above this limit is what makes the heading
            // watcher revert an edit.
            heading.setMaxLines((int) (boundsBottom - boundsTop) / heading.getLineHeight());

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_bar_back:
                // Cancels the upload started in postImageMessage, if any, before telling the host
                // the preview was closed.
                backPressed = true;
                if(sendTask != null)
                    sendTask.cancel();
                dismissPreview();
                break;
            case R.id.send:
                    sendButton.setOnClickListener(null);
                    // Hiding the close button also makes handleBackPress return false from now on,
                    // so back cannot leave mid-send.
                    backButton.setVisibility(View.GONE);
                    // The heading text is saved here for drawHeadingOnImage; the message itself
                    // stores the caption's Editable.
                    captionText = heading.getText().toString();
                    // Location is stored as its JSON text, or null once removed. sendAllowed and
                    // the source string are passed through unchanged.
                    PendingMessageEntityModel.getInstance().insertPendingMessage(tempMessageId, chatId, targetId, 1, tempId,
                            captionEditable, false, null, null, null, null, location != null ? location.getJson().toString() : null,
                            sendAllowed, this.source, null);
                    listener.onMessageSent(chatId, source, targetId, tempMessageId);

                break;

            case R.id.add_default_reaction:
                openReactionPicker();
                break;

            case R.id.add_location:
            case R.id.add_location_text:
                // The location picker opens only while online; otherwise an offline dialog
                // explains that locations can't be added.
                if (AppGlobals.isOnline) {
                    listener.openLocationPicker();
                }
                else
                    DialogHelper.showActivityOkayDialog(getActivity(), getActivity().getResources().getString(R.string.offline), "Locations cannot be added while you are offline. Please try once online.", getActivity().getResources().getString(R.string.ok));
                break;
            case R.id.location_remove:
                // Puts the empty-location state back, including the text click that setLocation
                // turned off.
                location = null;
                locationIcon.setImageResource(R.drawable.add_location_icon);
                locationText.setText(null);
                locationText.setOnClickListener(this);
                locationRemoveIcon.setVisibility(View.GONE);
                break;
        }
    }
    /**
     * All three conditions must hold. Because mediaSource is checked, the display step is skipped
     * while it is null.
     */
    private void saveBitmap() {
        if (imageLoaded && bitmap != null && mediaSource != null)
            CommonUtils.displayImage(mediaSource, bitmap, true);
    }

    private void dismissPreview() {
        listener.onPhotoPreviewClosed(chatId, source, targetId);
    }

    /**
     * The host receives control here after a send, when the preview closes, or when a location is
     * requested; setLocation is the way back in for the chosen place.
     */
    public interface EditPhotoFragmentListener {

        void onMessageSent(long chatId, String source, long targetId, long tempMessageId);

        void onPhotoPreviewClosed(long chatId, String source, long targetId);

        void openLocationPicker();
    }

    /**
     * Opens the output file first, then draws the original bitmap onto a mutable ARGB_8888 copy
     * and writes each heading line on top in white with a shadow. It saves the copy as JPEG at
     * quality 100. On success, bitmap and filePath point to the new image; on failure the
     * exception is only printed.
     */
    private void drawHeadingOnImage() {
        FileOutputStream out;
        try {
            out = new FileOutputStream(outputPath);
            Bitmap dest = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(dest);
            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
            Typeface font = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Regular.ttf");
            textPaint.setTypeface(font);
            textPaint.setStrokeWidth(1/activity.getResources().getDisplayMetrics().density);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setShadowLayer(3.5f, 0f, 1.5f, activity.getResources().getColor(R.color.color_6e000000));

            //Get accurate dimensions after accounting for the scaling factor
            int imageDisplayedLeft = (int)imageDimens[0];
            // Only AppGlobals.screenHeight is added to the displayed top here, while
            // computeImageBounds adds both screenHeight and screenWidth.
            int imageDisplayedTop = (int)imageDimens[1] + AppGlobals.screenHeight;
            int headingLeft = CommonUtils.getAbsoluteLeft(heading);
            int headingTop = CommonUtils.getAbsoluteTop(heading);
            float imageDisplayedWidth = imageDimens[2] ;
            float imageDisplayedHeight = imageDimens[3];
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Maps the heading's screen position to bitmap pixels. For example, heading left 270,
            // image left 0, displayed width 1080 and bitmap width 4320 give hx = 270 / 1080 * 4320
            // = 1080.
            int hx = (int) ((headingLeft - imageDisplayedLeft) / (float) imageDisplayedWidth * bitmapWidth);
            int hy = (int) (bitmapHeight * ((headingTop - imageDisplayedTop) / (float) imageDisplayedHeight));

            String headingText = captionText;
            // Rebuilds the EditText's line height as font spacing times the spacing multiplier
            // plus the extra spacing, then scales it like the text size.
            float lineHeight = (((heading.getPaint().getFontSpacing() * heading.getLineSpacingMultiplier()) + heading.getLineSpacingExtra()));
            lineHeight = lineHeight * scaleX / scaleY ;
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(heading.getTextSize() * scaleX / scaleY);
            textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            // Draws the source bitmap onto its copy with SRC_OVER before any text.
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, textPaint);

            //Get multi-lines of text
            String[] strings = headingText.split("\n");
            int counter = 0;
            for (String str : strings) {
                // Each line is centred in the heading's width by taking half of (heading width
                // minus text width), shifted by hx; each following line sits lineHeight lower.
                canvas.drawText(str, (heading.getWidth() - CommonUtils.getTextWidth(str, font, (int) heading.getTextSize())) / 2 + hx, hy + counter * lineHeight, textPaint);
                counter ++;
            }
            dest.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();
            bitmap = dest;
            filePath = outputPath;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Both branches set the "share" label on the post-AMA page; only the colour and the click
     * listener differ between enabled and disabled. Nothing happens while sendButton is still
     * null.
     */
    private void updateSendButton() {
        if (imageLoaded && captionEnabled) {
            if (sendButton != null) {
                if(isPostAmaPage()) {
                    sendButton.setText(activity.getResources().getString(R.string.share));
                }
                sendButton.setTextColor(activity.getResources().getColor(R.color.pepo_feed_app_bar_text));
                sendButton.setOnClickListener(this);
            }
        } else {
            if (sendButton != null) {
                if(isPostAmaPage()) {
                    sendButton.setText(activity.getResources().getString(R.string.share));
                }
                sendButton.setTextColor(activity.getResources().getColor(R.color.color_84d1d3));
                sendButton.setOnClickListener(null);

            }
        }
    }

    private void updateLoadingState() {
        if (imageLoaded)
            setProgressVisible(false);
        else
            setProgressVisible(true);
    }

    @TargetApi(13)
    private void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * Compares the source argument to "post_ama_page" without regard to case.
     */
    public boolean isPostAmaPage() {
        return source.equalsIgnoreCase("post_ama_page");
    }

    /**
     * On the post-AMA page, 29 characters keeps send disabled with the hint visible, and 30 or
     * more enables it. Other pages always allow the caption, and only the post-AMA branch
     * refreshes the send button here.
     */
    private void updateCaptionState(String text) {
        if (isPostAmaPage()) {
            if (text != null && text.length() >= 30) {
                remainingCharsText.setVisibility(View.GONE);
                captionEnabled = true;
            } else {
                remainingCharsText.setVisibility(View.VISIBLE);
                captionEnabled = false;
            }
            updateSendButton();
        } else {
            remainingCharsText.setVisibility(View.GONE);
            captionEnabled = true;
        }
    }

    /**
     * Returns true only when no suggestions are showing, the close button is still visible and no
     * reaction picker is attached. So the first back hides suggestions, the next closes the
     * picker, and after send it always returns false.
     */
    public boolean handleBackPress() {
        boolean allow = false;
        if(suggestionsView.isShowing())
            suggestionsView.hide();
        else
        if(backButton.getVisibility() != View.GONE){
            if(reactionPicker != null && reactionPicker.getParent() != null) {
                closeReactionPicker(reactionPicker, 0, null);
            } else {
                allow = true;
            }
        }
        return allow;
    }

    /**
     * A new picker is built on every open and tied to this fragment's chat and message ids, which
     * closeReactionPicker later compares.
     */
    public void openReactionPicker() {
        CommonUtils.hideKeyboard(activity);
        reactionPicker = new EmojiPickerView(activity);
        reactionPicker.setmListener(EditPhotoFragment.this);
        reactionPicker.initViews();
        reactionPicker.setmChatId(chatId);
        reactionPicker.setmMessageId(messageId);
        reactionPicker.setmHeading("Set a Primary Reaction");

        showReactionPicker(reactionPicker);
    }

    /**
     * Swaps the bottom panel for the picker inside contentRoot, then slides the picker in;
     * fill-after keeps its end position.
     */
    public void showReactionPicker(final View view) {
        Animation slideUp = AnimationUtils.loadAnimation(activity,
                R.anim.slide_in_bottom);
        slideUp.setFillAfter(true);
        slideUp.setFillEnabled(true);
        contentRoot.removeView(bottomPanel);
        contentRoot.addView(view);
        view.startAnimation(slideUp);
        slideUp.setAnimationListener(new Animation.AnimationListener() {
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
     * The picker is removed at once and the bottom panel is put back, detached from any current
     * parent first so addView does not fail. The slide moves down 5.2 times the view's height over
     * 400 ms. The reaction is saved only when the animation ends, the message id matches and the
     * emoji has text; callers passing 0 and null just close it.
     */
    public void closeReactionPicker(final View view, final long messageId, final Emoji selectedEmoji) {
        TranslateAnimation slideDown = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 5.2f);
        slideDown.setDuration(400);
        slideDown.setFillAfter(true);
        slideDown.setFillEnabled(true);
        view.startAnimation(slideDown);
        contentRoot.removeView(view);
        if(bottomPanel.getParent() != null)
            ((LinearLayout)bottomPanel.getParent()).removeView(bottomPanel);
        contentRoot.addView(bottomPanel);


        slideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(getClass().getName(), "Close Animation Complete");
                if(messageId == EditPhotoFragment.this.messageId && selectedEmoji != null
                        && !TextUtils.isEmpty(selectedEmoji.getText())) {
                    saveDefaultReaction(selectedEmoji, EditPhotoFragment.this.chatId);
                }
            }
        });

    }


    @Override
    public void onEmojiPicked(final Emoji emoji, long chatId, final long messageId) {
        try {
            closeReactionPicker(reactionPicker, messageId, emoji);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int x_cord = (int) event.getRawX();
        int y_cord = (int) event.getRawY();

        switch (view.getId()) {

            case R.id.heading:

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) view
                                .getLayoutParams();
                        // Remember where the finger sits relative to the current margins, so moves
                        // keep that distance.
                        dragOffsetX = x_cord - lParams.leftMargin;
                        dragOffsetY = y_cord - lParams.topMargin;

                        lastTouchX = x_cord;
                        lastTouchY = y_cord;
                        dragCount = 0;
                        break;

                    case MotionEvent.ACTION_UP:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        int left = CommonUtils.getAbsoluteLeft(view);
                        int top = CommonUtils.getAbsoluteTop(view);
                        int right =  left + (view.getRight() - view.getLeft());
                        int bottom = top + (view.getBottom() - view.getTop());
                        // Each flag says whether the heading's current screen edge still has room
                        // inside the image bounds.
                        boolean canGoLeft = left > boundsLeft;
                        boolean canGoAbove = top > boundsTop;
                        boolean canGoRight = right < boundsRight;
                        boolean canGoBelow = bottom < boundsBottom;
                        boolean intendingLeft = x_cord < lastTouchX;
                        boolean intendingAbove = y_cord < lastTouchY;
                        boolean intendingRight = x_cord > lastTouchX;
                        boolean intendingBelow = y_cord > lastTouchY;

                        lParams = (LinearLayout.LayoutParams) view
                                .getLayoutParams();
                        int newX = lParams.leftMargin;
                        int newY = lParams.topMargin;

                        // A horizontal move is blocked only when it heads toward an edge already
                        // reached; otherwise the margin follows the finger. The vertical axis
                        // below works the same way.
                        if (intendingLeft && !canGoLeft) {
                            Log.d(this.getClass().getName(), "Trying to go left, can't go left!");
                        } else if (intendingRight && !canGoRight) {
                            Log.d(this.getClass().getName(), "Trying to go right, can't go right!");
                        } else {
                            newX = x_cord - dragOffsetX;
                        }

                        if (intendingAbove && !canGoAbove) {
                            Log.d(this.getClass().getName(), "Trying to go above, can't go above!");
                        } else if (intendingBelow && !canGoBelow) {
                            Log.d(this.getClass().getName(), "Trying to go below, can't go below!");
                        } else {
                            newY = y_cord - dragOffsetY;
                        }

                        // Move the heading only while it stays inside the image bounds
                        if (Math.abs(newX) < (boundsRight - boundsLeft) / 2 && Math.abs(newY) < (boundsBottom - boundsTop) / 2 - view.getHeight()/2) {
                            lParams.leftMargin = newX;

                            lParams.topMargin = newY;

                            view.setLayoutParams(lParams);

                            dragCount ++;
                            lastTouchX = x_cord;
                            lastTouchY = y_cord;
                        }

                        break;
                    default: break;
                }
                rootLayout.invalidate();
                // After more than 10 accepted moves the gesture is consumed, so the EditText gets
                // no tap or long-press; shorter drags still reach it.
                return dragCount > 10;

            case R.id.image:
                resetFocus();
                return true;
            case R.id.root_view:
                return true;
            case R.id.scroll_view:
                return false;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (view.getId()) {
            case R.id.heading:
                if(hasFocus) {
                    rootLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.white_rectangle_border));
                    if(dragCount < 2) {
                        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                                .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                } else {
                    rootLayout.setBackground(null);
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
                break;

            case R.id.caption:
                if(hasFocus) {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                }
                break;
        }

    }


    @Override
    public void onUserSelected(ChatUserData data) {
        insertMention(data);
    }

    @Override
    public void onBackPressed() {
        closeReactionPicker(reactionPicker, 0, null);
    }

    /**
     * Updates the button first, then stores the reaction for the chat; a null emoji is ignored.
     */
    private void saveDefaultReaction(final Emoji emoji, long chatId) {
        if(emoji != null) {
            showDefaultReactionIcon(emoji);
            ConversationDefaultReaction.addConversationDefaultReaction(chatId, emoji, 2);
        }
    }

    /**
     * Decodes the emoji's drawable and scales it to a dp_20 square for the button.
     */
    private void showDefaultReactionIcon(final Emoji emoji) {
        int size = (int) getResources().getDimension(R.dimen.dp_20);
        Bitmap bit = BitmapFactory.decodeResource(getResources(), emoji.getResId());
        defaultReactionIcon.setImageBitmap(BitmapUtils.compressAndDecodePng(bit, size, size));
    }

    /**
     * Addresses over 50 characters are cut to their first 50 plus "...", so 62 characters show as
     * 53. The text's click is removed, so only the remove icon clears the location; null is
     * ignored.
     */
    public void setLocation(Place loc) {
        if (loc != null) {
            location = loc;
            String address = location.getFormattedAddress();
            String shortAddress = (address.length() > 50) ? address.substring(0,50) + "..." : address;
            locationText.setText(shortAddress);
            locationText.setOnClickListener(null);
            locationIcon.setImageResource(R.drawable.added_location_icon);
            locationRemoveIcon.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Runs on the calling thread; an action other than "get_suggestion" does nothing and returns
     * null.
     */
    public class QuerySuggestionTask {

        String action;

        public QuerySuggestionTask(String action) {
            this.action = action;
        }

        protected Void executeAction(Object data) {
            switch (action) {
                case "get_suggestion":
                    deliverSuggestions((String)data);
                    break;
            }
            return null;
        }

        private void deliverSuggestions(String query) {
            suggestionsView.filterSuggestions(query);
        }

    }

}
