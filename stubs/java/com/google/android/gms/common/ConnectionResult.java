// Stand-in for Google Play services' ConnectionResult (com.google.android.gms:play-services-basement).
package com.google.android.gms.common;

/**
 * Has no resolution, unlike the SDK's class.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return statusCode;
    }
}
