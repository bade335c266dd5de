/*
 * Singleton entity model for my_activity_table that builds MyActivityData from row JSON.
 * MyActivityContentEM loads activities through it by id during warm-up and follows each one's
 * message id to the message table.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.feed.MyActivityData;

import org.json.JSONObject;

public class MyActivityEM extends BaseActivityEM {

  private static final String TABLE_NAME = "my_activity_table"; // SQLite table name
  private static final MyActivityEM ourInstance = new MyActivityEM();

  public static MyActivityEM getInstance() {
    return ourInstance;
  }

  private MyActivityEM() {
    BaseEntityModelWithDB.EntityTable entityTable = new BaseEntityModelWithDB.EntityTable(TABLE_NAME);
    setEntityTable(entityTable);
  }

  @Override
  protected MyActivityData createEntityFromJSON(JSONObject entityJson) {
    return new MyActivityData(entityJson);
  }
}
