/*
 * Shows one captured image through a GPU filter view and lets the user lay a draggable,
 * pinch-sized heading, a location stamp, a caption with mentions, a reaction emoji and a timer
 * over it before sending. Touches go through onTouch to the heading and stamp drag handlers, to a
 * fling detector that swipes between filters via GPUImageFilterTools, or are swallowed by the
 * outer layout. On send, composeBitmap draws the filtered image with the overlay layout on top,
 * and saveFinalBitmap writes the result as a JPEG into the cache directory. That path goes to the
 * view model with the caption, place JSON, reaction text, heading and timer. A reload flag that
 * onPause and onHiddenChanged put into the arguments controls whether onActivityCreated rebuilds
 * detectors, filters and the timer dialog.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.AutoSuggestLayout;
import com.talronix.pepoandroid.customview.EmojiPickerView;
import com.talronix.pepoandroid.customview.StampView;
import com.talronix.pepoandroid.customview.ZoomableRelativeLayout;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.typeface.MentionsEditText;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.FloatingIconsAnimator;
import com.talronix.pepoandroid.helpers.TimerDialog;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TimerAdapter;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import com.talronix.pepoandroid.helpers.gpuimage.util.GPUImageFilterTools;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.MentionQueryCallback;
import com.talronix.pepoandroid.pojos.mention.QueryToken;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance acts as the listener for clicks, caption focus, touches, mention queries,
 * suggestion picks, emoji picks and timer results. The host context must implement
 * SpotlightListener, which onAttach checks.
 */
public class SpotlightImagePreviewFragment extends SpotlightFragment implements View.OnClickListener, View.OnFocusChangeListener,
        View.OnTouchListener, AutoSuggestLayout.UserSelectListener, EmojiPickerView.EmojiSelectionListener, TimerDialog.TimerListener, MentionQueryCallback {
    /**
     * Keys for the arguments bundle built by newInstance; onCreate reads the file name, chat id
     * and rotation back from it.
     */
    private static final String ARG_PARAM_FILE_NAME = "fileName";
    private static final String ARG_PARAM_MNAME = "mName";
    private static final String ARG_PARAM_CHAT_ID = "mChatId";
    private static final String ARG_PARAM_ROTATION = "rotation";
    private static final String ARG_SOURCE = "source";

    /**
     * Argument key for a boolean that onPause and onHiddenChanged set to true; onActivityCreated
     * skips its one-time setup when the flag is true and timerDialog already exists.
     */
    private String reloadKey = "reloading";

    private String fileName;
    private long chatId;

    private EmojiPickerView reactionPicker;
    private int rotation;

    RelativeLayout bottomPanel;
    EditText headingEdit;
    /**
     * Offset between the raw touch point and the dragged view's margins at ACTION_DOWN, so that
     * margin = raw - offset keeps the grabbed spot under the finger. The heading and the stamp
     * drag handlers share this offset, and each ACTION_DOWN resets it.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Last raw point that produced an accepted move; the drag handlers compare each new point with
     * it to tell the direction of travel.
     */
    private int lastRawX;
    private int lastRawY;
    private GPUImageView imageView;
    private ImageButton locationButton;

    String placeholder = "";

    /**
     * Directory where saveFinalBitmap writes the composed JPEG before its path is handed to the
     * view model.
     */
    private File cacheDir = FileUtils.getCacheDir(AppGlobals.appContext, "cache");
    /**
     * Accepted moves since the last ACTION_DOWN. Fewer than 10 at ACTION_UP counts as a tap on the
     * heading, and more than 10 makes the drag handlers report events as consumed.
     */
    private int touchMoveCount = 0;
    /**
     * True from a stamp ACTION_DOWN until a second pointer takes part; stamp MOVE events while it
     * is false return false without moving anything.
     */
    private boolean isStampDragging = false;
    /**
     * Set when a stamp pinch ends so that the click which follows does not change the stamp
     * template; the next stamp click clears it.
     */
    private boolean justScaled;
    /**
     * In stamp templates 0 to 3, marks that the location text has been filled with name and
     * address, so the next tap moves on to the next template instead.
     */
    private boolean locationTextShown;
    private boolean reactionPickerOpen;
    /**
     * Drag limits in raw screen coordinates, left at -1 until setupBounds sets them from the
     * screen size.
     */
    private float boundLeft = -1;
    private float boundTop = -1;
    private float boundRight = -1;
    private float boundBottom = -1;

    /**
     * Heading margins saved by moveHeadingUp and put back by restoreHeading when the heading loses
     * edit mode on back.
     */
    private int savedLeftMargin;
    private int savedTopMargin;
    private ImageView headingBackground;

    private ScaleGestureDetector textScaleDetector;
    private ScaleGestureDetector locationScaleDetector;

    private ZoomableRelativeLayout stampLayout;
    private TextView locationNameView;
    private ImageView locationCloseView;
    private Place place;

    private ImageView defaultReactionView;
    /**
     * Reaction sent with the photo; it starts as a heart emoji and setDefaultReaction replaces it
     * when the picker returns a choice.
     */
    private Emoji reaction = new Emoji("\u2764\ufe0f", R.drawable.emoji_2764);
    private FrameLayout reactionAnimationLayout;

    private ImageButton sendButton, captionIcon;
    private TimerAdapter timerPicker;

    private TimerDialog timerDialog;

    private AutoSuggestLayout suggestionPanel;
    private LinearLayout captionContainer;
    private MentionsEditText captionText;
    /**
     * Mirror of the caption text kept by captionWatcher; onActivityCreated puts it back into
     * captionText when it is not null.
     */
    private String caption;


    // Dynamic image Dimensions
    private int bitmapWidth;
    /**
     * Set by composeBitmap to the size of the captured GPU image and sent with the photo.
     */
    private int bitmapHeight;


    FrameLayout rootLayout;
    ImageView closeView;
    // For Text Dragging
    private boolean isScaling;
    private FrameLayout imageContainer;
    private TextView captionName;
    private ImageView captionImage;
    /**
     * Chosen lifetime in seconds; read from the "spotlight_timer" preference with a default of
     * 7200 and saved back by onApply.
     */
    private int timerSeconds;
    private TextView timerView;

    private SpotlightListener listener;
    private RelativeLayout outerLayout;


    /**
     * Toggles the heading hint and undoes any edit that makes the heading reach the line limit
     * that setupBounds set.
     */
    private TextWatcher headingWatcher = new TextWatcher() {
        private String previousText;
        private int previousStart = 0;
        private int lastCount = 0;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The text is trimmed before the check, so a heading of only spaces still shows the
            // hint.
            if (TextUtils.isEmpty(headingEdit.getText().toString().trim())) {
                headingEdit.setHint(R.string.tap_to_type);
            } else {
                headingEdit.setHint("");
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot of the text and edit start before each change, so afterTextChanged can roll
            // the edit back.
            previousText = s.toString();
            previousStart = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // When the line count reaches getMaxLines, the snapshot text is set again and the
            // caret goes back to where the rejected edit began.
            if (headingEdit.getLineCount() >= headingEdit.getMaxLines()) {
                headingEdit.setText(previousText);
                headingEdit.setSelection(previousStart);
            }
        }
    };

    /**
     * Keeps the caption field in step with captionText and switches the caption icon between the
     * empty and filled drawables.
     */
    private TextWatcher captionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s != null) {
                caption = s.toString();
            } else {
                caption = "";
            }
            // A null Editable is treated as an empty caption, which shows the add-caption icon.
            if (TextUtils.isEmpty(caption)) {
                captionIcon.setImageDrawable(AppGlobals.appContext.getResources().getDrawable(R.drawable.add_caption_icon));
            } else {
                captionIcon.setImageDrawable(AppGlobals.appContext.getResources().getDrawable(R.drawable.added_caption_icon));

            }
        }
    };

    private GestureDetector flingDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

        // Every touch-down on the image closes the keyboard, the suggestions and the caption bar;
        // returning true makes onTouch report the down as consumed, so the image keeps getting the
        // moves a fling needs.
        @Override
        public boolean onDown(MotionEvent e) {
            CommonUtils.hideKeyboardForView(getActivity(), captionText);
            suggestionPanel.hide();
            captionContainer.setVisibility(View.GONE);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i(this.getClass().getName(), "onFling has been called!");

            try {
                // A swipe must move less than 250 px vertically and more than 120 px horizontally
                // at over 200 px/s. For example, x 600 to 400 at velocity -900 selects the next
                // filter, and x 400 to 600 selects the previous one. The chosen filter comes back
                // through filterListener.
                if (Math.abs(e1.getY() - e2.getY()) > 250.0F)
                    return false;
                // right to left swipe
                if (e1.getX() - e2.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
                    Log.i(this.getClass().getName(), "Right to Left");
                    filterTools.nextFilter();
                } else if (e2.getX() - e1.getX() > 120.0F && Math.abs(velocityX) > 200.0F) {
                    Log.i(this.getClass().getName(), "Left to Right");
                    filterTools.previousFilter();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The base class result is returned whichever branch ran.
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    });

    // Filter
    private GPUImageFilterTools filterTools;
    /**
     * GPUImageFilterTools reports each filter change here; applyFilter ignores a null filter.
     */
    private GPUImageFilterTools.FilterChangeListener filterListener = new GPUImageFilterTools.FilterChangeListener() {
        @Override
        public void onFilterChanged(final GPUImageFilter filter) {
            applyFilter(filter);
        }
    };

    /**
     * After each layout of the caption container the suggestion panel's bottom margin is
     * recomputed so the panel sits above the caption bar.
     */
    private View.OnLayoutChangeListener captionLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Margin = bottomOffset + container height; for example, bottomOffset 100 and a 140 px
            // tall container give 240.
            layoutParams.bottomMargin = AppGlobals.bottomOffset + (bottom - top);
            if (suggestionPanel != null) {
                suggestionPanel.setOuterLayoutParams(layoutParams);
            }
        }
    };

    /**
     * Set on the heading as its selection callback; every method returns false, and a false result
     * from onCreateActionMode stops the text selection action mode from starting.
     */
    private ActionMode.Callback selectionCallback = new ActionMode.Callback() {
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return false;
        }
    };
    private LocationScaleListener locationScaleListener = new LocationScaleListener();
    private ScaleGestureDetector.OnScaleGestureListener textScaleListener = new TextScaleListener();

    /**
     * Packs the values into the arguments bundle, which onCreate reads back; a fragment made
     * without this method has no arguments for onCreate to read.
     */
    public static SpotlightImagePreviewFragment newInstance(String fileName, int rotation, String mName, long mChatId, String source) {
        SpotlightImagePreviewFragment fragment = new SpotlightImagePreviewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM_FILE_NAME, fileName);
        args.putString(ARG_PARAM_MNAME, mName);
        args.putLong(ARG_PARAM_CHAT_ID, mChatId);
        args.putInt(ARG_PARAM_ROTATION, rotation);
        args.putString(ARG_SOURCE, source);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Heading text size limits in pixels, taken from sp dimensions; TextScaleListener clamps to
     * them. These static fields read AppGlobals.appContext, so it must be set before this class is
     * first loaded.
     */
    private static final int minTextSize = (int) (AppGlobals.appContext.getResources().getDimension(R.dimen.sp_30));
    private static final int maxTextSize = (int) (AppGlobals.appContext.getResources().getDimension(R.dimen.sp_100));
    /**
     * Replaced in onCreateView by the heading's actual text size in pixels.
     */
    private float fontSize = 30f;
    /**
     * Index of the current stamp layout. showStamp adds one modulo 4 before it builds the stamp,
     * so values run 0 to 3.
     */
    private int stampTemplate = 0;

    /**
     * Callbacks to the host activity for closing the preview and opening the location picker.
     */
    public interface SpotlightListener {
        void onCloseRequested();

        void onLocationRequested();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null here.
        fileName = getArguments().getString(ARG_PARAM_FILE_NAME);
        chatId = getArguments().getLong(ARG_PARAM_CHAT_ID);
        rotation = getArguments().getInt(ARG_PARAM_ROTATION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_spotlight_image_preview, container, false);
        outerLayout = (RelativeLayout) rootView.findViewById(R.id.outermost_rl);
        // The outer layout's touches go to onTouch, which always consumes them, so touches on
        // empty space stop there.
        outerLayout.setOnTouchListener(this);
        imageContainer = (FrameLayout) rootView.findViewById(R.id.image_container_fl);
        closeView = (ImageView) rootView.findViewById(R.id.close_iv);
        closeView.setOnClickListener(this);

        bottomPanel = (RelativeLayout) rootView.findViewById(R.id.bottom_panel_rl);
        imageView = (GPUImageView) rootView.findViewById(R.id.gpuimage);
        imageView.setOnClickListener(this);
        stampLayout = (ZoomableRelativeLayout) rootView.findViewById(R.id.stamp_rl);
        stampLayout.setOnClickListener(this);
        defaultReactionView = (ImageView) rootView.findViewById(R.id.default_reaction_iv);
        defaultReactionView.setOnClickListener(this);

        sendButton = (ImageButton) rootView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);

        captionIcon = (ImageButton) rootView.findViewById(R.id.caption_icon);
        captionIcon.setOnClickListener(this);
        captionContainer = (LinearLayout) rootView.findViewById(R.id.caption_container_ll);
        captionText = (MentionsEditText) rootView.findViewById(R.id.caption_text);
        captionText.setQueryTokenReceiver(this);

        captionImage = (ImageView) rootView.findViewById(R.id.caption_image);
        captionName = (TextView) rootView.findViewById(R.id.caption_name);

        captionText.addTextChangedListener(captionWatcher);
        captionText.setOnFocusChangeListener(this);

        locationNameView = (TextView) rootView.findViewById(R.id.location_name_tv);
        locationButton = (ImageButton) rootView.findViewById(R.id.location_icon);
        locationButton.setOnClickListener(this);
        locationCloseView = (ImageView) rootView.findViewById(R.id.location_close_iv);
        locationCloseView.setOnClickListener(this);
        headingBackground = (ImageView) rootView.findViewById(R.id.heading_bg);

        rootLayout = (FrameLayout) rootView.findViewById(R.id._root);


        timerView = (TextView) rootView.findViewById(R.id.timer_tv);
        // The saved timer is formatted as clock text by a TimerAdapter built with the same
        // seconds.
        timerSeconds = AppGlobals.preferences.getInt("spotlight_timer", 7200);

        timerPicker = new TimerAdapter(timerSeconds, "spotlight", null);
        timerView.setText(timerPicker.getClockText(timerSeconds));
        timerView.setOnClickListener(this);

        headingEdit = (EditText) rootView.findViewById(R.id.heading);
        // The initial text size is read from the inflated layout.
        fontSize = headingEdit.getTextSize();
        Log.d(this.getClass().getName(), "Initial mFontSize: " + fontSize);
        headingEdit.addTextChangedListener(headingWatcher);

        // Together with onTouch, the heading's own touches are routed through onHeadingDrag for
        // dragging and pinching.
        headingEdit.setCustomSelectionActionModeCallback(selectionCallback);
        headingEdit.setOnTouchListener(this);
        stampLayout.setOnTouchListener(this);
        imageView.setOnTouchListener(this);
        reactionAnimationLayout = (FrameLayout) rootView.findViewById(R.id.default_reaction_animation_view);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // A new suggestion panel is built and added to the image container on every call, whether
        // or not the one-time setup below runs.
        suggestionPanel = new AutoSuggestLayout(getActivity(), chatId);
        suggestionPanel.setmListener(this);
        imageContainer.addView(suggestionPanel.getView());
        // The one-time setup runs when the reload flag is not set or timerDialog is missing, so a
        // pause or hide followed by re-creation of the view keeps the existing detectors and
        // dialog.
        if (!getArguments().getBoolean(reloadKey) || timerDialog == null) {

            textScaleDetector = new ScaleGestureDetector(getActivity(), textScaleListener);
            locationScaleDetector = new ScaleGestureDetector(getActivity(), locationScaleListener);
            filterTools = new GPUImageFilterTools(getActivity(), filterListener, false);
            // setupBounds must run before any drag, because both drag handlers compare positions
            // against the bounds it sets.
            setupBounds();

            RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams) captionContainer.getLayoutParams());
            if (layoutParams == null) {
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // The caption bar sits bottomOffset pixels above the bottom; captionLayoutListener
            // then keeps the suggestion panel above it.
            layoutParams.bottomMargin = AppGlobals.bottomOffset;
            captionContainer.setLayoutParams(layoutParams);
            if (captionContainer != null) {
                captionContainer.addOnLayoutChangeListener(captionLayoutListener);
            }


            // The caption header shows the current user's profile image and full name.
            Picasso.with(getActivity()).load(AppGlobals.currentUser.getProfileImg()).into(captionImage);
            captionName.setText(AppGlobals.currentUser.getFullName());
            if (caption != null) {
                captionText.setText(caption);
            }
            // Timer choices come back through onApply and onSecondsChanged, since this fragment is
            // the dialog's listener.
            timerDialog = new TimerDialog(getActivity().getResources().getString(R.string.spotlight_for),
                    "", getActivity());
            timerDialog.setListener(this);
            timerDialog.setMode("spotlight");

        }
        // The image file is loaded again on every call, outside the reload check.
        setImageFile(new File(fileName));


    }

    public void requestClose() {
        if (listener != null) {
            listener.onCloseRequested();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement SpotlightListener makes attachment fail with a
        // RuntimeException.
        if (context instanceof SpotlightListener) {
            listener = (SpotlightListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSpotlightImagePreviewFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // The listener is cleared first, so requestClose and later callbacks do nothing once
        // detached.
        listener = null;
        CommonUtils.releaseViewResources(outerLayout, true);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Detaches every listener this fragment set on its views and drops its own listener and
        // detector fields.
        outerLayout.setOnTouchListener(null);
        closeView.setOnClickListener(null);
        imageView.setOnClickListener(null);
        stampLayout.setOnClickListener(null);
        defaultReactionView.setOnClickListener(null);
        sendButton.setOnClickListener(null);
        captionIcon.setOnClickListener(null);
        captionText.setQueryTokenReceiver(null);
        headingEdit.removeTextChangedListener(headingWatcher);
        captionText.removeTextChangedListener(captionWatcher);
        captionText.setOnFocusChangeListener(null);
        locationButton.setOnClickListener(null);
        locationCloseView.setOnClickListener(null);
        timerView.setOnClickListener(null);
        headingEdit.setCustomSelectionActionModeCallback(null);
        headingEdit.setOnTouchListener(null);
        if (captionContainer != null) {
            captionContainer.removeOnLayoutChangeListener(captionLayoutListener);
        }
        if (reactionPicker != null) {
            reactionPicker.setmListener(null);
            reactionPicker = null;
        }
        stampLayout.setOnTouchListener(null);
        imageView.setOnTouchListener(null);
        filterTools.setListener(null);
        captionWatcher = null;
        headingWatcher = null;
        captionLayoutListener = null;
        locationScaleListener = null;
        textScaleDetector = null;
        locationScaleDetector = null;
        textScaleListener = null;
        flingDetector = null;
        selectionCallback = null;
        filterListener = null;
        Log.d(this.getClass().getName(), "onDestroy called!");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The caption bar is hidden and the keyboard closed before the reload flag is set for the
        // next onActivityCreated.
        captionContainer.setVisibility(View.GONE);
        CommonUtils.hideKeyboardForView(getActivity(), headingEdit);
        getArguments().putBoolean(reloadKey, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A place with an id and address makes the stamp be rebuilt when the fragment resumes.
        if (place != null && !TextUtils.isEmpty(place.getGooglePlaceId()) && !TextUtils.isEmpty(place.getAddressWithVicinity())) {
            // showStamp adds one before building, so subtracting one first rebuilds the same
            // template. For example, 2 becomes 1 and then 2 again, and 0 becomes -1 and then (−1 +
            // 1) % 4 = 0.
            stampTemplate--;
            showStamp();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding behaves like onPause; showing again rebuilds the current stamp as onResume does.
        if (hidden) {
            getArguments().putBoolean(reloadKey, true);
            captionContainer.setVisibility(View.GONE);
            CommonUtils.hideKeyboardForView(getActivity(), headingEdit);
        } else {
            if (place != null && !TextUtils.isEmpty(place.getGooglePlaceId()) && !TextUtils.isEmpty(place.getAddressWithVicinity())) {
                stampTemplate--;
                showStamp();
            }
        }
    }


    /**
     * Sizes the overlay root to twice the screen in each direction and shifts it up and left by
     * half a screen, so the drag area covers the bounds. For example, 1080 by 1920 gives a 2160 by
     * 3840 layout with margins -540 and -960.
     */
    private void setupBounds() {
        // Bounds extend half a span beyond each side. For example, screenWidthPx 1080 and
        // displayHeight 1920 give left -540, top -960, right 1620 and bottom 2880. Integer division
        // truncates toward zero, so 1081 gives -540.
        boundLeft = AppGlobals.screenWidthPx * -1 / 2;
        boundTop = AppGlobals.displayHeight * -1 / 2;
        boundRight = AppGlobals.screenWidthPx * 3 / 2;
        boundBottom = AppGlobals.displayHeight * 3 / 2;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (boundRight - boundLeft), (int) (boundBottom - boundTop));
        layoutParams.setMargins((int) boundLeft, (int) boundTop, 0, 0);
        rootLayout.setLayoutParams(layoutParams);
        headingEdit.setMaxWidth(AppGlobals.screenWidthPx);
        headingEdit.setMaxHeight(AppGlobals.displayHeight);
        // Limits lines to what fits in displayHeight. For example, 1920 / 96 px line height gives 20
        // lines.
        headingEdit.setMaxLines(AppGlobals.displayHeight / headingEdit.getLineHeight());

        headingEdit.setVisibility(View.VISIBLE);
    }

    /**
     * A null filter leaves the current filter on the image.
     */
    private void applyFilter(GPUImageFilter filter) {
        if (filter != null) {
            imageView.setFilter(filter);
        }
    }

    /**
     * CENTER_INSIDE is set before the image so the whole image fits inside the view.
     */
    private void setImageFile(File imageFile) {
        imageView.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        imageView.setImage(imageFile);
    }

    /**
     * Returns the path of the written JPEG, or null when composeBitmap returns null or writing
     * throws an IOException.
     */
    private String saveFinalBitmap() {
        String path = null;
        try {
            Bitmap finalBitmap = composeBitmap();
            if (finalBitmap == null) {
                return null;
            }
            // The file name is the current time in milliseconds, so each send writes a new file.
            path = cacheDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
            Log.d(this.getClass().getName(), "Final bitmap saved at path: " + path);
            FileOutputStream out = new FileOutputStream(new File(path));
            // The stream is closed in the finally block even if compress throws.
            try {
                finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            path = null;
        }

        return path;
    }

    /**
     * Builds the image to send: the filtered GPU capture fixes the output size, then the overlay
     * layout is captured, scaled to that size and drawn over it. Any exception is printed. If
     * capture fails the result is null; if a later step fails, the bitmap holds what was drawn so
     * far.
     */
    private Bitmap composeBitmap() {
        Bitmap finalBitmap = null;
        try {
            Bitmap gpuBitmap = imageView.capture();
            bitmapWidth = gpuBitmap.getWidth();
            bitmapHeight = gpuBitmap.getHeight();
            finalBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(finalBitmap);

            // Focus moves off the heading before the capture, so the overlay is captured with the
            // heading unfocused.
            headingEdit.clearFocus();
            rootLayout.requestFocus();
            // An empty heading is made invisible so its hint is not drawn into the overlay.
            if (TextUtils.isEmpty(headingEdit.getText())) {
                headingEdit.setVisibility(View.INVISIBLE);
            }

            // The overlay is stretched to the GPU image size so both drawables share the same
            // bounds.
            Bitmap bitmap = CommonUtils.captureViewBitmap(rootLayout);
            bitmap = BitmapUtils.scaleBitmap(bitmap, bitmapWidth, bitmapHeight);
            Drawable image = new BitmapDrawable(gpuBitmap);
            Drawable overlay = new BitmapDrawable(bitmap);
            image.setBounds(0, 0, bitmapWidth, bitmapHeight);
            overlay.setBounds(0, 0, bitmapWidth, bitmapHeight);
            // Draw order matters: the photo first, then the overlay on top.
            image.draw(canvas);
            overlay.draw(canvas);


        } catch (Exception e) {
            e.printStackTrace();
        }


        return finalBitmap;
    }

    /**
     * Each mention query runs a SuggestionTask at once on the calling thread, which filters the
     * suggestion panel.
     */
    @Override
    public void onQueryStarted(QueryToken query) {
        new SuggestionTask("get_suggestion").execute(query.getQuery());
    }

    @Override
    public void onSuggestionsDismissed() {
        if (suggestionPanel != null) {
            suggestionPanel.hide();
        }
    }

    @Override
    public void onQueryChanged(String s) {

    }

    /**
     * Runs a named task directly on the caller's thread; only the "get_suggestion" name does
     * anything, and it filters the suggestion panel by the query.
     */
    public class SuggestionTask {
        String taskName;

        public SuggestionTask(String taskName) {
            this.taskName = taskName;
        }


        protected Void execute(Object o) {
            switch (taskName) {
                case "get_suggestion":
                    showSuggestions((String) o);
                    break;
            }
            return null;
        }

        private void showSuggestions(String query) {
            suggestionPanel.filterSuggestions(query);
        }
    }

    /**
     * Routes touches by view id. The return value decides whether the view's own handling still
     * runs: short heading touches return false, so a tap still reaches the EditText, and short
     * stamp touches leave the stamp click listener free to run.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed = false;
        switch (v.getId()) {
            case R.id.heading:
                consumed = onHeadingDrag(v, event);
                break;
            case R.id.stamp_rl:
                consumed = onStampDrag(v, event);
                break;
            case R.id.gpuimage:
                // Image touches go to the fling detector, whose result comes from onDown and the
                // fling check.
                consumed = flingDetector.onTouchEvent(event);
                break;
            case R.id.outermost_rl:
                consumed = true;
                break;
        }
        return consumed;
    }

    /**
     * When the caption field loses focus the caption bar is hidden.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        switch (v.getId()) {
            case R.id.caption_text:
                if (!hasFocus) {
                    captionContainer.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Stores the adapter, updates the label and saves the choice under "spotlight_timer".
     */
    @Override
    public void onApply(String forId, TimerAdapter adapter) {
        timerPicker = adapter;
        timerSeconds = adapter.getSelected();
        timerView.setText(timerPicker.getClockText(timerSeconds));
        AppGlobals.preferencesEditor.putInt("spotlight_timer", timerSeconds);
        // commit writes the preference synchronously before onApply returns.
        AppGlobals.preferencesEditor.commit();
    }

    @Override
    public void onCancel(String forId) {

    }

    /**
     * Updates only the field; the label and the saved preference change only in onApply.
     */
    @Override
    public void onSecondsChanged(int seconds) {
        timerSeconds = seconds;
    }

    @Override
    public void onUserSelected(ChatUserData user) {
        insertMention(user);
    }

    private void insertMention(ChatUserData user) {
        captionText.insertMention(user);
    }


    /**
     * Dispatches clicks by view id; the image click only hides the caption bar.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_iv:
                requestClose();
                break;
            case R.id.location_close_iv:
                clearLocation();
                break;

            // A stamp tap moves to the next stamp state unless it ended a pinch, in which case
            // only the justScaled flag is cleared.
            case R.id.stamp_rl:
                if (!justScaled) {
                    cycleStampTemplate();
                }
                justScaled = false;
                break;
            case R.id.location_icon:
                // The location picker opens only when AppGlobals.isOnline is true; otherwise
                // the offline dialog is shown.
                if (AppGlobals.isOnline) {
                    openLocation();
                } else {
                    DialogHelper.showActivityOkayDialog(getActivity(), getActivity().getResources().getString(R.string.offline),
                            "Locations cannot be added while you are offline. Please try once online.",
                            getActivity().getResources().getString(R.string.ok));
                }
                break;
            case R.id.default_reaction_iv:
                showReactionPicker();
                break;
            case R.id.send_button:
                // Java evaluates arguments left to right, so saveFinalBitmap runs and sets
                // bitmapWidth and bitmapHeight before they are read here. Place JSON is null when
                // no place is set, and the saved path is null if composing or writing failed.
                getViewModel().attachPhoto(captionText.getEditableText(), (place == null ? null : place.getJson().toString()), reaction.getText(), saveFinalBitmap(), headingEdit.getText().toString(),
                        bitmapWidth, bitmapHeight,
                        timerSeconds);
                refresh();
                break;
            case R.id.caption_icon:
                showCaption();
                break;
            case R.id.timer_tv:
                // The dialog is seeded with the current seconds each time before it is shown.
                timerDialog.setRemainingSeconds(timerSeconds);
                timerDialog.show();
                break;
            case R.id.gpuimage:
                captionContainer.setVisibility(View.GONE);
                break;


        }

    }

    /**
     * Focus and the keyboard go to the caption field, then the caption bar becomes visible.
     */
    private void showCaption() {
        captionText.requestFocus();
        CommonUtils.showKeyboardForEditText(captionText);
        captionContainer.setVisibility(View.VISIBLE);
    }

    private void openLocation() {
        listener.onLocationRequested();
    }

    /**
     * Stores the place and, when it is non-null, requests its details; the stamp itself is built
     * later by onResume or onHiddenChanged through showStamp.
     */
    public void setPlace(Place place) {
        this.place = place;
        if (place != null) {
            fetchPlaceDetails();
        }
    }


    /**
     * Steps through the states of the current stamp on each tap. It expects the StampView that
     * showStamp added as stampLayout's first child and a non-null place. Templates 0 to 2: the
     * first tap hides a visible vicinity line, the next fills the location line with name and
     * address, and the next builds the next template. Template 3 does the same with the vicinity
     * frame and also shows the bottom image. Any other value builds the next template at once.
     */
    private void cycleStampTemplate() {
        StampView stampView = (StampView) stampLayout.getChildAt(0);
        TextView optionalTV;
        TextView addressHeadingTV;
        String addressHeading = "";
        switch (stampTemplate) {
            case 0:
            case 1:
            case 2:
                optionalTV = (TextView) stampView.findViewById(R.id.vicinity_tv);
                addressHeadingTV = (TextView) stampView.findViewById(R.id.location_tv);

                // A visible vicinity line is hidden first; this tap does nothing more.
                if (optionalTV != null && optionalTV.getVisibility() == View.VISIBLE) {
                    optionalTV.setVisibility(View.GONE);

                } else {
                    if (!locationTextShown) {
                        // The location text is filled only if name or address is present; with
                        // both empty the code falls through to showStamp.
                        if (!(TextUtils.isEmpty(place.getName()) && TextUtils.isEmpty(place.getAddressWithVicinity()))) {
                            if (!TextUtils.isEmpty(place.getName())) {
                                addressHeading += place.getName();

                            }
                            // The address is appended only when it differs from the heading
                            // ignoring case. For example, name "Cafe" and address "Main St" give
                            // "Cafe, Main St", while name and address both "Cafe" give "Cafe".
                            if (!TextUtils.isEmpty(place.getAddressWithVicinity()) && !addressHeading.equalsIgnoreCase(place.getAddressWithVicinity())) {
                                if (!TextUtils.isEmpty(addressHeading)) {
                                    addressHeading += ", ";
                                }
                                addressHeading += place.getAddressWithVicinity();
                            }
                            addressHeadingTV.setText(addressHeading);
                            locationTextShown = true;
                            // This break leaves the switch, so the template does not change on
                            // this tap.
                            break;
                        }
                    }
                    showStamp();
                    locationTextShown = false;
                }
                break;
            case 3:
                FrameLayout optionalFL = (FrameLayout) stampView.findViewById(R.id.vicinity_fl);
                String addressTitle = "";
                ImageView closeIV = (ImageView) stampView.findViewById(R.id.stamp_template_2_bottom_iv);
                addressHeadingTV = (TextView) stampView.findViewById(R.id.location_tv);

                // Hiding the vicinity frame goes with showing the bottom image in this template.
                if (optionalFL != null && optionalFL.getVisibility() == View.VISIBLE) {
                    optionalFL.setVisibility(View.GONE);
                    closeIV.setVisibility(View.VISIBLE);
                } else {
                    if (!locationTextShown) {
                        if (!(TextUtils.isEmpty(place.getName()) && TextUtils.isEmpty(place.getAddressWithVicinity()))) {
                            if (!TextUtils.isEmpty(place.getName())) {
                                addressTitle += place.getName();

                            }
                            if (!TextUtils.isEmpty(place.getAddressWithVicinity()) && !addressTitle.equalsIgnoreCase(place.getAddressWithVicinity())) {
                                if (!TextUtils.isEmpty(addressTitle)) {
                                    addressTitle += ", ";
                                }
                                addressTitle += place.getAddressWithVicinity();
                            }
                            addressHeadingTV.setText(addressTitle);
                            locationTextShown = true;
                            break;
                        }
                    }
                    showStamp();

                    locationTextShown = false;


                }
                break;
            // Only values outside 0 to 3 reach this branch.
            default:
                showStamp();
                locationTextShown = false;
                break;
        }
    }

    /**
     * Rebuilds the stamp only when the fragment is attached and the place has both an id and an
     * address. It also shows the location name and close button, then replaces the stamp with the
     * next template.
     */
    private void showStamp() {
        if (getActivity() != null) {
            // Check existence of address.
            if (place != null && !TextUtils.isEmpty(place.getGooglePlaceId()) && !TextUtils.isEmpty(place.getAddressWithVicinity())) {
                locationNameView.setText(place.getAddressWithVicinity());

                locationNameView.setVisibility(View.VISIBLE);
                locationCloseView.setVisibility(View.VISIBLE);


                // The old stamp is removed so stampLayout holds one child, the one
                // cycleStampTemplate reads at index 0.
                stampLayout.removeAllViews();
                // Template index wraps: 3 becomes 0.
                stampTemplate++;
                stampTemplate = stampTemplate % 4;
                final StampView stampView = new StampView(getActivity(), stampTemplate, place.getName(), place.getAddressWithVicinity());
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stampView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                stampView.setLayoutParams(layoutParams);
                // After the first layout pass, wrap_content is replaced with the measured pixel
                // size, so later layouts keep that size. The listener then removes itself so it
                // runs only once.
                ViewTreeObserver vto = stampView.getViewTreeObserver();
                if (vto.isAlive()) {
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            int width = stampView.getWidth();
                            int height = stampView.getHeight();
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) stampView.getLayoutParams();
                            if (layoutParams == null) {
                                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            }
                            layoutParams.width = width;
                            layoutParams.height = height;
                            stampView.setLayoutParams(layoutParams);

                            stampView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        }
                    });
                }
                stampLayout.addView(stampView);
            }

        }
    }

    /**
     * Hides the location label and close button, removes the stamp and drops the place;
     * stampTemplate keeps its value.
     */
    private void clearLocation() {
        locationNameView.setVisibility(View.GONE);
        locationNameView.setText("");
        stampLayout.removeAllViews();
        locationCloseView.setVisibility(View.GONE);
        place = null;
    }

    /**
     * Requests details for the current place id; the response goes to parsePlaceDetails through
     * createPlaceListener, and any exception while building the request is printed.
     */
    private void fetchPlaceDetails() {
        try {

            RequestQueue queue = VolleyManager.getRequestQueue();

            JSONObject params = new JSONObject();
            // place must be non-null here; setPlace only calls this method after checking that.
            params.put("place_id", place.getGooglePlaceId());

            ApiJsonRequest request = ApiJsonRequest.create(0, "api/v1/search/google-places-details", params,
                    null, createPlaceListener(), null);
            request.setTag("place_details");
            queue.add(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> createPlaceListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    parsePlaceDetails(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Expects a response of the form success, data, google_place_detail, then an object keyed by
     * the current place id, and replaces place with a Place built from it. If place was cleared
     * before the response arrived, the response is ignored.
     */
    private void parsePlaceDetails(JSONObject response) {
        try {
            if (response.getBoolean("success")) {
                JSONObject data = response.getJSONObject("data");
                JSONObject placeJson = data.getJSONObject("google_place_detail");
                // The lookup uses the place id current when the response arrives.
                if (place != null) {
                    placeJson = placeJson.getJSONObject(place.getGooglePlaceId());
                    if (placeJson != null) {
                        place = new Place(placeJson);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles the heading's touches: two pointers resize the text through textScaleDetector, and
     * one pointer drags it by its margins within the bounds. A short touch lifts the heading for
     * editing instead.
     */
    private boolean onHeadingDrag(View v, MotionEvent event) {
        boolean consumed = true;
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        // Any event with exactly two pointers goes to the scale detector and counts as consumed.
        if (event.getPointerCount() == 2) {
            textScaleDetector.onTouchEvent(event);
        } else {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // The grab offset and starting point are recorded, and the scaling flag and move
                // count are reset for the new gesture.
                case MotionEvent.ACTION_DOWN:
                    FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) v
                            .getLayoutParams();
                    dragOffsetX = X - lParams.leftMargin;
                    dragOffsetY = Y - lParams.topMargin;
                    lastRawX = X;
                    lastRawY = Y;
                    isScaling = false;
                    touchMoveCount = 0;
                    break;
                // Fewer than 10 accepted moves count as a tap: the keyboard is opened for
                // captionText and the heading is lifted into edit position.
                case MotionEvent.ACTION_UP:
                    if (touchMoveCount < 10) {
                        CommonUtils.showKeyboardForEditText(captionText);
                        moveHeadingUp();
                    }

                    break;
                // After a pinch, moves stay ignored until the next ACTION_DOWN.
                case MotionEvent.ACTION_MOVE:
                    if (isScaling) {
                        return false;
                    }
                    float viewLeft = CommonUtils.getAbsoluteLeft(v);
                    float viewTop = CommonUtils.getAbsoluteTop(v);
                    float viewRight = viewLeft + (v.getRight() - v.getLeft());
                    float viewBottom = viewTop + (v.getBottom() - v.getTop());
                    // Each axis is checked against the view's absolute edges, and movement toward
                    // an edge already past its bound is refused. For example, with boundLeft -540
                    // and viewLeft -560, dragging left keeps the old left margin, while dragging
                    // right is still applied.
                    boolean canGoLeft = viewLeft > boundLeft;
                    boolean canGoTop = viewTop > boundTop;
                    boolean canGoRight = viewRight < boundRight;
                    boolean canGoBottom = viewBottom < boundBottom;
                    boolean goingLeft = X < lastRawX;
                    boolean goingAbove = Y < lastRawY;
                    boolean goingRight = X > lastRawX;
                    boolean goingBelow = Y > lastRawY;
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v
                            .getLayoutParams();
                    int newLeftMargin = layoutParams.leftMargin;
                    int newTopMargin = layoutParams.topMargin;
                    // Horizontal and vertical are decided separately, so a diagonal drag blocked
                    // on one axis still moves along the other.
                    if (goingLeft && !canGoLeft) {
                        Log.d(this.getClass().getName(), "Trying to go left, can't go left!");
                    } else if (goingRight && !canGoRight) {
                        Log.d(this.getClass().getName(), "Trying to go right, can't go right!");
                    } else {
                        newLeftMargin = X - dragOffsetX;
                    }
                    if (goingAbove && !canGoTop) {
                        Log.d(this.getClass().getName(), "Trying to go above, can't go above!");
                    } else if (goingBelow && !canGoBottom) {
                        Log.d(this.getClass().getName(), "Trying to go below, can't go below!");

                    } else {
                        newTopMargin = Y - dragOffsetY;
                    }
                    // A move is applied only if both margins stay under half the bound span. With
                    // screenWidthPx 1080, the span is 2160, so leftMargin must stay within
                    // -1080..1080. Rejected moves don't update lastRaw, so direction is judged
                    // from the last accepted point.
                    if (Math.abs(newLeftMargin) < (boundRight - boundLeft) / 2 && Math.abs(newTopMargin) < (boundBottom - boundTop) / 2) {
                        layoutParams.leftMargin = newLeftMargin;
                        layoutParams.topMargin = newTopMargin;
                        v.setLayoutParams(layoutParams);
                        touchMoveCount++;
                        lastRawX = X;
                        lastRawY = Y;
                    }
                    break;
            }

            rootLayout.invalidate();
            // Events count as consumed only after more than 10 accepted moves, so short touches
            // still reach the EditText's own handling.
            consumed = touchMoveCount > 10;
        }
        return consumed;
    }

    /**
     * Same drag rules as onHeadingDrag, applied to the stamp layout. Two pointers zoom the stamp
     * through locationScaleDetector and stop the drag, and a tap is left to the click listener
     * instead of opening the keyboard.
     */
    private boolean onStampDrag(View v, MotionEvent event) {
        boolean consumed = true;
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        // A pinch clears the drag flag, so the fingers left after a pinch do not move the stamp
        // until a new ACTION_DOWN.
        if (event.getPointerCount() == 2) {
            locationScaleDetector.onTouchEvent(event);
            isStampDragging = false;
        } else {

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) v
                            .getLayoutParams();
                    dragOffsetX = X - lParams.leftMargin;
                    dragOffsetY = Y - lParams.topMargin;
                    lastRawX = X;
                    lastRawY = Y;
                    isStampDragging = true;
                    touchMoveCount = 0;
                    break;
                // Lifting one of several pointers also ends the drag.
                case MotionEvent.ACTION_POINTER_UP:
                    isStampDragging = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Returning false lets the stamp's other touch handling see moves that are not
                    // part of a drag.
                    if (!isStampDragging) {
                        return false;
                    }
                    float viewLeft = CommonUtils.getAbsoluteLeft(v);
                    float viewTop = CommonUtils.getAbsoluteTop(v);
                    float viewRight = viewLeft + (v.getRight() - v.getLeft());
                    float viewBottom = viewTop + (v.getBottom() - v.getTop());
                    boolean canGoLeft = viewLeft > boundLeft;
                    boolean canGoTop = viewTop > boundTop;
                    boolean canGoRight = viewRight < boundRight;
                    boolean canGoBottom = viewBottom < boundBottom;
                    boolean goingLeft = X < lastRawX;
                    boolean goingAbove = Y < lastRawY;
                    boolean goingRight = X > lastRawX;
                    boolean goingBelow = Y > lastRawY;
                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) v
                            .getLayoutParams();
                    int newLeftMargin = layoutParams.leftMargin;
                    int newTopMargin = layoutParams.topMargin;
                    if (goingLeft && !canGoLeft) {
                        Log.d(this.getClass().getName(), "Trying to go left, can't go left!");
                    } else if (goingRight && !canGoRight) {
                        Log.d(this.getClass().getName(), "Trying to go right, can't go right!");
                    } else {
                        newLeftMargin = X - dragOffsetX;
                    }
                    if (goingAbove && !canGoTop) {
                        Log.d(this.getClass().getName(), "Trying to go above, can't go above!");
                    } else if (goingBelow && !canGoBottom) {
                        Log.d(this.getClass().getName(), "Trying to go below, can't go below!");

                    } else {
                        newTopMargin = Y - dragOffsetY;
                    }
                    if (Math.abs(newLeftMargin) < (boundRight - boundLeft) / 2 && Math.abs(newTopMargin) < (boundBottom - boundTop) / 2) {
                        layoutParams.leftMargin = newLeftMargin;
                        layoutParams.topMargin = newTopMargin;
                        v.setLayoutParams(layoutParams);
                        touchMoveCount++;
                        lastRawX = X;
                        lastRawY = Y;
                    }
                    break;
            }

            rootLayout.invalidate();
            // Consumed only after more than 10 accepted moves, so a short touch is left for the
            // stamp click that cycles templates.
            consumed = touchMoveCount > 10;
        }
        return consumed;
    }

    /**
     * Handles back one layer at a time and returns true when it handled it. It returns false when
     * the heading was in edit mode, after putting it back, or when nothing was open, so the caller
     * can go on with its own back handling. The caption icon is refreshed first in every case.
     */
    public boolean handleBack() {
        if (TextUtils.isEmpty(captionText.getText())) {
            captionIcon.setImageDrawable(AppGlobals.appContext.getResources().getDrawable(R.drawable.add_caption_icon));
        } else {
            captionIcon.setImageDrawable(AppGlobals.appContext.getResources().getDrawable(R.drawable.added_caption_icon));

        }
        // The reaction picker comes first: it is closed with no emoji chosen.
        if (reactionPickerOpen) {
            onBackPressed();
            reactionPickerOpen = false;
        } else {
            if (suggestionPanel.isShowing()) {
                suggestionPanel.hide();
            } else if (headingEdit.hasFocus()) {
                restoreHeading();
                headingBackground.setVisibility(View.GONE);
                return false;
            } else if (captionContainer.getVisibility() == View.VISIBLE) {
                suggestionPanel.hide();
                captionContainer.setVisibility(View.GONE);
                CommonUtils.hideKeyboardForView(getActivity(), captionText);
            } else {
                return false;
            }
        }
        return true;

    }

    /**
     * Saves the heading's margins for restoreHeading, moves it to the left edge above the keyboard
     * and gives it focus.
     */
    private void moveHeadingUp() {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) headingEdit.getLayoutParams();
        savedLeftMargin = layoutParams.leftMargin;
        savedTopMargin = layoutParams.topMargin;

        // Lifts the heading above the keyboard. For example, displayHeight 1920, bottomOffset 100 and
        // height 120 give 1920/2 - 100 - 120 = 740. The old margins are saved for restoreHeading.
        layoutParams.topMargin = AppGlobals.displayHeight / 2 - AppGlobals.bottomOffset - headingEdit.getMeasuredHeight();
        layoutParams.leftMargin = 0;
        headingEdit.setLayoutParams(layoutParams);
        headingEdit.requestFocus();


    }

    /**
     * Puts back the margins saved by the last moveHeadingUp.
     */
    private void restoreHeading() {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) headingEdit.getLayoutParams();
        layoutParams.leftMargin = savedLeftMargin;
        layoutParams.topMargin = savedTopMargin;

        headingEdit.setLayoutParams(layoutParams);


    }


    /**
     * Builds a new picker on each call, slides it in over the outer layout and sets the flag that
     * makes handleBack close it.
     */
    private void showReactionPicker() {
        reactionPicker = new EmojiPickerView(getActivity(), "Select Primary Reaction");
        reactionPicker.setmListener(this);
        reactionPicker.initViews();
        animateInView(reactionPicker);
        reactionPickerOpen = true;
        CommonUtils.hideKeyboardForView(getActivity(), headingEdit);
    }

    /**
     * Adds the view to the outer layout and slides it in from the bottom.
     */
    public void animateInView(final View layout) {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
        // fillAfter keeps the view at the animation's end position once the animation finishes.
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        outerLayout.addView(layout);
        layout.startAnimation(animation);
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
     * Slides the layout down by 5.2 times its own height over 400 ms and takes it out of the outer
     * layout. setDefaultReaction(emoji) is registered for the end of the animation, and a null
     * emoji leaves the reaction unchanged.
     */
    public void animateOutView(final View layout, final Emoji emoji) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 5.2f);
        animation.setDuration(400);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        layout.startAnimation(animation);
        outerLayout.removeView(layout);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                setDefaultReaction(emoji);
            }
        });
    }

    /**
     * Back on the picker closes it without choosing an emoji.
     */
    @Override
    public void onBackPressed() {
        animateOutView(((View) reactionPicker), null);

    }

    /**
     * A picked emoji closes the picker and becomes the reaction through animateOutView.
     */
    @Override
    public void onEmojiPicked(Emoji emoji, long user_id, long show_notification) {
        animateOutView(reactionPicker, emoji);
    }

    /**
     * Stores the emoji as the reaction, sizes the reaction view to a dp_30 square at bottom
     * centre, shows the emoji scaled to that size and starts floating copies from the view's
     * position.
     */
    @Override
    public void setDefaultReaction(Emoji emoji) {
        if (emoji != null) {
            reaction = emoji;
            // The dimension is converted to pixels and used for both the view size and the bitmap
            // size.
            int diameter = (int) AppGlobals.appContext.getResources().getDimension(R.dimen.dp_30);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(diameter, diameter);
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER;
            defaultReactionView.setLayoutParams(lp);
            Bitmap sourceBitmap = BitmapFactory.decodeResource(getResources(), emoji.getResId());
            defaultReactionView.setImageBitmap(BitmapUtils.scaleBitmap(sourceBitmap, diameter, diameter));
            int reactionX = CommonUtils.getAbsoluteLeft(defaultReactionView);
            int reactionY = CommonUtils.getAbsoluteTop(defaultReactionView);
            // Floating icons start one diameter left of the view's absolute left edge. For
            // example, a 90 px diameter and a left edge of 495 give a start x of 405.
            FloatingIconsAnimator animator = new FloatingIconsAnimator(emoji.getResId(), getActivity(), reactionAnimationLayout, reactionX - diameter, reactionY);
            animator.launchIcons();
        }
    }

    /**
     * Zooms the stamp layout step by step during a pinch around the focus point fixed at the start
     * of the gesture.
     */
    private class LocationScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        float spanAtStart;
        float focusX;
        float focusY;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each step zooms by the ratio of this span to the previous one, and the current span
            // is then stored. For example, spans 200, 220 and 242 give two steps of 1.1 each, 1.21
            // in total.
            float scaleFactor = detector.getCurrentSpan() / spanAtStart;
            stampLayout.zoomBy(scaleFactor, focusX, focusY);
            spanAtStart = detector.getCurrentSpan();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            spanAtStart = detector.getCurrentSpan();
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();

            return true;
        }

        /**
         * At the end of a pinch the layout animates back within its scale limits, and justScaled
         * stops the following click from changing the template.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            stampLayout.animateToScaleBounds();
            justScaled = true;
        }


    }

    /**
     * Resizes the heading text by the pinch factor and sets isScaling so heading drags stop until
     * the next ACTION_DOWN.
     */
    public class TextScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            isScaling = true;
            float textSize = headingEdit.getTextSize();
            Log.d("TextSizeStart", String.valueOf(textSize));
            float factor = detector.getScaleFactor();
            Log.d("Factor", String.valueOf(factor));
            float newSize = textSize * factor;
            Log.d("TextSize", String.valueOf(newSize));
            // The new size is clamped to minTextSize and maxTextSize. For example, with limits 90
            // and 300, 280 × 1.2 = 336 becomes 300, and 100 × 0.8 = 80 becomes 90.
            newSize = Math.max(Math.min(newSize, maxTextSize), minTextSize);

            // Pixel units match getTextSize and the pixel limits, so no sp conversion is applied.
            headingEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);

            Log.d("TextSizeEnd", String.valueOf(headingEdit.getTextSize()));
            return true;
        }

    }

}
