/*
 * Hosts the bottom navigation bar and turns tab taps, create-menu choices, fragment callbacks and
 * server page actions into launches of other activities or fragments pushed into home_layout. Each
 * tab launch puts a "clicked_icon" extra that highlightClickedIcon reads back in the started
 * screen to mark its tab. Incoming intents are parsed by handleIncomingIntent into three kinds of
 * pending state: a share intent, a go_to JSON object, or a link lookup whose GotoCallback results
 * land in onSuccess and onError. Activity results are only recorded in onActivityResult, and
 * onPostResume later acts on one pending item, checking the share intent first, then the activity
 * result, then the go_to data. A go_to object becomes a PageAction that handleNotificationAction
 * dispatches. The isPaused flag stops fragment transactions, channel creation and back presses
 * from running while the activity is not resumed.
 */
package com.talronix.pepoandroid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.customview.navigationbuttons.BaseUIComponent;
import com.talronix.pepoandroid.customview.toolcomponents.AddButtonFragment;
import com.talronix.pepoandroid.customview.toolcomponents.BaseOptionsDialog;
import com.talronix.pepoandroid.fragments.AddTagsFragment;
import com.talronix.pepoandroid.fragments.BrowserFragment;
import com.talronix.pepoandroid.fragments.ContactsInviteFragment;
import com.talronix.pepoandroid.fragments.FacebookVerifyFragment;
import com.talronix.pepoandroid.fragments.LocationFragment;
import com.talronix.pepoandroid.fragments.MessageDetailsFragment;
import com.talronix.pepoandroid.fragments.OverlayFragment;
import com.talronix.pepoandroid.fragments.SecretChannelsFragment;
import com.talronix.pepoandroid.fragments.ViewFeedFragment;
import com.talronix.pepoandroid.fragments.VisibilityAwareFragment;
import com.talronix.pepoandroid.fragments.navfragments.TabLayoutFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.ActivityStack;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.BasicConversationData;
import com.talronix.pepoandroid.pojos.GotoLink;
import com.talronix.pepoandroid.pojos.PageAction;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.chat.MessageData;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Base for the screens that share the bottom navigation bar. It owns the five tab icons, pushes
 * fragments into home_layout, turns deep links and notification payloads into navigation, and
 * holds activity results until onPostResume. Subclasses only supply onCurrentTabReselected.
 */
public abstract class BaseNavigationActivity extends BaseActivity implements AddButtonFragment.AddButtonListener,
        SecretChannelsFragment.OnSecretFragmentInteractionListener, ViewFeedFragment.ViewFeedInteractionListener,
        BrowserFragment.OnBrowserFragmentInteractionListener, VisibilityAwareFragment.VisibilityListener,
        TabLayoutFragment.OnFragmentInteractionListener, ContactsInviteFragment.ContactsInviteFragmentListener,
        GotoLink.GotoCallback, FacebookVerifyFragment.VerifyCallbacks {

    /**
     * The five tab components. highlightClickedIcon marks one of them from the launch intent, and
     * onClick checks that mark to decide between onCurrentTabReselected and launching the tab's
     * screen.
     */
    private BaseUIComponent homeView;
    private BaseUIComponent streamView;
    private BaseUIComponent addView;
    private BaseUIComponent notificationView;
    private BaseUIComponent profileView;
    private LinearLayout bottomNavigationBar;
    private FrameLayout rootView;
    protected FragmentManager fragmentManager;
    /**
     * Copies of the last onActivityResult arguments. They are held until onPostResume acts on
     * them, and are reset there to 0 and null at the end of every pass.
     */
    private int requestCode, resultCode;
    private Intent resultData;
    /**
     * Holds only the first share intent received; later share intents are ignored until
     * onPostResume opens ShareActivity with it and clears the field.
     */
    private Intent pendingShareIntent = null;
    /**
     * Error payload from a failed link lookup. showPendingDisplayError shows it once and clears it.
     */
    private JSONObject pendingDisplayData = null;
    /**
     * go_to JSON waiting to be dispatched through onTrackingEvent. It is filled from the intent's
     * "data" extra or from the go_to field of a link lookup response.
     */
    private JSONObject pendingGoToData = null;
    private RelativeLayout loadProgressLayout;
    private AnimationDrawable feedLoader;

    /**
     * Tag of the fragment last pushed into home_layout, and null before any push. Each push names
     * its back-stack entry after this value, which is what lets popToFragment find an entry by the
     * tag of the screen it covered.
     */
    protected String currentFragmentTag = null;

    private BaseOptionsDialog createDialog;
    /**
     * Starts as true, so fragment pushes and back presses that arrive before the first onResume
     * are ignored.
     */
    protected boolean isPaused = true;
    /**
     * True between onActivityResult and the next onPostResume, which acts on the stored result and
     * then resets this flag.
     */
    private boolean resultReceived = false;
    /**
     * Set to false whenever new go_to data or a new link lookup is pending, and set to true once
     * that data has been dispatched. This keeps the same go_to from being handled by both
     * onSuccess and onPostResume.
     */
    private boolean deepLinkHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen with the shared ActivityStack singleton.
        ActivityStack.getInstance().addActivity(this);
        setContentView(R.layout.activity_navigation);

        fragmentManager = getSupportFragmentManager();

        bottomNavigationBar = (LinearLayout) findViewById(R.id.bottom_navigation_bar);
        rootView = (FrameLayout) findViewById(R.id.root_view);

        FrameLayout connectivityView = (FrameLayout) findViewById(R.id.connectivity_view);
        // Full-width, wrap-height params whose top margin equals one screen height, built here and
        // handed to setViewLayoutParams after initViews runs.
        FrameLayout.LayoutParams rootViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rootViewParams.topMargin = AppGlobals.screenHeight;

        initViews(connectivityView);

        setViewLayoutParams(rootViewParams);

        // The create-options dialog comes from the application helper. The add tab shows it, and
        // the create-menu items dismiss it after starting their screen.
        createDialog = MyApplication.getHelper().getCreateOptionsDialog();

        homeView = (BaseUIComponent) this.findViewById(R.id.home_view);
        streamView = (BaseUIComponent) this.findViewById(R.id.stream_view);
        addView = (BaseUIComponent) this.findViewById(R.id.add_view);
        notificationView = (BaseUIComponent) this.findViewById(R.id.notification_view);
        profileView = (BaseUIComponent) this.findViewById(R.id.profile_view);
        
        loadProgressLayout = (RelativeLayout)findViewById(R.id.load_progress_layout);

        ImageView feedLoaderView = (ImageView) findViewById(R.id.feed_loader);
        // The cast requires the feed_loader image's background to be an AnimationDrawable;
        // onRefreshStateChanged starts and stops it.
        feedLoader = (AnimationDrawable) (feedLoaderView).getBackground();

        // This activity listens for clicks on all five tabs, and onClick dispatches on the view
        // id.
        homeView.setOnClickListener(this);
        streamView.setOnClickListener(this);
        addView.setOnClickListener(this);
        notificationView.setOnClickListener(this);
        profileView.setOnClickListener(this);
        // Must run after the five tab views are found, because it calls setClicked on them.
        highlightClickedIcon();

        Intent intent = getIntent();
        if (null != intent) {
            // Parses the launch intent during onCreate, so any share intent or go_to data is
            // already pending when the first onPostResume runs.
            handleIncomingIntent(intent);
        }

        // Two seconds after creation, if the intent has not been cleared yet, it is passed to the
        // notifications library and then dropped, so the same intent is not presented twice.
        // onNewIntent does the same hand-off right away.
        getWindow().getDecorView().getRootView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getIntent() != null) {
                    // Let the notifications library handle the launch intent, then drop it.
                    com.facebook.notifications.NotificationsManager.presentCardFromNotification(BaseNavigationActivity.this);
                    setIntent(null);
                }
            }
        }, 2000L);
    }

    public LinearLayout getBottomNavigationBar() {
        return bottomNavigationBar;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden bar also gives up its layout space.
        int visibility = visible ? View.VISIBLE : View.GONE;
        bottomNavigationBar.setVisibility(visibility);
    }

    private void highlightClickedIcon() {
        // A missing extra defaults to 0, which highlights Home. The builders in this class put 0
        // for the main screen, 1 for the channel list, 3 for notifications and 4 for the profile.
        // Any value outside 0 to 4 leaves every tab unmarked.
        int clickedIcon = getIntent().getIntExtra("clicked_icon", 0);
        switch (clickedIcon) {
            case 0:
                homeView.setClicked(true);
                break;
            case 1:
                streamView.setClicked(true);
                break;
            case 2:
                addView.setClicked(true);
                break;
            case 3:
                notificationView.setClicked(true);
                break;
            case 4:
                profileView.setClicked(true);
                break;
        }
    }

    /**
     * When the tapped tab is already the selected one, onCurrentTabReselected is called instead of
     * relaunching it. The create-menu items close the options dialog after they start their
     * screen.
     */
    @Override
    public void onClick(View v) {
        // The base class handler runs first, and then the id switch below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.home_view:
                if (homeView.isClicked()) {
                    onCurrentTabReselected();
                } else {
                    Log.i("BaseNavActivity", "Click on Home icon");
                    startActivity(createMainIntent(AppGlobals.feedTab));
                }
                break;

            case R.id.stream_view:
                if (streamView.isClicked()) {
                    onCurrentTabReselected();
                } else {
                    Log.i("BaseNavActivity", "Click on stream icon");
                    startActivity(createChannelListIntent(AppGlobals.myChannelsTab));
                }
                break;

            case R.id.add_view:
                Log.i("BaseNavActivity", "Click on add icon");
                // Unlike the other tabs, the add tab does not check its clicked state: every tap
                // shows the options dialog.
                createDialog.show(fragmentManager, createDialog.getTag());
                break;
            case R.id.notification_view:
                if (notificationView.isClicked()) {
                    onCurrentTabReselected();
                } else {
                    Log.i("BaseNavActivity", "Click on notification icon");
                    startActivity(createNotificationIntent());
                }
                break;

            case R.id.profile_view:
                if (profileView.isClicked()) {
                    onCurrentTabReselected();
                } else {
                    Log.i("BaseNavActivity", "Click on profile icon");
                    openMyProfile();
                }
                break;
            // These ids are not among the five tab views. Clicks on them reach this method only
            // when this activity is set as their listener.
            case R.id.no_feed_error_button:
                Log.i("BaseNavActivity", "Click on discover button");
                startActivity(createChannelListIntent(AppGlobals.discoverTab));
                break;
            case R.id.create_a_channel_button:
                Log.i("BaseNavActivity", "Click on create Channel button");
                // This button path opens channel creation without dismissing the options dialog,
                // while the create_a_channel menu item below does dismiss it.
                openChannelCreation();
                break;
            case R.id.spotlight_now:
                Log.i("BaseNavActivity", "Click on spotlight icon");
                openSpotlightCreation();
                createDialog.dismiss();
                break;
            case R.id.ask_a_question:
                Log.i("BaseNavActivity", "Click on ask a question icon");
                openMessageCreation("question", 0);
                createDialog.dismiss();
                break;
            case R.id.share_a_story:
                Log.i("BaseNavActivity", "Click on share a story icon");
                openMessageCreation("post", 0);
                createDialog.dismiss();
                break;
            case R.id.create_a_channel:
                Log.i("BaseNavActivity", "Click on create Channel icon");
                openChannelCreation();
                createDialog.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * A positive messageId marks an edit of an existing message and adds the edit extras. A
     * messageId of 0 or less starts a new message sourced from the feed. For example,
     * openMessageCreation("post", 0) opens a new post, while openChatForMessage passes a real id
     * and so opens the editor.
     */
    private void openMessageCreation(String messageKind, long messageId) {
        Intent intent = new Intent(BaseNavigationActivity.this, MessageCreationActivity.class);
        intent.putExtra("create", messageKind);
        if (messageId > 0) {
            intent.putExtra("source","edit_message");
            intent.putExtra("edit_message_id", messageId);
        } else {
            intent.putExtra("source","feed");
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onAddPeopleClicked(int tabIndex, int tagIndex) {
        // Ignored while paused. A fragment commit after the activity has saved its state throws
        // IllegalStateException.
        if (!isPaused) {
            // If a "My Friends" fragment already exists, the back stack is popped to it instead of
            // stacking a second copy.
            Fragment fragment = fragmentManager.findFragmentByTag("My Friends");

            if (fragment != null) {
                popToFragment("My Friends");
            } else {
                fragment = ContactsInviteFragment.newInstance(tabIndex, tagIndex);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.home_layout, fragment, "My Friends");
                // The back-stack entry is named after the screen being covered, not the new one.
                // For example, after pushing "My Friends" from an empty stack (entry named null)
                // and then "Get Location" (entry named "My Friends"), popToFragment("My Friends")
                // pops the second entry and shows "My Friends" again.
                fragmentTransaction.addToBackStack(currentFragmentTag);
                currentFragmentTag = "My Friends";
                fragmentTransaction.commit();
                // Recolours the status bar after the commit. setStatusBarBlue applies the change
                // about 200 ms later.
                setStatusBarBlue();
            }
        }
    }

    /**
     * Walks the back stack from the top and pops up to and including the entry with the given tag.
     */
    protected boolean popToFragment(String fragmentTag) {
        boolean fragmentPopped = false;
        // Does nothing, and returns false, when paused or when the requested tag already matches
        // the current one. Tags are compared ignoring case. fragmentTag must be non-null, while a
        // null currentFragmentTag simply never matches.
        if (!isPaused && !fragmentTag.equalsIgnoreCase(currentFragmentTag)) {
            for (int i = fragmentManager.getBackStackEntryCount() - 1; i >= 0; i--) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                FragmentManager.BackStackEntry s = fragmentManager.getBackStackEntryAt(i);
                // These two calls run once for each entry examined: they recolour the status bar
                // and cancel pending requests on the shared image loader.
                setStatusBarBlue();
                VolleyManager.getImageLoader().cancelPendingRequests();
                if (null != s && fragmentTag.equalsIgnoreCase(s.getName())) {
                    // POP_BACK_STACK_INCLUSIVE pops the topmost entry with this name together with
                    // every entry above it. The pop is scheduled by the FragmentManager and does
                    // not happen immediately.
                    fragmentManager.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    currentFragmentTag = fragmentTag;
                    fragmentPopped = true;
                    break;
                }
                ft.remove(fragmentManager.findFragmentByTag(currentFragmentTag));
                ft.commit();
            }
        }
        return fragmentPopped;
    }

    @Override
    public void onBackClicked() {
        // This callback, and the invite, verify and browser callbacks below, all go through
        // onBackPressed, so they share its isPaused guard.
        onBackPressed();
    }

    @Override
    public void onInviteFinished() {
        onBackPressed();
    }

    /**
     * Turns a server-side page action into navigation. The first predicate that matches wins, so
     * the order of the branches matters. Anything unrecognised opens the main screen on the feed
     * tab.
     */
    public void handleNotificationAction(PageAction pageAction) {
        // The first eight branches map a plain action type straight to a tab of the main screen, a
        // tab of the channel list, or the secret channels fragment.
        if (pageAction.isAddFriend()) {
            startActivity(createMainIntent(AppGlobals.feedTab));
        } else if (pageAction.isMultiAddFriend()) {
            startActivity(createMainIntent(AppGlobals.myPostsTab));
        } else if (pageAction.isMessage()) {
            startActivity(createChannelListIntent(AppGlobals.myChannelsTab));
        } else if (pageAction.isDownload()) {
            startActivity(createChannelListIntent(AppGlobals.discoverTab));
        } else if (pageAction.isHeaderFooter()) {
            startActivity(createChannelListIntent(AppGlobals.hostedChatsTab));
        } else if (pageAction.isMessageSend()) {
            showSecretChannels();
        } else if (pageAction.isChat()) {
            // A position of 0 or less counts as unknown. If a message id is given, the cached
            // message supplies the position. For example, message 42 with position 0 and a cached
            // position of 7 opens the chat at position 7.
            long chatId = pageAction.getTargetId();
            long messageId = pageAction.getMessageId();
            int viewPosition = pageAction.getPosition();
            if (messageId> 0 && viewPosition <= 0) {
                MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
                if (messageData != null) {
                    viewPosition  = messageData.getPosition();
                }
            }
            // Only the five bundle codes listed set a filter. An absent or unknown code leaves the
            // filter empty, and the chat opens at the message instead.
            String filter = "";
            if (pageAction.hasTargetBundle()) {
                String targetBundle = pageAction.getTargetBundle();
                switch (targetBundle) {
                    case "tcf":
                        filter="trending";
                    break;
                    case "fcf":
                        filter="featured";
                    break;
                    case "mpcf":
                        filter="my_posts";
                    break;
                    case "scf":
                        filter="spotlights";
                        break;
                    case "gucf":
                        filter="by_guest_user";
                        break;
                }
            }

            // The filtered open carries only the chat id and the filter; the message id and
            // position are not used on this path.
            if (!TextUtils.isEmpty(filter))
                openChatWithFilter(chatId, filter);
            else
            openChatActivity(chatId, messageId, "active", true, false, viewPosition, false);
        } else if (pageAction.isMessageFullScreen()) {
            long chatId = pageAction.getTargetId();
            long messageId = pageAction.getMessageId();
            int viewPosition = pageAction.getPosition();
            // A cache miss is handled like an active message and opens the full-screen detail.
            // Only a cached inactive message opens the chat, with the delete-message popup flag
            // set.
            MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
            if (messageData != null) {
                if (messageData.isActive()) {
                    openMessageDetail(chatId, messageId, 0, AppGlobals.viewTypeFullScreen, true);
                } else {
                    openChatActivity(chatId, messageId, "active", true, true, viewPosition, false);
                }
            } else {
                openMessageDetail(chatId, messageId, 0, AppGlobals.viewTypeFullScreen, true);
            }
        } else if (pageAction.isMessageMinimized()) {
            long chatId = pageAction.getTargetId();
            long messageId = pageAction.getMessageId();
            int viewPosition = pageAction.getPosition();
            // Same rules as the full-screen branch, except that the detail screen gets the reward
            // position and the minimized view type.
            MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
            if (messageData != null) {
                if (messageData.isActive()) {
                    openMessageDetail(chatId, messageId, pageAction.getRewardPosition(), AppGlobals.viewTypeMinimized, true);
                } else {
                    openChatActivity(chatId, messageId, "active", true, true, viewPosition, false);
                }
            } else {
                openMessageDetail(chatId, messageId, pageAction.getRewardPosition(), AppGlobals.viewTypeMinimized, true);
            }
        } else if (pageAction.isSpotlightFullScreen()) {
            long chatId = pageAction.getTargetId();
            long messageId = pageAction.getMessageId();
            int viewPosition = pageAction.getPosition();
            boolean inactive = false;
            boolean isLive = false;
            boolean isExpired = false;
            MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
            // A spotlight is live when its message is active, or not cached, and the session
            // expiry is non-zero and not yet past. An expiry of 0 or a past time counts as
            // expired. A cached inactive message goes to the chat instead.
            Long expiresAt = pageAction.getSessionExpiry();
            if (messageData != null) {
                if (messageData.isActive()) {
                    if (expiresAt != 0 && !DateUtils.isInPast(expiresAt)) {
                        isLive = true;
                    } else {
                        isExpired = true;
                    }
                } else {
                    inactive = true;
                }
            } else {
                if (expiresAt != 0 && !DateUtils.isInPast(expiresAt)) {
                    isLive = true;
                } else {
                    isExpired = true;
                }
            }
            // The branches above set exactly one of the three flags, so exactly one screen opens.
            if (isLive) {
                openSpotlightView(chatId, messageId, AppGlobals.viewTypeFullScreen, true);
            } else if (isExpired) {
                openExpiredSpotlightView(chatId, messageId, 0, AppGlobals.viewTypeFullScreen, true);
            } else if (inactive){
                openChatActivity(chatId, messageId, "active", true, true, viewPosition, false);
            }
        } else if (pageAction.isSpotlightMinimized()) {
            long chatId = pageAction.getTargetId();
            long messageId = pageAction.getMessageId();
            int viewPosition = pageAction.getPosition();
            boolean inactive = false;
            boolean isLive = false;
            boolean isExpired = false;
            MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
            // Same live, expired and inactive rules as the full-screen spotlight branch. Here the
            // minimized view type is used, and the expired view also receives the reward position.
            Long expiresAt = pageAction.getSessionExpiry();
            if (messageData != null) {
                if (messageData.isActive()) {
                    if (expiresAt != 0 && !DateUtils.isInPast(expiresAt)) {
                        isLive = true;
                    } else {
                        isExpired = true;
                    }
                } else {
                    inactive = true;
                }
            } else {
                if (expiresAt != 0 && !DateUtils.isInPast(expiresAt)) {
                    isLive = true;
                } else {
                    isExpired = true;
                }
            }
            if (isLive) {
                openSpotlightView(chatId, messageId, AppGlobals.viewTypeMinimized, true);
            } else if (isExpired) {
                openExpiredSpotlightView(chatId, messageId, pageAction.getRewardPosition(), AppGlobals.viewTypeMinimized, true);
            } else if (inactive){
                openChatActivity(chatId, messageId, "active", true, true, viewPosition, false);
            }
        } else if (pageAction.isAnswerChange()) {
            openHostInbox(pageAction.getTargetId(), "co_host_requests", pageAction.getRequestId());
        } else if (pageAction.isAnswerInvite()) {
            openHostInbox(pageAction.getTargetId(), "participation_requests", pageAction.getRequestId());
        } else if (pageAction.isPhoto()) {
            // The first matching target wins: the target checked first gives profile tab 2, the
            // next gives 1, and anything else gives 0.
            int position = (pageAction.isCtTargetAlt()) ? 2
                    : (pageAction.isHtTarget()) ? 1
                    : 0;
            openUserProfileAtTab(pageAction.getRequestId(), position);
        } else if (pageAction.isCreateInvite()) {
            int position = (pageAction.isSTarget()) ? 2
                    : (pageAction.isFrTarget()) ? 1
                    : 0;
            // This fragment push runs when called from onPostResume, because onResume has already
            // cleared isPaused by then. While paused it is ignored.
            onAddPeopleClicked(0, position);
        } else if (pageAction.isCommentCreate()) {
            openChannelCreation();
        } else if (pageAction.isBrowser()) {
            onLinkTracked(pageAction.getUrl(), "", "");
        } else if (pageAction.isEditPhoto()) {
            openEditProfile(pageAction.getRequestId());
        } else if (pageAction.isViewPhoto()) {
            openVpProfile(pageAction.getRequestId());
        } else if (pageAction.isTagPage()) {
            int tagId = pageAction.getTagIndex();
            String tagName = pageAction.getTagName();
            Tag tag = new Tag();
            tag.setId(tagId);
            tag.setName(tagName);
            // This branch runs only when isTagPage is true, so the chain resolves to 0, 1 or 2,
            // with 2 when neither tag target matches.
            int position = (pageAction.isUserTagTarget()) ? 0
                    : (pageAction.isCreatorTagTarget()) ?1
                    : (pageAction.isTagPage()) ? 2 : 0;
            onTagSelected(tag , position);
        } else if (pageAction.isSharePanel()) {
            String query = pageAction.getQuery();
            // Resolves to 1, 2 or 3 for the first matching target, and to 0 otherwise.
            int position = pageAction.isUserTagTarget() ? 1
                    : pageAction.isCreatorTagTarget() ? 2
                    : pageAction.isTagPage() ? 3
                    : pageAction.isAtTarget() ? 0 : 0;
            onSearchClicked(query, position);
        }  else if (pageAction.isAnswerAma()) {
            openHostInbox(pageAction.getTargetId(), "ama_post_requests", pageAction.getMessageId());
        } else if (pageAction.isSettingsUs()) {
            // Each settings branch opens the class named by the page action. Apart from the plain
            // one, each adds a single landing flag; the phone and email branches also pass the
            // value to prefill.
            Intent intent = new Intent (BaseNavigationActivity.this, pageAction.getTargetClass());
            startActivity(intent);
        } else if (pageAction.isSettingsEs()) {
            Intent intent = new Intent (BaseNavigationActivity.this, pageAction.getTargetClass());
            intent.putExtra("email_landing", true);
            startActivity(intent);
        } else if (pageAction.isSettingsSs()) {
            Intent intent = new Intent (BaseNavigationActivity.this, pageAction.getTargetClass());
            intent.putExtra("sms_landing", true);
            startActivity(intent);
        } else if (pageAction.isSettingsNs()) {
            Intent intent = new Intent (BaseNavigationActivity.this, pageAction.getTargetClass());
            intent.putExtra("notification_landing", true);
            startActivity(intent);
        } else if (pageAction.isSettingsSm()) {
            Intent intent = new Intent (BaseNavigationActivity.this, pageAction.getTargetClass());
            intent.putExtra("secret_message_landing", true);
            startActivity(intent);
        } else if (pageAction.isSettingsAp()) {
            Intent intent = new Intent (BaseNavigationActivity.this, pageAction.getTargetClass());
            intent.putExtra("add_phone", true);
            intent.putExtra("phone_no", pageAction.getPhone());
            intent.putExtra("dialing_code", pageAction.getDialingCode());
            startActivity(intent);
        } else if (pageAction.isSettingsAe()) {
            Intent intent = new Intent (BaseNavigationActivity.this, pageAction.getTargetClass());
            intent.putExtra("add_email", true);
            intent.putExtra("email", pageAction.getEmail());
            startActivity(intent);
        } else if (pageAction.isMessageRl()) {
            // Opens the reactors screen with chat id 0, passing the action's credits as the
            // current reaction.
            onCommentPosted(0 , pageAction.getMessageId(), pageAction.getCredits());
        } else if (pageAction.isMediaContent()) {
            PageAction.ShareInfo shareInfo = pageAction.getShareInfo();
            // With no share info, this branch shows nothing.
            if (shareInfo != null) {
                CommonUtils.showMediaContent(BaseNavigationActivity.this, shareInfo.getTitle(), shareInfo.getSubtitle(), shareInfo.getBody());
            }
        } else{
            // Any action that none of the predicates above matches opens the main screen on the
            // feed tab.
            startActivity(createMainIntent(AppGlobals.feedTab));
        }
    }

    @Override
    public void onInt(int userId) {
        // Opens the user's profile on its first tab.
        openUserProfileAtTab(userId, 0);
    }

    public void openUserProfileAtTab(int userId, int tabPos) {
        Intent intent = new Intent();
        intent.setClass(BaseNavigationActivity.this, UserProfileActivity.class);
        intent.putExtra("user_id", userId);
        intent.putExtra("landing_tab_pos", tabPos);
        startActivity(intent);
    }


    @Override
    public void onItemHidden(long chatId) {
        // Opens the chat without the slide animation, at no particular message. onPostResume also
        // uses this to open a newly created channel.
        openChatActivity(chatId, 0, "active", false, false, 0, false);
    }

    /**
     * The slide animation is used only when animate is true.
     */
    private void openChatActivity(long chatId, long messageId, String status, boolean animate, boolean showDeleteMsgPopup, int viewPosition, boolean isCreator) {
        Intent intent = new Intent();
        intent.setClass(BaseNavigationActivity.this, ChatActivity.class);
        intent.putExtra("conversation_id", chatId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("status", status);
        intent.putExtra("show_delete_msg_popup", showDeleteMsgPopup);
        intent.putExtra("position", viewPosition);
        intent.putExtra("is_creator", isCreator);
        startActivity(intent);
        if (animate) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Unlike openChatActivity, no message id, position or transition animation is set here.
     */
    private void openChatWithFilter(long chatId, String filter) {
        Intent intent = new Intent();
        intent.setClass(BaseNavigationActivity.this, ChatActivity.class);
        intent.putExtra("conversation_id", chatId);
        intent.putExtra("show_delete_msg_popup", false);
        intent.putExtra("filter", filter);
        startActivity(intent);
    }

    /**
     * Callers pass a request id as landingEntityId for co-host and participation requests, and a
     * message id for AMA requests.
     */
    public void openHostInbox(long chatId, String subtab, long landingEntityId) {
        Intent hostInboxIntent = new Intent(BaseNavigationActivity.this, HostInboxActivity.class);
        hostInboxIntent.putExtra("chat_id", chatId);
        hostInboxIntent.putExtra("landing_tab", subtab);
        hostInboxIntent.putExtra("landing_entity_id", landingEntityId);
        startActivity(hostInboxIntent);
    }

    public void openMessageDetail(long chatId, long messageId, int position, int mode, boolean openChat) {
        Intent intent = new Intent();
        intent.setClass(BaseNavigationActivity.this, MessageDetailActivity.class);
        intent.putExtra("conversation_id", chatId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("position", position);
        intent.putExtra("view_type", mode);
        intent.putExtra("open_chat", openChat);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Always opens the detail screen in read-only video mode, with the slide transition.
     */
    public void onMediaStateChanged(long conversationId, long messageId, int position, boolean openChat) {
        Intent intent = new Intent();
        intent.setClass(BaseNavigationActivity.this, MessageDetailActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("position", position);
        intent.putExtra("view_type", MessageDetailsFragment.MODE_VIDEO);
        intent.putExtra("read_only", true);
        intent.putExtra("open_chat", openChat);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onStartChatClicked() {
        showSecretChannels();
    }

    /**
     * The overlay is not guarded by isPaused and does not update currentFragmentTag. Its
     * back-stack entry is named after its own class.
     */
    public void showOverlayFragment() {
        OverlayFragment fragment = OverlayFragment.newInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.no_animation, R.anim.no_animation,
                R.anim.slide_out_bottom);
        fragmentTransaction.replace(R.id.home_layout, fragment, OverlayFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(OverlayFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }

    @Override
    public void openNotifications() {
        Intent intent = new Intent(BaseNavigationActivity.this, NotificationActivity.class);
        // REORDER_TO_FRONT brings an existing NotificationActivity to the front instead of
        // creating another one. The extra 3 highlights the notification tab.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("clicked_icon", 3);
        startActivity(intent);
    }

    public void openSpotlightCreation() {
        Intent intent = new Intent(BaseNavigationActivity.this, SpotlightCreationActivity.class);
        intent.putExtra("source","feed");
        // Request code 3 is matched in onPostResume, where a RESULT_OK sends the pending message
        // and opens its chat.
        startActivityForResult(intent, 3);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void openLocation(boolean showFragment) {
        if (!isPaused) {
            // The location fragment slides in from the bottom and back out to the bottom in both
            // directions, including back-stack pops.
            Fragment fragment = LocationFragment.newInstanceForSource("visual_feed", showFragment);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom, R.anim.slide_in_bottom,
                    R.anim.slide_out_bottom);
            fragmentTransaction.replace(R.id.home_layout, fragment, "Get Location");
            fragmentTransaction.addToBackStack(currentFragmentTag);
            currentFragmentTag = "Get Location";
            fragmentTransaction.commit();
            setStatusBarBlue();
        }
    }

    @Override
    public void onProfileRequested(String source, long userId, ArrayList<Tag> selectedTags) {
        if (!isPaused) {
            // Follows the same push pattern as onAddPeopleClicked, but does not look for an
            // existing fragment and does not recolour the status bar.
            Fragment fragment = AddTagsFragment.newInstance(source, userId, selectedTags);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            fragmentTransaction.replace(R.id.home_layout, fragment, "Add Tags");
            fragmentTransaction.addToBackStack(currentFragmentTag);
            currentFragmentTag = "Add Tags";
            fragmentTransaction.commit();
        }
    }

    public void openSpotlightView(long conversationId, long messageId, int mode, boolean openChat) {
        Intent intent = new Intent();
        intent.setClass(BaseNavigationActivity.this, SpotlightViewActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("view_type", mode);
        // SpotlightViewActivity is told the spotlight is live. openExpiredSpotlightView below
        // differs only by setting this flag to true and adding a position.
        intent.putExtra("is_expired", false);
        intent.putExtra("open_chat", openChat);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openExpiredSpotlightView(long conversationId, long messageId, int position, int mode, boolean openChat) {
        Intent intent = new Intent();
        intent.setClass(BaseNavigationActivity.this, SpotlightViewActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("view_type", mode);
        intent.putExtra("position", position);
        intent.putExtra("is_expired", true);
        intent.putExtra("open_chat", openChat);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void onCommentPosted(long chatId, long messageId, String currentReaction) {
        Intent contributors = new Intent();
        contributors.setClass(BaseNavigationActivity.this, MessageReactorsActivity.class);
        contributors.putExtra("conversation_id", chatId);
        contributors.putExtra("message_id", messageId);
        contributors.putExtra("current_reaction", currentReaction);
        startActivity(contributors);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openEditProfile(int userId) {
        Intent profileIntent = new Intent();
        profileIntent.setClass(BaseNavigationActivity.this, UserProfileActivity.class);
        profileIntent.putExtra("user_id", userId);
        profileIntent.putExtra("edit_profile", true);
        startActivity(profileIntent);
    }

    public void openVpProfile(int userId) {
        Intent profileIntent = new Intent();
        profileIntent.setClass(BaseNavigationActivity.this, UserProfileActivity.class);
        profileIntent.putExtra("user_id", userId);
        profileIntent.putExtra("vp", true);
        startActivity(profileIntent);
    }

    public void setStatusBarBlue() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists from Lollipop on, so older versions are skipped. The
            // Handler is created on the calling thread, which is the UI thread for the fragment
            // pushes that call this, and the change is applied 200 ms later.
            new Handler().postDelayed(new Runnable() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void run() {

                    // The translucent flag has to be cleared and the draws-system-bar-backgrounds
                    // flag set before the colour given to setStatusBarColor shows.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    getWindow().setStatusBarColor(ResourceHelper.getColorValue(R.color.pepo_status_bar_blue));
                }
            },200);
        }
    }

    @Override
    public void openSecretChat(long conversationId, String conversationKind, String creatorName, long messageId, int position, String status, String source, boolean showVideoAutoPlay, boolean hasSpotlight, boolean landOnSpotlight, BasicConversationData.SpotlightInfo spotlightInfo, int index) {
        Intent intent = new Intent();
        intent.setClass(BaseNavigationActivity.this, ChatActivity.class);
        intent.putExtra("conversation_id", conversationId);
        intent.putExtra("message_id", messageId);
        intent.putExtra("position", position);
        intent.putExtra("has_spotlight", hasSpotlight);
        intent.putExtra("land_on_spotlight", landOnSpotlight);
        // The last-spotlight extra is added only when spotlight info is provided.
        if(spotlightInfo != null) {
            intent.putExtra("last_created_spotlight", spotlightInfo.getMessageId());
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onSearchClicked() {
        // Opens search with no query, on position 0.
        onSearchClicked(null, 0);
    }

    public void showSecretChannels() {
        if (!isPaused) {
            // Same reuse-or-push pattern as onAddPeopleClicked, using the "secret_my_chats" tag.
            Fragment fragment = fragmentManager.findFragmentByTag("secret_my_chats");

            if (fragment != null) {
                popToFragment("secret_my_chats");
            } else {
                fragment = SecretChannelsFragment.newInstance("secret_my_chats");
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
                fragmentTransaction.replace(R.id.home_layout, fragment, "secret_my_chats");
                fragmentTransaction.addToBackStack(currentFragmentTag);
                currentFragmentTag = "secret_my_chats";
                fragmentTransaction.commit();
                setStatusBarBlue();
            }
        }
    }

    @Override
    public void onVerifyDismissed() {
        onBackPressed();
    }


    public void onLinkTracked(String url, String title, String urlText) {
        // Links open in a custom tab through CommonUtils. Browser page actions pass an empty title
        // and empty link text.
        CommonUtils.openInCustomTab(BaseNavigationActivity.this, url, title, urlText);
    }

    /**
     * Open tag on click
     */
    @Override
    public void onTagSelected(Tag tag, int position) {
        // A null tag is ignored.
        if (null != tag) {
            Intent intent = new Intent(BaseNavigationActivity.this, TagPageActivity.class);
            intent.putExtra("tag_name", tag.getName());
            intent.putExtra("tag_id", tag.getId());
            intent.putExtra("position", position);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Open search on click
     */
    @Override
    public void onSearchClicked(String q, int position) {
        Intent intent = new Intent();
        intent.setClass(BaseNavigationActivity.this, SearchActivity.class);
        intent.putExtra("q", q);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    /**
     * A negative position omits the landing tab extra. The extra 1 highlights the channel-list tab
     * in the started screen.
     */
    private Intent createChannelListIntent(int position) {
        Intent intent = new Intent(BaseNavigationActivity.this, ChannelListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("clicked_icon", 1);
        if(position >= 0) {
            intent.putExtra("landing_tab_pos", position);
        }
        return intent;
    }

    private Intent createMainIntent(int position) {
        Intent intent = new Intent(BaseNavigationActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("clicked_icon", 0);
        // Unlike createChannelListIntent, the landing tab extra is always set here.
        intent.putExtra("landing_tab_pos", position);
        return intent;
    }


    private Intent createNotificationIntent() {
        Intent intent = new Intent(BaseNavigationActivity.this, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("clicked_icon", 3);
        return intent;
    }

    private void openMyProfile() {
        Intent profileIntent = new Intent();
        profileIntent.setClass(BaseNavigationActivity.this, MyUserProfileActivity.class);
        // AppGlobals.currentUser must already be set, otherwise this throws NullPointerException.
        profileIntent.putExtra("user_id", AppGlobals.currentUser.getUserId());
        profileIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        profileIntent.putExtra("clicked_icon", 4);
        startActivity(profileIntent);
    }

    @Override
    public void onActivityResult(final int code, int resultCode, Intent data) {
        // Only recorded here. onActivityResult runs before onResume, while isPaused is still true,
        // so the result is acted on in onPostResume instead.
        super.onActivityResult(code, resultCode, data);
        resultReceived = true;
        requestCode = code;
        this.resultCode = resultCode;
        resultData = data;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(getClass().getName(),"Calling with intent from onNewIntent");
        // The new intent is parsed before it replaces the current one, and then it gets the same
        // notifications hand-off as in onCreate, but right away.
        handleIncomingIntent(intent);
        setIntent(intent);
        // Let the notifications library handle the new intent, then drop it.
        com.facebook.notifications.NotificationsManager.presentCardFromNotification(this);
        setIntent(null);
    }

    private void handleIncomingIntent(Intent intent) {
        // Intents flagged with history_load are skipped completely.
        if (intent != null && !intent.getBooleanExtra("history_load", false)) {
            // A share intent needs extras and the share_intent flag; it is parked for onPostResume
            // rather than opened here.
            if (intent.getExtras() != null && intent.getBooleanExtra("share_intent", false)){
                if (pendingShareIntent == null) {
                    pendingShareIntent = intent;
                }
            } else {
                try {
                    // Bolts returns the target URL of an inbound App Links intent, and null for
                    // any other intent.
                    Uri deepLinkIntent = bolts.AppLinks.getTargetUrlFromInboundIntent(this, intent);
                    Uri dataIntent = intent.getData();

                    // Sources are checked in order: App Links target, then the deferred share URI,
                    // then a hierarchical data URI, then the "data" extra. The deferred URI is
                    // cleared once read, so it is used only once.
                    if (deepLinkIntent != null || AppGlobals.shareUri != null) {
                        String deepLinkUrl = null;
                        if (deepLinkIntent != null) {
                            deepLinkUrl = deepLinkIntent.toString();
                        } else if (AppGlobals.shareUri != null) {
                            deepLinkUrl = AppGlobals.shareUri.toString();
                            Log.e(getClass().getName(),"DefferedLink::"+deepLinkUrl);
                            AppGlobals.shareUri = null;
                        }
                        // An empty URL, or the text "null" in any case, is treated as no link, and
                        // the "data" extra is used instead.
                        if (!TextUtils.isEmpty(deepLinkUrl) && !deepLinkUrl.equalsIgnoreCase("null")) {
                            // Cleared before the lookup so that onSuccess dispatches the go_to it
                            // returns.
                            deepLinkHandled = false;
                            GotoLink gotoLink = new GotoLink(deepLinkUrl);
                            gotoLink.setListener(this);
                            // The outcome arrives through the GotoCallback methods onSuccess and
                            // onError.
                            gotoLink.resolve();
                        } else {
                            Bundle data = intent.getExtras();
                            if (data != null) {
                                if (data.getString("data") != null) {
                                    deepLinkHandled = false;
                                    pendingGoToData = new JSONObject(data.getString("data"));
                                }
                            }
                        }
                    } else if(dataIntent != null && dataIntent.isHierarchical() && !TextUtils.isEmpty(intent.getDataString())) {
                        // Deep link carried in the intent data
                        deepLinkHandled = false;
                        String deepLinkUrl = intent.getDataString();
                        GotoLink gotoLink = new GotoLink(deepLinkUrl);
                        gotoLink.setListener(this);
                        gotoLink.resolve();
                    } else {
                        Bundle data = intent.getExtras();
                        if (data != null) {
                            if (data.getString("data") != null) {
                                deepLinkHandled = false;
                                pendingGoToData = new JSONObject(data.getString("data"));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        Log.d(getClass().getName(),"On Post Resume");
        // Only one kind of pending work runs in each pass. When a share intent is opened, any
        // pending go_to data is left for a later resume.
        if (pendingShareIntent != null) {
            openShareActivity();
            pendingShareIntent = null;
        } else if (resultReceived) {
            // A result with no data is switched on code 0, which matches no case, so the cases
            // below can read resultData safely.
            if (null == resultData) {
                requestCode = 0;
            }
            switch (requestCode) {
                case 3:
                    if (resultCode == Activity.RESULT_OK) {
                        // The temporary id tells the pending-message model to send the queued
                        // message. It is removed afterwards so the chat intent built from this
                        // result does not carry it.
                        Long tempMessageId = resultData.getLongExtra("temp_message_id", 0);
                        if (tempMessageId != 0) {
                            PendingMessageEntityModel.getInstance().sendMessage(tempMessageId);
                            resultData.removeExtra("temp_message_id");
                        }
                        openChatFromIntent(resultData);
                    }
                    break;
                case 219:
                    if (resultCode == Activity.RESULT_OK) {
                        // Channel creation (request 219) opens the new conversation named by the
                        // result's conversation_id, or 0 if the extra is missing.
                        onItemHidden(resultData.getLongExtra("conversation_id", 0));
                    }
                    break;
            }
        }  else if (!deepLinkHandled && pendingGoToData != null) {
            onTrackingEvent(pendingGoToData);
            pendingGoToData = null;
            deepLinkHandled = true;
        }
        // Shows an error saved by a failed lookup, whichever branch ran above.
        showPendingDisplayError();
        // Resetting every result field means each result is acted on in one pass at most.
        resultReceived = false;
        resultData=null;
        resultCode=0;
        requestCode=0;
    }

    private void openChatFromIntent(Intent intent) {
        // Clearing the flags drops the ones the result intent carried, then the intent is reused
        // as the chat launch. Its chat_id becomes conversation_id, with 0 if the extra is missing.
        intent.setFlags(0);
        intent.setClass(BaseNavigationActivity.this, ChatActivity.class);
        intent.putExtra("conversation_id", intent.getLongExtra("chat_id", 0));
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    public void openChannelCreation() {
        // While paused, the request is dropped rather than queued.
        if (!isPaused) {
            Intent i = new Intent();
            i.setClass(BaseNavigationActivity.this, ChannelCreationActivity.class);
            startActivityForResult(i, 219);
        }
    }

    @Override
    public void onBackPressed() {
        // Back presses while paused are ignored, which also covers the fragment callbacks routed
        // here.
        if (!isPaused) {
            super.onBackPressed();
        }
    }

    @Override
    public void onSuccess(JSONObject response) {
        // A null response changes nothing. A successful lookup clears any stored error, and its
        // go_to is dispatched right away unless the current link has already been handled; in that
        // case it stays pending without being dispatched again.
        if (response != null) {
            pendingDisplayData = null;
            pendingGoToData = response.optJSONObject("go_to");
            if (pendingGoToData != null && !deepLinkHandled) {
                onTrackingEvent(pendingGoToData);
                pendingGoToData = null;
                deepLinkHandled = true;
            }
        }
    }

    @Override
    public void onError(JSONObject error, JSONObject response) {
        // The response is processed first, so a go_to it carries is still followed. The error is
        // then shown right away, and since showing it clears it, onPostResume does not show it a
        // second time.
        onSuccess(response);
        pendingDisplayData = error;
        showPendingDisplayError();
    }

    public void onTrackingEvent(JSONObject goTo) {
        // The go_to JSON is wrapped in a PageAction and sent through the same dispatch used for
        // notification payloads.
        PageAction pageAction = new PageAction(goTo);
        handleNotificationAction(pageAction);
    }

    private void showPendingDisplayError() {
        if (pendingDisplayData != null) {
            // optString returns an empty string for missing keys. A heading without text shows
            // nothing. Text without a heading is shown under "Invalid Link".
            String displayText = pendingDisplayData.optString("display_text");
            String displayHeading = pendingDisplayData.optString("display_heading");
            pendingDisplayData = null;

            if (!TextUtils.isEmpty(displayText) && !TextUtils.isEmpty(displayHeading)) {
                DialogHelper.showActivityOkayDialog(this, displayHeading, displayText, "");
            } else if (!TextUtils.isEmpty(displayText)) {
                DialogHelper.showActivityOkayDialog(this, "Invalid Link", displayText, "");
            }
        }
    }

    private void openShareActivity() {
        // Copies the parked share intent and retargets it at ShareActivity. NO_HISTORY keeps the
        // share screen off the back stack once the user leaves it.
        Intent intent = new Intent(pendingShareIntent);
        intent.setClass(this, ShareActivity.class);
        intent.setFlags(intent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    public Fragment getHomeFragment() {
        // Returns the fragment currently in home_layout, or null if nothing has been placed there.
        return getSupportFragmentManager().findFragmentById(R.id.home_layout);
    }


    public void onRefreshStateChanged(final boolean refreshing) {
        // Shows the loading overlay and runs its animation while a refresh is in progress, and
        // hides and stops it otherwise.
        if (refreshing) {
            loadProgressLayout.setVisibility(View.VISIBLE);
            feedLoader.start();
        } else {
            loadProgressLayout.setVisibility(View.GONE);
            feedLoader.stop();
        }
    }

    @Override
    public void onBrowserBackRequested() {
        onBackPressed();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("PepoApp", "onLowMemory called for " + getClass().getSimpleName());
    }

    public void openChatForMessage(long messageId, long conversationId) {
        // Only messages found in the cache can be edited. The message's sub-kind name is passed as
        // the creation kind, and its positive id switches the editor to edit mode.
        MessageData messageData = CachedEntityGetter.getInstance().getMessageData(messageId);
        if (messageData != null) {
            openMessageCreation(messageData.getSubKindName(), messageId);
        }
    }

    /**
     * Called by onClick when the tapped home, stream, notification or profile tab is already
     * marked as clicked.
     */
    protected abstract void onCurrentTabReselected();
}
