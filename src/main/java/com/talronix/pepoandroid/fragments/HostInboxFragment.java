/*
 * Shows the host inbox for one chat as a pager of posts, co-host request and join request tabs,
 * under a tab strip built by hand. onCreate starts the inbox request through HostInbox, and
 * onActivityCreated covers the screen with a loader. When HostInbox calls onGetInboxResponse, the
 * method fills tabNames and the tab fragments from the allowed tabs, attaches the adapter and
 * selects the tab the response names. Count broadcasts for the chat run refreshStats, which
 * compares fresh counts with lastStats to badge increases. The more-options overlay, filled by
 * onPostMenu through view tags, opens a shared confirmation dialog whose payload onInstall turns
 * into an InboxAction request.
 */
package com.talronix.pepoandroid.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.customview.CustomFrameLayout;
import com.talronix.pepoandroid.customview.FullScreenLoader;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.InstallDialogBuilder;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.TypefaceLoader;
import com.talronix.pepoandroid.helpers.sqlite.models.HostInbox;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.ConversationData;
import com.talronix.pepoandroid.pojos.ConversationMessage;
import com.talronix.pepoandroid.pojos.PendingCounts;
import com.talronix.pepoandroid.pojos.ProfileSummary;
import com.talronix.pepoandroid.pojos.Tag;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for the pager, its own tab views and overlay, the tab fragments, the HostInbox
 * request and the confirmation dialog, so all callbacks meet in the one instance and share its
 * fields.
 */
public class HostInboxFragment extends Fragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener, View.OnTouchListener, PostsInboxFragment.PostsInboxListener,
        ParticipationRequestFragment.ChatNameClickListener, HostInbox.HostInboxListener,
        InstallDialogBuilder.InstallDialogListener{


    /**
     * Argument keys. The "reloading" key used by onPause and onResume lives in the same bundle, so
     * the bundle carries lifecycle state as well as the launch arguments.
     */
    private static final String STR_CHAT_ID = "chat_id";
    private static final String STR_CHAT_TITLE = "chat_title";
    private static final String STR_LANDING_TAB = "landing_tab";
    private static final String STR_LANDING_ENTITY_ID = "landing_entity_id";
    /**
     * Tab names serve as pager titles and as lookup keys. getPageTitle upper-cases them, so every
     * comparison against these constants uses equalsIgnoreCase.
     */
    private static final String STR_POSTS_TAB = "Q&A + Posts";
    private static final String STR_HOST_REQUESTS_TAB = "Host Requests";
    private static final String STR_JOIN_REQUESTS_TAB = "Join requests";
    private  HostInboxFragmentInteractionListener listener;

    /**
     * Page order of the pager. It is filled only in onGetInboxResponse, in the order of the
     * allowed tabs, so getCount is 0 until the inbox answers.
     */
    private ArrayList<String> tabNames = new ArrayList<>();
    private android.support.v4.app.FragmentPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private RelativeLayout postsTab;
    private RelativeLayout hostRequestsTab;
    private RelativeLayout joinTab;
    private TextView postsTabText;
    private TextView hostRequestsTabText;
    private TextView joinTabText;
    private TextView postsTabCount;
    private TextView hostRequestsTabCount;
    private TextView joinTabCount;
    private View rootView;
    private long chatId;
    private String chatTitle;
    private ImageView closeButton;
    private BroadcastReceiver statsReceiver;
    private Toolbar toolbar;
    private FrameLayout rootFrame;
    private LinearLayout tabsLayout;
    /**
     * Tab fragments built in onGetInboxResponse. They are handed to the pager by getItem, and are
     * reached directly by refreshStats, the select methods and the HostInbox callbacks. Any of
     * them stays null when its tab is not allowed.
     */
    private PostsInboxFragment postsFragment;
    private ParticipationRequestFragment hostRequestsFragment;
    private ParticipationRequestFragment joinFragment;
    private HostInbox hostInbox;
    private FullScreenLoader loadingView;
    private CustomFrameLayout homeLayout;
    /**
     * Baseline for refreshStats. It is first set from the inbox response, and after that it is a
     * copy of each processed broadcast, so badges show only the rise since the last update.
     */
    private PendingCounts lastStats;
    private android.widget.FrameLayout moreOptionsFrame;
    private android.widget.Button reportButton;
    private android.widget.Button blockButton;
    private android.widget.Button deleteButton;
    private InstallDialogBuilder reportDialog;
    /**
     * Set in onCreate when the request starts, and consumed once in onActivityCreated, where the
     * activity layout for the loader can be reached.
     */
    private boolean loadingPending = false;
    /**
     * Mirrors the overlay's visibility through showView and hideView, so handleBackPress can close
     * the overlay before the inbox itself.
     */
    private boolean optionsVisible;





    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment HostInboxFragment.
     */
    public static HostInboxFragment newInstance(long chatId, String chatTitle, String landingTab, long landingId) {
        // landingTab is matched in onGetInboxResponse against allowed-tab keys such as
        // "ama_post_requests". landingId reaches only the fragment of that tab, and 0 means no
        // entity to land on.
        HostInboxFragment fragment = new HostInboxFragment();
        Bundle args = new Bundle();
        args.putLong(STR_CHAT_ID, chatId);
        args.putString(STR_CHAT_TITLE, chatTitle);
        args.putString(STR_LANDING_TAB, landingTab);
        args.putLong(STR_LANDING_ENTITY_ID, landingId);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Implemented by the host activity, as onAttach requires. The fragment delegates navigation
     * through it and never opens screens itself.
     */
    public interface HostInboxFragmentInteractionListener {
        void openHostMenu();
        void closeInbox();
        void openConversation(long messageId);
        void openTag(Tag tag, int position);
        void openLink(String url, String title, String description);
        void openProfile(long profileId);
    }

    public HostInboxFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tab fragments are built again from this instance's inbox request. Restored ones would
        // lack their inbox and listener, and the pager would attach them in place of the new ones.
        super.onCreate(null);
        // Without arguments nothing is read and no request starts. chatId then stays 0 and the
        // loader is never shown.
        if (getArguments() != null) {
            chatId = getArguments().getLong(STR_CHAT_ID, 0);
            chatTitle = getArguments().getString(STR_CHAT_TITLE, "");
            String landingTab = getArguments().getString(STR_LANDING_TAB, "");
            long entityId = getArguments().getLong(STR_LANDING_ENTITY_ID, 0);
            // Only an instance's first onCreate starts the request. The fragment passes itself to
            // HostInbox, which answers through the HostInboxListener methods further down.
            if(null == hostInbox) {
                // A flag that an earlier instance's onPause left in the restored arguments would
                // make onResume attach the adapter before this instance has any tabs.
                getArguments().remove("reloading");
                hostInbox = new HostInbox(this, chatId);
                hostInbox.getInbox(landingTab, entityId);
                // The loader cannot be added yet because the activity layout it goes into is
                // looked up in onActivityCreated.
                loadingPending = true;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_host_inbox, container, false);
        rootFrame = (FrameLayout)rootView.findViewById(R.id.root_fl);
        tabsLayout = (LinearLayout)rootView.findViewById(R.id.tabs_ll);
        // A new adapter is made for each view, but it is not set on the pager here. The pager has
        // no pages until the tab names are known, either in onGetInboxResponse or in onResume
        // after a pause.
        pagerAdapter = new HostInboxPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) rootView.findViewById(R.id.host_inbox_pager);
        // Every tab's page is built with the adapter (not only the selected one and its neighbour),
        // since refreshStats and the inbox callbacks reach all three tab fragments.
        viewPager.setOffscreenPageLimit(2);
        // The inbox response picks the page. A page restored after a turn would make the pager
        // build its pages only at its next layout, after the response has reached them.
        viewPager.setSaveEnabled(false);
        viewPager.addOnPageChangeListener(this);
        postsTab = (RelativeLayout)rootView.findViewById(R.id.posts_tab_rl);
        postsTabText = (TextView)rootView.findViewById(R.id.posts_tab_tv);
        postsTabCount = (TextView)rootView.findViewById(R.id.posts_tab__count);
        postsTab.setOnClickListener(this);
        hostRequestsTab = (RelativeLayout)rootView.findViewById(R.id.cohosts_tab_rl);
        hostRequestsTabText = (TextView)rootView.findViewById(R.id.cohosts_tab_tv);
        hostRequestsTabCount = (TextView)rootView.findViewById(R.id.cohosts_tab__count);
        hostRequestsTab.setOnClickListener(this);
        joinTab = (RelativeLayout)rootView.findViewById(R.id.join_tab_rl);
        joinTabText = (TextView)rootView.findViewById(R.id.join_tab_tv);
        joinTabCount = (TextView)rootView.findViewById(R.id.join_tab__count);
        joinTab.setOnClickListener(this);
        toolbar= (Toolbar)rootView.findViewById(R.id.app_bar);
        // intercept touches from the underlying activity
        rootFrame.setOnTouchListener(this);
        /* More options setup**/
        moreOptionsFrame = (FrameLayout)rootView.findViewById(R.id.more_options_frameLayout);

        // The overlay buttons act on the post chosen in onPostMenu. onClick reads that post from
        // the overlay's tags.
        reportButton = (Button)moreOptionsFrame.findViewById(R.id.report);
        reportButton.setOnClickListener(this);
        blockButton = (Button)moreOptionsFrame.findViewById(R.id.block);
        blockButton.setOnClickListener(this);
        // Both buttons start visible. onPostMenu hides delete again for accepted posts each time
        // the overlay opens.
        blockButton.setVisibility(View.VISIBLE);

        deleteButton = (Button) moreOptionsFrame.findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        deleteButton.setVisibility(View.VISIBLE);

        // intercept touches from the underlying activity
        moreOptionsFrame.setOnTouchListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Failure to read the cached conversation is swallowed, and the title then stays as
        // passed, possibly empty.
        try {
            // Set up the toolbar
            if(TextUtils.isEmpty(chatTitle)) {
                // The cache is keyed by int, so chatId is narrowed here.
                ConversationData convo = CachedEntityGetter.getInstance().getNullableConversationData
                        ((int) chatId);
                if (convo != null) {
                    chatTitle = convo.getTitle();
                }
            }
        }catch (Exception e){e.printStackTrace();}
        // The banner is the part of the fragment tag before the first underscore, so a tag of
        // "Inbox_42" gives "Inbox". The fragment must have been added with a tag.
        String bannerText = getTag().split("_")[0] ;
        ToolbarHelper.setTwoLineTitleWithDrawable(
                this.getActivity(),
                toolbar,
                bannerText,
                chatTitle,
                ContextCompat.getDrawable(AppGlobals.application, R.drawable.small_arrow),
                (int) getActivity().getResources().getDimension(R.dimen.dp_3),
                true,
                false
        );
        // Tapping the title opens the host menu through onClick.
        toolbar.findViewById(R.id.app_bar_title).setOnClickListener(this);
        // Set up the close button
        closeButton = new ImageView(getActivity());
        // The id R.id.back sends clicks on this button to the closeInbox branch of onClick.
        closeButton.setId(R.id.back);
        closeButton.setImageResource(R.drawable.blue_close_icon);
        closeButton.setBackgroundResource(android.R.color.transparent);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(getActivity(), toolbar, closeButton);
        // One dialog is shared by report, block and delete. Each onClick branch sets payload,
        // heading and text before calling show, so no branch should rely on what an earlier one
        // left.
        reportDialog = new InstallDialogBuilder("Report Message", "ExampleChat is a safe community with 0 tolerance for bullying or abuse. Click below to Report this message and user and our team will review it immediately.", getActivity());
        Typeface typeface = TypefaceLoader.getTypeface(getActivity(), "fonts/SourceSansPro-Regular.ttf");
        reportButton.setTypeface(typeface);
        blockButton.setTypeface(typeface);
        deleteButton.setTypeface(typeface);
        reportDialog.setListener(this);

        // Set up the broadcast receiver for counts updates
        // The receiver of an earlier view stays registered until onDestroy and serves this one.
        if(null == statsReceiver) {
            statsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshStats();
                }
            };
            // register to get events
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(statsReceiver, new IntentFilter("chat_inbox_counts_" + chatId));
        }

        // The loader is added to the activity's home layout rather than to this fragment's view,
        // so it covers the whole screen. onGetInboxResponse removes it.
        homeLayout = (CustomFrameLayout) getActivity().findViewById(R.id
                .home_layout);

        // The flag is cleared first so a later onActivityCreated on the same instance does not add
        // a second loader.
        if(loadingPending) {
            loadingPending = false;
            loadingView = new FullScreenLoader(getActivity());
            homeLayout.addView(loadingView.getView());
            loadingView.showProgress(getResources().getString(R.string.loading));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at once if the host activity lacks the interface, so later listener calls can
        // only find null after onDetach.
        if (context instanceof HostInboxFragmentInteractionListener) {
            listener = (HostInboxFragmentInteractionListener)context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnHostInboxFragmentInteractionListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once set, the flag stays true for the rest of the instance, because onCreate removes it
        // only when a new instance starts its own request.
        getArguments().putBoolean("reloading", true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A view rebuilt after a pause starts with no adapter and with the layout's own tab
        // visibility. Binding the kept adapter again recreates the pages, and the loop shows each
        // tab whose name is in tabNames.
        if(getArguments().getBoolean("reloading")){
            // Both are null only before the first onCreateView. If the response has not arrived,
            // tabNames is empty, no tab is shown and the pager gets zero pages.
            if(viewPager != null && pagerAdapter != null) {
                viewPager.setAdapter(pagerAdapter);
                tabsLayout.setVisibility(View.VISIBLE);
                for (int i=0; i < tabNames.size(); i++) {
                    if(tabNames.get(i).equalsIgnoreCase(STR_POSTS_TAB)) {
                        postsTab.setVisibility(View.VISIBLE);
                    }
                    if(tabNames.get(i).equalsIgnoreCase(STR_HOST_REQUESTS_TAB)) {
                        hostRequestsTab.setVisibility(View.VISIBLE);
                    }
                    if(tabNames.get(i).equalsIgnoreCase(STR_JOIN_REQUESTS_TAB)) {
                        joinTab.setVisibility(View.VISIBLE);
                    }
                }
                // select the right tab
                onPageSelected(viewPager.getCurrentItem());
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        // A lot of views to detach listeners
        if(null != rootFrame){
            rootFrame.setOnTouchListener(null);
            CommonUtils.releaseViewResources(rootFrame, true);
        }
        if(null != viewPager){
            viewPager.removeOnPageChangeListener(this);
        }
        if(null != postsTab){
            postsTab.setOnClickListener(null);
        }
        if(null != hostRequestsTab){
            hostRequestsTab.setOnClickListener(null);
        }
        if(null != joinTab){
            joinTab.setOnClickListener(null);
        }
        if(null != closeButton){
            closeButton.setOnClickListener(null);
        }
        if(null != blockButton){
            blockButton.setOnClickListener(null);
        }
        if(null != reportButton){
           reportButton.setOnClickListener(null);
        }
        if(null != deleteButton){
            deleteButton.setOnClickListener(null);
        }
        // Detaching the listener stops a late inbox or decline answer from reaching a destroyed
        // fragment.
        if(null != hostInbox){
            hostInbox.setListener(null);
        }
        // Get rid of the received broadcast receiver so it doesnt leak or anything
        if(null != statsReceiver) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(statsReceiver);
            statsReceiver = null;
        }
        // Everything that onGetInboxResponse and the adapter rely on is dropped, so no callback
        // after this point can reach the old tab fragments.
        hostInbox = null;
        postsFragment = null;
        hostRequestsFragment = null;
        joinFragment = null;
        pagerAdapter = null;
        rootView = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (listener != null) {
                    listener.closeInbox();
                }
                break;
            // The three tab views map to names, not positions, because their page index depends on
            // the order of the allowed tabs in the response.
            case R.id.posts_tab_rl:
                selectTab(STR_POSTS_TAB);
                break;
            case R.id.cohosts_tab_rl:
                selectTab(STR_HOST_REQUESTS_TAB);
                break;
            case R.id.join_tab_rl:
                selectTab(STR_JOIN_REQUESTS_TAB);
                break;
            case R.id.app_bar_title:
                if (null != listener) {
                    listener.openHostMenu();
                }
                break;
            case R.id.report:
                // The overlay is hidden before the dialog is built. The user id tag must already
                // hold an Integer set by onPostMenu, or the cast fails on unboxing.
                hideView(moreOptionsFrame);
                reportDialog.setPayload("report_user");
                int userId = (int) moreOptionsFrame.getTag(R.id.user_id);

                // An id of 0 or less shows no dialog, even though the payload is already set to
                // "report_user".
                if (userId > 0) {
                    String text;
                    UserData profile = CachedEntityGetter.getInstance().getNullableUserData(userId);
                    // The cached profile only decides whether the dialog opens. The report text
                    // itself does not use the user's name.
                    if (profile == null) {
                        // can't continue
                        return;
                    }
                    text = AppGlobals.application.getResources().getString(R.string.report_user_text);
                    reportDialog.setText(text);
                    reportDialog.setHeading(AppGlobals.application.getResources().getString(R.string.report_user));
                    reportDialog.setShowBottom(false);
                    reportDialog.setListener(this);
                    reportDialog.show();
                    // show dialog and MAKE REPORT IF OKAY CLICKED
                }
                break;
            case R.id.block:
                // block user
                hideView(moreOptionsFrame);
                moreOptionsFrame.setVisibility(View.GONE);
                reportDialog.setHeading(AppGlobals.application.getResources().getString(R.string.block_user));
                // The same Integer tag as for report. The block dialog fills its resource string
                // with the cached user's full name, so an uncached user gets no dialog.
                int blockedUserId = (int)moreOptionsFrame.getTag(R.id.user_id);
                if(blockedUserId > 0) {
                    UserData profile = CachedEntityGetter.getInstance().getNullableUserData(blockedUserId);
                    if (profile!= null) {
                        String blocktext = String.format(java.util.Locale.US, AppGlobals.application.getResources().getString(R.string.block_user_text), profile.getFullName());
                        reportDialog.setText(blocktext);
                        reportDialog.setHeading(AppGlobals.application.getResources().getString(R.string.block_user));
                        reportDialog.setListener(this);
                        // The payload is set only once a dialog is sure to show, and onInstall
                        // reads it back to choose the request.
                        reportDialog.setPayload("block_user");
                        reportDialog.setShowBottom(false);
                        SpannableString str = new SpannableString(AppGlobals.application.getResources().getString(R.string.learn_more));
                        reportDialog.setBottomMessage(str);
                        reportDialog.show();
                    }
                }
                break;
            case R.id.delete:
                hideView(moreOptionsFrame);

                reportDialog.setPayload("remove_item");
                // The item id tag must hold a Long set by onPostMenu. Ids of 0 or less show no
                // dialog.
                long id = (long)moreOptionsFrame.getTag(R.id.item_id);
                if(id > 0) {
                    SpannableString str = new SpannableString("Are you sure you want to delete this item?");
                    reportDialog.setSpannableText(str);
                    reportDialog.setHeading("Delete Item");
                    reportDialog.setShowBottom(false);
                    reportDialog.setListener(this);
                    reportDialog.show();
                    // show dialog and delete the item if okay clicked
                }
                break;
        }

    }

    /**
     * Runs on every count broadcast for this chat. For each of the three counts it either badges
     * the rise or clears the indicator, and then stores the counts as the new baseline.
     */
    private void refreshStats() {
        try {
            // Any exception here, including a null from the cache, is caught at the end. lastStats
            // is then left unchanged, so the next broadcast measures against the older baseline.
            PendingCounts counts = CachedEntityGetter.getInstance().getHostInboxStats(chatId);
            // Show the increase since the last stats, or clear the indicator otherwise.
            if (counts.getPendingAmaPosts() > (lastStats == null ? 0 : lastStats.getPendingAmaPosts())) {
                int diff = counts.getPendingAmaPosts() - (lastStats == null ? 0 : lastStats.getPendingAmaPosts());
                // When posts is not the current page, the tab badge shows the diff. When it is the
                // current page, the fragment shows it inline and the badge is hidden. If the tab
                // is missing, indexOfTab gives -1, which never equals a page index, so the badge
                // branch runs.
                if (viewPager.getCurrentItem() != indexOfTab(STR_POSTS_TAB)) {
                    // user is not looking at this tab. Show them indicator
                    postsTabCount.setText(String.valueOf(diff));
                    postsTabCount.setVisibility(View.VISIBLE);
                } else {
                    // user is looking at it.
                    if (postsFragment != null) {
                        postsFragment.showNewIndicator(diff);
                    }
                    postsTabCount.setVisibility(View.GONE);
                }
            } else {
                if(postsFragment != null) {
                    postsFragment.hideNewIndicator();
                }
                // An equal or lower count hides both the badge and the fragment's inline
                // indicator.
                postsTabCount.setVisibility(View.GONE);
            }
            // co-host requests
            if (counts.getPendingCoHostRequests() > (lastStats == null ? 0 : lastStats.getPendingCoHostRequests())) {
                int diff = counts.getPendingCoHostRequests() - (lastStats == null ? 0 : lastStats.getPendingCoHostRequests());
                if (viewPager.getCurrentItem() != indexOfTab(STR_HOST_REQUESTS_TAB)) {
                    // user is not looking at this tab. Show them indicator
                    hostRequestsTabCount.setText(String.valueOf(diff));
                    hostRequestsTabCount.setVisibility(View.VISIBLE);
                } else {
                    // user is looking at it.
                    if (hostRequestsFragment != null) {
                        hostRequestsFragment.showNewIndicator(diff);
                    }
                    hostRequestsTabCount.setVisibility(View.GONE);
                }
            } else {
                if(hostRequestsFragment != null) {
                    hostRequestsFragment.hideNewIndicator();
                }
                hostRequestsTabCount.setVisibility(View.GONE);
            }

            // participation requests
            if (counts.getPendingParticipationRequests() > (lastStats == null ? 0 : lastStats.getPendingParticipationRequests())) {
                int diff = counts.getPendingParticipationRequests() - (lastStats == null ? 0 : lastStats.getPendingParticipationRequests());
                if (viewPager.getCurrentItem() != indexOfTab(STR_JOIN_REQUESTS_TAB)) {
                    // user is not looking at this tab. Show them indicator
                    joinTabCount.setText(String.valueOf(diff));
                    joinTabCount.setVisibility(View.VISIBLE);
                } else {
                    // user is looking at it.
                    if (joinFragment != null) {
                        joinFragment.showNewIndicator(diff);
                    }
                    joinTabCount.setVisibility(View.GONE);
                }
            } else {
                if(joinFragment != null) {
                    joinFragment.hideNewIndicator();
                }
                joinTabCount.setVisibility(View.GONE);
            }
            // The stored copy is rebuilt from the counts' JSON, so the next broadcast compares
            // against these values.
            lastStats = new PendingCounts(counts.getJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tabs that are not in tabNames are ignored. onPageSelected is also called directly, because
     * the pager does not report a page that is already current, and styling and refresh must still
     * run.
     */
    private void selectTab(String tabName) {
        int index = indexOfTab(tabName);
        if (index > -1) {
            viewPager.setCurrentItem(index);
            onPageSelected(index);
        }
    }

    /**
     * Case-insensitive linear search of the page order. It returns -1 when the response did not
     * allow the tab.
     */
    private int indexOfTab(String tabName) {
        for(int i = 0; i < tabNames.size(); i++){
            if(tabNames.get(i).equalsIgnoreCase(tabName))
                return i;
        }
        return -1;
    }

    /**
     * Returns false when the back press was used to close the overlay, meaning the caller should
     * not go on to close the inbox.
     */
    public boolean handleBackPress ()
    {
        boolean proceed = true;
        if(optionsVisible) {
            hideView(moreOptionsFrame);
            proceed = false;
        }
        return  proceed;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Maps the upper-cased page title back to its tab, whether the change came from a swipe,
     * selectTab or onResume.
     */
    @Override
    public void onPageSelected(int position) {
        String item = (String)pagerAdapter.getPageTitle(position);
        if(item.equalsIgnoreCase(STR_POSTS_TAB)) {
            selectPostsTab();
        } else if (item.equalsIgnoreCase(STR_HOST_REQUESTS_TAB)) {
            selectHostRequestsTab();
        } else if (item.equalsIgnoreCase(STR_JOIN_REQUESTS_TAB)) {
            selectJoinTab();
        }
    }

    /**
     * The badge's visibility tells the posts fragment whether unseen items arrived, and is read
     * before the badge is cleared.
     */
    private void selectPostsTab() {
        postsTab.setBackgroundResource(R.color.white);
        postsTabText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_435353));
        hostRequestsTab.setBackgroundResource(R.color.color_e8f6f7);
        hostRequestsTabText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_5a7a7f));
        joinTab.setBackgroundResource(R.color.color_e8f6f7);
        joinTabText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_5a7a7f));
        if (postsFragment != null) {
            // The posts fragment refreshes with a flag that is true only while the tab badge was
            // showing, meaning counts rose while the user was on another tab.
            postsFragment.refresh(postsTabCount.getVisibility() == View.VISIBLE);
        }
        postsTabCount.setText("");
        postsTabCount.setVisibility(View.GONE);
    }

    /**
     * Same pattern as selectPostsTab. The co-host requests fragment refreshes, forced when its
     * badge was showing, and the badge is then reset.
     */
    private void selectHostRequestsTab() {
        postsTab.setBackgroundResource(R.color.color_e8f6f7);
        postsTabText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_5a7a7f));
        hostRequestsTab.setBackgroundResource(R.color.white);
        hostRequestsTabText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_435353));
        joinTab.setBackgroundResource(R.color.color_e8f6f7);
        joinTabText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_5a7a7f));
        if (hostRequestsFragment != null) {
            hostRequestsFragment.refreshRequests(hostRequestsTabCount.getVisibility() == View.VISIBLE);
        }
        hostRequestsTabCount.setText("");
        hostRequestsTabCount.setVisibility(View.GONE);
    }

    /**
     * Same pattern for join requests.
     */
    private void selectJoinTab() {
        postsTab.setBackgroundResource(R.color.color_e8f6f7);
        postsTabText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_5a7a7f));
        hostRequestsTab.setBackgroundResource(R.color.color_e8f6f7);
        hostRequestsTabText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_5a7a7f));
        joinTab.setBackgroundResource(R.color.white);
        joinTabText.setTextColor(ContextCompat.getColor(AppGlobals.application, R.color.color_435353));
        if (joinFragment != null) {
            joinFragment.refreshRequests(joinTabCount.getVisibility() == View.VISIBLE);
        }
        joinTabCount.setText("");
        joinTabCount.setVisibility(View.GONE);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Returning true consumes touches on the root and the overlay, so they do not reach the
     * activity views underneath. Touching the overlay backdrop closes it. Other views return false
     * and handle their own touches.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean proceed = true;
        switch(v.getId()) {
            case R.id.root_fl:
               break;
            case R.id.more_options_frameLayout:
                hideView(moreOptionsFrame);
                break;
            default:
                proceed = false;
        }
        return  proceed;

    }

    /**
     * Called by the tab fragments and forwarded to the host activity while the fragment is
     * attached.
     */
    @Override
    public void onChannelSelected(long entityId) {
        if (listener != null) {
            listener.openConversation(entityId);
        }
    }

    /**
     * The decline goes through the shared inbox object, whose answer returns in declinePostSuccess
     * or declinePostFailure.
     */
    @Override
    public void onPostDeclined(long entityId) {
        if (hostInbox!= null) {
            hostInbox.declinePost(entityId);
        }
    }

    @Override
    public void onMessageMoved() {
        if (listener != null) {
            listener.openHostMenu();
        }
    }

    /**
     * Called by HostInbox once the request from onCreate finishes. The loader is removed in both
     * outcomes. Exceptions are only logged, which can leave the tabs partly built.
     */
    @Override
    public void onGetInboxResponse(boolean success) {
        try {
            if (homeLayout!= null && loadingView != null) {
                homeLayout.removeView(loadingView.getView());
                loadingView = null;
            }
            if (success) {
                // A warning is shown once and then cleared, so a later response does not show it
                // again. Missing heading or text fall back to the generic error strings.
                if(hostInbox.getWarning() != null) {
                    DialogHelper.showActivityOkayDialog(getActivity(),
                            hostInbox.getWarning().has("display_heading") ? hostInbox.getWarning()
                                    .optString("display_heading") :
                                    AppGlobals.application.getResources().getString(R.string.error),

                            hostInbox.getWarning().has("display_text") ? hostInbox.getWarning()
                            .optString("display_text") : AppGlobals.application.getResources()
                            .getString(R.string.something_went_wrong),
                            AppGlobals.application.getResources().getString(R.string.ok));
                    hostInbox.setWarning(null);

                }
                // Response is good.
                // Add tabs for allowed renders
                for (int i = 0; i < hostInbox.getAllowedTabs().length(); i++) {
                    // Initialize the view. We need separators for all but last item
                    if (i != hostInbox.getAllowedTabs().length() - 1) {
                        View line = new View(AppGlobals.application);
                        //setting the height and width
                        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams((int) AppGlobals.application.getResources().getDimension(R.dimen.dp_2), ViewGroup.LayoutParams.MATCH_PARENT);
                        // build the background color
                        line.setBackgroundColor(ContextCompat.getColor(AppGlobals.application, R.color.color_cce4e6));
                        // set the params and add it!
                        line.setLayoutParams(lineParams);
                        tabsLayout.addView(line, i*2 + 1);
                    }

                    switch (hostInbox.getAllowedTabs().getString(i)) {
                        case "ama_post_requests":
                            tabNames.add(STR_POSTS_TAB);
                            postsTab.setVisibility(View.VISIBLE);
                            // The posts fragment gets the shared HostInbox, and through
                            // setPendingMessageId it gets the landing message when the launch
                            // arguments landed on this tab.
                            postsFragment = PostsInboxFragment.newInstance(chatId, chatTitle, hostInbox);
                            postsFragment.setListener(this);
                            if ("ama_post_requests".equalsIgnoreCase(getArguments().
                                    getString(STR_LANDING_TAB, ""))) {
                                postsFragment.setPendingMessageId(getArguments().
                                        getLong(STR_LANDING_ENTITY_ID, 0));
                            }
                            break;
                        case "co_host_requests":
                            hostRequestsTab.setVisibility(View.VISIBLE);
                            tabNames.add(STR_HOST_REQUESTS_TAB);
                            // The two booleans tell the request fragment which list it shows,
                            // co-host here and participation below. The landing id is narrowed to
                            // int and passed only when the landing tab matches, otherwise 0.
                            hostRequestsFragment = ParticipationRequestFragment.newInstance(chatId, chatTitle, true, false, "co_host_requests".equalsIgnoreCase(getArguments().getString(STR_LANDING_TAB, "")) ? (int)getArguments().getLong(STR_LANDING_ENTITY_ID, 0) : 0);
                            hostRequestsFragment.setListener(this);
                            break;
                        case "participation_requests":
                            joinTab.setVisibility(View.VISIBLE);
                            tabNames.add(STR_JOIN_REQUESTS_TAB);
                            joinFragment = ParticipationRequestFragment.newInstance(chatId, chatTitle, false, true, "participation_requests".equalsIgnoreCase(getArguments().getString(STR_LANDING_TAB, "")) ? (int)getArguments().getLong(STR_LANDING_ENTITY_ID, 0) : 0);
                            joinFragment.setListener(this);
                            break;
                    }
                }

                // The adapter is set only after tabNames is complete, because getCount and
                // getPageTitle read it directly.
                viewPager.setAdapter(pagerAdapter);
                tabsLayout.setVisibility(View.VISIBLE);
                // Selects the tab the server chose as current. A name that matches no case leaves
                // the pager on its first page without styling.
                switch (hostInbox.getCurrentTabName()) {
                    case "ama_post_requests":
                        selectTab(STR_POSTS_TAB);
                        break;
                    case "co_host_requests":
                        selectTab(STR_HOST_REQUESTS_TAB);
                        break;
                    case "participation_requests":
                        selectTab(STR_JOIN_REQUESTS_TAB);
                        break;
                }

                // Set the stats
                if (hostInbox.getHostInboxStats() != null) {
                    // The response's stats become the first baseline, so refreshStats badges only
                    // increases after the load.
                    lastStats = new PendingCounts(hostInbox.getHostInboxStats());
                }
            } else {
                // Response is bad. Close the inbox
                DialogHelper.showOkayDialog(getActivity(),
                        // if there is a display heading, use it. Else use a default one.
                        hostInbox.getError().has("display_heading") ? hostInbox.getError().
                                optString("display_heading") : AppGlobals.application.getResources
                                ().getString(R.string.error),
                        // if there is a display text, use it. Else use a default one.
                        hostInbox.getError().has("display_text") ? hostInbox.getError().
                                optString("display_text") : AppGlobals.application.getResources
                                ().getString(R.string.something_went_wrong),
                        AppGlobals.application.getResources().getString(R.string.ok),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (listener != null) {
                                    listener.closeInbox();
                                }
                            }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Data delivered by HostInbox goes to the matching tab fragment. It is dropped when that tab
     * was not allowed and its fragment is null.
     */
    @Override
    public void addPostsToAdapter(java.util.ArrayList<ConversationMessage> posts) {
        if(postsFragment != null) {
            postsFragment.showPosts(posts);
        }
    }

    @Override
    public void addCohostsToAdapter(java.util.ArrayList<ProfileSummary> cohosts) {
        if(hostRequestsFragment != null) {
            hostRequestsFragment.onCoHostRequestsChanged(cohosts);
        }

    }

    @Override
    public void addJoinsToAdapter(java.util.ArrayList<ProfileSummary> joins) {
        if(joinFragment != null) {
            joinFragment.onParticipantRequestsChanged(joins);
        }
    }

    @Override
    public void launchBrowser(String url, String title, String description) {
        if (listener!= null) {
            listener.openLink(url, title, description);
        }
    }

    @Override
    public void loadProfile(long userId) {
        if (listener != null) {
            listener.openProfile(userId);
        }
    }

    /**
     * A declined post comes back as a socket-style update, so the posts fragment can refresh the
     * item the same way it handles live changes.
     */
    @Override
    public void declinePostSuccess(org.json.JSONObject post) {
        if(postsFragment != null) {
            postsFragment.onSocketUpdate(post);
        }
    }

    @Override
    public void declinePostFailure() {
        if (postsFragment != null) {
            postsFragment.showDeclineFailed();
        }
    }

    @Override
    public void onTagSelected(Tag tag, int position) {
        if (null != listener) {
            listener.openTag(tag, position);
        }
    }

    /**
     * Shows the more options menu for the given post
     * @param message
     */
    @Override
    public void onPostMenu(ConversationMessage message) {
        // Can always report
        moreOptionsFrame.setTag(R.id.user_id, (int)message.getUserId());
        // The overlay's tags carry the chosen post to onClick and onInstall. The user id is stored
        // narrowed to int, matching the Integer casts there. Accepted posts cannot be deleted, so
        // the delete button is hidden for them.
        moreOptionsFrame.setTag(R.id.item_id, message.getId());
        if ("Accepted".equalsIgnoreCase(message.getStatus())) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }
        showView(moreOptionsFrame);
    }

    @Override
    public void onChatNameClicked() {
        if (null != listener) {
            listener.openHostMenu();
        }
    }


    /**
     * Hands out the fragments already built in onGetInboxResponse rather than creating them. The
     * FragmentPagerAdapter base calls getItem only when the child manager holds no fragment for
     * that position.
     */
    class HostInboxPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private HostInboxPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // Returns the fragment for the tab at the given position
        @Override
        public Fragment getItem(int position) {
            Fragment item;
            // The page title decides which fragment a position gets, so page order always follows
            // tabNames. An unknown name throws.
            String tabName = (String)getPageTitle(position);
            if(tabName.equalsIgnoreCase(STR_POSTS_TAB)) {
                // return the posts fragment

                item = postsFragment;
            }else if(tabName.equalsIgnoreCase(STR_HOST_REQUESTS_TAB)) {
                // Return the host requests fragment
                item = hostRequestsFragment;
            }else if(tabName.equalsIgnoreCase(STR_JOIN_REQUESTS_TAB)) {
                // Return the join requests fragment
                item = joinFragment;
            } else {
                throw new RuntimeException("Invalid item index in " + this.getClass().getSimpleName());
            }
            return item;
        }

        // Returns the title of the tab at the given position
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased, which is why every match against them is case-insensitive.
            // The modulo wraps positions past the end, so position 4 with three tabs gives the
            // second tab.
            return tabNames.get(position % tabNames.size()).toUpperCase();
        }

        // Returns the number of tabs
        @Override
        public int getCount() {
            return tabNames.size();
        }
    }

    /**
     * Overlay visibility and optionsVisible always change together here, which keeps
     * handleBackPress in step with the screen.
     */
    public void showView (View view) {
        view.setVisibility(View.VISIBLE);
        optionsVisible = true;
    }

    public void hideView (View view) {
        view.setVisibility(View.GONE);
        optionsVisible = false;
    }

    /**
     * Runs one confirmed overlay action as a network request. The id given to execute is kept in
     * argument, so the response listeners can use it after the request returns.
     */
    public class InboxAction {

        /**
         * One of "report_user", "block_user" or "remove_item", matching the dialog payloads
         * handled in onInstall.
         */
        String action;
        Object argument;

        public InboxAction(String action) {
            this.action = action;
        }

        /**
         * targetId must be an Integer for report and block, and a Long for remove, matching the tags set
         * in onPostMenu. An unknown action does nothing.
         */
        public void execute(Object targetId) {
            // Stored before dispatch, because the block and delete listeners read it back when the
            // response arrives.
            argument = targetId;
            switch (action) {
                case "report_user":
                    reportUser((int)targetId);
                    break;
                case "block_user":
                    blockUser((int)targetId);
                    break;
                case "remove_item":
                    deleteAmaPost((long)targetId);
                    break;

            }
        }

        /**
         * Creates the request for report
         * **/
        private void reportUser(int userId) {
            // Sends the reported user's id in the body. All three requests share the "hostInbox"
            // tag, which groups them in the queue.
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                params.put("reported_user_id", userId);
                ApiJsonRequest request = new ApiJsonRequest(1,
                        // url
                        "api/v1/report-abuse/user",
                        // json parameters
                        params,
                        // Success and error handling
                        null,
                        buildReportListener(),
                        // authentication
                        null
                );
                request.setTag("hostInbox");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the response listener
         */
        private Response.ResponseListener<JSONObject> buildReportListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject reportResponse) {

                    try {
                        // A missing "success" key throws and is only logged. On failure the
                        // server's display text is shown. On success a toast shows only for the
                        // statuses "unhandled" and "auto_approved"; any other status shows
                        // nothing.
                        boolean success = reportResponse.getBoolean("success");
                        Log.d(getClass().getName(), "onReportUser response:: " +
                                reportResponse.toString());
                        if (!success) {
                            // report failed. Show user a message
                            CommonUtils.showSuccessToast(reportResponse.getJSONObject("err").optString
                                    ("display_text"), 0);
                        } else {
                            String status = reportResponse.getJSONObject("data").getString("status");
                            String message = AppGlobals.application.getResources().getString(R.string
                                    .user_reported);
                            if (status.equalsIgnoreCase("unhandled")) {
                                CommonUtils.showSuccessToast(message, 0);
                            } else if(status.equalsIgnoreCase("auto_approved")) {
                                CommonUtils.showSuccessToast(message, 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        private void blockUser(int userId) {
            // Make a block request
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                JSONObject params = new JSONObject();
                // The user id goes in the path, so user 7 gives "api/v1/user/7/block", and the
                // body is an empty JSON object.
                String url = String.format(Locale.US, "api/v1/user/%d/block", userId);
                ApiJsonRequest request = new ApiJsonRequest(1,
                        // url
                        url,
                        // json parameters
                        params,
                        // success and error listeners
                        null,
                        buildBlockListener(),
                        // authentication
                        null
                );
                request.setTag("hostInbox");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Listener for block user request
         */
        private Response.ResponseListener<JSONObject> buildBlockListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject blockResponse) {

                    try {
                        boolean success = blockResponse.getBoolean("success");
                        Log.d(getClass().getName(), "onReportUser response:: " +
                                blockResponse.toString());
                        if (!success) {
                            // block failed. Show user a message
                            CommonUtils.showSuccessToast(blockResponse.getJSONObject("err").optString
                                    ("display_text"), 0);
                        } else {
                            // The block is broadcast before the toast, so other screens react even
                            // when the user's profile is not cached and no toast is shown.
                            CommonUtils.broadcastUserBlocked((int)argument);
                            String message = AppGlobals.application.getResources().getString
                                    (R.string.blocked_user);
                            UserData profile = CachedEntityGetter.getInstance().getNullableUserData((int)argument);
                            if (profile != null) {
                                CommonUtils.showSuccessToast(String.format(java.util.Locale.US, message, profile.getFullName()), 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        /**
         * Request for deleting a question
         * **/
        private void deleteAmaPost(long postId) {
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                // Add the conversationId to the parameters
                JSONObject params = new JSONObject();

                // The post id goes in the path, so post 77 gives "api/v1/ama-post/77/delete", and
                // the chat id goes in the body as "conversation_id".
                String url = String.format(Locale.US, "api/v1/ama-post/%d/delete", postId);
                try {
                    params.put("conversation_id", chatId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ApiJsonRequest request = new ApiJsonRequest(1,
                        // url
                        url,
                        // json parameters
                        params,
                        // Success and error handling
                        null,
                        buildDeleteListener(),
                        // authentication
                        null
                );
                request.setTag("hostInbox");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        private Response.ResponseListener<JSONObject> buildDeleteListener() {
            return new Response.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject deleteResponse) {
                    try {
                        boolean success = deleteResponse.getBoolean("success");
                        if (!success) {
                            CommonUtils.showSuccessToast(deleteResponse.getJSONObject("err").optString
                                    ("display_text"), 0);
                        } else {
                            if(postsFragment != null) {
                                // The stored argument must be a Long, as it is when onInstall
                                // passes the item id tag. The post is removed from the list only
                                // after the server confirms.
                                postsFragment.removePost((Long)argument);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }
    }

    /**
     * Cancelling the dialog needs no action, because overlay tags are only read on confirmation.
     */
    @Override
    public void onCancel(String payload) {
    }

    /**
     * The payload was set by the onClick branch that opened the dialog, and the ids are read again
     * from the overlay's tags, which onPostMenu set for the chosen post.
     */
    @Override
    public void onInstall (String payload) {
        switch (payload) {
            case "report_user" :
                InboxAction reportRequest = new InboxAction("report_user");
                reportRequest.execute(moreOptionsFrame.getTag(R.id.user_id));
                break;
            case "block_user" :
                InboxAction blockRequest = new InboxAction("block_user");
                blockRequest.execute(moreOptionsFrame.getTag(R.id.user_id));
                break;
            case "remove_item" :
                InboxAction deleteRequest = new InboxAction ("remove_item");
                deleteRequest.execute(moreOptionsFrame.getTag(R.id.item_id));
                break;
        }
    }

    /**
     * The dialog's bottom message is only text here, so clicks on it need no action.
     */
    @Override
    public void onBottomClick(String payload) {

    }
}
