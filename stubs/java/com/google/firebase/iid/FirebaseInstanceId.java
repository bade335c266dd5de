// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), not served here.
// The token comes from a local generator (a random id), kept in the app's preferences from the first start
// (FirebaseInitProvider); no Firebase server.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token = "local-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    /** At the app's start: takes up the token kept by an earlier start, or keeps this one; true when none was kept. */
    public static boolean restore(Context context) {
        SharedPreferences kept = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
        boolean first = !kept.contains("token");
        if (first) {
            kept.edit().putString("token", INSTANCE.token).commit();
        }
        INSTANCE.token = kept.getString("token", INSTANCE.token);
        return first;
    }
}
