/*
 * Singleton entity model for user_profile_activity_table that builds UFActivity objects from row
 * JSON, with a plain EntityTable descriptor and row reading inherited from BaseActivityEM.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.uf.UFActivity;

import org.json.JSONObject;

public class UFActivityEM extends BaseActivityEM {

  private static final String TABLE_NAME = "user_profile_activity_table"; // SQLite table name
  /**
   * Created eagerly at class initialization and shared through getInstance; the constructor is
   * private.
   */
  private static final UFActivityEM ourInstance = new UFActivityEM();

  public static UFActivityEM getInstance() {
    return ourInstance;
  }

  private UFActivityEM() {
    BaseEntityModelWithDB.EntityTable entityTable = new BaseEntityModelWithDB.EntityTable(TABLE_NAME);
    setEntityTable(entityTable);
  }

  @Override
  protected UFActivity createEntityFromJSON(JSONObject entityJson) {
    return new UFActivity(entityJson);
  }
}
