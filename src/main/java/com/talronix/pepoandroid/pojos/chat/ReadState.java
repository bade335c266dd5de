/*
 * A mutable holder for read-tracking values: a message id, the last-seen and last-sent times, and
 * an unread count. Each value is set and read directly, with no parsing or validation, and all
 * start at 0.
 */
package com.talronix.pepoandroid.pojos.chat;

public class ReadState {

    private long lastSeenAt;
    private long lastSentAt;
    private int unreadCount;
    private long messageId;

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setLastSeenAt(long lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    public long getLastSeenAt() {
        return lastSeenAt;
    }

    public void setLastSentAt(long lastSentAt) {
        this.lastSentAt = lastSentAt;
    }

    public long getLastSentAt() {
        return lastSentAt;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

}
