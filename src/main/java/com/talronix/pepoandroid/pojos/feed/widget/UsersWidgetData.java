/*
 * Ties the shared widget list logic to UsersWEM, which stores and reloads this widget's entity
 * json for merges and removals.
 */
package com.talronix.pepoandroid.pojos.feed.widget;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget.UsersWEM;

import org.json.JSONObject;

/**
 * Widget data whose entity json is stored through {@link UsersWEM}.
 *
 */

public class UsersWidgetData extends BaseWidgetData  {

  public UsersWidgetData(JSONObject oJSONUsersWidget) {
    // If the json has no rows but has a data source url, this starts a server page fetch.
    parseJson(oJSONUsersWidget);
  }

  @Override
  protected BaseEntityModelWithDB getEntityModel() {
    return UsersWEM.getInstance();
  }

}
