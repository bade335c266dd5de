/*
 * Builds and drives a user profile screen: a collapsible header with cover, avatar, name, bio,
 * location, follow counts, social link icons and interest tags, above a tabbed pager whose pages
 * depend on the tab names the server returns. onActivityCreated binds whatever the cache already
 * holds and asks UserRequests for the profile tabs. onProfileTabsLoaded then re-reads the cache,
 * rebinds the header and fills the pager through ProfilePagerAdapter. Every click goes through one
 * onClick switch keyed by view id, and report, block and profile-update actions are confirmed
 * through one shared dialog whose payload string routes the confirmation in onInstall to a
 * PendingAction that sends the request. Two local broadcast receivers are registered once per
 * attachment and removed in onDetach, and the "reloading" argument set in onPause decides whether
 * a recreated view rebinds from cache or shows the loading overlay.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.MyUserProfileActivity;
import com.talronix.pepoandroid.PhotoViewer;
import com.talronix.pepoandroid.TagPageActivity;
import de.hdodenhof.circleimageview.CircleImageView;
import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.customview.EditTag.FlowLayout;
import com.talronix.pepoandroid.customview.toolcomponents.PepoPullToRefreshView;
import com.talronix.pepoandroid.customview.typeface.PepoBoldTextView;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.BaseChildPageFragment;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.ChildPageAdapter;
import com.talronix.pepoandroid.fragments.ViewPagerFragments.ViewPagerHolderFragment;
import com.talronix.pepoandroid.fragments.userfeed.UserFeedFragment;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.ResourceHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.UserRelationInfo;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.chat.ConversationApi;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.config.TagsConfig;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Tag.TagEntityModel;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.ApiError;
import com.talronix.pepoandroid.pojos.BasicConversationData;
import com.talronix.pepoandroid.pojos.ExpiringFlag;
import com.talronix.pepoandroid.pojos.FollowStatus;
import com.talronix.pepoandroid.pojos.SmAllowance;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.UserProfile;
import com.talronix.pepoandroid.pojos.UserStats;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.pojos.social.SocialLinks;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.ClientError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.toolbox.ImageLoader;
import com.talronix.production.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProfileFragmentNew#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProfileFragmentNew extends ViewPagerHolderFragment implements AppBarLayout.OnOffsetChangedListener,
        TabLayout.OnTabSelectedListener,
        View.OnClickListener, View.OnTouchListener,
        PepoPullToRefreshView.OnChildScrollUpCallback,
        PepoPullToRefreshView.OnRefreshListener, ViewFeedFragment.OnConversationOpenListener,
        UserRequests.FollowListener, UserRequests.ProfileTabsListener,
        UserRequests.SecretMessageListener, InstallDialogBuilder.InstallDialogListener {

    /**
     * Host callbacks, assigned in onAttach and nulled in onDetach; every navigation call checks it
     * for null because network responses and dialog confirmations can arrive after the fragment
     * has detached.
     */
    private ProfileInteractionListener listener;
    /**
     * Argument key written as true in onPause; onActivityCreated reads it to choose between
     * showing the loading overlay (first creation) and rebinding straight from cache (view
     * recreated after a pause).
     */
    private final String reloadingKey = "reloading";
    /**
     * These keys serve as dialog payloads, PendingAction names and report-button tags. Each is a
     * final String initialised with a literal, so it is a constant variable and can be used as a
     * case label in the switches of onClick, onInstall and PendingAction.perform.
     */
    private final String updateFaveStatusKey = "update_fave_status";
    private final String reportUserKey = "report_user";
    private final String profileErrorKey = "get_profile_error";
    private final String reportChatKey = "report_chat";
    private final String askProfileUpdateKey = "ask_profile_update";
    private final String blockUserKey = "block_user";
    private final String smNotAllowedKey = "sm_not_allowed";
    private PepoPullToRefreshView refreshLayout;
    private AppBarLayout appBarLayout;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private Toolbar toolbar;
    public ImageView coverPhoto;
    public CircleImageView profilePic;
    public TextView nameView, bioView;
    public ImageView verifiedIcon;
    public TextView followsYou, followersCount, followingCount;
    public LinearLayout followLayout,followingLayout, friendsLayout, sendSecretMessageLayout;
    private ProgressBar profilePicLoader;
    public TextView editProfileButton;
    public TextView handleView;
    private ImageView backButton;
    private ImageView moreOptionsButton;
    private ImageView fbIcon, twitterIcon, instagramIcon,snapchatIcon;
    private ImageView linkedinIcon, webpageIcon,mediumIcon;
    private View rootView;
    /**
     * Cached profile record for userId, re-read from CachedEntityGetter before each bind, so it
     * reflects whatever the latest tab load stored.
     */
    private UserProfile userProfileData;
    private SocialLinks userSocialLinks;
    private RelativeLayout profileDataLayout, profileFindMeLayout;
    /**
     * Id of the profile being shown, from the "user_Id" argument; compared with the signed-in
     * user's id throughout to switch between own-profile and other-profile behaviour.
     */
    private int userId;
    private Activity activity;
    private AnimationDrawable coverLoaderAnimation;
    public TextView locationView;
    private FrameLayout verifiedBadgeView;
    /**
     * Collapse state of the app bar, kept up to date by onOffsetChanged and read by canScrollUp to
     * gate pull-to-refresh; starts as EXPANDED.
     */
    private State appBarState;
    private WrapContentLinearLayoutManager layoutManager;
    private FrameLayout moreOptionsFrame;
    private Button copyButton, deleteButton, reportButton, resendButton, blockButton;
    /**
     * True while the more-options overlay is shown through showView; handleBackPress uses it to
     * let the first back press close the overlay instead of the screen.
     */
    private boolean moreOptionsShown;

    /**
     * One dialog reused for report, block, profile-update requests and error messages; each caller
     * overwrites heading, text and payload before show, and the payload comes back through
     * onInstall or onBottomClick.
     */
    private InstallDialogBuilder reportDialog;
    private RelativeLayout tagsParentLayout;
    private ImageView addTagsIcon;
    private TextView addTagDescription;
    private FlowLayout tagsFlowLayout;
    private boolean hasSocialLinks;
    /**
     * Relation string from the tabs response; updateRequestButton only reacts to "request" and
     * "requested", and a successful update request sets it to "requested".
     */
    private String profileRelation;
    private TextView askForProfileUpdateView;
    private View.OnClickListener askProfileClickListener;
    /**
     * Created by createAdapter and handed to the base class; showContent and resetTabs use this
     * reference directly.
     */
    private ProfilePagerAdapter pagerAdapter;
    /**
     * Tab type names from the server, passed by reference to the adapter in showContent; an empty
     * list keeps the pager hidden and the header pinned.
     */
    private List<String> tabNames;
    private RelativeLayout viewPagerHolder;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Follow state and counts for this profile; built in onProfileTabsLoaded or lazily in
     * bindProfileData, then mutated by the follow callbacks.
     */
    private UserRelationInfo relationInfo;
    private UserData currentUser;
    /**
     * Created in onActivityCreated only while connectionReceiver is null and unregistered and
     * nulled in onDetach, so each attachment registers exactly one pair.
     */
    private BroadcastReceiver connectionReceiver, tagsUpdateReceiver;
    private ImageView coverLoadProgress;
    private FrameLayout loadProgressView;
    private ImageView fetchingChatsLoader;
    private AnimationDrawable fetchingChatsAnimation;
    private TextView addTagsTextView, titleView;
    Typeface regularTypeface;
    private UserData userData;
    private String location;
    private Typeface regularFont;
    private Typeface semiboldFont;
    private UserRequests userRequests;
    private HashMap<Integer, WeakReference<BaseChildPageFragment>> fragmentCache;


    /**
     * Hands the base class the adapter that createAdapter built; it is null until then.
     */
    @Override
    protected ChildPageAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Tab to open, from the "landing_tab_pos" argument and then updated by onTabSelected, so
     * returning to the screen reopens the last tab the user picked.
     */
    private int landingTabPos;

    /**
     * Resolved once when the field is initialised, from the application object rather than the
     * host activity, so it is usable before onAttach.
     */
    private Resources resources = AppGlobals.application.getResources();

    @Override
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Reuses the more-options overlay as a chat menu. The report button tag switches onClick to
     * the chat-report dialog, block is hidden, and the conversation id is boxed into a Long as the
     * frame's tag so onInstall and PendingAction.perform can read it back with a long cast.
     */
    @Override
    public void onConversationChosen(long conversationId) {
        reportButton.setTag(reportChatKey);
        blockButton.setVisibility(View.GONE);
        moreOptionsFrame.setTag(conversationId);
        moreOptionsFrame.setVisibility(View.VISIBLE);
    }

    /**
     * Fragments are recreated through this no-argument constructor, so it only sets defaults and
     * loads fonts; userId and the landing tab come from arguments in onCreate. regularTypeface and
     * regularFont load the same font file through two application references.
     */
    public ProfileFragmentNew() {
        regularTypeface = TypefaceLoader.getTypeface(AppGlobals.application, "fonts/SourceSansPro-Regular.ttf");
        regularFont = TypefaceLoader.getTypeface(MyApplication.getInstance(), "fonts/SourceSansPro-Regular.ttf");
        semiboldFont = TypefaceLoader.getTypeface(MyApplication.getInstance(), "fonts/SourceSansPro-Semibold.ttf");
        userRequests=new UserRequests();
        location="";
        appBarState = State.EXPANDED;
        tabNames = new ArrayList<>();
        landingTabPos = 0;
        fragmentCache = new HashMap<>();
    }

    /**
     * Once the base class reports the adapter is ready, the tab strip is switched to scrollable
     * mode through the overridable configureTabLayout.
     */
    @Override
    public void onAdapterReady() {
        super.onAdapterReady();
        configureTabLayout(tabLayout);
    }

    protected void configureTabLayout(TabLayout tabLayout) {
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ProfileFragmentNew.
     */
    public static ProfileFragmentNew newInstance(int userId, int tabPosition) {
        ProfileFragmentNew fragment = new ProfileFragmentNew();
        Bundle args = new Bundle();
        args.putInt("user_Id", userId);
        args.putInt("landing_tab_pos", tabPosition);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only EXPANDED is distinguished in canScrollUp; COLLAPSED and IDLE both count as scrolled.
     */
    public enum State {
        COLLAPSED,
        EXPANDED,
        IDLE
    }

    /**
     * Arguments are read before super.onCreate so userId and landingTabPos are already set when
     * the base class's own onCreate runs; createAdapter passes userId into the adapter, which
     * keeps it as a final field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getArguments() != null) {
            userId = getArguments().getInt("user_Id");
            landingTabPos = getArguments().getInt("landing_tab_pos");
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Looks up and styles every header view, wires the pull-to-refresh and app bar callbacks, and
     * attaches click and touch listeners. Listeners on the profile fields and social icons are
     * attached later by setClickListeners in onResume and by bindProfileData.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_profile_fragment_new, container, false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabLayout);
        tabLayout.setSelectedTabIndicatorColor(ResourceHelper.getColorValue(R.color.pepo_feed_app_bar_text));
        tabLayout.setTabTextColors(ResourceHelper.getColorValue(R.color.charcoal_grey),ResourceHelper.getColorValue(R.color.pepo_feed_app_bar_text));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        tabLayout.addOnTabSelectedListener(this);
        viewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        viewPagerHolder = (RelativeLayout)rootView.findViewById(R.id.view_pager_holder);
        // The pager stays invisible until showContent runs with a non-empty tab list, so no empty
        // pager is shown while the tabs load.
        viewPagerHolder.setVisibility(View.INVISIBLE);
        // Links tab selection with the pager so the tab titles follow
        // ProfilePagerAdapter.getPageTitle whenever the adapter changes.
        tabLayout.setupWithViewPager(viewPager);

        collapsingToolbar = (CollapsingToolbarLayout) rootView.findViewById(R.id.collapsing_toolbar);

        refreshLayout = (PepoPullToRefreshView) rootView.findViewById(R.id.swipeLayout);
        refreshLayout.setOnChildScrollUpCallback(this);
        refreshLayout.setOnRefreshListener(this);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(this);

        profileDataLayout = (RelativeLayout) rootView.findViewById(R.id.profile_data_included);
        coverPhoto = (ImageView) rootView.findViewById(R.id.cover_photo);
        profilePic = (CircleImageView) rootView.findViewById(R.id.profile_pic);
        profilePicLoader = (ProgressBar) rootView.findViewById(R.id.profile_pic_loader);
        verifiedIcon = (ImageView) rootView.findViewById(R.id.verified_icon);
        verifiedBadgeView = (FrameLayout) rootView.findViewById(R.id.verified_badge_view);
        followersCount = (TextView) rootView.findViewById(R.id.followers_count);
        followingCount = (TextView) rootView.findViewById(R.id.following_count);
        coverLoadProgress = (ImageView) rootView.findViewById(R.id.cover_load_progress);
        // The cast requires the layout to give this view an AnimationDrawable background; the same
        // holds for fetchingChatsLoader below, whose animation showLoading starts and stops.
        coverLoaderAnimation = (AnimationDrawable) coverLoadProgress.getBackground();
        nameView = (TextView) rootView.findViewById(R.id.name);
        bioView = (TextView) rootView.findViewById(R.id.bio);
        followsYou = (TextView) rootView.findViewById(R.id.follows_you);
        followLayout = (LinearLayout) rootView.findViewById(R.id.follow);
        followingLayout = (LinearLayout) rootView.findViewById(R.id.following);
        friendsLayout = (LinearLayout) rootView.findViewById(R.id.friends);
        editProfileButton = (TextView) rootView.findViewById(R.id.edit_profile);
        handleView = (TextView) rootView.findViewById(R.id.handle);
        locationView = (TextView) rootView.findViewById(R.id.location);
        backButton = (ImageView) rootView.findViewById(R.id.back);
        sendSecretMessageLayout = (LinearLayout) rootView.findViewById(R.id.send_secret_message);
        moreOptionsButton = (ImageView) rootView.findViewById(R.id.more_options);
        titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setVisibility(View.INVISIBLE);
        profileFindMeLayout = (RelativeLayout) rootView.findViewById(R.id.profile_find_me_included);
        fbIcon = (ImageView) profileFindMeLayout.findViewById(R.id.fb);
        twitterIcon = (ImageView) profileFindMeLayout.findViewById(R.id.twitter);
        instagramIcon = (ImageView) profileFindMeLayout.findViewById(R.id.instagram);
        linkedinIcon = (ImageView) profileFindMeLayout.findViewById(R.id.linkedin);
        webpageIcon = (ImageView) profileFindMeLayout.findViewById(R.id.webpage);
        mediumIcon = (ImageView) profileFindMeLayout.findViewById(R.id.medium);
        snapchatIcon = (ImageView) profileFindMeLayout.findViewById(R.id.snapchat);
        fetchingChatsLoader = (ImageView) rootView.findViewById(R.id.fetching_chats_loader);
        fetchingChatsAnimation = (AnimationDrawable) fetchingChatsLoader.getBackground();
        loadProgressView = (FrameLayout) rootView.findViewById(R.id.load_progress);

        moreOptionsFrame = (FrameLayout) rootView.findViewById(R.id.more_options_frameLayout);

        // The shared options layout also has copy, delete and resend buttons; only report and
        // block are used on this screen, so the other three are hidden.
        copyButton = (Button) moreOptionsFrame.findViewById(R.id.copy);
        copyButton.setVisibility(View.GONE);
        deleteButton = (Button) moreOptionsFrame.findViewById(R.id.delete);
        deleteButton.setVisibility(View.GONE);
        reportButton = (Button) moreOptionsFrame.findViewById(R.id.report);
        reportButton.setOnClickListener(this);
        blockButton = (Button)moreOptionsFrame.findViewById(R.id.block);
        blockButton.setOnClickListener(this);
        blockButton.setVisibility(View.VISIBLE);
        resendButton = (Button) moreOptionsFrame.findViewById(R.id.resend);
        resendButton.setVisibility(View.GONE);


        // Enlarges the hit area of the two small toolbar icons by the amount ToolbarHelper
        // interprets 100 as.
        ToolbarHelper.expandTouchArea(moreOptionsButton, 100);
        ToolbarHelper.expandTouchArea(backButton, 100);
        currentUser = AppGlobals.currentUser;

        tagsParentLayout = (RelativeLayout) rootView.findViewById(R.id.tags_parent_rl);
        addTagsIcon = (ImageView) rootView.findViewById(R.id.add_tags_iv);
        addTagDescription = (TextView) rootView.findViewById(R.id.add_tag_description);
        tagsFlowLayout = (FlowLayout) rootView.findViewById(R.id.tags_fl);

        askForProfileUpdateView = (TextView) rootView.findViewById(R.id.ask_for_profile_update);
        // Attached by updateRequestButton only while the relation is "request". It fills the
        // shared dialog with askProfileUpdateKey as payload; the full name is passed twice because
        // the format string takes it twice. reportDialog is created in onActivityCreated, before
        // any click can arrive.
        askProfileClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (userData != null) {
                    reportDialog.setHeading(resources.getString(R.string.askForProfile));
                    reportDialog.setText(String.format(Locale.US,resources.getString(R.string.ask_profile_text), userData.getFullName(), userData.getFullName()));
                    reportDialog.setPayload(askProfileUpdateKey);
                    reportDialog.setShowCancel(true);
                    reportDialog.show();
                }
            }
        };

        addTagsTextView = (TextView) rootView.findViewById(R.id.add_tags_tv);
        // The hint text embeds the tag limit from TagsConfig, the same limit showTags uses to cap
        // the chips and hide this hint.
        addTagsTextView.setText(String.format(Locale.US, AppGlobals.application.getString(R.string.add_tags), TagsConfig.getMaxTags()));
        addTagsTextView.setTypeface(regularTypeface, Typeface.ITALIC);
        // Touches on the root and on the options overlay go to onTouch; a touch anywhere on the
        // overlay hides it.
        rootView.setOnTouchListener(this);
        toolbar.setOnClickListener(this);
        followersCount.setOnClickListener(this);
        followingCount.setOnClickListener(this);
        backButton.setOnClickListener(this);
        followLayout.setOnClickListener(this);
        followingLayout.setOnClickListener(this);
        friendsLayout.setOnClickListener(this);
        editProfileButton.setOnClickListener(this);
        moreOptionsButton.setOnClickListener(this);
        addTagsIcon.setOnClickListener(this);
        tagsParentLayout.setOnClickListener(this);
        moreOptionsFrame.setOnTouchListener(this);
        titleView.setOnClickListener(this);
        return rootView;
    }

    /**
     * The host must implement ProfileInteractionListener; any other context throws at attach time,
     * so navigation never needs a type check later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileFragmentNew.ProfileInteractionListener) {
            listener = (ProfileFragmentNew.ProfileInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Adjusts the header buttons to the host and to whether this is the signed-in user's own
     * profile, binds cached data, starts the tab request, and registers the broadcast receivers
     * once per attachment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.activity = getActivity();
        // Inside the own-profile activity the back icon becomes an add-people button. setId
        // changes the id that onClick switches on, so taps reach the addPeopleComponent case
        // instead of back; it must run before the title is anchored END_OF that id.
        if (activity instanceof MyUserProfileActivity) {
            backButton.setImageDrawable(resources.getDrawable(R.drawable.add_people_icon_blue));
            backButton.setId(R.id.addPeopleComponent);

            RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(ResourceHelper.getDimensionValue(R.dimen.dp_40), ResourceHelper.getDimensionValue(R.dimen.dp_40));
            backButtonParams.setMarginStart(ResourceHelper.getDimensionValue(R.dimen.dp_6));
            backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
            backButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            backButton.setLayoutParams(backButtonParams);

            RelativeLayout.LayoutParams titleParams=(RelativeLayout.LayoutParams)titleView.getLayoutParams();
            titleParams.addRule(RelativeLayout.END_OF,R.id.addPeopleComponent);
            titleView.setLayoutParams(titleParams);

        } else {
            backButton.setImageDrawable(resources.getDrawable(R.drawable.back_arrow_blue));
        }
        // On one's own profile the options icon becomes settings, and its new id routes clicks to
        // openSettings; the title is anchored START_OF it so the name cannot run under the icon.
        if (userId == currentUser.getUserId()) {
            moreOptionsButton.setImageDrawable(resources.getDrawable(R.drawable.settings));
            moreOptionsButton.setId(R.id.settings);
            RelativeLayout.LayoutParams moreButtonParams = new RelativeLayout.LayoutParams(ResourceHelper.getDimensionValue(R.dimen.dp_40), ResourceHelper.getDimensionValue(R.dimen.dp_40));
            moreButtonParams.setMarginEnd(ResourceHelper.getDimensionValue(R.dimen.dp_5));
            moreButtonParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            moreButtonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            moreOptionsButton.setLayoutParams(moreButtonParams);

            RelativeLayout.LayoutParams titleParams=(RelativeLayout.LayoutParams)titleView.getLayoutParams();
            titleParams.addRule(RelativeLayout.START_OF, R.id.settings);
            titleView.setLayoutParams(titleParams);
        } else {
            moreOptionsButton.setImageDrawable(resources.getDrawable(R.drawable.dots_blue));
        }

        // With cached user data the compact title is filled in and the app bar collapsed while
        // loading; bindProfileData expands it again once the full profile is bound.
        userData = CachedEntityGetter.getInstance().getNullableUserData(userId);
        if (userData != null) {
            titleView.setText(userData.getFullName());
            appBarLayout.setExpanded(false);
        }
        // listener2 is this fragment, so confirm, cancel and bottom-link clicks come back to
        // onInstall, onCancel and onBottomClick with the payload set before show.
        reportDialog = new InstallDialogBuilder(resources.getString(R.string.report_user), resources.getString(R.string.report_user_text), activity);
        reportDialog.setListener2(this);

        layoutManager = new WrapContentLinearLayoutManager(getContext(), 10f);
        layoutManager.setAutoMeasureEnabled(true);

        // First creation leaves isReloading false and shows the loader. After a pause the flag is
        // true and, if a cached profile exists, the header is rebound without the overlay. The tab
        // request below runs in both cases.
        userProfileData = CachedEntityGetter.getInstance().getUserProfileData(String.valueOf(userId));
        boolean isReloading = getArguments().getBoolean(reloadingKey);

        if (!isReloading) {
            showLoading(true);

        } else if (userProfileData != null) {
            userSocialLinks = new SocialLinks(userProfileData.getExternalLinks());
            showTags(userProfileData.getTagIds());
            bindProfileData();
            updateSocialLinks();
        }

        // The listener is set before the request so the response reaches onProfileTabsLoaded,
        // onProfileTabsError or onProfileTabsFailure on this instance.
        userRequests.setProfileTabsListener(this);
        userRequests.loadProfileTabs(this.userId);

        // The receivers of an earlier view stay registered until onDetach and serve this one.
        if (connectionReceiver != null) {
            return;
        }
        // The "data" extra is parsed as JSON and passed on; a JSONException from parsing or from a
        // missing "state" field is printed and the broadcast is ignored.
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject message = new JSONObject(intent.getStringExtra("data"));
                    handleConnectionState(message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(connectionReceiver, new IntentFilter("connection_state"));

        // Rebuilds the tag chips from a "user_tags" array of numeric strings, for example
        // ["12","7"] becomes [12, 7]. A missing key or non-numeric entry throws, is printed, and
        // the chips stay as they were.
        tagsUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject data = new JSONObject(intent.getStringExtra("data"));
                    JSONArray userTagsJson = data.getJSONArray("user_tags");
                    List<Integer> userTags = new ArrayList<>();
                    for (int i = 0; i < userTagsJson.length(); i++) {
                        userTags.add(Integer.parseInt(userTagsJson.getString(i)));
                    }
                    showTags(userTags);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        LocalBroadcastManager.getInstance(getContext()).registerReceiver(tagsUpdateReceiver, new IntentFilter("user_tags_update"));

    }

    /**
     * Resolves tag ids to Tag objects and rebuilds the chip area. Unknown ids are dropped. On
     * one's own profile an edit chip leads and the add hint hides once the count reaches the
     * limit; on other profiles an empty list shows a placeholder chip. Ends by refreshing the
     * profile-update button, and any exception is printed and swallowed.
     */
    private void showTags(List<Integer> userTagsList) {
        try {
            List<Tag> userTags = new ArrayList<>();
            Tag tag;
            for (Integer tagId : userTagsList) {
                tag = MyApplication.getInstance().getTag2(tagId);
                if (tag != null) {
                    userTags.add(tag);
                }
            }
            // Clearing first lets the cache bind, the tab load and the tags broadcast all call
            // this without duplicating chips.
            tagsFlowLayout.removeAllViews();
            tagsParentLayout.setVisibility(View.VISIBLE);
            if (userTags.size() > 0) {
                if (userId == AppGlobals.currentUser.getUserId()) {

                    FlowLayout.LayoutParams linearLayoutParams = new FlowLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int margin = (int) resources.getDimension(R.dimen.dp_5);
                    linearLayoutParams.bottomMargin = margin;
                    linearLayoutParams.topMargin = margin;
                    linearLayoutParams.rightMargin = margin;
                    linearLayoutParams.leftMargin = margin;

                    // The edit chip gets id add_tag, which onClick handles together with the tag
                    // area and add icon by opening the tag editor.
                    TextView editTagTextView = new PepoBoldTextView(getActivity());
                    editTagTextView.setAllCaps(true);

                    editTagTextView.setPadding((int) resources.getDimension(R.dimen.dp_10), (int) resources.getDimension(R.dimen.dp_5), (int) resources.getDimension(R.dimen.dp_10), (int)AppGlobals.application.getResources().getDimension(R.dimen.dp_5));
                    editTagTextView.setBackground(resources.getDrawable(R.drawable.add_tag_bg));
                    editTagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    editTagTextView.setTextColor(resources.getColor(R.color.white));
                    editTagTextView.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.tag_icon_white), null, null, null);
                    editTagTextView.setCompoundDrawablePadding((int) resources.getDimension(R.dimen.dp_5));
                    editTagTextView.setId(R.id.add_tag);
                    editTagTextView.setText(resources.getString(R.string.edit_tag));
                    editTagTextView.setOnClickListener(this);
                    editTagTextView.setLayoutParams(linearLayoutParams);
                    tagsFlowLayout.addView(editTagTextView);

                    // For example, with a limit of 5 and 6 resolved tags the hint is hidden and
                    // the loop below adds only the first 5 chips; with 3 tags the hint stays
                    // visible.
                    if (userTags.size() >= TagsConfig.getMaxTags()) {
                        addTagsTextView.setVisibility(View.GONE);
                    } else {
                        addTagsTextView.setVisibility(View.VISIBLE);
                    }
                    addTagDescription.setVisibility(View.VISIBLE);
                }
                for (int index = 0; index < userTags.size() && index < TagsConfig.getMaxTags(); index++) {
                    tag = userTags.get(index);
                    // onClick's tag_tv case casts the view tag back to Tag to open the tag page,
                    // so each chip must carry its Tag here.
                    TextView tagTextView = CommonUtils.createTagView(tag.getName(), false);
                    tagTextView.setTag(tag);
                    tagTextView.setOnClickListener(this);
                    tagsFlowLayout.addView(tagTextView);
                }
                tagsFlowLayout.setVisibility(View.VISIBLE);
                addTagsIcon.setVisibility(View.GONE);
            } else {
                if (userId == AppGlobals.currentUser.getUserId()) {
                    tagsFlowLayout.setVisibility(View.GONE);
                    addTagsIcon.setVisibility(View.VISIBLE);
                    addTagDescription.setVisibility(View.VISIBLE);
                    addTagsTextView.setVisibility(View.VISIBLE);
                } else {
                    tagsFlowLayout.addView(CommonUtils.createTagView(resources.getString(R.string.noTagsUpdated), true));
                    tagsFlowLayout.setVisibility(View.VISIBLE);
                    addTagsIcon.setVisibility(View.GONE);
                }
            }

            updateRequestButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the two relation values "requested" and "request" (case-insensitive) change the button;
     * any other value, including null, leaves it as it was. "requested" shows a grey tick label
     * with no click action; "request" shows the orange prompt wired to askProfileClickListener.
     */
    private void updateRequestButton() {
        if (!TextUtils.isEmpty(profileRelation) && profileRelation.equalsIgnoreCase("requested")) {

            SpannableString requestedString = new SpannableString("   " + resources.getString(R.string.update_requested));

            Drawable tick = resources.getDrawable(R.drawable.checkmark_path);
            tick.setBounds(0, 0, tick.getIntrinsicWidth(), tick.getIntrinsicHeight());

            ImageSpan imageSpan = new ImageSpan(tick, DynamicDrawableSpan.ALIGN_BASELINE);
            // The span covers index 0 only, replacing the first of the three leading spaces with
            // the tick; the other two spaces separate tick and text.
            requestedString.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            askForProfileUpdateView.setText(requestedString);
            askForProfileUpdateView.setTextColor(resources.getColor(R.color.color_9aaaaa));

            askForProfileUpdateView.setVisibility(View.VISIBLE);
            askForProfileUpdateView.setBackground(resources.getDrawable(R.drawable.rounded_gray_hollow_button));
            askForProfileUpdateView.setOnClickListener(null);

        } else if (!TextUtils.isEmpty(profileRelation) && profileRelation.equalsIgnoreCase("request")) {
            SpannableString askForProfileString = new SpannableString(resources.getString(R.string.askForProfile));

            askForProfileUpdateView.setText(askForProfileString);
            askForProfileUpdateView.setTextColor(resources.getColor(R.color.color_ff7a00));

            askForProfileUpdateView.setVisibility(View.VISIBLE);
            askForProfileUpdateView.setBackground(resources.getDrawable(R.drawable.rounded_orange_hollow_button));
            askForProfileUpdateView.setOnClickListener(askProfileClickListener);
        }
    }

    /**
     * Only "internet_connected" does work, showing the loader and re-requesting the tabs so the
     * screen recovers after going offline; the socket and disconnect states only log, and unknown
     * states fall through. A missing "state" throws JSONException to the receiver.
     */
    private void handleConnectionState(JSONObject message) throws JSONException {
        String state = message.getString("state");
        switch (state) {
            case "socket_connected":
                Log.d(getClass().getName(), "Socket Connected. Stopping Polling.");
                break;
            case "socket_disconnected":
            case "socket_error_connected":
            case "socket_error_timeout":
                Log.d(getClass().getName(), "Socket disconnected. Starting polling.");
                break;
            case "internet_connected":
                Log.d(getClass().getName(), "Internet Connected.");
                showLoading(true);
                userRequests.loadProfileTabs(this.userId);
                break;
            case "internet_disconnected":
                Log.d(getClass().getName(), "Internet Disconnected.");
                break;
        }
    }

    /**
     * The landing position is handed to the base class before super.onStart so the base class has
     * it when the fragment starts.
     */
    @Override
    public void onStart() {
        super.setLandingPosition(landingTabPos);
        super.onStart();
    }

    /**
     * Restores the click listeners that clearClickListeners removes before navigating away, so
     * returning to the screen makes it interactive again.
     */
    @Override
    public void onResume() {
        super.onResume();
        setClickListeners();
        notifyVisibilityChanged(true);
    }


    /**
     * Used when the user confirms a profile-load error dialog.
     */
    public void goBack() {
        if (listener != null) {
            listener.closeProfile();
        }
    }

    /**
     * Marks the fragment as reloading so a recreated view rebinds from cache, and cancels every
     * request tagged "profilePage" (report, block, update request) so their listeners do not run
     * against a paused screen.
     */
    @Override
    public void onPause() {
        getArguments().putBoolean(reloadingKey, true);
        VolleyManager.getRequestQueue().cancelAll("profilePage");
        super.onPause();
    }

    /**
     * Tears down in reverse: drops the host, clears view listeners, unregisters both receivers
     * with the activity and nulls them so the next onActivityCreated re-registers, cancels tagged
     * requests, detaches the dialog, and releases view resources before the base class detaches.
     */
    @Override
    public void onDetach() {
        listener = null;
        clearClickListeners();
        rootView.setOnTouchListener(null);
        toolbar.setOnClickListener(null);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(connectionReceiver);
        connectionReceiver = null;
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(tagsUpdateReceiver);
        tagsUpdateReceiver = null;
        askForProfileUpdateView.setOnClickListener(null);
        askForProfileUpdateView = null;
        VolleyManager.getRequestQueue().cancelAll("profilePage");
        addTagsTextView.setTypeface(regularTypeface, Typeface.ITALIC);
        toolbar.setOnClickListener(null);
        followersCount.setOnClickListener(null);
        followingCount.setOnClickListener(null);
        moreOptionsButton.setOnClickListener(null);
        addTagsIcon.setOnClickListener(null);
        tagsParentLayout.setOnClickListener(null);
        moreOptionsFrame.setOnTouchListener(null);
        if (reportDialog != null) {
            reportDialog.setListener2(null);
        }

        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    /**
     * Removes the listeners that setClickListeners attaches. It runs before leaving for another
     * screen and on back press so repeated taps during the transition do nothing; onResume
     * restores them.
     */
    private void clearClickListeners() {

        profilePic.setOnClickListener(null);
        coverPhoto.setOnClickListener(null);
        nameView.setOnClickListener(null);
        bioView.setOnClickListener(null);
        locationView.setOnClickListener(null);
        profileFindMeLayout.setOnClickListener(null);
        fbIcon.setOnClickListener(null);
        twitterIcon.setOnClickListener(null);
        instagramIcon.setOnClickListener(null);
        linkedinIcon.setOnClickListener(null);
        webpageIcon.setOnClickListener(null);
        mediumIcon.setOnClickListener(null);
        snapchatIcon.setOnClickListener(null);
        backButton.setOnClickListener(null);
        followLayout.setOnClickListener(null);
        followingLayout.setOnClickListener(null);
        editProfileButton.setOnClickListener(null);
        friendsLayout.setOnClickListener(null);
        moreOptionsButton.setOnClickListener(null);
        sendSecretMessageLayout.setOnClickListener(null);
        reportButton.setOnClickListener(null);
        blockButton.setOnClickListener(null);
    }

    /**
     * Mirror of clearClickListeners; report and block are included because clearClickListeners
     * removes them even though onCreateView also attaches them.
     */
    private void setClickListeners() {
        profilePic.setOnClickListener(this);
        coverPhoto.setOnClickListener(this);
        nameView.setOnClickListener(this);
        bioView.setOnClickListener(this);
        locationView.setOnClickListener(this);
        profileFindMeLayout.setOnClickListener(this);
        fbIcon.setOnClickListener(this);
        twitterIcon.setOnClickListener(this);
        instagramIcon.setOnClickListener(this);
        linkedinIcon.setOnClickListener(this);
        webpageIcon.setOnClickListener(this);
        mediumIcon.setOnClickListener(this);
        snapchatIcon.setOnClickListener(this);
        backButton.setOnClickListener(this);
        followLayout.setOnClickListener(this);
        followingLayout.setOnClickListener(this);
        editProfileButton.setOnClickListener(this);
        friendsLayout.setOnClickListener(this);
        moreOptionsButton.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        blockButton.setOnClickListener(this);
        sendSecretMessageLayout.setOnClickListener(this);

    }

    /**
     * Picks the message from the error's cause: a 401 ClientError while logged in restarts the app
     * and logs out; a timeout or any other cause shows a toast only while online. A null error or
     * cause shows nothing. The loader and refresh spinner are always stopped.
     */
    @Override
    public void onProfileTabsFailure(VolleyError error) {
        if (error != null && error.getCause() != null) {
            if (error.getCause() instanceof ClientError && ((ClientError) error.getCause()).networkResponse != null && ((ClientError) error.getCause()).networkResponse.statusCode == 401 && CommonUtils.isUserLoggedIn()) {
                CommonUtils.restartApp();
                new ProfileEditor().logout();
            } else if (error.getCause() instanceof TimeoutError) {
                if (AppGlobals.isOnline) {
                    CommonUtils.showErrorToast("Oops! Request Timeout.", Toast.LENGTH_SHORT);
                }
            } else {
                if (AppGlobals.isOnline) {
                    CommonUtils.showErrorToast("Oops! Unable to Connect", Toast.LENGTH_SHORT);
                }
            }
        }
        showLoading(false);
        refreshLayout.setRefreshing(false);
    }


    /**
     * Server-reported error: the dialog appears only when there is display text, with no cancel or
     * bottom link, and its payload makes confirmation close the profile through onInstall and
     * goBack.
     */
    @Override
    public void onProfileTabsError(ApiError error) {
        showLoading(false);
        refreshLayout.setRefreshing(false);
        if(!TextUtils.isEmpty(error.getDisplayText())){
        reportDialog.setHeading(error.getDisplayHeading());
        reportDialog.setText(error.getDisplayText());
        reportDialog.setPayload(profileErrorKey);
        reportDialog.setShowCancel(false);
        reportDialog.setShowBottom(false);
        reportDialog.show();
        }
    }

    /**
     * Shows the refusal text with an empty heading; its payload has no case in onInstall, so
     * confirming falls to the default branch and runs no action.
     */
    @Override
    public void onSecretMessageError(String errorMessage, long userId) {
        showLoading(false);
        reportDialog.setHeading("");
        reportDialog.setText(errorMessage);
        reportDialog.setPayload(smNotAllowedKey);
        reportDialog.setShowCancel(false);
        reportDialog.setShowBottom(false);
        reportDialog.show();
    }

    /**
     * Opens the chat only for a positive id whose user matches this profile and while a host is
     * attached; the remaining openConversation arguments are empty placeholders.
     */
    @Override
    public void onConversationReady(long conversationId, long userId) {
        showLoading(false);
        if (conversationId > 0 && userId == this.userId && listener != null) {
            listener.openConversation(conversationId, null, null, 0, 0, null, null, false, false, false, null, 0);
        }
    }

    /**
     * Main refresh after the tabs request. It stores the relation, replaces relationInfo when
     * follow or stats data are cached, re-reads profile and user data, rebinds tags, header, links
     * and the secret-message button, then shows the pager. It dereferences the cached profile, so
     * the cache must hold it by the time this callback runs.
     */
    @Override
    public void onProfileTabsLoaded(long userId, String profileRelation, List<String> tabs) {
        FollowStatus followInfo;
        UserStats userStats;
        this.profileRelation = profileRelation;

        followInfo = CachedEntityGetter.getInstance().getUserRelation((int) userId);
        userStats = CachedEntityGetter.getInstance().getUserStatistics((int) userId);
        // If neither follow data nor stats are cached, the previous relationInfo is kept, or
        // bindProfileData creates one.
        if (followInfo != null || userStats != null) {
            relationInfo = new UserRelationInfo((int) userId);
        }

        userProfileData = CachedEntityGetter.getInstance().getUserProfileData(String.valueOf(userId));
        userData = CachedEntityGetter.getInstance().getUserData((int) userId);
        userSocialLinks = new SocialLinks(userProfileData.getExternalLinks());
        showTags(userProfileData.getTagIds());
        bindProfileData();
        updateSocialLinks();
        updateSecretMessageButton(this.userId);

        tabNames = tabs;

        showLoading(false);

        refreshLayout.setRefreshing(false);
        AppBarLayout.LayoutParams params =
                (AppBarLayout.LayoutParams) collapsingToolbar.getLayoutParams();
        // With tabs, the header scrolls away and stops at the collapsed toolbar; with none, flags
        // 0 pin the header since there is no list to scroll.
        if (tabNames.size() > 0) {
            showContent();

            resetTabs();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED);
        } else {
            params.setScrollFlags(0);
        }
        collapsingToolbar.setLayoutParams(params);

    }

    /**
     * The order matters: the holder is made visible, the adapter gets the names and is notified so
     * the tab strip has tabs, selectLandingTab can then find the landing tab, and the base class
     * finishes the pager setup last.
     */
    private void showContent() {
        super.setLandingPosition(landingTabPos);
        viewPagerHolder.setVisibility(View.VISIBLE);
        pagerAdapter.setTabNames(tabNames);
        pagerAdapter.notifyDataSetChanged();
        selectLandingTab();
        super.setupViewPager();
    }

    /**
     * The button is shown only when cached permissions exist and allow it; a missing record hides
     * it. Its click is attached here as well as in setClickListeners.
     */
    private void updateSecretMessageButton(int userId) {
        String profileUserId = String.valueOf(userId);
        SmAllowance smAllowance = CachedEntityGetter.getInstance().getUserPermissions(profileUserId);
        if (smAllowance != null && smAllowance.isSmAllowed()) {
            sendSecretMessageLayout.setVisibility(View.VISIBLE);
            sendSecretMessageLayout.setOnClickListener(this);
        } else {
            sendSecretMessageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides all four controls, then shows exactly one case. Both flags show friends; isFollowing
     * alone shows follow plus the follows-you label; isFollowedBy alone shows following; neither
     * shows follow. Requires relationInfo to be non-null.
     */
    private void updateFollowButtons() {
        friendsLayout.setVisibility(View.GONE);
        followLayout.setVisibility(View.GONE);
        followsYou.setVisibility(View.GONE);
        followingLayout.setVisibility(View.GONE);

        if (relationInfo.isFollowedBy() && relationInfo.isFollowing()) {
            friendsLayout.setVisibility(View.VISIBLE);
        } else if (relationInfo.isFollowing()) {
            followLayout.setVisibility(View.VISIBLE);
            followsYou.setVisibility(View.VISIBLE);
        } else if (relationInfo.isFollowedBy()) {
            followingLayout.setVisibility(View.VISIBLE);
        } else {
            followLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the header from cached data: bio hidden when empty, name in header and title, avatar
     * load with its spinner, badge, counts, edit or follow buttons, and location. It then attaches
     * the field listeners and expands the app bar, undoing the collapse done in onActivityCreated.
     */
    private void bindProfileData() {
        if (!TextUtils.isEmpty(userProfileData.getBio())) {
            bioView.setText(userProfileData.getBio());
            bioView.setVisibility(View.VISIBLE);
        } else {
            bioView.setText("");
            bioView.setVisibility(View.GONE);
        }
        userData = CachedEntityGetter.getInstance().getUserData(userId);
        if (userData != null) {
            nameView.setText(userData.getFullName());
            titleView.setText(userData.getFullName());
            profilePicLoader.setVisibility(View.VISIBLE);
            loadImage(CommonUtils.buildEncodedUrl(userData.getProfileImg()), profilePic);
            updateBadge(userData);
        }

        if (relationInfo == null) {
            relationInfo = new UserRelationInfo(userId);
        }
        // String.valueOf applies no grouping, so 12000 followers appear as "12000" inside the
        // localized format string.
        String followingCountString = String.valueOf(relationInfo.getFollowingCount());
        followingCount.setText(String.format(Locale.US, resources.getString(R.string.following_count), followingCountString));
        String followersCountString = String.valueOf(relationInfo.getFollowersCount());
        followersCount.setText(String.format(Locale.US, resources.getString(R.string.followers_count), followersCountString));
        if (userData.getUserId() == AppGlobals.currentUser.getUserId()) {
            editProfileButton.setVisibility(View.VISIBLE);
        } else {
            updateFollowButtons();
        }
        userProfileData = CachedEntityGetter.getInstance().getUserProfileData(String.valueOf(userId));
        String displayAddress = userProfileData.getCityDisplayName();
        // Prefers the city display name and falls back to the plain city name; when both are
        // missing the location view keeps its previous text and visibility.
        if (displayAddress != null) {
            locationView.setText(displayAddress);
            locationView.setVisibility(View.VISIBLE);
        } else {
            if (userProfileData != null) {
                location = userProfileData.getCityName();
                if (!TextUtils.isEmpty(location)) {
                    locationView.setText(location);
                    locationView.setVisibility(View.VISIBLE);
                }
            }
        }
        profilePic.setOnClickListener(this);
        coverPhoto.setOnClickListener(this);
        nameView.setOnClickListener(this);
        bioView.setOnClickListener(this);
        locationView.setOnClickListener(this);
        profileFindMeLayout.setOnClickListener(this);
        fbIcon.setOnClickListener(this);
        twitterIcon.setOnClickListener(this);
        instagramIcon.setOnClickListener(this);
        webpageIcon.setOnClickListener(this);
        linkedinIcon.setOnClickListener(this);
        mediumIcon.setOnClickListener(this);
        snapchatIcon.setOnClickListener(this);

        appBarLayout.setExpanded(true);
    }

    /**
     * A verified mark takes precedence over the internal badge; with neither, the whole badge
     * container becomes INVISIBLE, keeping its space in the layout.
     */
    private void updateBadge(UserData userData) {
        if (userData.isVerified()) {
            verifiedIcon.setImageDrawable(resources.getDrawable(R.drawable.verified_icon));
        } else if (userData.isPepoInternal()) {
            verifiedIcon.setImageDrawable(resources.getDrawable(R.drawable.pepo_badge));
        } else {
            verifiedBadgeView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Each network shows its active icon when its URL is set; on one's own profile a missing link
     * shows the inactive icon, as a prompt to add it, and on other profiles it is hidden. With no
     * links object the section is shown only on one's own profile; with an object but no URLs it
     * is hidden.
     */
    public void updateSocialLinks() {

        if (userSocialLinks != null) {
            hasSocialLinks = hasAnySocialLink();
            if (hasSocialLinks) {
                profileFindMeLayout.setVisibility(View.VISIBLE);
                if (!TextUtils.isEmpty(userSocialLinks.getFacebookUrl())) {
                    fbIcon.setImageDrawable(resources.getDrawable(R.drawable.fb_active));
                    fbIcon.setVisibility(View.VISIBLE);
                } else {
                    if (userId == AppGlobals.currentUser.getUserId()) {
                        fbIcon.setImageDrawable(resources.getDrawable(R.drawable.fb_inactive));
                        fbIcon.setVisibility(View.VISIBLE);
                    } else {
                        fbIcon.setVisibility(View.GONE);
                    }
                }
                if (!TextUtils.isEmpty(userSocialLinks.getInstagramUrl())) {
                    instagramIcon.setImageDrawable(resources.getDrawable(R.drawable.instagram_active));
                    instagramIcon.setVisibility(View.VISIBLE);
                } else {
                    if (userId == AppGlobals.currentUser.getUserId()) {
                        instagramIcon.setImageDrawable(resources.getDrawable(R.drawable.instagram_inactive));
                        instagramIcon.setVisibility(View.VISIBLE);
                    } else {
                        instagramIcon.setVisibility(View.GONE);
                    }
                }
                if (!TextUtils.isEmpty(userSocialLinks.getWebpageUrl())) {
                    webpageIcon.setImageDrawable(resources.getDrawable(R.drawable.webpage_active));
                    webpageIcon.setVisibility(View.VISIBLE);
                } else {
                    if (userId == AppGlobals.currentUser.getUserId()) {
                        webpageIcon.setImageDrawable(resources.getDrawable(R.drawable.webpage_inactive));
                        webpageIcon.setVisibility(View.VISIBLE);
                    } else {
                        webpageIcon.setVisibility(View.GONE);
                    }
                }
                if (!TextUtils.isEmpty(userSocialLinks.getMediumUrl())) {
                    mediumIcon.setImageDrawable(resources.getDrawable(R.drawable.medium_active));
                    mediumIcon.setVisibility(View.VISIBLE);
                } else {
                    if (userId == AppGlobals.currentUser.getUserId()) {
                        mediumIcon.setImageDrawable(resources.getDrawable(R.drawable.medium_inactive));
                        mediumIcon.setVisibility(View.VISIBLE);
                    } else {
                        mediumIcon.setVisibility(View.GONE);
                    }
                }
                if (!TextUtils.isEmpty(userSocialLinks.getSnapchatUrl())) {
                    snapchatIcon.setImageDrawable(resources.getDrawable(R.drawable.snapchat_active));
                    snapchatIcon.setVisibility(View.VISIBLE);
                } else {
                    if (userId == AppGlobals.currentUser.getUserId()) {
                        snapchatIcon.setImageDrawable(resources.getDrawable(R.drawable.snapchat_inactive));
                        snapchatIcon.setVisibility(View.VISIBLE);
                    } else {
                        snapchatIcon.setVisibility(View.GONE);
                    }
                }
                if (!TextUtils.isEmpty(userSocialLinks.getLinkedinUrl())) {
                    linkedinIcon.setImageDrawable(resources.getDrawable(R.drawable.in_active));
                    linkedinIcon.setVisibility(View.VISIBLE);
                } else {
                    if (userId == AppGlobals.currentUser.getUserId()) {
                        linkedinIcon.setImageDrawable(resources.getDrawable(R.drawable.in_inactive));
                        linkedinIcon.setVisibility(View.VISIBLE);
                    } else {
                        linkedinIcon.setVisibility(View.GONE);
                    }
                }
            } else {
                profileFindMeLayout.setVisibility(View.GONE);
            }
        } else {
            if (userId == AppGlobals.currentUser.getUserId()) {
                profileFindMeLayout.setVisibility(View.VISIBLE);
            } else {
                profileFindMeLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when at least one URL is non-empty; the twitter URL counts here as well.
     */
    private boolean hasAnySocialLink() {
        boolean hasLink = !TextUtils.isEmpty(userSocialLinks.getFacebookUrl()) || !TextUtils.isEmpty(userSocialLinks.getTwitterUrl()) ||
                !TextUtils.isEmpty(userSocialLinks.getInstagramUrl()) || !TextUtils.isEmpty(userSocialLinks.getWebpageUrl()) ||
                !TextUtils.isEmpty(userSocialLinks.getMediumUrl()) || !TextUtils.isEmpty(userSocialLinks.getSnapchatUrl()) ||
                !TextUtils.isEmpty(userSocialLinks.getSnapchatUrl()) || !TextUtils.isEmpty(userSocialLinks.getLinkedinUrl());
        return hasLink;
    }

    /**
     * The overlay animation runs only while it is visible. The overlay's touch listener is
     * attached while it shows and removed when it hides.
     */
    public void showLoading(boolean flag) {
        if (flag) {
            fetchingChatsAnimation.start();
            loadProgressView.setVisibility(View.VISIBLE);
            loadProgressView.setOnTouchListener(this);
        } else {
            loadProgressView.setVisibility(View.GONE);
            fetchingChatsAnimation.stop();
            loadProgressView.setOnTouchListener(null);
        }
    }

    /**
     * main_layout touches are consumed without action; any touch on the options overlay closes it
     * and is consumed; touches on other views return false and propagate.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handledFinal = true;
        switch (v.getId()) {
            case R.id.main_layout:
                break;
            case R.id.more_options_frameLayout:
                hideView(moreOptionsFrame);
                break;
            default:
                handledFinal = false;
        }
        return handledFinal;
    }

    /**
     * Single click dispatcher keyed by view id, which is why onActivityCreated reassigns ids when
     * repurposing the back and options icons.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.toolbar:
                appBarLayout.setExpanded(true);
                break;
            case R.id.title:
                // Tapping the title scrolls the current page to the top, clears the other pages
                // and expands the header.
                resetTabs();
                break;
            case R.id.add_tag:
            case R.id.tags_parent_rl:
            case R.id.add_tags_iv:
                // Tag editing opens only on one's own profile, passing the cached tag ids
                // converted to Tag objects.
                if (listener != null && userId == AppGlobals.currentUser.getUserId()) {
                    listener.openTagEditor("profile_page", 0, TagEntityModel.convertIntoTagObject(userProfileData.getTagIds()));
                }
                break;
            case R.id.location:
            case R.id.name:
            case R.id.bio:
            case R.id.profile_find_me_included:
            clearClickListeners();
            if (listener != null && userData.getUserId() == currentUser.getUserId()) {
                    listener.openProfileEditor(true, false, false, false, userData.getUserId());
                }
                break;
            case R.id.follow:
                // The follow result comes back through onFollowStatusChanged on this fragment.
                new UserRequests().followUser(userId, this);
                break;
            case R.id.following:
                DialogHelper.showUnfollowDialog(userData, this);
                break;
            case R.id.friends:
                DialogHelper.showUnfollowDialog(userData, this);
                break;
            case R.id.followers_count:
                if (listener != null) {
                    listener.openFollowers(userId);
                }
                break;
            case R.id.following_count:
                if (listener != null) {
                    listener.openFollowing(userId);
                }
                break;
            case R.id.report:
                moreOptionsFrame.setVisibility(View.GONE);
                // The tag selects the dialog variant: reportUserKey is set when the options icon
                // is tapped, reportChatKey when a conversation is chosen from a page.
                switch ((String) reportButton.getTag()) {
                    case reportUserKey:
                        reportDialog.setHeading(resources.getString(R.string.report_user));
                        reportDialog.setText(resources.getString(R.string.report_user_text));
                        reportDialog.setPayload(reportUserKey);
                        reportDialog.setShowCancel(true);
                        reportDialog.setShowBottom(false);
                        break;
                    case reportChatKey:
                        reportDialog.setHeading("Report Chat");
                        reportDialog.setText("Kestrel is a safe community with 0 tolerance for bullying or abuse. Click below to Report this channel and our team will review it immediately.");
                        reportDialog.setPayload(reportChatKey);
                        reportDialog.setShowCancel(true);
                        reportDialog.setShowBottom(false);
                        break;
                }
                notifyVisibilityChanged(true);
                reportDialog.show();
                break;
            case R.id.back:
                clearClickListeners();
                if (listener != null) {
                    listener.closeProfile();
                }
                break;
            case R.id.block:
                // The heading is set even without user data, but the dialog only shows when the
                // name is available; its bottom link routes back to onBottomClick with
                // blockUserKey.
                moreOptionsFrame.setVisibility(View.GONE);
                reportDialog.setHeading(resources.getString(R.string.block_user));
                if (userData != null) {
                    String text = String.format(Locale.US, resources.getString(R.string.block_user_text), userData.getFullName());
                    reportDialog.setText(text);
                    reportDialog.setPayload(blockUserKey);
                    reportDialog.setShowCancel(true);
                    reportDialog.setShowBottom(false);
                    reportDialog.setBottomMessage(new SpannableString(resources.getString(R.string.learn_more)));
                    reportDialog.show();
                }
                break;

            case R.id.settings:
                if (listener != null) {
                    listener.openSettings();
                }
                break;
            case R.id.more_options:
                reportButton.setTag(reportUserKey);
                showView(moreOptionsFrame);
                break;
            case R.id.profile_pic:
                openPhotoViewer(userData.getProfileImg());
                break;
            case R.id.edit_profile:
                clearClickListeners();
                if (listener != null && userData.getUserId() == currentUser.getUserId()) {
                    listener.openProfileEditor(true, false, false, false, userData.getUserId());
                }
                break;
            case R.id.send_secret_message:
                // The loader stays up until onConversationReady or onSecretMessageError, both of
                // which hide it.
                showLoading(true);
                userRequests.setSecretMessageListener(this);
                userRequests.loadSecretMessageDetails(userId);
                break;
            case R.id.addPeopleComponent:
                if (listener != null) {
                    listener.openAddPeople(0, 0);
                }
                break;
            // Each social icon opens its URL when set; otherwise, on one's own profile, it opens
            // the editor. Only the facebook case asks the editor to focus a field; the others pass
            // all flags false.
            case R.id.fb:
                if (listener != null) {
                    if (!TextUtils.isEmpty(userSocialLinks.getFacebookUrl())) {
                        CommonUtils.openUrlInBrowser(userSocialLinks.getFacebookUrl());
                    } else {
                        if (userData.getUserId() == currentUser.getUserId()) {
                            listener.openProfileEditor(false, true, false, false, userData.getUserId());
                        }
                    }
                }
                break;
            case R.id.twitter:
                if (listener != null) {
                    if (!TextUtils.isEmpty(userSocialLinks.getTwitterUrl())) {
                        CommonUtils.openUrlInBrowser(userSocialLinks.getTwitterUrl());
                    } else {
                        if (userData.getUserId() == currentUser.getUserId()) {
                            listener.openProfileEditor(false, false, false, false, userData.getUserId());
                        }
                    }
                }
                break;
            case R.id.instagram:
                if (listener != null) {
                    if (!TextUtils.isEmpty(userSocialLinks.getInstagramUrl())) {
                        CommonUtils.openUrlInBrowser(userSocialLinks.getInstagramUrl());
                    } else {
                        if (userData.getUserId() == currentUser.getUserId()) {
                            listener.openProfileEditor(false, false, false, false, userData.getUserId());
                        }
                    }
                }
                break;
            case R.id.linkedin:
                if (listener != null) {
                    if (!TextUtils.isEmpty(userSocialLinks.getLinkedinUrl())) {
                        CommonUtils.openUrlInBrowser(userSocialLinks.getLinkedinUrl());
                    } else {
                        if (userData.getUserId() == currentUser.getUserId()) {
                            listener.openProfileEditor(false, false, false, false, userData.getUserId());
                        }
                    }
                }
                break;
            case R.id.webpage:
                if (listener != null) {
                    if (!TextUtils.isEmpty(userSocialLinks.getWebpageUrl())) {
                        CommonUtils.openUrlInBrowser(userSocialLinks.getWebpageUrl());
                    } else {
                        if (userData.getUserId() == currentUser.getUserId()) {
                            listener.openProfileEditor(false, false, false, false, userData.getUserId());
                        }
                    }
                }
                break;
            case R.id.medium:
                if (listener != null) {
                    if (!TextUtils.isEmpty(userSocialLinks.getMediumUrl())) {
                        CommonUtils.openUrlInBrowser(userSocialLinks.getMediumUrl());
                    } else {
                        if (userData.getUserId() == currentUser.getUserId()) {
                            listener.openProfileEditor(false, false, false, false, userData.getUserId());
                        }
                    }
                }
                break;
            case R.id.snapchat:
                if (listener != null) {
                    if (!TextUtils.isEmpty(userSocialLinks.getSnapchatUrl())) {
                        CommonUtils.openUrlInBrowser(userSocialLinks.getSnapchatUrl());
                    } else {
                        if (userData.getUserId() == currentUser.getUserId()) {
                            listener.openProfileEditor(false, false, false, false, userData.getUserId());
                        }
                    }
                }
                break;
            case R.id.tag_tv:
                // Chips carry their Tag as the view tag (set in showTags); its name and id are
                // passed to the tag page.
                Tag tagObject = (Tag) v.getTag();
                Intent tagPageIntent = new Intent(getContext(), TagPageActivity.class);
                tagPageIntent.putExtra("tag_name", tagObject.getName());
                tagPageIntent.putExtra("tag_id", tagObject.getId());
                getContext().startActivity(tagPageIntent);
                break;

        }

    }


    /**
     * Runs the confirmed action named by the dialog payload. Each known payload closes the options
     * overlay first; the chat report passes the conversation id stored on the overlay's tag.
     * Unknown payloads, such as smNotAllowedKey, do nothing.
     */
    @Override
    public void onInstall(String payload) {
        switch (payload) {
            case reportUserKey:
                hideView(moreOptionsFrame);
                new PendingAction(reportUserKey).perform(null);
                break;
            case profileErrorKey:
                hideView(moreOptionsFrame);
                goBack();
                break;
            case reportChatKey:
                hideView(moreOptionsFrame);
                new PendingAction(reportChatKey).perform(moreOptionsFrame.getTag());
                break;
            case askProfileUpdateKey:
                hideView(moreOptionsFrame);
                new PendingAction(askProfileUpdateKey).perform(null);
                break;
            case blockUserKey:
                hideView(moreOptionsFrame);
                new PendingAction(blockUserKey).perform(null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancel(String payload) {
        if (resources.getString(R.string.report_user).equalsIgnoreCase(payload)) {

        }

    }

    /**
     * Only the block dialog has a bottom link, which opens the help page through the host.
     */
    @Override
    public void onBottomClick(String payload) {
        switch (payload) {
            case blockUserKey:
                if (listener != null) {
                    listener.openWebPage("https://app.example/faq?ref=androidapp.chatdetail.blockuser", "Faq", "https://app.example/");
                }
                break;
            default:
                break;
        }
    }

    /**
     * XOR makes this update only on a real change: stored false and reported true redraws the
     * buttons, while equal values do nothing.
     */
    @Override
    public void onFollowStatusChanged(long userId, boolean followedBy) {
        if (relationInfo.isFollowedBy() ^ followedBy) {
            relationInfo.setFollowedBy(followedBy);
            updateFollowButtons();
        }

    }

    /**
     * Unlike the follow callback, this always stores the value and redraws the buttons.
     */
    @Override
    public void onUnfollowStatusChanged(long userId, boolean followedBy) {
        relationInfo.setFollowedBy(followedBy);
        updateFollowButtons();
    }

    public void resetTabs() {
        // createOrGetFragment returns the cached page while its weak reference holds and otherwise
        // builds a new one, so these calls can act on a page that is not yet attached.
        BaseChildPageFragment fragment = pagerAdapter.createOrGetFragment(viewPager.getCurrentItem());
        fragment.scrollToTop();
        appBarLayout.setExpanded(true);
        // viewPager.getChildCount() counts the page views currently attached, which can be fewer
        // than the tabs. The current page gets scrollToTop, and every other attached position
        // gets clearPage.
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            if (i == viewPager.getCurrentItem()) {
                continue;
            } else {
                fragment = pagerAdapter.createOrGetFragment(i);
                fragment.clearPage();
            }
        }

    }

    /**
     * Returning true whenever the header is not fully expanded stops pull-to-refresh from starting
     * mid-scroll; the refresh gesture only works with the header fully open.
     */
    @Override
    public boolean canScrollUp(PepoPullToRefreshView parent, View child) {
        boolean toolbarShown = !State.EXPANDED.equals(appBarState);
        return toolbarShown;
    }

    /**
     * The tab response callbacks stop the refresh spinner in every outcome.
     */
    @Override
    public void onRefresh() {
        userRequests.loadProfileTabs(this.userId);
    }


    /**
     * Inner class, so it reaches the fragment's userId, overlay and request helpers. One instance
     * is made per confirmed action, and perform switches on the action name, printing and
     * swallowing any exception.
     */
    public class PendingAction {
        String action;
        ExpiringFlag result;

        public PendingAction(String action) {
            this.action = action;
        }

        protected Void perform(Object param) {
            try {
                switch (action) {
                    case updateFaveStatusKey:
                        // This action expects an ExpiringFlag parameter, from which
                        // sendRelationUpdate reads the timestamp and enabled state.
                        result = (ExpiringFlag) param;
                        sendRelationUpdate();
                        break;
                    case reportUserKey:
                        reportUser();
                        break;
                    case reportChatKey:
                        // The overlay tag must be the Long set in onConversationChosen; any other
                        // value fails the cast, and the exception is caught above.
                        new ConversationApi().reportConversation((long) moreOptionsFrame.getTag());
                        break;
                    case askProfileUpdateKey:
                        requestProfileUpdate();
                        break;
                    case blockUserKey:
                        blockUser();
                        break;
                    default:
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * POSTs an empty body to the profile's update-request endpoint, for example userId 42
         * gives "api/v1/user/42/request-to-update-profile". The "profilePage" tag lets onPause and
         * onDetach cancel it.
         */
        private void requestProfileUpdate(Object... params) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject data = new JSONObject();
                String endUrl = String.format(Locale.US, "api/v1/user/%d/request-to-update-profile", userId);
                // 1 is a POST request
                ApiJsonRequest request = new ApiJsonRequest(1, endUrl, data, null,
                        createRequestListener(), null);
                request.setTag("profilePage");
                queue.add(request);

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        private void sendRelationUpdate() {
            new ConversationApi().faveConversation(result.getTimestamp(), result.isEnabled());
        }


    }

    /**
     * The URL is stored as the view's tag so both callbacks can drop responses for an older URL if
     * the view has since been given a new one; the comparison ignores case. An empty URL requests
     * nothing, and errors leave the current image and spinner in place.
     */
    private void loadImage(final String url, final ImageView imageView) {
        imageView.setTag(url);
        if (!TextUtils.isEmpty(url)) {
            VolleyManager.getImageLoader().get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getRequestUrl().equalsIgnoreCase((String) imageView.getTag())) {
                        Bitmap bitmap = response.getBitmap();
                        // A response without a bitmap leaves the view and spinner unchanged; only
                        // a real bitmap replaces the image and hides the spinner.
                        if (bitmap != null) {
                            Log.d(getClass().getName(), "width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());
                            imageView.setImageBitmap(bitmap);
                            imageView.setVisibility(View.VISIBLE);
                            profilePicLoader.setVisibility(View.GONE);
                        }
                    }
                }

                // Called when the response headers arrive; shows the inline thumbnail sent in them.
                @Override
                public void onResponseHeaders(ImageLoader.ImageContainer container, Map<String, String> headers) {
                    if (container.getRequestUrl().equalsIgnoreCase((String) imageView.getTag())) {
                        Log.d(getClass().getName(), "Response Header Received");
                        // The thumbnail header carries a data-URI prefix that is stripped before
                        // Base64 decoding, and the bitmap is applied through a main-looper handler
                        // because views may only be changed on the main thread.
                        if (headers.get("X-Pepo-Thumb") != null) {
                            final String encodedImage = headers.get("X-Pepo-Thumb").replace("data:image/jpeg;base64,", "");
                            byte[] decodedString = Base64.decode(encodedImage, Base64.DEFAULT);
                            final Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                            Log.d("Base64 Header", encodedImage);
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable myRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    imageView.setImageBitmap(decodedByte);
                                    imageView.setVisibility(View.VISIBLE);
                                    profilePicLoader.setVisibility(View.GONE);
                                }
                            };
                            mainHandler.post(myRunnable);
                        }
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
    }

    /**
     * Returns true when the caller should go on with the back navigation and false when the press
     * only closed the options overlay. Listeners are cleared in both cases and restored by
     * onResume.
     */
    public boolean handleBackPress() {
        clearClickListeners();
        if (moreOptionsShown) {
            hideView(moreOptionsFrame);
            return false;
        }
        return true;
    }


    /**
     * showView and hideView set the same flag for any view passed, so handleBackPress assumes they
     * are only used for the options overlay.
     */
    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
        moreOptionsShown = true;
    }

    public void hideView(View view) {
        view.setVisibility(View.GONE);
        moreOptionsShown = false;
    }

    /**
     * POSTs the profile's id as "reported_user_id"; the response is handled by
     * createReportListener, and the "profilePage" tag makes it cancellable on pause or detach.
     */
    private void reportUser() {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();

            JSONObject data = new JSONObject();
            data.put("reported_user_id", userId);

            // 1 is a POST request
            ApiJsonRequest request = new ApiJsonRequest(1, "api/v1/report-abuse/user", data, null,
                    createReportListener(), null);
            request.setTag("profilePage");
            queue.add(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A successful report broadcasts the user as blocked and shows the confirmation toast; an
     * unsuccessful one shows nothing, and a response missing "success" throws and is printed.
     */
    private Response.Listener<JSONObject> createReportListener() {

        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleReportResponse(response);
            }

            public void handleReportResponse(JSONObject response) {
                try {
                    JSONObject err;
                    boolean success = response.getBoolean("success");
                    Log.d(this.getClass().getName(), "onReportUser response:: " + response.toString());
                    if (!success) {
                        err = response.getJSONObject("err");
                    } else {
                        CommonUtils.broadcastUserBlocked(userId);
                        CommonUtils.showSuccessToast(resources.getString(R.string.user_reported), Toast.LENGTH_SHORT);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * POSTs an empty body to the block endpoint, for example userId 42 gives
     * "api/v1/user/42/block".
     */
    private void blockUser() {
        try {
            RequestQueue queue = VolleyManager.getRequestQueue();
            JSONObject data = new JSONObject();
            String endUrl = String.format(Locale.US,"api/v1/user/%d/block",userId);
            // 1 is a POST request
            ApiJsonRequest request = new ApiJsonRequest(1, endUrl, data, null,
                    createBlockListener(), null);
            request.setTag("profilePage");
            queue.add(request);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * On success the block is broadcast and the profile closed before the status is read from
     * "data". Both "unhandled" and "auto_approved" show the same toast, and other statuses show
     * none.
     */
    private Response.Listener<JSONObject> createBlockListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleBlockResponse(response);
            }

            public void handleBlockResponse(JSONObject response) {
                try {
                    JSONObject err;
                    boolean success = response.getBoolean("success");
                    Log.d(this.getClass().getName(), "onReportUser response:: " + response.toString());
                    if (!success) {
                        err = response.getJSONObject("err");
                    } else {
                        CommonUtils.broadcastUserBlocked(userId);
                        if (listener != null) {
                            listener.closeProfile();
                        }
                        String status = response.getJSONObject("data").getString("status");
                        String message = resources.getString(R.string.user_reported);
                        if (status.equalsIgnoreCase("unhandled")) {
                            CommonUtils.showSuccessToast(message, Toast.LENGTH_SHORT);
                        } else if (status.equalsIgnoreCase("auto_approved")) {
                            CommonUtils.showSuccessToast(message, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * On success the relation becomes "requested" so the button turns into the grey tick label,
     * and a toast names the user.
     */
    private Response.Listener<JSONObject> createRequestListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                handleRequestResponse(response);
            }

            public void handleRequestResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        profileRelation = "requested";
                        updateRequestButton();
                        CommonUtils.showSuccessToast(String.format(Locale.US, resources.getString(R.string.ask_profile_confirmation), userData.getFullName()), Toast.LENGTH_SHORT);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
    }

    /**
     * An empty URL does nothing; the viewer gets an empty message alongside the image.
     */
    public void openPhotoViewer(String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            Intent intent = new Intent(getContext(), PhotoViewer.class);
            intent.putExtra("image_url", imageUrl);
            intent.putExtra("message", new SpannableString(""));
            startActivity(intent);
        }
    }

    /**
     * Adds the viewed id and a 1/0 self flag to the base parameters; for example, viewing one's
     * own profile with id 42 adds profile_user_id 42 and is_self_profile 1.
     */
    @Override
    public JSONObject buildTrackingParams() {
        JSONObject params = super.buildTrackingParams();
        int isSelf = 0;
        if (currentUser.getUserId() == userId) {
            isSelf = 1;
        }
        try {
            params.put("profile_user_id", userId);
            params.put("is_self_profile", isSelf);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Removes the listeners that onCreateView added, so the discarded app bar and tab views stop
     * calling back into this fragment.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        appBarLayout.removeOnOffsetChangedListener(this);
        tabLayout.removeOnTabSelectedListener(this);
    }

    /**
     * Called by the base class to obtain the pager adapter; it reads userId, so it depends on
     * onCreate having set it from the arguments.
     */
    @Override
    protected ChildPageAdapter createAdapter() {
        pagerAdapter = new ProfilePagerAdapter(getChildFragmentManager(), userId);
        return pagerAdapter;
    }

    /**
     * A position with no tab, such as 3 when there are two tabs, leaves the selection as it is.
     * The font loop then styles every tab: the landing tab semibold, all others regular.
     */
    public void selectLandingTab() {
        if (tabLayout.getTabAt(landingTabPos) != null) {
            tabLayout.getTabAt(landingTabPos).select();
        }

        for (int position = 0; position < tabLayout.getTabCount(); position++) {
            if (landingTabPos == position) {
                setTabTypeface(landingTabPos, semiboldFont, Typeface.BOLD);
            } else {
                setTabTypeface(position, regularFont, Typeface.NORMAL);
            }
        }
    }

    /**
     * Reaches into TabLayout's view tree: the first child is the tab strip, each tab view is a
     * LinearLayout, and its child at index 1 is the title TextView. A different internal layout
     * makes these casts fail.
     */
    private void setTabTypeface(int position, Typeface typeface, int style) {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        View tabView = vg.getChildAt(position);
        LinearLayout tabViewGroup = (LinearLayout) tabView;
        View tabTextView = tabViewGroup.getChildAt(1);
        TextView textTab = (TextView) tabTextView;
        textTab.setTypeface(typeface, style);
    }

    /**
     * The new position is remembered so onStart and showContent reopen this tab.
     */
    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        setTabTypeface(tab.getPosition(), semiboldFont, Typeface.BOLD);
        landingTabPos = tab.getPosition();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        setTabTypeface(tab.getPosition(), regularFont, Typeface.NORMAL);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Offset 0 means expanded, an offset of at least the total scroll range means collapsed, and
     * anything between is IDLE. The title appears once the header has moved more than a third of
     * the profile block's height; for example, with a 600 px block, offset -250 shows it and -150
     * hides it.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (verticalOffset == 0) {
            appBarState = State.EXPANDED;
        } else if (Math.abs(verticalOffset) >= appBarLayout.getTotalScrollRange()) {
            appBarState = State.COLLAPSED;
        } else {
            if (Math.abs(verticalOffset) > profileDataLayout.getHeight() / 3) {
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.INVISIBLE);
            }
            appBarState = State.IDLE;
        }
    }

    /**
     * Static so it holds no reference to the fragment. Pages are cached per position through weak
     * references, so unused pages can be collected and rebuilt on demand.
     */
    private static class ProfilePagerAdapter extends ChildPageAdapter {
        private List<String> tabNames;
        private final long userId;

        private final HashMap<Integer, WeakReference<BaseChildPageFragment>> fragmentCache;

        @Override
        public Fragment getItem(int position) {
            return createPage(position);
        }

        /**
         * Returns the live cached page, or builds one from the tab type: "conversations" gives the
         * chats inbox, "hostings" the hosted-chats inbox, and any other name, or an empty tab
         * list, gives the user feed. For example, with ["activities","conversations"], position 1
         * gives the chats inbox.
         */
        private BaseChildPageFragment createOrGetFragment(Integer position) {
            WeakReference<BaseChildPageFragment> ref = fragmentCache.get(position);
            BaseChildPageFragment page = ref == null ? null : ref.get();
            if (page == null) {
                String type = "";
                if (tabNames.size() == 0) {
                    type = "";
                } else {
                    type = tabNames.get(position);
                }
                BaseChildPageFragment fragment;
                if (type.equals("conversations")) {
                    fragment = UserProfileInboxFragment.newInstance("profile chats", userId);
                } else if (type.equals("hostings")) {
                    fragment = UserProfileInboxFragment.newInstance("profile hosted chats", userId);
                } else {
                    fragment = UserFeedFragment.newInstance(userId);
                }
                ref = new WeakReference<BaseChildPageFragment>(fragment);
                fragmentCache.put(position, ref);
                page = fragment;
            }
            return page;
        }

        /**
         * Starts with no tab names, so getCount is 0 until setTabNames is called.
         */
        public ProfilePagerAdapter(FragmentManager fm, long userId) {
            super(fm);
            tabNames = new ArrayList<>();
            this.userId = userId;
            fragmentCache = new HashMap<>();
        }

        /**
         * Keeps the caller's list itself; callers must call notifyDataSetChanged afterwards, as
         * showContent does.
         */
        public void setTabNames(List<String> tabNames) {
            this.tabNames = tabNames;
        }

        @Override
        public BaseChildPageFragment createPage(int position) {
            return createOrGetFragment(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the pager restored from saved state is the one shown; later lookups get it.
            Object item = super.instantiateItem(container, position);
            // Only child-page fragments are cached, so createOrGetFragment and resetTabs reach the
            // page the pager actually shows.
            if (item instanceof BaseChildPageFragment) {
                fragmentCache.put(position, new WeakReference<BaseChildPageFragment>((BaseChildPageFragment) item));
            }
            return item;
        }

        @Override
        public int getCount() {
            return tabNames.size();
        }

        /**
         * Maps the three known tab types to string resources; any other name gets a null title.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            String title = null;
            if (tabNames.get(position).equals("conversations")) {
                title = ResourceHelper.getStringValue(R.string.channels);
            } else if (tabNames.get(position).equals("activities")) {
                title = ResourceHelper.getStringValue(R.string.posts);
            } else if (tabNames.get(position).equals("hostings")) {
                title = ResourceHelper.getStringValue(R.string.tab_title_hosting);
            }
            return title;
        }
    }

    /**
     * Navigation the host activity must provide; onAttach rejects any host that does not implement
     * it.
     */
    public interface ProfileInteractionListener {
        void openProfileEditor(boolean focusDetails, boolean focusFacebook, boolean focusTwitter, boolean focusInstagram, int userId);

        void openTagEditor(String source, long id, ArrayList<Tag> tags);

        void openAddPeople(int selectedTab, int contactsLandingTab);

        void openWebPage(String url, String title, String baseUrl);

        void openConversation(long conversationId, String name, String image, long userId, int conversationType, String handle,
                String bio, boolean pinned, boolean isAirdrop, boolean showStroke,
                BasicConversationData.SpotlightInfo spotlightData, int position);

        void openFollowers(int userId);

        void openFollowing(int userId);

        void closeProfile();

        void openSettings();


    }
}
