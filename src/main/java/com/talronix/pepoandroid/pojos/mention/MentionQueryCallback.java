/*
 * Callbacks for a mention query starting, its text changing, and suggestions being dismissed.
 */
package com.talronix.pepoandroid.pojos.mention;

public interface MentionQueryCallback {
    void onQueryStarted(QueryToken queryToken);

    void onQueryChanged(String query);

    void onSuggestionsDismissed();
}
