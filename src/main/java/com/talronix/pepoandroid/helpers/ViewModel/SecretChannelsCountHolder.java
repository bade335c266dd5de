/*
 * Holds the secret-channel unread count in memory, seeded from preferences when the single
 * instance is first built. updateFromJson and setUnreadCount both funnel into setUnreadCount,
 * which writes the new value back to preferences and then tells every registered listener.
 * getUnreadCount only reads the field.
 */
package com.talronix.pepoandroid.helpers.ViewModel;

import com.talronix.pepoandroid.helpers.UserPreferences;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The count of secret channels with unread messages, kept in preferences. A response whose data
 * carries "secret_channels_unread" sets it. Listeners hear every change, on the thread that made
 * it.
 */
public class SecretChannelsCountHolder {

    private static SecretChannelsCountHolder instance;

    private int unreadCount;
    private ArrayList<SecretChannelsCountListener> listeners = new ArrayList<>();

    public static synchronized SecretChannelsCountHolder getInstance() {
        if (instance == null) {
            instance = new SecretChannelsCountHolder();
        }
        return instance;
    }

    private SecretChannelsCountHolder() {
        // Seeding here lets getUnreadCount return the saved count before any response arrives.
        unreadCount = UserPreferences.getInstance().getSecretChannelsUnread();
    }

    public void updateFromJson(JSONObject data) {
        if (data.has("secret_channels_unread")) {
            setUnreadCount(data.optInt("secret_channels_unread"));
        }
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int count) {
        // An unchanged value returns early, so repeated responses with the same count cause no
        // preference write and no callbacks.
        if (count == unreadCount) {
            return;
        }
        // Any int is accepted here, including negatives.
        unreadCount = count;
        UserPreferences.getInstance().setSecretChannelsUnread(count);
        UserPreferences.getInstance().commit();
        // Looping over a copy lets a listener add or remove itself inside its callback without a
        // ConcurrentModificationException.
        for (SecretChannelsCountListener listener : new ArrayList<>(listeners)) {
            listener.onSecretChannelsUnreadChanged(count);
        }
    }

    public void addListener(SecretChannelsCountListener listener) {
        // Registering the same listener twice keeps one entry, so it is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SecretChannelsCountListener listener) {
        listeners.remove(listener);
    }

    public interface SecretChannelsCountListener {
        void onSecretChannelsUnreadChanged(int numberOfUnreadChannels);
    }
}
