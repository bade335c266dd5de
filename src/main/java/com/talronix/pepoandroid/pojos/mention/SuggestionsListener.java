/*
 * Adds to the mention query callbacks one more that delivers fetched suggestions as a list of
 * strings alongside a list of Suggestion objects.
 */
package com.talronix.pepoandroid.pojos.mention;

import com.talronix.pepoandroid.customview.typeface.MentionsEditText;

import java.util.ArrayList;

public interface SuggestionsListener extends MentionQueryCallback {

    void onSuggestionsFetched(ArrayList<String> list,
                              ArrayList<MentionsEditText.Suggestion> suggestionsList);

}
