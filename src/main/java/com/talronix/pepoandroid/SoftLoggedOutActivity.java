/*
 * Offers a soft-logged-out user two choices: sign in again as the stored user, or log out and
 * restart the app. Sign-in goes through UserRequests, whose answer arrives in onSoftLoginResponse.
 * On success the soft-logout mark is cleared and the launch activity is opened, with the intent
 * that started this screen forwarded to it. That intent is kept in the SignUpFlowManager
 * singleton, updated by onNewIntent, and read in openLaunchClass just before the singleton is
 * cleared.
 */
package com.talronix.pepoandroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;
import com.talronix.pepoandroid.helpers.ProfileEditor;
import com.talronix.pepoandroid.helpers.SocketHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.SignUpFlowManager;
import com.talronix.pepoandroid.helpers.UserPreferences;
import com.talronix.pepoandroid.helpers.chat.UserRequests;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.production.R;

import org.json.JSONObject;

/**
 * Shown to a soft-logged-out user: sign in again as the stored user or log out.
 */

public class SoftLoggedOutActivity extends BaseActivity implements View.OnClickListener, UserRequests.SoftLoginListener {

    /**
     * One request helper per activity; its soft-login listener is set in onResume, and answers
     * come back to onSoftLoginResponse.
     */
    private UserRequests userRequests = new UserRequests();
    private TextView loginButton;
    private TextView logoutButton;
    private CircleImageView avatarView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the launching intent so openLaunchClass can copy its action, data and extras onto the
        // intent for the launch class.
        SignUpFlowManager.getInstance().setPendingIntent(getIntent());
        setContentView(R.layout.soft_logged_out);
        setUpViews();
    }

    @Override
    protected boolean shouldShowNetworkBar() {
        // Keeps the base activity from showing its network bar on this screen.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the stored pending intent is replaced; getIntent keeps returning the first intent,
        // and openLaunchClass reads the stored one.
        SignUpFlowManager.getInstance().setPendingIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        userRequests.setSoftLoginListener(this);
    }

    @Override
    public void onSoftLoginResponse(JSONObject response) {
        try {
            // A response without a boolean "success" throws and ends in the catch below, so no
            // dialog is shown.
            boolean success = response.getBoolean("success");
            if (!success) {
                JSONObject error = response.getJSONObject("err");
                // Every failure shows the same generic message; the contents of the error object
                // are not shown.
                DialogHelper.showActivityOkayDialog(this, "Log in", getString(R.string.something_went_wrong), "");
            } else {
                // The three preference changes are saved together by commit before the launch
                // activity is opened.
                UserPreferences.getInstance().clearSoftLogout();
                UserPreferences.getInstance().setNotificationStatus(0, "");
                UserPreferences.getInstance().commit();
                openLaunchClass();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openLaunchClass() {
        // Without a launch class, the user stays on this screen and sees the error dialog.
        Class target = SignUpFlowManager.getInstance().getLaunchClass();
        if (target != null) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(SoftLoggedOutActivity.this, target);
            if(SignUpFlowManager.getInstance().getPendingIntent() != null) {
                Intent pendingIntent = SignUpFlowManager.getInstance().getPendingIntent();
                intent.setAction(pendingIntent.getAction());
                intent.setData(pendingIntent.getData());
                if(pendingIntent.getExtras() != null) {
                    intent.putExtras(pendingIntent.getExtras());
                }
            }
            // Cleared only after the pending intent has been copied, since both the launch class
            // and that intent come from this singleton.
            SignUpFlowManager.clearInstance();
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            DialogHelper.showActivityOkayDialog(this, "Log in", getString(R.string.something_went_wrong), "");
        }
    }

    @Override
    protected void initUserSession() {
        // Replaces the base session setup with a disconnect of the socket singleton, done only
        // when getInstance returns one.
        SocketHelper socketHelper = SocketHelper.getInstance();
        if (socketHelper != null) {
            socketHelper.disconnect();
        }
    }

    private void setUpViews() {
        UserData currentUser = AppGlobals.currentUser;
        avatarView = (CircleImageView) findViewById(R.id.profile_img);
        ImageUtil.loadImage(currentUser.getProfileImg(), avatarView, false);
        loginButton = (TextView) findViewById(R.id.login_btn);
        // The button label is the sign_in_as string with the user's full name filled in.
        loginButton.setText(getString(R.string.sign_in_as, currentUser.getFullName()));
        loginButton.setOnClickListener(this);

        logoutButton = (TextView) findViewById(R.id.logout_button);
        logoutButton.setOnClickListener(this);
        ToolbarHelper.expandTouchArea(logoutButton, 20);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_btn:
                // The result comes back through the listener set in onResume, in
                // onSoftLoginResponse.
                userRequests.softLogin();
                break;
            case R.id.logout_button:
                // Logout runs before the restart.
                new ProfileEditor().logout();
                CommonUtils.restartApp();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
