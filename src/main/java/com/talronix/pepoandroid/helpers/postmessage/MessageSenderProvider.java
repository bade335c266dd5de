/*
 * A single process-wide registry that maps message ids to their MessageSender, so that each
 * message has at most one active sender. Every map operation is synchronized on the instance.
 * MessageSender removes its own entry when a post succeeds or fails, and the next createSender
 * call then builds a fresh sender for a retry.
 */
package com.talronix.pepoandroid.helpers.postmessage;

import android.util.Log;

import java.util.HashMap;

public class MessageSenderProvider {
    private static boolean DEBUG = false;
    private static String TAG = "MsgSenderProvider";

    private static final MessageSenderProvider INSTANCE = new MessageSenderProvider();
    private long lastId = 0;
    /**
     * Keyed by message id; entries are added only by createSender and removed only by
     * removeSender.
     */
    private HashMap<Long, MessageSender> senders;

    private MessageSenderProvider() {
        senders = new HashMap<>();

        if(DEBUG)
            Log.d(TAG, "Creating new instance of MessageSenderProvider");
    }

    public static MessageSenderProvider getInstance() {
        return INSTANCE;
    }

    public synchronized boolean containsSender(Long id) {
        return senders.containsKey(id);
    }

    public synchronized MessageSender getSender(Long id) {
        return senders.get(id);
    }

    /**
     * Returns the new sender only when none existed. On a repeat call it returns null and logs the
     * source on the existing sender, so callers must then use getSender.
     */
    public synchronized MessageSender createSender(Long id, String createSrc) {
        MessageSender sender = senders.get(id);
        MessageSender newSender = null;
        if(sender == null) {
            newSender = new MessageSender(id);
            newSender.setCreateSrc(createSrc);
            senders.put(id, newSender);
            if(DEBUG)
                Log.d(TAG, "Created MessageSender for messageId = " + id);
        } else {
            sender.addInvalidCreateSource(createSrc);
            Log.w(TAG, "create called even when the messageSender already exists. messageId = " + id);
        }
        return newSender;
    }

    /**
     * Returns false and logs a warning when the id is not registered, which happens when a sender
     * is removed twice.
     */
    public synchronized boolean removeSender(Long id) {
        boolean success = false;
        if(senders.containsKey(id)) {
            senders.remove(id);
            success = true;
            if(DEBUG)
                Log.d(TAG, "Removed MessageSender for messageId = " + id);
        } else {
            Log.w(TAG, "remove called for non-existent MessageSender. messageId = " + id);
        }
        return success;
    }


    /**
     * A plain value kept outside the map and outside the lock.
     */
    public void setLastId(long newId) {
        lastId = newId;
    }

    public long getLastId() {
        return lastId;
    }
}
