// Stand-in for the Facebook Android SDK's LoginResult (com.facebook.android:facebook-login);
// the app's obfuscated name for it was com.facebook.login.e.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken accessToken;

    public LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
