/*
 * Variant of the conversation view model that adds {"filter": filter} to every request's extra
 * params and reports itself as filtered, so it never gets the widget message or an upward
 * follow-up load.
 */
package com.talronix.pepoandroid.helpers.ViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class FilteredConversationViewModel extends ConversationMessagesViewModel {
    String filter = "";
    public FilteredConversationViewModel(long conversationId, String filter) {
        super(conversationId);

        this.filter = filter;
    }

    @Override
    protected JSONObject createExtraParams() {
        JSONObject params;
        try {
            params = new JSONObject();
            params.put("filter", filter);
        } catch (JSONException e) {
            e.printStackTrace();
            params = new JSONObject();
        }

        return params;
    }

    @Override
    protected boolean isFilteredView() {
        return true;
    }
}
