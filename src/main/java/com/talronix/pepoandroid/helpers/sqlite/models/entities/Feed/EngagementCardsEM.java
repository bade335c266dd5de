/*
 * Singleton entity model for the engagement_cards table, set up with an EntityTableWithStatus
 * descriptor, that turns each row's JSON into an EngagementCardData. FeedContentEM loads cards
 * through it by id while warming the feed cache and drops content whose card fails to load.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEMWithStringId;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.feed.EngagementCardData;

import org.json.JSONObject;

public class EngagementCardsEM extends BaseEMWithStringId {

  private static final String TABLE_NAME = "engagement_cards"; // SQLite table name
  private static final EngagementCardsEM ourInstance = new EngagementCardsEM();

  public static EngagementCardsEM getInstance() {
    return ourInstance;
  }

  private EngagementCardsEM() {
    BaseEntityModelWithDB.EntityTableWithStatus entityTable = new BaseEntityModelWithDB.EntityTableWithStatus(TABLE_NAME);
    setEntityTable(entityTable);
  }

  @Override
  protected EngagementCardData createEntityFromJSON(JSONObject entityJson) {
    return new EngagementCardData(entityJson);
  }
}
