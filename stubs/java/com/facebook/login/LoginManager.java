// Stand-in for the Facebook Android SDK's LoginManager (com.facebook.android:facebook-login).
// There is no Facebook app or server here: a login returns to the fragment as a cancelled login
// activity would (request code 64206, RESULT_CANCELED), and the fragment passes that result to
// its CallbackManager, which calls the registered callback's onCancel.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.registerLoginCallback(callback);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        returnCancelled(fragment);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        returnCancelled(fragment);
    }

    public void logOut() {
    }

    private static void returnCancelled(final Fragment fragment) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                fragment.onActivityResult(CallbackManager.LOGIN_REQUEST_CODE, Activity.RESULT_CANCELED, null);
            }
        });
    }
}
