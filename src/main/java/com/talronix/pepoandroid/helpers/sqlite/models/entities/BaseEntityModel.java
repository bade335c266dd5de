/*
 * Keeps entities built from JSON in memory, in a plain map and in an LruCache, both keyed by
 * string id. Every lookup checks the map first and then the cache, and every numeric or array id
 * overload converts its ids to strings and goes through selectEntitiesByIds. Writes from a single
 * object, an array or an id-keyed object are gathered into an id list plus an id-to-JSON map for
 * insertOrUpdateEntities. That method inserts unknown or placeholder entities, updates known ones
 * whose uts changed and skips the rest. Subclasses supply createEntityFromJSON and may override
 * putInMemoryMap.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities;

import android.util.Log;
import android.util.LruCache;

import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.RawJsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEntityModel {

  //Statics
  private static boolean LogMe = false;
  private static String logTag = "BaseEntityModel";

  //Properties
  private String classTag = getClass().getSimpleName();
  /**
   * Holds every inserted entity. The shown code never evicts from it; only clearModelData replaces
   * it.
   */
  public HashMap<Object, BaseData> inMemoryMap = new HashMap<>();
  /**
   * Bounded second-level store; its capacity comes from the constructor, and clearModelData
   * recreates it with 1000 entries.
   */
  public LruCache<Object, BaseData> lruCache;

  public BaseEntityModel(int cacheSize) {
    lruCache = new LruCache<>( cacheSize );
  }

  public BaseEntityModel() {
    // With no size given, the cache holds one entry.
    this(1);
  }

  public BaseData selectById(int id) {
    return selectById(String.valueOf(id));
  }

  public BaseData selectById(long id) {
    return selectById(String.valueOf(id));
  }

  /**
   * Keys are strings, so selectById(42) and selectById("42") find the same entity. A map hit wins
   * over the cache.
   */
  public BaseData selectById(String id) {
    BaseData baseData = inMemoryMap.get( id );
    if (baseData == null) {
      baseData = lruCache.get( id );
    }
    return baseData;
  }

  public PepoResultSet selectEntitiesByStringId(ArrayList<String> entityIds) {
    return selectEntitiesByIds(entityIds);
  }

  public PepoResultSet selectEntitiesByIds(String[] entityIds) {
    ArrayList<String> entityIdList = new ArrayList<>();
    for(String entityId : entityIds){
      entityIdList.add( entityId );
    }
    return selectEntitiesByIds(entityIdList);
  }

  public PepoResultSet selectEntitiesByIntegerId(ArrayList<Integer> entityIds) {
    ArrayList<String> entityIdsListStr = new ArrayList<>();
    for (int eIdInt : entityIds) {
      entityIdsListStr.add( String.valueOf(eIdInt) );
    }
    return selectEntitiesByIds(entityIdsListStr);
  }

  public PepoResultSet selectEntitiesByIds(int[] entityIds) {
    ArrayList<String> entityIdList = new ArrayList<>();
    for(int entityId : entityIds){
      entityIdList.add( String.valueOf(entityId) );
    }
    return selectEntitiesByIds(entityIdList);
  }

  public PepoResultSet selectEntitiesByLongId(ArrayList<Long> entityIds) {
    ArrayList<String> entityIdsListStr = new ArrayList<>();
    for (long eIdInt : entityIds) {
      entityIdsListStr.add( String.valueOf(eIdInt) );
    }
    return selectEntitiesByIds(entityIdsListStr);
  }

  public PepoResultSet selectEntitiesByIds(long[] entityIds) {
    ArrayList<String> entityIdList = new ArrayList<>();
    for(long entityId : entityIds){
      entityIdList.add( String.valueOf(entityId) );
    }
    return selectEntitiesByIds(entityIdList);
  }

  /**
   * Misses in the map are retried in the LRU cache. E.g. ids [a, b, c], with a in the map and b
   * only in the cache, give success [a, b] and failed [c].
   */
  public PepoResultSet selectEntitiesByIds(ArrayList<String> entityIds) {
    PepoResultSet pepoResultSet = selectEntitiesFromInMemoryMap(entityIds);

    ArrayList<String> failedIds = pepoResultSet.getFailedIds();
    if (failedIds.size() > 0) {
      PepoResultSet memresultSet = selectEntitiesFromLruCache(failedIds);
      pepoResultSet.addEntities( memresultSet.getEntities() );
      pepoResultSet.addSuccessIds( memresultSet.getSuccessIds() );
      pepoResultSet.removeFailedIds( memresultSet.getSuccessIds() );
      pepoResultSet.addFailedIds( memresultSet.getFailedIds() );
    }

    return pepoResultSet;
  }

  protected PepoResultSet selectEntitiesFromLruCache(ArrayList<String> entityIds) {
    PepoResultSet pepoResultSet = new PepoResultSet();
    for (int eIdx = 0; eIdx < entityIds.size(); eIdx++) {
      String entityId = entityIds.get( eIdx );
      BaseData baseData = lruCache.get( entityId );
      if (baseData == null) {
        pepoResultSet.addFailedId( entityId );
      } else {
        pepoResultSet.addEntityWithId( entityId, baseData );
        pepoResultSet.addSuccessId( entityId );
      }
    }
    return pepoResultSet;
  }

  protected PepoResultSet selectEntitiesFromInMemoryMap(ArrayList<String> entityIds) {
    PepoResultSet pepoResultSet = new PepoResultSet();
    for (int eIdx = 0; eIdx < entityIds.size(); eIdx++) {
      String entityId = entityIds.get( eIdx );
      BaseData baseData = inMemoryMap.get( entityId );
      if (baseData == null) {
        pepoResultSet.addFailedId( entityId );
      } else {
        pepoResultSet.addEntityWithId( entityId, baseData );
        pepoResultSet.addSuccessId( entityId );
        // A map hit also refreshes the entry in the LRU cache.
        lruCache.put(entityId, baseData);
      }
    }
    return pepoResultSet;
  }

  /**
   * The object is passed on without a copy, unlike the array and map paths, which store copies
   * made by re-parsing. JSON with no "id" is dropped.
   */
  public void insertOrUpdateEntityJson(JSONObject jsonObject) {
    if (jsonObject == null) {
      return;
    }

    ArrayList<String> entityIdList = new ArrayList<>();
    HashMap<String, JSONObject> jsonMap = new HashMap<>();
    String modelName = getClass().getSimpleName();
    try {
      String entityId = jsonObject.getString("id");
      entityIdList.add(entityId);
      jsonMap.put(entityId, jsonObject);
    } catch (JSONException e) {
      if (LogMe) {
        Log.w(logTag, modelName + ".insertOrUpdateEntityJson: EXCEPTION : could not process entity with json = " + jsonObject );
      }
      e.printStackTrace();
      return;
    }
    insertOrUpdateEntities(entityIdList, jsonMap);
  }

  public void insertOrUpdateEntitiesArray(JSONArray jsonArray) {
    if (jsonArray == null) {
      return;
    }

    ArrayList<String> entityIdList = new ArrayList<>();
    HashMap<String, JSONObject> jsonMap = new HashMap<>();

    String modelName = getClass().getSimpleName();
    int entityCount = jsonArray.length();
    JSONObject jsonObject;
    // A bad element or one missing "id" is skipped, and the rest still go through. A repeated id
    // appears twice in the list, but the map keeps only the last JSON.
    for (int eIdx = 0; eIdx < entityCount; eIdx++) {
      try {
        jsonObject = jsonArray.getJSONObject( eIdx );
        String entityId = jsonObject.getString("id");
        entityIdList.add( entityId );
        jsonMap.put( entityId, new JSONObject(jsonObject.toString()) );

      } catch (JSONException e) {
        if (LogMe) {
          Log.w(logTag, modelName + ".insertOrUpdateEntitiesArray: EXCEPTION : could not process entity");
        }
        e.printStackTrace();
      }
    }
    insertOrUpdateEntities(entityIdList, jsonMap);
  }


  public boolean validateEntityForCurrentUser(JSONObject jsonObject){
    // Returns true for every input in this class.
    return true;
  }


  public void insertOrUpdateEntitiesMap(JSONObject jsonObject) {
    if (jsonObject == null) {
      return;
    }

    ArrayList<String> entityIdList = new ArrayList<>();
    HashMap<String, JSONObject> jsonMap = new HashMap<>();

    String modelName = getClass().getSimpleName();
    // Each key of the object is taken as an entity id. A value that is not an object is skipped.
    Iterator<String> entityIdIterator = jsonObject.keys();
    while (entityIdIterator.hasNext()) {
      String entityId = entityIdIterator.next();
      JSONObject entityObject = null;
      try {
        entityObject = jsonObject.getJSONObject( entityId );
        entityObject = new JSONObject(entityObject.toString());

      } catch (JSONException e) {
        e.printStackTrace();
      }

      if (entityObject != null) {
        entityIdList.add( entityId );
        jsonMap.put( entityId, entityObject );
      } else {
        if (LogMe) {
          Log.i(logTag, modelName + ".insertOrUpdateEntitiesMap: could not get newJson for entityId = " + entityId);
        }
      }
    }
    insertOrUpdateEntities(entityIdList, jsonMap);
  }


  //Entities not yet known are inserted; known ones are updated from json when uts differs, skipped when it is the same.
  protected void insertOrUpdateEntities(ArrayList<String> entityIdList, HashMap<String, JSONObject> jsonMap) {
    // Nothing happens unless there is at least one id and one JSON.
    if (entityIdList.size() < 1 || jsonMap.size() < 1) {
      return;
    }

    HashMap<String, JSONObject> entitiesToInsert = new HashMap<>();
    HashMap<String, JSONObject> entitiesToUpdate = new HashMap<>();

    // Whether an entity already exists is decided only by the in-memory map and the cache.
    PepoResultSet pepoResultSet = selectEntitiesByIds(entityIdList);

    String modelName = getClass().getSimpleName();

    if (LogMe) {
      Log.d(logTag, modelName + ":insertOrUpdateEntities: checking for entitieIds = " + entityIdList.toString());
    }

    String entityId;
    JSONObject newJsonObj;

    // Ids not found in memory are inserted when JSON was given for them.
    ArrayList<String> failedIds = pepoResultSet.getFailedIds();
    for (int eIdx = 0; eIdx < failedIds.size(); eIdx++) {
      entityId = failedIds.get( eIdx );
      newJsonObj = jsonMap.get( entityId );
      if (newJsonObj != null) {
        addEntityIdIfRequired(newJsonObj, entityId);
        entitiesToInsert.put( entityId, newJsonObj );
        if (LogMe) {
          Log.d(logTag, modelName + " WILL insert eId = " + entityId);
        }
      }
    }

    HashMap<String, BaseData> entities = pepoResultSet.getEntities();
    ArrayList<String> successIds = pepoResultSet.getSuccessIds();
    for (int eIdx = 0; eIdx < successIds.size(); eIdx++) {
      entityId = successIds.get( eIdx );
      newJsonObj = jsonMap.get( entityId );
      if (newJsonObj != null) {
        addEntityIdIfRequired(newJsonObj, entityId);

        BaseData baseData = entities.get( entityId );
        if (LogMe) {
          Log.d(logTag, modelName + " update data for eId = " + entityId);
        }
        try {
          // JSON without uts gets a negative time, so it differs from any non-negative stored uts
          // and the entity is updated.
          double jsonUts = newJsonObj.optDouble("uts", -System.currentTimeMillis());
          double dbUts = baseData.getUts();

          // A placeholder entity is rebuilt from the json whatever its
          // uts, instead of being compared.
          if (baseData.isPlaceholder()) {
            if (LogMe) {
              Log.d(logTag, modelName + " WILL INSERT eId = " + entityId + " jsonUts = " + jsonUts + " dbUts = " + dbUts);
            }
            entitiesToInsert.put( entityId, newJsonObj );
            continue;
          }

          // Only inequality is checked. E.g. stored 1000 with JSON 1000 is skipped, while JSON
          // 1200 or 800 both update.
          if (jsonUts != dbUts) {
            if (LogMe) {
              Log.d(logTag, modelName + " WILL update eId = " + entityId + " jsonUts = " + jsonUts + " dbUts = " + dbUts);
            }
            entitiesToUpdate.put( entityId, newJsonObj );
          } else {
            if (LogMe) {
              Log.d(logTag, modelName + " ALREADY has eId = " + entityId);
            }
          }
        } catch (Exception e) {
          Log.w(logTag, modelName + " EXCEPTION when filling entitiesToUpdate");
          entitiesToUpdate.put(entityId, newJsonObj);
          e.printStackTrace();
        }
      }
    }

    // Inserts run before updates. Each id lands in at most one of the two maps.
    insertEntities( entitiesToInsert );
    updateEntities( entitiesToUpdate );
  }

  /**
   * Mutates the given JSON in place, so the stored JSON always carries its id.
   */
  private void addEntityIdIfRequired(JSONObject jsonObject, String entityId) {
    if (jsonObject == null || jsonObject.has("id")) {
      return;
    }

    try {
      jsonObject.put("id", entityId );
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }


  protected abstract BaseData createEntityFromJSON(JSONObject jsonObj);

  /**
   * Each insert builds a new object and replaces whatever was stored in both the cache and the
   * map.
   */
  protected void insertEntities(HashMap<String, JSONObject> entitiesToInsert) {
    for (String entityId : entitiesToInsert.keySet()) {
      JSONObject newJsonObj = entitiesToInsert.get( entityId );
      BaseData baseData = createEntityFromJSON(newJsonObj);
      lruCache.put(entityId, baseData);
      putInMemoryMap(entityId, baseData, newJsonObj);
      String modelName = getClass().getSimpleName();
      if (LogMe) {
        Log.d(logTag, modelName + ": insertEntities : entity with entityId " + entityId + " MEM_INSERTED");
      }
    }
  }

  /**
   * Each update reuses the existing object and re-parses it in place, so anything holding that
   * reference sees the new data. The id must still be found by selectById.
   */
  protected void updateEntities(HashMap<String, JSONObject> entitiesToUpdate) {
    for (String entityId : entitiesToUpdate.keySet()) {
      JSONObject newJsonObj = entitiesToUpdate.get( entityId );

      BaseData baseData = selectById(entityId);
      baseData.parseJson(newJsonObj);

      lruCache.put(entityId, baseData);
      putInMemoryMap(entityId, baseData, newJsonObj);
      String modelName = getClass().getSimpleName();
      if (LogMe) {
        Log.d(logTag, modelName + ": updateEntities : entity with entityId " + entityId + " MEM_UPDATED");
      }
    }
  }

  /**
   * Stamps uts with the current time, so an existing entity is updated unless it already has that
   * exact uts. A placeholder is rebuilt instead. The id comes from getActionId rather than from
   * the JSON.
   */
  public void forceInsertOrUpdateEntity(RawJsonData rawJsonData) {
    double maxUts = System.currentTimeMillis();
    String rawJsonStr = rawJsonData.toJsonString();
    JSONObject jsonObject = null;
    try {
      jsonObject = new JSONObject( rawJsonStr );
      jsonObject.putOpt("uts", maxUts);
    } catch (Exception e) {
      e.printStackTrace();
    }


    String entityId = rawJsonData.getActionId();
    // If the JSON cannot be parsed or there is no action id, nothing is stored.
    if (entityId == null || jsonObject == null) {
      return;
    }

    ArrayList<String> entityIdList = new ArrayList<>();
    entityIdList.add( entityId );
    HashMap<String, JSONObject> newJsonMap = new HashMap<>();
    newJsonMap.put(entityId, jsonObject);

    Log.d(logTag, "forceInsertOrUpdateEntity :: calling insertOrUpdateEntities with entityId = " + entityId + " " +
      "\n\tnewJsonObject = " + jsonObject.toString() );
    insertOrUpdateEntities(entityIdList, newJsonMap);
  }

  public BaseData getPlaceholderEntityForId(int entityId) {
    String entityIdStr = String.valueOf( entityId );
    return getPlaceholderEntityForId( entityIdStr );
  }

  public BaseData getPlaceholderEntityForId(long entityId) {
    String entityIdStr = String.valueOf( entityId );
    return getPlaceholderEntityForId( entityIdStr );
  }

  /**
   * The placeholder holds only the id and the current time as uts, and it replaces any entity
   * already stored under that id. Because it is flagged, the next insertOrUpdateEntities for this
   * id rebuilds it from the real JSON.
   */
  protected BaseData getPlaceholderEntityForId(String entityId) {
    JSONObject newJsonObj = new JSONObject();
    double maxUts = System.currentTimeMillis();
    try {
      newJsonObj.putOpt("id", entityId );
      newJsonObj.putOpt("uts", maxUts);
    } catch (Exception e) {
      e.printStackTrace();
    }

    BaseData baseData = createEntityFromJSON( newJsonObj );
    baseData.setPlaceholder( true );
    lruCache.put(entityId, baseData);
    putInMemoryMap(entityId, baseData, newJsonObj);
    return baseData;
  }

  /**
   * Drops every entity. The new cache capacity is 1000, whatever size the constructor used.
   */
  public void clearModelData() {
    inMemoryMap = new HashMap<>();
    lruCache = new LruCache<>(1000);
  }

  /**
   * The base version stores only the entity and ignores the JSON, which overrides may use.
   */
  protected void putInMemoryMap(String entityId, BaseData baseData, JSONObject newJsonObj) {
    inMemoryMap.put(entityId, baseData);
  }
}
