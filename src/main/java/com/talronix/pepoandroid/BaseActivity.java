/*
 * Base screen that other activities extend to share network banners, message-status snackbars,
 * screen tracking and user-session start-up. onResume makes this the application's current
 * activity and registers it for connectivity, airplane-mode and local message-status broadcasts,
 * and onPause undoes each registration, so the two must stay paired. The status receiver shows a
 * success or failure snackbar for a chat that is not already in front, and tapping it reopens that
 * conversation through onClick and openChatScreen. refreshNetworkViews adds or removes the offline
 * view and a three-second second view inside the container passed to initViews. Screen names go to
 * the tracking manager and into analytics event parameters.
 */
package com.talronix.pepoandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;
import com.talronix.pepoandroid.customview.FailureSnackbar;
import com.talronix.pepoandroid.customview.NoInternetView;
import com.talronix.pepoandroid.customview.NoInternetView2;
import com.talronix.pepoandroid.customview.SuccessSnackbar;
import com.talronix.pepoandroid.fragments.AddReplyFragment;
import com.talronix.pepoandroid.fragments.ChatFragment;
import com.talronix.pepoandroid.fragments.FacebookVerifyFragment;
import com.talronix.pepoandroid.fragments.MessageDetailsFragment;
import com.talronix.pepoandroid.fragments.SettingsWebViewFragment;
import com.talronix.pepoandroid.fragments.SpotlightMessageViewFragment;
import com.talronix.pepoandroid.fragments.SpotlightViewFragment;
import com.talronix.pepoandroid.helpers.AirplaneModeReceiver;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ConnectivityReceiver;
import com.talronix.pepoandroid.helpers.FirebaseInstanceService;
import com.talronix.pepoandroid.helpers.SocketHelper;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.postmessage.MessageSenderProvider;
import com.talronix.pepoandroid.helpers.sqlite.models.PendingMessageEntityModel;
import com.talronix.pepoandroid.helpers.tracking.TrackingRefManager;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity implements View.OnClickListener, SettingsWebViewFragment.OnSettingsWebViewFragmentInteraction, ConnectivityReceiver.ConnectivityListener {

    private NoInternetView2 errorView;
    private NoInternetView noInternetView;
    private ViewGroup container;
    private MyApplication application;
    private boolean screenTracked = false;
    private String screenName = "", refScreenName = "";
    /**
     * Receives only while registered, between onResume and onPause; any exception while handling
     * an intent is caught and printed rather than propagated.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                Fragment fragment = BaseActivity.this.getSupportFragmentManager().findFragmentById(R.id.home_layout);
                // Reads as 0 when the extra is absent, and openChatScreen then opens nothing for a
                // tap.
                long chatId = intent.getLongExtra("chat_id", 0);
                // No snackbar when the fragment in home_layout already shows this chat (chat,
                // reply, message detail or either spotlight view), when this screen is the host
                // inbox, or when the user is soft-logged out. Example: a ChatFragment for chat 42
                // in front and a broadcast for chat 42 shows nothing, while one for chat 43 shows
                // a snackbar.
                if (!(fragment!=null&&((fragment instanceof ChatFragment && ((ChatFragment) fragment).getChatId()==chatId) || (fragment instanceof AddReplyFragment && ((AddReplyFragment) fragment).getConversationId()==chatId)
                    || (fragment instanceof MessageDetailsFragment && ((MessageDetailsFragment) fragment).getConversationId()==chatId) ||(fragment instanceof SpotlightMessageViewFragment && ((SpotlightMessageViewFragment) fragment).getChatId()==chatId)
                    ||(fragment instanceof SpotlightViewFragment && ((SpotlightViewFragment) fragment).getConversationId()==chatId)))&&!(BaseActivity.this instanceof HostInboxActivity)&&!UserPreferences.getInstance().isSoftLoggedOut()){
                    int state = intent.getIntExtra("status", 0);
                    String message = intent.getStringExtra("status_message");
                    long anchoringMessageId = intent.getLongExtra("anchoring_message_id", 0);
                    long messageId = intent.getLongExtra("message_id", 0);
                    long parentMessageId = intent.getLongExtra("parent_message_id", 0);
                    // A cancelled send gives no snackbar, and this is checked before the status is
                    // acted on.
                    if(intent.getBooleanExtra("is_manually_cancelled",false)){
                        return;
                    }
                    // Status 5 gives the success snackbar and 6 the failure one; any other value
                    // does nothing.
                    if (state == 5) {
                        showSuccessSnackbar(chatId, anchoringMessageId, parentMessageId, message);
                        // The success dialog appears only when this message id equals the sender's
                        // last id; other messages get just the snackbar.
                        if(MessageSenderProvider.getInstance().getLastId()==messageId){
                            PendingMessageEntityModel.getInstance().showMessageSuccessDialog(messageId,anchoringMessageId,true);
                        }
                    } else if (state == 6) {
                        showFailureSnackbar(chatId, anchoringMessageId, parentMessageId,  message);
                    }
                }
            }catch (Exception e){
              e.printStackTrace();
            }

        }
    };

    public NoInternetView2 getErrorView() {
        return errorView;
    }

    /**
     * Does nothing until initViews has created the error view.
     */
    public void setErrorText(String text) {
        if (errorView != null)
            errorView.setErrorText(text);
    }

    public NoInternetView getNoInternetView() {
        return noInternetView;
    }

    /**
     * Must run before the network views are used: until then refreshNetworkViews returns early,
     * and setViewLayoutParams needs both views. The views are built against the group but not
     * added to it here.
     */
    public void initViews(ViewGroup srcViewGroup){
        container = srcViewGroup;
        errorView = new NoInternetView2(this, container);
        errorView.setOnClickListener(this);
        noInternetView = new NoInternetView(this, container);
    }

    public void setViewLayoutParams(ViewGroup.LayoutParams params){
        errorView.setLayoutParams(params);
        noInternetView.setLayoutParams(params);
    }

    /**
     * The referring screen is read at construction, before this screen names itself, so it holds
     * whichever screen was current when this activity was created.
     */
    public BaseActivity(){
        super();
        setRefScreenName(TrackingRefManager.getInstance().getCurrentScreen());
    }

    public BaseActivity(String screenName) {
        super();
        setRefScreenName(TrackingRefManager.getInstance().getCurrentScreen());
        // Set after the referrer is captured; in the other order the referrer would be this
        // screen's own name.
        setScreenName(screenName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast to MyApplication; onResume and clearActivityReferences depend on this field being
        // set.
        application = (MyApplication) getApplicationContext();
        CommonUtils.initScreenConfig(this);
        // Also called from onResume, so a user set after creation gets the socket connected on the
        // next resume.
        initUserSession();
    }

    /**
     * A subclass returning false stops connectivity callbacks from redrawing the network views;
     * onPostResume still refreshes them.
     */
    protected boolean shouldShowNetworkBar(){
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Cleared again in onPause and onDestroy only if this activity is still the current one.
        application.setCurrentActivity(this);

        registerNetworkReceivers();

        String name = getScreenName();
        // Setting the stored name again pushes it back to the tracking manager, which another
        // screen may have changed while this one was hidden.
        if(!TextUtils.isEmpty(name)){
            setScreenName(name);
        }

        if (errorView!=null)
            errorView.setOnClickListener(this);
        // Matched by the unregister call in onPause; snackbars arrive only while this screen is
        // resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("message_status_changed_"));
        manageNotifications();

        initUserSession();
    }

    private void manageNotifications(){
        // Notification setup runs only for a signed-in user who is not soft-logged out.
        if(AppGlobals.currentUser != null && !UserPreferences.getInstance().isSoftLoggedOut()) {
            FirebaseInstanceService instanceService = new FirebaseInstanceService();
            instanceService.manageNotifications();
        }
    }

    private void registerNetworkReceivers(){
        IntentFilter counterActionFilter = new IntentFilter();
        counterActionFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The listener is held statically by the receiver, so the most recently resumed activity
        // gets the callbacks; onPause sets it back to null.
        ConnectivityReceiver.setListener(this);
        // Both receivers are shared instances, so each registration here needs the matching
        // unregisterReceiver in onPause; Android throws when unregistering a receiver that is not
        // registered.
        registerReceiver(ConnectivityReceiver.getInstance(), counterActionFilter);

        IntentFilter airpLaneModeFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        registerReceiver(AirplaneModeReceiver.getInstance(), airpLaneModeFilter);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Draws the network views for the current state after resume, even if no connectivity
        // broadcast arrives.
        refreshNetworkViews();
    }

    private void unregisterNetworkReceivers(){
        unregisterReceiver(ConnectivityReceiver.getInstance());
        ConnectivityReceiver.setListener(null);
        unregisterReceiver(AirplaneModeReceiver.getInstance());
    }

    @Override
    protected void onPause() {
        // Runs before the receivers are unregistered and before the superclass pause.
        clearActivityReferences();
        unregisterNetworkReceivers();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        clearActivityReferences();
        super.onDestroy();
    }

    private void clearActivityReferences(){
        // Clears the application's current activity only when it is this one, so a screen that has
        // already resumed keeps its place when this one pauses or is destroyed later.
        if (equals(application.getCurrentActivity()))
            application.setCurrentActivity(null);
        if(errorView!=null)
            errorView.setOnClickListener(null);
    }


    @Override
    public void onConnectivityChanged(boolean hasConnection) {
        Log.d(getClass().getName(), "Internet Connection status::"+hasConnection);
        // refreshNetworkViews reads the global connected flag, not this argument, so the shared
        // state is updated first.
        CommonUtils.updateConnectionState(hasConnection);
        if (shouldShowNetworkBar())
            refreshNetworkViews();
    }

    public void refreshNetworkViews(){
        // Does nothing before initViews or when the activity has no container.
        if(container == null ||(errorView == null || noInternetView == null))
            return;
        if (AppGlobals.isNetworkConnected){
            // When connected, the second view is added only if the offline view was showing (a
            // switch from offline), and it is removed again 3000 ms later; if the offline view was
            // not showing, nothing new appears.
            if (noInternetView.getParent() == null && errorView!=null && errorView.getParent()!=null) {
                container.addView(noInternetView);
                container.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(noInternetView);
                    }
                },3000);
            }
            if (null != errorView && errorView.getParent() != null){
                container.removeView(errorView);
            }
        } else {
            // When offline, the view is added if detached; if it is already attached, it is
            // removed and added again so it moves to the end of the container's children.
            if (errorView.getParent()==null) {
                container.addView(errorView);
            }else if(errorView != null && errorView.getParent() !=null) {
                container.removeView(errorView);
                container.addView(errorView);
            }
        }
    }

    public void showSuccessSnackbar(final long chatId, final long anchoringMessageId, final long parentMessageId, String message){
        // Duration 0 goes to make; the id and tags set below carry the chat, anchoring and parent
        // ids that onClick reads back.
        SuccessSnackbar successSnackbar = SuccessSnackbar.make((ViewGroup) findViewById(android.R.id.content), 0);
        successSnackbar.setText(message);
        View v = successSnackbar.getView();
        v.setId(R.id.snackbar);
        // Stored as Long because onClick casts the tags back to long, and that fails on any other
        // boxed type.
        v.setTag(R.id.chat_id, Long.valueOf(chatId));
        v.setTag(R.id.anchoring_message_id, Long.valueOf(anchoringMessageId));
        v.setTag(R.id.parent_message_id, Long.valueOf(parentMessageId));
        v.setOnClickListener(this);
        successSnackbar.show();
    }

    public void showFailureSnackbar(final long chatId, final long anchoringMessageId, final long parentMessageId, String message){
        FailureSnackbar failureSnackbar = FailureSnackbar.make((ViewGroup) findViewById(android.R.id.content), 0);
        failureSnackbar.setText(message);
        View v = failureSnackbar.getView();
        v.setId(R.id.snackbar);
        v.setTag(R.id.chat_id, Long.valueOf(chatId));
        v.setTag(R.id.anchoring_message_id, Long.valueOf(anchoringMessageId));
        v.setTag(R.id.parent_message_id, Long.valueOf(parentMessageId));
        v.setOnClickListener(this);
        failureSnackbar.show();
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
        TrackingRefManager.getInstance().setCurrentScreen(screenName);
    }

    public String getScreenName() {
        return screenName;
    }

    public String getRefScreenName() {
        return refScreenName;
    }

    public void setRefScreenName(String refScreenName) {
        this.refScreenName = refScreenName;
    }

    public void trackScreenView() {
        sendScreenViewEvent(false);
    }

    public void sendScreenViewEvent(boolean force) {
        // Sends at most once per instance unless forced; screenTracked is set even when a
        // subclass's buildScreenParams returns null and no event is sent.
        final Boolean track = force || !screenTracked;
        if (track) {
            final JSONObject eventParams = buildScreenParams();
            if (eventParams != null) {
                AnalyticsTracker.trackEvent("fb_mobile_content_view",eventParams);
            }
            screenTracked = true;
        }
    }

    protected JSONObject buildScreenParams() {
        // Each key is added only when its value is present, so an unnamed screen or no signed-in
        // user gives fewer keys; a put that throws is printed and skipped.
        JSONObject params = new JSONObject();

        String screenName = getScreenName();
        if (!TextUtils.isEmpty(screenName)) {
            try {
                params.put("screen", screenName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        String refScreenName = getRefScreenName();
        if (!TextUtils.isEmpty(refScreenName)) {
            try {
                params.put("ref_screen", refScreenName);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        UserData userData = AppGlobals.currentUser;
        if(userData != null){
            int userId = userData.getUserId();
            try {
                params.put("user_id", userId);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return  params;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.snackbar:
                // Unboxes the three Long tags set by the snackbar methods; a view with this id but
                // without those tags would fail on the cast.
                openChatScreen((long)view.getTag(R.id.chat_id),(long)view.getTag(R.id.anchoring_message_id),(long)view.getTag(R.id.parent_message_id));
                break;
            case R.id.main_layout:
                // Removes the offline view from whichever parent holds it.
                if (errorView!=null&&errorView.getParent()!=null){
                    ((ViewGroup)errorView.getParent()).removeView(errorView);
                }
                break;
            default:

        }
    }

    private void openChatScreen(long chatId, long anchoringMessageId, long parentMessageId) {
        // A positive parent and chat open the message detail thread positioned at the anchoring
        // message; a chat alone opens the chat at the anchoring message; chat id 0 opens nothing.
        // Example: chat 7, parent 0, anchoring 15 opens ChatActivity with message_id 15.
        if(parentMessageId>0&&chatId>0) {
            Intent intent = new Intent();
            intent.setClass(this, MessageDetailActivity.class);
            intent.putExtra("conversation_id", chatId);
            intent.putExtra("message_id", parentMessageId);
            intent.putExtra("position", anchoringMessageId);
            intent.putExtra("view_type", MessageDetailsFragment.MODE_DEFAULT);
            intent.putExtra("open_chat", false);
            intent.putExtra("read_only", false);
            startActivity(intent);
        }else if(chatId > 0) {
            Intent intent = new Intent();
            intent.setClass(this, ChatActivity.class);
            intent.putExtra("conversation_id", chatId);
            intent.putExtra("message_id", anchoringMessageId);
            intent.putExtra("status", "active");
            intent.putExtra("show_delete_msg_popup", false);
            intent.putExtra("position", 0);
            intent.putExtra("is_creator", false);
            startActivity(intent);
        }
    }

    public void openSettingsWebView(String tagString) {
        // Chat id 0 means no chat, since setChatId is called only for positive ids.
        openSettingsWebView(tagString, 0);
    }

    public void openSettingsWebView(String tagString, long chatId) {
        FragmentManager fm = getSupportFragmentManager();
        SettingsWebViewFragment fragment = SettingsWebViewFragment.newInstance(tagString);
        if(chatId > 0)
            fragment.setChatId(chatId);
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Replaces whatever is in home_layout and adds the change to the back stack under
        // Settings, so back returns to the previous fragment.
        ft.replace(R.id.home_layout, fragment, "Settings");
        ft.addToBackStack("Settings");
        ft.commit();

        // Leaves fullscreen and sets the status bar colour after a delay, once the fragment
        // transaction is committed.
        CommonUtils.exitFullscreen(this);
        CommonUtils.setStatusBarColorDelayed(this, R.color.pepo_status_bar_blue);
    }

    /**
     * Opens Facebook verification over home_layout, for the hosts whose fragments ask for it
     * (settings, profile, contacts).
     */
    public void onVerifyStatusClicked() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FacebookVerifyFragment facebookVerifyFragment = FacebookVerifyFragment.newInstance();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Slides in from the bottom on entry and out to the bottom on back, with no animation for
        // the fragment being replaced.
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.no_animation, R.anim.no_animation, R.anim.slide_out_bottom);
        fragmentTransaction.replace(R.id.home_layout, facebookVerifyFragment, FacebookVerifyFragment.class.getSimpleName());
        fragmentTransaction.addToBackStack(FacebookVerifyFragment.class.getSimpleName());
        fragmentTransaction.commit();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.w(BaseActivity.class.getSimpleName(), " low memory warning received");
        // Also written to the Crashlytics log, so a later crash report includes the low-memory
        // warning.
        Crashlytics.log("Low memory warning received");
    }

    @Override
    public void onBack() {
        // The settings fragment's back request is handled like the system back button.
        onBackPressed();
    }

    protected void initUserSession(){
        // Nothing connects without a signed-in user; since onResume calls this again, a user set
        // later connects on the next resume.
        if(AppGlobals.currentUser != null){
            // the socket's owner as the app's code reads it: navigationController (notifications, spotlights, reactions, logout)
            AppGlobals.socketHelper = AppGlobals.navigationController = SocketHelper.getInstance();
            SocketHelper.getInstance().connect();
        }
    }
}
