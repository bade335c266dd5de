/*
 * Abstract base for a chat screen: a RecyclerView of messages under a collapsing cover bar, with
 * paging, live updates, read tracking and a per-message options sheet. Subclasses supply the
 * loaders (loadMessages, loadMoreData, fetchNewMessages), and their results return through the
 * view model callbacks. Each result is wrapped in a named ChatDataTask that merges rows into
 * ChatMessageAdapter and then scrolls. Shared fields hold the loaded id and index bounds, the read
 * anchor, the unseen count and per-direction loading flags. New messages arrive over a socket
 * subscription, or through a 30 s polling timer while unsubscribed, and the first load starts only
 * after the enter animation.
 */
package com.talronix.pepoandroid.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.BaseActivity;
import com.talronix.pepoandroid.customview.ChatAccessDialog;
import com.talronix.pepoandroid.customview.CustomTypefaceSpan;
import com.talronix.pepoandroid.customview.EmojiPickerView;
import com.talronix.pepoandroid.customview.FeatureFeedbackView;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.ViewHolders.ChannelPage.BaseMessageViewHolder;
import com.talronix.pepoandroid.customview.container.InviteWidget;
import com.talronix.pepoandroid.customview.emoji.Emoji;
import com.talronix.pepoandroid.customview.messageview.TextReactionBox;
import com.talronix.pepoandroid.customview.reactions.MessageReactionsView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.DownloadVideo;
import com.talronix.pepoandroid.helpers.ImageBatchLoader;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.SocketHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.ViewModel.ConversationMessagesViewModel;
import com.talronix.pepoandroid.helpers.adapters.ChatMessageAdapter;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.FaveHelper;
import com.talronix.pepoandroid.helpers.chat.MessageApi;
import com.talronix.pepoandroid.helpers.formattedContentProviders.content.FormattedReply;
import com.talronix.pepoandroid.helpers.postmessage.MessageRetrialService;
import com.talronix.pepoandroid.helpers.postmessage.MessageSenderProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.ChatSoftAnchor;
import com.talronix.pepoandroid.helpers.sqlite.models.ConversationDefaultReaction;
import com.talronix.pepoandroid.helpers.sqlite.models.Message;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.ConversationReadCountsEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Conversation.MessageShareInfoModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Message.MessageEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.listeners.PepoBroadcastReceiver;
import com.talronix.pepoandroid.pojos.ConversationAssociation;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationExtendedDetail;
import com.talronix.pepoandroid.pojos.ConversationPermission;
import com.talronix.pepoandroid.pojos.IncludedEntityData;
import com.talronix.pepoandroid.pojos.MessageReadState;
import com.talronix.pepoandroid.pojos.PendingMessage;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.PostStats;
import com.talronix.pepoandroid.pojos.ReactionExpiry;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.chat.BaseMessageData;
import com.talronix.pepoandroid.pojos.chat.LiveSpotlight;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.pepoandroid.pojos.chat.ReplyData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.ClientError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link android.app.Fragment} subclass.
 * Handles the ChatMessage Display and input.
 */

abstract public class BaseChatFragment extends TrackedBaseFragment implements View.OnClickListener, View.OnTouchListener, ChatAccessDialog.ChatAccessListener, EmojiPickerView.EmojiSelectionListener, TextReactionBox.TextReactionListener, ConversationMessagesViewModel.ConversationMessagesListener, ChatMessageAdapter.ChatActionListener, MessageApi.FeatureStateListener, InstallDialogBuilder.InstallDialogListener, PepoBroadcastReceiver.Callback {

    /**
     * These static fields are shared by every instance of this class; the scroll listener writes
     * them.
     */
    private static int firstVisiblePosition;
    private static int visibleItemCount;
    private static int totalItemCount;
    /**
     * Computed once when the class loads. When scrolling comes to rest, the handler compares the
     * clamped totalScrollY with it to choose between onScrollIdleNearBottom and
     * onScrollIdleNearTop.
     */
    private static final int dp25Px = ResourceHelper.getDimensionValue(R.dimen.dp_25);

    /**
     * Filled from the conversation's timestamp in refreshConversationData and passed unchanged to
     * openChatInfo when the header is tapped.
     */
    protected long creatorId;
    /**
     * Set in onActivityCreated and cleared in onDestroy. Dialogs, soft-input changes, the
     * clipboard and the option animations all read it, so they can only run between those two
     * calls.
     */
    protected Activity activity;

    protected FrameLayout mainLayout;
    protected RecyclerView recyclerView;
    protected Toolbar toolbar;
    protected CoordinatorLayout coordinatorLayout;
    protected ImageView chatBackgroundImage;
    protected AppBarLayout appBarLayout;
    protected Button floatingDate;

    /**
     * Created empty in onCreate and attached to the list in onActivityCreated. onDestroy sets it
     * to null, which is why several callbacks and helpers check it before use.
     */
    protected ChatMessageAdapter messageAdapter;

    protected LinearLayout titleBarVisibilityLayout;
    protected TextView titleBarVisibilityText;
    protected TextView titleBarMembersText;

    /**
     * Permission block of the cached conversation, refreshed by refreshConversation.
     * refreshHeaderViews does nothing while it is null, and checkLostConnection reads it to decide
     * whether to show the lost-connection text.
     */
    protected ConversationPermission chatSettings;
    protected PostStats membership;
    /**
     * Taken from the conversation's cover id. When a cover bitmap loads, a value above 0 keeps the
     * title strip transparent and 0 or below gives it the black_20o tint.
     */
    protected int chatType;
    protected InviteWidget inviteWidget;
    Typeface lightFont;
    Typeface boldFont;

    protected View bottomLine;

    /**
     * Every button of the options sheet, filled in initOptionButtons. hideAllOptions walks this
     * list to reset the sheet before showMessageOptions reveals the buttons that apply to one
     * message.
     */
    ArrayList<View> optionButtons;
    private ChatFragmentListener chatListener;
    private DownloadVideo downloadVideoHelper;
    private ImageBatchLoader chatLoader;
    private ImageLoader.ImageContainer imageRequestContainer;
    private CountDownTimer pollTimer;
    private int unreadCount;
    private InstallDialogBuilder reportDialog;
    private ConversationExtendedDetail conversationInfo;
    /**
     * Pinned message ids of the conversation, copied during an initial load in handleInitialData.
     */
    private ArrayList<Integer> pinnedMessageIds;
    private ConversationData conversation;
    private ConversationAssociation conversationSettings;
    /**
     * Stored read position of the conversation. During an initial load handleInitialData copies
     * its message id and position into anchorMessageId and anchorMessageIndex.
     */
    private MessageReadState readCounts;
    private FrameLayout contentFrame;
    private LinearLayout contentLayout;
    private MessageShareInfoModel shareInfo;
    /**
     * Becomes true once an initial load reports no further page, and resetPaging sets it back to
     * false. While false, each completed initial load moves the scroll position. An
     * 'internet_connected' state asks for a full reload only while it is false.
     */
    private boolean initialDataLoaded;
    private ChatAccessDialog chatAction;
    /**
     * Adapter position at which anchoringMessageId was found while applying a page.
     * runTaskComplete scrolls to it only when anchorFound is set on the same task.
     */
    private int anchorScrollPosition;
    private boolean deleteDialogShown;
    /**
     * Target of the next initial load, taken from the 'anchoring_message_id' argument, a jump
     * request, the read anchor or the conversation's last message. It is separate from
     * anchorMessageId, which holds the read position.
     */
    private long anchoringMessageId;
    protected String chatVisibility;
    /**
     * Last vertical offset reported by the app bar. Comparing each new offset with it tells
     * whether the bar is moving toward expanded or collapsed.
     */
    private int appBarOffset;
    private PepoBroadcastReceiver broadcastReceiver;
    private FeatureFeedbackView featureFeedbackView;

    private LinearLayout optionsHolder;
    private Button copyButton;
    private Button deleteButton;
    private Button reportButton;
    private Button resendButton;
    private Button editLocationButton;
    private Button resendAllButton;
    private Button editMessageButton;
    private Button featureButton;
    private Button shareButton;
    private Button notifyUsersButton;
    /**
     * Tracks whether the options sheet is open, so handleBackPressed can close it before leaving
     * the chat.
     */
    private boolean optionsVisible;
    private View homeLayout;
    private EmojiPickerView reactionPicker;
    private WrapContentLinearLayoutManager layoutManager;
    private CollapsingToolbarLayout collapsingToolbar;
    private CoordinatorLayout coordinatorContainer;
    private LinearLayout titleLayout;
    private LinearLayout.LayoutParams floatingDateParams;
    private ListView autoSuggestList;
    private TextReactionBox messageView;
    private Bitmap coverBitmap;
    /**
     * Read by onHiddenChanged. When it is false, showing the fragment again restores the
     * non-fullscreen window flags, and after every show it is set back to false.
     */
    private boolean windowFlagsCleared;
    /**
     * Spotlight data with the latest expiry among the messages applied so far. Entries whose
     * expiry is already in the past are never stored.
     */
    private ReactionExpiry latestReactionExpiry;
    private FrameLayout moreOptionsLayout;
    /**
     * Bundle of a temp message posted while the newest page was not loaded. runTaskComplete
     * appends it once that page arrives, and appendMessages clears it early when a message with
     * the same device id comes back in a page.
     */
    private Bundle pendingBundle;
    private LinearLayout notifiedUserView;
    private TextView notifiedUserText;
    private ImageView fetchingMessagesView;
    private ImageView moreDataLoaderView;
    private AnimationDrawable fetchingAnimation;
    private AnimationDrawable moreDataAnimation;
    private Dialog loadChatDialog;
    protected ConversationMessagesViewModel chatViewModel;
    protected LinearLayout filtersView;
    protected long chatId;
    protected String chatName;
    protected Place location;
    protected String coverImageUrl;
    protected TextView titleText;
    protected TextView createdByText;
    protected TextView locationText;
    private boolean initialized = false;
    /**
     * Flipped locally by toggleFavorite and overwritten from the conversation settings on an
     * initial load, or from a fave_status_update broadcast for this chat.
     */
    protected boolean favorited = false;
    private boolean replyAllowed = false;
    /**
     * Set in onPause and cleared in onResume. While it is set, message click and selection
     * callbacks are not passed to the host.
     */
    private boolean paused = false;
    private Resources resources = AppGlobals.application.getResources();
    private boolean coverLoaded = false;
    /**
     * Guards showOkDialog so a second dialog never stacks on an open one. handleBackPressed also
     * consumes back while it is set.
     */
    private boolean generalDialogShowing = false;
    /**
     * Message ids already counted as unseen. A message delivered twice, for example by a poll and
     * then a socket push, adds to loadedCount only once.
     */
    private HashMap<Long, Boolean> shownMessageIds = new HashMap<>();
    protected LinearLayout headerLayout = null;
    /**
     * Scroll distance summed from each dy and clamped to 0..dp50Px. It only shows whether the list
     * has moved past its first few pixels, not where it is.
     */
    private int totalScrollY = 0;
    protected int dp50Px = ResourceHelper.getDimensionValue(R.dimen.dp_50);
    /**
     * showDeletedMessageDialog reads this flag, from onActivityCreated and after an initial load
     * whose anchor message was missing, and clears it once the dialog shows.
     */
    public void setShowDeletedDialog(boolean showDeletedDialog) {
        this.showDeletedDialog = showDeletedDialog;
    }
    private boolean showDeletedDialog = false;

    protected String createdByName = "";
    protected boolean isHost = false;
    protected String createdByLabel = "";

    public long getChatId() {
        return chatId;
    }

    protected String userName = "";
    protected int newMessageCount = 0;
    private int anchoringMessageIndex = 0;

    /**
     * Messages counted as unread past the read anchor. It starts from the conversation's unread
     * count, grows in countAsUnseen, and goes back to 0 when a read count is sent or the newest
     * message comes into view. totalMessages minus this value is the read count reported to the
     * server.
     */
    protected int loadedCount = 0;
    /**
     * Total messages in the conversation, copied from the cache and raised by one for each new
     * message this fragment inserts.
     */
    private int totalMessages = 0;
    private long pendingLongValue = 0;
    private double scrollRatio = 0d;
    private ArrayList<Long> pendingMessageIds = new ArrayList<>();
    /**
     * The four bounds below describe the loaded range. The oldest pair starts high, so
     * updateOldestMessage's minimum takes the first applied message's id and index as long as they
     * are below these values. resetPagingCounters restores all four starting values.
     */
    protected long latestMessageId = 0;
    protected long oldestMessageId = 1000000000;
    protected int latestMessageIndex = 0;
    protected int oldestMessageIndex = 100000;
    private int firstVisibleItem = 0;
    private JSONObject initialData = new JSONObject();
    /**
     * Set when a newer-page load (down, or any initial load) or an older-page load (up) starts.
     * Cleared when that task completes or onError runs. While a flag is set, the scroll listener
     * asks for no further page in that direction.
     */
    protected boolean loadingNewer = false;
    protected boolean loadingOlder = false;
    protected boolean pollingActive = false;
    /**
     * True after subscribeConversation has been emitted over the socket. While it is true, polling
     * stays off. stopRealtimeSubscription clears it so the next start emits again.
     */
    private boolean subscribed = false;
    /**
     * Number of rows from either end at which the scroll listener asks for the next page;
     * onScrolled shows a worked example.
     */
    private int loadMoreThreshold = 15;
    /**
     * Set once the unread divider or a message newer than the read anchor has come into view, and
     * reset when countAsUnseen counts another unseen message. updateUnreadState reads it to choose
     * between showing the indicator and marking the chat read.
     */
    private boolean reachedLastItem = false;
    private boolean pendingDone = false;
    private boolean retryPending = false;
    private boolean shouldRetry = false;
    private boolean allowPaging = true;

    private TimerTask pollTask = new TimerTask() {
        @Override
        public void run() {
            try{
                // A poll needs a known newest id to fetch after, so nothing is requested before
                // the first message is applied.
                if (latestMessageId > 0) {
                    requestPoll();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    private int retryCount;
    /**
     * Read position, the newest message id treated as read. Messages after it count as unread.
     * updateReadCountRequest sends it and, when the emit succeeds, advances it to latestMessageId.
     */
    private long anchorMessageId;
    private int anchorMessageIndex;
    /**
     * While true, scrolling does not ask the adapter to refresh its visible rows.
     * onFeatureMenuShown sets it back to false.
     */
    private boolean scrollFrozen;
    private UserData currentUser;
    protected String chatStatus;
    private ChatDataTask chatDataTask;
    private Random random;
    private int highlightTarget;
    public boolean isHighlighted;
    private Parcelable layoutState;
    /**
     * Set by a move-to-message broadcast, so the next onResume does not restore the saved list
     * state over the jump. onResume clears it after checking.
     */
    private boolean skipNextRestore;
    /**
     * Direction of the latest movement, taken from the list's dy or from the app bar offset. When
     * scrolling settles or stops, a true value hides the composer and a false value shows it.
     */
    private boolean scrollingDown;
    /**
     * True when the local store holds unsent messages for this chat; checkPendingMessages
     * refreshes it on resume and whenever a pending message is resolved.
     */
    protected boolean hasPendingMessages;

    /**
     * Keeps the header views, floating date and title in step with the bar's collapse, and
     * re-reads the first visible row, since collapsing changes what is on screen.
     */
    private AppBarLayout.OnOffsetChangedListener appBarListener = new AppBarLayout.OnOffsetChangedListener() {
        // Read from the layout on the first callback and kept for every later one.
        int scrollRange = -1;
        // Screen height in pixels. The title translation below uses half of it as the point where
        // the title starts moving down.
        final int headerHeight = AppGlobals.screenHeight;
        float alphaRatio = 1.0f;

        @Override
        public void onOffsetChanged(AppBarLayout layout, int verticalOffset) {
            if (scrollRange == -1) {
                scrollRange = layout.getTotalScrollRange();
            }
            // Only a real change of offset updates the direction. A larger offset (closer to 0)
            // means the bar is expanding, and that is recorded as scrollingDown = true. The filter
            // strip is raised on each change so it stays drawn above the bar.
            if (verticalOffset != appBarOffset) {
                scrollingDown = verticalOffset > appBarOffset;
                appBarOffset = verticalOffset;
                filtersView.bringToFront();
            }
            int absOffset = Math.abs(verticalOffset);
            // Header texts fade out within the first quarter of the collapse
            alphaRatio = 4.0f * absOffset / scrollRange;
            // With a scroll range of 400 and an offset of -50, alphaRatio is 4 * 50 / 400 = 0.5,
            // so the creator and location text sit at half opacity while the visibility row fades
            // in to half.
            createdByText.setAlpha(1.0f - alphaRatio);
            titleBarVisibilityLayout.setAlpha(alphaRatio);
            locationText.setAlpha(1.0f - alphaRatio);
            // The title's bottom padding shrinks one pixel per pixel of collapse from the dp_50
            // value and stops at the dp_minus_10 floor.
            int bottomPadding = (int) resources.getDimension(R.dimen.dp_50);
            titleLayout.setPadding(0, 0, 0,
                    Math.max((int) resources.getDimension(R.dimen.dp_minus_10), bottomPadding - absOffset));
            // The floating date follows the bar's bottom edge. With a range of 400 and an offset
            // of -150 it sits 250 px down, and it stays at 0 once the bar is fully collapsed.
            if (scrollRange + verticalOffset > 0) {
                floatingDate.setTranslationY(scrollRange + verticalOffset);
            } else {
                floatingDate.setTranslationY(0.0f);
            }
            // Once the visible bar height (range plus offset) drops below half the screen, the
            // title is pushed down by the difference. With a 2000 px screen, a range of 1500 and
            // an offset of -700, the visible height is 800, so the title moves down 200 px.
            if (scrollRange + verticalOffset < headerHeight / 2) {
                float translation = headerHeight / 2 - (scrollRange + verticalOffset);
                if (translation != titleLayout.getTranslationY()) {
                    Log.d(getClass().getName(), "setting offset in if::" + verticalOffset);
                    titleLayout.setTranslationY(translation);
                }
            } else {
                Log.d(getClass().getName(), "in else if::" + scrollRange + ", " + verticalOffset);
                titleLayout.setTranslationY(0.0f);
            }
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            updateUnreadState();
        }
    };

    /**
     * Drives paging, the floating date, the unread indicator and the composer from list scrolling.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView view, int dx, int dy) {
            super.onScrolled(view, dx, dy);
            // These writes go to the static fields, so every instance of this class sees the
            // counts of whichever list scrolled last.
            visibleItemCount = view.getChildCount();
            totalItemCount = layoutManager.getItemCount();
            firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            updateFloatingDate();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            // The last read message has come into view once the unread divider or a newer message is shown
            reachedLastItem = reachedLastItem || messageAdapter.indexOfUnreadMarker() >= 0 && lastVisible >= messageAdapter.indexOfUnreadMarker() || messageAdapter.getNextMessageId(lastVisible) >= anchorMessageId;
            updateUnreadState();
            // While frozen, the visible rows are not refreshed.
            if (!scrollFrozen) {
                messageAdapter.refreshVisibleItems();
            }
            // With 100 items, 8 visible and a threshold of 15, a downward scroll asks for newer
            // messages once the first visible position reaches 77 (100 - 8 <= 77 + 15). An upward
            // scroll asks for older ones once the first visible position is 15 or less.
            if (dy > 0) {
                scrollingDown = true;
                if (!loadingNewer && totalItemCount - visibleItemCount <= firstVisiblePosition + loadMoreThreshold) {
                    requestMoreData("down");
                }
            } else if (dy < 0) {
                scrollingDown = false;
                if (!loadingOlder && firstVisiblePosition <= loadMoreThreshold) {
                    requestMoreData("up");
                }
            }
            // The hook fires only when the clamped distance actually changed. Once the value is
            // pinned at 0 or at dp50Px, further scrolling in the same direction does not call it.
            int previousScrollY = totalScrollY;
            totalScrollY = totalScrollY + dy;
            clampScrollOffset();
            if (previousScrollY != totalScrollY) {
                onScrollPositionChanged(totalScrollY);
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView view, int newState) {
            Log.d(getClass().getName(), "ScrollState::" + newState);
            // States 1, 0 and 2 are RecyclerView's dragging, idle and settling states. Dragging
            // shows the date. Idle hides it, lets the subclass react and sets the composer.
            // Settling sets the composer alone.
            if (newState == 1) {
                updateFloatingDate();
            } else if (newState == 0) {
                hideFloatingDate();
                onMessagesUpdated();
                if (scrollingDown) {
                    setComposerVisible(false);
                } else {
                    setComposerVisible(true);
                }
            } else if (newState == 2) {
                if (scrollingDown) {
                    setComposerVisible(false);
                } else {
                    setComposerVisible(true);
                }
            }
            // Here the first completely visible row is stored, while onScrolled stores the first
            // partly visible one.
            firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When scrolling stops, the clamped distance picks the hook: above dp25Px it calls
            // onScrollIdleNearBottom, and otherwise onScrollIdleNearTop.
            if (newState == 0) {
                if (totalScrollY > dp25Px) {
                    onScrollIdleNearBottom();
                } else {
                    onScrollIdleNearTop();
                }
            }
        }
    };

    /**
     * One-shot listener. It removes itself on the first layout pass after registerLayoutListener,
     * then sizes the app bar to the rows that are now laid out.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            adjustAppBarExpansion();
        }
    };
    protected String logTag = "BCF_BReceived";
    /**
     * Per-chat broadcast action names. They start as the receiver's default id and get their real
     * values, with chatId appended, in setBroadcastReceiverIntentFilterActions.
     */
    private String localVisibilityAction = PepoBroadcastReceiver.defaultId;
    private String moveToMessageAction = PepoBroadcastReceiver.defaultId;
    private String updateChatAction = PepoBroadcastReceiver.defaultId;
    private String featuredUpdateAction = PepoBroadcastReceiver.defaultId;

    /**
     * Sets the fields that have no initializer at their declaration. currentUser is read once from
     * AppGlobals here and then used for every ownership check in the options sheet.
     */
    public BaseChatFragment(){

        retryCount = 3;
        anchorMessageId = 0;
        anchorMessageIndex = 0;
        scrollFrozen = false;
        currentUser = AppGlobals.currentUser;
        chatStatus = "";
        chatDataTask = null;
        random = new Random();
        highlightTarget = 0;
        isHighlighted = false;
        layoutState = null;
        skipNextRestore = false;
        scrollingDown = false;
        hasPendingMessages = false;
    }

    /**
     * Uses the concrete subclass's simple name; onCreate passes it to the adapter as its view
     * source name.
     */
    protected String getScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onCancel(String dialogFrom) {

    }

    @Override
    public void onBottomClick(String payload) {
    }

    /** Only the main chat has an invite widget; ChatFragment overrides this. */
    @Override
    public void onInviteWidgetClicked() {
    }

    @Override
    public void onFeatureMenuRequested() {
    }

    public LinearLayout getContentLayout() {
        return contentLayout;
    }

    public ChatFragmentListener getChatListener() {
        return chatListener;
    }

    /**
     * Header, overlay and dialog ids are handled directly. Any other id is treated as an options
     * sheet button and resolved by handleOptionClick against the message stored in the sheet's
     * tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_bar_back:
                goBack();
                break;
            case R.id.toolbar:
            case R.id.chat_background_image:
                openChat();
                break;

            case R.id.overlay:
                slideOutView(autoSuggestList);
                break;
            case R.id.load_chat:
                loadChatDialog.dismiss();
                break;
            case R.id.collapsing_toolbar :
                recyclerView.requestFocus();
                break;
            // Clicks on the sheet buttons reach this branch, since initOptionButtons registers
            // this fragment as their listener.
            default:
                handleOptionClick(v);
                break;
        }
    }

    /**
     * Does nothing once onDetach has cleared chatListener; otherwise it hides the keyboard and
     * hands the header data to the host.
     */
    private void openChat() {
            if(chatListener != null){
                CommonUtils.hideKeyboard(getActivity());
                chatListener.openChatInfo(chatId, chatName, userName, coverImageUrl, creatorId, chatType );
            }
    }

    /**
     * Shows the server's heading and text when both are present, and a fixed "Restricted Access"
     * heading when only the text is present. When the text is empty, nothing is shown.
     */
    @Override
    public void onSecretChatNoAccess(JSONObject jsonObject) {
        if(jsonObject != null ) {
            String displayText = jsonObject.optString("display_text");
            String displayHeading = jsonObject.optString("display_heading");
            if(!TextUtils.isEmpty(displayText) && !TextUtils.isEmpty(displayHeading)) {
                showOkDialog(activity, displayHeading, displayText, "");
            } else if(!TextUtils.isEmpty(displayText)) {
                showOkDialog(activity,  "Restricted Access", displayText, "");
            }

            // Without a socket subscription the poll would keep asking for messages this user
            // cannot see, so polling stops here.
            if (! subscribed) {
                stopPolling();
            }
        }
    }

    /**
     * Each call builds and shows a new access dialog. The one held earlier in chatAction is
     * replaced, and onDestroy releases only the last one.
     */
    @Override
    public void onRequestAccessState(String string) {
        chatAction = new ChatAccessDialog(getActivity(), chatId, string);
        chatAction.setListener(this);
        chatAction.show();
    }

    @Override
    public void onOpenChat(long messageId) {
    }

    @Override
    public void onMoreOptions(long messageId) {
    }

    /**
     * Dismissing the access dialog leaves the chat through goBack.
     */
    @Override
    public void onDismissed() {
        goBack();
    }

    /**
     * A 401 on a logged-in session ends the session. Error toasts show only when isOnline is
     * set. The loading flags are always cleared so paging can retry.
     */
    @Override
    public void onError(VolleyError volleyError) {
        // An error with no cause shows no toast, and only the resets after this block run.
        if(volleyError != null && volleyError.getCause() != null) {
            // A forced logout needs the cause to be a ClientError that carries a network response
            // with status 401, and a logged-in user; the local database is cleared before the
            // logout.
            if (volleyError.getCause() instanceof ClientError && ((ClientError) volleyError.getCause()).networkResponse != null && ((ClientError) volleyError.getCause()).networkResponse.statusCode == 401 && CommonUtils.isUserLoggedIn()) {
                CommonUtils.clearLocalDatabase();
                new ProfileEditor().logout();
            } else if (volleyError.getCause() instanceof TimeoutError) {
                if (AppGlobals.isOnline) {
                    CommonUtils.showErrorToast("Oops! Request Timeout.", 0);
                }
            } else {
                if (AppGlobals.isOnline) {
                    CommonUtils.showErrorToast("Oops! Unable to Connect",0);
                }
            }
        }
        setLoadingState(false);
        setMoreDataLoaderVisible(false);
        loadingNewer = false;
        loadingOlder = false;
    }

    /**
     * Copies the message held in the options sheet's tag, formatted through FormattedReply.
     * Messages whose id is 0 or below are skipped without a toast.
     */
    private void copyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        MessageData object = (MessageData) moreOptionsLayout.getTag();
        if (object.getMessageId() > 0) {
            clipboard.setText(new FormattedReply(object));
            Toast.makeText(activity, "Copied to clipboard", Toast.LENGTH_SHORT).show();
        }
    }

    protected FrameLayout getContentFrame() {
        return contentFrame;
    }

    /**
     * Returning true consumes the touch. A touch on the options backdrop closes the sheet, and
     * touches on the suggestion list and main layout are swallowed. For the text field it returns
     * false, so the field still gets focus and the cursor. Before that it collapses the bar and
     * keeps the last visible row in view when any row exists.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()){
            case R.id.more_options_frameLayout:
                hideOptions();
                return true;
            case R.id.auto_suggest_list:

                return true;
            case R.id.main_layout:

                return true;
            case R.id.chat_edit_text:
                int count = messageAdapter.getItemCount();
                if(count >= 1) {
                    appBarLayout.setExpanded(false,true);
                    scrollToLastVisible();
                }
                return false;
        }
        return false;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * The list state is kept in the layoutState field for onResume to restore; it is not written
     * into outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
    }

    /**
     * Hook for subclasses, called when scrolling stops with the clamped distance at or below
     * dp25Px.
     */
    protected void onScrollIdleNearTop() {

    }

    /**
     * Hook for subclasses, called when scrolling stops with the clamped distance above dp25Px.
     */
    protected void onScrollIdleNearBottom() {

    }

    /**
     * The host context must implement ChatFragmentListener, or attaching throws a
     * RuntimeException. onDetach clears the reference again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof BaseChatFragment.ChatFragmentListener) {
            chatListener = (BaseChatFragment.ChatFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement BaseChatFragmentInterface");
        }
    }



    /**
     * The first load starts when the transition animation ends, or 400 ms after this call when
     * there is no animation. Both paths skip the load while the 'reloading' argument is set, which
     * onPause and onHiddenChanged set. In that case onResume handles the refresh instead.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation anim = super.onCreateAnimation(transit, enter, nextAnim);

        // When the superclass supplies no animation but a resource id was given, the animation is
        // loaded here so the end callback can start the load.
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
                    // Animation end will mean loading messages will start
                    if(!getArguments().getBoolean("reloading")){
                        setLoadingState(true);
                        requestInitialData(true, true);
                    }
                }
            });
        }
        else{
            if(!getArguments().getBoolean("reloading")){
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        setLoadingState(true);
                        requestInitialData(true, true);
                    }
                }, 400);
            }
        }
        return anim;
    }

    /**
     * True when the last visible row is within three of the end. With 50 items and the last
     * visible row at 47, 50 - 47 = 3 counts as near. It also overwrites the shared static
     * totalItemCount.
     */
    public boolean isNearBottom(){
        totalItemCount = layoutManager.getItemCount();
        int currentLastPosition = layoutManager.findLastVisibleItemPosition();
        return (totalItemCount - currentLastPosition)  <= 3;
    }

    /**
     * Reads the chat id and the optional anchor message from the arguments, fills the header
     * strings from the cached conversation, and creates the empty adapter. chatViewModel must
     * already be set when this runs, since its receiver is registered at the end.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            chatId = getArguments().getLong("chat_id");
            anchoringMessageId = getArguments().getLong("anchoring_message_id");
            anchoringMessageIndex = getArguments().getInt("anchoring_message_index");
        }
        conversation = CachedEntityGetter.getInstance().getConversationData(chatId);
        if(conversation != null) {
            chatName = conversation.getTitle();
            userName = CachedEntityGetter.getInstance().getUserData(conversation.getStartedBy()).getFullName();
            coverImageUrl = conversation.getImageUrl();
            chatType = conversation.getPepoCoverId();
            chatStatus = conversation.getStatus();
        }

        // Starts with an empty list; rows arrive later through the view model callbacks and
        // ChatDataTask.
        messageAdapter = new ChatMessageAdapter(new ArrayList<>(), chatId);
        messageAdapter.setViewSourceName(getScreenName());
        messageAdapter.setTempPostedFlag(isTempPostedFlag());
        initReceivers();
        // Created after chatId is read from the arguments, because the action names built in
        // setBroadcastReceiverIntentFilterActions include chatId.
        broadcastReceiver = new PepoBroadcastReceiver(this, getContext());
        chatViewModel.registerReceiver();
    }

    /**
     * Inflates the shared channel layout and wires the list, app bar, header views, loaders and
     * options sheet. The adapter and data are attached later, in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_base_channel, container, false);

        mainLayout = (FrameLayout) rootView.findViewById(R.id.main_layout);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar) ;
        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinator_layout) ;
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        chatBackgroundImage = (ImageView) rootView.findViewById(R.id.chat_background_image);
        coordinatorContainer = coordinatorLayout;
        bottomLine = rootView.findViewById(R.id.bottom_line);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.content_ll);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.content_frame);
        filtersView = (LinearLayout) rootView.findViewById(R.id.filters_view);

        titleBarVisibilityLayout = (LinearLayout) rootView.findViewById(R.id.title_bar_visibility_ll);
        titleBarVisibilityText = (TextView) rootView.findViewById(R.id.title_bar_visibility_tv);
        titleBarMembersText = (TextView) rootView.findViewById(R.id.title_bar_members_tv);
        floatingDate = (Button) rootView.findViewById(R.id.floating_date);
        titleLayout = (LinearLayout) rootView.findViewById(R.id.title_layout);
        titleText = (TextView) rootView.findViewById(R.id.title_text);
        titleText.setSingleLine();
        createdByText = (TextView) rootView.findViewById(R.id.created_by);
        createdByText.setSingleLine();
        locationText =  (TextView) rootView.findViewById(R.id.location);

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar();

        recyclerView.setHasFixedSize(true);
        // Change animations are turned off so that notifyItemChanged redraws a row in place
        // instead of cross-fading it.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if(itemAnimator instanceof SimpleItemAnimator){
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
        }

        layoutManager = new WrapContentLinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(true);

        recyclerView.setLayoutManager(layoutManager);
        // This replaces the animator adjusted above with a new DefaultItemAnimator. The cast near
        // the end of this method turns change animations off again on the new one.
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        collapsingToolbar.setTitleEnabled(false);
        toolbar.setTitle("");
        coordinatorLayout.requestFocus();
        ToolbarHelper.noOp(getContext(), toolbar, recyclerView);

        chatBackgroundImage.setImageBitmap(null);

        // Both listeners are removed again in onDestroy.
        recyclerView.addOnScrollListener(scrollListener);
        appBarLayout.addOnOffsetChangedListener(appBarListener);
        collapsingToolbar.setOnClickListener(this);

        rootView.findViewById(R.id.main_layout).setOnTouchListener(this);
        initOptionButtons(mainLayout);

        notifiedUserView = (LinearLayout) rootView.findViewById(R.id.notified_user_view);
        notifiedUserText = (TextView) notifiedUserView.findViewById(R.id.notified_user);
        fetchingMessagesView = (ImageView) rootView.findViewById(R.id.fetching_messages);
        fetchingAnimation = (AnimationDrawable) fetchingMessagesView.getBackground();
        moreDataLoaderView = (ImageView) rootView.findViewById(R.id.more_data_loader);
        moreDataAnimation = (AnimationDrawable) moreDataLoaderView.getBackground();
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        initFeatureFeedback(mainLayout);
        return rootView;
    }

    /**
     * Hook for subclasses, called with the clamped scroll distance (0..dp50Px) whenever it
     * changes.
     */
    protected void onScrollPositionChanged(int scrollY) {

    }

    /**
     * Keeps totalScrollY within 0..dp50Px. With dp50Px at 50, a sum of 60 becomes 50 and a sum of
     * -5 becomes 0.
     */
    private void clampScrollOffset() {
        if (totalScrollY > dp50Px) {
            totalScrollY = dp50Px;
        } else if (totalScrollY < 0) {
            totalScrollY = 0;
        }
    }

    /**
     * Looks up each sheet button, routes its click to onClick and adds it to optionButtons, so
     * hideAllOptions can reset every one of them.
     */
    private void initOptionButtons(FrameLayout buttonHolders) {
        optionButtons = new ArrayList<>();
        moreOptionsLayout = (FrameLayout) buttonHolders.findViewById(R.id.more_options_frameLayout);
        moreOptionsLayout.setOnTouchListener(this);
        optionsHolder = (LinearLayout) moreOptionsLayout.findViewById(R.id.options_holder_linerarLayout);
        copyButton = (Button) moreOptionsLayout.findViewById(R.id.copy);
        copyButton.setOnClickListener(this);
        optionButtons.add(copyButton);
        resendButton = (Button) moreOptionsLayout.findViewById(R.id.resend);
        resendButton.setOnClickListener(this);
        optionButtons.add(resendButton);
        resendAllButton = (Button) moreOptionsLayout.findViewById(R.id.resend_all);
        resendAllButton.setOnClickListener(this);
        optionButtons.add(resendAllButton);
        featureButton = (Button) moreOptionsLayout.findViewById(R.id.msg_feature_unfeature);
        featureButton.setOnClickListener(this);
        optionButtons.add(featureButton);
        editLocationButton = (Button) moreOptionsLayout.findViewById(R.id.edit_location);
        editLocationButton.setOnClickListener(this);
        // The original label is kept in the tag so showEditLocation can restore it after switching
        // the text to "Add Location".
        editLocationButton.setTag(editLocationButton.getText());
        optionButtons.add(editLocationButton);
        editMessageButton = (Button) moreOptionsLayout.findViewById(R.id.edit_message);
        editMessageButton.setOnClickListener(this);
        optionButtons.add(editMessageButton);
        shareButton = (Button) moreOptionsLayout.findViewById(R.id.msg_share);
        shareButton.setOnClickListener(this);
        optionButtons.add(shareButton);
        notifyUsersButton = (Button) moreOptionsLayout.findViewById(R.id.msg_notify_users);
        notifyUsersButton.setOnClickListener(this);
        optionButtons.add(notifyUsersButton);
        deleteButton = (Button) moreOptionsLayout.findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        optionButtons.add(deleteButton);
        reportButton = (Button) moreOptionsLayout.findViewById(R.id.report);
        reportButton.setOnClickListener(this);
        optionButtons.add(reportButton);
    }

    /**
     * Every branch hides the sheet before acting. The sheet's tag must already hold the
     * MessageData set by showMessageOptions, because its id is read before the switch.
     */
    private void handleOptionClick(View v) {
        long messageId = ((MessageData) moreOptionsLayout.getTag()).getMessageId();
        switch (v.getId()){
            case R.id.copy:
                copyToClipboard();
                hideOptions();
                break;
            case R.id.resend:
                hideOptions();
                resendMessage((MessageData) moreOptionsLayout.getTag());
                break;
            case R.id.resend_all:
                hideOptions();
                resendAllMessages();
                break;
            case R.id.msg_feature_unfeature:
                hideOptions();
                toggleFeatured(messageId);
                break;
            case R.id.edit_message:
                hideOptions();
                if(chatListener != null){
                    chatListener.editMessage(messageId);
                }
                break;
            case R.id.edit_location:
                hideOptions();
                if(chatListener != null){
                    chatListener.editMessageLocation(messageId);
                }
                break;
            case R.id.msg_notify_users:
                hideOptions();
                onNotifyUsersClicked(messageId);
                break;
            case R.id.delete:
                hideOptions();
                deleteMessage((MessageData) moreOptionsLayout.getTag());
                break;
            case R.id.report:
                hideOptions();
                // The dialog's answer returns through onInstall with the 'report_message' payload,
                // which reports the message still held in the sheet's tag.
                reportDialog.setPayload("report_message");
                reportDialog.setText("Pepo is a safe community with 0 tolerance for bullying or abuse. Click below to Report this message and user and our team will review it immediately.");
                reportDialog.setHeading("Report Message");
                reportDialog.setListener(this);
                reportDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the options sheet above the other children and records that it is open, for
     * handleBackPressed.
     */
    public void showOptions() {
        View optionsView = moreOptionsLayout;
        Animation bottomUp = AnimationUtils.loadAnimation(activity,
                R.anim.slide_in_bottom);
        optionsView.setVisibility(View.VISIBLE);
        optionsView.bringToFront();
        optionsVisible = true;
    }

    /**
     * Hides the sheet with GONE; the tagged message stays in its tag for a report dialog that may
     * still answer.
     */
    public void hideOptions() {
        View optionsView = moreOptionsLayout;
        Animation bottomUp = AnimationUtils.loadAnimation(activity,
                R.anim.slide_out_bottom);
        optionsView.setVisibility(View.GONE);
        optionsVisible = false;
    }

    /**
     * Resets every sheet button to GONE, so only the buttons enabled by the rules for the current
     * message show.
     */
    private void hideAllOptions(){
        for(View button : optionButtons){
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the sheet for one message. Every button is hidden first, then each rule makes its own
     * button visible and reports whether it did. Rows that are not MessageData are ignored. The
     * sheet opens only when at least one button became visible.
     */
    @Override
    public void showMessageOptions(long messageId) {
        Object object = messageAdapter.getMessageById(messageId);
        if(object instanceof MessageData){
            moreOptionsLayout.setTag(object);
            hideAllOptions();
            boolean showOptions;
            MessageData messageData = (MessageData) object;
            // A failed temp message gets only resend, resend-all and delete, and a system message
            // only the delete rule.
            if(messageData.getCachedMessageStatus() != null && messageData.getCachedMessageStatus().equalsIgnoreCase("is_temp_failed")){
                showOptions = true;
                resendButton.setVisibility(View.VISIBLE);
                resendAllButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }
            else if(messageData.getKind().isSystemMessage()){
                showOptions = showDeleteOption(messageData);
            }
            else{
                showOptions = showDeleteOption(messageData);
                // Each rule runs before the ||, so its button is still set up even when an earlier
                // rule already returned true.
                showOptions = showEditMessage(messageData) || showOptions;
                showOptions = showEditLocation(messageData) || showOptions;
                showOptions = showReportOption(messageData) || showOptions;
                showOptions = showFeatureOption(messageData) || showOptions;
                showOptions = showShareOption(messageData) || showOptions;
                showOptions = showNotifyOption(messageData) || showOptions;
                showOptions = showCopyOption(messageData) || showOptions;
            }
            if(showOptions){
                showOptions();
            }
        }
    }

    /**
     * Only for the sender's own messages that are not deleted. The label reads "Add Location" when
     * no place is tagged, and the original label otherwise.
     */
    private boolean showEditLocation(MessageData object) {
        boolean showOption = false;
        if(!object.isDeleted() && currentUser.getUserId() == object.getUserId()){
            if(TextUtils.isEmpty(object.getTaggedPlace())){
                editLocationButton.setText("Add Location");
            } else {
                editLocationButton.setText((CharSequence) editLocationButton.getTag());
            }
            editLocationButton.setVisibility(View.VISIBLE);
            showOption = true;
        }
        return showOption;
    }

    /**
     * Only for the sender's own messages that are not deleted and have no spotlight, and only in a
     * conversation that is loaded and not secret.
     */
    private boolean showEditMessage(MessageData object) {
        boolean showOption = false;
        if(conversation != null && !conversation.isSecret() && !object.hasSpotlight() && !object.isDeleted() && currentUser.getUserId() == object.getUserId()){
            editMessageButton.setVisibility(View.VISIBLE);
            showOption = true;
        }
        return showOption;
    }

    /**
     * Any message from another user can be reported.
     */
    private boolean showReportOption(MessageData object) {
        boolean showOption = false;
        if(currentUser.getUserId() != object.getUserId()){
            showOption = true;
            reportButton.setVisibility(View.VISIBLE);
        }
        return showOption;
    }
    private boolean showDeleteOption(MessageData object) {
        boolean showOption = false;
        // && binds tighter than ||, so a host can delete any message, deleted ones included, while
        // others can delete only their own messages that are not deleted.
        if (isHost || !object.isDeleted() && object.getUserId() == AppGlobals.currentUser.getUserId()) {
            deleteButton.setVisibility(View.VISIBLE);
            showOption = true;
        }
        return showOption;
    }

    /**
     * Shown when the message's conversation permission allows featuring. The label switches
     * between feature and unfeature by the message's current state.
     */
    private boolean showFeatureOption(MessageData object) {
        boolean showOption = false;
        ConversationPermission permission = object.getConversationPermission();
        if (permission != null && permission.isFeatured()) {
            showOption = true;
            featureButton.setVisibility(View.VISIBLE);
            String text;
            if (object.isFeatured()) {
                text = getString(R.string.unfeature_message_bottom_sheet_option);
            } else {
                text = getString(R.string.feature_message_bottom_sheet_option);
            }
            featureButton.setText(text);
        }
        return showOption;
    }

    /**
     * Leaves the share button hidden and reports false.
     */
    private boolean showShareOption(MessageData object) {
        boolean showOption = false;
        return showOption;
    }

    /**
     * Shows notify for every message that reaches the full rule set. Because it returns true, the
     * sheet opens on that path whatever the other rules decide.
     */
    private boolean showNotifyOption(MessageData object) {
        notifyUsersButton.setVisibility(View.VISIBLE);
        return true;
    }
    /**
     * Copy is offered only for messages with non-empty text.
     */
    private boolean showCopyOption(MessageData object) {
        boolean showOption = false;
        if(!TextUtils.isEmpty(object.getText())){
            copyButton.setVisibility(View.VISIBLE);
            showOption = true;
        }
        return showOption;
    }

    /**
     * Replaces the date button's layout params on each call with a new fixed-height set, centred
     * at the top with the given top margin and a small top padding.
     */
    private void setFloatingDateMargin(int margin) {
        floatingDateParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) resources.getDimension(R.dimen.chat_floating_date_height));

        floatingDateParams.setMargins(0, margin, 0, 0);
        floatingDateParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        floatingDate.setLayoutParams(floatingDateParams);
        floatingDate.setGravity(Gravity.CENTER);
        floatingDate.setPadding(0, (int) resources.getDimension(R.dimen.activity_horizontal_margin_miniscule), 0, 0);
    }

    /**
     * Hiding sets 'reloading', so a later resume resubscribes and refreshes conversation data
     * instead of repeating the first load. Showing again restores the non-fullscreen window unless
     * windowFlagsCleared was set, then resets that flag.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden){
            getArguments().putBoolean("reloading",true);
        }
        else{
            if(!windowFlagsCleared) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
            windowFlagsCleared = false;
        }
    }

    public void slideOutView(final View viewToRemove) {
        Animation slide = new TranslateAnimation(0, 0, AppGlobals.screenHeight + 10, AppGlobals.screenHeight);
        slide.setDuration(100);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        mainLayout.removeView(viewToRemove);
        viewToRemove.startAnimation(slide);
        slide.setAnimationListener(new Animation.AnimationListener() {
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
     * Loads the cover through the shared image loader. On an error, or when there is no URL and
     * load is true, a bundled default is picked from chatId as "cover_image_" plus chatId % 7 + 1,
     * so chat 15 gets cover_image_2. With no URL and load false, the background is left as it is.
     */
    private void loadCoverImage(boolean load) {
        if (coverImageUrl != null && !coverImageUrl.equals("")) {
            try{
                final String coverImageUrlCroped = ImageUtil.encodeImageUrl(coverImageUrl);
                VolleyManager.getImageLoader().get(coverImageUrlCroped, new ImageLoader.ImageResponseListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        String coverUrl = "drawable/cover_image_" + (chatId % 7 + 1);
                        int resourceId = resources.getIdentifier(coverUrl, null, AppGlobals.application.getPackageName());
                        chatBackgroundImage.setImageResource(resourceId);
                        titleLayout.setBackgroundColor(resources.getColor(android.R.color.transparent));
                        if(inviteWidget != null){
                            inviteWidget.imageView.setImageResource(resourceId);
                        }
                    }

                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                        Bitmap bitmap = imageContainer.getBitmap();
                        // A null bitmap leaves the background unchanged; the views update only
                        // once a bitmap is delivered.
                        if(bitmap != null){
                            Log.d(getClass().getName(),"width: "+ bitmap.getWidth() + ", height: " + bitmap.getHeight() );
                            chatBackgroundImage.setImageBitmap(bitmap);
                            if(inviteWidget != null){
                                inviteWidget.imageView.setImageBitmap(bitmap);
                            }
                            coverBitmap = bitmap;
                            // With a positive cover id the title strip stays transparent over the
                            // image, and otherwise it gets the black_20o tint.
                            if(chatType > 0){
                                titleLayout.setBackgroundColor(resources.getColor(android.R.color.transparent));
                            }
                            else{
                                titleLayout.setBackgroundColor(resources.getColor(R.color.black_20o));
                            }
                        }
                    }

                    @Override
                    public void onResponseHeaders(ImageLoader.ImageContainer imageContainer, Map<String, String> map) {

                    }
                });
            }
            catch (Exception e){
                e.printStackTrace();
            }
        } else if (load) {
            String coverUrl = "drawable/cover_image_" + (chatId % 7 + 1 );
            int resourceId = resources.getIdentifier(coverUrl, null, AppGlobals.application.getPackageName());
            chatBackgroundImage.setImageResource(resourceId);
            titleLayout.setBackgroundColor(resources.getColor(android.R.color.transparent));
        }
    }

    /**
     * Re-reads the conversation from the cache. When it is missing, the previous settings, detail,
     * permission, statistics and read counts stay as they were.
     */
    public void refreshConversation() {
        conversation = CachedEntityGetter.getInstance().getNullableConversationData((int) chatId);
        if(conversation != null) {
            conversationSettings = conversation.getAssociation();
            conversationInfo = conversation.getExtendedDetail();
            chatSettings = conversation.getPermission();
            checkLostConnection();
            membership = conversation.getStatistics();
            readCounts = conversation.getReadCount();
        }
    }

    /**
     * A place carrying a message id retags that message on the server. A place without one is
     * passed to the subclass through showPlace. A null place is ignored.
     */
    public void onPlaceSelected(Place place) {
        if (place != null) {
            if (place.getMessageId() > 0 ) {
                updateMessageLocation(place);
            }
            else{
                showPlace(place);
            }
        }
    }

    /**
     * Sends the place as an included entity under a temporary key and points the message's
     * tagged_place at that key. The key is the current time in milliseconds negated, so a time of
     * 12345 gives "-12345".
     */
    private void updateMessageLocation(Place place) {
        long messageId = place.getMessageId();
        JSONObject dataObj = new JSONObject();
        try {
            JSONObject contentDetails = new JSONObject();
            contentDetails.put("google_place_id", place.getGooglePlaceId());
            contentDetails.put("display_text", place.getDisplayText());
            contentDetails.put("vicinity", place.getVicinity());
            JSONObject entity = new JSONObject();
            entity.put("content_type","place");
            entity.put("payload", contentDetails);
            String tempKey = String.valueOf(System.currentTimeMillis() * -1);
            dataObj.put("included_entities", new JSONObject().put(tempKey, entity));
            dataObj.put("content", new JSONObject().put("tagged_place", tempKey));
            dataObj.put("conversation_id", chatId);
            dataObj.put("message_id", messageId);
            RequestQueue requestQueue = VolleyManager.getRequestQueue();
            String endpoint = String.format(Locale.US,"/api/v1/message/%d/update-message-location", Long.valueOf(messageId));
            requestQueue.add(new ApiJsonRequest(Request.Method.POST, endpoint, dataObj, null, createLocationUpdateCallback(messageId), null));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success, stores the returned messages in the local entity store, copies the tagged place
     * from the cached copy onto the adapter row and redraws that row. Any failure, including a row
     * that is no longer present, is only logged.
     */
    private Response.ResponseListener<JSONObject> createLocationUpdateCallback(final long messageId) {
        return new Response.ResponseListener() {
            @Override
            public void onResponse(Object o) {
                handleResponse((JSONObject) o);
            }

            public void handleResponse(JSONObject jSONObject) {
                try {
                    if(jSONObject.getBoolean("success")){
                        JSONArray messages = jSONObject.getJSONObject("data").getJSONArray("messages");
                        MessageEntityModel.getInstance().insertOrUpdateEntitiesArray(messages);
                        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
                        int position = messageAdapter.indexOfMessage(messageId);
                        ((MessageData) messageAdapter.getItemAt(position)).setTaggedPlace(messageData.getTaggedPlace());
                        messageAdapter.notifyItemChanged(position);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        };
    }

    /**
     * Labels come from the adapter's section label for the first visible row, padded with two
     * spaces on each side, and the adapter is told which row the date belongs to. With row 0
     * first, nothing changes. The date is not shown while the notified-users banner is visible.
     */
    protected void updateFloatingDate() {
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        // Position 0 or an empty list (-1) leaves the date as it is.
        if (firstVisible > 0) {
            String dateToShow = messageAdapter.getSectionLabel(isTempPostedFlag(), firstVisible, isCoverShown());
            messageAdapter.setDatePosition(firstVisible);
            if (!TextUtils.isEmpty(dateToShow)) {
                floatingDate.setText(TextUtils.concat("  ", dateToShow, "  "));
                if (!(notifiedUserView.getVisibility() == View.VISIBLE)) {
                    floatingDate.setVisibility(View.VISIBLE);
                }
            } else {
                hideFloatingDate();
            }
        }
    }

    /**
     * With unseen messages counted, it goes to the read anchor, and otherwise to the newest
     * message. Either target loads a fresh page first when the newest page is not in the adapter.
     */
    protected void scrollToNewestOrLoad() {
        if(loadedCount > 0){
            scrollToReadAnchor();
        }
        else {
            scrollToBottomOrLoad();
        }

    }

    /**
     * Aims two rows past the anchor, or at the anchor itself when that would pass the end. Anchor
     * at 10 of 20 items scrolls to 12. Anchor at 18 gives 20, which is past the last index 19, so
     * it scrolls to 18. When the newest page is missing, a load around the anchor is requested
     * instead.
     */
    private void scrollToReadAnchor() {
        if(isAtLatest()){
            int position = messageAdapter.indexOfMessage(anchorMessageId) + 2;
            scrollToPosition(position > messageAdapter.getItemCount() - 1 ? messageAdapter.indexOfMessage(anchorMessageId) : position);
        }
        else{
            anchoringMessageId = anchorMessageId;
            anchoringMessageIndex = anchorMessageIndex;
            setMoreDataLoaderVisible(true);
            requestInitialData(true,false);
        }
    }

    /**
     * Scrolls when the message is already in the adapter. Otherwise it sets it as the load target,
     * resets the target index to 0 and requests a page with the spinner showing.
     */
    public void jumpToMessage(long messageId) {
        if (messageAdapter != null) {
            int position = messageAdapter.indexOfMessage(messageId);
            if(position >= 0){
                scrollToPosition(position);
                hideNewMessagesIndicator();
            }
            else{
                anchoringMessageId = messageId;
                anchoringMessageIndex = 0;
                setLoadingState(true);
                requestInitialData(true, false);
                hideNewMessagesIndicator();
            }
        }
    }

    /**
     * While a read anchor is set and the newest message has not come into view, it keeps the
     * new-messages indicator showing when any are counted. Once that message is reached, or with
     * no anchor, the anchor moves to the newest loaded message, the count resets and a read update
     * is sent. Because the count is then 0, that update is sent once per batch.
     */
    private void updateUnreadState() {
        if(anchorMessageId != 0 && !reachedLastItem){
            if(anchorMessageId > 0 && loadedCount > 0){
                showNewMessagesIndicator();
            }
        }
        else {
            if(loadedCount != 0){
                anchorMessageId = latestMessageId;
                anchorMessageIndex = latestMessageIndex;
                loadedCount = 0;
                markLastRead();
            }
            hideNewMessagesIndicator();
        }
    }

    private void hideFloatingDate() {
        floatingDate.setVisibility(View.INVISIBLE);
    }

    /**
     * The bar is moved in code by feeding the offset to its behavior as a nested pre-scroll of a
     * touch (the behavior answers only the call that names the scroll's type). The bar's layout
     * params must carry an AppBarLayout.Behavior, or the cast fails.
     */
    protected void scrollAppBar(int offset) {
        final CoordinatorLayout parent = coordinatorLayout;
        final AppBarLayout header = appBarLayout;
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) header.getLayoutParams())
                .getBehavior();

        behavior.onNestedPreScroll(parent, header, null, 0, offset, new int[] { 0, 0 }, ViewCompat.TYPE_TOUCH);
    }

    public void goBack() {
        CommonUtils.hideKeyboard(getActivity());
        if(chatListener != null){
            chatListener.closeChat();
        }
    }

    /**
     * Closes the topmost overlay first, in this order: reaction picker, text reaction box, options
     * sheet. After closing one it returns false. It returns true while a dialog is open, and also
     * when nothing is open, after removing the default reaction of a chat whose visibility is
     * "secretly".
     */
    public boolean handleBackPressed() {
        if (deleteDialogShown|| generalDialogShowing) {
            return true;
        } else if (reactionPicker != null && reactionPicker.getParent() != null) {
            slideOutAndSend(reactionPicker, 0, null);
        } else if (messageView != null && messageView.getParent() != null) {
            CommonUtils.hideKeyboard(activity);
            setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            slideOutAndSend(messageView, 0, null);
        } else if (optionsVisible) {
            hideOptions();
        } else {
            if(! TextUtils.isEmpty(chatVisibility) && chatVisibility.equalsIgnoreCase("secretly")) {
                ConversationDefaultReaction.deleteDefaultReaction(chatId, true);
            }
            return true;
        }
        return false;
    }

    /**
     * A null emoji changes nothing. Otherwise the subclass applies the emoji and it is stored as
     * the conversation's default reaction.
     */
    private void addDefaultReaction(Emoji emoji, long conversationId) {
        if(emoji != null){
            setReaction(emoji, true);
            ConversationDefaultReaction.addConversationDefaultReaction(conversationId, emoji, 2);
        }
    }

    public void setHostFlag(boolean isHost) {
        this.isHost = isHost;
    }

    protected void onChatDataChanged() {

    }

    /**
     * Flips the flag and sends the new value. The header is not refreshed here;
     * onFaveStatusReceived does that when a fave_status_update broadcast for this chat arrives.
     */
    public void toggleFavorite() {
        favorited = !favorited;
        new FaveHelper().setFave(chatId, favorited);
    }

    /**
     * Runs after onCreateView, so the views exist. It loads fonts, routes view model callbacks
     * here, lets the subclass set up its views, builds the dialogs and finally attaches the
     * adapter to the list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        lightFont = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Light.ttf");
        boldFont = TypefaceLoader.getTypeface(activity, "fonts/SourceSansPro-Bold.ttf");
        chatViewModel.setListener(this);
        homeLayout = activity.findViewById(R.id.home_layout);
        initViews();
        showDeletedMessageDialog();
        loadChatDialog = new Dialog(activity);
        reportDialog = new InstallDialogBuilder("Report Message", "Pepo is a safe community with 0 tolerance for bullying or abuse. Click below to Report this message and user and our team will review it immediately.", activity);
        // Offline, adjustAppBarExpansion only collapses the bar, so the bar is collapsed right
        // away.
        if(! AppGlobals.isOnline)
            adjustAppBarExpansion();
        messageAdapter.setActivity(getActivity());
        recyclerView.setAdapter(messageAdapter);
        inviteWidget = new InviteWidget(activity);
    }

    public View getHomeLayout(){
        return homeLayout;
    }

    /**
     * After chatListener is cleared, callbacks that check it no longer reach the host.
     */
    @Override
    public void onDetach() {
        Log.d(getClass().getName(), "onDetachCalled");
        chatListener = null;
        CommonUtils.releaseViewResources(coordinatorContainer, true);
        super.onDetach();
    }

    /**
     * Undoes the wiring made in onCreate, onCreateView and onActivityCreated. It unsubscribes from
     * the socket, unregisters both receivers, stops polling and detaches listeners, then nulls the
     * references so they are not held past this point.
     */
    @Override
    public void onDestroy() {
        stopRealtimeSubscription();
        broadcastReceiver.unregister(getContext());
        broadcastReceiver = null;
        chatViewModel.setListener((ConversationMessagesViewModel.ConversationMessagesListener)null);
        chatViewModel.unregisterReceiver();
        chatViewModel = null;
        if(messageView != null) {
            messageView.setmListener(null);
        }
        if (messageAdapter != null) {
            messageAdapter.setInviteWidget((InviteWidget) null);
            messageAdapter = null;
        }
        chatDataTask = null;
        stopPolling();
        pollTask = null;
        pollTimer = null;
        recyclerView.removeOnScrollListener(scrollListener);
        scrollListener = null;
        appBarLayout.removeOnOffsetChangedListener(appBarListener);
        appBarListener = null;
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        globalLayoutListener = null;
        collapsingToolbar.setOnClickListener(null);
        mainLayout.setOnTouchListener(null);
        chatBackgroundImage.setOnClickListener(null);
        toolbar.setOnClickListener(null);
        moreOptionsLayout.setOnTouchListener(null);
        copyButton .setOnClickListener(null);
        reportButton.setOnClickListener(null);
        deleteButton.setOnClickListener(null);
        resendButton.setOnClickListener(null);
        resendAllButton.setOnClickListener(null);
        editLocationButton.setOnClickListener(null);
        editMessageButton.setOnClickListener(null);
        downloadVideoHelper = null;
        imageRequestContainer = null;
        reportDialog.setListener((InstallDialogBuilder.InstallDialogListener) null);
        inviteWidget = null;
        if (headerLayout != null) {
            headerLayout.setOnClickListener(null);
        }
        activity = null;
        if(chatAction != null){
            chatAction.release();
        }
        super.onDestroy();
    }

    /**
     * Stops polling, cancels queued requests tagged "chat", saves a soft anchor and the unread
     * counts, and detaches the adapter listener. It sets 'reloading' so the next resume refreshes
     * instead of repeating the first load.
     */
    @Override
    public void onPause() {
        Log.d(getClass().getName(),"onPause started at : "+System.currentTimeMillis());
        super.onPause();
        paused = true;
        CommonUtils.hideKeyboard(activity);
        stopPolling();
        VolleyManager.getRequestQueue().cancelAll("chat");
        int firstVisible = layoutManager.findFirstVisibleItemPosition();
        boolean atBottom = isAtBottom();
        long millis;

        // The anchor value is what getNextMessageId reports for the first visible row. An empty
        // list (-1) or a value of 0 or below saves no anchor, and being at the bottom saves 0.
        long messageTimestamp =firstVisible >= 0? messageAdapter.getNextMessageId(firstVisible) : 0;
        if(messageTimestamp> 0){
            if(atBottom){
                millis = 0;
            }
            else{
                millis = messageTimestamp;
            }
            new ChatSoftAnchor().addOrUpdateChatSoftAnchor(chatId, millis, 0);
        }
        saveUnreadCounts();
        messageAdapter.setChatActionListener((ChatMessageAdapter.ChatActionListener)null);
        layoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        getArguments().putBoolean("reloading",true);
    }

    /**
     * Restores the window and header, checks for pending messages and, when 'reloading' is set,
     * resubscribes and refreshes. The listener set here is the one onPause removed. The saved list
     * state is restored unless a move-to-message broadcast asked to skip it.
     */
    @Override
    public void onResume() {
        super.onResume();
        CommonUtils.exitFullscreen(getActivity());
        CommonUtils.setStatusBarColorDelayed(getActivity(), R.color.black);
        checkLostConnection();
        paused = false;
        collapsingToolbar.setTitleEnabled(false);
        toolbar.setTitle("");
        if(shouldLoadCover()){
            loadCoverImage(false);
        }
        // Without a cover, the bar is collapsed, disabled and given the full screen height.
        if(! hasCover()){
            appBarLayout.setExpanded(false);
            appBarLayout.setEnabled(false);
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            layoutParams.height = AppGlobals.screenHeight;
            appBarLayout.setLayoutParams(layoutParams);
        }
        PendingMessageEntityModel.getInstance().setPendingRepliesOfChat(chatId);
        checkPendingMessages();
        if(getArguments().getBoolean("reloading")) {
            startRealtimeSubscription();
            refreshConversationData();
        }
        messageAdapter.setChatActionListener(this);
        // skipNextRestore is reset right after, so the skip applies to one resume only.
        if(layoutState != null && !skipNextRestore) {
            recyclerView.getLayoutManager().onRestoreInstanceState(layoutState);
        }
        skipNextRestore = false;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                chatListener.openEntity("conversation",chatId);
            }
        };
        DialogHelper.showAlertNotificationDialog(activity, chatId, runnable);
        setReaction(null, true);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the lost-connection text through the host activity, which must be a BaseActivity, when
     * the chat's permission asks for that warning.
     */
    private void checkLostConnection() {
        if (chatSettings != null && chatSettings.showsConnectionWarning()) {
            ((BaseActivity)getActivity()).setErrorText(resources.getString(R.string.lost_internet_connection));
        }
    }

    @Override
    public void onLoadStarted() {

    }

    @Override
    public void onStampClicked() {

    }

    @Override
    public void onShareStarted() {
        setLoadingState(true);
    }

    @Override
    public void onShareFinished() {
        setLoadingState(false);
    }

    /**
     * Only user replies are handled. The parent message's row is unhighlighted and the host opens
     * the reply with isReply set to true.
     */
    @Override
    public void onReplyClicked(long chatId, BaseMessageData messageData, int position) {
        if(messageData != null && messageData.getKind().isUserReply()) {
            ReplyData reply = (ReplyData)messageData;
            int replyMessagePosition = messageAdapter.indexOfMessage(reply.getParentMessageId());
            messageAdapter.setSelectedMessageId(0);
            messageAdapter.notifyItemChanged(replyMessagePosition, "unhighlight");
            if (chatListener != null) {
                CommonUtils.hideKeyboard(getActivity());
                chatListener.onReplyClicked(chatId, messageData, 0, position,true);
            }
        }
    }

    /**
     * Wraps the messages in a 'source_node' task that merges them straight into the adapter,
     * without the post-load scroll of dispatched pages, then refreshes the header data and the
     * cover row.
     */
    @Override
    public void onMessagesLoaded(ArrayList<MessageData> messages, String taskName) {
        ChatDataTask task = new ChatDataTask("source_node");
        task.messages = messages;
        task.messageCount = messages.size();
        task.applySourceMessages();
        refreshConversationData();
        refreshCoverImage();
    }

    /**
     * May be called off the UI thread, so the work is posted to it and skipped when the fragment
     * has no activity. The task starts as 'append_messages_to_adapter' and takes the original task
     * name from the extras before its post-load steps run.
     */
    @Override
    public void onMessagesDispatched(final ArrayList<MessageData> messages, final String taskName, final boolean notifyMissingAnchor, final boolean hasMore, final String scrollDirection, final int insertedCount) {
        if(getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshConversationData();
                    ChatDataTask task = new ChatDataTask("append_messages_to_adapter");
                    task.notifyMissingAnchor = notifyMissingAnchor;
                    task.messages = messages;
                    task.messageCount = messages.size();
                    task.hasMore = hasMore;
                    task.insertedCount = insertedCount;
                    HashMap<String, String> extras = new HashMap<>();
                    extras.put("input_task_name", taskName);
                    extras.put("scroll_direction", scrollDirection);
                    task.runTask(extras);
                }
            });
        }
    }

    @Override
    public void onChatItemClicked(int chatRespId) {
        if(chatListener != null){
            CommonUtils.hideKeyboard(getActivity());
            chatListener.onChatItemSelected(chatRespId);
        }
    }

    @Override
    public void onMessageThreadClicked(final long messageId, int position) {
        MessageData chatResp = (MessageData) messageAdapter.getMessageById(messageId);
        if(chatResp != null) {
            int itemPosition = messageAdapter.indexOfMessage(messageId);
            messageAdapter.setSelectedMessageId(0);
            messageAdapter.notifyItemChanged(itemPosition, "unhighlight");
            if (chatListener != null) {
                CommonUtils.hideKeyboard(getActivity());
                chatListener.onReplyClicked(chatId, chatResp, 0, position, false);
            }
        }
    }


    /**
     * Unhighlights the row, then forwards the click only while resumed, attached and with the
     * message on screen. A null message counts as visible and is forwarded with an id of 0.
     */
    @Override
    public void onMessageClicked(MessageData messageData, int position) {
        long messageId = 0;
        if(messageData != null){
            messageId = messageData.getMessageId();
            int itemPosition = messageAdapter.indexOfMessage(messageId);
            messageAdapter.setSelectedMessageId(0);
            messageAdapter.notifyItemChanged(itemPosition, "unhighlight");
        }
        if (! paused && chatListener != null && isMessageVisible(messageData)) {
            CommonUtils.hideKeyboard(getActivity());
            int messagePos = findMessagePosition(messageData);
            chatListener.onMessageClicked(chatId,messageId,messageData,position, messagePos);
        }
    }

    /**
     * The scan starts at this list's first visible position and compares rows with equals.
     */
    private boolean isMessageVisible(MessageData message) {
        if(message != null){
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            for(int position = layoutManager.findFirstVisibleItemPosition(); position<=lastVisible; position++){
                Object object = messageAdapter.getItemAt(position);
                if(message != null && message.equals(object)){
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Returns 0 here. insertMessageAt uses the two-argument abstract overload instead.
     */
    protected int findMessagePosition(MessageData messageData) {
        return 0;
    }

    /**
     * Same checks as onMessageClicked, except that the row is located by the given id.
     */
    @Override
    public void onMessageSelected(long chatId, long messageId,MessageData messageData, int position, int positionInChat) {
        int itemPosition = messageAdapter.indexOfMessage(messageId);
        messageAdapter.setSelectedMessageId(0);
        messageAdapter.notifyItemChanged(itemPosition, "unhighlight");
        if (!paused && chatListener != null&& isMessageVisible(messageData)) {
            CommonUtils.hideKeyboard(getActivity());
            chatListener.onMessageSelected(chatId,messageId,messageData, position, positionInChat);
        }
    }

    /**
     * Uses chatListener without a null check, so it needs an attached host.
     */
    @Override
    public void onNotifyUsersClicked(long messageId) {
        chatListener.onNotifyUsers(messageId, chatId);
    }

    @Override
    public void onContentClicked(String id, String type, String location) {
        if(chatListener != null) {
            CommonUtils.hideKeyboard(getActivity());
            chatListener.openContent(id, type, location);
        }
    }

    /**
     * A message id of 0 means the picker chooses the chat's default reaction rather than a
     * reaction to one message. slideOutAndSend later tells the two cases apart by the same 0.
     */
    @Override
    public void showReactionPicker(long messageId) {
        CommonUtils.hideKeyboard(activity);
        reactionPicker = new EmojiPickerView(activity);
        reactionPicker.setmListener(this);
        reactionPicker.initViews();
        reactionPicker.setmChatId(chatId);
        reactionPicker.setmMessageId(messageId);
        if(messageId == 0){
            reactionPicker.setmHeading("Set a Primary Reaction");
        }
        else{
            reactionPicker.setmHeading("All Reactions");
        }
        slideInView(reactionPicker);
    }

    /**
     * Switches the window to ADJUST_NOTHING while the box is open. onReactionSent,
     * onReactionBoxClosed and the back handler restore ADJUST_RESIZE.
     */
    @Override
    public void showTextReactionBox(long messageId) {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        messageView = new TextReactionBox(activity, this);
        messageView.setChatId(chatId);
        messageView.setMessageId(messageId);
        mainLayout.addView(messageView);
    }

    public void slideInView(View viewToAdd) {
        Animation bottomUp = AnimationUtils.loadAnimation(activity,
                R.anim.slide_in_bottom);
        bottomUp.setFillAfter(true);
        bottomUp.setFillEnabled(true);
        mainLayout.addView(viewToAdd);
        viewToAdd.startAnimation(bottomUp);
        bottomUp.setAnimationListener( new Animation.AnimationListener() {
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
     * Starts a 400 ms downward slide and detaches the view at once; the emoji is applied when the
     * animation ends. With id 0 the emoji becomes the chat default, and with a positive id it goes
     * onto that message's reactions view. A null emoji or empty emoji text only closes the view.
     */
    public void slideOutAndSend(final View viewToRemove, final long id, final Emoji emoji){
        Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 5.2f);
        slide.setDuration(400);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        viewToRemove.startAnimation(slide);
        mainLayout.removeView(viewToRemove);
        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.d(getClass().getName(),"Close Animation Complete");
                if(emoji != null) {
                    if (id == 0 && !TextUtils.isEmpty(emoji.getText())) {
                        addDefaultReaction(emoji, chatId);
                    } else if (id > 0 && !TextUtils.isEmpty(emoji.getText())) {
                        updateReaction(id, emoji.getText());
                    }
                }
            }
        });
    }

    /**
     * Updates the reactions view of the row's bound holder. findViewHolderForAdapterPosition
     * returns null for rows that are not laid out, and then nothing changes.
     */
    private void updateReaction(long messageId, String emojiHexaCode) {
        int itemPosition = messageAdapter.indexOfMessage(messageId);
        if(itemPosition > -1 && itemPosition < messageAdapter.getItemCount()) {
            RecyclerView.ViewHolder viewHolder = recyclerView.findViewHolderForAdapterPosition(itemPosition);
            MessageReactionsView reactionsView = null;
            if (viewHolder instanceof BaseMessageViewHolder) {
                reactionsView = ((BaseMessageViewHolder) viewHolder).getReactionsView();
            }
            if (reactionsView != null) {
                reactionsView.setSource(emojiHexaCode);
            }
        }
    }

    /**
     * Closes the picker; the emoji is applied after the slide-out, to the message or as the chat
     * default by messageId.
     */
    @Override
    public void onEmojiPicked(Emoji emoji, long reactionId, long messageId) {
        try{
            slideOutAndSend(reactionPicker, messageId, emoji);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Back from the picker closes it with a null emoji, so nothing is applied.
     */
    @Override
    public void onBackPressed() {
        slideOutAndSend(reactionPicker, 0, null);
    }

    /**
     * Restores the resize mode in every case. An empty or null reaction leaves the box in place.
     */
    @Override
    public void onReactionSent(final long conversationId, long messageId, String reaction) {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if(reaction != null && !TextUtils.isEmpty(reaction)) {
            try {
                mainLayout.removeView(messageView);
                updateReaction(messageId, reaction);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setSoftInputMode(int mode) {
        activity.getWindow().setSoftInputMode(mode);
    }

    @Override
    public void onReactionBoxClosed() {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mainLayout.removeView(messageView);
    }

    /**
     * Acts only when friendId equals this chat's id and the count is positive. The banner hides
     * after 3 s, and updateFloatingDate does not show the date while the banner is up.
     */
    public void showNotifiedUsers(long friendId, int count) {
        if (chatId == friendId && count > 0) {
            notifiedUserView.setVisibility(View.VISIBLE);
            String message = String.format(Locale.US,resources.getString(R.string.friend_notified), Integer.valueOf(count));
            notifiedUserText.setText(message);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    notifiedUserView.setVisibility(View.GONE);
                }
            }, 3000);
        }
    }

    /**
     * Only the 'report_message' payload is handled. It reports the message still held in the
     * options sheet's tag.
     */
    @Override
    public void onInstall(String install) {
        switch (install){
            case "report_message":
                ChatDataTask task = new ChatDataTask("report_message");
                task.runTask((MessageData) moreOptionsLayout.getTag());
                break;
            default:
                break;
        }
    }

    /**
     * An empty result first clears the adapter and the paging bounds. An 'initial_data' update
     * with subscription data replaces initialData, the payload sent on subscribe and unsubscribe,
     * and then tries to subscribe. Tags, conversation info and spotlight are passed on when
     * present.
     */
    @Override
    public void onSpotlightMetaUpdated(JSONArray entity, JSONObject conversationInfoData, JSONObject subscriptionData, JSONObject spotlightData, String type, boolean empty) {
        if(empty){
            resetPaging();
        }
        if("initial_data".equalsIgnoreCase(type) && subscriptionData != null){
            initialData = subscriptionData;
            startRealtimeSubscription();
        }
        if(conversationInfoData != null){
            bindConversationInfo(conversationInfoData);
        }

        if(entity != null) {
            ArrayList<String> tags = new ArrayList<>();
            for (int count = 0; count < entity.length(); count++) {
                tags.add(entity.optString(count));
            }
            showTags(tags);
        }
        if(spotlightData != null){
            updateSpotlight(spotlightData);
        }
        refreshConversationData();
    }

    @Override
    public void onErrorText(String type) {
    }

    /**
     * Both direction checks throw on null; callers pass "up", "down" or an empty string.
     */
    public static boolean isScrollingDown(String scrollDirection) {
        return scrollDirection.equals("down");
    }

    public static boolean isScrollingUp(String scrollDirection) {
        return scrollDirection.equals("up");
    }

    @Override
    public void onReactionsClicked(long timeStamp, long conversationId) {
        if (chatListener != null) {
            chatListener.onMessageReference(timeStamp, conversationId);
        }
    }

    /**
     * Result of updateExistingMessage: the adapter position that was touched, and whether a row
     * existed to replace. A failure reports position 0.
     */
    public static class InsertResult {
        private int position;
        private boolean success;

        public InsertResult(int position, boolean success) {
            this.position = position;
            this.success = success;
        }

        public int getPosition() {
            return position;
        }
        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Detaches the adapter from the list and clears helper callbacks, so nothing reaches views
     * being destroyed. The host's error text is reset to "No Internet Connection".
     */
    @Override
    public void onDestroyView() {
        Log.d(getClass().getName(),"OnDestroyViewCalled");
        ((BaseActivity)getActivity()).setErrorText("No Internet Connection");
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        if(chatLoader != null) {
            chatLoader.setListener(null);
        }
        if(downloadVideoHelper != null) {
            downloadVideoHelper.setListener(null);
        }
        if(shareInfo != null){
            shareInfo.setResponseCallback(null);
        }
        messageAdapter.setActivity(null);
        recyclerView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(getClass().getName(),"onActivityResult"+ requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks a newer-page load as running and has the subclass load around anchoringMessageId and
     * anchoringMessageIndex, so set those first to choose the target. fullReload and
     * notifyMissingAnchor are passed through to loadMessages.
     */
    public void requestInitialData(boolean fullReload, boolean notifyMissingAnchor) {
        loadingNewer = true;
        chatDataTask = new ChatDataTask("initial_data");
        chatDataTask.fullReload = fullReload;
        chatDataTask.notifyMissingAnchor = notifyMissingAnchor;
        chatDataTask.runTask(null);
    }

    /**
     * "down" sets loadingNewer and "up" sets loadingOlder. Any other string still starts a load
     * but sets neither flag.
     */
    public void requestMoreData(String scrollDirection){
        Log.d(getClass().getName(),"Loading MORE data::trying::"+scrollDirection);
        if(isScrollingDown(scrollDirection)){
            loadingNewer = true;
        }
        else if(isScrollingUp(scrollDirection)){
            loadingOlder = true;
        }
        chatDataTask = new ChatDataTask("more_data");
        chatDataTask.notifyMissingAnchor = false;
        chatDataTask.runTask(scrollDirection);
    }

    private void requestPoll(){
        chatDataTask = new ChatDataTask("poll_for_data");
        chatDataTask.runTask(null);
    }

    /**
     * A CountDownTimer with a length of Long.MAX_VALUE serves as a repeating 30 s tick. Each tick
     * with a known newest id either stops the timer because the socket is connected, or polls for
     * messages newer than latestMessageId.
     */
    private void startPolling(){
        try {
            pollTimer = new CountDownTimer(Long.MAX_VALUE, 30000) {
                public void onTick(long millisUntilFinished) {
                    try{
                        if (latestMessageId > 0) {
                            if (AppGlobals.isSocketConnected) {
                                stopPolling();
                            } else {
                                requestPoll();
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
                public void onFinish() {

                }
            }.start();
            pollingActive = true;
        }
        catch(IllegalStateException e){
            e.printStackTrace();
        }
    }

    /**
     * pollingActive is cleared only when a timer exists.
     */
    private void stopPolling() {
        if(pollTimer != null) {
            pollTimer.cancel();
            pollingActive = false;
        }
    }

    private void scrollToPosition(int position){
        layoutManager.scrollToPosition(position);
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Subclasses return false to stop appendMessages from inserting arriving messages or counting
     * them as unseen.
     */
    protected boolean isScrollEnabled(){
        return true;
    }

    @Override
    public void onFeatureMenuShown() {
        this.scrollFrozen = false;
    }
    private void scrollByOffset(int amount) {
        recyclerView.scrollBy(0, amount);
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
    }

    protected void scrollToBottom() {
        layoutManager.scrollToPosition(messageAdapter.getItemCount() - 1);
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        hideFloatingDate();
    }

    /**
     * When the newest page is loaded, it scrolls to the last row. Otherwise it loads around the
     * conversation's last message id and position, and needs the conversation to be cached.
     */
    private void scrollToBottomOrLoad(){
        if(isAtLatest()) {
            layoutManager.scrollToPosition(messageAdapter.getItemCount() - 1);
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            hideFloatingDate();
        }
        else {
            anchoringMessageId = conversation.getLastMessageId();
            anchoringMessageIndex = conversation.getLastMessagePosition();
            setMoreDataLoaderVisible(true);
            requestInitialData(true, false);
            hideNewMessagesIndicator();
        }
    }

    private void scrollToLastVisible(){
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        layoutManager.scrollToPosition(lastVisiblePosition);
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        hideFloatingDate();
    }

    /**
     * The offset counts from the last row: 0 is the last row and -1 the one above it.
     */
    private void scrollToEndWithOffset(int offset) {
        int lastVisiblePosition = messageAdapter.getItemCount() - 1 + offset;
        layoutManager.scrollToPosition(lastVisiblePosition);
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        hideFloatingDate();
    }

    /**
     * Id and index are raised separately, so each keeps its own maximum even when they come from
     * different messages.
     */
    private void updateLatestMessage(long messageId, int messageIndex) {
        if (latestMessageId < messageId) {
            latestMessageId = messageId;
        }
        if (latestMessageIndex < messageIndex) {
            latestMessageIndex = messageIndex;
        }
    }

    /**
     * Same as updateLatestMessage but keeping the minimum of each, separately.
     */
    private void updateOldestMessage(long messageId, int messageIndex) {
        if (oldestMessageId > messageId) {
            oldestMessageId = messageId;
        }
        if (oldestMessageIndex > messageIndex) {
            oldestMessageIndex = messageIndex;
        }
    }

    /**
     * Returns at once when the view already has the target visibility, VISIBLE or GONE; an
     * INVISIBLE view is animated either way. Showing slides back to translation 0 and fades in
     * over 200 ms. Hiding slides down by dp_60, fades out and sets GONE when it ends.
     */
    public static void animateVisibility(final View viewToAnimate, boolean isVisible, boolean slide) {
        if(viewToAnimate.getVisibility() == (isVisible? View.VISIBLE : View.GONE )) {
            return;
        }
        final ViewPropertyAnimator animate = viewToAnimate.animate();
        if (isVisible) {
            if (slide) {
                animate.translationY(0);
            }
            animate.alpha(1);
            animate.setDuration(200);
            animate.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Made visible at alpha 0 when the animation starts, so the fade-in runs from
                    // fully transparent.
                    viewToAnimate.setVisibility(View.VISIBLE);
                    viewToAnimate.setAlpha(0);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            final ViewPropertyAnimator animate1 = viewToAnimate.animate();
            if(slide) {
                animate1.translationY(ResourceHelper.getDimensionValue(R.dimen.dp_60));
            }
            animate1.alpha(0);
            animate1.setDuration(200);
            animate1.setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    viewToAnimate.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    }


    private void markLastRead() {
        new ChatDataTask("update_last_read").runTask(null);
    }

    /**
     * Each initial load registers the one-shot listener again, and it removes itself after one
     * layout pass.
     */
    private void registerLayoutListener() {
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * On first launch the bar is collapsed fully once the bound rows fill the space. Failing that,
     * it is collapsed partly by the overflow plus twice the end padding plus the floating date
     * height, capped at the bar's height. Example: available 1800, bar 600 and a filter strip of 100
     * above the list, so the content area is 1100; rows of 1200, padding 20 and a date of 60 give
     * 100 + 40 + 60 = 200 px.
     */
    private void adjustAppBarExpansion() {
        // Offline, the bar is simply collapsed without measuring rows.
        if(AppGlobals.isOnline) {
            int availableHeight = coordinatorLayout.getHeight();
            int appBarLayoutHeight = appBarLayout.getHeight();
            int screenHeight = AppGlobals.screenHeight;
            int recyclerViewChildCount = recyclerView.getChildCount();
            int totalItemHeight = 0;

            for (int i = 0; i < recyclerViewChildCount; i++) {
                totalItemHeight += recyclerView.getChildAt(i).getHeight();
                // availableHeight minus the screen height is the row height needed for a full
                // collapse. With the coordinator exactly as tall as the screen this is 0, so the
                // first laid-out row already collapses the bar.
                if (totalItemHeight >= availableHeight - screenHeight) {
                    appBarLayout.setExpanded(false, true);
                    return;
                }
            }

            // Height left for rows with the bar expanded. A partial collapse happens only when the
            // rows are taller than this.
            int transformedHeight = availableHeight - appBarLayoutHeight - filtersView.getHeight();
            int limitedAppBarOffset = Math.min(totalItemHeight - transformedHeight + (int) resources.getDimension(R.dimen.recycler_view_end_padding) * 2 + floatingDate.getHeight(), appBarLayoutHeight);

            if (totalItemHeight > transformedHeight) {
                scrollAppBar(limitedAppBarOffset);
            }
        } else{
            appBarLayout.setExpanded(false);
        }

    }

    /**
     * True when the last row is visible. An empty list gives -1 on both sides, so it also counts
     * as at the bottom.
     */
    private boolean isAtBottom() {
        return layoutManager.findLastVisibleItemPosition() == messageAdapter.getItemCount()-1;
    }

    /**
     * True with no adapter or no rows, or when the conversation's last message position is at most
     * one past what the adapter reports for its last row. With 120 and 119, 120 <= 120, so the
     * newest page counts as loaded. Once rows exist, conversation must be non-null.
     */
    protected  boolean isAtLatest(){
        return messageAdapter == null || messageAdapter.getItemCount() <= 0 || conversation.getLastMessagePosition() <= messageAdapter.getNextMessageLastId(messageAdapter.getItemCount()-1)+1;
    }

    /**
     * Emits subscribeConversation with initialData once, while not subscribed and a socket exists.
     * When subscribed, polling stops; without a socket, polling starts instead.
     */
    protected void startRealtimeSubscription() {
        SocketHelper socketHelper = AppGlobals.socketHelper;
        if (socketHelper != null && socketHelper.getSocket() != null && !subscribed) {
            AppGlobals.socketHelper.emit("subscribeConversation", initialData);
            subscribed = true;
        }
        if (subscribed) {
            stopPolling();
        } else {
            startPolling();
        }
    }

    /**
     * Does not start polling itself. On a socket loss, onSocketDisconnected starts polling before
     * calling this.
     */
    protected void stopRealtimeSubscription() {
        if (AppGlobals.socketHelper != null && subscribed) {
            AppGlobals.socketHelper.emit("unsubscribeConversation", initialData);
            subscribed = false;
        }
    }

    /**
     * Writes the read anchor, its index and totalMessages - loadedCount into the cached read
     * counts. With 200 messages and 5 unseen it saves a count of 195. Failures are logged, so
     * onPause continues.
     */
    private void saveUnreadCounts(){
        try {
            Log.d("BaseChatFragment", "updateUnreadCountUpdateEvent called!");
            MessageReadState conversationUnreadInfo = CachedEntityGetter.getInstance().getConversationReadCount(chatId);
            conversationUnreadInfo.setMessageId(anchorMessageId);
            conversationUnreadInfo.setCount(totalMessages - loadedCount);
            conversationUnreadInfo.setPosition(anchorMessageIndex);
            ConversationReadCountsEntityModel.getInstance().forceInsertOrUpdateEntity(conversationUnreadInfo);
            Log.d("BaseChatFragment", "updateUnreadCountUpdateEvent done!");
        } catch (Exception e) {
            Log.e("BaseChatFragment", "Exception in updateUnreadCountUpdateEvent");
            e.printStackTrace();
        }
    }


    /**
     * Each pending entry must be a Long id, since the task casts it. Each one becomes its own
     * 'add_temp_messages' task on the UI thread.
     */
    @Override
    public void onPendingLoaded(final ArrayList pendingMessages) {
        if(getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pendingMessages.size() > 0) {
                        for (int i = 0; i < pendingMessages.size(); i++) {
                            ChatDataTask task = new ChatDataTask("add_temp_messages");
                            task.runTask(pendingMessages.get(i));
                        }
                    }
                }
            });
        }
    }

    private void resetPaging() {
        if(messageAdapter != null) {
            messageAdapter.clearAll();
        }
        initialDataLoaded = false;
        resetPagingCounters();
    }

    /**
     * Returns the four bounds to their starting values; the next applied message sets all of them
     * again.
     */
    private void resetPagingCounters() {
        latestMessageId = 0;
        oldestMessageId = 1000000000;
        latestMessageIndex = 0;
        oldestMessageIndex = 100000;
    }

    protected void showLocation(Place location) {
        if(location != null){
            try{
                locationText.setText(location.getName());
                locationText.setVisibility(View.VISIBLE);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the cached conversation into the fragment's fields, then passes visibility and host
     * state to the adapter and refreshes the header. Any exception is logged and the rest is
     * skipped.
     */
    public void refreshConversationData() {
        try{
            refreshConversation();
            if(conversation != null){
                unreadCount = conversation.getUnreadCount();
                replyAllowed = conversation.getPermission().canPostReply();
                chatVisibility = conversation.getVisibility();
                totalMessages = conversation.getTotalMessages();
                chatName = conversation.getTitle();
                coverImageUrl = conversation.getImageUrl();
                chatType = conversation.getPepoCoverId();
                chatStatus = conversation.getStatus();
                creatorId = conversation.getTimestamp(); // the creation time: the details screen shows it as "Created on ..."

                // isHost is only ever set to true here; setHostFlag is the only way to set it back
                // to false.
                if (conversation.getStartedBy() == currentUser.getUserId()) {
                    isHost = true;
                }
                UserData userData = CachedEntityGetter.getInstance().getUserData(conversation.getStartedBy());
                if (userData != null) {
                    userName = userData.getFullName();
                }
            }
            if(conversationInfo != null){
                createdByName = conversationInfo.getCreatorName();
                if(conversation.isSecret()){
                    createdByLabel = "";
                }
                else{
                    createdByLabel = conversationInfo.getUrlPrefix() + conversationInfo.getPermalink();
                }
            }

            if(messageAdapter != null) {
                messageAdapter.setChatVisibility(chatVisibility);
                messageAdapter.setIsHost(isHost);
            }
            refreshHeaderViews();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tries two matches. By device message id, the temp row is replaced with the server copy, the
     * anchor and newest bounds advance, the total grows and a read update is sent. By server id,
     * an inactive message is removed and an active one is replaced in place. With no match, or on
     * an exception, it reports failure.
     */
    private InsertResult updateExistingMessage(MessageData messageData) {
        InsertResult result;
        try {
            long messageId = messageData.getMessageId();
            int messageIndex = messageData.getPosition();
            long tempId = messageData.getDeviceMessageId();
            int tempPosition = messageAdapter.indexOfMessage(tempId);
            if (tempPosition >= 0) {
                messageAdapter.replaceMessage(tempPosition, messageData);
                anchorMessageId = Math.max(messageId, anchorMessageId);
                updateLatestMessage(messageId, messageIndex);
                totalMessages++;
                updateReadCountRequest();
                result = new InsertResult(tempPosition, true);
            } else {
                int position = messageAdapter.indexOfMessage(messageId);
                if (position >= 0) {
                    if (!messageData.isActive()) {
                        removeMessage(messageId);
                    } else {
                        messageAdapter.replaceMessage(position, messageData);
                        if (isAtBottom()) {
                            // When the view was at the bottom, scrolling by Integer.MAX_VALUE
                            // keeps it pinned to the end whatever height the replaced row now has.
                            recyclerView.scrollBy(0, Integer.MAX_VALUE);
                        }
                    }
                    result = new InsertResult(position, true);
                } else {
                    result = new InsertResult(0, false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = new InsertResult(0, false);
        }
        return result;
    }

    /**
     * When isTempPostedFlag is true, a full reload is also requested before the row is removed.
     */
    protected void removeMessage(long messageId) {
        if (isTempPostedFlag()) {
            requestInitialData(true, false);
        }
        messageAdapter.removeMessage(messageId);
    }

    /**
     * The message must be in the adapter. This fragment is passed as the FeatureStateListener, so
     * onFeatured and onUnfeatured update the row. The feedback view is shown only when featuring.
     */
    @Override
    public void toggleFeatured(long messageId) {
        MessageData messageData = (MessageData) messageAdapter.getMessageById(messageId);
        MessageApi messageApi = new MessageApi(messageData);
        if (messageData.isFeatured()) {
            messageApi.unfeatureMessage(this, true);
        } else {
            messageApi.featureMessage(this, true);
            showFeatureFeedback();
        }
    }

    /**
     * A message is unseen when it is not already loaded, the view is not at the bottom, no scroll
     * was forced and it is not a system message. Every call collapses the bar. Each unseen id adds
     * one to loadedCount only once, resets reachedLastItem and shows the indicator.
     */
    private boolean countAsUnseen(MessageData messageData, boolean alreadyLoaded, boolean forceScroll) {
        boolean unseen;
        if (!alreadyLoaded && !isAtBottom() && !forceScroll && !messageData.getKind().isSystemMessage()) {
            unseen = true;
        } else {
            unseen = false;
        }
        appBarLayout.setExpanded(false, true);
        if (unseen && !messageData.getKind().isSystemMessage() && !shownMessageIds.containsKey(messageData.getMessageId())) {
            this.loadedCount++;
            reachedLastItem = false;
            showNewMessagesIndicator();
            shownMessageIds.put(messageData.getMessageId(), true);
        }
        return unseen;
    }

    /**
     * Acts only when the subclass shows a cover row. With unread messages, any spotlight at row 0
     * is replaced by a new one built from the cover URL and the unread count; otherwise the row is
     * removed.
     */
    private void updateSpotlight(JSONObject spotlightData) {
        if (isCoverShown()) {
            if (spotlightData != null) {
                String coverUrl = spotlightData.optString("cover_image_url");
                int count = CachedEntityGetter.getInstance().getConversationData(chatId).getUnreadCount();
                if (count > 0) {
                    LiveSpotlight spotlight = new LiveSpotlight(coverUrl, count);
                    if (messageAdapter != null) {
                        removeCoverItem();
                        messageAdapter.addLiveSpotlight(0, spotlight);
                    }
                } else {
                    removeCoverItem();
                }
            } else {
                removeCoverItem();
            }
        }
    }

    /**
     * Only row 0 is checked, because updateSpotlight adds spotlights there.
     */
    private void removeCoverItem() {
        if(messageAdapter != null && messageAdapter.getItemCount() > 0 && messageAdapter.getItemAt(0) instanceof LiveSpotlight){
            messageAdapter.removeItemAt(0);
        }
    }

    /**
     * With unread messages, the adapter refreshes its header row; otherwise the spotlight row is
     * removed.
     */
    public void refreshCoverImage(){
        if(isCoverShown()){
            ConversationData conversationData = CachedEntityGetter.getInstance().getConversationData(chatId);
            if(messageAdapter != null && conversationData.getUnreadCount() > 0) {
                messageAdapter.refreshHeader();
            }
            else {
                removeCoverItem();
            }
        }
    }

    /**
     * Shows and animates the full loading spinner, or hides and stops it.
     */
    public void setLoadingState(boolean enabled) {
        if(enabled) {
            fetchingMessagesView.setVisibility(View.VISIBLE);
            fetchingAnimation.start();
        } else{
            fetchingMessagesView.setVisibility(View.GONE);
            fetchingAnimation.stop();
        }
    }

    private void setMoreDataLoaderVisible(boolean visible){
        if(visible){
            moreDataLoaderView.setVisibility(View.VISIBLE);
            moreDataAnimation.start();
        }
        else{
            moreDataLoaderView.setVisibility(View.GONE);
            moreDataAnimation.stop();
        }
    }

    /**
     * Keeps the spotlight with the latest expiry that is not yet in the past; on equal expiries
     * the first one seen stays.
     */
    private void trackReactionExpiry(MessageData object) {
        if(object.hasSpotlight() ){
            ReactionExpiry data = object.getSpotlight();
            if(data != null && ! DateUtils.isInPast(data.getExpiryTimestamp())) {
                if (latestReactionExpiry == null) {
                    latestReactionExpiry = data;
                } else if (latestReactionExpiry.getExpiryTimestamp() < data.getExpiryTimestamp()) {
                    latestReactionExpiry = data;
                }
            }
        }
    }

    private void resetFloatingDateMargin() {
        setFloatingDateMargin((int) resources.getDimension(R.dimen.dp_10));
    }

    /**
     * chatStatus must not be null. It starts as an empty string and later takes the conversation's
     * status.
     */
    private void checkDeletedState() {
        if (chatStatus.equalsIgnoreCase("deleted")) {
            showDeletedChatDialog("");
        } else {
            refreshHeader();
        }
    }
    /**
     * Only one dialog at a time: while one is open, further calls do nothing. Dismissing it clears
     * the flag, hides the keyboard and tells the host. An empty actionText keeps the layout's own
     * button label.
     */
    public void showOkDialog(final Activity activity, String heading, String text, String actionText) {
        if (!generalDialogShowing) {
            generalDialogShowing = true;
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.generic_okay_button_dialog);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            TextView headingText = (TextView) dialog.findViewById(R.id.heading_tv);
            TextView textText = (TextView) dialog.findViewById(R.id.text_tv);
            headingText.setText(heading);
            textText.setText(text);
            TextView okay = (TextView) dialog.findViewById(R.id.okay_action);
            if(! TextUtils.isEmpty(actionText)) {
                okay.setText(actionText);
            }
            okay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    CommonUtils.hideKeyboard(activity);
                    generalDialogShowing = false;
                    if (chatListener != null) {
                        chatListener.onChatDialogDismissed();
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Any touch on the dialog dismisses it and notifies the host. An empty heading falls back to
     * the deleted_chat string. deleteDialogShown keeps a second one from opening and makes back be
     * consumed.
     */
    public void showDeletedChatDialog(String heading) {
        if (!deleteDialogShown) {
            deleteDialogShown = true;
            Dialog dialog = new Dialog(activity) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    dismiss();
                    if (chatListener != null) {
                        CommonUtils.hideKeyboard(activity);
                        chatListener.onChatDialogDismissed();
                    }
                    deleteDialogShown = false;
                    return super.onTouchEvent(event);
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.deleted_dialog);
            TextView deletedText = (TextView) dialog.findViewById(R.id.deleted_text);
            if (!TextUtils.isEmpty(heading)) {
                deletedText.setText(heading);
            } else {
                deletedText.setText(resources.getString(R.string.deleted_chat));
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    /**
     * Runs only when showDeletedDialog was raised and no deleted dialog is open. It lowers the
     * flag at once, so each raise shows one dialog; any touch dismisses it.
     */
    public void showDeletedMessageDialog() {
        if (!deleteDialogShown && showDeletedDialog) {
            deleteDialogShown = true;
            showDeletedDialog = false;
            Dialog dialog = new Dialog(activity) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    dismiss();
                    deleteDialogShown = false;
                    return super.onTouchEvent(event);
                }
            };
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.deleted_dialog);
            TextView deletedText = (TextView) dialog.findViewById(R.id.deleted_text);
            deletedText.setText(resources.getString(R.string.message_deleted));
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    /**
     * Asks the pending-message store to send the message again by its id.
     */
    private void resendMessage(MessageData object) {
        long messageId = object.getMessageId();
        PendingMessageEntityModel.getInstance().sendMessage(messageId);
    }

    private void resendAllMessages() {
        Intent intent = new Intent(getActivity(), MessageRetrialService.class);
        intent.putExtra("conversation_id", chatId);
        CommonUtils.startMessageRetrialService(getActivity(), intent);
    }

    /**
     * Hidden rows, the local temp messages added by appendPendingMessage, are deleted from the
     * pending store and the adapter without asking. Other messages go through the confirm dialog
     * and a server call.
     */
    private void deleteMessage(MessageData object){
        if(object.isHidden()) {
            PendingMessageEntityModel.getInstance().deleteMessage(object.getMessageId());
            messageAdapter.removeMessage(object.getMessageId());
        }
        else{
            showDeleteDialog(object);
        }
    }

    /**
     * The prompt is built from three strings: the first and third in the light font and one
     * colour, the middle in the bold font and another colour, joined with spaces.
     */
    private void showDeleteDialog(final MessageData messageData) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_message_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView deleteDialogText = (TextView) dialog.findViewById(R.id.delete_chat_dialog_text);
        TextView cancel = (TextView) dialog.findViewById(R.id.cancel_action);
        TextView delete = (TextView) dialog.findViewById(R.id.delete_action);
        SpannableString first = new SpannableString(resources.getString(R.string.this_message));
        int length = first.length();
        first.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)), 0, length, 0);
        first.setSpan(new CustomTypefaceSpan("", lightFont), 0, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        SpannableString second = new SpannableString(resources.getString(R.string.permanently_deleted));
        length = second.length();
        second.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_30b3c5)), 0, length, 0);
        second.setSpan(new CustomTypefaceSpan("", boldFont), 0, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        SpannableString third = new SpannableString(resources.getString(R.string.are_you_sure));
        length = third.length();
        third.setSpan(new ForegroundColorSpan(resources.getColor(R.color.color_435353)), 0, length, 0);
        third.setSpan(new CustomTypefaceSpan("", lightFont), 0, length, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        deleteDialogText.setText(TextUtils.concat(first, " ", second, " ", third));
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
                new ChatDataTask("delete_message").runTask(messageData);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                CommonUtils.hideKeyboard(activity);
            }
        });
        dialog.show();
    }

    /**
     * Does nothing until the conversation's permission block is known; then it refreshes the
     * header, shows the composer and resets the date margin.
     */
    private void refreshHeaderViews() {
        if (chatSettings != null) {
            refreshHeader();
            setComposerVisible(true);
            resetFloatingDateMargin();
        }
    }

    /**
     * Emits the read position over the socket: chat id, message_id, count = totalMessages -
     * loadedCount, and position when known. The index is first raised to latestMessageIndex, and
     * looked up locally if still 0 or below. With 120 messages and 4 unseen it sends a count of
     * 116. Only a successful emit moves the anchor to the newest loaded message and resets the
     * count.
     */
    protected void updateReadCountRequest() {
        try {
            JSONObject readPost = new JSONObject();
            readPost.put("id", chatId);
            readPost.put("message_id", anchorMessageId);
            anchorMessageIndex = Math.max(anchorMessageIndex, latestMessageIndex);
            if (anchorMessageIndex <= 0) {
                anchorMessageIndex = new Message().fetchMessageIndex(anchorMessageId);
            }
            if(anchorMessageIndex > 0){
                readPost.put("position", anchorMessageIndex);
            }
            readPost.put("count", totalMessages - loadedCount);
            boolean result = false;
            SocketHelper socketHelper = AppGlobals.socketHelper;
            if (socketHelper != null && socketHelper.getSocket() != null) {
                result = socketHelper.emit("updateConversationReadCount", readPost);
            }
            if (result) {
                anchorMessageId = Math.max(latestMessageId, anchorMessageId);
                anchorMessageIndex = Math.max(latestMessageIndex, anchorMessageIndex);
                loadedCount = 0;
                pendingMessageIds.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same figures as the socket payload, under different keys. On a JSON failure it returns an
     * empty string.
     */
    protected String buildReadCountJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("conversation_id", chatId);
            object.put("msg_id", anchorMessageId);
            object.put("msg_count", totalMessages - loadedCount);
            return object.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The two fixed actions are matched in the switch; the per-chat actions, whose names include
     * chatId, are compared one by one in the default branch.
     */
    @Override
    public void onBroadcastReceive(Context context, Intent intent) {
        String action = intent.getAction();
        switch (action) {
            case "connection_state": {
                Log.d(logTag, "calling onSocketStateReceived");
                onConnectionStateReceived(context, intent);
            }
            break;
            case "fave_status_update": {
                Log.d(logTag, "calling onFaveStatusReceived");
                onFaveStatusReceived(context, intent);
            }
            break;
            default:
                if (localVisibilityAction.compareTo(action) == 0) {
                    Log.d(logTag, "calling onLocalVisibilityUpdateReceived");
                    onLocalVisibilityUpdateReceived(context, intent);
                } else if (moveToMessageAction.compareTo(action) == 0) {
                    Log.d(logTag, "calling onMoveToMessageReceived");
                    onMoveToMessageReceived(context, intent);
                } else if (updateChatAction.compareTo(action) == 0) {
                    Log.d(logTag, "calling onUpdateConversationDataReceived");
                    onUpdateConversationDataReceived(context, intent);
                } else if (featuredUpdateAction.compareTo(action) == 0) {
                    Log.d(logTag, "calling onMessageFeaturedUpdateReceived");
                    onMessageFeaturedUpdateReceived(context, intent);
                }

                break;
        }
    }

    /**
     * The per-chat actions append chatId, so chat 42 listens for "update_chat_42" and the other
     * three per-chat names with the same suffix.
     */
    @Override
    public void setBroadcastReceiverIntentFilterActions(IntentFilter intentFilter) {
        intentFilter.addAction("connection_state");
        intentFilter.addAction("fave_status_update");

        localVisibilityAction = "chatLocalVisibilityChange_" + chatId;
        intentFilter.addAction(localVisibilityAction);

        moveToMessageAction = "move_to_message_" + chatId;
        intentFilter.addAction(moveToMessageAction);

        updateChatAction = "update_chat_" + chatId;
        intentFilter.addAction(updateChatAction);

        featuredUpdateAction = "msgFeaturedUpdat_" + chatId;
        intentFilter.addAction(featuredUpdateAction);
    }

    /**
     * The 'data' extra is a JSON string whose 'state' field handleSocketState switches on;
     * malformed JSON is only logged.
     */
    private void onConnectionStateReceived(Context context, Intent intent) {
        try{
            JSONObject dataObject = new JSONObject(intent.getStringExtra("data"));
            new ChatDataTask("connection_state_message").runTask(dataObject);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Applies the fave status only when the payload's conversation_id is this chat's id; then the
     * header and the subclass are refreshed.
     */
    private void onFaveStatusReceived(Context context, Intent intent) {
        try{
            JSONObject favUpdateMessage = new JSONObject(intent.getStringExtra("data"));
            if(favUpdateMessage.getLong("conversation_id") == chatId){
                favorited = favUpdateMessage.getBoolean("fave_status");
                refreshHeader();
                onChatDataChanged();
            }
        }
        catch (JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Updates the visibility that the adapter uses for rows; the action name already restricts it
     * to this chat.
     */
    private void onLocalVisibilityUpdateReceived(Context context, Intent intent) {
        try {
            JSONObject visibilityChangeMessage = new JSONObject(intent.getStringExtra("data"));
            chatVisibility = visibilityChangeMessage.getString("visibility");
            messageAdapter.setChatVisibility(chatVisibility);
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Marks the next resume to skip restoring the saved list state, then lets the host move to the
     * message. The message id defaults to 0 when the extra is missing.
     */
    private void onMoveToMessageReceived(Context context, Intent intent) {
        final long messageId = intent.getLongExtra("message_id", 0);
        skipNextRestore = true;
        if (chatListener != null) {
            chatListener.moveToMessage(messageId);
        }
    }

    private void onUpdateConversationDataReceived(Context context, Intent intent) {
        try {
            refreshConversationData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An is_featured value of 1 means featured, and any other integer means unfeatured. Malformed
     * JSON ends the method. A message not in the adapter is only logged.
     */
    private void onMessageFeaturedUpdateReceived(Context context, Intent intent) {
        long messageId;
        boolean isFeatured;
        try {
            JSONObject featuredUpdateMessage = new JSONObject(intent.getStringExtra("data"));
            messageId = featuredUpdateMessage.getLong("message_id");
            isFeatured = featuredUpdateMessage.getInt("is_featured") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Log.d("onMessageFeatured", "onMessageFeaturedUpdateReceived:\n\tmessageId = " + messageId + "\n\tisFeatured = " + isFeatured);
        if (messageAdapter != null) {
            MessageData messageData = (MessageData) messageAdapter.getMessageById(messageId);
            if (messageData == null) {
                Log.d("onMessageFeatured", "onMessageFeaturedUpdateReceived: Did not find chatObject");
            } else {
                messageData.setFeatured(isFeatured);
                int position = messageAdapter.indexOfMessage(messageId) ;
                messageAdapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Updates and redraws the adapter row only when it is a different object from the one passed
     * in. Afterwards a full reload runs when the subclass asks for one.
     */
    @Override
    public void onUnfeatured(MessageData object) {
        long messageId = object.getMessageId();
        MessageData messageData = (MessageData) messageAdapter.getMessageById(messageId);
        if (messageData != null && messageData != object) {
            messageData.setFeatured(false);
            messageAdapter.notifyItemChanged(messageAdapter.indexOfMessage(messageId));
        }
        if (shouldReloadOnUnfeature()) {
            requestInitialData(true, false);
        }
    }


    /**
     * Same as onUnfeatured but setting the featured flag, and without the reload.
     */
    @Override
    public void onFeatured(MessageData object) {
        long messageId = object.getMessageId();
        MessageData messageData = (MessageData) messageAdapter.getMessageById(messageId);
        if (messageData != null && messageData != object) {
            messageData.setFeatured(true);
            messageAdapter.notifyItemChanged(messageAdapter.indexOfMessage(messageId));
        }
    }

    private void initFeatureFeedback(FrameLayout rootView) {
        featureFeedbackView = (FeatureFeedbackView) rootView.findViewById(R.id.featured_feedback_view);
    }

    private void showFeatureFeedback() {
        featureFeedbackView.show();
    }

    /**
     * True when the store returns at least one pending message for this chat.
     */
    private void checkPendingMessages() {
        hasPendingMessages = PendingMessageEntityModel.getInstance().fetchChatPendingMessages(chatId, 0L).size() > 0;
    }

    /**
     * Adds the conversation id to the tracking parameters of the superclass.
     */
    @Override
    public JSONObject buildTrackingParams() {
        JSONObject params = super.buildTrackingParams();
        try {
            params.put("conversation_id", chatId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    protected abstract void onMessagesUpdated();

    protected abstract boolean isCoverShown();

    protected abstract int findMessagePosition(int position, MessageData messageData);

    /**
     * Called by polling with the newest loaded id and index.
     */
    protected abstract void fetchNewMessages(long latestMessageId, int latestMessageIndex);

    /**
     * Called from the 'initial_data' task with the target held in anchoringMessageId and
     * anchoringMessageIndex.
     */
    protected abstract void loadMessages(long anchorId, int anchorIndex, boolean fullReload, boolean notifyMissingAnchor);

    protected abstract void setReaction(Emoji emoji, boolean add);

    protected abstract void showPlace(Place location);

    protected abstract void showTags(ArrayList<String> tags);

    protected abstract void bindConversationInfo(JSONObject conversationInfoData);

    /**
     * Tells appendMessages whether a message from this user with this device id is already loaded,
     * which decides whether it can count as unseen.
     */
    protected abstract boolean isMessageLoaded(int userId, long tempId);

    protected abstract void onTempMessagePosted(long messageId);

    protected abstract void setComposerVisible(boolean visible);

    /**
     * Called with "up" or "down" from requestMoreData.
     */
    protected abstract void loadMoreData(String direction);

    protected abstract void initViews();

    protected abstract void refreshViews();

    protected abstract boolean hasCover();

    protected abstract boolean shouldLoadCover();

    protected abstract void initReceivers();

    protected abstract void refreshHeader();

    /**
     * Lets insertMessageAt decide whether to place a new unread marker.
     */
    protected abstract boolean showsUnreadDivider();

    /**
     * Read by the adapter, the floating date label and removeMessage, which reloads fully when it
     * is true.
     */
    protected abstract boolean isTempPostedFlag();

    protected abstract boolean shouldReloadOnUnfeature();

    protected abstract void onConversationLoaded();

    protected abstract void onEmptyChat();

    protected abstract void showNewMessagesIndicator();

    protected abstract void hideNewMessagesIndicator();

    /**
     * Runs one named step of the load pipeline synchronously on the calling thread. The name picks
     * the branch in runTask and later in handleInitialData and runTaskComplete. Fields such as
     * messages, messageCount, hasMore and insertedCount are filled in by the creator before the
     * task runs.
     */
    public class ChatDataTask {

        private long messageId;
        private boolean anchorFound;
        private ArrayList<MessageData> messages;
        /**
         * Starts as "down", so a task that never sets the direction is treated as a downward or
         * initial page in applyMessages.
         */
        private String scrollDirection = "down";
        private boolean hasMore = false;
        JSONArray emptyArray = new JSONArray();
        JSONObject extras = new JSONObject();
        JSONObject pendingPayload = new JSONObject();
        boolean isTempPosted = false;
        String tempMessageKey = "";
        String emojiKey = "";
        String heartEmoji = "\u2764\ufe0f";
        private boolean fullReload = false;
        private boolean notifyMissingAnchor = true;
        public int messageCount = 0;
        public int insertedCount = 0;
        private String taskName;

        public ChatDataTask(String taskName) {
            this.taskName = taskName;
        }

        /**
         * Exceptions from any branch are caught and logged, and the return value is always null.
         */
        protected Void runTask(Object param) {

            try {
                switch(taskName) {
                    case "initial_data" :
                        loadMessages(anchoringMessageId, anchoringMessageIndex, fullReload, notifyMissingAnchor);
                        break;
                    case "more_data":
                        scrollDirection = (String) param;
                        loadMoreData(scrollDirection);
                        break;
                    case "post_temp_message":
                        scrollDirection = "";
                        postTempMessage((Bundle)param);
                        break;
                    case "add_temp_messages" :
                        scrollDirection = "";
                        appendPendingMessage(((Long) param).longValue());
                        break;
                    case "connection_state_message":
                        scrollDirection = "";
                        handleSocketState((JSONObject) param);
                        break;
                    case "update_last_read":
                        scrollDirection = "";
                        updateReadCountRequest();
                        break;
                    case "poll_for_data":
                        scrollDirection = "";
                        fetchNewMessages(latestMessageId,latestMessageIndex);
                        break;
                    case "append_messages_to_adapter" :
                        // The task takes the original request's name here, so handleInitialData
                        // and runTaskComplete branch on that name rather than on
                        // 'append_messages_to_adapter'.
                        taskName = (String) ((HashMap) param).get("input_task_name");
                        scrollDirection = (String) ((HashMap) param).get("scroll_direction");
                        if(taskName == "initial_data") {
                            subscribed = false;
                            messageAdapter.setSelectedMessageId(anchoringMessageId);
                        }
                        runPostLoad();
                        break;
                    case "delete_message":
                        // A message with a cached status is a local temp one; it is removed from
                        // the pending store and the adapter without a server call.
                        messageId = ((MessageData)param).getMessageId();
                        if(! TextUtils.isEmpty(((MessageData)param).getCachedMessageStatus())){
                            PendingMessageEntityModel.getInstance().deleteMessage(messageId);
                            messageAdapter.removeMessage(messageId);
                            break;
                        }
                        requestDelete(messageId);
                        break;
                    case "report_message":
                        messageId = ((MessageData) param).getMessageId();
                        reportMessage(messageId);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * pendingState 5 with a server id replaces the temp row with the stored server message.
         * Otherwise the temp row's status is rewritten: 5 clears it, 6 marks it failed, and any
         * other value marks it as sending.
         */
        public void applyPendingMessage(long messageId, int pendingState, long messageApiId) {
            try{
                if(pendingState == 5 && messageApiId != 0){
                    MessageData message = CachedEntityGetter.getInstance().getMessageData(messageApiId);
                    checkPendingMessages();
                    updateExistingMessage(message);
                }
                else{
                    PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(messageId);
                    if (pendingMessage.getMessageEntity() != null) {
                        JSONObject pendingMessageObj = pendingMessage.toSendPayload().getJSONObject("message");
                        if (pendingState == 5) {
                            pendingMessageObj.put("cached_message_status", "");
                        }
                        else if (pendingState == 6) {
                            pendingMessageObj.put("cached_message_status", "is_temp_failed");
                        }
                        else {
                            pendingMessageObj.put("cached_message_status", "is_temp");
                        }
                        updateMessageStatus(pendingMessageObj);
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Changes only a row already in the adapter, then redraws it; a missing row is ignored.
         */
        private void updateMessageStatus(JSONObject messageObject) throws JSONException {
            long messageId = messageObject.getLong("message_id");
            int position = messageAdapter.indexOfMessage(messageId);
            if(position >=  0) {
                ((MessageData) messageAdapter.getMessageById(messageId)).setCachedMessageStatus(messageObject.optString("cached_message_status", ""));
                messageAdapter.notifyItemChanged(position);
            }
        }

        /**
         * Posts an empty body; on success, removeMessage drops the row.
         */
        private void requestDelete(long messageId) {
            try {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject messageParams = new JSONObject();
                String endpoint = String.format(Locale.US, "api/v1/message/%d/delete", Long.valueOf(messageId));
                requestQueue.add(new ApiJsonRequest(Request.Method.POST,
                        endpoint,
                        messageParams,
                        null,
                        createDeleteCallback(messageId),
                        null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.ResponseListener<JSONObject> createDeleteCallback(final long messageId) {
            return new Response.ResponseListener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject jSONObject) {
                    try {
                        if (!jSONObject.getBoolean("success")) {
                            jSONObject.getJSONObject("err");
                        } else {
                            removeMessage(messageId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * Posts the message, user and conversation ids; createReportCallback handles the answer.
         */
        private void reportMessage(long messageId) {
            try {
                RequestQueue requestQueue = VolleyManager.getRequestQueue();
                JSONObject messageParams = new JSONObject();
                messageParams.put("message_id", messageId);
                messageParams.put("reported_user_id", AppGlobals.currentUser.getUserId());
                messageParams.put("conversation_id", chatId);
                requestQueue.add(new ApiJsonRequest(Request.Method.POST,
                        "api/v1/report-abuse/message",
                        messageParams,
                        null,
                        createReportCallback(messageId),
                        null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * "unhandled" and "auto_approved" both thank the user, and auto_approved also removes the
         * message. Other statuses show nothing.
         */
        private Response.ResponseListener<JSONObject> createReportCallback(final long messageId) {
            return new Response.ResponseListener() {
                @Override
                public void onResponse(Object o) {
                    handleResponse((JSONObject) o);
                }

                public void handleResponse(JSONObject jSONObject) {
                    try {
                        if (!jSONObject.getBoolean("success")) {
                            jSONObject.getJSONObject("err");
                        } else {
                            JSONObject data = jSONObject.getJSONObject("data");
                            String status = data.getString("status");
                            if (status.equalsIgnoreCase("unhandled")) {
                                CommonUtils.showSuccessToast("Thank you for Reporting. It is being reviewed.", 0);
                            } else if(status.equalsIgnoreCase("auto_approved")){
                                CommonUtils.showSuccessToast("Thank you for Reporting. It is being reviewed.", 0);
                                removeMessage(messageId);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        /**
         * handleInitialData runs first; an exception there skips runTaskComplete and is only
         * logged.
         */
        private void runPostLoad(){
                try{
                    handleInitialData();
                    runTaskComplete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }

        // Walks back from the second to last adapter item to the nearest chat message
        private MessageData findLastUnreadMessage() {
            int position = messageAdapter.getItemCount() - 1;
            Object object;
            do {
                position--;
                if (messageAdapter == null || position < 0) {
                    return null;
                }
                object = messageAdapter.getItemAt(position);
                if (object == null) {
                    return null;
                }
            } while (!(object instanceof MessageData) || !((MessageData) object).getKind().isContent());
            return (MessageData) object;
        }

        /**
         * True when the content message found by findLastUnreadMessage is the read anchor.
         */
        protected boolean isLastMessageAnchor() {
            MessageData lastUnread = findLastUnreadMessage();
            return lastUnread != null && lastUnread.getMessageId() == anchorMessageId;
        }

        /**
         * Returns the message's position as mapped by findMessagePosition, 0 when the adapter
         * already holds it, or -1 without an adapter. A non-negative position inserts there.
         * Position -1 appends, and first, with unread messages, either adds an unread marker at
         * itemCount - 1 (at 29 with 30 rows) or updates the existing marker's count. A new marker
         * shifts the returned position by one. The anchorMessageId and newMessageCount parameters
         * shadow the fragment fields.
         */
        public int insertMessageAt(int position, MessageData messageData, long anchorMessageId, int newMessageCount, boolean updateDivider) {
            int dividerPosition = -1;
            int messagePos;
            if (messageAdapter != null) {
                if(messageAdapter.containsMessage(messageData)){
                    messagePos = 0;
                }
                else {
                    if (position > -1) {
                        messageAdapter.insertMessageAt(position, messageData);
                    } else {
                        if (newMessageCount > 0) {
                            if (updateDivider && showsUnreadDivider() && isLastMessageAnchor()) {
                                dividerPosition = messageAdapter.getItemCount() - 1;
                                messageAdapter.insertUnreadMarker(dividerPosition, anchorMessageId, messageData.getTimestamp(), newMessageCount);
                            } else {
                                messageAdapter.updateUnreadMarker(anchorMessageId, newMessageCount);
                            }
                        }
                        position = messageAdapter.appendMessage(messageData);
                    }
                    messagePos = findMessagePosition(position, messageData);
                    if (dividerPosition >= 0) {
                        messagePos++;
                    }
                }
            }
            else {
                messagePos = -1;
            }
            return messagePos;
        }

        /**
         * For initial loads and the load made before posting a temp message, it first restores the
         * conversation state: location, read anchor, unread count, favourite flag, reaction and
         * pinned ids. Then it stops both spinners. For every task it applies the page, checks for
         * deletion and refreshes the views.
         */
        private void handleInitialData() {
            if ("initial_data".equalsIgnoreCase(taskName) || "get_data_before_posting_temp".equalsIgnoreCase(taskName)) {
                if (conversation != null) {
                    // conversationInfo and conversationSettings are used without a check, so
                    // refreshConversation must already have filled them.
                    String placeKey = conversationInfo.getIncludedPlaceEntityId();
                    if (!TextUtils.isEmpty(placeKey)) {
                        IncludedEntityData includedEntity = CachedEntityGetter.getInstance().getIncludedEntity(placeKey);
                        if (includedEntity != null) {
                            Place place = (Place) includedEntity.getEntity();
                            if (place != null) {
                                location = place;
                                showLocation(location);
                            }
                        }
                    }
                    if (readCounts != null) {
                        anchorMessageId = readCounts.getMessageId();
                        // The unread count seeds loadedCount, which the first scroll and
                        // updateUnreadState read.
                        loadedCount = conversation.getUnreadCount();
                        anchorMessageIndex = readCounts.getPosition();
                    }
                    favorited = conversationSettings.isFaved();
                    onChatDataChanged();
                    onConversationLoaded();
                    setReaction(null, true);
                    pinnedMessageIds = conversation.getPinnedInfo().getMessageIds();
                }
                setLoadingState(false);
                setMoreDataLoaderVisible(false);
            }
            applyMessages();
            checkDeletedState();
            refreshViews();
            onMessagesUpdated();
        }

        /**
         * Jumps to the bottom first. When the newest page is loaded, the temp row is appended now.
         * Otherwise the bundle waits in pendingBundle while the last page loads, and
         * runTaskComplete appends it afterwards.
         */
        void postTempMessage(Bundle bundle) {
            try {
                scrollToBottom();
                if (isAtLatest()) {
                    appendPendingMessage(bundle.getLong("message_id"));
                } else {
                    hideNewMessagesIndicator();
                    pendingBundle = bundle;
                    Log.d(getClass().getName(), "postTempMessage: Last message not in adapter, getting last page before adding new temp. message to adapter.");
                    fetchDataBeforePosting();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Pending messages that were already sent or that have no message body, and edits (the
         * edited message's own row takes the server's answer), are skipped. The
         * status is "is_temp" while the sender still reports the id as sending, and
         * "is_temp_failed" otherwise. forceScroll is true, so the user's own message never counts
         * as unseen.
         */
        private void appendPendingMessage(long pendingId) throws JSONException {
            PendingMessage pendingMessage = CachedEntityGetter.getInstance().getPendingMessageObject(pendingId);
            if(pendingMessage.getStatus() != 4 && !pendingMessage.isEditMessage() && pendingMessage.getMessageEntity() != null){
                this.messageId = pendingMessage.getMessageId();
                pendingPayload = pendingMessage.toSendPayload();
                JSONObject pendingMessageObj = pendingPayload.getJSONObject("message");
                if(MessageSenderProvider.getInstance().containsSender(Long.valueOf(pendingId))){
                    pendingMessageObj.put("cached_message_status", "is_temp");
                }
                else{
                    pendingMessageObj.put("cached_message_status", "is_temp_failed");
                }
                onTempMessagePosted(this.messageId);
                isTempPosted = true;
                MessageData pendingChatResponse = new MessageData(pendingMessageObj);
                // Marked hidden, so paging bounds skip it and deleteMessage removes it locally.
                pendingChatResponse.setHidden(true);
                ArrayList<MessageData> object = new ArrayList<>();
                object.add(pendingChatResponse);
                ChatDataTask task = new ChatDataTask("append_messages_to_adapter");
                task.messages = object;
                // appendMessages runs on a new task named 'append_messages_to_adapter', so its
                // 'source_node' shortcut does not apply here.
                task.appendMessages(true);
            }
        }

        private void fetchDataBeforePosting(){
            requestData("get_data_before_posting_temp");
        }

        /**
         * Clears earlier payloads, turns view model notifications off and loads from the
         * conversation's last message id and position, passing the given task name along.
         */
        protected void requestData(String taskName) {
            chatViewModel.clearPayloads();
            chatViewModel.setNotifyEnabled(false);
            chatViewModel.loadMessagesFromOffset(conversation.getLastMessageId(), 0L, taskName, conversation.getLastMessagePosition(), true);
        }

        private void applySourceMessages() {
            if (messages.size() > 0 && messageAdapter != null) {
                refreshConversation();
                appendMessages(false);
            }
        }

        /**
         * Messages are only inserted while the latest page is loaded and scrolling is enabled;
         * otherwise they are just counted as unseen. A successful update of an existing row moves
         * on to the next message.
         */
        public void appendMessages(boolean forceScroll) {
            for (MessageData messageData : messages) {
                int userId = messageData.getUserId();
                long tempId = messageData.getDeviceMessageId();
                boolean alreadyLoaded = isMessageLoaded(userId, tempId);
                trackReactionExpiry(messageData);
                long id = messageData.getMessageId();
                if (pendingBundle != null && pendingBundle.getLong("message_id") == tempId) {
                    pendingBundle = null;
                }
                // For 'source_node' tasks the loop stops at the first message that is already
                // loaded, after updating it.
                if (taskName == "source_node" && alreadyLoaded) {
                    updateExistingMessage(messageData);
                    break;
                }
                if (updateExistingMessage(messageData).isSuccess()) {
                    continue;
                }
                if (isAtLatest() && isScrollEnabled()) {
                    if (taskName != "soure_app" && !messageData.getSubKind().isWidget() && !messageData.isHidden()) {
                        int index = messageData.getPosition();
                        updateLatestMessage(id, index);
                        updateOldestMessage(id, index);
                    }
                    if (messageData.getSubKind().isWidget()) {
                        messageAdapter.setInviteWidget(inviteWidget);
                    }
                    // countAsUnseen runs before insertNewMessage is entered, so its unread
                    // counting and bar collapse take effect before the row is placed.
                    insertNewMessage(messageData, alreadyLoaded, forceScroll, countAsUnseen(messageData, alreadyLoaded, forceScroll));
                    continue;
                }
                if (isScrollEnabled()) {
                    countAsUnseen(messageData, alreadyLoaded, forceScroll);
                }
            }
        }

        /**
         * An unseen message is inserted with the divider logic on and only raises totalMessages. A
         * seen one clears the marker and scrolls to the bottom. If it was not already loaded, it
         * also advances the anchor, raises the total and sends the read count.
         */
        private int insertNewMessage(MessageData messageData, boolean alreadyLoaded, boolean forceScroll, boolean unseen) {
            int position = -1;
            if (alreadyLoaded) {
                position = insertMessageAt(-1, messageData, anchorMessageId, loadedCount, false);
            } else if (isAtLatest()) {
                position = insertMessageAt(-1, messageData, anchorMessageId, loadedCount, unseen);
            }
            if (!unseen) {
                messageAdapter.removeUnreadMarker();
                scrollToBottom();
                if (!alreadyLoaded) {
                    anchorMessageId = Math.max(anchorMessageId, messageData.getMessageId());
                    totalMessages = totalMessages + 1;
                    updateReadCountRequest();
                }
            } else {
                totalMessages = totalMessages + 1;
            }
            return position;
        }

        /**
         * Upward pages are walked from their end, each row not already present is inserted at row
         * 0, so the page keeps its list order above the existing rows. The adapter's oldest
         * timestamp comes from the page's last entry. Other directions append in order, but only
         * when insertedCount is positive. An initial load that inserted nothing calls onEmptyChat.
         */
        private void applyMessages() {
            if(isScrollingUp(scrollDirection)){
                if(insertedCount > 0){
                    long oldestTimestamp = messages.get(messageCount - 1).getTimestamp();
                    messageAdapter.setOldestTimestamp(oldestTimestamp);
                }
                for (int i = messageCount - 1; i >= 0; i--) {
                    applySingleMessage(messages.get(i));
                }
            }
            else if (insertedCount > 0) {
                for (int i = 0; i < messageCount; i++) {
                    applySingleMessage(messages.get(i));
                }
            }
            else if (taskName == "initial_data") {
                onEmptyChat();
            }
            resetFloatingDateMargin();
        }

        /**
         * Widgets and hidden rows stay out of the paging bounds and make the adapter attach the
         * invite widget. An existing row is replaced in place; otherwise upward pages insert at 0
         * without divider logic, and others append with it. Each upward message moves
         * firstVisibleItem down by one to follow the shifted rows.
         */
        private void applySingleMessage(MessageData messageData)  {
            try {
                trackReactionExpiry(messageData);
                long id = messageData.getMessageId();
                int messageIndex = messageData.getPosition();
                if (!messageData.getSubKind().isWidget() && ! messageData.isHidden()) {
                    updateLatestMessage(id, messageIndex);
                    updateOldestMessage(id, messageIndex);
                }
                else{
                    messageAdapter.setInviteWidget(inviteWidget);
                }

                InsertResult insertResult = updateExistingMessage(messageData);
                int position = insertResult.isSuccess() ? insertResult.getPosition()
                        : isScrollingUp(scrollDirection) ? insertMessageAt(0, messageData, anchorMessageId, loadedCount, false)
                        : insertMessageAt(-1, messageData, anchorMessageId, loadedCount, true);
                if (id == anchoringMessageId && messageData.isActive()) {
                    anchorScrollPosition = position;
                    anchorFound = true;
                }
                if (isScrollingUp(scrollDirection)){
                    firstVisibleItem = firstVisibleItem + 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * After an initial load, on the first completed one, it scrolls to the requested anchor if
         * found. Failing that, with unread messages counted, it goes to the read anchor plus a
         * fixed offset, and otherwise to the bottom. Paging tasks clear their direction's loading
         * flag.
         */
        protected void runTaskComplete() {
            switch (taskName) {
                case "initial_data":
                    messageAdapter.notifyDataSetChanged();
                    refreshViews();
                    if (shouldLoadCover()) {
                        loadCoverImage(true);
                    }
                    registerLayoutListener();
                    if (!initialDataLoaded) {
                        if (anchorFound && anchoringMessageId > 0) {
                            scrollToPosition(anchorScrollPosition);
                        }
                        else if(anchorMessageId > 0 && loadedCount > 0){
                            scrollToPosition(messageAdapter.indexOfMessage(anchorMessageId));
                            scrollByOffset((int) resources.getDimension(R.dimen.chat_initial_scroll));
                        }
                        else {
                            scrollToBottom();
                        }
                    }
                    loadingNewer = false;
                    // A requested message missing from a non-empty result that has no further
                    // pages is reported to the user as deleted.
                    if (notifyMissingAnchor && anchoringMessageId > 0 && !anchorFound && messageCount > 0 && ! hasMore) {
                        showDeletedDialog = true;
                        showDeletedMessageDialog();
                    }
                    if(! hasMore) {
                        initialDataLoaded = true;
                    }
                    break;
                case "more_data":
                    Log.d(getClass().getName(),"Loading MORE DATA::"+scrollDirection);
                    if(isScrollingDown(scrollDirection)){
                        // When a downward page arrives while the view is already at the last item,
                        // the view is moved on to the end so it stays pinned there. For example,
                        // with 20 items the target position is 19.
                        if(messageCount > 0 && isAtBottom()){
                            scrollToEndWithOffset(0);
                        }
                        loadingNewer = false;
                        break;
                    }
                    if(isScrollingUp(scrollDirection)){
                        loadingOlder = false;
                    }
                    break;
                // Appends the temp message that postTempMessage set aside, now that the newest
                // page is loaded, and jumps to the bottom again.
                case "get_data_before_posting_temp":
                    try {
                        appendPendingMessage(pendingBundle.getLong("message_id"));
                        pendingBundle = null;
                        scrollToBottom();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case "poll_for_data":
                default:
                    break;
            }
        }

        /**
         * A connected socket resubscribes and stops polling. Any of the three socket failures
         * starts polling before unsubscribing. Regaining the internet reloads, and losing it
         * collapses the bar.
         */
        private void handleSocketState(JSONObject messageData) throws JSONException {
            switch (messageData.getString("state")) {
                case "socket_connected":
                    Log.d(getClass().getName(), "Socket Connected. Stopping Polling.");
                    startRealtimeSubscription();
                    stopPolling();
                    break;
                case "socket_disconnected":
                case "socket_error_connected":
                case "socket_error_timeout":
                    Log.d(getClass().getName(), "Socket disconnected. Starting polling.");
                    onSocketDisconnected();
                    stopRealtimeSubscription();
                    break;
                case "internet_connected":
                    Log.d(getClass().getName(), "Internet Connected.");
                    // Fully reloads only if no initial load has completed yet; otherwise it asks
                    // for a partial reload.
                    requestInitialData(initialDataLoaded ? false : true, false);
                    break;
                case "internet_disconnected":
                    Log.d(getClass().getName(), "Internet Disconnected.");
                    adjustAppBarExpansion();
                    break;
                default:
                    break;
            }
        }

        private void onSocketDisconnected() {
            ensurePolling();
        }

        private void ensurePolling() {
            if (! pollingActive) {
                startPolling();
            }
        }
    }

    /**
     * Host contract: onAttach requires the activity to implement it, and onDetach clears the
     * reference, so most calls here first check it for null.
     */
    public interface ChatFragmentListener {

        void onNotifyUsers(long messageId, long chatId);

        void onMessageClicked(long chatId, long messageId, MessageData messageData, int position, int positionInChat);

        void onReplyClicked(long chatId, BaseMessageData messageData, int type, int position, boolean isReply);

        void onChatEvent(long chatId, String first, String second, int type, String third, String fourth);

        void openChatInfo(long chatId, String chatName, String userName, String coverImageUrl, long creatorId, int chatType);

        void openEntity(String type, long id);

        void openContent(String id, String type, String location);

        void onChatItemSelected(int itemId);

        void onMessageReference(long timeStamp, long chatId);

        void onMessageSelected(long chatId, long messageId, MessageData messageData, int position, int positionInChat);

        void editMessageLocation(long messageId);

        void moveToMessage(long messageId);

        void editMessage(long messageId);

        void closeChat();

        void onChatDialogDismissed();
    }


}
