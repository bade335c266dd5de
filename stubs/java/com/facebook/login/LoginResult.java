// Stand-in for the Facebook Android SDK's LoginResult (com.facebook.android:facebook-login);
// the app's obfuscated name for it was com.facebook.login.e. The stand-in login never succeeds,
// so no LoginResult is made.
package com.facebook.login;

import com.facebook.AccessToken;

public final class LoginResult {
    private final AccessToken accessToken;

    private LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }
}
