package com.talronix.pepoandroid.helpers.chat;

/**
 * Faves or unfaves a conversation for the current user.
 */
public class FaveHelper {

    public void setFave(long conversationId, boolean fave) {
        new ConversationApi().faveConversation(conversationId, fave);
    }
}
