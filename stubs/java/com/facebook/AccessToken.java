// Stand-in for the Facebook Android SDK's AccessToken (com.facebook.android:facebook-core).
// The current token is the one a stand-in login set (LoginManager.loginToken), until logOut.
package com.facebook;

import java.util.Date;
import java.util.Set;

/**
 * Unlike the SDK, which also caches the current token and broadcasts its changes, this stub only
 * keeps it in a static field.
 */
public final class AccessToken {
    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final Date expires;
    private static AccessToken current;

    public AccessToken(String token, String userId, Set<String> permissions, Date expires) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
        this.expires = expires;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public Date getExpires() {
        return expires;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }
}
