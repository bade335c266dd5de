package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talronix.pepoandroid.customview.WrapContentLinearLayoutManager;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.SocketHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.ViewModel.NotificationCountHolder;
import com.talronix.pepoandroid.helpers.adapters.NotificationCenterAdapter;
import com.talronix.pepoandroid.helpers.adapters.NotificationFiltersAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.Notification;
import com.talronix.pepoandroid.helpers.tracking.ScreenNames;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.notifications.Notification2;
import com.android.volley.ClientError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCenterFragment extends TrackedBaseFragment implements View.OnClickListener, Animation.AnimationListener, NotificationCenterAdapter.NotificationClickListener, NotificationFiltersAdapter.FilterSelectionListener, Notification.NotificationModelInterface {

    private static int visibleCount;
    private static int totalCount;
    private static int firstVisiblePosition = 0;
    private static String markReadEventName = "markNotificationFeedRead";
    BroadcastReceiver notificationCountReceiver;
    private FrameLayout contentFrame;
    private FrameLayout overlayFrame;
    private FrameLayout loaderFrame;
    private AnimationDrawable loaderAnimation;
    private View rootView;
    private TextView unreadCountText;
    private LinearLayout unreadBar;
    private BroadcastReceiver connectionStateReceiver;
    private ImageView inboxButton;
    private ListView filterListView;
    private NotificationFiltersAdapter filterAdapter;
    private Parcelable savedLayoutState;
    private NotificationCenterAdapter notificationAdapter;
    private RecyclerView recyclerView;
    private WrapContentLinearLayoutManager layoutManager;
    private NotificationCenterListener listener;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    private Notification notificationModel;
    private double lastCursor;
    private String currentFilter = null;
    private boolean loadingInProgress = false;
    private int loadMoreThreshold = 3;
    private int lastItemCount = -1;
    private boolean firstPage = true;
    private Activity hostActivity;
    private Resources resources;
    private boolean debugLogging = AppGlobals.isOnline;
    private boolean reachedStart = false;
    private boolean reachedEnd = false;
    private boolean forceRefresh = false;
    private boolean filterActive = false;



    public NotificationCenterFragment() {
        setArguments(new Bundle());
    }

    public static NotificationCenterFragment newInstance() {
        NotificationCenterFragment fragment = new NotificationCenterFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
    {
        Animation ret = super.onCreateAnimation(transit, enter, nextAnim);
        if (ret == null && nextAnim != 0)
            ret = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        if(ret != null)
            ret.setAnimationListener(this);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filterAdapter = new NotificationFiltersAdapter(null, this);
        notificationAdapter = new NotificationCenterAdapter(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification_center, container, false);
        rootView.findViewById(R.id.notification_center_main_ll).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.notification_center_recylcer_view);
        recyclerView.setHasFixedSize(true);
        final RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        layoutManager = new WrapContentLinearLayoutManager(getContext(), 5.0F);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        contentFrame = (FrameLayout) rootView.findViewById(R.id.content_frame);
        overlayFrame = (FrameLayout) rootView.findViewById(R.id.overlay);
        unreadCountText = (TextView) rootView.findViewById(R.id.unread_msg_count_tv);
        unreadBar = (LinearLayout) rootView.findViewById(R.id.unread_msg_bar);
        loaderFrame = (FrameLayout) rootView.findViewById(R.id.fetching_notifications_loader_fl);
        View loader = rootView.findViewById(R.id.fetching_notifications_loader);
        loaderAnimation = (AnimationDrawable)loader.getBackground();
        overlayFrame.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        hostActivity = getActivity();
        resources = hostActivity.getResources();

        notificationAdapter.setActivity(hostActivity);
        filterListView = new ListView(hostActivity);
        filterListView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        filterListView.setDivider(new ColorDrawable(resources.getColor(R.color.color_84d1d4)));
        filterListView.setDividerHeight((int) resources.getDimension(R.dimen.dp_1));
        filterListView.setId(R.id.notification_filters_list_view);

        ToolbarHelper.setAppBarTitle(hostActivity, toolbar, "Notifications");
        ImageView customAction = new ImageView(hostActivity);
        customAction.setId(R.id.settings);
        customAction.setImageResource(R.drawable.settings);
        customAction.setScaleType(ImageView.ScaleType.CENTER);
        customAction.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(hostActivity, toolbar, customAction);

        LinearLayout layout = new LinearLayout(hostActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        inboxButton = new ImageView(hostActivity);
        inboxButton.setId(R.id.host_inbox_view);
        inboxButton.setImageResource(R.drawable.inbox_unselected);
        inboxButton.setBackgroundResource(android.R.color.transparent);
        inboxButton.setScaleType(ImageView.ScaleType.CENTER);
        inboxButton.setOnClickListener(this);
        inboxButton.setLayoutParams(params);
        layout.addView(inboxButton);

        ImageView settings = new ImageView(hostActivity);
        settings.setId(R.id.app_bar_settings);
        settings.setImageResource(R.drawable.filter_icon);
        settings.setBackgroundResource(android.R.color.transparent);
        settings.setScaleType(ImageView.ScaleType.CENTER);
        settings.setOnClickListener(this);
        params.leftMargin = (int) resources.getDimension(R.dimen.dp_10);
        params.rightMargin = (int) resources.getDimension(R.dimen.dp_10);
        settings.setLayoutParams(params);
        layout.addView(settings);

        ToolbarHelper.addEndView(hostActivity, toolbar, layout);
        ((AppCompatActivity) getActivity()).setSupportActionBar((Toolbar) getActivity().findViewById(R.id.app_bar));
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayShowTitleEnabled(false);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh(false);
            }
        });
        swipeRefresh.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleCount = recyclerView.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                int lastVis = layoutManager.findLastVisibleItemPosition();
                if (dy > 0) {
                    if ((totalCount - visibleCount) <= (lastVis + loadMoreThreshold)) {
                        loadMore(lastCursor);
                    }
                }
            }
        });

        filterListView.setAdapter(filterAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.setAdapter(notificationAdapter);
        notificationModel = new Notification(hostActivity, this);
        notificationCountReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject payload = new JSONObject(intent.getStringExtra("data"));
                    Log.d("receiver", "Got notification count Update: " + payload.toString());
                    showUnreadCount(AppGlobals.unreadCount);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(hostActivity).registerReceiver(notificationCountReceiver, new IntentFilter("notificationCountUpdate"));

        unreadBar.setOnClickListener(this);
        resetUnreadCount();

        connectionStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONObject stateInfo = new JSONObject(intent.getStringExtra("data"));
                    handleConnectionState(stateInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(connectionStateReceiver, new IntentFilter("connection_state"));
    }


    private void showUnreadCount(final int count) {
        if(count > 0) {
            unreadBar.setVisibility(View.VISIBLE);
            unreadCountText.setText(String.format(Locale.US, hostActivity.getResources().getString(R.string.x_new_notifications), count));
        } else {
            unreadBar.setVisibility(View.GONE);
        }
    }

    private void resetUnreadCount() {
        AppGlobals.unreadCount = 0;
        AppGlobals.preferencesEditor.putInt("notification_counts", 0);
        AppGlobals.preferencesEditor.commit();

        JSONObject data = new JSONObject();
        JSONArray broadcastData = new JSONArray();

        try {
            JSONObject payload = new JSONObject();
            payload.put("notification_counts", 0);
            data.put("data", payload);
            data.put("intent-name", "notificationCountUpdate");
            broadcastData.put(data);
            CommonUtils.broadcastIntents(broadcastData);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(hidden) {
            getArguments().putBoolean("reloading", true);
        }
    }

    @Override
    public void onPause() {
        getArguments().putBoolean("reloading", true);
        savedLayoutState = recyclerView.getLayoutManager().onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (savedLayoutState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(savedLayoutState);
        }
        if (notificationAdapter != null) {
            notificationAdapter.setListener(this);
        }
        notifyVisibilityChanged(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationCenterListener) {
            listener = (NotificationCenterListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        if (filterAdapter != null) {
            filterAdapter.setListener(null);
        }
        if (notificationAdapter != null) {
            notificationAdapter.setListener(null);
        }
        if (notificationModel != null) {
            notificationModel.setmListener(null);
        }
        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(notificationCountReceiver);
        notificationCountReceiver = null;
        LocalBroadcastManager.getInstance(hostActivity).unregisterReceiver(connectionStateReceiver);
        connectionStateReceiver = null;

        super.onDestroy();
    }

    @Override
    public void onItemClicked(Notification2 item, int position) {
        markRead(item, position);
        if (item != null) {
            try {
                JSONObject gotoJson = item.getGoTo();
                if (gotoJson != null && gotoJson.optString("g") != null && !(gotoJson.optString("g").equalsIgnoreCase(""))) {
                    listener.onTrackingEvent(gotoJson);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onProfileClicked(int userId) {
        listener.onIndexChanged(userId);
    }

    private void markRead(Notification2 item, int position) {
        try {
            JSONObject payload = item.getJson().getJSONObject("payload");
            SocketHelper socketHelper = AppGlobals.navigationController;
            if (socketHelper != null && socketHelper.getSocket() != null) {
                socketHelper.emitEvent(markReadEventName, payload);
            }
            Notification.markNotificationRead(item.getId());
            item.setReadState(1);
            notificationAdapter.notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void refresh(boolean restore) {
        if (loadingInProgress) {
            swipeRefresh.setRefreshing(false);
        } else {
            resetUnreadCount();
            unreadBar.setVisibility(View.GONE);
            setLoading(true);
            resetPaging();
            NotificationCenterFragment.FetchTask fetchTask = new NotificationCenterFragment.FetchTask("initial_data", 0, restore);
            fetchTask.fetchNotifications(null);
        }
    }

    private void setLoading(boolean load){
        if (load){
            loaderFrame.setVisibility(View.VISIBLE);
            loaderAnimation.start();
        } else {
            loaderFrame.setVisibility(View.GONE);
            loaderAnimation.stop();
        }
    }

    private void handleConnectionState(JSONObject channelState) throws JSONException {

        switch (channelState.getString("state")) {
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
                refresh(false);
                break;
            case "internet_disconnected":
                Log.d(getClass().getName(), "Internet Disconnected.");
                break;
        }
    }


    private void clearAdapter() {
        notificationAdapter.clearItems();
    }

    private void resetPaging() {
        this.reachedEnd = false;
        this.firstPage = true;
        this.lastCursor = Double.MAX_VALUE;
        this.lastItemCount = -1;
        this.reachedStart = false;
    }

    private void loadMore(double cursor) {
        if (!loadingInProgress && !reachedEnd) {
            NotificationCenterFragment.FetchTask fetchTask = new NotificationCenterFragment.FetchTask("more_data", cursor, true);
            fetchTask.fetchNotifications(null);
        }
    }

    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    public class FetchTask {
        String mode;
        double cursor;
        boolean fromStart;

        public FetchTask(String mode, double cursor, boolean fromStart) {
            this.mode = mode;
            this.cursor = cursor;
            this.fromStart = fromStart;
        }

        protected void markLoading() {
            loadingInProgress = true;
        }

        protected Void fetchNotifications(Object post) {
            try {
                switch (mode) {
                    case "initial_data":
                        swipeRefresh.setRefreshing(false);
                        markLoading();
                        notificationModel.getNotifications(currentFilter, 0, false);
                        break;
                    case "more_data":
                        markLoading();
                        notificationModel.getNotifications(currentFilter, cursor, false);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public void addNotificationsToAdapter(final ArrayList<Notification2> notifications, final boolean fromStart) {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
                setLoading(false);
                boolean scrollToTop = false;
                if (fromStart || forceRefresh) {
                    scrollToTop = true;
                    forceRefresh = false;
                    NotificationCenterFragment.this.clearAdapter();
                }

                int notificationCount = 0;
                if (notifications != null) {
                    notificationCount = notifications.size();
                    for (Notification2 notification2 : notifications) {
                        notificationAdapter.addNotification(notification2);
                        lastCursor = notification2.getPaginationTimestamp();

                    }
                    if (scrollToTop) {
                        scrollToTop();
                    }
                    lastItemCount = notificationAdapter.getItemCount();
                }

                if (notificationCount > 0) {
                    reachedEnd = false;
                } else {
                    // Didn't add anything
                    reachedEnd = true;
                }
            }
        });
        loadingInProgress = false;
        NotificationCountHolder.getInstance().setUnreadCount(0);
    }

    @Override
    public void onError(VolleyError error) {
        // See if this is a 401 and the user is logged in
        if (error != null && error.getCause() != null) {
            if ((error.getCause() instanceof ClientError) && ((ClientError)error.getCause()).networkResponse != null
                    && ((ClientError)error.getCause()).networkResponse.statusCode == 401
                    && CommonUtils.isUserLoggedIn()) {

                CommonUtils.restartApp();
                ProfileEditor profileEditor = new ProfileEditor();
                profileEditor.logout();
            } else if ((error.getCause() instanceof TimeoutError)) {
                if (AppGlobals.isOnline) {
                    CommonUtils.showErrorToast("Oops! Request Timeout.", Toast.LENGTH_SHORT);
                }
            } else {
                if (AppGlobals.isOnline) {
                    CommonUtils.showErrorToast("Oops! Unable to Connect", Toast.LENGTH_SHORT);
                }
            }
        }

        setLoading(false);
        loadingInProgress = false;
    }

    /**
    * This interface must be implemented by activities that contain this
    * fragment to allow an interaction in this fragment to be communicated
    * to the activity.
    */
    public interface NotificationCenterListener {
        void onTrackingEvent(JSONObject trackParams);

        void onIndexChanged(int position);

        void onResendAll();
    }

    @Override
    public void onFilterSelected(String filter, int position) {
        String lastSelectedFilter = filterAdapter.getSelectedFilter();
        filterAdapter.setSelectedFilter(filter);
        currentFilter = filter;
        if (lastSelectedFilter == null || !lastSelectedFilter.equalsIgnoreCase(filter)) {
            // Filter has changed, send tracking info
            sendFilterEvent();
        }
        refresh(true);
        hideFilterView(filterListView);

        if(position == 6 && !filterActive){
            filterActive = true;
            inboxButton.setImageDrawable(resources.getDrawable(R.drawable.action_items_filteron));
        } else {
            filterActive = false;
            inboxButton.setImageDrawable(resources.getDrawable(R.drawable.inbox_unselected));
        }
    }

    private void sendFilterEvent() {
        try {
            JSONObject eventData = buildTrackingParams();
            eventData.put("screen", ScreenNames.getScreenName(NotificationCenterFragment.this.getClass().getSimpleName()));
            eventData.put("action", "filter_selection");
            eventData.put("filter", "|"+currentFilter+"|");
            UserData user = AppGlobals.currentUser;
            if (user != null) {
                eventData.put("user_id", user.getUserId());
            }
            AnalyticsTracker.trackEvent("pepo_fe_event", eventData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showFilterView(final View targetView) {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0
        );
        animation.setDuration(200);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        overlayFrame.setVisibility(View.VISIBLE);
        contentFrame.addView(targetView);
        targetView.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {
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

    public void hideFilterView(View targetView) {
        if (targetView != null && targetView.getParent() != null) {
            Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1
            );
            animation.setDuration(200);
            animation.setFillAfter(true);
            animation.setFillEnabled(true);
            overlayFrame.setVisibility(View.GONE);
            contentFrame.removeView(targetView);
            targetView.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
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
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_bar_settings:
                toggleFilterView();
                break;
            case R.id.host_inbox_view:
                if(filterActive) {
                    this.onFilterSelected("all", 0);
                } else {
                    this.onFilterSelected("action_items", 6);
                }
                break;
            case R.id.overlay:
                hideFilterView(filterListView);
                break;
            case R.id.unread_msg_bar:
                forceRefresh = true;
                refresh(false);
                break;
            case R.id.settings:
                listener.onResendAll();
                break;
        }
    }

    private void toggleFilterView() {
        if (filterListView.getParent() != null) {
            hideFilterList();
        } else {
            showFilterView(filterListView);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if(!getArguments().getBoolean("reloading")) {
            refresh(true);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    private void hideFilterList() {
        hideFilterView(filterListView);
    }
}
