/*
 * Stores records of local media in the local_media SQLite table through BaseEntityModelWithDB, as
 * a single shared instance. insertOrUpdateMedia wraps all fields into one JSON row keyed by media
 * id and stamps the current time; convertJsonToContentValues hands that row to the base class for
 * writing. Reads go the other way: createEntityJsonFromDbObject rebuilds the JSON from a cursor
 * row and createEntityFromJSON turns it into a MediaItem2. The update helpers read the current
 * item through CachedEntityGetter, change one or two fields, and write the whole row back.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.MediaItem2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;

public class MediaLocalEntityModel extends BaseEntityModelWithDB {

    /**
     * Created eagerly, and the constructor is private, so the table binding in the constructor is
     * set up exactly once.
     */
    private static final MediaLocalEntityModel ourInstance = new MediaLocalEntityModel();

    public static MediaLocalEntityModel getInstance() {
        return ourInstance;
    }

    private MediaLocalEntityModel() {
        EntityTable localMediaTable = new EntityTable(LocalMediaTable.TABLE_NAME);
        setEntityTable(localMediaTable);
    }

    /**
     * Codes stored in the media_type column.
     */
    public static final int IMAGE_MEDIA_TYPE = 1;
    public static final int VIDEO_MEDIA_TYPE = 2;

    /**
     * Codes stored in the state column; updateMediaState writes whatever int it is given, so
     * nothing here enforces a sequence between them.
     */
    public static final int STATE_INITIAL = 0;
    public static final int STATE_FILTER_APPLIED = 1;
    public static final int STATE_PROCESSED = 2;
    public static final int STATE_UPLOADED = 3;

    @Override
    protected BaseData createEntityFromJSON(JSONObject jsonObject) {
        return new MediaItem2(jsonObject);
    }

    @Override
    protected JSONObject createEntityJsonFromDbObject(Cursor cursor) {
        JSONObject jsonObject = null;
        try{
            jsonObject = new JSONObject();
            int id = cursor.getInt(cursor.getColumnIndex(LocalMediaTable.COLUMN_ID));
            jsonObject.put(LocalMediaTable.COLUMN_ID, id);
            String data = cursor.getString(cursor.getColumnIndex(LocalMediaTable.COLUMN_DATA));
            JSONObject jsonData = new JSONObject(data);
            jsonObject.put(LocalMediaTable.COLUMN_DATA, jsonData);
            String originalPath = cursor.getString(cursor.getColumnIndex(LocalMediaTable.COLUMN_ORIGINAL_PATH));
            jsonObject.put(LocalMediaTable.COLUMN_ORIGINAL_PATH, originalPath);
            String processedPath = cursor.getString(cursor.getColumnIndex(LocalMediaTable.COLUMN_PROCESSED_PATH));
            jsonObject.put(LocalMediaTable.COLUMN_PROCESSED_PATH, processedPath);
            String serverUrl = cursor.getString(cursor.getColumnIndex(LocalMediaTable.COLUMN_SERVER_URL));
            jsonObject.put(LocalMediaTable.COLUMN_SERVER_URL, serverUrl);
            int mediaType = cursor.getInt(cursor.getColumnIndex(LocalMediaTable.COLUMN_MEDIA_TYPE));
            jsonObject.put(LocalMediaTable.COLUMN_MEDIA_TYPE, mediaType);
            int state = cursor.getInt(cursor.getColumnIndex(LocalMediaTable.COLUMN_MEDIA_STATE));
            jsonObject.put(LocalMediaTable.COLUMN_MEDIA_STATE, state);
            // Read as a double to match insertOrUpdateMedia, which writes the millisecond time as
            // a double.
            double uts = cursor.getDouble(cursor.getColumnIndex(LocalMediaTable.COLUMN_UTS));
            jsonObject.put(LocalMediaTable.COLUMN_UTS, uts);
        }catch (Exception ex){
            ex.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * Column names also serve as the JSON keys in both directions, so a row written by
     * insertOrUpdateMedia reads back under the same keys.
     */
    public abstract static class LocalMediaTable implements BaseColumns {
        public static final String TABLE_NAME = "local_media";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_ORIGINAL_PATH = "original_path";
        public static final String COLUMN_PROCESSED_PATH = "processed_path";
        public static final String COLUMN_SERVER_URL = "server_url";
        public static final String COLUMN_MEDIA_TYPE = "media_type";
        public static final String COLUMN_MEDIA_STATE = "state";
        public static final String COLUMN_UTS = "uts";
    }

    @Override
    protected ContentValues convertJsonToContentValues(String s, JSONObject jsonObject) {
        return convertWrappedJsonToContentValues(jsonObject);
    }

    /**
     * Writes a complete row, so every column is overwritten and callers changing one field must
     * pass the current values of the rest. uts is reset to the current time on every write, and
     * exceptions are printed rather than thrown.
     */
    public void insertOrUpdateMedia(int mediaId, JSONObject data, String originalPath, String processedPath, String serverUrl, int mediaType, int state){
        try {
            JSONObject mediaJson = new JSONObject();
            mediaJson.put(LocalMediaTable.COLUMN_ID, mediaId);
            mediaJson.put(LocalMediaTable.COLUMN_DATA, data);
            mediaJson.put(LocalMediaTable.COLUMN_ORIGINAL_PATH, originalPath);
            mediaJson.put(LocalMediaTable.COLUMN_PROCESSED_PATH, processedPath);
            mediaJson.put(LocalMediaTable.COLUMN_SERVER_URL, serverUrl);
            mediaJson.put(LocalMediaTable.COLUMN_MEDIA_TYPE, mediaType);
            mediaJson.put(LocalMediaTable.COLUMN_MEDIA_STATE, state);
            mediaJson.put(LocalMediaTable.COLUMN_UTS, (double) System.currentTimeMillis());

            HashMap<String, JSONObject> entitiesMap = new HashMap<>();

            String entityId = String.valueOf(mediaId);
            entitiesMap.put(entityId, mediaJson);

            // The base method takes a list of ids plus a map from id to JSON; here both hold the
            // single media id.
            ArrayList<String> entityIdsAsList = new ArrayList<>(Arrays.asList(new String[]{entityId}));

            insertOrUpdateEntities(entityIdsAsList, entitiesMap);
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Read-modify-write on the cached item: with state 1, updateMediaState(id, 2) rewrites the row
     * with state 2, the same paths, URL and data, and a new uts.
     */
    public void updateMediaState(int id, int state){
        MediaItem2 mediaItem2 = CachedEntityGetter.getInstance().getLocalMediaInfo(id);
        insertOrUpdateMedia(mediaItem2.getMediaId(), mediaItem2.getData(), mediaItem2.getOriginalPath(), mediaItem2.getProcessedPath(), mediaItem2.getServerUrl(), mediaItem2.getMediaType(), state);
    }

    /**
     * Same read-modify-write, replacing the processed path along with the state.
     */
    public void updateMediaStateAndProcessedPath(int id, int state, String processedPath){
        MediaItem2 mediaItem2 = CachedEntityGetter.getInstance().getLocalMediaInfo(id);
        insertOrUpdateMedia(mediaItem2.getMediaId(), mediaItem2.getData(), mediaItem2.getOriginalPath(), processedPath, mediaItem2.getServerUrl(), mediaItem2.getMediaType(), state);
    }

    /**
     * Replaces only the server_url column and keeps the stored state.
     */
    public void updateDownloadUrl(int id, String downloadUrl){
        MediaItem2 mediaItem2 = CachedEntityGetter.getInstance().getLocalMediaInfo(id);
        insertOrUpdateMedia(mediaItem2.getMediaId(), mediaItem2.getData(), mediaItem2.getOriginalPath(), mediaItem2.getProcessedPath(), downloadUrl, mediaItem2.getMediaType(), mediaItem2.getState());
    }

}
