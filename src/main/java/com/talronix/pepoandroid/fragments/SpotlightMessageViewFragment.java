/*
 * Shows one spotlight message, an image or a video, full screen with a timed progress bar, its
 * reactions and stats, and a split panel that reveals a paged list of replies. Data arrives
 * through the view model's callbacks (onMessageLoaded, onRepliesLoaded and others), which
 * bindMessage and the replies adapter turn into views; user actions go out through
 * FragmentInteractionListener and playback events through PlaybackCallbacks. One CountDownTimer
 * drives the progress bar on a 0–1000 scale for both media kinds: images use a fixed duration,
 * videos the duration the player reports. The host sets visibility with setFragmentVisible or
 * setUserVisibleHint, and onVisibilityChanged then starts or stops the media.
 */
package com.talronix.pepoandroid.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.customview.AutoSuggestLayout;
import com.talronix.pepoandroid.customview.CustomTextureView;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.EmojiPickerView;
import com.talronix.pepoandroid.customview.JoinConversationPopup;
import com.talronix.pepoandroid.customview.ShareClickListener;
import com.talronix.pepoandroid.customview.SplitView;
import com.talronix.pepoandroid.customview.TrackedMediaPlayer;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.messageview.ShareMessageView;
import com.talronix.pepoandroid.customview.messageview.TextReactionBox;
import com.talronix.pepoandroid.customview.typeface.MentionsEditText;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.DownloadVideo;
import com.talronix.pepoandroid.helpers.EmojiHelper;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.FloatingIconsAnimator;
import com.talronix.pepoandroid.helpers.HashedFileName;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.ViewModel.MessageRepliesViewModel;
import com.talronix.pepoandroid.helpers.adapters.RepliesAdapter;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.ReactionPoster;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedConversation;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.helpers.postmessage.MessageRetrialService;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.ReactionExpiry;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.Reaction;
import com.talronix.pepoandroid.pojos.chat.ReactionList;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.feed2.EntityStats;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.MentionQueryCallback;
import com.talronix.pepoandroid.pojos.mention.QueryToken;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of the media player, texture view, split view, pickers,
 * downloader, view model, adapter and dialogs itself, so each of those objects reports straight
 * into this fragment.
 */
public class SpotlightMessageViewFragment extends Fragment implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener, TextureView.SurfaceTextureListener, View.OnClickListener, View.OnTouchListener, SplitView.PanelListener,
        AutoSuggestLayout.UserSelectListener, EmojiPickerView.EmojiSelectionListener, TextReactionBox.TextReactionListener,
        JoinConversationPopup.JoinPopupListener, ShareClickListener.ShareProgressListener, DownloadVideo.DownloadListener,
        MessageRepliesViewModel.MessageRepliesListener, RepliesAdapter.ReplyListener, ReactionPoster.ReactionListener,
        FormattedBaseMessage.MessageListener, InstallDialogBuilder.InstallDialogListener, MentionQueryCallback {

    /**
     * Scroll metrics written by the replies scroll listener and read by onRepliesLoaded and
     * applyReplyUpdate. They are static, so every instance of this fragment shares one copy and
     * the latest scroll in any instance sets them.
     */
    private static int visibleChildCount;
    private static int totalItemCount;
    private static boolean debugLogging = false;
    private static String logTag = "SpMsgVwFrag";
    /**
     * How many 60dp reaction items fit across the display, computed once when the class loads. For
     * a 1080 px wide display at 3x density, dp_60 is 180 px and the result is 6. addReactionView
     * uses it to cap the reaction row.
     */
    private static final int maxReactionViews = (int) (AppGlobals.displayWidth / AppGlobals.application.getResources().getDimension(R.dimen.dp_60));
    private static int firstVisiblePosition = 0;
    private static int lastVisiblePosition = 0;

    private MentionsEditText replyEditText;
    private long chatId;
    private UserData messageUser;
    private ImageView loadProgress;
    private View rootView;
    /**
     * Set in onPrepared. startPlayback and resumePlayback start the player only once it is true,
     * because calling start before preparation is an illegal state for MediaPlayer.
     */
    private boolean videoPrepared;
    private LinearLayout bottomTextView;
    private FrameLayout bottomScrollView;
    private SurfaceTexture surfaceTexture;
    private boolean refreshPending;
    private boolean reactionsPending;
    private DownloadVideo videoDownloader;
    private LinearLayout toolbarLayout;
    private InstallDialogBuilder reportHelper;
    private boolean moreOptionsShown;
    private ConversationData conversation;
    private AutoSuggestLayout autoSuggest;
    private ProgressBar videoProgressBar;
    private EmojiPickerView emojiPicker;
    Activity hostActivity;
    private int videoWidth;
    private int videoHeight;
    private TextReactionBox messageInputView;
    private String videoCoverUrl;
    private WrapContentLinearLayoutManager repliesLayoutManager;
    /**
     * Lowest and highest reply positions seen so far. resetPaging seeds them with
     * Integer.MAX_VALUE and 0 so that the first batch's Math.min and Math.max replace both.
     */
    private int oldestId;
    private int newestId;
    private MessageRepliesViewModel presenter;
    private RepliesAdapter repliesAdapter;
    private View topHandle;
    private float touchStartY;
    private boolean draggingDown;
    private float previousRawY;
    private boolean emojiPickerOpen;
    private long messageId;
    private String videoUrl;
    private String localVideoPath;
    private LinearLayout bottomMetaView;
    private FrameLayout outerContainer;
    private FrameLayout metaContainer;
    private FrameLayout imageMetaContainer;
    private FrameLayout baseContainer;
    private FrameLayout typeReplyContainer;
    private LinearLayout typeReplyLayout;
    private ImageView closeIcon;
    private ImageView cameraIcon;
    private ImageView moreOptionsIcon;
    private ShareMessageView shareView;
    private RecyclerView repliesRecyclerView;
    private CustomTextureView videoTextureView;
    private FrameLayout.LayoutParams videoLayoutParams;
    private ImageView photoView;
    View overlayTextBox;
    private Button reportButton;
    private Button editLocationButton;
    private Button resendButton;
    private Button resendAllButton;
    private Button notifyUsersButton;
    private UserData loggedInUser;
    private MessageData message;
    /**
     * Start point for the first playback, on the same 0–1000 scale as the progress bar.
     * onFirstVideoFrame and startImageCountdown turn it into milliseconds, and onFirstVideoFrame
     * clears it after its first use.
     */
    private int seekTime;
    /**
     * When true, resumeAfterCompletion replays the media instead of reporting onPlaybackFinished.
     * onSecondaryReset sets it, and onDragDetached clears it for the live spotlight source.
     */
    private boolean activeSpotlight;
    /**
     * True between onDragAttached and onDragDetached. onPause, onResume, onReactionChanged and
     * resumePlayback(false) read it to leave playback alone while the replies panel is expanded.
     */
    private boolean expanded;
    private PlaybackCallbacks playbackListener;
    private TrackedMediaPlayer videoPlayer;
    private Surface surface;
    private TextView chatTimeView;
    private SplitView splitView;
    private JoinConversationPopup reactionSheet;
    private int bottomOffset;
    private View anchorView;
    /**
     * Compared with AppGlobals.stateLoading and stateLoaded in updateSplitLayout and
     * onRepliesLoaded to choose the first panel state and the scroll behaviour.
     */
    private int openMode;
    private FrameLayout imageMetaView;
    private FrameLayout videoMetaView;
    private View imageHandle;
    private View videoHandle;
    private ImageView videoCover;
    private FrameLayout reactionAnimationView;
    private CountDownTimer playbackTimer;
    private CountDownTimer finishTimer;
    private View.OnLayoutChangeListener repliesLayoutListener;
    private CharSequence editLocationLabel;
    private FrameLayout moreOptionsLayout;
    private Button copyButton;
    private Button deleteButton;
    RelativeLayout topPanel;
    RelativeLayout joinChatBar;
    FrameLayout videoMetaContainer;
    LinearLayout reactionsContainer;
    TextView userNameView;
    TextView chatMessageView;
    TextView reactionCountView;
    TextView repliesCountView;
    ImageView profileImageView;
    FrameLayout verifiedBadgeView;
    TextView viewsCountView;
    TextView locationView;
    LayoutInflater inflater;
    RelativeLayout chatMessageLayout;
    FrameLayout.LayoutParams handleLayoutParams;
    View backgroundGradient;
    SpotlightMessageViewFragment currentFragment;
    private FragmentInteractionListener listener;
    private Button sendButton;
    private final Resources resources = AppGlobals.application.getResources();
    /**
     * Last playback position on the 0–1000 scale. The countdown ticks and pausePlayback write it,
     * and resumePlayback turns it back into a remaining duration.
     */
    private int progress = 0;
    /**
     * Drawable resource ids already in the reactions list. buildReactions and addReactionLocal
     * check it so each emoji image appears once, even when the message is bound again.
     */
    private HashMap<Integer, Boolean> addedReactionIds = new HashMap<>();
    private boolean videoSurfaceReady = false;
    private boolean viewsInitialized = false;
    private boolean imageLoaded = false;
    /**
     * Set when the user sends a reaction, so the next completion restarts playback instead of
     * reporting onPlaybackFinished.
     */
    private boolean reactionPending = false;
    View clickView = null;
    /**
     * Holds 'message' or 'reply'. It tells showMenuFor, copyMessage, onDeleteClicked and the
     * delete and report requests whether the id tagged on the menu is the spotlight message or a
     * reply.
     */
    private String targetType = "";
    private boolean downloadComplete = false;
    private boolean visibleToUser = false;
    private boolean videoPlaying = false;
    /**
     * Playback length in milliseconds. Images keep the 7000 ms default, and onPrepared replaces it
     * with the video's duration. All progress and remaining-time arithmetic scales by it.
     */
    private long videoDuration = 7000L;
    private Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application,
            "fonts/SourceSansPro-Regular.ttf");
    /**
     * Distance in rows from either end of the replies list at which the scroll listener asks for
     * another page.
     */
    private int loadThreshold = 10;
    /**
     * PageRequestTask.markLoading sets it and onRepliesLoaded clears it. While it is set, loadMore
     * and requestInitialData send no new request.
     */
    private boolean loadingData = false;
    /**
     * Item count after the last non-empty page, or -1 before any. onRepliesLoaded compares
     * lastVisiblePosition with it to tell whether the user was at the bottom of the list.
     */
    private int lastItemCount = -1;
    /**
     * Set when a page in that direction came back empty, after which loadMore skips that
     * direction. A non-empty page clears only noNewData.
     */
    private boolean noNewData = false;
    private boolean noOldData = false;
    private HashMap<Long, Long> localIdMap = new HashMap<>();
    /**
     * nextTempId adds this counter to System.nanoTime to make temporary ids for camera replies.
     */
    private int idCounter = 0;
    /**
     * Set when the fragment opens in stateLoading mode. On the first resume the adapter is then
     * asked to focus this message.
     */
    private boolean autoScroll = false;
    /**
     * True while the emoji picker was opened from the add button. handleReactionSent then posts
     * the chosen emoji as a reaction instead of using it as search text.
     */
    boolean addingReaction = false;
    /**
     * Set before handing off to the camera or the reactions screen. The next
     * onSurfaceTextureAvailable clears it and resumes the video once.
     */
    private boolean pendingVideoStart = false;
    private boolean initialized = false;
    private int viewCount = 0;
    private final String replyAction = "post_reply";
    /**
     * onLayoutChange looks up the row at loadOffset - 1, which is row 0 with this value.
     */
    private int loadOffset = 1;
    /**
     * Cursor passed to the first replies request; later pages pass 0.
     */
    private int pageCursor = -1;
    /**
     * Height of a 16:9 frame at full display width; for example, 1080 * 9 / 16 = 607 in integer
     * division. It is used as the media area height and as the split view's minimum primary
     * height.
     */
    private int defaultMediaHeight = AppGlobals.displayWidth * 9 / 16;
    /**
     * Reaction row in display order: the spotlight's default reaction first, then the message's
     * reactions, then the add button last. addReactionLocal relies on the add button being the
     * last entry.
     */
    private ArrayList<Reaction> reactions = new ArrayList<>();
    /**
     * Kind of the primary entity, set in bindMessage. isVideoMessage and isImageMessage compare
     * against it, so both are false before a message is bound.
     */
    private String messageType = "";
    /**
     * Guards against asking for the first page twice. resetPaging sets it and onSecondaryReset
     * checks it.
     */
    boolean initialDataRequested = false;
    private boolean isAdmin = false;
    /**
     * Either the live or the expired source name. isExpiredSource and onDragDetached branch on it.
     */
    String spotlightSource = "liveSpotlightSource";

    /**
     * Attached to the player in onPrepared. It turns the first rendered frame into
     * onFirstVideoFrame and shows the loading spinner while the player buffers.
     */
    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {

            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {

                onFirstVideoFrame(mp);

            } else if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {

                // Buffering started.
                setLoadingVisible(true);

            } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {

                // Buffering ended.
                setLoadingVisible(false);

            }

            // Returning false reports the event as not handled.
            return false;

        }
    };

    public long getMessageId() {

        return this.messageId;

    }

    public MessageData getMessage() {

        return this.message;

    }

    public int getViewCount() {

        return viewCount;

    }

    public void setBottomOffset(int bottomOffset) {

        this.bottomOffset = bottomOffset;

    }

    public static String getClassName() {

        return SpotlightMessageViewFragment.class.getSimpleName();

    }

    public void setSeekTime(int seekTime) {

        this.seekTime = seekTime;

    }

    public void setSpotlightSource(String spotlightSource) {

        this.spotlightSource = spotlightSource;

    }

    public void setActiveSpotlight(boolean activeSpotlight) {

        this.activeSpotlight = activeSpotlight;

    }

    /**
     * The host receives progress, expiry and panel events through this listener. Every call site
     * checks for null, so the listener may be left unset.
     */
    public void setPlaybackListener(PlaybackCallbacks playbackListener) {

        this.playbackListener = playbackListener;

    }

    /**
     * Lets the host supply the player. onVisibilityChanged and onPause reset it only when its data
     * source is this message's cached file.
     */
    public void setVideoPlayer(TrackedMediaPlayer videoPlayer) {

        this.videoPlayer = videoPlayer;

    }

    public long getChatId() {

        return this.chatId;

    }

    /**
     * Builds the fragment and stores its ids and a new player directly in fields. The arguments
     * bundle starts empty and later carries only the 'reloading' flag that onPause writes.
     * onAttach and onCreate read chatId and messageId, so these must be set here before the
     * fragment is attached.
     */
    public static SpotlightMessageViewFragment newInstance(long chatId, long messageId, int pageCursor, int openMode) {

        SpotlightMessageViewFragment fragment = new SpotlightMessageViewFragment();

        fragment.setArguments(new Bundle());

        fragment.chatId = chatId;

        fragment.messageId = messageId;

        fragment.openMode = openMode;

        fragment.pageCursor = pageCursor;

        fragment.videoPlayer = new TrackedMediaPlayer();

        return fragment;

    }

    public SpotlightMessageViewFragment() {

    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {

        // If the framework gives no animation, the enter or exit animation resource is loaded here
        // so that a listener can still be attached to it.
        Animation a = super.onCreateAnimation(transit, enter, nextAnim);

        if (a == null && nextAnim != 0) {

            a = AnimationUtils.loadAnimation(getActivity(), nextAnim);

        }

        if (a != null) {

            a.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // First-time setup waits for the transition to end. Once onPause has set
                    // 'reloading', onResume does the setup instead.
                    if (!getArguments().getBoolean("reloading")) {

                        initializeOnce();

                    }

                }
            });

        }

        return a;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

        }

        // The adapter is made once per fragment instance, not per view, so the same adapter is
        // reattached when the views are rebuilt. onDetach releases it.
        this.repliesAdapter = new RepliesAdapter(chatId, messageId);
        this.repliesAdapter.setSearchText(getClassName());
        this.repliesAdapter.setListener(this);

    }

    /**
     * Only records visibility. Callers then call onVisibilityChanged to start or stop the media,
     * as reloadVisibility and scheduleVisibilityUpdate do.
     */
    public void setFragmentVisible(boolean fragmentVisible) {

        if (debugLogging) {

            Log.d(logTag, "setFragmentVisible will set isFragmentVisible = " + fragmentVisible);

        }

        this.visibleToUser = fragmentVisible;

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        this.visibleToUser = isVisibleToUser;

    }

    /**
     * Applies the current visibleToUser flag. When hidden, it detaches the panel drag, stops this
     * message's video and cancels the countdown. When shown, it reattaches the drag and starts
     * either the video through prepareVideo or the image countdown. Progress restarts at 0 in both
     * cases.
     */
    public void onVisibilityChanged() {

        try {

            Log.d(logTag, "visibilityRelatedActions for messageId:" + messageId);

            if (!visibleToUser) {

                collapsePanel();

                Log.d(logTag, "Trying to Stopping media for ::" + messageId);

                // The data-source check limits the reset to a player that is playing this
                // message's downloaded file.
                if (videoTextureView != null && videoPlayer != null && videoPlayer.isPlaying() &&
                        videoPlayer.getDataSource().equalsIgnoreCase(localVideoPath)) {

                    Log.d(logTag, "Stopping media for ::" + messageId);

                    videoPlayer.reset();

                    videoPlaying = false;

                    cancelCountdown();

                } else {

                    cancelCountdown();

                }

                progress = 0;

            } else {

                expandPanel();

                progress = 0;

                if (isVideoMessage()) {

                    Log.d(logTag, "visibilityRelatedActions calling prepareVideoIfAvailable");

                    prepareVideo();

                } else if (isImageMessage()) {

                    startImageCountdown();

                }

            }

        } catch (Exception e) {

            if (debugLogging) {

                Log.e(logTag, "visibilityRelatedActions Exception!");

            }

            e.printStackTrace();

        }

    }

    /**
     * Runs only after the image has loaded and while the fragment is visible. loadImage and
     * LoadImage call it again when the image arrives, so whichever of the two events comes last
     * starts the timer.
     */
    private void startImageCountdown() {

        if (isImageMessage() && imageLoaded && visibleToUser) {

            // Turns seekTime from the 0–1000 scale into remaining milliseconds. With 7000 ms and a
            // seekTime of 250, 7000 - 1750 leaves 5250 ms.
            long playbackStartTime = videoDuration - videoDuration * seekTime / 1000L;

            cancelCountdown();
            createCountdown(playbackStartTime);
            playbackTimer.start();

        }

    }

    /**
     * Nulls the timer after cancelling it, so a second call does nothing.
     */
    public void cancelCountdown() {

        if (playbackTimer != null) {

            // Cancel any previously running timers.
            Log.d(logTag, "Cancelling Time");
            playbackTimer.cancel();
            playbackTimer = null;

        }

    }

    /**
     * Finds and wires the replies list, the camera icon and the mention suggestions, once per
     * view; viewsInitialized stops repeats. It needs rootView, sendButton and outerContainer from
     * onCreateView, so it can only run after the view exists.
     */
    private void setupRepliesView() {

        if (!viewsInitialized) {

            cameraIcon = (ImageView) rootView.findViewById(R.id.embedded_camera_icon);

            ToolbarHelper.expandTouchArea(cameraIcon, 30);
            sendButton.setOnClickListener(this);
            setupAutoSuggest();
            repliesRecyclerView = (RecyclerView) rootView.findViewById(R.id.replies_recycler_view);
            RecyclerView.ItemAnimator itemAnimator = repliesRecyclerView.getItemAnimator();

            // Disable change animations.
            if (itemAnimator instanceof SimpleItemAnimator) {

                ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

            }

            this.repliesLayoutManager = new WrapContentLinearLayoutManager(getContext());
            repliesLayoutManager.setAutoMeasureEnabled(true);
            repliesRecyclerView.setLayoutManager(repliesLayoutManager);
            repliesRecyclerView.setItemAnimator(new DefaultItemAnimator());

            this.repliesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                    super.onScrolled(recyclerView, dx, dy);

                    // Copies the metrics into the shared static fields before deciding whether to
                    // load a page.
                    SpotlightMessageViewFragment.visibleChildCount = recyclerView.getChildCount();
                    SpotlightMessageViewFragment.totalItemCount = repliesLayoutManager.getItemCount();
                    SpotlightMessageViewFragment.firstVisiblePosition = repliesLayoutManager.findFirstVisibleItemPosition();
                    SpotlightMessageViewFragment.lastVisiblePosition = repliesLayoutManager.findLastVisibleItemPosition();

                    if (!loadingData) {

                        // A positive dy means scrolling toward the end. For the newer-page check,
                        // 50 items with 8 on screen, last visible row 35 and threshold 10 give 42
                        // <= 45, so newer replies are requested.
                        if (dy > 0) {

                            // Fetch newer replies when close to the end of the list.
                            if ((totalItemCount - visibleChildCount) <= (lastVisiblePosition + loadThreshold)) {

                                loadMore("new");

                            }

                        } else if (dy < 0 && firstVisiblePosition <= loadThreshold) {

                            // Fetch older replies when close to the start of the list.
                            loadMore("old");

                        }

                    }

                }

            });

            cameraIcon.setOnClickListener(this);

            // The adapter and layout listener are attached last, after the layout manager exists.
            setupRepliesRecycler();

            viewsInitialized = true;

        }

    }

    /**
     * Creates the mention suggestion panel and adds it over the whole outer container.
     * onQueryStarted filters it and onSuggestionsDismissed hides it.
     */
    private void setupAutoSuggest() {

        autoSuggest = new AutoSuggestLayout(getActivity(), chatId, messageId);

        autoSuggest.setmListener(this);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        layoutParams.topMargin = 0;

        autoSuggest.setInnerLayoutParams(layoutParams);

        outerContainer.addView(autoSuggest.getView());

    }

    /**
     * Inflates the layout and wires the controls that do not depend on the message: reply input,
     * more-options buttons, share icon and split view. Media-specific views are bound later, in
     * bindMessage, once the message data arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(logTag, "On Create Called for:messageId:" + messageId);

        rootView = inflater.inflate(
                R.layout.fragment_spotlight_message_view, container, false);

        rootView.findViewById(R.id.base_fl).setOnTouchListener(this);
        typeReplyContainer = (FrameLayout) rootView.findViewById(R.id.type_reply_fl);
        typeReplyLayout = (LinearLayout) rootView.findViewById(R.id.type_reply_ll);
        typeReplyContainer.setOnClickListener(this);
        typeReplyLayout.setOnClickListener(this);
        joinChatBar = (RelativeLayout) rootView.findViewById(R.id.join_chat_bar_rl);
        joinChatBar.findViewById(R.id.join_tv).setOnClickListener(this);
        joinChatBar.setOnClickListener(this);
        overlayTextBox = rootView.findViewById(R.id.invisible_over_text_box);
        overlayTextBox.setOnClickListener(this);
        splitView = (SplitView) rootView.findViewById(R.id.outer_ll);
        splitView.setListener(this);
        // The split view keeps at least the 16:9 media height for its primary area.
        splitView.setPrimaryContentMinHeight(defaultMediaHeight);
        splitView.addExpandedView(typeReplyContainer);
        baseContainer = (FrameLayout) rootView.findViewById(R.id.base_fl);
        outerContainer = (FrameLayout) rootView.findViewById(R.id.outer_most_fl);

        topPanel = (RelativeLayout) rootView.findViewById(R.id.top_panel_rl);

        topHandle = rootView.findViewById(R.id.top_handle);

        videoProgressBar = (ProgressBar) topPanel.findViewById(R.id.progress_bar);

        videoProgressBar.setMax(1000);

        metaContainer = (FrameLayout) rootView.findViewById(R.id.meta_container);

        closeIcon = (ImageView) topPanel.findViewById(R.id.close_iv);

        ToolbarHelper.expandTouchArea(closeIcon, 100);

        moreOptionsIcon = (ImageView) topPanel.findViewById(R.id.more_options);

        shareView = (ShareMessageView) topPanel.findViewById(R.id.share_iv);

        // Sharing is offered only when the cached conversation permission allows it. Otherwise the
        // icon is made INVISIBLE, so it still takes up its space in the layout.
        ConversationPermission conversationPermission = CachedEntityGetter.getInstance().getConversationPermission(chatId);

        if (conversationPermission != null && conversationPermission.canShareMessage()) {

            shareView.setTag(Long.valueOf(messageId));

            shareView.setListener(this);

            shareView.setVisibility(View.VISIBLE);

        } else {

            shareView.setVisibility(View.INVISIBLE);

        }

        replyEditText = (MentionsEditText) rootView.findViewById(R.id.reply_edit_text);
        replyEditText.setQueryTokenReceiver(this);
        // The reply field stays disabled. Taps on the reply box or the send button open the host's
        // composer through openReplyComposer.
        replyEditText.setEnabled(false);

        sendButton = (Button) rootView.findViewById(R.id.send_button);

        loadProgress = (ImageView) rootView.findViewById(R.id.load_progress);

        moreOptionsLayout = (FrameLayout) rootView.findViewById(R.id.more_options_frameLayout);

        copyButton = (Button) moreOptionsLayout.findViewById(R.id.copy);

        deleteButton = (Button) moreOptionsLayout.findViewById(R.id.delete);

        resendButton = (Button) moreOptionsLayout.findViewById(R.id.resend);

        resendAllButton = (Button) moreOptionsLayout.findViewById(R.id.resend_all);

        reportButton = (Button) moreOptionsLayout.findViewById(R.id.report);

        notifyUsersButton = (Button) moreOptionsLayout.findViewById(R.id.msg_notify_users);

        editLocationButton = (Button) moreOptionsLayout.findViewById(R.id.edit_location);

        // Keeps the label from the layout so showMenuFor can restore it after switching the text
        // to 'Add Location'.
        editLocationLabel = editLocationButton.getText();

        moreOptionsLayout.setOnTouchListener(this);

        copyButton.setOnClickListener(this);

        deleteButton.setOnClickListener(this);

        resendButton.setOnClickListener(this);

        resendAllButton.setOnClickListener(this);

        reportButton.setOnClickListener(this);

        notifyUsersButton.setOnClickListener(this);

        editLocationButton.setOnClickListener(this);

        closeIcon.setOnClickListener(this);

        moreOptionsIcon.setOnClickListener(this);

        // For expired spotlights the top panel is always shown, and a drag on it can close the
        // viewer.
        if (isExpiredSource()) {

            topPanel.setVisibility(View.VISIBLE);
            topHandle.setVisibility(View.GONE);

            // Swipe-to-close gesture that works only while the panel is not expanded. DOWN records
            // the start Y. MOVE shifts the fragment by the distance moved and notes the direction
            // of the latest step. UP closes the viewer if that step was downward and otherwise
            // snaps back to 0. For example, starting at 300 and moving to 420 gives a top margin
            // of 120.
            View.OnTouchListener topPanelTouch = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    boolean handled = false;

                    Log.d(logTag, "Touch on topHandle::" + event.getAction() + "::" + expanded);

                    if (!expanded) {

                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            touchStartY = event.getRawY();

                            handled = true;

                        } else if (event.getAction() == MotionEvent.ACTION_UP) {

                            Log.d(logTag, "ACTIONUP::" + draggingDown);

                            if (draggingDown) {

                                if (listener != null) {

                                    listener.onCloseRequested();

                                }

                            } else {

                                setTopMargin(0);

                            }

                            handled = true;

                        } else {

                            if (event.getAction() == MotionEvent.ACTION_MOVE) {

                                int topMargin = (int) (touchStartY - event.getRawY());

                                // Direction comes only from the last MOVE step, so a drag that
                                // ends moving up snaps back even if it went down overall.
                                if (previousRawY < event.getRawY()) {

                                    draggingDown = true;

                                } else {

                                    draggingDown = false;

                                }

                                setTopMargin(Math.abs(topMargin));

                                Log.d(logTag, "PreviousY:::" + previousRawY + "::current::" + event.getRawY());

                                previousRawY = event.getRawY();

                            }

                            handled = true;

                        }

                    }

                    return handled;
                }
            };

            topPanel.setOnTouchListener(topPanelTouch);

            rootView.setOnClickListener(this);

        }

        return rootView;

    }

    private boolean isExpiredSource() {
        return spotlightSource.equalsIgnoreCase("expiredSpotlightSource");
    }

    /**
     * Offsets the whole fragment view, which requires its parent to use FrameLayout params.
     */
    private void setTopMargin(int topMargin) {

        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) rootView.getLayoutParams();
        layoutParams.topMargin = topMargin;
        rootView.setLayoutParams(layoutParams);

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Runs after onAttach. The host activity and the current user are captured here, and the
     * report dialog builder and the adapter receive the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        this.hostActivity = getActivity();

        reactionPending = false;

        this.loggedInUser = AppGlobals.currentUser;

        reportHelper = new InstallDialogBuilder("Report Message", "Brightchat is a safe community with 0 tolerance for bullying or abuse. Click below to Report" +
                " this message and user and our team will review it immediately.", hostActivity);

        repliesAdapter.setActivity(getActivity());

        this.currentFragment = this;

    }

    /**
     * Binds a loaded message. It starts the expiry timer, inflates the video or image meta view
     * and starts loading the media, then fills reactions, stats, split state, replies and the join
     * bar. Because it runs again on reload and on each onMessageLoaded, it first removes the
     * previous meta view and cancels the previous expiry timer.
     */
    private void bindMessage() {

        IncludedEntityData content = message.getPrimaryEntity();

        messageType = message.getPrimaryEntityKindName();

        final ReactionExpiry spotlight = message.getSpotlight();

        if (finishTimer != null) {

            finishTimer.cancel();

        }

        // Expiry timestamps are in seconds, so they are scaled to milliseconds before the current
        // time is subtracted. The timer ticks every second and reports the time left only while
        // this fragment is visible.
        finishTimer = new CountDownTimer(spotlight.getExpiryTimestamp() * 1000L - System.currentTimeMillis(),
                1000L) {

            @Override
            public void onTick(long millisUntilFinished) {

                if (visibleToUser && playbackListener != null) {

                    playbackListener.onExpiryTick(messageId, DateUtils.formatTimeUntil(spotlight.getExpiryTimestamp()));

                }

            }

            @Override
            public void onFinish() {

                if (visibleToUser && playbackListener != null) {

                    playbackListener.onSpotlightExpired(messageId);

                }

            }

        }.start();

        // Only 'video' and 'image' inflate a meta view here; the other kinds bind none.
        switch (messageType) {

            case "video": {

                videoMetaContainer = (FrameLayout) rootView.findViewById(R.id.video_meta_container_fl);

                if (videoMetaView != null) {

                    videoMetaContainer.removeView(videoMetaView);

                }

                videoMetaView = (FrameLayout) ((LayoutInflater) hostActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.spotlight_message_video_meta_info_view, null);

                // Inserted at index 0, so the container's existing children draw on top of it.
                videoMetaContainer.addView(videoMetaView, 0);

                backgroundGradient = videoMetaView.findViewById(R.id.background_gradient);

                videoCover = (ImageView) videoMetaView.findViewById(R.id.video_cover);

                videoTextureView = (CustomTextureView) videoMetaView.findViewById(R.id.video_surface);
                videoTextureView.setOnTouchListener(this);
                videoHandle = videoMetaView.findViewById(R.id.videoHandle);
                chatTimeView = (TextView) videoMetaView.findViewById(R.id.chat_time);

                // The media area starts at the 16:9 height, and resizeVideo later fits the video
                // into whatever height the panel gives it.
                LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultMediaHeight);

                metaContainer.setLayoutParams(topParams);

                VideoContent videoContent = (VideoContent) content.getEntity();

                videoWidth = videoContent.getWidth();

                videoHeight = videoContent.getHeight();

                // The cover URL is loaded into videoCover only for
                // non-expired sources.
                videoCoverUrl = videoContent.getImageUrl();

                videoTextureView.setTag(Long.valueOf(messageId));

                videoLayoutParams = (FrameLayout.LayoutParams) videoTextureView.getLayoutParams();

                videoTextureView.setSurfaceTextureListener(this);

                videoUrl = videoContent.getVideoUrl();

                // The local path is the video cache directory plus a hashed file name made from
                // the URL. prepareVideo plays from this path after onDownloadComplete, and onPause
                // and onVisibilityChanged compare the player's source with it.
                File externalCacheDir = FileUtils.getCacheDir(AppGlobals.application, "video-cache");

                String hashedVideoUrl = new HashedFileName().getHashedFileName(videoUrl);

                localVideoPath = externalCacheDir.getAbsolutePath() + File.separator + hashedVideoUrl;

                // The download runs on the shared executor with this fragment as its listener;
                // onDestroyView detaches that listener.
                videoDownloader = new DownloadVideo(videoContent.getVideoUrl(), this);

                videoDownloader.executeOnExecutor(AppGlobals.taskExecutor);

                if (!isExpiredSource()) {

                    loadImage(videoCoverUrl, videoCover);

                }

                videoMetaContainer.setVisibility(View.VISIBLE);

                splitView.setmHandle(videoHandle);

                splitView.setIsOrientationChangeAllowed(false);

                bottomMetaView = (LinearLayout) videoMetaView.findViewById(R.id.spotlight_message_bottom_view);

                bottomScrollView = (FrameLayout) videoMetaView.findViewById(R.id.bottom_scroll_view);

                profileImageView = (ImageView) videoMetaView.findViewById(R.id.image_meta_profile_img);

                verifiedBadgeView = (FrameLayout) videoMetaView.findViewById(R.id.verified_badge_view);

                userNameView = (TextView) videoMetaView.findViewById(R.id.image_meta_user_name);

                chatMessageView = (TextView) videoMetaView.findViewById(R.id.image_meta_chat_message);

                viewsCountView = (TextView) videoMetaView.findViewById(R.id.image_meta_views_count);

                repliesCountView = (TextView) videoMetaView.findViewById(R.id.image_meta_replies_count);

                reactionCountView = (TextView) videoMetaView.findViewById(R.id.image_meta_reaction_count);

                reactionsContainer = (LinearLayout) videoMetaView.findViewById(R.id.horizontallistview);

                locationView = (TextView) videoMetaView.findViewById(R.id.image_meta_chat_location);

                chatMessageLayout = (RelativeLayout) videoMetaView.findViewById(R.id.chat_message_relative_layout);

                reactionAnimationView = (FrameLayout) videoMetaView.findViewById(R.id.default_reaction_animation_view);

                bottomTextView = (LinearLayout) videoMetaView.findViewById(R.id.bottom_text_view);
                bottomTextView.setOnClickListener(this);

                messageUser = CachedEntityGetter.getInstance().getUserData(message.getSenderId());

                splitView.addCollapsedView(bottomMetaView);

                handleLayoutParams = (FrameLayout.LayoutParams) videoHandle
                        .getLayoutParams();

                break;

            }

            case "image": {

                imageMetaContainer = (FrameLayout) rootView.findViewById(R.id.image_meta_container_fl);

                if (imageMetaView != null) imageMetaContainer.removeView(imageMetaView);

                imageMetaView = (FrameLayout) ((LayoutInflater) hostActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.spotlight_message_image_meta_info_view, null);

                imageMetaContainer.addView(imageMetaView);

                backgroundGradient = imageMetaView.findViewById(R.id.background_gradient);

                photoView = (ImageView) imageMetaView.findViewById(R.id.photo_viewer);
                photoView.setOnTouchListener(this);

                chatTimeView = (TextView) imageMetaView.findViewById(R.id.chat_time);

                LinearLayout.LayoutParams topImgContainerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultMediaHeight);

                metaContainer.setLayoutParams(topImgContainerParams);

                String imgUrl = ((ImageContent) content.getEntity()).getImageUrl();

                // An empty image URL loads nothing, so imageLoaded stays false and the image
                // countdown does not start.
                if (!TextUtils.isEmpty(imgUrl)) {

                    loadImage(imgUrl, photoView);

                }

                imageHandle = imageMetaView.findViewById(R.id.imageHandle);

                bottomScrollView = (FrameLayout) imageMetaView.findViewById(R.id.bottom_scroll_view);

                imageMetaContainer.setVisibility(View.VISIBLE);

                splitView.setmHandle(imageHandle);

                messageUser = CachedEntityGetter.getInstance().getUserData(message.getSenderId());

                userNameView = (TextView) imageMetaView.findViewById(R.id.image_meta_user_name);

                chatMessageView = (TextView) imageMetaView.findViewById(R.id.image_meta_chat_message);

                repliesCountView = (TextView) imageMetaView.findViewById(R.id.image_meta_replies_count);

                profileImageView = (ImageView) imageMetaView.findViewById(R.id.image_meta_profile_img);

                verifiedBadgeView = (FrameLayout) imageMetaView.findViewById(R.id.verified_badge_view);

                viewsCountView = (TextView) imageMetaView.findViewById(R.id.image_meta_views_count);

                reactionsContainer = (LinearLayout) imageMetaView.findViewById(R.id.horizontallistview);

                locationView = (TextView) imageMetaView.findViewById(R.id.image_meta_chat_location);

                // Root of the displayed bottom views including the gradient and the handle.
                bottomMetaView = (LinearLayout) imageMetaView.findViewById(
                        R.id.spotlight_message_bottom_view);

                reactionCountView = (TextView) imageMetaView.findViewById(R.id.image_meta_reaction_count);

                reactionAnimationView = (FrameLayout) imageMetaView.findViewById(R.id.default_reaction_animation_view);

                chatMessageLayout = (RelativeLayout) imageMetaView.findViewById(R.id.chat_message_relative_layout);

                splitView.addCollapsedView(bottomMetaView);

                bottomTextView = (LinearLayout) imageMetaView.findViewById(R.id.bottom_text_view);

                bottomTextView.setOnClickListener(this);

                handleLayoutParams = (FrameLayout.LayoutParams) imageHandle
                        .getLayoutParams();

                break;

            }

            case "html":

            case "message":

            default:

                break;

        }

        buildReactions();

        // The message text area is the display width minus 60dp and 80dp; for example, 1080 - 180
        // - 240 = 660 px at 3x density.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) chatMessageLayout.getLayoutParams();

        layoutParams.width = AppGlobals.displayWidth - (int) hostActivity.getResources().getDimension(R.dimen.dp_60) -
                (int) hostActivity.getResources().getDimension(R.dimen.dp_80);

        chatMessageLayout.setLayoutParams(layoutParams);

        bindMessageStats();

        updateSplitLayout();

        // Expired sources start the media right after binding instead of waiting for the host's
        // visibility call.
        if (isExpiredSource()) {

            onVisibilityChanged();

        }

        refreshRepliesAdapter();

        bindJoinBar();

        // The header row is refreshed only when the adapter already holds rows.
        if (repliesAdapter != null && repliesAdapter.getItemCount() > 0) {

            repliesAdapter.bindMessageHeader(message);

        }

    }

    /**
     * Reads the conversation from the cache. For a public conversation, a non-participant of a
     * conversation that is not archived sees the join bar with its view, participant and favourite
     * counts; anyone else sees the reply box. For a non-public conversation, the visibility of
     * both is left as it is. The stored conversation also gates the reaction and text-reaction
     * actions.
     */
    private void bindJoinBar() {

        conversation = CachedEntityGetter.getInstance().getConversationData(getChatId());

        if (conversation != null && conversation.isPublic()) {

            if (conversation.getAssociation() != null && !conversation.getAssociation().isParticipant()
                    && !"archived".equalsIgnoreCase(conversation.getStatus())) {

                PostStats stats = conversation.getStatistics();

                TextView viewsCountView = (TextView) joinChatBar.findViewById(R.id.join_views_count);
                viewsCountView.setText(String.valueOf(stats.getTotalViews()));

                TextView observersCountView = (TextView) joinChatBar.findViewById(R.id.join_users_count);
                observersCountView.setText(String.valueOf(stats.getTotalParticipants()));

                TextView favesCountView = (TextView) joinChatBar.findViewById(R.id.join_fave_count);
                favesCountView.setText(String.valueOf(stats.getTotalFaves()));

                joinChatBar.setVisibility(View.VISIBLE);
                typeReplyLayout.setVisibility(View.GONE);

            } else {

                joinChatBar.setVisibility(View.GONE);
                typeReplyLayout.setVisibility(View.VISIBLE);

            }

        }

    }

    /**
     * stateLoaded calls expand at once. Every other mode runs onSecondaryReset, which requests the
     * first replies page if it has not been requested, and then collapses.
     */
    private void updateSplitLayout() {

        if (openMode == AppGlobals.stateLoading) {

            autoScroll = true;

        }

        if (splitView != null) {

            if (openMode == AppGlobals.stateLoaded) {

                splitView.expand();

            } else {

                onSecondaryReset();

                splitView.collapse();

            }

        }

    }

    private FormattedBaseMessage createTextFormatter() {

        return new FormattedReply(message, this);

    }

    /**
     * Fills in the time, text, name, counts, badge, avatar and place. Counts come from the cached
     * message stats and fall back to 0 when none are cached. Each count picks a string: 0 gives
     * the bare label, 1 the singular form with the number, and more the plural form; for example,
     * 3 replies uses replies_with_bracket with 3.
     */
    private void bindMessageStats() {

        chatTimeView.setText(DateUtils.formatTimeAgo(message.getTimestamp()));

        FormattedBaseMessage formattedMessage = createTextFormatter();

        // The formatter is a CharSequence, and an empty result hides the text view.
        if (!TextUtils.isEmpty(formattedMessage)) {

            chatMessageView.setText(formattedMessage);

            chatMessageView.setVisibility(View.VISIBLE);

        } else {

            chatMessageView.setVisibility(View.GONE);

        }

        userNameView.setText(messageUser.getFullName());

        EntityStats stats = CachedEntityGetter.getInstance().getMessageStats(message.getMessageId());
        int reactionCount, repliesCount, viewsCount;

        if (stats != null) {

            reactionCount = stats.getTotalReactions();

            viewsCount = stats.getTotalViews();

            repliesCount = stats.getTotalReplies();

        } else {

            repliesCount = 0;

            viewsCount = 0;

            reactionCount = 0;

        }

        if (reactionCount > 0) {

            if (reactionCount == 1) {

                reactionCountView.setText(resources.getString(R.string.reaction_with_bracket, reactionCount));

            } else {

                reactionCountView.setText(resources.getString(R.string.reactions_with_bracket, reactionCount));

            }

        } else {

            reactionCountView.setText(resources.getString(R.string.reactions));

        }

        if (repliesCount > 0) {

            if (repliesCount == 1) {

                repliesCountView.setText(resources.getString(R.string.reply_with_bracket, repliesCount));

            } else {

                repliesCountView.setText(resources.getString(R.string.replies_with_bracket, repliesCount));

            }

        } else {

            repliesCountView.setText(resources.getString(R.string.reply));

        }

        if (viewsCount > 0) {

            if (viewsCount == 1) {

                viewsCountView.setText(resources.getString(R.string.view_with_bracket, viewsCount));

            } else {

                viewsCountView.setText(resources.getString(R.string.views_with_bracket, viewsCount));

            }

        } else {

            viewsCountView.setText(resources.getString(R.string.views));

        }

        if (messageUser.isVerified()) {

            ((ImageView) verifiedBadgeView.findViewById(R.id.verified_icon)).
                    setImageResource(R.drawable.verified_small_icon);

            verifiedBadgeView.setVisibility(View.VISIBLE);

        } else if (messageUser.isVerified()) {

            ((ImageView) verifiedBadgeView.findViewById(R.id.verified_icon)).
                    setImageResource(R.drawable.pepo_badge);

            verifiedBadgeView.setVisibility(View.VISIBLE);

        } else {

            verifiedBadgeView.setVisibility(View.GONE);

        }

        ImageUtil.loadImage(CommonUtils.buildEncodedUrl(messageUser.getProfileImg()), profileImageView, false);

        // The tagged place is shown only when its cached entity exists and is a place; otherwise
        // the location view keeps its current state.
        if (!TextUtils.isEmpty(message.getTaggedPlace())) {

            IncludedEntityData includedEntityData = CachedEntityGetter.getInstance()
                    .getIncludedEntity(message.getTaggedPlace());

            if (includedEntityData != null && includedEntityData.getContentType().isPlaceType()) {

                Place place = (Place) includedEntityData.getEntity();

                locationView.setText(place.getName());

                locationView.setVisibility(View.VISIBLE);

            }

        }

    }

    /**
     * Called after the progress reached its end.
     */
    private void resumeAfterCompletion() {

        // A pending reaction restarts playback once. Otherwise, an inactive spotlight with no open
        // picker reports onPlaybackFinished to the host, while an active spotlight, or one with
        // the picker open, plays again.
        if (reactionPending) {

            startPlayback();

            reactionPending = false;

        } else if (!activeSpotlight && !emojiPickerOpen) {

            if (playbackListener != null) {

                playbackListener.onPlaybackFinished();

            }

        } else {

            startPlayback();

        }

    }

    @Override
    public void onShareStarted() {

        setLoadingVisible(true);

    }

    @Override
    public void onShareFinished() {

        setLoadingVisible(false);

    }

    /**
     * Attaching the drag listener allows the panel to be dragged, and collapsePanel removes it.
     * onVisibilityChanged attaches it for the visible page and detaches it for hidden ones.
     */
    public void expandPanel() {
        if (splitView != null) {
            splitView.attachDragListener();
        }
    }

    public void collapsePanel() {
        if (splitView != null) {
            splitView.detachDragListener();
        }
    }

    /**
     * Rebuilds the reaction row from the reactions list. The first item (the default reaction) and
     * the last item (the add button) are added first and each is appended. Every middle reaction
     * then takes addReactionView's insert-before-last path, so it lands between those two.
     */
    private void renderReactions() {

        if (reactionsContainer != null) {

            reactionsContainer.removeAllViews();

        }

        reactionsPending = false;

        inflater = LayoutInflater.from(hostActivity);

        int count = reactions.size();

        if (count > 0) {

            addReactionView(reactions.get(0), 0);
            addReactionView(reactions.get(count - 1), 0);

        }

        for (int i = 1; i < count - 1; i++) {

            addReactionView(reactions.get(i), 0);

        }

    }

    /**
     * Inflates one reaction icon, wires its tap and places it in the row. The default and add
     * items are appended. Other reactions are inserted before the last child, which is the add
     * button. Once the row holds maxReactionViews children, the child at maxReactionViews - 2 is
     * replaced instead. With a cap of 6, default, r1 to r4 and add fill the row, and a fifth
     * reaction replaces r4 at index 4.
     */
    private void addReactionView(final Reaction reaction, int flags) {

        View reactionItemView = inflater.inflate(R.layout.default_reaction_item_view, null);

        ((ImageView) reactionItemView.findViewById(R.id.default_reaction)).setImageResource(reaction.getSortOrder());

        final long messageId = this.messageId;

        reactionItemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Taps do nothing until bindJoinBar has found the conversation. Playback resumes
                // first. A reaction is then posted and floats up from the animation view's screen
                // position, and reactionPending makes the next completion restart playback. The
                // add item opens the emoji picker instead.
                if (conversation != null) {

                    resumePlayback(true);

                    switch (reaction.getType()) {

                        case "reaction":

                        case "defaultReaction": {

                            int startX = CommonUtils.getAbsoluteLeft(reactionAnimationView);
                            int startY = CommonUtils.getAbsoluteTop(reactionAnimationView);
                            reactionPending = true;
                            new ReactionPoster(message).
                                    postReaction(true, reaction.getText(), getClassName());
                            new FloatingIconsAnimator(reaction.getSortOrder(),
                                    hostActivity, reactionAnimationView,
                                    startX, startY).launchIcons();
                            break;

                        }

                        case "addReaction":

                            addingReaction = true;

                            showTextReaction();

                            break;

                        default:

                            break;

                    }

                }

            }

        });

        if (reactionsContainer != null) {

            if (reaction.getType().equalsIgnoreCase("defaultReaction")) {

                reactionsContainer.addView(reactionItemView);

            } else if (reaction.getType().equalsIgnoreCase("addReaction")) {

                // This is the add button at the end of the list.
                reactionsContainer.addView(reactionItemView);

            } else if (reactionsContainer.getChildCount() == maxReactionViews) {

                // This represents the message reactions.
                reactionsContainer.removeViewAt(maxReactionViews - 2);
                reactionsContainer.addView(reactionItemView, maxReactionViews - 2);

            } else {

                int count = reactionsContainer.getChildCount();

                reactionsContainer.addView(reactionItemView, count - 1);

            }

        }

    }

    /**
     * The host activity must implement FragmentInteractionListener, or attaching fails with a
     * RuntimeException. The view model is created here from chatId and messageId, which
     * newInstance must already have set.
     */
    @Override
    public void onAttach(final Context context) {

        super.onAttach(context);

        if (context instanceof FragmentInteractionListener) {

            listener = (FragmentInteractionListener) context;

        } else {

            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");

        }

        presenter = new MessageRepliesViewModel(messageId, chatId);
        presenter.setListener(this);

    }

    /**
     * Marks the arguments as 'reloading' so the next onResume rebinds instead of running
     * first-time setup. While the replies panel is expanded, playback is left as it is. Otherwise
     * the countdown is cancelled, dragging is detached and this message's video is reset.
     */
    @Override
    public void onPause() {

        super.onPause();

        getArguments().putBoolean("reloading", true);

        Log.d(logTag, "SpotlightMessageFragment Paused::" + messageId);

        if (!expanded) {

            cancelCountdown();

            collapsePanel();

            try {

                if (videoTextureView != null && videoPlayer != null &&
                        videoPlayer.isPlaying() && videoPlayer.getDataSource().equalsIgnoreCase(localVideoPath)) {

                    Log.d(logTag, "Stopping video for ::" + messageId);

                    videoPlayer.reset();

                }

            } catch (IllegalStateException e) {

                if (debugLogging) {

                    Log.e(logTag, "onPause IllegalStateException!");

                }

                e.printStackTrace();

            } finally {

                // videoPlaying is cleared even when the player throws IllegalStateException.
                videoPlaying = false;

            }

            progress = 0;

        }

    }

    /**
     * After a pause, the replies view is rebuilt, and then either visibility is applied again
     * (collapsed) or the message is rebound (expanded). On the first resume, it focuses this
     * message when auto-scrolling, reattaches the adapter if the views exist, and runs
     * initializeOnce. The enter animation may also call initializeOnce; the initialized flag
     * limits it to one run.
     */
    @Override
    public void onResume() {
        super.onResume();

        CommonUtils.hideKeyboardForView(getActivity(), replyEditText);

        Log.d(logTag, "onResume");

        if (getArguments().getBoolean("reloading")) {

            if (repliesRecyclerView != null) {

                viewsInitialized = false;

                setupRepliesView();

            }

            if (!expanded) {

                onVisibilityChanged();

            } else {

                if (debugLogging) {

                    Log.d(logTag, "isFragmentVisible = " + visibleToUser);

                }

                bindMessage();

            }

        } else {

            if (autoScroll) {

                repliesAdapter.setFocusedMessageId(messageId);

            }

            if (viewsInitialized) {

                setupRepliesRecycler();

                refreshRepliesAdapter();

            }

            initializeOnce();

        }

        // Turns back on the first-reply popup that tapping the reply box turned off.
        if (presenter != null) {

            presenter.toggleFirstReplyReceiver(true);

        }

    }

    /**
     * Runs once per instance. Without a message yet, it sets up the replies view and requests the
     * first page and the message; with a message, it takes the view count from the message
     * position. It also records whether the current user hosts the conversation, which showMenuFor
     * uses to allow deletes.
     */
    private void initializeOnce() {

        if (!initialized) {

            if (message == null) {

                setupRepliesView();

                requestInitialData();

            } else {

                this.viewCount = message.getPosition();

            }

            this.loggedInUser = AppGlobals.currentUser;

            ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(chatId);

            if (conversationData != null && conversationData.getAssociation() != null) {

                isAdmin = conversationData.getAssociation().isHost();

            }

            initialized = true;

        }

    }

    private void refreshRepliesAdapter() {

        if (message != null && repliesAdapter != null) {

            repliesAdapter.initContentProvider(message);

        }

    }

    /**
     * Builds the reactions list: the spotlight's default reaction at index 0, then each cached
     * reaction of the message, then the smiley add button. Entries are keyed by drawable id, so
     * binding again adds nothing new, and two emoji that map to the same drawable appear once.
     */
    private void buildReactions() {

        ReactionList messageReactions = CachedEntityGetter.getInstance().getMessageReactions(message.getMessageId());

        ArrayList<Reaction> messageReactionList = new ArrayList<>();

        int count;

        if (messageReactions != null) {

            messageReactionList = messageReactions.getReactions();

            count = messageReactionList.size();

        } else {

            count = 0;

        }

        String emoji = message.getSpotlight().getDefaultReaction();

        int resId = EmojiHelper.getEmojiResId(emoji);

        if (!addedReactionIds.containsKey(resId)) {

            this.reactions.add(0, new Reaction(emoji, "defaultReaction", resId, false));

            addedReactionIds.put(resId, true);

        }

        if (count > 0) {

            for (int i = 0; i < count; i++) {

                Reaction reaction = messageReactionList.get(i);

                String reactionEmoji = reaction.getText();

                int reactionResId = EmojiHelper.getEmojiResId(reactionEmoji);

                if (!addedReactionIds.containsKey(reactionResId)) {

                    boolean reacted = reaction.isReactedByUser();

                    this.reactions.add(new Reaction(reactionEmoji, "reaction", reactionResId, reacted));

                    addedReactionIds.put(reactionResId, true);

                }

            }

        }

        if (!addedReactionIds.containsKey(R.drawable.smiley)) {

            this.reactions.add(new Reaction("", "addReaction", R.drawable.smiley, false));

            addedReactionIds.put(R.drawable.smiley, true);

        }

        renderReactions();

    }

    /**
     * Attaches the adapter and the layout manager. setHasFixedSize tells RecyclerView that adapter
     * changes do not change its own size, and nested scrolling is turned off for the list.
     */
    private void setupRepliesRecycler() {

        repliesRecyclerView.setLayoutManager(repliesLayoutManager);
        repliesRecyclerView.setHasFixedSize(true);
        repliesRecyclerView.setDrawingCacheEnabled(true);
        repliesRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        repliesRecyclerView.setAdapter(repliesAdapter);
        repliesRecyclerView.setNestedScrollingEnabled(false);

        // Waits for a layout in which the row at loadOffset - 1 exists, stores that row as
        // anchorView, and then removes itself. The reference is kept in repliesLayoutListener so
        // onDestroyView can remove it if no such layout happens.
        View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {

                anchorView = repliesLayoutManager.findViewByPosition(loadOffset - 1);

                if (anchorView != null) {

                    repliesRecyclerView.removeOnLayoutChangeListener(this);

                }

            }

        };

        if (repliesRecyclerView != null) {

            repliesLayoutListener = layoutListener;

            repliesRecyclerView.addOnLayoutChangeListener(layoutListener);

        }

    }

    /**
     * Drops the host listener and the view model and releases the adapter, undoing what onAttach
     * and onCreate set up.
     */
    @Override
    public void onDetach() {

        listener = null;

        Log.d(logTag, "Detached::" + messageId);

        if (presenter != null) {

            presenter.setListener(null);

            presenter = null;

        }

        if (repliesAdapter != null) {

            repliesAdapter.release();

        }

        super.onDetach();

    }

    @Override
    public void onDestroy() {

        try {

            super.onDestroy();

            Log.d(logTag, "Destroyed(messageId = " + messageId + ")");

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Detaches the listeners this fragment registered on views, the player, the downloader and the
     * helpers, and cancels both timers. It then releases view resources and the application's
     * reference to this fragment.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        if (replyEditText != null) {

            replyEditText.setQueryTokenReceiver(null);

        }

        if (messageInputView != null) {

            messageInputView.setmListener(null);

        }

        if (videoPlayer != null) {

            // The player is not released here, only detached from this fragment's callbacks;
            // handleBackPress releases it.
            videoPlayer.setOnPreparedListener(null);
            videoPlayer.setOnCompletionListener(null);
            videoPlayer.setOnVideoSizeChangedListener(null);
            videoPlayer.setOnInfoListener(null);

        }

        if (splitView != null) {

            splitView.setListener(null);

        }

        if (videoDownloader != null) {

            videoDownloader.setListener(null);

        }

        if (videoTextureView != null) {

            videoTextureView.setSurfaceTextureListener(null);

        }

        baseContainer.setOnTouchListener(null);

        if (clickView != null) {

            clickView.setOnClickListener(null);

        }

        if (rootView != null) {

            rootView.setOnClickListener(null);

        }

        if (cameraIcon != null) {

            cameraIcon.setOnClickListener(null);

        }

        if (sendButton != null) {

            sendButton.setOnClickListener(null);

        }

        if (closeIcon != null) {

            closeIcon.setOnClickListener(null);

        }

        if (bottomTextView != null) {

            bottomTextView.setOnClickListener(null);

        }

        if (typeReplyLayout != null) {

            typeReplyLayout.setOnClickListener(null);

        }

        if (typeReplyContainer != null) {

            typeReplyContainer.setOnClickListener(null);

        }

        if (shareView != null) {

            shareView.setListener(null);

        }

        if (overlayTextBox != null) {

            overlayTextBox.setOnClickListener(null);

        }

        if (toolbarLayout != null) {

            toolbarLayout.setOnClickListener(null);

        }

        if (finishTimer != null) {

            finishTimer.cancel();

            finishTimer = null;

        }

        if (playbackTimer != null) {

            playbackTimer.cancel();

            playbackTimer = null;

        }

        if (repliesRecyclerView != null) {

            repliesRecyclerView.removeOnLayoutChangeListener(repliesLayoutListener);

        }

        if (copyButton != null) {

            copyButton.setOnClickListener(null);

        }

        if (deleteButton != null) {

            deleteButton.setOnClickListener(null);

        }

        if (resendButton != null) {

            resendButton.setOnClickListener(null);

        }

        if (resendAllButton != null) {

            resendAllButton.setOnClickListener(null);

        }

        if (reportButton != null) {

            reportButton.setOnClickListener(null);

        }

        if (editLocationButton != null) {

            editLocationButton.setOnClickListener(null);

        }

        if (notifyUsersButton != null) {

            notifyUsersButton.setOnClickListener(null);

        }

        if (moreOptionsLayout != null) {

            moreOptionsLayout.setOnTouchListener(null);

        }

        CommonUtils.releaseViewResources(rootView, true);

        reportHelper.setListener((InstallDialogBuilder.InstallDialogListener) null);

        AppGlobals.application.releaseRef(this, "SpotlightMessageViewFragment (messageId = " + messageId + ")");

    }

    /**
     * Mention queries are passed to the suggestion panel through ActionRequestTask.
     */
    @Override
    public void onQueryStarted(QueryToken queryToken) {

        new ActionRequestTask("get_suggestions").dispatchAction(queryToken.getQuery());

    }

    @Override
    public void onSuggestionsDismissed() {

        if (viewsInitialized) {

            autoSuggest.hide();

        }

    }

    /**
     * A non-empty query enables the send button and an empty one dims it. Both helpers check the
     * input text again, so the button changes only when the text agrees.
     */
    @Override
    public void onQueryChanged(String query) {

        if ((query != null) && (!query.equals(""))) {

            enableSendButton();

        } else {

            dimSendButton();

        }

    }

    /**
     * Clears the replies and paging state, then requests the first page and the message. It is
     * skipped while a load is running or once the first page has been requested.
     */
    private void requestInitialData() {

        if (!loadingData && !initialDataRequested) {

            resetReplies();

            resetPaging();

            new PageRequestTask("initial_data", "new").runRequest(null);

        }

    }

    /**
     * Empties the adapter and rebuilds its content from the message. Without a message, nothing is
     * cleared.
     */
    private void resetReplies() {

        if (message != null && repliesAdapter != null) {

            repliesAdapter.clear();

            repliesAdapter.initContentProvider(message);

        }
    }

    private void resetPaging() {

        oldestId = Integer.MAX_VALUE;

        newestId = 0;

        lastItemCount = -1;

        initialDataRequested = true;

    }

    /**
     * Requests the next page in the given direction, unless a load is running or that direction
     * has already come back empty.
     */
    private void loadMore(String direction) {

        if (!loadingData) {

            if (noOldData && "old".equalsIgnoreCase(direction)) {

                return;

            }

            if (noNewData && "new".equalsIgnoreCase(direction)) {

                return;

            }

            new PageRequestTask("more_data", direction).runRequest(null);

        }

    }

    private void scrollToLast() {

        if (repliesRecyclerView != null) {

            repliesRecyclerView.getLayoutManager().scrollToPosition(repliesAdapter.getItemCount() - 1);

        }

    }

    private void scrollToPosition(int position) {

        repliesRecyclerView.getLayoutManager().scrollToPosition(position);

    }

    /**
     * Binding is posted to the UI thread. A null message keeps the previous one and binds it
     * again.
     */
    @Override
    public void onMessageLoaded(final MessageData message) {

        hostActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (message != null) {

                    SpotlightMessageViewFragment.this.message = message;

                }

                bindMessage();

            }

        });

    }

    /**
     * Merges a page of replies on the UI thread. An initial page first resets the adapter and
     * afterwards loads the message. If the user was not on the last row and something was loaded
     * before (or the screen opened in loading mode), the list keeps its place, shifted by the
     * added count for older pages; for example, first visible row 3 plus 20 older rows scrolls to
     * 23. Otherwise it jumps to the end. An empty page marks its direction as used up.
     */
    @Override
    public void onRepliesLoaded(final ArrayList<ReplyData> replies, final boolean initialData, final boolean firstPage,
                                final String direction, final boolean replyNotFound) {

        hostActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                if (replies != null && replies.size() > 0) {

                    // Keep the current position unless the last item was visible or nothing was loaded yet.
                    boolean keepPosition = lastVisiblePosition != lastItemCount - 1
                            && (lastItemCount > 0 || openMode == AppGlobals.stateLoading);

                    if (initialData) {

                        resetReplies();

                    }

                    for (ReplyData reply : replies) {

                        oldestId = Math.min(oldestId, reply.getPosition());

                        newestId = Math.max(newestId, reply.getPosition());

                    }

                    int addedCount = repliesAdapter.addReplies(replies, direction);

                    if (!keepPosition) {

                        scrollToLast();

                    } else {

                        scrollToPosition("old".equalsIgnoreCase(direction)
                                ? addedCount + firstVisiblePosition : firstVisiblePosition);

                    }

                    lastItemCount = repliesAdapter.getItemCount();

                    noNewData = false;

                    if (initialData) {

                        presenter.loadMessage();

                    }

                } else if ("new".equalsIgnoreCase(direction)) {

                    noNewData = true;

                } else {

                    noOldData = true;

                }

                if (refreshPending) {

                    refreshPending = false;

                }

                // The view count is raised each time a first page is reported.
                if (firstPage) {

                    new ActionRequestTask("increase_view_count").dispatchAction(Long.valueOf(messageId));

                }

                if (replyNotFound) {

                    showDeletedDialog(false);

                }

            }

        });

        // Cleared on the calling thread right after the block is handed to runOnUiThread, so the
        // next page may be requested as soon as this method returns.
        loadingData = false;

    }

    @Override
    public void onMessageNotFound() {

        showDeletedDialog(true);

    }

    /**
     * Deleting the spotlight message itself closes the viewer; any other id removes that reply's
     * row.
     */
    @Override
    public void onReplyDeleted(long replyId) {

        if (replyId == messageId) {

            if (listener != null) {

                listener.onCloseRequested();

            }

        } else {

            repliesAdapter.removeReply(replyId);

        }

    }

    /**
     * Rebinds only the stats and the header row; media and reactions stay as they are.
     */
    @Override
    public void onMessageChanged(MessageData message) {

        this.message = message;

        bindMessageStats();

        if (repliesAdapter != null && repliesAdapter.getItemCount() > 0) {

            repliesAdapter.bindMessageHeader(message);

        }

    }

    @Override
    public void onReplyUpdated(ReplyData reply) {

        int position = repliesAdapter.indexOfMessage(reply.getMessageId());

        if (position >= 0) {

            repliesAdapter.replaceReply(position, reply, reply.getMessageId());

        }

    }

    @Override
    public void onRepliesAdded(int action, ArrayList<ReplyData> replies) {

        for (ReplyData reply : replies) {

            applyReplyUpdate(action, reply);

        }

    }

    /**
     * Looks up the row by its device-side id first and falls back to the server id. Action 1 with
     * a match replaces that row. Otherwise only the current user's own reply is appended, and the
     * list scrolls to it when the previous last row was visible, that is, when lastVisiblePosition
     * equals the new count minus 2.
     */
    private void applyReplyUpdate(int action, ReplyData data) {

        int position = repliesAdapter.indexOfMessage(data.getDeviceMessageId());

        if (position < 0) {

            position = repliesAdapter.indexOfMessage(data.getMessageId());

        }

        if (action == 1 && position >= 0) {

            repliesAdapter.replaceReply(position, data, data.getMessageId());

        } else if (data.getUserId() == AppGlobals.currentUser.getUserId() && repliesAdapter.appendItem(data) >= 0
                && lastVisiblePosition == repliesAdapter.getItemCount() - 2) {

            // Append only our own replies.
            scrollToLast();

        }
    }

    /**
     * Incoming reactions are shown only while the replies panel is not expanded.
     */
    @Override
    public void onReactionChanged(String reaction, boolean animate) {

        if (!expanded) {

            addReactionLocal(reaction, animate);

        }

    }

    @Override
    public void onJoinedChat() {

        bindJoinBar();

    }

    private void insertMention(ChatUserData chatUser) {

        replyEditText.insertMention(chatUser);

    }

    /**
     * Enables the button when the fade-in starts, so taps work during it; dimSendButton disables
     * the button when its fade ends.
     */
    private void enableSendButton() {

        if (!replyEditText.getText().toString().trim().equals("")) {

            sendButton.animate().alpha(1.0f).setDuration(200L).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);

                    sendButton.setEnabled(true);

                }
            });

        }

    }

    private void dimSendButton() {

        if (replyEditText.getText().toString().trim().equals("")) {

            sendButton.animate().alpha(0.5f).setDuration(200L).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    sendButton.setEnabled(false);

                }
            });

        }

    }

    /**
     * Any touch on the dialog dismisses it. For a deleted message, it also hides the keyboard and
     * asks the host to dismiss the viewer; for a deleted reply, only the dialog closes.
     */
    private void showDeletedDialog(final boolean isMessage) {

        Dialog dialog = new Dialog(hostActivity) {

            @Override
            public boolean onTouchEvent(MotionEvent event) {

                dismiss();

                if (listener != null && isMessage) {

                    CommonUtils.hideKeyboardForView(hostActivity, replyEditText);

                    listener.onDismissRequested();

                }

                return super.onTouchEvent(event);

            }

        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.deleted_dialog);

        TextView deletedText = (TextView) dialog.findViewById(R.id.deleted_text);

        if (isMessage) {

            deletedText.setText(resources.getString(R.string.message_deleted));

        } else {

            deletedText.setText(resources.getString(R.string.reply_deleted));

        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

    }

    /**
     * Adjust-nothing keeps the window from resizing when the keyboard opens over the text reaction
     * box.
     */
    public void showTextReactionBox() {

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        messageInputView = new TextReactionBox(hostActivity, this);

        messageInputView.setChatId(chatId);

        messageInputView.setMessageId(messageId);

        baseContainer.addView(messageInputView);

    }

    /**
     * Closes the picker, whose close animation passes the chosen emoji on. When the picker was
     * opened from the add button, reactionPending makes playback restart after the current run.
     * Playback then resumes from the saved progress.
     */
    @Override
    public void onEmojiPicked(Emoji emoji, long chatId, long messageId) {

        try {

            closeView(emojiPicker, messageId, emoji.getText());

            if (playbackListener != null) {

                playbackListener.onEmojiPickerClosed();

            }

            emojiPickerOpen = false;

            if (addingReaction) {

                reactionPending = true;

            }

            resumePlayback(true);

        } catch (Exception e) {

            e.printStackTrace();

        }

    }

    /**
     * Closing without a choice passes id 0 and no text, so closeView passes nothing on.
     */
    @Override
    public void onBackPressed() {

        addingReaction = false;

        closeView(emojiPicker, 0L, null);

        if (playbackListener != null) {

            playbackListener.onEmojiPickerClosed();

        }

        emojiPickerOpen = false;

        resumePlayback(true);

    }

    @Override
    public void onReactionSent(long chatId, long messageId, String text) {

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        if (text != null && !TextUtils.isEmpty(text)) {

            try {

                baseContainer.removeView(messageInputView);

                handleReactionSent(Long.valueOf(messageId), text, Boolean.valueOf(true));

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

    }

    @Override
    public void onReactionBoxClosed() {

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        baseContainer.removeView(messageInputView);

    }

    /**
     * An emoji chosen from the add button is posted as a reaction; otherwise the text becomes the
     * adapter's search text.
     */
    public void handleReactionSent(Long messageId, String text, Boolean closeTextBox) {

        if (addingReaction) {

            postReactionMessage(messageId, text);

        } else {

            repliesAdapter.setSearchText(text);

        }

    }

    private void postReactionMessage(Long messageId, String emoji) {

        this.addReactionLocal(emoji, true);

        new ReactionPoster(message).
                postReaction(true, emoji, getClassName());

        addingReaction = false;

    }

    /**
     * Adds the reaction to the row if its image is new and animates it if asked. It then raises
     * the cached total and rewrites the count label; for example, a total of 1 becomes 2 and the
     * label switches to the plural form.
     */
    private Reaction addReactionLocal(String reaction, boolean animate) {

        int startX = CommonUtils.getAbsoluteLeft(reactionAnimationView);
        int startY = CommonUtils.getAbsoluteTop(reactionAnimationView);

        int resId = EmojiHelper.getEmojiResId(reaction);

        Reaction r = new Reaction(reaction, "reaction", resId, false);

        // reactions must not be empty here, or add(size − 1, …) throws.
        // buildReactions guarantees the default reaction and the add button.
        if (!addedReactionIds.containsKey(resId)) {

            // Insert before the add button at the end.
            int size = reactions.size();
            this.reactions.add(size - 1, r);
            addedReactionIds.put(resId, true);

            addReactionView(r, 0);

        }

        if (animate) {

            new FloatingIconsAnimator(resId, hostActivity,
                    reactionAnimationView, startX, startY).launchIcons();

        }

        // Raises the cached total and rewrites the label from it; without cached stats, the bare
        // label is shown.
        EntityStats stats = CachedEntityGetter.getInstance().getMessageStats(message.getMessageId());

        if (stats != null) {

            stats.setTotalReactions(stats.getTotalReactions() + 1);

        }

        if (stats != null && stats.getTotalReactions() > 0) {

            if (stats.getTotalReactions() == 1) {

                reactionCountView.setText(resources.getString(R.string.reaction_with_bracket, stats.getTotalReactions()));

            } else {

                reactionCountView.setText(resources.getString(R.string.reactions_with_bracket, stats.getTotalReactions()));

            }

        } else {

            reactionCountView.setText(resources.getString(R.string.reactions));

        }

        return r;

    }

    /**
     * Player callback for the end of the file. It clears the playing flag and joins the completion
     * path that image timers also use.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        Log.d(logTag, "Video play completed on media player callback::" + messageId);

        videoPlaying = false;

        onVideoCompleted();

        setLoadingVisible(false);

    }

    /**
     * Fills the bar to 1000 and, 10 ms later on a Handler for the current thread's looper, decides
     * whether to replay or finish.
     */
    private void onVideoCompleted() {

        this.cancelCountdown();

        setProgress(1000);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                resumeAfterCompletion();

            }

        }, 10L);

    }

    /**
     * Restarts from the beginning with a full-length countdown. The video is started only when the
     * player, surface and preparation are ready. The timer starts in every case, so image messages
     * replay as well.
     */
    private void startPlayback() {

        this.cancelCountdown();

        createCountdown(videoDuration);

        try {

            if (videoPlayer != null && videoTextureView != null && videoSurfaceReady
                    && videoPrepared && !videoPlayer.isPlaying()) {

                videoPlayer.seekTo(0);

                videoPlayer.start();

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        playbackTimer.start();

    }

    /**
     * Creates the timer but does not start it; callers start it. Every 100 ms, the time left is
     * mapped to the 0–1000 bar: with 7000 ms in total and 5250 ms left, progress is 250. Only
     * image messages finish through onFinish; videos finish through onCompletion. The log line
     * reads the message, so a message must be bound first.
     */
    public void createCountdown(long remainingDuration) {

        Log.d(logTag, "setCountDownTimer :: Setting " + remainingDuration + " for message id = " +
                message.getMessageId());

        playbackTimer = new CountDownTimer(remainingDuration, 100L) {

            @Override
            public void onTick(long l) {

                progress = (int) ((videoDuration - l) * 1.0 * 1000.0 /
                        videoDuration);

                setProgress(progress);

            }

            @Override
            public void onFinish() {

                Log.d(logTag, "Video play completed on prepared::" + messageId);

                if (isImageMessage()) {

                    onVideoCompleted();

                }

            }

        };

    }

    /**
     * Takes the real duration from the player and registers the completion, size and info
     * listeners before starting it. The first rendered frame then arrives through infoListener.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {

        Log.d(logTag, "Duration::" + mediaPlayer.getDuration());

        videoDuration = mediaPlayer.getDuration();

        videoPrepared = true;

        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnInfoListener(infoListener);
        mediaPlayer.start();

    }

    /**
     * Reports progress to the host and the bar only while the fragment is visible; a hidden
     * fragment shows 0.
     */
    private void setProgress(int progress) {

        if (visibleToUser) {

            if (playbackListener != null) {

                playbackListener.onProgressChanged(messageId, progress);

            }

            videoProgressBar.setProgress(progress);

        } else {

            videoProgressBar.setProgress(0);

        }

    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

        Log.v(getClass().getName(), "onVideoSizeChanged called::" + messageId);

        if (width == 0 || height == 0) {

            Log.e(getClass().getName(), "Invalid video width(" + width + ") or height(" + height + ")");

        }

    }

    /**
     * On the first frame of a visible video, hides the cover and restarts the countdown from the
     * requested seek point. A seekTime of 500 with 12000 ms seeks to 6000 ms and counts down the
     * remaining 6000 ms. seekTime is then cleared, so later restarts begin at 0.
     */
    private void onFirstVideoFrame(MediaPlayer mediaPlayer) {

        if (visibleToUser) {

            videoCover.setVisibility(View.GONE);

            this.cancelCountdown();

            int seekTo = this.seekTime * (int) videoDuration / 1000;

            Log.d(logTag, "onFirstVideoFrameReceived :: Seeking to seekTime::" + seekTo + "::" + seekTo);

            if (this.seekTime > 0) {

                mediaPlayer.seekTo(seekTo);

            }

            this.seekTime = 0;

            createCountdown(videoDuration - seekTo);
            playbackTimer.start();

            videoPlaying = true;

        }

    }

    /**
     * Reuses the report button's click path: the reply id is put on the menu tag and the target
     * becomes 'reply' before the click.
     */
    @Override
    public void onReportAbuse(long replyId) {

        moreOptionsLayout.setTag(Long.valueOf(replyId));

        targetType = "reply";

        reportButton.performClick();

    }

    @Override
    public void onUserClick(int viewResId) {

        if (listener != null) {

            listener.onReactionSelected(viewResId);

        }

    }

    /**
     * Adds a running counter to the nanosecond clock, so two calls in the same nanosecond still
     * give different ids.
     */
    public long nextTempId() {

        return idCounter++ + System.nanoTime();

    }

    /**
     * Called when the panel drag detaches. It resizes the media, marks the panel not expanded and
     * resumes playback. For the live source it also marks the spotlight inactive, so the next
     * completion ends playback. The root click listener is removed and the gradient is shown
     * again.
     */
    @Override
    public void onDragDetached() {

        resizeVideo(AppGlobals.stateIdle);

        expanded = false;

        resumePlayback(true);

        if (spotlightSource.equalsIgnoreCase("liveSpotlightSource")) {

            activeSpotlight = false;

            if (playbackListener != null) {

                playbackListener.onSpotlightInactive();

            }

        }

        rootView.setOnClickListener(null);

        if (backgroundGradient != null) {
            backgroundGradient.setVisibility(View.VISIBLE);
        }

        if (playbackListener != null) {
            playbackListener.onPanelCollapsed();
        }

    }

    /**
     * Called when the drag attaches and the replies are open. It pauses playback, shrinks the
     * video to the 16:9 height and hides the gradient.
     */
    @Override
    public void onDragAttached() {

        pausePlayback();

        resizeVideo(defaultMediaHeight);

        expanded = true;

        if (backgroundGradient != null) {
            backgroundGradient.setVisibility(View.GONE);
        }

        if (playbackListener != null) {

            playbackListener.onPanelExpanded();

        }

    }

    /**
     * Opening the replies marks the spotlight active, so playback loops, and runs the one-time
     * replies setup and first request.
     */
    @Override
    public void onSecondaryReset() {

        if (playbackListener != null) {

            playbackListener.onRepliesOpened();

        }

        activeSpotlight = true;

        if (!initialDataRequested) {

            setupRepliesView();

            requestInitialData();

        }

    }

    /**
     * The split view reports each new primary height, and the video is fitted to it again.
     */
    @Override
    public void onPrimaryHeightChanged(int height) {

        resizeVideo(height);

    }

    /**
     * Marks the fragment hidden and applies that at once, which stops its media.
     */
    public void reloadVisibility() {

        this.cancelCountdown();

        setFragmentVisible(false);

        this.onVisibilityChanged();

    }

    /**
     * Marks the fragment visible at once but applies it 100 ms later, on a Handler for the current
     * thread's looper.
     */
    public void scheduleVisibilityUpdate() {

        setFragmentVisible(true);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onVisibilityChanged();
            }
        }, 100L);

    }

    /**
     * While the panel is collapsed, pressing the media pauses it and lifting or cancelling the
     * touch resumes it, so press-and-hold acts as pause. A touch on the menu backdrop closes the
     * menu. The base container and the join bar consume every touch, so touches do not reach the
     * views below. Other views return false.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (v.getId()) {

            case R.id.photo_viewer:

            case R.id.video_surface:

                if (!expanded) {

                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:

                            pausePlayback();

                            return true;

                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:

                            resumePlayback(true);

                            return true;

                        default:
                            break;

                    }

                }

                break;

            case R.id.more_options_frameLayout:

                hideView(moreOptionsLayout);

                return true;

            case R.id.base_fl:
            case R.id.join_chat_bar_rl:

                return true;

            default:
                break;

        }

        return false;
    }

    /**
     * Once the file is cached, tries to prepare it. prepareVideo also needs visibility and a ready
     * surface, and onVisibilityChanged calls it again when the page becomes visible.
     */
    @Override
    public void onDownloadComplete() {

        downloadComplete = true;

        Log.d(logTag, "downloadComplete calling prepareVideoIfAvailable");

        prepareVideo();

    }

    @Override
    public void onDownloadProgress(int progress) {

    }

    @Override
    public void onDownloadStarted() {

    }

    /**
     * Expects the spinner's background to be an AnimationDrawable, which is started and stopped
     * together with the spinner's visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoadingVisible(boolean visible) {

        if (visible) {

            loadProgress.setVisibility(View.VISIBLE);

            ((AnimationDrawable) loadProgress.getBackground()).start();

        } else {

            loadProgress.setVisibility(View.GONE);

            ((AnimationDrawable) loadProgress.getBackground()).stop();

        }

    }

    /**
     * Restarts a paused video on the current surface. It runs after the return from the camera or
     * the reactions screen, through onSurfaceTextureAvailable.
     */
    private void resumeVideoIfAvailable() {

        try {
            if (isVideoMessage() &&
                    videoPlayer != null && !videoPlayer.isPlaying() &&
                    surfaceTexture != null) {

                videoPlayer.setSurface(getVideoSurface());
                videoPlayer.start();

            }

        } catch (Exception e) {

            if (debugLogging) {

                Log.e(logTag, "resumeVideoIfAvailable Exception!");

            }

            e.printStackTrace();

        }

    }

    /**
     * When the texture differs from the stored one, replaces the Surface and releases the old
     * texture; it then resumes a video that was paused for another screen. Because
     * onSurfaceTextureDestroyed returns false, the view does not release the texture, and it is
     * released here when replaced.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

        videoSurfaceReady = true;

        if (surface != null && surface != this.surfaceTexture) {

            // Create a new surface for a changed texture.
            setVideoSurface(surface);

            if (this.surfaceTexture != null) {

                this.surfaceTexture.release();

            }

        }

        this.surfaceTexture = surface;

        if (pendingVideoStart) {

            pendingVideoStart = false;

            resumeVideoIfAvailable();

        }

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        videoSurfaceReady = false;

        return false;

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Routes clicks. Menu actions read the target id from the menu tag that showMenuFor set. Taps
     * on the reply box open the host's composer. The camera pauses playback and sets
     * pendingVideoStart, join taps pause and show the join popup, and the bottom text collapses
     * the panel.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.add_text_reaction_ll:

                openTextReactionBox();

                break;

            case R.id.close_iv:

                if (listener != null) {
                    listener.onCloseRequested();
                }
                break;

            case R.id.copy:

                copyMessage();

                hideView(moreOptionsLayout);

                break;

            case R.id.resend:

                // The menu tag must hold a Long for this cast.
                PendingMessageEntityModel.getInstance().sendMessage((Long) moreOptionsLayout.getTag());

                hideView(moreOptionsLayout);

                break;

            case R.id.resend_all:

                resendAllPending();

                hideView(moreOptionsLayout);

                break;

            case R.id.edit_location:

                hideView(moreOptionsLayout);

                if (listener != null) {

                    listener.onEditLocationRequested(((Long) moreOptionsLayout.getTag()).longValue());

                }

                break;

            case R.id.msg_notify_users:

                moreOptionsLayout.setVisibility(View.GONE);

                if (listener != null) {

                    long uidMessage = (Long) moreOptionsLayout.getTag();

                    listener.onNotifyUsers(uidMessage, chatId);

                }

                break;

            case R.id.delete:

                onDeleteClicked(((Long) moreOptionsLayout.getTag()).longValue());
                hideView(moreOptionsLayout);
                break;

            case R.id.report:

                hideView(moreOptionsLayout);
                // This payload comes back in onInstall, which sends the report for the tagged id.
                reportHelper.setPayload("report_message");
                reportHelper.setText("Brightchat is a safe community with 0 tolerance for bullying or abuse. Click below to Report this message and user and our team will review it immediately.");
                reportHelper.setHeading("Report Message");
                reportHelper.setListener(this);
                reportHelper.show();
                break;

            case R.id.more_options:

                setReplyTarget(messageId, "message");

                break;

            case R.id.base_fl:

                // Tapping the base while the secondary panel shows calls expand, the same step
                // handleBackPress uses to leave the replies.
                if (!splitView.isSecondaryHidden()) {

                    splitView.expand();
                }

                break;

            case R.id.type_reply_ll:
            case R.id.send_button:
            case R.id.invisible_over_text_box:

                // Turns off the first-reply popup until onResume turns it back on.
                presenter.toggleFirstReplyReceiver(false);
                CommonUtils.showKeyboardForEditText(replyEditText);
                openReplyComposer(chatId, message);
                break;

            case R.id.embedded_camera_icon:

                pausePlayback();

                pendingVideoStart = true;

                if (listener != null) {

                    listener.onCameraRequested(
                            chatId,
                            messageId,
                            replyEditText.getEditableText(),
                            nextTempId()
                    );

                }

                break;

            case R.id.join_chat_bar_rl:
            case R.id.join_tv:

                Runnable commonRunnable = new Runnable() {
                    @Override
                    public void run() {

                        resumePlayback(true);

                    }
                };

                pausePlayback();

                showJoinPopup(false);

                break;

            case R.id.bottom_text_view:

                splitView.collapse();

                break;

            default:
                break;

        }

    }

    /**
     * The popup is made once and reused. showThanks is true only when the view model reports a
     * first reply.
     */
    private void showJoinPopup(boolean showThanks) {

        if (reactionSheet == null) {

            reactionSheet = new JoinConversationPopup(getActivity(), chatId);

        }

        reactionSheet.setShowThanks(showThanks);
        reactionSheet.setShowGoToChannel(true);
        reactionSheet.setListener(this);
        reactionSheet.showPopup();

    }

    @Override
    public void onFirstReplyPopup() {

        showJoinPopup(true);

    }

    @Override
    public void onMessageSent() {

    }

    @Override
    public void onOpenChat(long replyId) {

        if (listener != null) {

            listener.onReplyTapped(replyId);

        }

    }

    @Override
    public void onDismissed() {

    }

    private void openTextReactionBox() {

        if (conversation != null) {

            showTextReactionBox();

        }

    }

    private void openEmojiPicker() {

        if (conversation != null) {

            showTextReaction();

        }

    }

    /**
     * Asks the retrial service to resend pending messages for this conversation and message.
     */
    private void resendAllPending() {

        Intent retrialIntent = new Intent(getActivity(), MessageRetrialService.class);

        retrialIntent.putExtra("conversation_id", this.chatId);

        retrialIntent.putExtra("message_id", this.messageId);

        CommonUtils.startMessageRetrialService(getActivity(), retrialIntent);

    }

    /**
     * Copies the formatted text of the tagged message or reply. An id of 0 or less copies nothing,
     * and nothing is copied unless the source is a BaseMessageData.
     */
    private void copyMessage() {

        ClipboardManager clipboardManager = (ClipboardManager) hostActivity.getSystemService(Context.CLIPBOARD_SERVICE);

        long selectedId = (Long) moreOptionsLayout.getTag();

        if (selectedId > 0L) {

            Object baseMessageData;

            FormattedBaseMessage formattedMessage;

            if (targetType.equalsIgnoreCase("message") && message != null) {

                baseMessageData = message;

                formattedMessage = new FormattedReply(message);

            } else {

                baseMessageData = repliesAdapter.getReply(selectedId);

                formattedMessage = new FormattedConversation((ReplyData) baseMessageData);

            }

            if (baseMessageData instanceof BaseMessageData) {

                clipboardManager.setText(formattedMessage);

                Toast.makeText(getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();

            }

        }

    }

    /**
     * Shows the menu and pauses playback; hideView resumes it. moreOptionsShown lets
     * handleBackPress close the menu first.
     */
    public void showView(View view) {

        view.setVisibility(View.VISIBLE);

        pausePlayback();

        moreOptionsShown = true;

    }

    public void hideView(View view) {

        view.setVisibility(View.GONE);

        resumePlayback(true);

        moreOptionsShown = false;

    }

    /**
     * Hidden entries are deleted locally and removed from the list straight away; visible ones go
     * through a confirmation dialog that asks the view model.
     */
    private void onDeleteClicked(long messageId) {

        BaseMessageData messageData = null;

        if (targetType.equalsIgnoreCase("message")) {

            messageData = this.message;

        } else if (targetType.equalsIgnoreCase("reply")) {

            messageData = (ReplyData) repliesAdapter.getReply(messageId);

        }

        if (messageData.isHidden()) {

            PendingMessageEntityModel.getInstance().deleteMessage(messageId);

            repliesAdapter.removeReply(messageId);

        } else {

            showDeleteDialog(messageId);

        }

    }

    /**
     * Builds the confirmation text from three styled spans joined by spaces: two light-weight
     * parts in one colour on either side of a bold part in another colour. Confirming sends
     * delete_message or delete_reply according to targetType, and every dismissal hides the
     * keyboard.
     */
    private void showDeleteDialog(final long messageId) {

        final Dialog dialog = new Dialog(hostActivity);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_message_dialog);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Typeface regularTypeface = TypefaceLoader.getTypeface(hostActivity, "fonts/SourceSansPro-Light.ttf");

        Typeface boldTypeface = TypefaceLoader.getTypeface(hostActivity, "fonts/SourceSansPro-Bold.ttf");

        TextView text = (TextView) dialog.findViewById(R.id.delete_chat_dialog_text);

        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_action);

        TextView delete = (TextView) dialog.findViewById(R.id.delete_action);

        SpannableString messageContent = new SpannableString(resources.getString(R.string.this_message));

        int length = messageContent.length();

        messageContent.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)), 0, length, 0);

        messageContent.setSpan(new CustomTypefaceSpan("", regularTypeface), 0, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        SpannableString deletedContent = new SpannableString(resources.getString(R.string
                .permanently_deleted));

        int deletedLength = deletedContent.length();

        deletedContent.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_30b3c5)), 0, deletedLength, 0);

        deletedContent.setSpan(new CustomTypefaceSpan("", boldTypeface), 0, deletedLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        SpannableString areYouSureContent = new SpannableString(resources.getString(R.string.are_you_sure));

        int areYouSureLength = areYouSureContent.length();

        areYouSureContent.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)), 0, areYouSureLength, 0);

        areYouSureContent.setSpan(new CustomTypefaceSpan("", regularTypeface), 0, areYouSureLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        text.setText(TextUtils.concat(messageContent, " ", deletedContent, " ", areYouSureContent));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dialog.dismiss();

                if (targetType.equalsIgnoreCase("message")) {

                    new ActionRequestTask("delete_message").dispatchAction(Long.valueOf(messageId));

                } else if (targetType.equalsIgnoreCase("reply")) {

                    new ActionRequestTask("delete_reply").dispatchAction(Long.valueOf(messageId));

                }

            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                CommonUtils.hideKeyboard(hostActivity);

            }
        });

        dialog.show();

    }

    /**
     * Handles the confirm button of the report dialog; only the report payload does anything.
     */
    @Override
    public void onInstall(String payload) {

        switch (payload) {

            case "report_message":

                new ActionRequestTask("report_message").
                        dispatchAction(Long.valueOf(((Long) moreOptionsLayout.getTag()).longValue()));

                break;

            default:
                break;

        }

    }

    @Override
    public void onCancel(String payload) {

    }

    @Override
    public void onBottomClick(String payload) {

    }

    @Override
    public void onUserSelected(ChatUserData chatUser) {

        insertMention(chatUser);

    }

    @Override
    public void onReactionQueued() {

    }

    @Override
    public void onReactionFailed() {

    }

    /**
     * Fits the video into the given height, limited to the display width.
     *
     * @param height available height
     */
    private void resizeVideo(int height) {

        if (videoPlayer != null && videoLayoutParams != null &&
                videoWidth > 0 && videoHeight > 0) {

            Integer displayWidth = AppGlobals.displayWidth;
            // The width at the given height keeps the aspect ratio. If that width would overflow
            // the display, the width is set to the display width and the height is derived from
            // it. A 1280x720 video at height 607 gets 1079x607; at height 1920, the width of 3413
            // overflows, which gives 1080x607.
            double ratio = videoWidth * 1.0 / videoHeight;
            int widthAtMaxHeight = (int) (height * ratio);

            if (widthAtMaxHeight > displayWidth.intValue()) {

                videoLayoutParams.width = displayWidth;
                videoLayoutParams.height = (int) (displayWidth.intValue() / ratio);

            } else {

                videoLayoutParams.height = height;
                videoLayoutParams.width = widthAtMaxHeight;

            }

            videoTextureView.setLayoutParams(videoLayoutParams);

        }

    }

    /**
     * Loads an image through the shared Volley loader and tags the view with the encoded URL, so a
     * late scaled result can check that the view still shows that URL. Small bitmaps are shown at
     * once, and larger ones are scaled by LoadImage on the executor. A failed load still sets
     * imageLoaded, so an image message's countdown starts.
     */
    private void loadImage(String key, final ImageView imageView) {

        String url = ImageUtil.encodeImageUrl(key);

        imageView.setTag(url);

        setLoadingVisible(true);

        VolleyManager.getImageLoader().get(url, new com.talronix.pepoandroid.volley.toolbox.ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                imageLoaded = true;

                if (isImageMessage()) {

                    setLoadingVisible(false);
                    startImageCountdown();

                }

            }

            @Override
            public void onResponse(com.talronix.pepoandroid.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {

                Bitmap bitmap = response.getBitmap();

                if (bitmap != null) {

                    Log.d(logTag, "width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());

                    // Bitmaps no wider than lowResWidth and no taller than maxPhotoWidth are shown
                    // as delivered; a null bitmap is ignored.
                    if (bitmap.getWidth() <= AppGlobals.lowResWidth && bitmap.getHeight() <= AppGlobals.maxPhotoWidth) {

                        imageView.setImageBitmap(bitmap);

                        imageLoaded = true;

                        if (isImageMessage()) {

                            setLoadingVisible(false);
                            startImageCountdown();

                        }

                    } else {

                        // Large bitmaps are scaled down in the background.
                        try {

                            new LoadImage(imageView, bitmap).executeOnExecutor(AppGlobals.taskExecutor);

                        } catch (Exception e) {

                            if (debugLogging) {

                                Log.e(logTag, "loadImage onResponse Exception!");

                            }

                            e.printStackTrace();

                        }

                    }

                }

            }

            // A thumbnail delivered as a base64 data URL in a response header is decoded and shown
            // on the main thread until the full image arrives.
            @Override
            public void onResponseHeaders(com.talronix.pepoandroid.volley.toolbox.ImageLoader.ImageContainer response, Map<String, String> headers) {

                Log.d(getClass().getName(), "Response Header Received");

                // Look for the thumbnail data.
                if (headers.get("X-Pepo-Thumb") != null) {

                    // Remove prefix.
                    String base64HeaderRemoved = headers.get("X-Pepo-Thumb").replace("data:image/jpeg;base64,", "");
                    byte[] decodedString = Base64.decode(base64HeaderRemoved, Base64.DEFAULT);
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    Log.d("Base64 Header", base64HeaderRemoved);
                    // Show the header thumbnail until the image is loaded.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }

            }
        });

    }

    /**
     * Creates a Surface from the current texture on first use; setVideoSurface replaces it when
     * the texture changes.
     */
    public Surface getVideoSurface() {

        if (surface == null) {

            if (debugLogging) {

                Log.d(logTag, "This is not expected.");

            }

            surface = new Surface(surfaceTexture);

        }

        return surface;

    }

    /**
     * Releases the previous Surface before wrapping the new texture.
     */
    public void setVideoSurface(SurfaceTexture surfaceTexture) {

        if (this.surface != null) {

            this.surface.release();

        }

        this.surface = new Surface(surfaceTexture);

    }

    private boolean isVideoMessage() {

        return messageType.equalsIgnoreCase("video");

    }

    public boolean isImageMessage() {

        return messageType.equalsIgnoreCase("image");

    }

    /**
     * Stops the countdown and saves the bar's value in progress, so resumePlayback continues from
     * there. The player is paused only if it is playing.
     */
    public void pausePlayback() {

        Log.d(getClass().getName(), "Paused Called");

        this.cancelCountdown();

        if (videoProgressBar != null) {

            progress = videoProgressBar.getProgress();

        }

        try {

            if (videoPlayer != null && videoPlayer.isPlaying()) {

                videoPlayer.pause();

            }

        } catch (Exception e) {

            if (debugLogging) {

                Log.e(logTag, "pausePlaybackOnOtherInteractions Exception!");

            }

            e.printStackTrace();

        }

    }

    /**
     * Restarts the countdown for the time left; for example, progress 400 of 7000 ms leaves 4200
     * ms. With startPlayback false, it does nothing while expanded. A video resumes only once
     * prepared, and an image only once loaded and visible. The timer is created in every case but
     * started only in those two.
     */
    public void resumePlayback(boolean startPlayback) {

        if (!expanded || startPlayback) {

            Log.d(getClass().getName(), "Resuming Called");

            long playbackStartTime = videoDuration - videoDuration * progress / 1000L;

            Log.d(getClass().getName(), "Time time from resume:::" + messageId + "::" + progress + "::" + playbackStartTime);

            this.cancelCountdown();

            createCountdown(playbackStartTime);

            try {

                if (isVideoMessage() && videoPlayer != null && videoPrepared && !videoPlayer.isPlaying()) {

                    videoPlayer.start();

                    playbackTimer.start();

                } else if (isImageMessage() && imageLoaded && visibleToUser) {

                    playbackTimer.start();

                }

            } catch (Exception e) {

                if (debugLogging) {

                    Log.e(logTag, "startPlaybackOnOtherInteractions Exception!");

                }

                e.printStackTrace();

            }

        }

    }

    /**
     * Prepares this message's cached video. It needs the download finished, the fragment visible,
     * the texture view present and its surface ready, and the view's tag must match this message.
     * The player is reset, pointed at the local file and the surface, and prepared in the
     * background; onPrepared starts it.
     */
    private void prepareVideo() {

        try {

            Log.d(logTag, "Trying to start video::" + downloadComplete + "::" + visibleToUser + "::" +
                    videoTextureView + "::" + messageId + "::" + videoSurfaceReady);

            if (downloadComplete && visibleToUser && videoTextureView != null && videoSurfaceReady) {

                Log.d(getClass().getName(), "Video Local Path::" + localVideoPath);

                if (messageId == ((Long) videoTextureView.getTag()).longValue() && videoPlayer != null) {

                    videoPlayer.reset();

                    setLoadingVisible(false);

                    this.cancelCountdown();

                    // Play the downloaded local file.
                    videoPlayer.setDataSource(localVideoPath);

                    videoPlayer.setSurface(getVideoSurface());

                    videoPlayer.setOnPreparedListener(this);
                    videoPlayer.prepareAsync();

                }

            }

        } catch (Exception e) {

            if (debugLogging) {

                Log.e(logTag, "prepareVideoIfAvailable Exception!");

            }

            e.printStackTrace();

        }

    }

    /**
     * Pauses, tells the host the picker opened, and slides a new emoji picker in over the base
     * container. The choice comes back through onEmojiPicked or onBackPressed.
     */
    public void showTextReaction() {

        pausePlayback();

        emojiPickerOpen = true;

        if (playbackListener != null) {

            playbackListener.onEmojiPickerOpened();

        }

        emojiPicker = new EmojiPickerView(this.hostActivity);
        emojiPicker.setmListener(this);
        emojiPicker.initViews();
        emojiPicker.setmChatId(chatId);
        emojiPicker.setmMessageId(messageId);

        showAnimatedView(emojiPicker);

        CommonUtils.hideKeyboardForView(hostActivity, replyEditText);

    }

    /**
     * Adds the view to the base container and slides it in from the bottom; fill-after keeps it in
     * its final position.
     */
    public void showAnimatedView(View view) {

        Animation transition = AnimationUtils.loadAnimation(hostActivity, R.anim.slide_in_bottom);
        transition.setFillAfter(true);
        transition.setFillEnabled(true);

        baseContainer.addView(view);

        view.startAnimation(transition);

        transition.setAnimationListener(new Animation.AnimationListener() {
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
     * Slides the view down by 5.2 times its own height over 400 ms and removes it from the
     * container. When the animation ends and both an id above 0 and a reaction are given, the
     * reaction goes to handleReactionSent.
     */
    public void closeView(View viewToRemove, final long replyId, final String reaction) {

        Animation textReactionClose = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 5.2f);

        textReactionClose.setDuration(400L);
        textReactionClose.setFillAfter(true);
        textReactionClose.setFillEnabled(true);
        viewToRemove.startAnimation(textReactionClose);

        baseContainer.removeView(viewToRemove);

        textReactionClose.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Log.d(getClass().getName(), "Close Animation Complete");

                if (replyId > 0L && !TextUtils.isEmpty(reaction)) {

                    try {

                        handleReactionSent(Long.valueOf(replyId), reaction, Boolean.valueOf(!addingReaction));

                    } catch (Exception e) {

                        if (debugLogging) {

                            Log.e(logTag, "onAnimationEnd Exception!");

                        }

                        e.printStackTrace();

                    }

                }

            }
        });

    }

    private void setSoftInputMode(int softInputMode) {

        hostActivity.getWindow().setSoftInputMode(softInputMode);

    }

    /**
     * A media tap inside a reply pauses playback and asks the host to open that message in its
     * chat.
     */
    @Override
    public void onMediaClick(long messageId) {

        pausePlayback();

        if (listener != null) {

            listener.onChatMessageSelected(chatId, messageId);

        }

    }

    @Override
    public void onAddReaction(long messageId) {

        openEmojiPicker();

    }

    @Override
    public void onShowAllReactions(long messageId) {

        openTextReactionBox();

    }

    @Override
    public void onMoreOptions(long messageId) {

        // Menus opened from the adapter target a reply; the top panel's menu uses setReplyTarget
        // with 'message'.
        targetType = "reply";

        showMenuFor(messageId);

    }

    /**
     * Tags the menu with the id, sets each button's visibility for the target and the current
     * user, and shows the menu. For the message, copy needs text, delete needs the sender or a
     * host, location editing is for the sender only (labelled 'Add Location' when no place is
     * set), and report is for other users. For a reply, report is hidden, and a hidden reply shows
     * the resend options only when its cached status marks a failed send. A visible reply allows
     * delete to hosts, the message sender or the reply sender.
     */
    private void showMenuFor(long messageId) {

        this.moreOptionsLayout.setTag(Long.valueOf(messageId));

        if (targetType.equalsIgnoreCase("message")) {

            if (TextUtils.isEmpty(message.getText())) {

                copyButton.setVisibility(View.GONE);

            } else {

                copyButton.setVisibility(View.VISIBLE);

            }

            if (message.getSenderId() != loggedInUser.getUserId() && !isAdmin) {

                deleteButton.setVisibility(View.GONE);

            } else {

                deleteButton.setVisibility(View.VISIBLE);

            }

            if (message.getSenderId() == loggedInUser.getUserId()) {

                if (TextUtils.isEmpty(message.getTaggedPlace())) {

                    editLocationButton.setText("Add Location");

                } else {

                    editLocationButton.setText(editLocationLabel);

                }

                editLocationButton.setVisibility(View.VISIBLE);

            } else {

                editLocationButton.setVisibility(View.GONE);

            }

            if (loggedInUser.getUserId() != message.getSenderId()) {

                reportButton.setVisibility(View.VISIBLE);

            } else {

                reportButton.setVisibility(View.GONE);

            }

            notifyUsersButton.setVisibility(View.VISIBLE);

        } else if (targetType.equalsIgnoreCase("reply")) {

            reportButton.setVisibility(View.GONE);

            Object object = repliesAdapter.getReply(messageId);

            if (object instanceof BaseMessageData) {

                BaseMessageData data = (BaseMessageData) object;

                if (data.isHidden()) {

                    if (data.getCachedMessageStatus() != null && data.getCachedMessageStatus().equalsIgnoreCase("is_temp_failed")) {

                        resendButton.setVisibility(View.VISIBLE);
                        resendAllButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                        copyButton.setVisibility(View.GONE);
                        editLocationButton.setVisibility(View.GONE);
                        notifyUsersButton.setVisibility(View.GONE);
                        showView(moreOptionsLayout);

                    }

                } else {

                    if (TextUtils.isEmpty(data.getText())) {

                        copyButton.setVisibility(View.GONE);

                    } else {

                        copyButton.setVisibility(View.VISIBLE);

                    }

                    if (!isAdmin && loggedInUser.getUserId() != message.getSenderId()
                            && data.getSenderId() != loggedInUser.getUserId()) {

                        if (deleteButton != null) {
                            deleteButton.setVisibility(View.GONE);
                        }

                    } else if (deleteButton != null) {

                        deleteButton.setVisibility(View.VISIBLE);

                    }

                    if (data.getSenderId() == loggedInUser.getUserId()) {

                        if (TextUtils.isEmpty(data.getTaggedPlace())) {

                            editLocationButton.setText("Add Location");

                        } else {

                            editLocationButton.setText(editLocationLabel);

                        }

                        editLocationButton.setVisibility(View.VISIBLE);

                    } else {

                        editLocationButton.setVisibility(View.GONE);

                    }

                    resendAllButton.setVisibility(View.GONE);
                    notifyUsersButton.setVisibility(View.VISIBLE);

                }

            }

        }

        showView(moreOptionsLayout);

    }

    /**
     * Sets the target and collapses the panel before showing the menu.
     */
    public void setReplyTarget(long messageId, String targetType) {

        this.targetType = targetType;

        splitView.collapse();

        showMenuFor(messageId);

    }

    /**
     * Pauses, then asks the host to open the reply composer for the message.
     */
    public void openReplyComposer(long chatId, BaseMessageData message) {

        pausePlayback();

        if (listener != null) {

            listener.onReplyComposerRequested(chatId, message.getMessageId());

        }

    }

    @Override
    public void onLinkTracked(String url, String title, String description) {

        if (listener != null) {

            listener.onLinkOpen(url, title, description);

        }

    }

    @Override
    public void onInt(int payload) {

        if (listener != null) {

            listener.onReactionSelected(payload);

        }

    }

    /**
     * Only places that carry a positive message id are sent to the view model, together with the
     * current target type.
     */
    public void submitPlace(Place place) {

        if (place != null && place.getMessageId() > 0L) {

            presenter.updateLocation(place, this.targetType);

        }

    }

    /**
     * Pauses and sets pendingVideoStart before handing off, so the video restarts when its surface
     * comes back.
     */
    @Override
    public void onReactionsClick(long conversationId, long messageId) {

        pausePlayback();

        pendingVideoStart = true;

        if (listener != null) {

            listener.onReplySubmitted(conversationId, messageId);

        }

    }

    /**
     * Handles the back press inside the fragment.
     *
     * @return true if the back press was not consumed
     */
    public boolean handleBackPress() {

        // Closes the innermost layer first: the emoji picker, then an open replies panel (also
        // hiding the keyboard and the menu), then the menu. Only when none of these is open is the
        // press passed on, after the player is released and the window flags are restored.
        boolean notConsumed = true;

            if (emojiPickerOpen) {

                onBackPressed();

                notConsumed = false;

            } else if (splitView != null && !splitView.isSecondaryHidden()) {

                splitView.expand();

                CommonUtils.hideKeyboardForView(getActivity(), replyEditText);

                hideView(moreOptionsLayout);

                notConsumed = false;

            } else if (this.moreOptionsShown) {

                hideView(moreOptionsLayout);

                notConsumed = false;

            } else {

                // Released and nulled here; the playback methods check for a null player.
                if (videoPlayer != null) {
                    videoPlayer.release();
                    videoPlayer = null;
                }

                setNormalWindowFlags();

            }

        return notConsumed;

    }

    public boolean isBackAllowed() {

        return true;

    }

    /**
     * Takes the host window out of full-screen mode.
     */
    public void setNormalWindowFlags() {

        if (hostActivity != null) {

            hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            hostActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        }

    }

    /**
     * Events the fragment reports to its host: progress on the 0–1000 scale, the expiry countdown
     * and expiry, the end of playback, and the open or closed state of the panel and the picker.
     */
    public interface PlaybackCallbacks {

        void onSpotlightInactive();

        void onSpotlightExpired(long messageId);

        void onProgressChanged(long messageId, int progress);

        void onExpiryTick(long messageId, String remainingTime);

        void onRepliesOpened();

        void onPlaybackFinished();

        void onPanelCollapsed();

        void onPanelExpanded();

        void onEmojiPickerOpened();

        void onEmojiPickerClosed();

    }

    /**
     * Navigation and action requests that the host activity must handle; onAttach rejects hosts
     * that do not implement it.
     */
    public interface FragmentInteractionListener {

        void onReactionSelected(int viewResId);

        void onEditLocationRequested(long messageId);

        void onChatMessageSelected(long chatId, long messageId);

        void onCameraRequested(long chatId, long messageId, Editable caption, long newMessageId);

        void onLinkOpen(String url, String title, String description);

        void onReplyTapped(long messageId);

        void onReplyComposerRequested(long chatId, long messageId);

        void onReplySubmitted(long chatId, long messageId);

        void onNotifyUsers(long messageId, long chatId);

        void onCloseRequested();

        void onDismissRequested();

    }

    /**
     * Turns a request name into view model calls. 'initial_data' loads the first page at
     * pageCursor plus the message, 'more_data' loads a page with cursor 0, and any other name does
     * nothing. Loading is marked first, so the scroll listener stops asking for pages until
     * onRepliesLoaded clears it. It runs on the caller's thread and returns null.
     */
    private class PageRequestTask {

        String requestType;

        String direction;

        public PageRequestTask(String requestType, String direction) {

            this.requestType = requestType;

            this.direction = direction;

        }

        protected void markLoading() {

            loadingData = true;

        }

        protected Void runRequest(Object params) {

            int action = 0;

            try {

                switch (requestType) {

                    case "initial_data":

                        break;

                    case "more_data":

                        action = 1;

                        break;

                    default:

                        action = -1;

                        break;

                }

                switch (action) {

                    case 0:

                        this.markLoading();

                        presenter.loadReplies(direction, pageCursor);

                        presenter.loadMessage();

                        break;

                    case 1:

                        this.markLoading();

                        presenter.loadReplies(direction, 0);

                        break;

                    default:

                        break;

                }

            } catch (Exception e) {

                if (debugLogging) {

                    Log.e(logTag, "processRequest Exception!");

                }

                e.printStackTrace();

            }

            return null;

        }

    }

    /**
     * Scales a large bitmap on the executor. The result is shown only if the view's tag still
     * matches the URL captured at creation, so a view reused for another image keeps that image.
     * The scaled bitmap is then put in the image cache under the URL.
     */
    private class LoadImage extends AsyncTask {

        private ImageView imv = null;

        private String url = null;

        private Bitmap bitmap = null;

        @Override
        protected Object doInBackground(Object[] objects) {

            return scaleBitmap(objects);

        }

        @Override
        protected void onPostExecute(Object o) {

            showResult((Bitmap) o);

        }

        /**
         * Keeps nothing unless the view carries a tag; without one, showResult skips the result.
         */
        public LoadImage(ImageView imv, Bitmap bitmap) {

            if (imv != null && imv.getTag() != null) {

                this.imv = imv;

                this.url = imv.getTag().toString();

                this.bitmap = bitmap;

            }

        }

        protected Bitmap scaleBitmap(Object... args) {

            try {

                bitmap = BitmapUtils.scaleToDefault(bitmap);

            } catch (Exception e) {

                if (debugLogging) {

                    Log.e(logTag, "doInBackground Exception!");

                }

                e.printStackTrace();

            }

            return bitmap;

        }

        protected void showResult(Bitmap result) {

            if (imv != null && result != null && imv.getTag().toString().equals(url)) {

                imv.setImageBitmap(result);

                imageLoaded = true;

                if (isImageMessage()) {

                    setLoadingVisible(false);

                    startImageCountdown();

                }

                VolleyManager.getImageLoader().cacheBitmap(url, 0, 0, ImageView.ScaleType.CENTER_CROP, this.bitmap);

            } else {

                Log.d(getClass().getName(), "imv: " + imv + ", result: " + result + ", imv" +
                        ".getTag().toString().equals(url): " + (imv != null &&
                        imv.getTag().toString().equals(url)));

            }

        }

    }

    /**
     * Dispatches named actions to the view model or the suggestion panel on the caller's thread.
     * Delete and report pass the current targetType, and report takes its id from the menu tag,
     * not from the payload. Exceptions are caught and printed.
     */
    public class ActionRequestTask {
        private long deletedMessageId;
        JSONObject requestJson = new JSONObject();
        JSONObject responseJson = new JSONObject();
        private int attempt = 0;
        JSONObject paramsJson = new JSONObject();
        JSONObject dataJson = new JSONObject();
        JSONObject metaJson = new JSONObject();
        JSONArray idArray = new JSONArray();
        JSONObject extraJson = new JSONObject();
        JSONObject optionsJson = new JSONObject();
        private String actionName;

        public ActionRequestTask(String actionName) {
            this.actionName = actionName;
        }

        private void dispatchAction(Object payload) {
            try {
                switch (actionName) {
                    case "get_suggestions":
                        getSuggestions((String) payload);
                        break;
                    case "increase_view_count":
                        presenter.increaseViewCount();
                        break;
                    case "delete_message":
                        deletedMessageId = (Long) payload;
                        presenter.deleteMessage(deletedMessageId, targetType);
                        break;
                    case "delete_reply":
                        deletedMessageId = (Long) payload;
                        presenter.deleteMessage(deletedMessageId, targetType);
                        break;
                    case "report_message": {
                        long messageId = (Long) moreOptionsLayout.getTag();
                        presenter.reportMessage(messageId, targetType);
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                if (debugLogging) {
                    Log.e(logTag, "processRequest Exception!");
                }
                e.printStackTrace();
            }
        }

        private void getSuggestions(String input) {

            autoSuggest.filterSuggestions(input);

        }
    }
}
