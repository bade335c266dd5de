// Stand-in for the Facebook Android SDK's LoginManager (com.facebook.android:facebook-login).
// There is no Facebook app or server here: a login returns to the fragment as the login activity
// would (request code 64206), and the fragment passes that result to its CallbackManager, which
// calls the registered callback. By default the login is cancelled (RESULT_CANCELED); only when a
// test has set loginToken does it succeed (RESULT_OK) with that access token as the current one,
// for a Facebook user id made from the token (same token, same id).
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    /** The access token the next logins answer with; null (the default) cancels them. */
    public static String loginToken;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        returnResult(fragment, permissions);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        returnResult(fragment, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static void returnResult(final Fragment fragment, Collection<String> permissions) {
        final String token = loginToken;
        if (token != null) {
            AccessToken.setCurrentAccessToken(new AccessToken(token, String.valueOf(token.hashCode() & 0x7fffffffL),
                    new HashSet<>(permissions), new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000)));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, token != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
        });
    }
}
