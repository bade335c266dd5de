/*
 * Singleton entity model for the fa_table activity table that builds FeedActivityData from row
 * JSON. FeedContentEM loads activities through it by id during warm-up, then reads each activity's
 * message id to continue its checks.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.feed.FeedActivityData;

import org.json.JSONObject;

public class FeedActivityEM extends BaseActivityEM {

  private static final String TABLE_NAME = "fa_table"; // SQLite table name
  private static final FeedActivityEM ourInstance = new FeedActivityEM();

  public static FeedActivityEM getInstance() {
    return ourInstance;
  }

  private FeedActivityEM() {
    BaseEntityModelWithDB.EntityTable entityTable = new BaseEntityModelWithDB.EntityTable(TABLE_NAME);
    setEntityTable(entityTable);
  }

  @Override
  protected FeedActivityData createEntityFromJSON(JSONObject entityJson) {
    return new FeedActivityData(entityJson);
  }

}
