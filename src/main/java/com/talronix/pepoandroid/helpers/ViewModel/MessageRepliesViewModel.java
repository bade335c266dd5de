package com.talronix.pepoandroid.helpers.ViewModel;

public class MessageRepliesViewModel {
    public MessageRepliesViewModel(long messageId, long conversationId) {}
    public void setListener(MessageRepliesListener l) {}
    public void loadReplies(String d, long id) {}
    public void toggleFirstReplyReceiver(boolean b) {}
    public void deleteMessage(long id, String t) {}
    public void deleteItem(long id, String t) {}
    public void loadPendingMessages() {}
    public void subscribe() {}
    public void updateLocation(com.talronix.pepoandroid.pojos.Place p, String t) {}
    public void increaseViewCount() {}
    public void reportMessage(long id, String t) {}
    public void reportAbuse(long id, String t) {}
    public void loadMessage() {}
    public interface MessageRepliesListener {}
}
