// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), not served here.
// The token comes from a local generator (a random id, one per process); no Firebase server.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = "local-" + UUID.randomUUID();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
