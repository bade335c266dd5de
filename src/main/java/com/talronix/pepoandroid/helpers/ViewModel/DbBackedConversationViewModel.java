/*
 * Variant of the conversation view model whose db flag is on, so its loads also start a database
 * fetch, when none is running, alongside the network request.
 */
package com.talronix.pepoandroid.helpers.ViewModel;

public class DbBackedConversationViewModel extends ConversationMessagesViewModel {

    public DbBackedConversationViewModel(long conversationId) {
        super(conversationId);
    }

    @Override
    public void setListener(ConversationMessagesListener listener) {
        super.setListener(listener);
    }

    @Override
    protected boolean isDbFetchEnabled() {
        return true;
    }

}
