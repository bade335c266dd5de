/*
 * Shows one chat message with its thread of replies and, for image or video messages, a media
 * panel above a SplitView that the user drags between a collapsed and an expanded layout. The host
 * activity must implement OnFragmentInteractionListener. newInstance stores the ids, onAttach
 * builds the RepliesAdapter and onCreateView wires the views. onActivityCreated creates the
 * MessageRepliesViewModel, and onResume or the end of the entry animation calls reloadIfNeeded to
 * start loading. The view model answers through onMessageLoaded, onRepliesLoaded and the other
 * listener methods, which feed bindMessage and the adapter, while scrolling pages in more replies
 * through loadMoreReplies under the isLoading flag and the end markers. Option-menu actions carry
 * the target id in the tag of moreOptionsLayout and its kind in actionType, and end in the view
 * model, through RequestTask, or in the host listener.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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

import com.talronix.pepoandroid.BaseActivity;
import com.talronix.pepoandroid.customview.AutoSuggestLayout;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.CustomVideoView;
import com.talronix.pepoandroid.customview.EmojiPickerView;
import com.talronix.pepoandroid.customview.JoinConversationPopup;
import com.talronix.pepoandroid.customview.MediaControllerView;
import com.talronix.pepoandroid.customview.ShareClickListener;
import com.talronix.pepoandroid.customview.SplitView;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.messageview.ShareMessageView;
import com.talronix.pepoandroid.customview.messageview.TextReactionBox;
import com.talronix.pepoandroid.customview.typeface.MentionsEditText;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.ViewModel.MessageRepliesViewModel;
import com.talronix.pepoandroid.helpers.adapters.RepliesAdapter;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedBaseMessage;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedConversation;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.helpers.postmessage.MessageRetrialService;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.helpers.youtubeplayer.YoutubePlayerView;
import com.talronix.pepoandroid.helpers.youtubeplayer.config.PlayerParams;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.feed2.EntityStats;
import com.talronix.pepoandroid.pojos.feed2.ImageContent;
import com.talronix.pepoandroid.pojos.feed2.VideoContent;
import com.talronix.pepoandroid.pojos.mention.ChatUserData;
import com.talronix.pepoandroid.pojos.mention.MentionQueryCallback;
import com.talronix.pepoandroid.pojos.mention.QueryToken;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance is the listener for the media player, video view, split panel, suggestion overlay,
 * emoji picker, reaction box, join popup, share view, view model, adapter, formatted content and
 * report dialog, so all of these call back into this fragment; onDetach clears most of those
 * registrations.
 */
@SuppressWarnings("ALL")
public class MessageDetailsFragment extends Fragment implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener, View.OnClickListener, View.OnTouchListener,
        CustomVideoView.PlayPauseListener, SplitView.PanelListener, AutoSuggestLayout.UserSelectListener,
        MediaControllerView.MediaPlayerControl, EmojiPickerView.EmojiSelectionListener,
        TextReactionBox.TextReactionListener, JoinConversationPopup.JoinPopupListener, ShareClickListener.ShareProgressListener, MessageRepliesViewModel.MessageRepliesListener,
        RepliesAdapter.ReplyListener, FormattedBaseMessage.MessageListener, InstallDialogBuilder.InstallDialogListener, MentionQueryCallback {

    /**
     * Set only by newInstance, not read from the arguments Bundle; both ids feed the adapter, the
     * view model, the suggestion overlay and every entity-cache lookup.
     */
    private long conversationIdValue, messageIdValue;
    /**
     * Scroll snapshots written by the replies scroll listener and read by the paging checks, the
     * keepScroll decision in onRepliesLoaded and the follow-the-end check in applyReplyUpdate.
     */
    private static int firstVisiblePosition = 0;
    private static int lastCompletelyVisiblePosition = 0;
    private static int lastVisiblePosition, childCount;
    /**
     * Values for displayMode: MODE_REPLY makes the adapter focus the message row, MODE_VIDEO
     * expands the media panel and turns on autoplay for the embedded player, and MODE_DEFAULT
     * collapses the panel unless in preview.
     */
    public static int MODE_DEFAULT = 0;
    public static int MODE_REPLY = 1;
    public static int MODE_VIDEO = 2;
    private Activity activity;
    private OnFragmentInteractionListener listener;
    private WrapContentLinearLayoutManager layoutManager;
    private RecyclerView repliesRecyclerView;
    private BaseMessageData messageData;
    /**
     * Smallest and largest reply positions seen since resetPaging, which starts them at
     * Integer.MAX_VALUE and 0 so the first page replaces both.
     */
    private int minReplyId, maxReplyId;
    private MessageRepliesViewModel viewModel;
    private RepliesAdapter repliesAdapter;
    private CustomVideoView videoView;
    private MediaPlayer mediaPlayer;
    RelativeLayout videoMetaContainer, youtubeMetaContainer;
    RelativeLayout joinChatBar;
    private ImageView videoCoverView, youtubeCoverView, videoPlayButton;
    private View handleView;
    private ProgressBar youtubeProgressBar, videoProgressBar;
    private AutoSuggestLayout meta;
    private MediaControllerView videoControllerView;
    private FrameLayout baseFrame;
    private FrameLayout outerMostFrame, imageMetaContainer;
    RelativeLayout topPanel;
    private YoutubePlayerView youtubePlayerView;
    private SplitView splitView;
    private Resources resources = AppGlobals.application.getResources();
    private String youtubeVideoId, imageUrl;
    /**
     * Playback offset in milliseconds saved by pauseVideo and applied with seekTo in onPrepared; 0
     * starts from the beginning.
     */
    private int savedVideoPosition = 0;
    private boolean isInitialized = false;
    private Typeface typeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");
    private boolean isReplyMode = false;
    private boolean isExpanded;
    private boolean isPreviewMode;
    private int pendingScrollState = 0;
    private boolean isReplyLoaded = false;
    private boolean isRefreshing = false;
    private boolean isHidden = false;
    /**
     * Paging window in rows: a page is requested once the list is within this many rows of either
     * end.
     */
    private int loadThreshold = 10;
    /**
     * Set by PageLoadTask.markLoading before a view-model request and cleared in onRepliesLoaded;
     * while it is true no new page request starts.
     */
    private boolean isLoading = false;
    /**
     * Adapter size after the last applied page; -1 means no page since resetPaging, which makes
     * keepScroll false on the first page unless displayMode is MODE_REPLY.
     */
    private int lastItemCount = -1;
    /**
     * Set when a page in that direction came back empty, after which loadMoreReplies skips that
     * direction. A non-empty page clears only hasNewerEnd, so within this class the older end
     * stays closed once reached.
     */
    private boolean hasNewerEnd = false;
    private boolean hasOlderEnd = false;
    private ImageView photoViewer;
    private LinearLayout imageMetaLayout;
    private FrameLayout metaContainer, moreOptionsLayout, typeReplyFrame;
    private LinearLayout typeReplyLayout;
    private ImageView closeImageView, ellipsizeImageView, cameraIcon;
    private View imageHandleView, videoHandleView, youtubeHandleView, bottomGradient, optionsView, invisibleOverTextBox;
    private Button editMessageButton, editLocationButton;

    private Button copyButton, sendButton, deleteButton, reportButton, resendButton, resendAllButton, notifyUsersButton;
    private ShareMessageView shareMessageView;
    /**
     * Either "reply" or "message", set before the options menu opens; showOptionsFor, copyMessage
     * and the delete and report requests all branch on it.
     */
    private String actionType = "";
    private HashMap<Long, Long> idMap = new HashMap<>();
    /**
     * Added to System.nanoTime() by nextNanoId and raised by one on each call.
     */
    private int nanoCounter = 0;
    private LinearLayout optionsLayout;
    private int unusedCounter = 0;
    /**
     * Starts at 1 and is raised by one when an embedded-player video is bound; the layout listener
     * from onResume waits for a view at row replyPageCount - 1.
     */
    private int replyPageCount = 1;
    private View lastLayoutView;
    private int displayMode;
    /**
     * Reply id passed to the first loadReplies call; -1 when newInstance was given none.
     */
    private int initialReplyId = -1;
    /**
     * Height of the media area at 16:9 of the screen width with integer division: a 1080 px wide
     * screen gives 1080 * 9 / 16 = 607.
     */
    private int mediaHeight = AppGlobals.screenWidth * 9 / 16;
    /**
     * True when the cached conversation association says the current user is host; refreshed in
     * reloadIfNeeded and lets the options menu offer delete on any row.
     */
    private boolean isAdminOverride = false;
    private UserData currentUser;
    private ConversationData conversationData;
    private String conversationId;
    private InstallDialogBuilder reportDialog;
    private boolean isOptionsVisible;
    private boolean isFromCache;
    private boolean isLoadingMore;
    /**
     * True while the emoji picker from showReplyBox is on screen; shouldCloseOnBack uses it to
     * close the picker before anything else.
     */
    private boolean isDialogShowing = false;
    private TextReactionBox messageView;
    private EmojiPickerView messageDialog;
    private JoinConversationPopup joinChatDialog;
    private MentionsEditText replyEditText;
    private int backgroundState = 0;
    private MessageDetailsFragment selfFragment;
    private View.OnLayoutChangeListener layoutListener;
    /**
     * Original text of the edit-location button from the layout, put back when a row has a tagged
     * place after the button was relabelled "Add Location".
     */
    private CharSequence editLocationLabel;

    public int getBackgroundState() {
        return backgroundState;
    }

    public long getConversationId() {
        return conversationIdValue;
    }

    public long getMessageId() {
        return messageIdValue;
    }

    /**
     * Applies displayMode once views are bound: MODE_REPLY only sets isReplyMode, MODE_VIDEO
     * expands the SplitView and sets isExpanded, and any other mode collapses it unless in
     * preview. It runs at the end of bindMessage; the null checks cover a missing splitView.
     */
    private void updateMediaMode() {
        if (displayMode == MODE_REPLY) {
            isReplyMode = true;
        } else if (displayMode == MODE_VIDEO) {
            if (splitView != null) {
                splitView.expand();
            }
            isExpanded = true;
        } else {
            if (!isPreviewMode) {
                if (splitView != null) {
                    splitView.collapse();
                }
            }
        }
    }

    /**
     * Keeps ids and modes in fields. The empty Bundle is still required: onPause, onHiddenChanged,
     * onCreateAnimation and reloadIfNeeded read and write the "reloading" flag through
     * getArguments(), which would be null without it. isFromCache starts true so the first
     * reloadIfNeeded loads from the view model even when a message is already bound.
     */
    public static MessageDetailsFragment newInstance(long conversationId, long messageId, int initialReplyId, int displayMode) {
        MessageDetailsFragment fragment = new MessageDetailsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.conversationIdValue = conversationId;
        fragment.messageIdValue = messageId;
        fragment.displayMode = displayMode;
        fragment.initialReplyId = initialReplyId;
        fragment.isFromCache = true;

        return fragment;
    }

    /**
     * Simple class name; onAttach gives it to the adapter as the view source name.
     */
    public static String getFragmentTag() {
        return MessageDetailsFragment.class.getSimpleName();
    }

    /**
     * Uses the platform animation when there is one, otherwise loads the nextAnim resource; 0
     * means no transition. When the entry animation ends, loading starts unless an earlier onPause
     * or onHiddenChanged set "reloading". onResume also calls reloadIfNeeded; loadInitialData's
     * isLoading check keeps the two calls from starting a second load while the first runs.
     */
    @SuppressWarnings("deprecation")
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, final int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);
        if (anim == null && nextAnim != 0) {
            anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }


        if (anim != null) {
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    if (!getArguments().getBoolean("reloading")) {

                        if (!getArguments().getBoolean("reloading")) {
                            reloadIfNeeded();
                        }
                    }
                }
            });

        }

        return anim;
    }

    /**
     * Wraps messageData in the formatted text type used for display and copying: MessageData
     * becomes a FormattedReply and ReplyData a FormattedConversation, each with this fragment as
     * listener. Any other subtype gives null, which bindImageMeta treats as empty text.
     */
    private FormattedBaseMessage buildContentProvider() {
        FormattedBaseMessage contentProvider = null;
        if (messageData instanceof MessageData) {
            contentProvider = new FormattedReply((MessageData) messageData, this);

        } else if (messageData instanceof ReplyData) {
            contentProvider = new FormattedConversation((ReplyData) messageData, this);

        }
        return contentProvider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Inflates the layout, finds the views, registers this fragment as click and touch listener
     * and sets up the replies list. Nothing here reads messageData; the message is bound later by
     * bindMessage.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_details, container, false);
        // onTouch returns true for base_fl, so touches landing on the base frame stop there
        // instead of falling through.
        view.findViewById(R.id.base_fl).setOnTouchListener(this);


        cameraIcon = ((ImageView) view.findViewById(R.id.embedded_camera_icon));

        ToolbarHelper.expandTouchArea(cameraIcon, 30);

        sendButton = (Button) view.findViewById(R.id.send_button);

        sendButton.setOnClickListener(this);

        outerMostFrame = (FrameLayout) view.findViewById(R.id.outer_most_fl);
        typeReplyFrame = (FrameLayout) view.findViewById(R.id.type_reply_fl);
        typeReplyLayout = (LinearLayout) view.findViewById(R.id.type_reply_ll);

        joinChatBar = (RelativeLayout) view.findViewById(R.id.join_chat_bar_rl);

        joinChatBar.findViewById(R.id.join_tv).setOnClickListener(this);
        joinChatBar.setOnClickListener(this);

        splitView = (SplitView) view.findViewById(R.id.outer_ll);
        splitView.setListener(this);
        // typeReplyFrame becomes a view the SplitView manages in its expanded state; the
        // collapsed-state views are added per media kind in bindMessage.
        splitView.addExpandedView(typeReplyFrame);


        imageHandleView = view.findViewById(R.id.imageHandle);
        videoHandleView = view.findViewById(R.id.videoHandle);
        youtubeHandleView = view.findViewById(R.id.youtubeHandle);
        replyEditText = (MentionsEditText) view.findViewById(R.id.reply_edit_text);

        // The input stays disabled; taps reach the onClick branch shared with the reply layout and
        // send button, which opens the host's reply screen.
        replyEditText.setEnabled(false);
        replyEditText.setQueryTokenReceiver(this);

        // A view laid over the text box catches taps and routes them to that same onClick branch.
        invisibleOverTextBox = view.findViewById(R.id.invisible_over_text_box);
        invisibleOverTextBox.setOnClickListener(this);

        typeReplyFrame.setOnClickListener(this);
        typeReplyLayout.setOnClickListener(this);


        baseFrame = (FrameLayout) view.findViewById(R.id.base_fl);

        topPanel = (RelativeLayout) view.findViewById(R.id.top_panel_rl);
        metaContainer = (FrameLayout) view.findViewById(R.id.meta_container);
        imageMetaContainer = (FrameLayout) view.findViewById(R.id.image_meta_container_fl);
        imageMetaLayout = (LinearLayout) view.findViewById(R.id.image_meta_message_details_ll);
        videoMetaContainer = (RelativeLayout) view.findViewById(R.id.video_meta_container_fl);
        youtubePlayerView = (YoutubePlayerView) view.findViewById(R.id.youtubePlayerView);
        youtubeProgressBar = (ProgressBar) view.findViewById(R.id.youtube_progress);
        videoProgressBar = (ProgressBar) view.findViewById(R.id.video_progress);
        youtubeCoverView = (ImageView) view.findViewById(R.id.youtube_cover);
        youtubeMetaContainer = (RelativeLayout) view.findViewById(R.id.youtube_video_meta_container_fl);
        videoCoverView = (ImageView) view.findViewById(R.id.video_cover);
        videoCoverView.setOnTouchListener(this);
        videoView = (CustomVideoView) view.findViewById(R.id.video_surface);
        videoPlayButton = (ImageView) view.findViewById(R.id.video_play_button);
        photoViewer = (ImageView) view.findViewById(R.id.photo_viewer);

        closeImageView = (ImageView) view.findViewById(R.id.close_iv);
        ellipsizeImageView = (ImageView) view.findViewById(R.id.ellipsize_iv);

        shareMessageView = (ShareMessageView) view.findViewById(R.id.share_iv);

        // Share is offered only when the cached permission for this conversation allows it and the
        // fragment is not a preview; with no cached permission the share view is hidden.
        // isPreviewMode therefore has to be set before this runs.
        ConversationPermission cp = CachedEntityGetter.getInstance().getConversationPermission(conversationIdValue);

        if (cp != null && cp.canShareMessage() && !isPreviewMode) {

            shareMessageView.setTag(messageIdValue);
            shareMessageView.setListener(this);
            shareMessageView.setVisibility(View.VISIBLE);
        } else {

            shareMessageView.setVisibility(View.GONE);

        }

        repliesRecyclerView = (RecyclerView) view.findViewById(R.id.replies_recycler_view);
        repliesRecyclerView.setHasFixedSize(true);
        RecyclerView.ItemAnimator animator = repliesRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }


        layoutManager = new WrapContentLinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(true);
        repliesRecyclerView.setLayoutManager(layoutManager);

        repliesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Pages replies in while scrolling. lastVisiblePosition receives the item count, so
        // scrolling down compares the item count minus the on-screen rows with the last visible
        // row plus loadThreshold: 50 items, 8 children and last visible row 35 give 50 - 8 = 42 <=
        // 35 + 10 = 45, so "new" is requested. Scrolling up with row 10 or less at the top
        // requests "old"; dy of 0 requests nothing.
        repliesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                childCount = recyclerView.getChildCount();

                lastVisiblePosition = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

                lastCompletelyVisiblePosition = layoutManager.findLastVisibleItemPosition();

                // Page in more replies when the scroll nears either end of the list
                if (!isLoading) {


                    if (dy > 0) {

                        if (lastVisiblePosition - childCount <= lastCompletelyVisiblePosition + loadThreshold) {
                            loadMoreReplies("new");
                        }

                    } else if (dy < 0) {

                        if (firstVisiblePosition <= loadThreshold) {
                            loadMoreReplies("old");
                        }


                    }

                }


            }


        });

        repliesRecyclerView.setHasFixedSize(true);
        repliesRecyclerView.setDrawingCacheEnabled(true);
        repliesRecyclerView.setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_HIGH);
        // repliesAdapter already exists here because onAttach runs before onCreateView.
        repliesRecyclerView.setAdapter(repliesAdapter);
        repliesRecyclerView.setNestedScrollingEnabled(false);


        moreOptionsLayout = (FrameLayout) view.findViewById(R.id.more_options_frameLayout);
        copyButton = (Button) moreOptionsLayout.findViewById(R.id.copy);
        resendButton = (Button) moreOptionsLayout.findViewById(R.id.resend);
        resendAllButton = (Button) moreOptionsLayout.findViewById(R.id.resend_all);
        deleteButton = (Button) moreOptionsLayout.findViewById(R.id.delete);
        reportButton = (Button) moreOptionsLayout.findViewById(R.id.report);
        notifyUsersButton = (Button) moreOptionsLayout.findViewById(R.id.msg_notify_users);
        editMessageButton = (Button) moreOptionsLayout.findViewById(R.id.edit_message);
        editLocationButton = (Button) moreOptionsLayout.findViewById(R.id.edit_location);
        editLocationLabel = editLocationButton.getText();
        // Touching the options overlay outside its buttons hides it through onTouch.
        moreOptionsLayout.setOnTouchListener(this);
        editMessageButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        notifyUsersButton.setOnClickListener(this);
        editLocationButton.setOnClickListener(this);
        resendButton.setOnClickListener(this);
        resendAllButton.setOnClickListener(this);

        closeImageView.setOnClickListener(this);
        ellipsizeImageView.setOnClickListener(this);
        cameraIcon.setOnClickListener(this);

        return view;
    }

    /**
     * Hiding sets the "reloading" flag so a later onResume or entry animation does not start a new
     * load; showing again does not clear it.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            getArguments().putBoolean("reloading", true);
        }

    }

    /**
     * Order matters: activity is read before setSoftInputMode, which uses it, and viewModel is
     * created here, before onResume reaches PageLoadTask through reloadIfNeeded. bindMessage runs
     * here only when messageData was set before this point.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Mention suggestion overlay for this conversation and message, added on top of the
        // outermost frame and hidden by onSuggestionsDismissed or the back handler.
        meta = new AutoSuggestLayout(getActivity(), conversationIdValue, messageIdValue);
        meta.setmListener(this);
        outerMostFrame.addView(meta.getView());

        activity = getActivity();
        Typeface typeface = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Regular.ttf");

        copyButton.setTypeface(typeface);
        deleteButton.setTypeface(typeface);
        reportButton.setTypeface(typeface);
        notifyUsersButton.setTypeface(typeface);
        editLocationButton.setTypeface(typeface);
        resendButton.setTypeface(typeface);
        resendAllButton.setTypeface(typeface);

        // One controller serves both the file player and the embedded player; the player it drives
        // is set in onPrepared or startYoutubeControls.
        videoControllerView = new MediaControllerView(activity);
        videoControllerView.setId(R.id.video_controller_view);
        videoControllerView.setShowMessageDetails(false);
        selfFragment = this;


        reportDialog = new InstallDialogBuilder("Report Message",
                "Brightloop is a safe community with 0 tolerance for bullying or abuse. Click below to Report this message and user and our team will review it immediately.",
                activity);



        currentUser = AppGlobals.currentUser;

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);


        if (messageData != null) {

            bindMessage();
        }


        repliesAdapter.setActivity(getActivity());


        viewModel = new MessageRepliesViewModel(messageIdValue, conversationIdValue);
        viewModel.setListener(this);


    }

    /**
     * Builds the top panel for the primary entity kind. Image and video kinds go full screen, size
     * the media area to mediaHeight and make it the SplitView's minimum, choose that kind's drag
     * handle and add their meta views as collapsed-state views; other kinds switch to blue icons
     * and a 50 dp minimum. It then applies displayMode, puts the message row in the adapter and
     * binds the join bar. onMessageLoaded, onMessageChanged and preview reloads call it again on
     * the same views.
     */
    private void bindMessage() {


        IncludedEntityData primaryData = messageData.getPrimaryEntity();

        switch (messageData.getPrimaryEntityKindName()) {


            case "image":

                enterFullScreen();

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, mediaHeight);


                metaContainer.setLayoutParams(params);

                splitView.setPrimaryContentMinHeight(mediaHeight);


                ImageContent imageContent = (ImageContent) primaryData.getEntity();

                // No request for an empty URL; the photo view keeps what it had.
                if (!TextUtils.isEmpty(imageContent.getImageUrl())) {

                    loadThumbnail(imageContent.getImageUrl(), photoViewer);
                }


                imageMetaContainer.setVisibility(View.VISIBLE);

                // The handle is set before attachDragListener, and getHandle then returns it as
                // handleView, whose being non-null is what isFullScreen and shouldCloseOnBack use
                // to tell that a media panel exists.
                splitView.setmHandle(imageHandleView);
                splitView.attachDragListener();

                handleView = splitView.getHandle();

                // A preview shows no drag handle and, below, gets no click on the meta block, so
                // the panel cannot be toggled.
                if (!isPreviewMode) {

                    handleView.setVisibility(View.VISIBLE);
                }

                bottomGradient = imageMetaContainer.findViewById(R.id.bottom_gradient);

                bindImageMeta();

                if (!isPreviewMode) {

                    imageMetaLayout.setOnClickListener(this);
                }

                splitView.addCollapsedView(imageMetaLayout);

                closeImageView.setImageDrawable(resources.getDrawable(R.drawable.close_white));
                ellipsizeImageView.setImageDrawable(resources.getDrawable(R.drawable.dots_white));
                shareMessageView.setImageDrawable(resources.getDrawable(R.drawable.share_white_icon_droid));

                break;

            case "video":

                enterFullScreen();

                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, mediaHeight);


                metaContainer.setLayoutParams(params2);

                splitView.setPrimaryContentMinHeight(mediaHeight);

                VideoContent videoContent = (VideoContent) primaryData.getEntity();


                // Embedded-player videos go through youtubeVideoId and YoutubePlayerView; other
                // videos play in the CustomVideoView in the else branch.
                if (primaryData.getPlayerType().isYoutube()) {

                    youtubeVideoId = videoContent.getVideoId();


                    splitView.setmHandle(youtubeHandleView);
                    splitView.attachDragListener();

                    handleView = splitView.getHandle();

                    // Expects the author's UserData in the entity cache; ud is used without a null
                    // check.
                    UserData ud = CachedEntityGetter.getInstance().getUserData(messageData.getUserId());


                    EntityStats msd = CachedEntityGetter.getInstance().getMessageStats(messageData.getMessageId());




                    // Fills the controller's author line, text, time, stats and tagged place for
                    // the collapsed panel.
                    videoControllerView.bindMessageWithStats(ud.getUserId(), ud.getFullName(), ud.getProfileImg(), buildContentProvider(), messageData.getTimestamp(), msd, messageData.getTaggedPlace());

                    loadThumbnail(videoContent.getImageUrl(), youtubeCoverView);

                    youtubeCoverView.setOnClickListener(this);


                    // The player starts loading here; its callbacks later hide the cover and
                    // spinner and attach the controller.
                    initYoutubePlayer();
                    youtubePlayerView.setOnTouchListener(this);

                    youtubeMetaContainer.setVisibility(View.VISIBLE);

                    bottomGradient = youtubeMetaContainer.findViewById(R.id.bottom_gradient);


                    // The controller's detail and bottom views become collapsed-state content of
                    // the SplitView.
                    splitView.addCollapsedView(videoControllerView.getmMessageDetails());


                    splitView.addCollapsedView(videoControllerView.getBottomViewLayout());


                    if (isPreviewMode) {

                        videoControllerView.hideCounts();
                    }

                    ToolbarHelper.expandTouchArea(videoControllerView.getmCloseIV(), 50);

                    bindControllerListeners();
                    replyPageCount++;


                } else {

                    imageUrl = ImageUtil.encodeImageUrl(videoContent.getImageUrl());


                    // This fragment takes prepare, touch and play/pause events for the file
                    // player; onPrepared then hands the MediaPlayer to the controller.
                    videoView.setPlayPauseListener(this);
                    videoView.setOnPreparedListener(this);
                    videoView.setOnTouchListener(this);

                    // A cached copy plays from its file path; otherwise the value from getFilePath
                    // is parsed and set as a URI.
                    CommonUtils.VideoCacheResult vcSets = CommonUtils.getCachedVideo(videoContent.getVideoUrl());
                    if (vcSets.isCached()) {
                        videoView.setVideoPath(vcSets.getFilePath());
                    } else {
                        videoView.setVideoURI(Uri.parse(vcSets.getFilePath()));
                    }

                    loadThumbnail(imageUrl, videoCoverView);

                    videoMetaContainer.setVisibility(View.VISIBLE);

                    bottomGradient = videoMetaContainer.findViewById(R.id.bottom_gradient);

                    splitView.setmHandle(videoHandleView);
                    splitView.attachDragListener();

                    handleView = splitView.getHandle();


                    UserData ud = CachedEntityGetter.getInstance().getUserData(messageData.getUserId());


                    EntityStats msd = CachedEntityGetter.getInstance().getMessageStats(messageData.getMessageId());


                    videoControllerView.bindMessageWithStats(ud.getUserId(), ud.getFullName(), ud.getProfileImg(), buildContentProvider(), messageData.getTimestamp(), msd, messageData.getTaggedPlace());





                    splitView.addCollapsedView(videoControllerView.getmMessageDetails());


                    splitView.addCollapsedView(videoControllerView.getBottomViewLayout());


                    if (isPreviewMode) {

                        videoControllerView.hideCounts();
                    }

                    ToolbarHelper.expandTouchArea(videoControllerView.getmCloseIV(), 50);

                    bindControllerListeners();

                }

                // Outside preview the handle is shown; in preview the controller drops its
                // full-screen button because the panel cannot be toggled.
                if (!isPreviewMode) {

                    handleView.setVisibility(View.VISIBLE);

                } else {
                    videoControllerView.setShowFullScreenButton(false);
                }

                // The play button starts hidden; it is shown when playback pauses, or completes
                // while the secondary panel is hidden.
                videoPlayButton.setVisibility(View.GONE);

                closeImageView.setImageDrawable(resources.getDrawable(R.drawable.close_white));
                ellipsizeImageView.setImageDrawable(resources.getDrawable(R.drawable.dots_white));
                shareMessageView.setImageDrawable(resources.getDrawable(R.drawable.share_white_icon_droid));


                break;
            // Plain text, html and unknown kinds get no media panel: blue icons, no top-panel
            // background and a 50 dp minimum height.
            case "message":
            case "html":
            default:


                closeImageView.setImageDrawable(resources.getDrawable(R.drawable.close_blue));
                ellipsizeImageView.setImageDrawable(resources.getDrawable(R.drawable.dots_blue));
                shareMessageView.setImageDrawable(resources.getDrawable(R.drawable.share_icon_droid));
                topPanel.setBackground(null);

                splitView.setPrimaryContentMinHeight((int) resources.getDimension(R.dimen.dp_50));

                break;


        }


        // updateMediaMode runs after a handle may have been set, so MODE_VIDEO can expand a panel
        // that now exists.
        updateMediaMode();
        applyMessageToAdapter();

        // The conversation may not be cached yet; then conversationId stays unset and the join bar
        // keeps its layout state.
        conversationData = CachedEntityGetter.getInstance().getConversationData(conversationIdValue);

        if (conversationData != null) {

            conversationId = conversationData.getActionId();

            bindJoinBar();

            if (!isPreviewMode) {


                if (repliesAdapter != null && repliesAdapter.getItemCount() > 0) {

                    repliesAdapter.addNewItem((MessageData) messageData);
                }

            }


        }

    }

    /**
     * Shows the join bar with view, participant and fave counts instead of the reply input when
     * the conversation is public, requires joining and its status is not "archived" (ignoring
     * case); otherwise shows the reply input. It reads conversationData directly, which
     * bindMessage only calls it with when set.
     */
    private void bindJoinBar() {


        if (conversationData.isPublic() && conversationData.getPermission() != null && conversationData.getPermission().isJoinRequired()
                && !"archived".equalsIgnoreCase(conversationData.getStatus())) {
            // The statistics object is read without a null check.
            PostStats ps = conversationData.getStatistics();

            ((TextView) joinChatBar.findViewById(R.id.join_views_count)).setText(String.valueOf(ps.getTotalViews()));
            ((TextView) joinChatBar.findViewById(R.id.join_users_count)).setText(String.valueOf(ps.getTotalParticipants()));
            ((TextView) joinChatBar.findViewById(R.id.join_fave_count)).setText(String.valueOf(ps.getFavesTotal()));
            joinChatBar.setVisibility(View.VISIBLE);
            typeReplyLayout.setVisibility(View.GONE);
        } else {

            joinChatBar.setVisibility(View.GONE);
            typeReplyLayout.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Fills the collapsed meta block for image messages: time, text, author, optional place,
     * counts, badge and avatar. Each count picks its label by value: 0 or missing stats gives the
     * plain label, 1 the singular bracketed string and more the plural, so 3 reactions uses
     * reactions_with_bracket with 3. In preview the three counts are hidden.
     */
    private void bindImageMeta() {

        TextView imageMetaChatTime = (TextView) imageMetaLayout.findViewById(R.id.chat_time);

        imageMetaChatTime.setText(DateUtils.formatTimeAmPm(messageData.getTimestamp()));


        TextView chatMessage = (TextView) imageMetaLayout.findViewById(R.id.image_meta_chat_message);
        FormattedBaseMessage msg = buildContentProvider();

        if (!TextUtils.isEmpty(msg)) {

            chatMessage.setText(msg);
            chatMessage.setVisibility(View.VISIBLE);
        } else {

            chatMessage.setVisibility(View.GONE);
        }

        UserData msgUser = CachedEntityGetter.getInstance().getUserData(messageData.getUserId());

        ((TextView) imageMetaLayout.findViewById(R.id.image_meta_user_name)).setText(msgUser.getFullName());


        // Location is shown only when the tagged place resolves to a cached entity of place type;
        // otherwise the location view keeps its layout visibility.
        if (!TextUtils.isEmpty(messageData.getTaggedPlace())) {

            IncludedEntityData ied = CachedEntityGetter.getInstance().getIncludedEntity(messageData.getTaggedPlace());

            if (ied != null && ied.getContentType().isPlaceType()) {
                TextView metaLocation = (TextView) imageMetaLayout.findViewById(R.id.image_meta_chat_location);
                metaLocation.setText(((Place) ied.getEntity()).getFormattedAddress());
                metaLocation.setVisibility(View.VISIBLE);
            }
        }

        EntityStats stats = CachedEntityGetter.getInstance().getMessageStats(messageData.getMessageId());


        int reactionsCount = 0;
        int viewCount = 0;
        int replyCount = 0;


        if (stats != null) {

            reactionsCount = stats.getTotalReactions();
            viewCount = stats.getTotalViews();
            replyCount = stats.getTotalReplies();

        }

        TextView metaReactionCount = (TextView) imageMetaLayout.findViewById(R.id.image_meta_reaction_count);

        if (reactionsCount > 0) {

            if (reactionsCount == 1) {
                metaReactionCount.setText(resources.getString(R.string.reaction_with_bracket, reactionsCount));
            } else {
                metaReactionCount.setText(resources.getString(R.string.reactions_with_bracket, reactionsCount));
            }


        } else {
            metaReactionCount.setText(resources.getString(R.string.reactions));
        }

        TextView metaReplyCount = ((TextView) imageMetaLayout.findViewById(R.id.image_meta_replies_count));


        if (replyCount > 0) {
            if (replyCount == 1) {
                metaReplyCount.setText(resources.getString(R.string.reply_with_bracket, replyCount));
            } else {
                metaReplyCount.setText(resources.getString(R.string.replies_with_bracket, replyCount));
            }
        } else {
            metaReplyCount.setText(resources.getString(R.string.reply));
        }


        TextView metaViewCount = ((TextView) imageMetaLayout.findViewById(R.id.image_meta_views_count));


        if (viewCount > 0) {
            if (viewCount == 1) {
                metaViewCount.setText(resources.getString(R.string.view_with_bracket, viewCount));
            } else {
                metaViewCount.setText(resources.getString(R.string.views_with_bracket, viewCount));
            }
        } else {
            metaViewCount.setText(resources.getString(R.string.views));
        }
        if (isPreviewMode) {

            metaViewCount.setVisibility(View.GONE);
            metaReplyCount.setVisibility(View.GONE);
            metaReactionCount.setVisibility(View.GONE);
        }


        FrameLayout frameLayout = (FrameLayout) imageMetaLayout.findViewById(R.id.verified_badge_view);

        // Verified takes precedence: a user with both flags gets the verified icon.
        if (msgUser.isVerified()) {

            ((ImageView) frameLayout.findViewById(R.id.verified_icon)).setImageResource(R.drawable.verified_small_icon);
            frameLayout.setVisibility(View.VISIBLE);

        } else if (msgUser.isPepoInternal()) {

            ((ImageView) frameLayout.findViewById(R.id.verified_icon)).setImageResource(R.drawable.pepo_badge);
            frameLayout.setVisibility(View.VISIBLE);

        } else {


            frameLayout.setVisibility(View.GONE);

        }


        String encodedPropic = CommonUtils.buildEncodedUrl(msgUser.getProfileImg());
        ImageUtil.loadImage(encodedPropic,
                (ImageView) imageMetaLayout.findViewById(R.id.image_meta_profile_img), false);


        ToolbarHelper.expandTouchArea(imageMetaLayout.findViewById(R.id.collapse), 50);


        LinearLayout imageMetaBottomView = (LinearLayout) imageMetaLayout.findViewById(R.id.message_details_bottom_view);

        // The bottom row joins imageMetaLayout among the SplitView's collapsed-state views.
        splitView.addCollapsedView(imageMetaBottomView);

    }

    /**
     * In preview the controller, its detail block and its close icon get no click listener, so
     * taps on them neither collapse the panel nor close the fragment.
     */
    private void bindControllerListeners() {

        if (!isPreviewMode) {
            videoControllerView.setOnClickListener(this);
            videoControllerView.getmMessageDetails().setOnClickListener(this);
            videoControllerView.getmCloseIV().setOnClickListener(this);

        }

    }


    private void applyMessageToAdapter() {

        if (repliesAdapter != null) {
            repliesAdapter.addNewItem(messageData);
            repliesAdapter.notifyDataSetChanged(); // the list shows the message even before any reply page
        }
    }

    /**
     * Throws RuntimeException when the host does not implement OnFragmentInteractionListener. The
     * adapter is created here, before onCreateView sets it on the list, from the ids given to
     * newInstance; in reply mode it is told to focus the message itself.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

        repliesAdapter = new RepliesAdapter(conversationIdValue, messageIdValue);


        if (isReplyMode || displayMode == MODE_REPLY) {

            repliesAdapter.setFocusedMessageId(messageIdValue);
        }

        repliesAdapter.setViewSourceName(getFragmentTag());

    }


    /**
     * Setting "reloading" makes later resumes and entry animations skip loadInitialData;
     * pauseVideo records the position so playback restarts there when the video is prepared again.
     */
    @Override
    public void onPause() {

        super.onPause();
        getArguments().putBoolean("reloading", true);
        pauseVideo();


    }


    /**
     * Rebuilds the layout listener on each resume, removing the previous one first so at most one
     * is registered; it removes itself once a view exists for row replyPageCount - 1 and keeps
     * that view in lastLayoutView. The adapter listener is reattached, loading is checked, the
     * keyboard hidden, and the first-reply receiver turned back on after a reply tap in onClick
     * turned it off.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((BaseActivity) getActivity()).setErrorText(resources.getString(R.string.lost_internet_connection));

        if (repliesRecyclerView != null) {
            repliesRecyclerView.removeOnLayoutChangeListener(layoutListener);
        }

        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                lastLayoutView = layoutManager.findViewByPosition(replyPageCount - 1);


                if (lastLayoutView != null) {
                    repliesRecyclerView.removeOnLayoutChangeListener(this);
                }
            }
        };


        if (repliesRecyclerView != null) {
            repliesRecyclerView.addOnLayoutChangeListener(layoutListener);
        }


        repliesAdapter.setListener(this);


        reloadIfNeeded();

        CommonUtils.hideKeyboardForView(getActivity(), replyEditText);


        if (viewModel != null) {

            viewModel.toggleFirstReplyReceiver(true);
        }
    }

    /**
     * Outside preview, loads when no message is bound or isFromCache is set, and "reloading" is
     * clear: on first resume messageData is null and the flag false, so loading starts; after a
     * pause the flag is true and nothing reloads. In preview it binds the cached ReplyData only,
     * with no paging. In every case it refreshes currentUser and, for a cached conversation,
     * isAdminOverride.
     */
    private void reloadIfNeeded() {

        if ((messageData == null || isFromCache) && !isPreviewMode && !getArguments().getBoolean("reloading")) {

            loadInitialData();

        } else if (isPreviewMode) {

            ReplyData rd = CachedEntityGetter.getInstance().getReplyData(messageIdValue);

            if (rd != null) {


                messageData = rd;

                bindMessage();


            }

        }

        currentUser = AppGlobals.currentUser;

        conversationData = CachedEntityGetter.getInstance().getConversationData(conversationIdValue);

        if (conversationData != null) {

            // getAssociation() is used without a null check, so cached conversations are expected
            // to carry one.
            isAdminOverride = conversationData.getAssociation().isHost();
        }
    }

    /**
     * Drops the listeners this fragment registered on views, players, the adapter, the split view,
     * the share view, the report dialog and the view model, so later callbacks no longer reach it,
     * then releases the adapter and the view resources under baseFrame and nulls viewModel.
     */
    @Override
    public void onDetach() {

        listener = null;

        Log.d(getClass().getName(), "Detached::" + messageIdValue);

        if (replyEditText != null) {

            replyEditText.setQueryTokenReceiver(null);
        }

        if (messageView != null) {

            messageView.setmListener(null);
        }

        if (mediaPlayer != null) {

            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnBufferingUpdateListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnInfoListener(null);

        }

        if (repliesAdapter != null) {

            repliesAdapter.release();

        }

        if (splitView != null) {

            splitView.setListener(null);

        }

        if (videoView != null) {

            videoView.setOnPreparedListener(null);
            videoView.setOnTouchListener(null);
            videoView.setPlayPauseListener(null);

        }


        baseFrame.setOnTouchListener(null);

        if (optionsView != null) {

            optionsView.setOnClickListener(null);
        }

        if (cameraIcon != null) {

            cameraIcon.setOnClickListener(null);
        }

        typeReplyFrame.setOnClickListener(null);
        typeReplyLayout.setOnClickListener(null);

        invisibleOverTextBox.setOnClickListener(null);

        closeImageView.setOnClickListener(null);

        if (optionsLayout != null) {
            optionsLayout.setOnClickListener(null);
        }

        if (repliesRecyclerView != null) {

            repliesRecyclerView.removeOnLayoutChangeListener(layoutListener);

        }

        if (shareMessageView != null) {

            shareMessageView.setListener(null);
        }

        copyButton.setOnClickListener(null);
        resendButton.setOnClickListener(null);
        resendAllButton.setOnClickListener(null);
        deleteButton.setOnClickListener(null);
        reportButton.setOnClickListener(null);
        notifyUsersButton.setOnClickListener(null);
        editLocationButton.setOnClickListener(null);

        moreOptionsLayout.setOnTouchListener(null);

        CommonUtils.releaseViewResources(baseFrame, true);

        reportDialog.setListener((InstallDialogBuilder.InstallDialogListener) null);

        if (viewModel != null) {
            viewModel.setListener(null);
            viewModel = null;
        }

        if (shareMessageView != null) {
            shareMessageView.setOnClickListener(null);
        }


        super.onDetach();
    }


    /**
     * Destroys the embedded player; setErrorText replaces the string set in onResume with a fixed
     * text.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        youtubePlayerView.destroy();

        ((BaseActivity) getActivity()).setErrorText("No Internet Connection");
    }


    /**
     * Restores the list position saved under "recyclerview_bundle" by onSaveInstanceState; a null
     * Bundle means there is nothing to restore.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            Parcelable savedRecyclerLayoutState = savedInstanceState.getParcelable(
                    "recyclerview_bundle");
            repliesRecyclerView.getLayoutManager()
                    .onRestoreInstanceState(savedRecyclerLayoutState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("recyclerview_bundle",
                repliesRecyclerView.getLayoutManager().onSaveInstanceState());
    }


    /**
     * A mention query typed in the reply input filters the suggestion overlay through
     * RequestTask's "get_suggestions" action.
     */
    @Override
    public void onQueryStarted(QueryToken queryToken) {
        new RequestTask("get_suggestions").runRequest(queryToken.getQuery());
    }

    /**
     * meta exists only after onActivityCreated, hence the null check.
     */
    @Override
    public void onSuggestionsDismissed() {

        if (meta != null) {

            meta.hide();
        }

    }

    @Override
    public void onQueryChanged(String query) {

        if (query != null && !query.equals("")) {

        }

    }

    /**
     * Configures the embedded player: autoplay only in MODE_VIDEO and its own controls off (0),
     * since MediaControllerView is shown instead. Each callback that touches views posts through
     * activity.runOnUiThread. Ready hides spinner and cover, an error does the same and collapses
     * the panel outside preview, and a duration report attaches the controller through
     * startYoutubeControls.
     */
    private void initYoutubePlayer() {

        PlayerParams playerVars = new PlayerParams();

        if (displayMode == MODE_VIDEO) {
            playerVars.setAutoplay(1);
        }

        playerVars.setControls(0);

        youtubePlayerView.initialize(youtubeVideoId, playerVars, new YoutubePlayerView.PlayerListener() {

            @Override
            public void onReady() {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        youtubeProgressBar.setVisibility(View.GONE);

                        youtubeCoverView.setVisibility(View.GONE);
                    }
                });
            }


            @Override
            public void onStateChange(YoutubePlayerView.STATE state) {


            }

            @Override
            public void onPlaybackQualityChange(String s) {

            }

            @Override
            public void onPlaybackRateChange(String s) {

            }

            @Override
            public void onError(String s) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        youtubeProgressBar.setVisibility(View.GONE);
                        youtubeCoverView.setVisibility(View.GONE);

                        if (!isPreviewMode) {

                            splitView.collapse();

                        }

                    }
                });


            }

            @Override
            public void onApiChange(String s) {

            }

            @Override
            public void onCurrentSecond(double v) {

            }

            @Override
            public void onDuration(double v) {

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        startYoutubeControls();
                    }
                });


            }

            @Override
            public void onLog(String s) {

            }
        });
    }

    /**
     * Attaches the controller to the embedded player through an adapter object and shows it with
     * timeout 0. Player positions are seconds as doubles and become whole milliseconds: 12.5 turns
     * into 12500. Pause and seeking are reported as unsupported, start does nothing, and full
     * screen means the SplitView's secondary panel is hidden.
     */
    private void startYoutubeControls() {

        youtubeProgressBar.setVisibility(View.GONE);
        youtubeCoverView.setVisibility(View.GONE);


        videoControllerView.setMediaPlayer(new MediaControllerView.MediaPlayerControl() {
            @Override
            public boolean canPause() {
                return false;
            }

            @Override
            public boolean canSeekBackward() {
                return false;
            }

            @Override
            public boolean canSeekForward() {
                return false;
            }

            @Override
            public int getBufferPercentage() {
                return 0;
            }

            @Override
            public int getCurrentPosition() {
                return (int) (youtubePlayerView.getCurrentPosition() * 1000.0);
            }

            @Override
            public int getDuration() {
                return (int) (youtubePlayerView.getDuration() * 1000.0);
            }

            @Override
            public boolean isPlaying() {
                return youtubePlayerView.getCurrentState() == YoutubePlayerView.STATE.PLAYING;
            }

            @Override
            public void pause() {

                youtubePlayerView.pause();
            }

            @Override
            public void seekTo(int i) {

                youtubePlayerView.seekTo(i);

            }

            @Override
            public void start() {

            }

            @Override
            public boolean isFullScreen() {

                return splitView.isSecondaryHidden();
            }

            @Override
            public void toggleFullScreen() {

                if (!isPreviewMode) {
                    splitView.toggle();

                }
            }
        });

        videoControllerView.setAnchorView(youtubeMetaContainer);
        videoControllerView.show(0);


    }

    public boolean isBackHandled() {
        return true;
    }

    /**
     * Starts the first page only when no load is running: the adapter is reset to the message row,
     * paging bounds are reset, and PageLoadTask asks the view model for the page around
     * initialReplyId and subscribes.
     */
    private void loadInitialData() {

        if (!isLoading) {
            resetAdapter();
            resetPaging();
            new PageLoadTask("initial_data", "new").runTask(null);
        }

    }

    /**
     * Empties the adapter but keeps the message as its first row; does nothing while no message is
     * bound.
     */
    private void resetAdapter() {

        if (messageData != null) {
            if (repliesAdapter != null) {
                repliesAdapter.clear();

                repliesAdapter.addNewItem(messageData);
            }
        }
    }

    private void resetPaging() {
        minReplyId = Integer.MAX_VALUE;
        maxReplyId = 0;
        lastItemCount = -1;
    }

    /**
     * mode is "old" or "new", compared ignoring case. Nothing is requested while a load runs or
     * when that direction's end flag is set, so "old" after an empty older page is ignored.
     */
    private void loadMoreReplies(String mode) {


        if (!isLoading) {
            if (!(hasOlderEnd && "old".equalsIgnoreCase(mode))
                    && !(hasNewerEnd && "new".equalsIgnoreCase(mode))) {

                new PageLoadTask("more_data", mode).runTask(null);

            }
        }

    }

    private void scrollToEnd() {

        repliesRecyclerView.getLayoutManager().scrollToPosition(repliesAdapter.getItemCount() - 1);

    }

    private void scrollToPosition(int num) {

        repliesRecyclerView.getLayoutManager().scrollToPosition(num);
    }

    /**
     * The message is bound on the UI thread, as in the other load callback.
     */
    @Override
    public void onMessageLoaded(final MessageData message) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                messageData = message;
                bindMessage();
            }
        });
    }

    /**
     * Applies one page on the UI thread. A non-empty page widens minReplyId and maxReplyId, goes
     * into the adapter, moves the scroll position, records lastItemCount and reopens the newer
     * end; with isStarting the adapter is first reset to the message row and live updates are
     * subscribed afterwards. An empty page closes the direction it was asked for. isAtEnd sends a
     * view-count request, and missingMessage shows the reply-deleted dialog, which does not close
     * the fragment.
     */
    @Override
    public void onRepliesLoaded(final ArrayList<ReplyData> repliesPage, final boolean isStarting,
                                final boolean isAtEnd, final String mode, final boolean missingMessage) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (repliesPage != null && repliesPage.size() > 0) {

                    // Keep the scroll position unless the last item was fully visible
                    final boolean keepScroll = lastCompletelyVisiblePosition != lastItemCount - 1
                            && (lastItemCount > 0 || displayMode == MODE_REPLY);


                    if (isStarting) {
                        resetAdapter();
                    }


                    for (ReplyData reply : repliesPage) {

                        minReplyId = Math.min(minReplyId, reply.getPosition());
                        maxReplyId = Math.max(maxReplyId, reply.getPosition());
                    }

                    // keepScroll was computed before this page changed the adapter: with
                    // lastItemCount 20 and last visible row 19 it is false and the list jumps to
                    // the end; with row 12 it is true and the position is kept. On the first page
                    // lastItemCount is -1, so only MODE_REPLY keeps the position.
                    int positionOffset = repliesAdapter.addReplies(repliesPage, mode);
                    int finalPosition = 0 + positionOffset;


                    if (keepScroll) {

                        // For older replies, added above, the offset returned by addReplies is
                        // added to the row that was first visible before the page arrived. For
                        // example, an offset of 15 with first visible row 3 scrolls to row 18.
                        scrollToPosition("old".equalsIgnoreCase(mode)
                                ? finalPosition + firstVisiblePosition : firstVisiblePosition);


                    } else {
                        scrollToEnd();
                    }

                    lastItemCount = repliesAdapter.getItemCount();


                    // Any non-empty page reopens the newer end so further growth can be paged; the
                    // older end is not reopened.
                    hasNewerEnd = false;

                    if (isStarting) {
                        viewModel.subscribe();
                    }

                } else {

                    if ("new".equalsIgnoreCase(mode)) {

                        hasNewerEnd = true;

                    } else {

                        hasOlderEnd = true;
                    }

                }

                if (isLoadingMore) {

                    isLoadingMore = false;

                }

                if (isAtEnd) {

                    new RequestTask("increaseViewCount").runRequest(messageIdValue);

                }

                if (missingMessage) {

                    showDeletedDialog(false);
                }


            }
        });


        // isLoading is cleared on the delivering thread before the posted runnable runs, unless
        // the callback already arrives on the UI thread, where runOnUiThread runs it at once.
        isLoading = false;


    }

    /**
     * The root message is gone, so the dialog also closes the fragment through the host when
     * dismissed.
     */
    @Override
    public void onMessageNotFound() {

        showDeletedDialog(true);

    }

    /**
     * Deleting the root message closes the whole view through the host; any other id only removes
     * that row.
     */
    @Override
    public void onReplyDeleted(long messageId) {

        if (messageId == messageIdValue) {

            if (listener != null) {

                listener.onClose();

            }

        } else {

            repliesAdapter.removeReply(messageId);
        }
    }


    /**
     * Rebinds after the message changed. bindMessage redoes the panel; the kind-specific part then
     * refreshes the image meta block or the video controller's author, text and stats, hiding
     * counts in preview.
     */
    @Override
    public void onMessageChanged(MessageData rd) {

        messageData = rd;
        bindMessage();

        String kind = messageData.getPrimaryEntityKindName();

        if (kind.equalsIgnoreCase("image")) {
            bindImageMeta();
        } else if (kind.equalsIgnoreCase("video")) {

            UserData ud = CachedEntityGetter.getInstance().getUserData(messageData.getUserId());


            EntityStats msd = CachedEntityGetter.getInstance().getMessageStats(messageData.getMessageId());


            videoControllerView.bindMessageWithStats(ud.getUserId(), ud.getFullName(), ud.getProfileImg(), buildContentProvider(), messageData.getTimestamp(), msd, messageData.getTaggedPlace());

            if (isPreviewMode) {

                videoControllerView.hideCounts();
            }

        }


    }

    /**
     * Replaces the row with the same server message id; replies not in the adapter are ignored.
     */
    @Override
    public void onReplyUpdated(ReplyData newReply) {


        int localId = repliesAdapter.indexOfMessage(newReply.getMessageId());
        if (localId >= 0) {

            repliesAdapter.replaceReply(localId, newReply, newReply.getMessageId());
        }
    }


    /**
     * Applies each live reply in list order through applyReplyUpdate.
     */
    @Override
    public void onRepliesAdded(int mode, ArrayList<ReplyData> newReplies) {

        for (ReplyData replyData : newReplies) {

            applyReplyUpdate(mode, replyData);
        }
    }

    /**
     * Looks the row up first by device message id, then by server message id. Mode 1 with a match
     * replaces the row; every other case appends the reply if it is active. The list follows an
     * append only if it showed the previous last row: with 30 rows an append makes 31, and a last
     * visible row of 29 equals 31 - 2, so it scrolls to the end.
     */
    private void applyReplyUpdate(int mode, ReplyData replyData) {

        int location = repliesAdapter.indexOfMessage(replyData.getDeviceMessageId());

        if (location < 0) {

            location = repliesAdapter.indexOfMessage(replyData.getMessageId());

        }

        if ((mode == 1) && (location >= 0)) {

            repliesAdapter.replaceReply(location, replyData, replyData.getMessageId());
        } else {

            if (replyData.isActive()) {


                int newIndex = repliesAdapter.appendItem(replyData);

                if (newIndex >= 0 && lastCompletelyVisiblePosition == (repliesAdapter.getItemCount() - 2)) {
                    scrollToEnd();
                }


            }
        }
    }


    @Override
    public void onReactionChanged(String reaction, boolean selected) {

    }

    /**
     * Rebinds the bottom bar from the conversationData last fetched, switching between join bar
     * and reply input.
     */
    @Override
    public void onJoinedChat() {

        bindJoinBar();
    }

    private void handleMention(ChatUserData cusd) {


        replyEditText.insertMention(cusd);

    }


    /**
     * Adds a TextReactionBox for this message over baseFrame; onReactionSent or
     * onReactionBoxClosed removes it.
     */
    public void showReactionBox() {

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        messageView = new TextReactionBox(activity, this);

        messageView.setChatId(conversationIdValue);

        messageView.setMessageId(messageIdValue);

        baseFrame.addView(messageView);


    }


    /**
     * The picker slides out and, when the animation ends, the emoji text is sent as a reply if
     * messageId is positive; isDialogShowing is cleared so back presses no longer target the
     * picker.
     */
    @Override
    public void onEmojiPicked(Emoji emoji, long timestamp, long messageId) {
        try {

            animateOutView(messageDialog, messageId, emoji.getText());
            isDialogShowing = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back from the picker slides it out with id 0 and no text, so animateOutView sends nothing.
     */
    @Override
    public void onBackPressed() {

        animateOutView(messageDialog, 0, null);
        isDialogShowing = false;


    }

    /**
     * A null or empty reaction leaves the box open; otherwise the box is removed and the text
     * sent.
     */
    @Override
    public void onReactionSent(long timeStamp, long messageId, String reaction) {


        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        if ((reaction != null) && !TextUtils.isEmpty(reaction)) {
            try {

                baseFrame.removeView(messageView);

                sendTextReply(messageId, reaction);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onReactionBoxClosed() {

        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        baseFrame.removeView(messageView);
    }


    /**
     * Hands the text to the adapter through setSource.
     */
    public void sendTextReply(Long timestamp, String reply) {

        repliesAdapter.setSource(reply);

    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int buffered) {
    }

    /**
     * Playback ended: the spinner is hidden, the play button returns only while the secondary
     * panel is hidden, and the controller is shown with timeout 0.
     */
    @Override
    public void onCompletion(MediaPlayer player) {

        videoProgressBar.setVisibility(View.GONE);

        if (splitView != null && splitView.isSecondaryHidden()) {
            videoPlayButton.setVisibility(View.VISIBLE);
        }

        videoControllerView.show(0);

    }

    /**
     * The file player is ready. The controller drives this fragment's MediaPlayerControl methods
     * and anchors to the video container. Playback resumes at savedVideoPosition, 0 on first
     * start, and the info listener later removes the cover once the first frame renders.
     */
    @Override
    public void onPrepared(MediaPlayer player) {


        videoControllerView.setMediaPlayer(this);
        videoControllerView.setAnchorView(videoMetaContainer);

        mediaPlayer = player;
        this.mediaPlayer.setLooping(false);
        this.mediaPlayer.setOnBufferingUpdateListener(this);
        this.mediaPlayer.setOnCompletionListener(this);
        this.mediaPlayer.setOnVideoSizeChangedListener(this);
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.seekTo(savedVideoPosition);

        videoView.start();

        this.mediaPlayer.setOnInfoListener(mediaInfoListener);

    }

    private void hideVideoOverlay() {

        videoView.setBackground(null);
        videoProgressBar.setVisibility(View.GONE);
        videoCoverView.setVisibility(View.GONE);
        videoPlayButton.setVisibility(View.GONE);


    }

    /**
     * Returning true consumes the touch. The options overlay hides itself, base_fl and the join
     * bar swallow touches, the video surface and play button toggle play and pause on ACTION_UP
     * only while still consuming the rest of the gesture, the video cover consumes without acting,
     * and the embedded player toggles by its current state. Other views get false so their own
     * handling runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {


        switch (v.getId()) {
            case R.id.more_options_frameLayout:
                hideView(moreOptionsLayout);
                return true;
            case R.id.join_chat_bar_rl:
            case R.id.base_fl:
                return true;
            case R.id.video_surface:

                if ((event.getAction() == MotionEvent.ACTION_UP)) {

                    if (videoView.isPlaying()) {

                        videoView.pause();

                        videoPlayButton.setVisibility(View.VISIBLE);
                        videoControllerView.show(0);

                    } else {

                        videoView.start();

                        videoControllerView.hide();

                        videoPlayButton.setVisibility(View.GONE);
                        videoView.setBackground(null);
                        videoCoverView.setVisibility(View.GONE);
                    }
                }
                return true;
            case R.id.video_play_button:

                if ((event.getAction() == MotionEvent.ACTION_UP)) {


                    if (videoView.isPlaying()) {

                        videoView.pause();

                        videoPlayButton.setVisibility(View.VISIBLE);
                        videoControllerView.show(0);
                    } else {

                        videoView.start();

                        videoControllerView.hide();

                        videoPlayButton.setVisibility(View.GONE);

                        videoView.setBackground(null);

                        videoCoverView.setVisibility(View.GONE);

                    }
                }


                return true;


            case R.id.video_cover:

                return true;
            case R.id.youtubePlayerView: {

                if ((event.getAction() == MotionEvent.ACTION_UP)) {


                    if (youtubePlayerView.getCurrentState() == YoutubePlayerView.STATE.PLAYING) {

                        youtubePlayerView.pause();

                        videoControllerView.show(0);
                    } else {

                        youtubePlayerView.play();

                        videoControllerView.hide();

                    }


                }
            }
            return true;
        }

        return false;
    }

    /**
     * Only logs; a 0 width or height is logged as an error.
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {


        Log.v(getClass().getName(), "onVideoSizeChanged called");
        if (width == 0 || height == 0) {
            Log.e(getClass().getName(), "Invalid video width(" + width + ") or height(" + height + ")");
        }
    }

    /**
     * Reports a reply through the report button's path: the id goes into the options tag and
     * actionType becomes "reply" before performClick runs onClick, whose confirmed dialog ends in
     * onInstall.
     */
    @Override
    public void onReportAbuse(long localId) {

        moreOptionsLayout.setTag(localId);
        actionType = "reply";
        reportButton.performClick();

    }

    @Override
    public void onUserClick(int action) {

        if (listener != null) {

            listener.onInt(action);
        }
    }

    /**
     * Adds a rising counter to System.nanoTime() so two calls in one tick still differ: if
     * nanoTime returns T twice with the counter at 4, the results are T + 4 and T + 5.
     */
    public long nextNanoId() {


        return (System.nanoTime() + nanoCounter++);

    }


    /**
     * Playback start hides the controller and shows the bottom gradient over the media.
     */
    @Override
    public void onVideoStarted() {

        if (videoControllerView != null) {

            videoControllerView.hide();
        }

        if (bottomGradient != null) {

            bottomGradient.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The panel is no longer expanded, so isExpanded is cleared and the gradient hidden.
     */
    @Override
    public void onDragDetached() {

        isExpanded = false;

        if (bottomGradient != null) {

            bottomGradient.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSecondaryReset() {

    }

    @Override
    public void onPrimaryHeightChanged(int newHeight) {

    }

    @Override
    public void onDragAttached() {

    }

    @Override
    public void onVideoPaused() {

    }

    /**
     * Routes the clicks registered in onCreateView, bindMessage and bindControllerListeners.
     * Option actions read the target id as a Long from the options tag set by showOptionsFor or
     * onReportAbuse, and most of them close the options overlay.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Taps on the media meta, its collapse control or the controller collapse the
            // SplitView.
            case R.id.video_controller_view:
            case R.id.message_details_ll:
            case R.id.image_meta_message_details_ll:
            case R.id.collapse:

                splitView.collapse();
                return;

            case R.id.close_iv:


                if (listener != null) {

                    listener.onClose();
                }


                return;
            case R.id.copy:

                copyMessage();
                hideView(moreOptionsLayout);
                return;
            case R.id.resend:

                // Resends the tagged pending row through the pending-message store.
                PendingMessageEntityModel.getInstance().sendMessage((Long) moreOptionsLayout.getTag());
                hideView(moreOptionsLayout);
                return;

            case R.id.resend_all:

                retryAllMessages();
                hideView(moreOptionsLayout);
                return;
            case R.id.edit_message:

                hideView(moreOptionsLayout);

                if (listener != null) {

                    long mid = (Long) moreOptionsLayout.getTag();

                    listener.onEdit(mid);
                }

                return;
            case R.id.edit_location:

                hideView(moreOptionsLayout);

                if (listener != null) {

                    listener.onEditLocation((Long) moreOptionsLayout.getTag());
                }
                return;

            case R.id.msg_notify_users:

                moreOptionsLayout.setVisibility(View.GONE);

                if (listener != null) {

                    long appearOnCardTs = (Long) moreOptionsLayout.getTag();

                    listener.onNotify(appearOnCardTs, conversationIdValue);
                }
                return;
            // deleteMessage chooses between local removal and the confirmation dialog.
            case R.id.delete:

                long messageId = (Long) moreOptionsLayout.getTag();

                deleteMessage(messageId);
                hideView(moreOptionsLayout);
                return;
            // The "report_message" payload is what onInstall matches when the user confirms the
            // dialog.
            case R.id.report:

                hideView(moreOptionsLayout);

                reportDialog.setPayload("report_message");
                reportDialog.setText("Brightloop is a safe community with 0 tolerance for bullying " +
                        "or abuse. Click below to Report this message and user and our team will review it immediately.");
                reportDialog.setHeading("Report Message");
                reportDialog.setListener(this);
                reportDialog.show();


                return;

            // Expands only while the secondary panel is showing; with it hidden the tap does
            // nothing.
            case R.id.base_fl:
                if (!splitView.isSecondaryHidden()) {
                    splitView.expand();
                }
                return;
            // A reply tap turns the first-reply receiver off until the next onResume, shows the
            // keyboard and hands off to the host's reply screen.
            case R.id.type_reply_ll:
            case R.id.send_button:
            case R.id.invisible_over_text_box:

                viewModel.toggleFirstReplyReceiver(false);

                CommonUtils.showKeyboardForEditText(replyEditText);

                listener.onPairReply(conversationIdValue, messageIdValue);

                return;

            // Picks the target kind: a ReplyData with a parent id other than 0 counts as a reply,
            // anything else as the message; the menu is then built for messageIdValue.
            case R.id.ellipsize_iv:

                if (messageData != null && messageData instanceof ReplyData) {

                    long messageLocalId = ((ReplyData) messageData).getParentMessageId();

                    if (messageLocalId != 0) {

                        actionType = "reply";

                    } else {

                        actionType = "message";

                    }
                } else {
                    actionType = "message";
                }


                showOptionsFor(messageIdValue);
                showView(moreOptionsLayout);

                return;

            // Hands the current reply text and a fresh id from nextNanoId to the host.
            case R.id.embedded_camera_icon:

                if (listener != null) {

                    listener.onEditSubmit(conversationIdValue, messageIdValue, replyEditText.getEditableText(), nextNanoId());
                }

                return;
            // Join prompt without the thanks variant; onFirstReplyPopup shows the thanks variant.
            case R.id.join_chat_bar_rl:
            case R.id.join_tv:

                showJoinChatDialog(false);


                return;

            case R.id.youtube_cover: {

                youtubePlayerView.play();
            }

            break;

        }
    }

    /**
     * Opens the reaction box only when conversation data is cached; openReplyDialog applies the
     * same rule to the emoji picker.
     */
    private void openEditor() {

        if (conversationData != null) {
            showReactionBox();
        }

    }

    /**
     * The popup is created on first use and reused; its options and listener are set on every
     * show.
     */
    private void showJoinChatDialog(boolean thanks) {


        if (joinChatDialog == null) {

            joinChatDialog = new JoinConversationPopup(getActivity(), conversationIdValue);
        }

        joinChatDialog.setShowThanks(thanks);

        joinChatDialog.setShowGoToChannel(true);

        joinChatDialog.setListener(this);

        joinChatDialog.showPopup();
    }

    @Override
    public void onFirstReplyPopup() {

        showJoinChatDialog(true);
    }

    @Override
    public void onMessageSent() {

        if (listener != null) {

            listener.onRefresh();
        }
    }

    @Override
    public void onOpenChat(long pendingId) {

        if (listener != null) {

            listener.onReply(pendingId);
        }
    }

    @Override
    public void onDismissed() {

    }


    private void openReplyDialog() {

        if (conversationData != null) {
            showReplyBox();

        }
    }

    /**
     * Asks MessageRetrialService to retry the pending messages for this conversation and message.
     */
    private void retryAllMessages() {

        Intent intent = new Intent(getActivity(), MessageRetrialService.class);
        intent.putExtra("conversation_id", conversationIdValue);
        intent.putExtra("message_id", messageIdValue);
        CommonUtils.startMessageRetrialService(getActivity(), intent);

    }

    /**
     * A hidden row is removed at once from the pending store and the adapter, with no
     * confirmation; a row that is not hidden or not in the adapter goes through confirmDelete and
     * then a delete request.
     */
    private void deleteMessage(long messageId) {

        BaseMessageData rd = (BaseMessageData) repliesAdapter.getReply(messageId);

        if (rd != null && rd.isHidden()) {

            PendingMessageEntityModel.getInstance().deleteMessage(messageId);

            repliesAdapter.removeReply(messageId);

        } else {

            confirmDelete(messageId);
        }
    }

    /**
     * Copies the targeted text; an id of 0 or less does nothing. For a reply the adapter builds
     * the formatted content, for the message a new content provider is built and its listener
     * cleared first; both are CharSequences and go to setText as they are.
     */
    private void copyMessage() {

        ClipboardManager clipBoard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        long messageId = (Long) moreOptionsLayout.getTag();
        if (messageId > 0) {

            if (actionType.equalsIgnoreCase("reply")) {


                Object reply = repliesAdapter.getReply(messageId);

                if (reply != null) {

                    FormattedBaseMessage fcp = repliesAdapter.loadContent((ReplyData) reply);

                    if (reply instanceof BaseMessageData) {

                        clipBoard.setText(fcp);
                        Toast.makeText(getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();

                    }


                }
            } else if (actionType.equalsIgnoreCase("message")) {

                if (messageData != null) {

                    FormattedBaseMessage fcp = buildContentProvider();
                    fcp.setListener((FormattedBaseMessage.MessageListener) null);
                    clipBoard.setText(fcp);
                    Toast.makeText(getContext(), "Copied to clipboard", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * These helpers set isOptionsVisible for whatever view they get; shouldCloseOnBack uses the
     * flag.
     */
    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
        isOptionsVisible = true;
    }

    public void hideView(View view) {
        view.setVisibility(View.GONE);
        isOptionsVisible = false;
    }


    /**
     * Builds the confirmation text from three string resources, each with its own color and font
     * span, joined by single spaces. Cancel only dismisses; Delete dismisses and sends a
     * "delete_message" request with the id, and the view model receives the actionType current at
     * that moment. Any dismissal hides the keyboard.
     */
    private void confirmDelete(final long messageId) {


        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_message_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        Typeface fontLightTypeFace = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Light.ttf");
        Typeface boldTypeFace = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Bold.ttf");

        TextView dialogText = (TextView) dialog.findViewById(R.id.delete_chat_dialog_text);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_action);
        TextView delete = (TextView) dialog.findViewById(R.id.delete_action);


        SpannableString msgString = new SpannableString(resources.getString(R.string.this_message));

        int length = msgString.length();
        msgString.setSpan(new ForegroundColorSpan(
                        resources.getColor(R.color.color_435353)),
                0, length, 0);

        msgString.setSpan(new CustomTypefaceSpan("", fontLightTypeFace), 0, length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        SpannableString delstring = new SpannableString(resources.getString(R.string.permanently_deleted));

        int length2 = delstring.length();
        delstring.setSpan(new ForegroundColorSpan(
                        resources.getColor(R.color.color_30b3c5)),
                0, length2, 0);

        delstring.setSpan(new CustomTypefaceSpan("", boldTypeFace), 0, length2,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        SpannableString areyou = new SpannableString(resources.getString(R.string.are_you_sure));

        int length3 = areyou.length();
        areyou.setSpan(new ForegroundColorSpan(
                        resources.getColor(R.color.color_435353)),
                0, length3, 0);

        areyou.setSpan(new CustomTypefaceSpan("", fontLightTypeFace), 0, length3,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE);


        dialogText.setText(TextUtils.concat(msgString, " ", delstring, " ", areyou));


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                new RequestTask("delete_message").runRequest(Long.valueOf(messageId));
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                CommonUtils.hideKeyboard(activity);

            }
        });

        dialog.show();

    }



    /**
     * Runs when the report dialog is confirmed; only the "report_message" payload acts.
     * RequestTask reads the message id from the options tag itself.
     */
    @Override
    public void onInstall(String action) {



        switch (action) {

            case "report_message":

                new RequestTask("report_message").runRequest(Long.valueOf(((Long) moreOptionsLayout.getTag()).longValue()));
                break;
            default:
                break;

        }
    }

    @Override
    public void onCancel(String itemType) {

    }

    @Override
    public void onBottomClick(String side) {

    }

    public void onLocationPicked(Place loc) {

        if (loc != null) {

            if (loc.getMessageId() > 0) {
                // Null locations and locations with a non-positive message id are ignored.
                // actionType tells the view model whether a reply or the message is being updated.
                viewModel.updateLocation(loc, actionType);
            }
        }
    }


    @Override
    public void onUserSelected(ChatUserData cusd) {
        handleMention(cusd);
    }

    @Override
    public void onShareStarted() {

    }

    @Override
    public void onShareFinished() {

    }


    /**
     * Requests the thumbnail through the shared Volley image loader. The encoded URL becomes the
     * view's tag so LoadImage can check that the view still wants this image. A bitmap no wider
     * than AppGlobals.lowResWidth and no taller than AppGlobals.maxPhotoWidth is set at once;
     * larger ones are scaled on AppGlobals.taskExecutor first. Load errors leave the view as it
     * was.
     */
    private void loadThumbnail(String url, final ImageView imageView) {

        String encodedUrl = ImageUtil.encodeImageUrl(url);

        imageView.setTag(encodedUrl);

        ImageLoader imageloader = VolleyManager.getImageLoader();

        imageloader.get(encodedUrl,
                new ImageLoader.ImageResponseListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap photo = response.getBitmap();

                        if (photo != null) {

                            Log.d(getClass().getName(), "width: " + photo.getWidth() + ", height: " + photo.getHeight());

                            if (photo.getWidth() <= AppGlobals.lowResWidth && photo.getHeight() <= AppGlobals.maxPhotoWidth) {

                                imageView.setImageBitmap(photo);

                            } else {
                                try {
                                    new LoadImage(imageView, photo).executeOnExecutor(AppGlobals.taskExecutor);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }


                        }
                    }

                    @Override
                    public void onResponseHeaders(ImageLoader.ImageContainer imageContainer, Map<String, String> requestHeaders) {

                        Log.d(getClass().getName(), "Response Header Received");
                        // A thumbnail carried in a custom response header is shown early: the JPEG
                        // data-URI prefix is stripped, the rest base64-decoded into a bitmap, and
                        // the bitmap set on the main thread.
                        if (requestHeaders.get("X-Pepo-Thumb") != null) {

                            String thumbBase64String = requestHeaders.get("X-Pepo-Thumb").replace("data:image/jpeg;base64,", "");

                            byte[] decodedString = Base64.decode(thumbBase64String, Base64.DEFAULT);
                            final Bitmap imageBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                            Log.d("Base64 Header", thumbBase64String);

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    imageView.setImageBitmap(imageBitmap);

                                }
                            });

                        }

                    }


                });


    }

    /**
     * Slides an EmojiPickerView for this message in from the bottom and hides the keyboard;
     * isDialogShowing routes the next back press to onBackPressed.
     */
    public void showReplyBox() {

        isDialogShowing = true;
        messageDialog = new EmojiPickerView(activity);
        messageDialog.setmListener(this);
        messageDialog.initViews();
        messageDialog.setmChatId(conversationIdValue);
        messageDialog.setmMessageId(messageIdValue);
        slideInView(messageDialog);


        CommonUtils.hideKeyboardForView(activity, replyEditText);
    }

    /**
     * fillAfter keeps the view at the animation's end position once it finishes.
     */
    public void slideInView(View view) {
        Animation slide = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        baseFrame.addView(view);
        view.startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

    }

    /**
     * Slides the view down by 5.2 times its own height over 400 ms and removes it from baseFrame;
     * when the animation ends, text is sent as a reply only if timeStamp is positive and text is
     * not empty.
     */
    public void animateOutView(View view, final long timeStamp, final String text) {

        TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 5.2f);

        anim.setDuration(400);
        anim.setFillAfter(true);
        anim.setFillEnabled(true);
        view.startAnimation(anim);

        baseFrame.removeView(view);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                Log.d(getClass().getName(), "Close Animation Complete");
                if ((timeStamp > 0) && !TextUtils.isEmpty(text)) {

                    try {

                        sendTextReply(timeStamp, text);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Uses activity, so it can be called only after onActivityCreated set it.
     */
    private void setSoftInputMode(final int softInputMode) {

        activity.getWindow().setSoftInputMode(softInputMode);
    }

    @Override
    public void onMediaClick(long localId) {

        if (listener != null) {

            listener.onLongPair(conversationIdValue, localId);
        }

    }

    /**
     * Opens the emoji picker, provided conversation data is cached.
     */
    @Override
    public void onShowAllReactions(long messageId) {

        openReplyDialog();
    }

    /**
     * Opens the text reaction box, provided conversation data is cached.
     */
    @Override
    public void onAddReaction(long timeStamp) {

        openEditor();
    }

    /**
     * Options for a reply row from the adapter: actionType becomes "reply" and the menu is built
     * for that row's id.
     */
    @Override
    public void onMoreOptions(long messageId) {
        actionType = "reply";

        showOptionsFor(messageId);
    }

    /**
     * Stores the id in the options tag and shows only the actions allowed for it. For a reply,
     * report and edit are hidden; a hidden row shows resend, resend-all and delete only when its
     * cached status is "is_temp_failed", otherwise no menu opens. A visible reply offers copy when
     * it has text, delete to a host, the root message's author or the reply's author, and location
     * editing to its own author.
     */
    private void showOptionsFor(long messageId) {

        moreOptionsLayout.setTag(messageId);

        if (actionType.equalsIgnoreCase("reply")) {

            reportButton.setVisibility(View.GONE);
            editMessageButton.setVisibility(View.GONE);

            Object reply = repliesAdapter.getReply(messageId);

            if (reply instanceof BaseMessageData) {

                BaseMessageData rd = (BaseMessageData) reply;


                if (rd.isHidden()) {

                    if (rd.getCachedMessageStatus() != null && rd.getCachedMessageStatus().equalsIgnoreCase("is_temp_failed")) {

                        resendButton.setVisibility(View.VISIBLE);
                        resendAllButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.VISIBLE);
                        copyButton.setVisibility(View.GONE);
                        editLocationButton.setVisibility(View.GONE);
                        notifyUsersButton.setVisibility(View.GONE);

                        showView(moreOptionsLayout);

                    }


                } else {


                    if (TextUtils.isEmpty(rd.getText())) {
                        copyButton.setVisibility(View.GONE);
                    } else {

                        copyButton.setVisibility(View.VISIBLE);
                    }

                    if (isAdminOverride || (currentUser.getUserId() == messageData.getUserId()) || (rd.getUserId() == currentUser.getUserId())) {

                        deleteButton.setVisibility(View.VISIBLE);
                    } else {

                        deleteButton.setVisibility(View.GONE);
                    }

                    if (currentUser.getUserId() == rd.getUserId()) {


                        // The button reads "Add Location" when no place is tagged, else the
                        // layout's original label.
                        if (TextUtils.isEmpty(rd.getTaggedPlace())) {

                            editLocationButton.setText("Add Location");
                        } else {
                            editLocationButton.setText(editLocationLabel);
                        }

                        editLocationButton.setVisibility(View.VISIBLE);
                    } else {
                        editLocationButton.setVisibility(View.GONE);
                    }

                    notifyUsersButton.setVisibility(View.VISIBLE);

                    showView(moreOptionsLayout);

                    resendAllButton.setVisibility(View.GONE);
                }
            }
        } else if (actionType.equalsIgnoreCase("message")) {

            // For the root message: copy when it has text, report only on other users' messages,
            // and edit only for its author while the conversation is active and the cached message
            // is not deleted.
            if (messageData != null) {

                if (TextUtils.isEmpty(messageData.getText())) {

                    copyButton.setVisibility(View.GONE);
                } else {

                    copyButton.setVisibility(View.VISIBLE);
                }

                // && binds tighter than ||, so a host sees delete even on a deleted message, while
                // the author sees it only when the message is not deleted.
                if (isAdminOverride || !messageData.isDeleted() && (currentUser.getUserId() == messageData.getUserId())) {

                    deleteButton.setVisibility(View.VISIBLE);
                } else {

                    deleteButton.setVisibility(View.GONE);
                }

                if (currentUser.getUserId() == messageData.getUserId()) {


                    if (TextUtils.isEmpty(messageData.getTaggedPlace())) {

                        editLocationButton.setText("Add Location");
                    } else {
                        editLocationButton.setText(editLocationLabel);
                    }

                    editLocationButton.setVisibility(View.VISIBLE);

                    // Expects the message in the entity cache; md is read without a null check.
                    MessageData md = CachedEntityGetter.getInstance().getMessageData(messageId);

                    if (conversationData != null && !conversationData.isInactive() && !md.isDeleted()) {

                        editMessageButton.setVisibility(View.VISIBLE);
                    } else {
                        editMessageButton.setVisibility(View.GONE);
                    }



                } else {
                    editLocationButton.setVisibility(View.GONE);
                    editMessageButton.setVisibility(View.GONE);
                }



                if (currentUser.getUserId() != messageData.getUserId()) {

                    reportButton.setVisibility(View.VISIBLE);

                } else {

                    reportButton.setVisibility(View.GONE);
                }

                notifyUsersButton.setVisibility(View.VISIBLE);
                showView(moreOptionsLayout);


            }
        }
    }


    /**
     * Any touch on the dialog dismisses it. With closeOnDismiss, used when the root message is
     * gone, it also hides the keyboard and tells the host through onMessageDeleted; for a missing
     * reply only the dialog closes. The text resource follows the same flag.
     */
    private void showDeletedDialog(final boolean closeOnDismiss) {

        Dialog dialog = new Dialog(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {

                dismiss();

                if (listener != null && closeOnDismiss) {

                    CommonUtils.hideKeyboardForView(activity, replyEditText);
                    listener.onMessageDeleted();
                }
                return super.onTouchEvent(event);
            }
        };

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.deleted_dialog);

        TextView deletedTextView = (TextView) dialog.findViewById(R.id.deleted_text);

        if (closeOnDismiss) {
            deletedTextView.setText(resources.getString(R.string.message_deleted));
        } else {
            deletedTextView.setText(resources.getString(R.string.reply_deleted));
        }

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        dialog.show();
    }

    @Override
    public void onLinkTracked(String kind, String id, String url) {

        if (listener != null) {

            listener.onLinkTracked(kind, id, url);
        }
    }

    @Override
    public void onInt(int action) {

        if (listener != null) {

            listener.onInt(action);
        }
    }

    @Override
    public void onReactionsClick(long targetId, long pairId) {

        if (listener != null) {

            listener.onPairEdit(targetId, pairId);
        }

    }

    /**
     * Read in onCreateView and bindMessage, so it must be set before the fragment's view is
     * created.
     */
    public void setPreviewMode(boolean isPreviewMode) {
        this.isPreviewMode = isPreviewMode;
    }

    /**
     * MediaPlayerControl for the file player: pausing and seeking are reported as unsupported to
     * the controller, while the other calls go straight to videoView.
     */
    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {

        return videoView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return videoView.getDuration();
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public void pause() {
        videoView.pause();
    }

    @Override
    public void seekTo(int i) {

        videoView.seekTo(i);
    }

    @Override
    public void start() {

        videoView.start();
    }

    /**
     * handleView is set only by a media branch of bindMessage, so text messages never report full
     * screen.
     */
    @Override
    public boolean isFullScreen() {
        return (handleView != null) && splitView.isSecondaryHidden();
    }

    @Override
    public void toggleFullScreen() {

        if (!isPreviewMode) {
            splitView.toggle();

        }

    }

    /**
     * Rendering start removes the cover and spinner; buffering start and end show and hide the
     * spinner. Returning false reports the event as not handled.
     */
    private final MediaPlayer.OnInfoListener mediaInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {

            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {

                hideVideoOverlay();

            } else if (MediaPlayer.MEDIA_INFO_BUFFERING_START == what) {
                videoProgressBar.setVisibility(View.VISIBLE);

            } else if (MediaPlayer.MEDIA_INFO_BUFFERING_END == what) {
                videoProgressBar.setVisibility(View.GONE);
            }
            return false;
        }
    };


    /**
     * Records the position in milliseconds so onPrepared can seek back to it.
     */
    private void pauseVideo() {

        if (videoView != null) {

            savedVideoPosition = videoView.getCurrentPosition();

            videoView.pause();
        }
    }

    /**
     * Consumes the back press for open overlays; returns true when nothing consumed it.
     */
    public boolean shouldCloseOnBack() {

        // Closes one layer per back press, in this order: the emoji picker, then an expanded media
        // panel (also hiding keyboard and options), then the options overlay, then the suggestion
        // overlay. With none open the window leaves full screen and the fragment may close. An
        // inactive message skips all of this and closes at once.
        boolean closeAllowed = true;

        if (messageData == null || messageData.isActive()) {

            if (isDialogShowing) {

                onBackPressed();
                closeAllowed = false;

            } else if (handleView != null && !splitView.isSecondaryHidden()) {

                splitView.expand();
                CommonUtils.hideKeyboardForView(getActivity(), replyEditText);
                hideView(moreOptionsLayout);
                closeAllowed = false;

            } else if (isOptionsVisible) {

                hideView(moreOptionsLayout);
                closeAllowed = false;

            } else if (meta.isShowing()) {

                meta.hide();
                closeAllowed = false;

            } else {

                exitFullScreen();
            }
        }

        return closeAllowed;
    }

    /**
     * Clears the force-not-fullscreen flag and sets fullscreen; exitFullScreen swaps the two flags
     * back.
     */
    public void enterFullScreen() {

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void exitFullScreen() {

        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Contract the host activity must implement; onAttach rejects any other host and onDetach
     * clears the reference.
     */
    public interface OnFragmentInteractionListener {

        void onInt(int type);

        void onEditLocation(long messageId);

        void onLongPair(long targetId, long pairingId);

        void onEditSubmit(long conversationId, long messageId, Editable text, long timestamp);

        void onLinkTracked(String kind, String id, String url);

        void onReply(long localId);

        void onPairReply(long conversationId, long messageId);

        void onEdit(long messageId);

        void onPairEdit(long timestamp, long pairId);

        void onNotify(long messageId, long conversationId);

        void onClose();

        void onMessageDeleted();

        void onRefresh();
    }

    /**
     * Runs a load request on the calling thread. "initial_data" marks loading, asks for the page
     * around initialReplyId and subscribes; "more_data" marks loading and asks for the next page
     * in pageMode with reply id 0. Exceptions are printed and not rethrown.
     */
    private class PageLoadTask {

        String taskName;
        String pageMode;


        public PageLoadTask(String taskName, String pageMode) {

            this.taskName = taskName;
            this.pageMode = pageMode;

        }


        protected void markLoading() {
            isLoading = true;
        }

        protected Void runTask(Object payload) {

            try {
                switch (taskName) {
                    case "initial_data":

                        markLoading();
                        viewModel.loadReplies(pageMode, initialReplyId);
                        viewModel.subscribe();
                        break;
                    case "more_data": {
                        markLoading();
                        viewModel.loadReplies(pageMode, 0);
                    }

                    break;
                    default:
                        break;
                }


            } catch (Exception e) {

                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Dispatches a one-off action by name to the suggestion overlay or the view model; unknown
     * names do nothing and exceptions are printed.
     */
    public class RequestTask {

        JSONObject params = new JSONObject();
        JSONObject headers = new JSONObject();
        private int unusedCount = 0;
        JSONObject payload = new JSONObject();
        JSONObject metadata = new JSONObject();
        JSONObject options = new JSONObject();
        JSONArray ids = new JSONArray();
        JSONObject data = new JSONObject();
        JSONObject response = new JSONObject();
        String sourceTag = "";
        String tagFilter = "";
        private String action;


        public RequestTask(String action) {
            this.action = action;
        }

        private void runRequest(Object payload) {

            try {

                switch (action) {
                    case "get_suggestions":

                        fetchSuggestions((String) payload);

                        break;
                    case "increaseViewCount":

                        viewModel.increaseViewCount();
                        break;

                    case "delete_message":

                        // "delete_message" takes the id from its payload, while "report_message"
                        // reads it from the options tag; both pass the current actionType.
                        long messageId = (Long) payload;

                        viewModel.deleteMessage(messageId, actionType);
                        break;
                    case "report_message":

                        long mid = (Long) moreOptionsLayout.getTag();

                        viewModel.reportMessage(mid, actionType);

                        break;
                    default:
                        break;

                }


            } catch (Exception e) {
                e.printStackTrace();
            }


        }

        private void fetchSuggestions(String payload) {

            meta.filterSuggestions(payload);
        }
    }

    /**
     * Scales a large bitmap off the UI thread and sets it only if the view's tag still equals the
     * URL captured at construction, so a view that moved on to another URL keeps its newer image.
     * The scaled bitmap is also put in the loader's cache under that URL.
     */
    private class LoadImage extends AsyncTask {

        private ImageView imv = null;
        private String url = null;
        private Bitmap photo = null;


        /**
         * The fields stay null when the view or its tag is missing; showResult then sets nothing.
         */
        public LoadImage(ImageView imageView, Bitmap bitmap) {

            if (imageView != null && imageView.getTag() != null) {
                imv = imageView;
                url = imageView.getTag().toString();
                photo = bitmap;
            }
        }

        /**
         * If scaling throws, the error is printed and the unscaled bitmap returned.
         */
        @Override
        protected Bitmap doInBackground(Object... params) {

            try {
                photo = BitmapUtils.scaleToDefault(photo);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return photo;
        }

        @Override
        protected void onPostExecute(Object result) {

            showResult((Bitmap) result);
        }


        protected void showResult(Bitmap result) {



            if (imv != null && result != null && imv.getTag().toString().equals(url)) {

                imv.setImageBitmap(result);

                VolleyManager.getImageLoader().cacheBitmap(url, 0, 0, ImageView.ScaleType.CENTER_CROP, photo);


            } else {

                Log.d(getClass().getName(), "imv: " + imv + ", result: " + result + ", imv.getTag().toString().equals(url): "
                        + (((imv != null) && imv.getTag().toString().equals(url))));
            }


        }


    }

}
