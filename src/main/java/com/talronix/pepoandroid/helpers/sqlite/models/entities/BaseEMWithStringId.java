/*
 * Stores and loads entities keyed by string ids on top of the database-backed entity model. It
 * builds quoted, comma-separated id lists for SQL IN clauses and maps an entity's JSON to a row
 * with id, data and uts columns. When reading a row back, it parses the data column and restores
 * the id from the id column if the stored JSON lacks one.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.talronix.pepoandroid.pojos.BaseData;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEMWithStringId extends BaseEntityModelWithDB {
  //Statics
  private static boolean LogMe = false;
  private static String logTag = "BaseEMWithStringId";

  @Override
  protected String getInQueryStringFor(ArrayList<String> successIds) {
    // Builds a quoted list, e.g. ids [a, b'c] become "'a', 'b''c'".
    StringBuffer inQueryParams = new StringBuffer("");
    for (int ai = 0; ai < successIds.size(); ai++) {
      String id = successIds.get(ai);
      // An empty or "0" id is only logged and still goes into the list.
      if (id.isEmpty() || (id.compareTo("0") == 0)) {
        Log.w(logTag, "Need to check this" );
      }
      // A separator goes before every id except the first, so there is no trailing comma.
      if (ai > 0) {
        inQueryParams.append(", ");
      }
      // Single quotes are doubled so the id stays inside its SQL string literal
      inQueryParams.append("'").append(id.replace("'", "''")).append("'");
    }
    return inQueryParams.toString();
  }

  /**
   * Gives subclasses the parent's version of the list, which this class's override otherwise
   * hides.
   */
  protected String getInQueryStringWithNumFor(ArrayList<String> successIds) {
    return super.getInQueryStringFor(successIds);
  }

  @Override
  protected ContentValues convertJsonToContentValues(String entityId, JSONObject newJsonObj) {
    ContentValues contentValues = new ContentValues();
    contentValues.put("id", entityId );
    contentValues.put("data", newJsonObj.toString() );
    // Uses the JSON's uts and falls back to the current time in milliseconds when uts is absent or
    // not numeric.
    contentValues.put("uts", newJsonObj.optDouble("uts", System.currentTimeMillis()) );
    return contentValues;
  }


  @Override
  protected JSONObject createEntityJsonFromDbObject(Cursor cursor) {
    String modelName = getClass().getSimpleName();
    JSONObject entityJson = null;
    try {
      // If the data column is not valid JSON, the outer catch makes the method return null.
      String dataString = cursor.getString( cursor.getColumnIndex("data") );
      entityJson = new JSONObject( dataString );

      if (!entityJson.has("id")) {
        Log.w(logTag, modelName + ": trying to forcefully added entityId to json");
        // A failure here is only logged, and the JSON is returned without an id.
        try {
          String entityIdFromDB = cursor.getString( cursor.getColumnIndex("id") );
          entityJson.put("id", entityIdFromDB );
          Log.w(logTag, modelName + ": forcefully added entityId to json");
        } catch (Exception e) {
          Log.e(logTag, modelName + ": Failed to add to entityId to json. See exception details below.");
          e.printStackTrace();
        }
      }
    } catch (JSONException e) {
      entityJson = null;
      e.printStackTrace();
    }
    return entityJson;
  }

  @Override
  public BaseData selectById(String id) {
    return super.selectById(id);
  }
}
