// Stand-in for the Facebook Android SDK's Profile (com.facebook.android:facebook-core).
// The stand-in keeps no profile (its Graph answers carry no name or picture), so there is never a current one.
package com.facebook;

import android.net.Uri;

public final class Profile {
    private final String id;

    private Profile(String id) {
        this.id = id;
    }

    public static Profile getCurrentProfile() {
        return null;
    }

    public static void fetchProfileForCurrentAccessToken() {
    }

    public String getId() {
        return id;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture?width=" + width + "&height=" + height);
    }
}
