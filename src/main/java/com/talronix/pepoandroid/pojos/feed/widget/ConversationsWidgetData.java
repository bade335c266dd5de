/*
 * Ties the shared widget list logic to ConversationsWEM, which stores and reloads this widget's
 * entity json for merges and removals.
 */
package com.talronix.pepoandroid.pojos.feed.widget;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.ConversationsWEM;

import org.json.JSONObject;

/**
 * Widget data whose entity json is stored through {@link ConversationsWEM}.
 *
 */

public class ConversationsWidgetData extends BaseWidgetData {

  public ConversationsWidgetData(JSONObject oJSONConversationsWidget) {
    // Runs before any listener can register, so the first result or no-result notices reach
    // nobody.
    parseJson(oJSONConversationsWidget);
  }

  @Override
  protected BaseEntityModelWithDB getEntityModel() {
    return ConversationsWEM.getInstance();
  }


}
