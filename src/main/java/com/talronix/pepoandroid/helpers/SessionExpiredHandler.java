package com.talronix.pepoandroid.helpers;

/**
 * Ends the app session after the server rejected the user's credentials (HTTP 401).
 */
public class SessionExpiredHandler {

    public void handle() {
        new ProfileEditor().logout();
    }
}
