package com.talronix.pepoandroid.helpers.listeners;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * This class keeps track of listeners that need to be notified of user state changes.
 */
public class UserListenerRegistry {
    private static final UserListenerRegistry instance = new UserListenerRegistry();

    public static UserListenerRegistry getInstance() {
        return instance;
    }

    /**
     * Listeners are held weakly, so registering does not keep a listener alive. A listener that is
     * collected without being unregistered is removed the next time notifyListeners runs for that
     * user. A user's list stays in the map even after it becomes empty.
     */
    private HashMap<Integer, ArrayList<WeakReference<UserStateListener>>> listenersByUserId = new HashMap<>();

    /**
     * Interface to be implemented by everything that wants to get notified of user state changes.
     */
    public interface UserStateListener {
        void onUserStateChanged(int userId, boolean isFollowed);
    }

    /**
     * Add listener that needs to be notified of user state changes.
     *
     * @param userId   - Id of the user that needs to be monitored.
     * @param listener - The listener to be notified.
     */
    public void register(int userId, UserStateListener listener) {
        // Duplicates are detected with equals(). Cleared references are skipped during the check
        // but are not removed here.
        if (listener == null) return;

        ArrayList<WeakReference<UserStateListener>> listOfListeners = listenersByUserId.get(userId);

        boolean alreadyPresent = false;

        if (listOfListeners != null) {
            ListIterator<WeakReference<UserStateListener>> listenerListIterator = listOfListeners.listIterator();
            while (listenerListIterator.hasNext()) {
                UserStateListener stateListener = listenerListIterator.next().get();
                if (stateListener != null && stateListener.equals(listener)) {
                    alreadyPresent = true;
                    break;
                }
            }
        } else {
            listOfListeners = new ArrayList<>();
        }

        if (!alreadyPresent) {
            listOfListeners.add(new WeakReference<UserStateListener>(listener));

            Log.d(this.getClass().getName(), "Registering userId::" + userId);
            // Needed when the list was created just above. For a list that already exists, this
            // put stores the same object again.
            listenersByUserId.put(userId, listOfListeners);
        } else {
            Log.d(this.getClass().getName(), "Found Duplicates while registering");
        }
    }

    /**
     * Removes the given listener from list of user state listeners.
     *
     * @param userId   - Id of the user that was being watched for state changes.
     * @param listener - The listener to be removed.
     */
    public void unregister(int userId, UserStateListener listener) {
        // Removes only the first matching entry. Cleared references are left for notifyListeners
        // to prune.
        if (listener == null) return;

        ArrayList<WeakReference<UserStateListener>> listOfListeners = listenersByUserId.get(userId);

        if (listOfListeners == null) return;

        ListIterator<WeakReference<UserStateListener>> listenerListIterator = listOfListeners.listIterator();

        while (listenerListIterator.hasNext()) {
            WeakReference<UserStateListener> stateListener = listenerListIterator.next();
            UserStateListener current = stateListener.get();
            if (current != null && current.equals(listener)) {
                Log.d(this.getClass().getName(), "unRegistering userId::" + userId);
                listenerListIterator.remove();
                break;
            }
        }
        listenersByUserId.put(userId, listOfListeners);
    }

    /**
     * Notify all listeners for a given user.
     *
     * @param userId            - The user who's state has to be notified to listeners.
     * @param isFollowed        - The state passed on to the listeners.
     */
    public void notifyListeners(final int userId, boolean isFollowed) {
        // Listeners must not register or unregister for the same userId from inside
        // onUserStateChanged. The list is being iterated, and the ArrayList iterator would throw
        // ConcurrentModificationException.
        ArrayList<WeakReference<UserStateListener>> listOfListeners = listenersByUserId.get(userId);
        if (listOfListeners == null) return;

        Iterator<WeakReference<UserStateListener>> listenerListIterator = listOfListeners.iterator();

        while (listenerListIterator.hasNext()) {
            WeakReference<UserStateListener> weakReference = listenerListIterator.next();
            if (weakReference.get() == null) {
                // Cleared references are dropped through the iterator, which is the only removal
                // allowed during this loop.
                listenerListIterator.remove();
            } else {
                weakReference.get().onUserStateChanged(userId, isFollowed);
            }
        }
    }
}
