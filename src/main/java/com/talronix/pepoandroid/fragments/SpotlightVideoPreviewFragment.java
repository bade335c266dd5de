/*
 * Previews a recorded video on a GPUImage-backed GLSurfaceView and lets the user decorate it
 * before sending it as a spotlight. The user can swipe between filters, drag and pinch-resize a
 * heading text and a location stamp, write a caption with mentions, pick a default reaction and
 * set an expiry timer. onCreate reads the arguments, onCreateView binds views and listeners, and
 * onActivityCreated builds the player, GPUImage, detectors and filter tools on first load only.
 * The "reloading" argument, set on pause or hide, blocks that setup on later loads. To send, the
 * overlay is captured to a PNG and composited onto a thumbnail, taken either from the
 * background-extracted frame or from a GPUImage frame capture reported through the save callbacks.
 * The two drag listeners share one set of offset, bound and move-count fields.
 */
package com.talronix.pepoandroid.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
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
import com.talronix.pepoandroid.helpers.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.util.Rotation;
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

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotlightVideoPreviewFragment extends SpotlightFragment implements View.OnClickListener,
        View.OnFocusChangeListener, View.OnTouchListener, AutoSuggestLayout.UserSelectListener, EmojiPickerView.EmojiSelectionListener,
        TimerDialog.TimerListener, GPUImage.SaveListener,MentionQueryCallback {

    /**
     * Host activity, set in onAttach and cleared in onDetach; it handles close and location-picker
     * requests.
     */
    private PreviewInteractionListener listener;
    private View rootView;
    /**
     * Read from the "mChatId" argument and passed to AutoSuggestLayout so that mention suggestions
     * come from this chat.
     */
    private long chatId;
    /**
     * Path of the video, read from the "fileName" argument. It is the media player's data source,
     * the thumbnail source, the metadata source and the file that is posted.
     */
    private String filePath;
    private FrameLayout imageContainer;
    private ImageButton sendButton;
    private ImageView closeView;
    private RelativeLayout rootLayout;
    private LinearLayout captionContainer;
    private MentionsEditText captionText;
    private ImageButton captionButton;
    private String captionString;
    private TextView captionName;
    private ImageView captionImage;
    private ImageView headingBg;
    private EmojiPickerView reactionDialog;
    private ImageView reactionView;
    private FrameLayout reactionAnimationView;
    private ImageButton locationIcon;
    private ZoomableRelativeLayout stampLayout;
    private TextView locationNameView;
    private ImageView locationCloseView;
    /**
     * Location chosen through setLocation. It is replaced by the details response and set to null
     * by clearLocation.
     */
    private Place place;
    RelativeLayout bottomPanel;
    private GLSurfaceView surfaceView;
    private MediaPlayer mediaPlayer;
    private GPUImage gpuImage;
    private GPUImageFilterTools filterTools;
    /**
     * Rotation in degrees from the arguments. It is applied to GPUImage, swaps width and height in
     * saveOverlayBitmap at 90 or 270, and is sent in the post metadata.
     */
    private int videoRotation;
    private AutoSuggestLayout chatInputView;
    /**
     * Frame that holds the heading and the stamp. setupCaptionBounds makes it larger than the
     * screen, and its captured bitmap becomes the overlay image.
     */
    FrameLayout overlayLayout;
    private TextView timerView;
    /**
     * Built when the instance is constructed, so each fragment writes its thumbnail to its own
     * timestamped file in the cache directory.
     */
    String thumbnailFileName = "thumb_" + System.currentTimeMillis() + ".jpg";
    /**
     * Set from the extracted frame in SaveVideoThumbnail and overwritten by saveCompositeImage
     * from the decoded thumbnail; both values are passed to attachVideoWithThumbnail.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Distance from the touch point to the view's margins at ACTION_DOWN. During a move, rawX -
     * dragOffsetX keeps the grabbed point under the finger.
     */
    private int dragOffsetX;
    private int dragOffsetY;
    /**
     * Counts accepted moves in the current gesture. Below 10 the heading treats ACTION_UP as a
     * tap, and above 10 the listeners consume events as a drag.
     */
    private int moveCount = 0;
    private boolean stampDragActive = false;
    /**
     * Stay -1 until setupCaptionBounds sets them to the overlay's edges in screen coordinates. For
     * example, a 1080-wide screen gives minX -540 and maxX 1620.
     */
    private float minX = -1;
    private float minY = -1;
    private float maxX = -1;
    private float maxY = -1;
    /**
     * Set by TextScaleListener during a pinch. It rejects heading moves until the next ACTION_DOWN
     * clears it, so the leftover finger does not drag the text.
     */
    private boolean isScaling;
    private File cacheDir;
    private File videoCacheDir;
    EditText headingEdit;
    /**
     * Heading margins saved by moveCaptionUp before it lifts the text for editing;
     * restoreCaptionPosition puts them back on back press.
     */
    private int savedLeftMargin;
    private int savedTopMargin;
    /**
     * Set on the main thread once background frame extraction has produced a bitmap. It decides
     * whether send composites right away or asks GPUImage to capture a frame first.
     */
    private boolean thumbnailSaved;
    /**
     * Last accepted raw touch position. Comparing the new position with it gives the direction of
     * motion used to block moves past a bound.
     */
    private int lastRawX;
    private int lastRawY;
    private TimerAdapter timerAdapter;
    /**
     * Expiry in seconds. The default is 7200 when no preference is saved, and the value is
     * persisted in onPause and onApply.
     */
    private int spotlightTimer;
    private TimerDialog sharedActionHelper;
    /**
     * Stamp template index. showLocationStamp increments it mod 4 before building a stamp, and
     * onResume and onHiddenChanged decrement it first so the same template is rebuilt.
     */
    private int locationState = 0;
    /**
     * Whether the stamp's location text currently shows the "city, country" string written by
     * toggleLocationLabel.
     */
    private boolean locationShown;
    /**
     * Reaction sent with the post until setDefaultReaction replaces it.
     */
    private Emoji selectedReaction = new Emoji("❤️", R.drawable.emoji_2764);
    /**
     * Cache path built in onCreateView. SaveVideoThumbnail writes a JPEG frame here, and
     * saveCompositeImage later writes the composite over the same path.
     */
    private String thumbnailPath;
    /**
     * Result of saveOverlayBitmap on the latest send, or null when the capture failed.
     */
    private String overlayImagePath;
    /**
     * True while the emoji picker overlay is shown, so handleBack dismisses the picker first.
     */
    private boolean reactionPending;

    /**
     * Pixel bounds for pinch-scaling the heading text. They are read once at class initialisation
     * through AppGlobals.application, which must already be set when the class loads.
     */
    private final static int minTextSize = (int) AppGlobals.application.getResources().getDimension(R.dimen.sp_30);
    private final static int maxTextSize = (int) AppGlobals.application.getResources().getDimension(R.dimen.sp_100);

    /**
     * Set when a stamp pinch ends so that the click arriving at the end of the pinch does not
     * toggle the label; the next stamp click clears it.
     */
    private boolean skipNextTap;

    /**
     * Moves, taps and pinch-resizes the heading. A two-finger event goes to the text scale
     * detector, and ACTION_DOWN records offsets. ACTION_UP with fewer than 10 moves opens the
     * keyboard and lifts the caption, and ACTION_MOVE drags within bounds.
     */
    private View.OnTouchListener headingTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();

            int numPointers = event.getPointerCount();
            // Any event with exactly two pointers is consumed here and never reaches the drag
            // logic.
            if (numPointers == 2) {
                textScaleDetector.onTouchEvent(event);
                return true;
            }

            // Masking removes the pointer index so multi-touch action codes still match these
            // cases.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN: {

                    // The heading's parent is a FrameLayout, so its position is held in leftMargin
                    // and topMargin.
                    FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                    dragOffsetX = rawX - lParams.leftMargin;
                    dragOffsetY = rawY - lParams.topMargin;
                    lastRawX = rawX;
                    lastRawY = rawY;
                    isScaling = false;
                    moveCount = 0;
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // A gesture with fewer than 10 accepted moves counts as a tap and enters edit
                    // mode. A gesture with exactly 10 counts as neither a tap nor a drag.
                    if(moveCount < 10) {
                        CommonUtils.showKeyboardForEditText(captionText);
                        moveCaptionUp();
                    }

                    break;
                }

                case MotionEvent.ACTION_MOVE: {

                    if(isScaling) // Return if pinch to zoom is still in progress
                        return false;

                    // Absolute screen position of the view's edges, compared against the overlay
                    // bounds below.
                    int leftMost = CommonUtils.getAbsoluteLeft(view);
                    int topMost = CommonUtils.getAbsoluteTop(view);

                    int width = view.getRight() - view.getLeft();
                    int height = view.getBottom() - view.getTop();

                    int rightMost = leftMost + width;
                    int bottomMost = topMost + height;

                    // Each flag is true while that edge is still strictly inside the bounds.
                    boolean canGoLeft = leftMost > minX;
                    boolean canGoAbove = topMost > minY;

                    boolean canGoRight = rightMost < maxX;
                    boolean canGoBelow = bottomMost < maxY;

                    // Direction comes from the last accepted position. A move is blocked only
                    // toward an edge that has reached its bound, so moving back away from it still
                    // works.
                    boolean onLeftSide = rawX < lastRawX;
                    boolean onTopSide = rawY < lastRawY;

                    boolean onRightSide = rawX > lastRawX;
                    boolean onBottomSide = rawY > lastRawY;

                    FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) view.getLayoutParams();
                    int newX = parameters.leftMargin;
                    int newY = parameters.topMargin;

                    // Example: with leftMost at -540 and minX at -540, a move to the left keeps
                    // the old x and a move to the right is applied. The y axis is decided on its
                    // own.
                    if(onLeftSide && !canGoLeft) {
                        Log.d(this.getClass().getName(), "Trying to go left, can't go left!");
                    } else if(onRightSide && !canGoRight) {
                        Log.d(this.getClass().getName(), "Trying to go right, can't go right!");
                    } else {
                        newX = rawX - dragOffsetX;
                    }

                    if(onTopSide && !canGoAbove) {
                        Log.d(this.getClass().getName(), "Trying to go above, can't go above!");
                    } else if (onBottomSide && !canGoBelow) {
                        Log.d(this.getClass().getName(), "Trying to go below, can't go below!");
                    } else {
                        newY = rawY - dragOffsetY;
                    }

                    // The new margins must stay within half the bound span. On a 1080-wide screen,
                    // bWidth is 2160, so the check is |newX| < 1080.
                    float bWidth = maxX - minX;
                    float bHeight = maxY - minY;

                    // If either axis fails, the whole move is dropped and lastRawX and lastRawY
                    // stay put, so the next event is measured from the last accepted point.
                    if(Math.abs(newX) < (bWidth / 2) && Math.abs(newY) < (bHeight / 2)) {
                        parameters.leftMargin = newX;
                        parameters.topMargin = newY;
                        view.setLayoutParams(parameters);
                        moveCount += 1;
                        lastRawX = rawX;
                        lastRawY = rawY;
                    }
                    break;
                }
            }

            // Redraws the overlay so the moved child appears at once.
            overlayLayout.invalidate();

            // Short gestures return false so the EditText's own handling, such as cursor
            // placement, still runs; long drags are consumed.
            return moveCount > 10;
        }
    };

    /**
     * Drags and pinch-zooms the location stamp. It works like the heading listener but routes
     * pinches to stampScaleDetector and has no ACTION_UP tap handling. Short gestures return false
     * so the stamp's click listener can toggle the label.
     */
    private View.OnTouchListener stampTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int rawX = (int) event.getRawX();
            int rawY = (int) event.getRawY();

            int numPointers = event.getPointerCount();
            if (numPointers == 2) {
                stampScaleDetector.onTouchEvent(event);
                // Ending the drag on any two-finger event stops the remaining finger from jumping
                // the stamp once the pinch is over.
                stampDragActive = false;
                return true;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {

                case MotionEvent.ACTION_DOWN: {

                    FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) view.getLayoutParams();
                    dragOffsetX = rawX - lParams.leftMargin;
                    dragOffsetY = rawY - lParams.topMargin;
                    lastRawX = rawX;
                    lastRawY = rawY;
                    stampDragActive = true;
                    moveCount = 0;
                    break;
                }

                // A second finger lifting also ends the drag until a fresh ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP:
                    stampDragActive = false;
                    break;

                case MotionEvent.ACTION_MOVE: {

                    if(!stampDragActive) // Only activate on pointer down
                        return false;

                    // Uses the same bound and direction checks as the heading listener.
                    int leftMost = CommonUtils.getAbsoluteLeft(view);
                    int topMost = CommonUtils.getAbsoluteTop(view);

                    int width = view.getRight() - view.getLeft();
                    int height = view.getBottom() - view.getTop();

                    int rightMost = leftMost + width;
                    int bottomMost = topMost + height;

                    boolean canGoLeft = leftMost > minX;
                    boolean canGoAbove = topMost > minY;

                    boolean canGoRight = rightMost < maxX;
                    boolean canGoBelow = bottomMost < maxY;

                    boolean onLeftSide = rawX < lastRawX;
                    boolean onTopSide = rawY < lastRawY;

                    boolean onRightSide = rawX > lastRawX;
                    boolean onBottomSide = rawY > lastRawY;

                    FrameLayout.LayoutParams parameters = (FrameLayout.LayoutParams) view.getLayoutParams();
                    int newX = parameters.leftMargin;
                    int newY = parameters.topMargin;

                    if(onLeftSide && !canGoLeft) {
                        Log.d(this.getClass().getName(), "Trying to go left, can't go left!");
                    } else if(onRightSide && !canGoRight) {
                        Log.d(this.getClass().getName(), "Trying to go right, can't go right!");
                    } else {
                        newX = rawX - dragOffsetX;
                    }

                    if(onTopSide && !canGoAbove) {
                        Log.d(this.getClass().getName(), "Trying to go above, can't go above!");
                    } else if (onBottomSide && !canGoBelow) {
                        Log.d(this.getClass().getName(), "Trying to go below, can't go below!");
                    } else {
                        newY = rawY - dragOffsetY;
                    }

                    float bWidth = maxX - minX;
                    float bHeight = maxY - minY;

                    // Uses the same half-span limit as the heading. A rejected move does not count
                    // toward moveCount.
                    if(Math.abs(newX) < (bWidth / 2) && Math.abs(newY) < (bHeight / 2)) {
                        parameters.leftMargin = newX;
                        parameters.topMargin = newY;
                        view.setLayoutParams(parameters);
                        moveCount += 1;
                        lastRawX = rawX;
                        lastRawY = rawY;
                    }
                    break;
                }
            }

            overlayLayout.invalidate();

            // Returns false for taps so onClick runs for stamp_rl.
            return moveCount > 10;
        }
    };

    /**
     * Keeps captionString in step with the caption field and switches the caption button icon
     * between its empty and filled states.
     */
    private TextWatcher captionWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A null Editable is treated as an empty caption.
            if(editable != null) {
                captionString = editable.toString();
            } else {
                captionString = "";
            }

            if(TextUtils.isEmpty(captionString)) {
                captionButton.setImageDrawable(AppGlobals.application.getResources().getDrawable(R.drawable.add_caption_icon));
            } else {
                captionButton.setImageDrawable(AppGlobals.application.getResources().getDrawable(R.drawable.added_caption_icon));
            }
        }
    };

    /**
     * Shows the hint only while the heading is blank after trimming, and reverts any edit that
     * reaches the heading's maximum line count.
     */
    private TextWatcher headingWatcher = new TextWatcher() {
        private String previousText;
        private int previousCursor = 0;

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            String headingText = headingEdit.getText().toString().trim();

            // Whitespace-only text counts as empty, so the "tap to type" hint comes back.
            if(!TextUtils.isEmpty(headingText))
                headingEdit.setHint("");
            else
                headingEdit.setHint(R.string.tap_to_type);
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The text and the start of the change are saved before each edit, ready for a revert
            // in afterTextChanged.
            previousText = charSequence.toString();
            previousCursor = i;
        }

        @Override
        public void afterTextChanged(Editable editable) {

            // The line limit comes from setupCaptionBounds (screen height divided by line height).
            // Reaching it, not only going past it, restores the previous text and places the
            // cursor at the old change start.
            if (headingEdit.getLineCount() >= headingEdit.getMaxLines()) {
                headingEdit.setText(previousText);
                headingEdit.setSelection(previousCursor);
            }
            return;
        }
    };

    /**
     * Detects gestures on the surface view, which receive events through onTouch. Any touch-down
     * closes the keyboard, suggestions and caption bar, and horizontal flings switch filters.
     */
    private GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            CommonUtils.hideKeyboardForView(getActivity(), captionText);
            chatInputView.hide();
            captionContainer.setVisibility(View.GONE);
            // Returning true keeps the detector tracking the gesture so that onFling can fire.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            Log.i(this.getClass().getName(), "onFling has been called!");
            // A fling counts only if vertical drift is at most 250 px, horizontal travel is over
            // 120 px and horizontal speed is over 200 px/s.
            final int SWIPE_MIN_DISTANCE = 120;
            final int SWIPE_MAX_OFF_PATH = 250;
            final int SWIPE_THRESHOLD_VELOCITY = 200;
            try {
                // Example: a swipe from (600, 500) to (400, 540) at -900 px/s has 40 px drift and
                // 200 px travel to the left, so nextFilter is called.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.i(this.getClass().getName(), "Right to Left");
                    // The filter tools report the new filter through filterChangeListener, which
                    // applies it to GPUImage.
                    filterTools.nextFilter();
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                        && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    Log.i(this.getClass().getName(), "Left to Right");
                    filterTools.previousFilter();
                }

            } catch (Exception e) {
                // Exceptions are logged so that a failed filter switch does not break touch
                // handling.
                e.printStackTrace();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    });

    /**
     * Passes each filter chosen by the filter tools to applyFilter.
     */
    private GPUImageFilterTools.FilterChangeListener filterChangeListener = new GPUImageFilterTools.FilterChangeListener() {
        @Override
        public void onFilterChanged(GPUImageFilter filter) {
            applyFilter(filter);
        }
    };

    /**
     * onCreateActionMode returns false, so the text selection action bar never opens for the
     * heading.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {

        }
    };

    /**
     * Listener objects are created with the fragment. Their detectors are created in
     * onActivityCreated on first load only.
     */
    private ScaleListener stampScaleListener = new ScaleListener();

    private ScaleGestureDetector stampScaleDetector;
    private ScaleGestureDetector textScaleDetector;
    private ScaleGestureDetector.OnScaleGestureListener textScaleListener = new TextScaleListener();

    /**
     * Each time the caption bar is laid out, the suggestion list gets a bottom margin of keyboard
     * height plus bar height, so it sits just above the bar. With an 800 px keyboard and a 120 px
     * bar, the margin is 920.
     */
    private View.OnLayoutChangeListener layoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int i4, int i5, int i6, int i7) {

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            params.bottomMargin = AppGlobals.keyboardHeight + (bottom - top);

            if(chatInputView != null)
                chatInputView.setOuterLayoutParams(params);
        }
    };

    /**
     * Packs the launch values into the argument bundle under the keys onCreate reads.
     */
    public static SpotlightVideoPreviewFragment newInstance(String filePath, int rotation, String mName, long mChatId,
                                                            String source) {
        SpotlightVideoPreviewFragment fragment = new SpotlightVideoPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("fileName", filePath);
        bundle.putString("mName", mName);
        bundle.putLong("mChatId", mChatId);
        bundle.putInt("videoRotation", rotation);
        bundle.putString("source", source);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments nothing is read, and cacheDir stays null, although onCreateView needs
        // it to build thumbnailPath.
        if(getArguments() != null) {

            filePath = getArguments().getString("fileName");
            // Set to false so that the first onActivityCreated runs the full setup.
            getArguments().putBoolean("reloading", false);
            chatId = getArguments().getLong("mChatId");

            videoRotation = getArguments().getInt("videoRotation");

            // Both cache directories are resolved through the application context.
            cacheDir = FileUtils.getCacheDir(AppGlobals.application, "cache");
            videoCacheDir = FileUtils.getCacheDir(AppGlobals.application, "video-cache");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Binds views and wires listeners. The surface view is bound later, in onActivityCreated.
        rootView = inflater.inflate(R.layout.fragment_spotlight_video_preview, container, false);
        rootLayout = (RelativeLayout) rootView.findViewById(R.id.outermost_rl);
        rootLayout.setOnTouchListener(this);
        imageContainer = (FrameLayout) rootView.findViewById(R.id.image_container_fl);
        closeView = (ImageView) rootView.findViewById(R.id.close_iv);
        closeView.setOnClickListener(this);
        bottomPanel = (RelativeLayout) rootView.findViewById(R.id.bottom_panel_rl);
        locationIcon = (ImageButton) rootView.findViewById(R.id.location_icon);
        locationIcon.setOnClickListener(this);

        sendButton = (ImageButton) rootView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);
        // The thumbnail path is fixed here and reused by the extractor, the composite writer and
        // the post.
        thumbnailPath = cacheDir.getAbsolutePath() + File.separator + thumbnailFileName;

        stampLayout = (ZoomableRelativeLayout) rootView.findViewById(R.id.stamp_rl);
        stampLayout.setOnClickListener(this);

        reactionView = (ImageView) rootView.findViewById(R.id.default_reaction_iv);
        reactionView.setOnClickListener(this);

        sendButton = (ImageButton) rootView.findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);

        captionButton = (ImageButton) rootView.findViewById(R.id.caption_icon);
        captionButton.setOnClickListener(this);

        captionContainer = (LinearLayout) rootView.findViewById(R.id.caption_container_ll);

        captionText = (MentionsEditText) rootView.findViewById(R.id.caption_text);
        captionText.setQueryTokenReceiver(this);

        captionImage = (ImageView) rootView.findViewById(R.id.caption_image);

        captionName = (TextView) rootView.findViewById(R.id.caption_name);

        captionText.addTextChangedListener(captionWatcher);
        captionText.setOnFocusChangeListener(this);

        locationNameView = (TextView) rootView.findViewById(R.id.location_name_tv);

        locationIcon = (ImageButton) rootView.findViewById(R.id.location_icon);
        locationIcon.setOnClickListener(this);

        locationCloseView = (ImageView) rootView.findViewById(R.id.location_close_iv);
        locationCloseView.setOnClickListener(this);

        headingBg = (ImageView) rootView.findViewById(R.id.heading_bg);

        overlayLayout = (FrameLayout) rootView.findViewById(R.id._root);

        headingEdit = (EditText) rootView.findViewById(R.id.heading);

        timerView = (TextView) rootView.findViewById(R.id.timer_tv);
        // The last timer choice is restored from preferences, defaulting to 7200 seconds.
        spotlightTimer = AppGlobals.preferences.getInt("spotlight_timer", 7200);
        timerAdapter = new TimerAdapter(spotlightTimer, "spotlight", null);
        timerView.setText(timerAdapter.getClockText(spotlightTimer));
        timerView.setOnClickListener(this);

        headingEdit.addTextChangedListener(headingWatcher);
        // Suppresses the selection action bar and installs drag handling on the heading.
        headingEdit.setCustomSelectionActionModeCallback(actionModeCallback);
        headingEdit.setOnTouchListener(headingTouchListener);

        stampLayout.setOnTouchListener(stampTouchListener);

        reactionAnimationView = (FrameLayout) rootView.findViewById(R.id.default_reaction_animation_view);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The suggestion view is built and added on every onActivityCreated, including reloads.
        chatInputView = new AutoSuggestLayout(getActivity(),chatId);
        chatInputView.setmListener(this);
        imageContainer.addView(chatInputView.getView());

        // The setup below runs only while "reloading" is false. It starts background thumbnail
        // extraction, which later sets thumbnailSaved, and builds detectors, filter tools, the
        // player and the timer dialog. Any exception skips the rest and is only logged.
        try {
            // If the activity is being reloaded, don't perform onCreate operations again!
            if (!getArguments().getBoolean("reloading")) {

                (new SaveVideoThumbnail(filePath, thumbnailPath)).executeOnExecutor(AppGlobals.taskExecutor);

                textScaleDetector = new ScaleGestureDetector(getActivity(), textScaleListener);
                stampScaleDetector = new ScaleGestureDetector(getActivity(), stampScaleListener);
                filterTools = new GPUImageFilterTools(getActivity(), filterChangeListener, true);

                // Sizes the overlay and the heading limits before the caption layout below is
                // computed.
                setupCaptionBounds();

                // Position the caption container at the bottom
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) captionContainer.getLayoutParams();

                // A new layout is created only when the bar has no params yet; the margin is then
                // applied either way.
                if(params == null)
                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                // Lifts the caption bar by AppGlobals.keyboardHeight. layoutChangeListener places
                // the suggestion list relative to this same offset.
                params.bottomMargin = AppGlobals.keyboardHeight;
                captionContainer.setLayoutParams(params);

                // The suggestion list starts at the same bottom offset as the caption bar, until
                // layoutChangeListener adds the bar's height.
                FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
                params2.bottomMargin = AppGlobals.keyboardHeight; // matches bottom of text view parent (captionContainer)
                chatInputView.setOuterLayoutParams(params2);

                // From here on, layoutChangeListener keeps the suggestion offset in step with the
                // caption bar's height.
                if (captionContainer != null) {
                    captionContainer.addOnLayoutChangeListener(layoutChangeListener);
                }

                // The caption bar shows the current user's avatar and name.
                Picasso.with(getActivity()).load(AppGlobals.currentUser.getProfileImg()).into(captionImage);
                captionName.setText(AppGlobals.currentUser.getFullName());

                // If caption string is already set, display in caption text view
                if (captionString != null)
                    captionText.setText(captionString);

                // Set up GLSurfaceView which will contain the pixels from MediaPlayer
                surfaceView = (GLSurfaceView) rootView.findViewById(R.id.surfaceView);
                // GPUImage takes the player and renders its output through the GL surface, using
                // CENTER_INSIDE scaling and the recorded rotation. This fragment is the save
                // listener for frame captures.
                mediaPlayer = new MediaPlayer();
                gpuImage = new GPUImage(getActivity(), mediaPlayer);
                gpuImage.setGLSurfaceView(surfaceView);
                gpuImage.setSaveListener(this);
                gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE); // Keep the original aspect ratio without cropping
                gpuImage.setRotation(Rotation.fromInt(videoRotation), false, false);

                // Set data source for captured video
                mediaPlayer.setDataSource(filePath);

                // setupCaptionBounds runs again after the player is set up.
                setupCaptionBounds();

                // The timer dialog is built once and reused on each timer tap. Its results come
                // back through onApply, onCancel and onSecondsChanged.
                sharedActionHelper = new TimerDialog(getActivity().getResources().getString(R.string.spotlight_for), "", getActivity());
                sharedActionHelper.setListener(this);
                sharedActionHelper.setMode("spotlight");

                // Surface touches go to onTouch, which feeds the gesture detector.
                surfaceView.setOnTouchListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses playback, hides the caption bar and keyboard, and saves the timer. It then marks the
     * arguments as reloading so a recreated view skips first-time setup and onResume restarts
     * playback.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(mediaPlayer != null)
            mediaPlayer.pause();

        captionContainer.setVisibility(View.GONE);
        CommonUtils.hideKeyboardForView(getActivity(), headingEdit);
        AppGlobals.preferencesEditor.putInt("spotlight_timer", spotlightTimer);
        AppGlobals.preferencesEditor.commit();

        // Once the activity has been paused, set this flag to reload
        getArguments().putBoolean("reloading", true);
    }

    /**
     * Rebuilds the location stamp when a complete place is set. Decrementing first makes
     * showLocationStamp's increment land on the same template: a state of 2 becomes 1, then 2
     * again.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(place != null && !TextUtils.isEmpty(place.getGooglePlaceId())
                && !TextUtils.isEmpty(place.getName())) {
            locationState -= 1;
            showLocationStamp();
        }

        // Playback restarts only after a pause or hide has set "reloading"; the first resume does
        // not start it here.
        if(mediaPlayer != null && getArguments().getBoolean("reloading")) {
            mediaPlayer.start();
        }
    }

    /**
     * When hidden, marks the arguments as reloading and closes the caption bar and keyboard. When
     * shown again, it rebuilds the stamp on the same template, as onResume does, but does not
     * restart playback.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if(hidden) {
            getArguments().putBoolean("reloading", true);
            captionContainer.setVisibility(View.GONE);
            CommonUtils.hideKeyboardForView(getActivity(), headingEdit);
        } else if(place != null && !TextUtils.isEmpty(place.getGooglePlaceId())
                && !TextUtils.isEmpty(place.getName())) {
            locationState -= 1;
            showLocationStamp();
        }
    }

    /**
     * Detaches every listener, releases the media player and drops references to listeners,
     * detectors and views before calling super.
     */
    @Override
    public void onDestroy() {

        rootLayout.setOnTouchListener(null);
        closeView.setOnClickListener(null);
        surfaceView.setOnTouchListener(null);
        surfaceView.setOnClickListener(null);
        stampLayout.setOnClickListener(null);
        reactionView.setOnClickListener(null);
        sendButton.setOnClickListener(null);
        captionButton.setOnClickListener(null);
        captionText.setQueryTokenReceiver(null);
        headingEdit.removeTextChangedListener(headingWatcher);
        captionText.removeTextChangedListener(captionWatcher);
        captionText.setOnFocusChangeListener(null);
        locationIcon.setOnClickListener(null);
        locationCloseView.setOnClickListener(null);
        timerView.setOnClickListener(null);
        headingEdit.setCustomSelectionActionModeCallback(null);
        headingEdit.setOnTouchListener(null);

        if(captionContainer != null) {
            captionContainer.removeOnLayoutChangeListener(layoutChangeListener);
        }

        reactionDialog = null;

        stampLayout.setOnTouchListener(null);
        filterTools.setListener(null);

        if (gpuImage != null) {
            gpuImage.setSaveListener(null);
            gpuImage = null;
        }

        // The player is released and set to null so that setVideoPlaying and onPause skip it
        // afterwards.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        captionWatcher = null;
        headingWatcher = null;
        layoutChangeListener = null;
        stampScaleListener = null;
        stampScaleDetector = null;
        textScaleListener = null;
        gestureDetector = null;
        textScaleDetector = null;
        actionModeCallback = null;
        filterChangeListener = null;
        headingTouchListener = null;
        stampTouchListener = null;
        rootView = null;

        Log.d(getClass().getName(), "onDestroy called!");

        super.onDestroy();
    }

    /**
     * Adds the chosen user as a mention in the caption.
     */
    private void insertMention(ChatUserData userData)
    {
        captionText.insertMention(userData);
    }

    /**
     * Asks the host to close the preview; does nothing if the fragment is detached.
     */
    public void requestClose() {
        if(listener != null) {
            listener.onCloseRequested3();
        }
    }

    /**
     * The host must implement PreviewInteractionListener; otherwise attaching throws a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PreviewInteractionListener) {
            listener = (PreviewInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSpotlightVideoPreviewFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference, removes the layout listener and asks CommonUtils to release the
     * root layout's view resources.
     */
    @Override
    public void onDetach() {
        listener = null;

        captionContainer.removeOnLayoutChangeListener(layoutChangeListener);
        CommonUtils.releaseViewResources(rootLayout, true);

        super.onDetach();
    }

    /**
     * Makes the overlay twice the screen size and shifts it half a screen up and left, so content
     * can move half a screen past each edge. On a 1080x1920 screen the overlay is 2160x3840 at
     * margins (-540, -960), and the bounds become x -540 to 1620 and y -960 to 2880.
     */
    private void setupCaptionBounds() {
        minX = AppGlobals.screenWidth * -1 / 2;
        minY = AppGlobals.screenHeight * -1 / 2;
        maxX = AppGlobals.screenWidth * 3 / 2;
        maxY = AppGlobals.screenHeight * 3 / 2;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (maxX - minX), (int) (maxY - minY));
        params.setMargins((int) minX, (int) minY, 0, 0);
        overlayLayout.setLayoutParams(params);

        headingEdit.setMaxWidth(AppGlobals.screenWidth);
        headingEdit.setMaxHeight(AppGlobals.screenHeight);
        // Integer division. For example, 1920 / 60 px per line gives 32 lines.
        headingEdit.setMaxLines(AppGlobals.screenHeight / headingEdit.getLineHeight());
        headingEdit.setVisibility(View.VISIBLE);
    }

    /**
     * A null filter leaves the current one in place.
     */
    private void applyFilter(GPUImageFilter filter) {
        if(filter != null) {
            gpuImage.setFilter(filter);
        }
    }

    /**
     * Captures the overlay, crops it to the surface view's size, scales it to the video's display
     * size and writes a PNG named by timestamp into the cache. Returns the path, or null when any
     * step throws.
     */
    private String saveOverlayBitmap() {
        String overlayImagePath = null;
        try {
            // Hide the heading view when it is empty so only elements like the stamp are captured
            if(TextUtils.isEmpty(headingEdit.getText())) {
                headingEdit.setVisibility(View.GONE);
            }

            // Clear focus from edit text so the cursor is not visible in captured image
            headingEdit.clearFocus();
            overlayLayout.requestFocus();

            // These locals shadow the fields, so the fields stay unchanged here.
            HashMap<Integer, Object> metadata = CommonUtils.getVideoMetadata(filePath);
            int videoWidth = Integer.valueOf((String) metadata.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int videoHeight = Integer.valueOf((String) metadata.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            // For 90 or 270 degrees the sides swap. For example, a 1920x1080 recording becomes
            // 1080x1920, so the overlay matches the upright frame.
            if (videoRotation == 90 || videoRotation == 270) {
                int temp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = temp;
            }

            // Create cropped-in image of captured view for preferred size/aspect ratio
            Bitmap scaledOverlayBitmap = CommonUtils.captureViewBitmap(overlayLayout);
            // The overlay bitmap is cut down to the surface view's dimensions with
            // CommonUtils.cropCenter.
            Bitmap toCropBitmap = CommonUtils.cropCenter(scaledOverlayBitmap, surfaceView.getWidth(), surfaceView.getHeight());
            // Scaled without filtering to the video's pixel size, so the composite can lay it over
            // the frame edge to edge.
            Bitmap overlayCaptured = Bitmap.createScaledBitmap(toCropBitmap, videoWidth, videoHeight, false);

            overlayImagePath = cacheDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".png";
            Log.d(this.getClass().getName(), "Overlay bitmap saved at path: " + overlayImagePath);

            FileOutputStream overlayStream = new FileOutputStream(new File(overlayImagePath));
            try {
                overlayCaptured.compress(Bitmap.CompressFormat.PNG, 100, overlayStream);
            } finally {
                overlayStream.close();
            }

        } catch(Exception e) {
            e.printStackTrace();
            overlayImagePath = null;
        }

        return overlayImagePath;
    }

    /**
     * Decodes the given frame at full size and stores its size in videoWidth and videoHeight. It
     * draws the frame and then the overlay, stretched to the same bounds, so the overlay lies on
     * top. The result is written as a PNG to the thumbnailPath field, not to the argument path.
     */
    private void saveCompositeImage(String filePath) {
        try {
            // Any exception, for example when the overlay path is null, is logged, and no
            // composite is written; the callers still send.
            Bitmap thumbnail = BitmapUtils.decodeFileWithSample(filePath, 1);
            videoWidth = thumbnail.getWidth();
            videoHeight = thumbnail.getHeight();

            Drawable thumbDrawable = new BitmapDrawable(thumbnail);

            Bitmap progressBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(progressBitmap);
            Bitmap imgBitmap = BitmapUtils.decodeFileWithSample(overlayImagePath, 1);
            Drawable overlayDrawable = new BitmapDrawable(imgBitmap);
            thumbDrawable.setBounds(0, 0, videoWidth, videoHeight);
            overlayDrawable.setBounds(0, 0, videoWidth, videoHeight);
            thumbDrawable.draw(canvas);
            overlayDrawable.draw(canvas);

            FileOutputStream compositeStream = new FileOutputStream(thumbnailPath);
            try {
                progressBitmap.compress(Bitmap.CompressFormat.PNG, 100, compositeStream);
            } finally {
                compositeStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each mention query filters suggestions right away on the calling thread.
     */
    @Override
    public void onQueryStarted(QueryToken queryToken) {
        new SuggestionTask("get_suggestion").runTask(queryToken.getQuery());
    }

    /**
     * Hides the suggestion list when the mention field dismisses suggestions.
     */
    @Override
    public void onSuggestionsDismissed() {
        if(chatInputView != null) {
            chatInputView.hide();
        }
    }

    @Override
    public void onQueryChanged(String queryString) {

    }

    /**
     * GPUImage save callback after captureFrame: the captured frame becomes the composite base,
     * and the post is sent.
     */
    @Override
    public void onUriSaved(Uri videoUri) {
        saveCompositeImage(videoUri.getPath());
        sendSpotlight(videoUri.getPath());
    }

    /**
     * Same as onUriSaved, for captures reported as a file path.
     */
    @Override
    public void onPathSaved(String thumbnailPath) {
        saveCompositeImage(thumbnailPath);
        sendSpotlight(thumbnailPath);
    }

    /**
     * Posts the spotlight and then calls refresh.
     */
    private void sendSpotlight(String thumbnailPath) {
        sendPost();
        refresh();
    }

    /**
     * Builds the metadata (duration, rotation, filter name, overlay path) and hands caption, place
     * JSON, reaction, file, thumbnail, heading, size and timer to the view model. Exceptions are
     * only logged.
     */
    private void sendPost() {
        try {
            JSONObject metaData = new JSONObject();
            metaData.put("video_duration", CommonUtils.getVideoDurationSeconds(filePath));
            metaData.put("videoRotation", videoRotation);
            metaData.put("filter", filterTools.getFilterName());
            // The overlay is sent only when there is heading text or a stamp. Otherwise the value
            // is null, and org.json's put removes the key.
            metaData.put("overlay_image_path", TextUtils.isEmpty(headingEdit.getText()) && stampLayout.getChildCount() < 1 ? null : overlayImagePath);
            getViewModel().attachVideoWithThumbnail(captionText.getEditableText(), place != null ? place.getJson().toString() : null,
                    selectedReaction.getText(), filePath, metaData, thumbnailPath,
                    headingEdit.getText().toString(), videoWidth, videoHeight, spotlightTimer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the caption bar when the caption field loses focus.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Hide the caption container once the caption loses focus
        switch(view.getId()) {
            case R.id.caption_text:
                if(!hasFocus) {
                    captionContainer.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Only surface view events reach the gesture detector; touches on the root layout return
     * false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean consume = false;
        switch(view.getId()) {
            case R.id.surfaceView:
                consume = gestureDetector.onTouchEvent(motionEvent);
                break;
        }

        return consume;
    }

    /**
     * Applies the dialog's selection and persists it at once.
     */
    @Override
    public void onApply(String mode, TimerAdapter mAdapter) {
        timerAdapter = mAdapter;
        spotlightTimer = timerAdapter.getSelected();
        timerView.setText(timerAdapter.getClockText(spotlightTimer));
        AppGlobals.preferencesEditor.putInt("spotlight_timer", spotlightTimer);
        AppGlobals.preferencesEditor.commit();

    }

    @Override
    public void onCancel(String mode) {

    }

    /**
     * Live updates from the dialog change the timer in memory only; onPause persists it.
     */
    @Override
    public void onSecondsChanged(int seconds) {
        spotlightTimer = seconds;
    }

    @Override
    public void onUserSelected(ChatUserData userData)
    {
        insertMention(userData);
    }


    /**
     * Extracts one video frame on a background executor and writes it as a JPEG to the thumbnail
     * path. On the main thread, success sets thumbnailSaved, which decides the send path.
     */
    private class SaveVideoThumbnail extends AsyncTask {

        private String videoPath = null;
        private String outputPath = null;

        public SaveVideoThumbnail(String videoPath, String thumbnailPath) {
            this.videoPath = videoPath;
            this.outputPath = thumbnailPath;
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            return extractThumbnail(params);
        }

        /**
         * Returns the frame, or null when either path is null or extraction throws.
         */
        protected Bitmap extractThumbnail(Object... params) {
            Bitmap bitmap = null;
            try {
                if(videoPath != null && outputPath != null) {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(videoPath);
                        // The time is in microseconds, so this asks for the frame near 0.1 s. If
                        // no frame comes back, getWidth throws, the result stays null and
                        // thumbnailSaved stays false.
                        bitmap = retriever.getFrameAtTime(100000);
                    } finally {
                        retriever.release();
                    }
                    // These fields are written from the background thread.
                    videoWidth = bitmap.getWidth();
                    videoHeight = bitmap.getHeight();

                    File outputFile = new File(outputPath);
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                    bos.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Object bitmap) {
            onThumbnailSaved((Bitmap) bitmap);
        }

        /**
         * Runs on the main thread from onPostExecute.
         */
        protected void onThumbnailSaved(Bitmap thumbnail) {
            if(thumbnail != null)
                thumbnailSaved = true;
        }
    }

    /**
     * Starts playback only if the player is not already playing. Passing false always pauses;
     * nothing happens after release.
     */
    public void setVideoPlaying(boolean play) {
        if(mediaPlayer != null) {
            if(play && !mediaPlayer.isPlaying())
                mediaPlayer.start();
            else if(!play)
                mediaPlayer.pause();
        }
    }

    /**
     * Routes clicks by view id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.send_button:
                // The overlay is captured first so that both send paths composite the current
                // heading and stamp.
                overlayImagePath = saveOverlayBitmap();

                // With a thumbnail ready, the composite and send happen now. Otherwise GPUImage
                // captures a frame, and sending goes on in onUriSaved or onPathSaved.
                if (thumbnailSaved) {
                    saveCompositeImage(thumbnailPath);
                    sendSpotlight(thumbnailPath);
                }
                else
                    gpuImage.captureFrame();
                break;

            case R.id.surfaceView:

                // Tap behind the caption text view hides the keyboard and the caption container
                CommonUtils.hideKeyboardForView(getActivity(), captionText);
                captionContainer.setVisibility(View.GONE);
                break;

            case R.id.close_iv:
                requestClose();
                break;

            case R.id.stamp_rl:
                // A click arriving at the end of a pinch is swallowed once.
                if(!skipNextTap)
                    toggleLocationLabel();

                skipNextTap = false;
                break;

            case R.id.timer_tv:
                // Opens the dialog preset to the current timer.
                sharedActionHelper.setRemainingSeconds(spotlightTimer);
                sharedActionHelper.show();
                break;

            case R.id.default_reaction_iv:
                // Playback pauses while the picker is open; removeOverlayView resumes it.
                setVideoPlaying(false);
                showReactionPicker();
                break;

            case R.id.caption_icon:
                showCaptionInput();
                break;

            case R.id.location_icon:
                // Picking a location requires a socket connection; offline, a dialog explains why
                // it cannot be added.
                if(AppGlobals.isSocketConnected) {
                    openLocationPicker();
                } else {
                    DialogHelper.showActivityOkayDialog(getActivity(),
                        getActivity().getResources().getString(R.string.offline),
                        "Locations cannot be added while you are offline. Please try once online.",
                        getActivity().getResources().getString(R.string.ok));
                }
                break;

            case R.id.location_close_iv:
                clearLocation();
                break;
        }
    }

    /**
     * Focuses the caption field, opens the keyboard and shows the caption bar.
     */
    private void showCaptionInput() {
        captionText.requestFocus();
        CommonUtils.showKeyboardForEditText(captionText);
        captionContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The host opens the picker and returns the choice through setLocation.
     */
    private void openLocationPicker() {
        listener.onVideoLocationRequested();
    }

    /**
     * Stores the place and requests its details. The stamp is not drawn here; onResume or
     * onHiddenChanged(false) draws it.
     */
    public void setLocation(Place place) {
        this.place = place;

        if(this.place != null)
            fetchPlaceDetails();
    }

    /**
     * Queues a place-details request tagged "place_details"; handlePlaceDetails receives the
     * response.
     */
    private void fetchPlaceDetails() {
        try {
            RequestQueue mRequestQueue = VolleyManager.getRequestQueue();
            JSONObject params = new JSONObject();
            params.put("place_id", place.getGooglePlaceId());
            ApiJsonRequest req = ApiJsonRequest.create(0,
                    "api/v1/search/google-places-details", params, null, createPlaceDetailsListener(), null);
            req.setTag("place_details");
            mRequestQueue.add(req);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the details handler so that any exception thrown in the callback is logged.
     */
    private Response.Listener<JSONObject> createPlaceDetailsListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    handlePlaceDetails(response);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Expects success, data.google_place_detail and an object keyed by the place's id. The current
     * place is replaced by one built from that object, while the stamp already on screen is left
     * as is.
     */
    private void handlePlaceDetails(JSONObject response) {
        try {
            if(response.getBoolean("success")) {
                JSONObject data = response.getJSONObject("data");
                JSONObject detailsObject = data.getJSONObject("google_place_detail");
                // If the location was cleared before the response arrived, the response is
                // ignored.
                if(place != null) {
                    JSONObject placeDetailObject = detailsObject.getJSONObject(place.getGooglePlaceId());
                    if(placeDetailObject != null) {
                        Place changedPlace = new Place(placeDetailObject);
                        place = changedPlace;
                    }
                }
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cycles the stamp text on each tap. The first tap hides the vicinity, the second writes
     * "city, country" into the location text, and the third rebuilds the stamp on the next
     * template. Template 3 keeps its vicinity in a container with a bottom image, and templates 0
     * to 2 in a text view.
     */
    private void toggleLocationLabel() {
        StampView stampView = (StampView) stampLayout.getChildAt(0);
        switch(locationState) {

            case 3:

                // Gets the stamp views and toggles their visibility
                FrameLayout vicinityContainer = (FrameLayout) stampView.findViewById(R.id.vicinity_fl);
                // Hiding the vicinity container shows the template's bottom image in its place.
                ImageView bottomImage = (ImageView) stampView.findViewById(R.id.stamp_template_2_bottom_iv);
                TextView locationTextView = (TextView) stampView.findViewById(R.id.location_tv);

                if(vicinityContainer != null && vicinityContainer.getVisibility() == View.VISIBLE) {
                    vicinityContainer.setVisibility(View.GONE);
                    bottomImage.setVisibility(View.VISIBLE);
                } else {
                    // Runs only if the location string is not already shown and the place has a
                    // city or a country.
                    if(!locationShown && !(TextUtils.isEmpty(place.getCity()) && TextUtils.isEmpty(place.getCountry()))) {
                        String location = "";
                        if(!TextUtils.isEmpty(place.getCity())) {
                            location += place.getCity();
                        }

                        // The country is added only when it differs from the city, ignoring case.
                        // For example, "Lyon" and "France" give "Lyon, France", and a city and
                        // country that are both "Monaco" give "Monaco".
                        if (!TextUtils.isEmpty(place.getCountry()) && !location.equalsIgnoreCase(place.getCountry())) {
                            if (!TextUtils.isEmpty(location)) {
                                location += ", ";
                            }

                            location += place.getCountry();
                        }

                        locationTextView.setText(location);
                        locationShown = true;
                    } else {
                        // This tap rebuilds the stamp, which advances the template and restores
                        // the vicinity.
                        showLocationStamp();
                        locationShown = false;
                    }
                }

                break;

            case 0:
            case 1:
            case 2:
                // Templates 0 to 2 hide only the vicinity text view.
                TextView textViewVicinity = (TextView) stampView.findViewById(R.id.vicinity_tv);
                TextView textViewLocation = (TextView) stampView.findViewById(R.id.location_tv);
                if(textViewVicinity != null && textViewVicinity.getVisibility() == View.VISIBLE) {
                    textViewVicinity.setVisibility(View.GONE);
                } else {
                    if(!locationShown && !(TextUtils.isEmpty(place.getCity()) && TextUtils.isEmpty(place.getCountry()))) {
                        String location = "";
                        if(!TextUtils.isEmpty(place.getCity())) {
                            location += place.getCity();
                        }

                        if (!TextUtils.isEmpty(place.getCountry()) && !location.equalsIgnoreCase(place.getCountry())) {
                            if (!TextUtils.isEmpty(location)) {
                                location += ", ";
                            }

                            location += place.getCountry();
                        }

                        textViewLocation.setText(location);
                        locationShown = true;
                    } else {
                        showLocationStamp();
                        locationShown = false;
                    }
                }
                break;

            default:
                // Any other state value rebuilds the stamp.
                showLocationStamp();
                locationShown = false;
                break;
        }
    }

    /**
     * Needs a place with an id and a name, and an attached activity. It shows the name label and
     * close button and replaces the stamp with a new StampView on the next template.
     */
    private void showLocationStamp() {
        if(place != null && !TextUtils.isEmpty(place.getGooglePlaceId()) && !TextUtils.isEmpty(place.getName())
                && getActivity() != null) {
            locationNameView.setText(place.getName());
            locationNameView.setVisibility(View.VISIBLE);
            locationCloseView.setVisibility(View.VISIBLE);
            stampLayout.removeAllViews();

            // Cycles 0 → 1 → 2 → 3 → 0. A state of -1 left by onResume with state 0 becomes 0.
            locationState = ++locationState % 4;

            final StampView stampView = new StampView(getActivity(), locationState, place.getName(), place.getVicinity());
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stampView.getLayoutParams();
            if(params == null)
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            stampView.setLayoutParams(params);

            // Fix the stamp to its measured size after the first layout pass
            ViewTreeObserver observer = stampView.getViewTreeObserver();
            // After the first layout, the listener sets the stamp's wrap-content size to its
            // measured pixel size and then removes itself, so it runs once.
            if(observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int layoutWidth = stampView.getWidth();
                        int layoutHeight = stampView.getHeight();

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stampView.getLayoutParams();
                        if (params == null)
                            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                        params.width = layoutWidth;
                        params.height = layoutHeight;
                        stampView.setLayoutParams(params);

                        stampView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }

            stampLayout.addView(stampView);
        }
    }

    /**
     * Removes the label, stamp and close button and forgets the place. locationState is kept, so
     * the next place continues the template cycle.
     */
    private void clearLocation() {
        locationNameView.setVisibility(View.GONE);
        locationNameView.setText("");
        stampLayout.removeAllViews();
        locationCloseView.setVisibility(View.GONE);
        place = null;
    }

    /**
     * Closes the topmost layer: the picker, then suggestions, then heading edit, then the caption
     * bar. Returns false when the heading was being edited or nothing was open, so the caller's
     * own back handling also runs.
     */
    public boolean handleBack() {
        boolean handled = true;

        // Update the caption button to reflect whether a caption has been typed
        if(TextUtils.isEmpty(captionText.getText())) {
            // The icon is refreshed from the caption field, as captionWatcher does.
            captionButton.setImageDrawable(AppGlobals.application.getResources().getDrawable(R.drawable.add_caption_icon));
        } else {
            captionButton.setImageDrawable(AppGlobals.application.getResources().getDrawable(R.drawable.added_caption_icon));
        }

        if(reactionPending) {
            onBackPressed();
            reactionPending = false;
        } else if(chatInputView.isShowing()) {
            chatInputView.hide();
        } else if(headingEdit.hasFocus()) {
            // Leaving heading edit puts the text back where it was dragged before the tap lifted
            // it.
            restoreCaptionPosition();
            headingBg.setVisibility(View.GONE);
            handled = false;
        } else if(captionContainer.getVisibility() == View.VISIBLE) {
            captionContainer.setVisibility(View.GONE);
            CommonUtils.hideKeyboardForView(getActivity(), captionText);
        } else {
            handled = false;
        }

        return handled;
    }

    /**
     * Saves the current margins, then lifts the heading for typing. Example: a 1920 px screen, 800
     * px keyboard and 100 px heading give topMargin 960 - 800 - 100 = 60, with leftMargin 0.
     */
    private void moveCaptionUp() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headingEdit.getLayoutParams();
        savedLeftMargin = params.leftMargin;
        savedTopMargin = params.topMargin;
        params.topMargin = (AppGlobals.screenHeight / 2) - AppGlobals.keyboardHeight - headingEdit.getMeasuredHeight();
        params.leftMargin = 0;
        headingEdit.setLayoutParams(params);
        headingEdit.requestFocus();
    }

    private void restoreCaptionPosition() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) headingEdit.getLayoutParams();
        params.leftMargin = savedLeftMargin;
        params.topMargin = savedTopMargin;
        headingEdit.setLayoutParams(params);
    }

    /**
     * Builds the emoji picker, slides it in over the root layout and marks it pending so back
     * closes it.
     */
    private void showReactionPicker() {
        reactionDialog = new EmojiPickerView(getActivity(), "Select Primary Reaction");
        reactionDialog.setmListener(this);
        reactionDialog.initViews();

        addOverlayView(reactionDialog);

        reactionPending = true;

        CommonUtils.hideKeyboardForView(getActivity(), headingEdit);
    }

    /**
     * Adds the view to the root layout and slides it in from the bottom. fillAfter keeps the view
     * at the animation's end position.
     */
    public void addOverlayView(final View myView) {

        Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
        slideUp.setFillAfter(true);
        slideUp.setFillEnabled(true);

        rootLayout.addView(myView);
        myView.startAnimation(slideUp);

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
     * Slides the picker down by 5.2 times its own height over 400 ms, removes it and resumes
     * playback. The chosen emoji is applied when the animation ends; a null emoji, as from back,
     * changes nothing.
     */
    public void removeOverlayView(final View parentView, final Emoji emoji) {
        final Animation go = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 5.2f);
        go.setDuration(400);
        go.setFillAfter(true);
        go.setFillEnabled(true);

        parentView.startAnimation(go);

        rootLayout.removeView(parentView);
        
        go.setAnimationListener(new Animation.AnimationListener() {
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

        // We have showed the picker, play the video if not playing
        setVideoPlaying(true);
    }

    /**
     * Back from the picker dismisses it without choosing.
     */
    @Override
    public void onBackPressed() {
        removeOverlayView(reactionDialog, null);
    }

    /**
     * The picked emoji is applied once the picker's exit animation ends.
     */
    @Override
    public void onEmojiPicked(Emoji emoji, long pepoId, long chatId) {
        removeOverlayView(reactionDialog, emoji);
    }

    /**
     * Sets the chosen reaction, resizes the reaction icon to a dp_30 square at bottom centre and
     * shows the emoji there. It then launches floating copies from one icon width left of the
     * icon's screen position.
     */
    @Override
    public void setDefaultReaction(Emoji emoji) {
        if(emoji != null) {
            selectedReaction = emoji;
            int width = (int) AppGlobals.application.getResources().getDimension(R.dimen.dp_30);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, width);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            reactionView.setLayoutParams(params);

            Bitmap mBitmap = BitmapFactory.decodeResource(getResources(), emoji.getResId());
            reactionView.setImageBitmap(BitmapUtils.compressAndDecodePng(mBitmap, width, width));

            int xPosition = CommonUtils.getAbsoluteLeft(reactionView);
            int yPosition = CommonUtils.getAbsoluteTop(reactionView);

            FloatingIconsAnimator mAnimator = new FloatingIconsAnimator(emoji.getResId(), getActivity(), reactionAnimationView,
                    xPosition - width, yPosition);
            mAnimator.launchIcons();
        }
    }

    /**
     * Pinch-zooms the stamp layout step by step. Each event zooms by the ratio of the current span
     * to the previous one, around the focus point fixed at the start. Example: spans 200 → 220 →
     * 242 zoom by 1.1 twice, 1.21 in total.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        float span;
        float focusX;
        float focusY;

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            span = detector.getCurrentSpan();
            focusX = detector.getFocusX();
            focusY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            stampLayout.zoomBy(detector.getCurrentSpan() / span, focusX, focusY);
            span = detector.getCurrentSpan();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // When the pinch ends, the layout animates back within its scale limits, and the next
            // stamp tap is skipped.
            stampLayout.animateToScaleBounds();
            skipNextTap = true;
        }
    }

    /**
     * Scales the heading's pixel text size by each pinch factor, clamped between minTextSize and
     * maxTextSize. It also sets isScaling so drags stop until the next touch-down.
     */
    public class TextScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale;

            isScaling = true;
            float size = headingEdit.getTextSize();

            Log.d("TextSizeStart", String.valueOf(size));

            // Example: 60 px with factor 1.2 gives 72 px. A result above maxTextSize is held at
            // maxTextSize, and one below minTextSize at minTextSize.
            float factor = detector.getScaleFactor();

            Log.d("Factor", String.valueOf(factor));

            // Floating point for more control over text change
            float newSize = size * factor;

            Log.d("TextSize", String.valueOf(newSize));

            //Apply min and max text size
            scale = Math.max(
                    Math.min(newSize, maxTextSize)
                    , minTextSize);

            //Apply the new text size
            headingEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale);

            // The size is set in pixels, matching getTextSize, so repeated factors compound with
            // no unit conversion.
            Log.d("TextSizeEnd", String.valueOf(headingEdit.getTextSize()));

            return true;
        }
    }

    /**
     * Callbacks the host activity must implement; onAttach enforces this.
     */
    public interface PreviewInteractionListener {

        void onVideoLocationRequested();
        void onCloseRequested3();
    }

    /**
     * Dispatches a named action on the calling thread. Only "get_suggestion" does anything; any
     * other action returns null with no effect.
     */
    public class SuggestionTask {

        String action;
        public SuggestionTask(String theAction) {
            this.action = theAction;
        }

        protected Void runTask(Object o) {
            switch (this.action) {
                case "get_suggestion":
                    applySuggestion((String)o);
                    break;
            }
            return null;
        }

        /**
         * Filters the suggestion list by the query text.
         */
        private void applySuggestion(String keyword) {
            chatInputView.filterSuggestions(keyword);
        }
    }
}
