/*
 * Shared base for the activity entity models: it narrows JSON-to-entity creation to ActivityData,
 * so each subclass returns its own activity type, and it reads rows into JSON exactly as the
 * parent does.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed;

import android.database.Cursor;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEMWithStringId;
import com.talronix.pepoandroid.pojos.feed.ActivityData;

import org.json.JSONObject;

public abstract class BaseActivityEM extends BaseEMWithStringId {


  @Override
  protected abstract ActivityData createEntityFromJSON(JSONObject entityJson);

  @Override
  protected JSONObject createEntityJsonFromDbObject(Cursor cursor) {
    return super.createEntityJsonFromDbObject(cursor);
  }

}
