// Stand-in for the Facebook Android SDK's CallbackManager (com.facebook.android:facebook-core).
// Holds the login callback that LoginManager.registerCallback gives it and hands it the login
// activity's result: RESULT_OK with a current token is a successful login, anything else cancelled.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public final class CallbackManager {
    public static final int LOGIN_REQUEST_CODE = 64206;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private FacebookCallback<LoginResult> loginCallback;

    private CallbackManager() {
    }

    public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && AccessToken.getCurrentAccessToken() != null) {
            loginCallback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
        } else {
            loginCallback.onCancel();
        }
        return true;
    }
}
