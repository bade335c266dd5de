/*
 * Puts a SQLite table under the in-memory entity cache that BaseEntityModel provides. Reads first
 * ask the superclass cache, then fall back to a raw SELECT on the table named by entityTable,
 * parse the JSON kept in the data column and place rebuilt entities in lruCache. Writes update the
 * superclass memory first, then turn each JSON into ContentValues and hand an insert or update
 * Runnable to AsyncQueryExecutor. After each row is written, cleanupInMemoryData posts to the main
 * looper to drop the memory copy only if its uts still equals the written one. setEntityTable must
 * run before any query or write, since every SQL statement reads entityTable.TABLE_NAME.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.sqlite.AsyncQueryExecutor;
import com.talronix.pepoandroid.pojos.BaseData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseEntityModelWithDB : Base class for entity models that are backed by a database table.
 */
public abstract class BaseEntityModelWithDB extends BaseEntityModel {

    /**
     * Gates every debug Log.d call in this class, including the ones inside the background and
     * main-thread Runnables.
     */
    private static boolean LogMe = false;
    private static String logTag = "BDbEM";

    /**
     * Default capacity that the no-argument constructor passes to the superclass.
     */
    protected static int lruSize = 150;
    private EntityTable entityTable;

    /**
     * Raw JSON per entity id, next to the superclass maps. It is filled by putInMemoryMap and
     * updateEntityJSONInDb, read by selectJSONObjectById, and pruned by CleanUpRunnable only when
     * the uts matches.
     */
    protected HashMap<Object, JSONObject> inMemoryJSONObjectMap = new HashMap<>();

    public BaseEntityModelWithDB() {
        super(lruSize);
    }

    public BaseEntityModelWithDB(int lruSize) {
        super(lruSize);
    }

    public EntityTable getEntityTable() {
        return entityTable;
    }

    public void setEntityTable(EntityTable entityTable) {
        this.entityTable = entityTable;
    }

    /*
      * BaseEntityModelWithDB :: selectById
      *
      * Querying the db to get the row data.
      * null will be returned if entity not found for entityid
      *
      * @param entityId
    */
    @Override
    public BaseData selectById(String entityId) {

        // Memory is tried first. On a miss, a one-element list goes through selectEntitiesByIds,
        // which also stores a found row in lruCache. The result is null when neither memory nor
        // the table holds the id.
        BaseData entity = super.selectById(entityId);

        if (null == entity) {
            ArrayList<String> idList = new ArrayList<>();
            idList.add(entityId);
            PepoResultSet prs = selectEntitiesByIds(idList);
            HashMap<String, BaseData> entityMap = prs.getEntities();
            entity = entityMap.get(entityId);
        }

        return entity;
    }

    /**
     * Joins ids with ", ", so ["5", "9"] gives "5, 9". selectEntitiesByIds only uses it in its
     * no-records debug log, while the SQL itself uses bound placeholders. An id of "0" only
     * triggers a warning and is still joined.
     */
    protected String getInQueryStringFor(ArrayList<String> entityIds) {
        String inQuery = "";
        for (int ei = 0; ei < entityIds.size(); ei++) {
            String entityId = entityIds.get(ei);
            if(entityId.compareTo("0")==0){
                Log.w(logTag, "Need to check this");
            }
            if (ei > 0) {
                inQuery += ", ";
            }
            inQuery += entityId;
        }
        return inQuery;
    }

    /**
     * Builds one "?" per bound argument, so 3 gives "?, ?, ?" and 0 gives an empty string.
     */
    private String getInPlaceholdersFor(int count) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                placeholders.append(", ");
            }
            placeholders.append("?");
        }
        return placeholders.toString();
    }

    // Convert json blob to json
    protected JSONObject createEntityJsonFromDbObject(Cursor cursor) {
        // Reads the row the cursor is currently on, so the caller must have moved it onto a row.
        // Returns null when the data column does not parse as JSON.
        String cName = getClass().getSimpleName();
        try {
            // Retrieve entity data from database.
            JSONObject entityJSON;
            String entityDataInDatabase = cursor.getString(cursor.getColumnIndex(EntityTable.COLUMN_DATA));
            entityJSON = new JSONObject(entityDataInDatabase);
            // Rows whose stored JSON lacks an "id" key get the id column copied in as an int. If
            // that fails, the JSON is returned without it.
            if(!entityJSON.has(EntityTable.COLUMN_ID)){
                Log.w(logTag, cName + ": trying to forcefully added entityId to json");
                try {
                    entityJSON.put(EntityTable.COLUMN_ID, cursor.getInt(cursor.getColumnIndex(EntityTable.COLUMN_ID)));
                    Log.w(logTag, cName + ": forcefully added entityId to json");
                }catch (Exception e){
                    Log.e(logTag, cName + ": Failed to add to entityId to json. See exception details below.");
                    e.printStackTrace();
                }
            }

            return entityJSON;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public PepoResultSet selectEntitiesByIds(ArrayList<String> entityIds) {

        String cName = getClass().getSimpleName();
        // The superclass resolves what it can from memory and lists the misses in failedIds. Only
        // those misses reach the database.
        PepoResultSet prs = super.selectEntitiesByIds(entityIds);
        ArrayList<String> failedEntityIds = prs.getFailedIds();
        // When everything was found in memory, the table is never opened.
        if (failedEntityIds.size() < 1) {
            return prs;
        }
        // inQuery as failedEntityIds
        String inQuery = getInQueryStringFor(failedEntityIds);
        // The failed ids become the bound arguments, one per placeholder and in the same order.
        String[] selectionArgs = failedEntityIds.toArray(new String[0]);
        String placeholders = getInPlaceholdersFor(selectionArgs.length);

        try {

            SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
            // Query the table records.

            Cursor cursor = db.rawQuery("SELECT * FROM " + entityTable.TABLE_NAME + " WHERE id IN (" + placeholders + ")", selectionArgs);
            // Check cursor for data.

            if (null != cursor && cursor.moveToFirst()) {
                do {
                    JSONObject entityJSON = createEntityJsonFromDbObject(cursor);
                    BaseData entity = createEntityFromJSON(entityJSON);

                    // The id read back from the rebuilt entity decides which failed id is moved to
                    // the success list. Ids with no matching row stay in the failed list for the
                    // caller.
                    String entityId = entity.getActionId();
                    prs.removeFailedId(entityId);
                    prs.addSuccessId(entityId);
                    prs.addEntityWithId(entityId, entity);
                    //put in memory
                    lruCache.put(entityId, entity);

                } while (cursor.moveToNext()); // Loop till no more data found.
                cursor.close();
            } else {
                if (LogMe) {
                    Log.d(logTag, cName + ": selectEntitiesByIds did not find any records! \n=====\n\t inQuery = " + inQuery + "\n=====\n\t");
                }
                // An empty cursor is closed too.
                if (null != cursor) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, and prs is returned with whatever was
            // resolved up to that point.
            Log.e(logTag, cName + ": selectEntitiesByIds: EXCEPTION IN SELECT.");
            e.printStackTrace();
        }

        return prs;
    }

    /**
     * Binds one placeholder per id. An empty list therefore yields an empty IN list.
     */
    public HashMap<String, JSONObject> selectEntityJSONObjectsById(ArrayList<String> entityIds) {
        String[] selectionArgs = entityIds.toArray(new String[0]);
        String sQuery = "SELECT * FROM " + entityTable.TABLE_NAME + " WHERE id IN (" + getInPlaceholdersFor(selectionArgs.length) + ")";
        return selectEntityJSONObjectsByQuery(sQuery, selectionArgs);
    }

    /**
     * Runs the caller's full SQL with no bound arguments. The query must return the id and data
     * columns, since rows are read by those names.
     */
    public HashMap<String, JSONObject> selectEntityJSONObjectsByQuery(String sQuery) {
        return selectEntityJSONObjectsByQuery(sQuery, null);
    }

    /**
     * Keys the map by the id column read as a string. A row whose data fails to parse maps to
     * null. No rows or an exception give an empty map.
     */
    private HashMap<String, JSONObject> selectEntityJSONObjectsByQuery(String sQuery, String[] selectionArgs) {
        HashMap<String, JSONObject> jsonMap = new HashMap<>();
        String cName = getClass().getSimpleName();
        try {
            SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
            // Query the table records.

            Cursor cursor = db.rawQuery(sQuery, selectionArgs);
            // Check cursor for data.

            if (null != cursor && cursor.moveToFirst()) {
                do {
                    JSONObject entityJson = createEntityJsonFromDbObject(cursor);
                    jsonMap.put(cursor.getString(cursor.getColumnIndex(EntityTable.COLUMN_ID)), entityJson);
                } while (cursor.moveToNext()); // Loop till no more data found.
                cursor.close();
            } else {
                if (LogMe) {
                    Log.d(logTag, cName + ": selectEntityJSONObjectsByQuery did not find any records! \n=====\n\t query = " + sQuery + "\n=====\n\t");
                }
                // An empty cursor is closed too.
                if (null != cursor) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            Log.e(logTag, cName + ": selectEntityJSONObjectsByQuery: EXCEPTION IN SELECT.");
            e.printStackTrace();
        }

        return jsonMap;
    }

    /**
     * This method is used to select entity json blob by entityId.
     *
     * @param entityId
     * @return JSONObject
     */
    public JSONObject selectJSONObjectById(String entityId) {
        // A null id is rejected before any lookup.
        if (null == entityId) {
            Log.e(logTag, "selectJSONObjectById :: entityId = null. What the..");
            return null;
        }
        // Only inMemoryJSONObjectMap is checked here, not the superclass maps. A result fetched
        // from the table is returned but not stored in memory.
        JSONObject eJson = inMemoryJSONObjectMap.get(entityId);
        if (null == eJson) {
            ArrayList<String> idList = new ArrayList<>();
            idList.add(entityId);
            HashMap<String, JSONObject> map = selectEntityJSONObjectsById(idList);
            eJson = map.get(entityId);
            if (null == eJson) {
                Log.e(logTag, getClass().getSimpleName() + " :: selectJSONObjectById did not find entity with id = " + entityId);
            }
        }
        return eJson;
    }

    @Override
    protected void insertEntities(HashMap<String, JSONObject> jsonMap) {
        // Store in memory storage.
        super.insertEntities(jsonMap);
        // Each JSON becomes a row through getInsertValues, which subclasses may override. The
        // write then happens later on AsyncQueryExecutor, so the insert is not yet in the table
        // when this method returns.
        HashMap<String, ContentValues> cvMap = new HashMap<>();
        for (String eId : jsonMap.keySet()) {
            JSONObject entityJson = jsonMap.get(eId);
            ContentValues values = getInsertValues(eId, entityJson);
            cvMap.put(eId, values);
        }
        AsyncQueryExecutor.execute(getInsertRunnable(cvMap));
    }

    @Override
    protected void updateEntities(HashMap<String, JSONObject> jsonMap) {
        // Memory is updated before the asynchronous write, so reads see the new data at once. The
        // cleanup after the write drops the memory copy only if no newer uts has arrived since.
        super.updateEntities(jsonMap);
        updateEntitiesInDb(jsonMap);
    }

    /**
     * Sets the JSON map directly, bypassing the superclass maps, then queues the same update path.
     * Until the cleanup runs, selectJSONObjectById returns this JSON.
     */
    public void updateEntityJSONInDb(String eId, JSONObject entityJson) {
        HashMap<String, JSONObject> jsonMap = new HashMap<>();
        jsonMap.put(eId, entityJson);
        inMemoryJSONObjectMap.put(eId, entityJson);
        updateEntitiesInDb(jsonMap);
    }

    protected void updateEntitiesInDb(HashMap<String, JSONObject> jsonMap) {
        HashMap<String, ContentValues> cvMap = new HashMap<>();
        for (String eId : jsonMap.keySet()) {
            JSONObject entityJson = jsonMap.get(eId);
            ContentValues values = getUpdateValues(eId, entityJson);
            cvMap.put(eId, values);
        }
        AsyncQueryExecutor.execute(getUpdateRunnable(cvMap));
    }

    /**
     * Insert and update conversions both default to convertJsonToContentValues. They exist as
     * separate hooks for subclasses to override.
     */
    protected ContentValues getInsertValues(String eId, JSONObject entityJson){
        return convertJsonToContentValues(eId,entityJson);
    }

    protected Runnable getInsertRunnable(final HashMap<String, ContentValues> entities){
        final String tableName = entityTable.TABLE_NAME;
        // The weak reference keeps a queued task from holding the model alive. If the model is
        // collected, rows are still written but no memory cleanup happens.
        final WeakReference<BaseEntityModelWithDB> wRefThis = new WeakReference<>(this);
        final String cName = getClass().getSimpleName();
        Runnable insertTask = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
                BaseEntityModelWithDB model = wRefThis.get();
                for(String eId: entities.keySet()) {
                    ContentValues values = entities.get(eId);
                    db.insert(tableName, null, values);
                    if (LogMe) {
                        Log.d(logTag, cName + ": insertTask : entity with entityId " + eId + " DB_INSERTED");
                    }
                    if (null != model) {
                        // Reads back the uts that was written, so the cleanup compares memory
                        // against exactly the stored value.
                        double uts = values.getAsDouble(EntityTable.COLUMN_UTS);
                        model.cleanupInMemoryData(eId, uts);
                    }
                }
            }
        };
        return insertTask;
    }

    protected ContentValues convertJsonToContentValues(String eId, JSONObject entityJson) {
        ContentValues values = new ContentValues();
        // The id must be numeric. A non-numeric id throws NumberFormatException on the calling
        // thread while the map is built, before any task is queued.
        values.put(EntityTable.COLUMN_ID, Long.parseLong(eId));
        values.put(EntityTable.COLUMN_DATA, entityJson.toString());
        // Uses the JSON's own uts when present, otherwise the current time in milliseconds. With
        // no uts in the JSON, the memory JSON's optDouble gives NaN, which never equals the
        // written value, so that entry is not cleaned up.
        values.put(EntityTable.COLUMN_UTS, entityJson.optDouble(EntityTable.COLUMN_UTS, System.currentTimeMillis()));

        return values;
    }

    protected ContentValues getUpdateValues(String eId, JSONObject entityJson){
        return convertJsonToContentValues(eId,entityJson);
    }

    protected Runnable getUpdateRunnable(final HashMap<String, ContentValues> entities){
        final String tableName = entityTable.TABLE_NAME;
        final WeakReference<BaseEntityModelWithDB> wRefThis = new WeakReference<>(this);
        final String cName = getClass().getSimpleName();

        Runnable updateTask = new Runnable() {
            @Override
            public void run() {

                SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
                BaseEntityModelWithDB model = wRefThis.get();

                for(String eId: entities.keySet()) {
                    ContentValues values = entities.get(eId);
                    // Updates the row whose id column equals eId, one statement per entity. An id
                    // with no existing row changes nothing, because update does not insert.
                    String selection = EntityTable.COLUMN_ID + " = ?";
                    // Specify arguments in placeholder order.
                    String[] selectionArgs = {String.valueOf(eId)};
                    // Issue SQL statement.
                    db.update(tableName, values, selection, selectionArgs);
                    if (LogMe) {
                        Log.d(logTag, cName + ": updateTask : entity with entityId " + eId + " DB_UPDATED");
                    }

                    if (null != model) {
                        EntityTable entityTable = model.entityTable;
                        double uts = values.getAsDouble(EntityTable.COLUMN_UTS);
                        model.cleanupInMemoryData(eId, uts);
                    }
                }
            }
        };
        return updateTask;
    }

    /**
     * Maps each top-level key to a column of the same name. Integer, Double, String and Long
     * values are copied, and a nested JSONObject is stored as its string. Any other type, such as
     * Boolean, JSONArray or JSONObject.NULL, is skipped. Each key has its own try, so one bad key
     * does not stop the rest.
     */
    public ContentValues convertWrappedJsonToContentValues(JSONObject entityJson) {

        ContentValues values = new ContentValues();
        Iterator<String> keysItr = entityJson.keys();
        while (keysItr.hasNext()) {
            try {
                String column_name = keysItr.next();
                Object value = entityJson.get(column_name);
                if (value instanceof Integer) {
                    values.put(column_name, (Integer) value);
                } else if (value instanceof Double) {
                    values.put(column_name, (Double) value);
                } else if (value instanceof String) {
                    values.put(column_name, (String) value);
                } else if (value instanceof JSONObject) {
                    values.put(column_name, value.toString());
                } else if (value instanceof Long) {
                    values.put(column_name, (Long) value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return values;
    }

    /**
     * Static, so it holds the model only through its own field. The field is set to null once run
     * finishes.
     */
    protected static class CleanUpRunnable implements Runnable {
        String eId = null;
        double updatedUts = 0;
        BaseEntityModelWithDB model = null;

        public CleanUpRunnable(String eId, double updatedUts, BaseEntityModelWithDB model) {
            this.eId = eId;
            this.updatedUts = updatedUts;
            this.model = model;
        }

        @Override
        public void run() {
            //clear out appropriate data;
            if (LogMe) {
                Log.d(logTag, getClass().getSimpleName() + " :: cleanupInMemoryData :: eId = " + eId);
            }
            // Both memory maps are pruned with the same uts test, so an entity and its JSON leave
            // memory together only when both still carry the written uts.
            model.removeFromInMemoryMap(eId, updatedUts);
            model.removeFromInMemoryJSONObjectMap(eId, updatedUts);
            model = null;
            eId = null;
        }
    }

    /**
     * A Handler is created on the main looper for each call. The executor thread therefore never
     * mutates the HashMaps itself; removal happens when the main thread runs the posted task.
     */
    protected void cleanupInMemoryData(final String eId, final double updatedUts) {

        // Run the cleanup on the main thread
        android.os.Handler handler = new android.os.Handler(MyApplication.getInstance().getApplicationContext().getMainLooper());
        handler.post(new CleanUpRunnable(eId, updatedUts, this));
    }

    @Override
    protected void putInMemoryMap(String eId, BaseData entity, JSONObject eJSONObject) {
        // Besides the superclass maps, the JSON is kept so selectJSONObjectById can answer without
        // the database.
        super.putInMemoryMap(eId, entity, eJSONObject);
        if (LogMe) {
            Log.d(logTag, getClass().getSimpleName() + " :: putInMemoryMap :: putting entityId = " + eId + " in memory. entityJson = " + eJSONObject);
        }
        inMemoryJSONObjectMap.put(eId, eJSONObject);
    }

    /**
     * Removal depends on the uts. For example, if a write with uts 10 finishes after memory
     * already holds uts 12, the entry stays, since 10 does not equal 12.
     */
    protected void removeFromInMemoryMap(String eId, double uts) {
        //remove only when the stored entity has the same uts
        if (inMemoryMap.containsKey(eId) && uts == inMemoryMap.get(eId).getUts()) {
            inMemoryMap.remove(eId);
        }
    }

    protected void removeFromInMemoryJSONObjectMap(String eId, double uts) {
        //remove only when the stored json has the same uts
        if (inMemoryJSONObjectMap.containsKey(eId) && uts == inMemoryJSONObjectMap.get(eId).optDouble(EntityTable.COLUMN_UTS)) {
            inMemoryJSONObjectMap.remove(eId);
        }
    }

    @Override
    public void clearModelData() {
        super.clearModelData();
        // Replaced with a fresh map rather than cleared. Cleanups still queued then run against
        // the new, empty map.
        inMemoryJSONObjectMap = new HashMap<>();
    }

    /**
     * Column names are shared constants, while the table name belongs to each instance. Models can
     * therefore share one layout across different tables.
     */
    public static class EntityTable implements BaseColumns {
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_UTS = "uts";
        public final String TABLE_NAME;

        public EntityTable(String tableName) {
            TABLE_NAME = tableName;
        }
    }

    /**
     * Only adds a status column name. The constructor just passes the table name on.
     */
    public static class EntityTableWithStatus extends EntityTable {
        public static final String COLUMN_STATUS = "status";

        public EntityTableWithStatus(String tableName) {
            super(tableName);
        }
    }

    /**
     * Adds column names for ids related to other entities. Like its parents, it stores only the
     * table name.
     */
    public static class EntityTableWithCoreEntityIds extends EntityTableWithStatus {
        public static final String COLUMN_ENTITY_ID = "entity_id";
        public static final String COLUMN_ENTITY_TYPE = "entity_type";
        public static final String COLUMN_AUTHOR_ID = "author_id";
        public static final String COLUMN_CHAT_ID = "chat_id";
        public static final String COLUMN_MSG_ID = "message_id";

        public EntityTableWithCoreEntityIds(String tableName) {
            super(tableName);
        }
    }
}
