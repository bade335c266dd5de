/*
 * Stores search strings in the local search_results table and loads them for a listener, fetching
 * server suggestions when asked. fetchSearchStrings starts FetchSearchAsync, which reads the ten
 * newest rows of one type and reports them with isServer false. For the suggested type it may also
 * call the suggestions API; that response replaces all stored suggestions and is reported with
 * isServer true. The requestSource set by the caller is passed back unchanged on each success
 * callback.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.pojos.SearchItem;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;
import android.os.AsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchString {


    /**
     * Values for the type column; the server response here writes only SUGGESTED rows.
     */
    public static final String HISTORY = "history";
    public static final String SUGGESTED = "suggested_chats";
    public SearchStringInterface mListener;
    private String requestSource = "";
    /**
     * Set by fetchSearchStrings. When it is true, an empty local result leads onPostExecute to
     * fetch server suggestions.
     */
    private boolean onlyDb = false;

    public void setRequestSource(String requestSource) {
        this.requestSource = requestSource;
    }

    public SearchString(){
    }

    public SearchString(SearchStringInterface listener){
        mListener = listener;
    }


    public interface SearchStringInterface {
         void onSuccess(ArrayList<SearchItem> listOfSearchItems, boolean isServer, String sourceType, String requestSource);
         void onSucessError(JSONObject response);
         void onError(VolleyError error);
    }

    public void setmListener(SearchStringInterface mListener) {
        this.mListener = mListener;
    }

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            if (mListener != null) {
                mListener.onError(error);
            }
        }
    };

    /**
     * With onlyDb false and type SUGGESTED, the server is called straight away alongside the local
     * read. With onlyDb true, the server is called only if the local read comes back empty. Other
     * types with onlyDb false read the database only.
     */
    public void fetchSearchStrings(String sourcetype, boolean onlyDb) {
        new FetchSearchAsync(sourcetype).executeOnExecutor(AppGlobals.taskExecutor);
        this.onlyDb = onlyDb;
        if(!onlyDb) {
            switch (sourcetype) {
                case SUGGESTED:
                    fetchSearchSuggestionForServer();
                    break;

            }
        }


    }

    /**
     * uts is the sort key for reading, newest first. type holds the source type passed by callers,
     * such as HISTORY or SUGGESTED.
     */
    public abstract static class SearchStringTable implements BaseColumns {
        public static final String TABLE_NAME = "search_results";
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_UTS = "uts";
        public static final String COLUMN_RESULT_TYPE = "type";
    }

    private class FetchSearchAsync extends AsyncTask<String, Void, ArrayList<SearchItem>> {

        String sourceType;

        FetchSearchAsync(String sourcetype) {
            sourceType = sourcetype;
        }

        @Override
        protected ArrayList<SearchItem> doInBackground(String... params) {
            SQLiteDatabase db = AppGlobals.databaseHelper.getReadableDatabase();
            String selection = SearchString.SearchStringTable.COLUMN_RESULT_TYPE + " = ?";
            String[] selectionArgs = {String.valueOf(sourceType)};
            String sortOrder = SearchString.SearchStringTable.COLUMN_UTS + " DESC";
            // A null projection returns all columns; the sort and limit give at most the 10 rows
            // with the largest uts for this type.
            Cursor c = db.query(SearchStringTable.TABLE_NAME, null, selection, selectionArgs, null, null, sortOrder, "10");
            ArrayList<SearchItem> searchItems = new ArrayList<SearchItem>();
            try {
                // An empty table still reaches onPostExecute with an empty list rather than null.
                if (c == null || !c.moveToFirst()) {
                    return searchItems;
                }

                do {
                    String data = c.getString(c.getColumnIndex(SearchString.SearchStringTable.COLUMN_DATA));
                    long uts = c.getLong(c.getColumnIndex(SearchString.SearchStringTable.COLUMN_UTS));
                    SearchItem searchItem = new SearchItem(c.getInt((c.getColumnIndex(SearchString.SearchStringTable._ID))), data, uts,
                            c.getString(c.getColumnIndex(SearchString.SearchStringTable.COLUMN_RESULT_TYPE)));
                    searchItems.add(searchItem);
                } while (c.moveToNext());

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            return searchItems;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchItem> list) {
            if (mListener != null) {
                mListener.onSuccess(list, false, sourceType, requestSource);
            }
            // Any empty local result with onlyDb set requests server suggestions, whatever
            // sourceType was read.
            if(list.size() == 0 && onlyDb) {
                fetchSearchSuggestionForServer();
            }
        }
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, which gives null here. On success the new row
     * id becomes the SearchItem id.
     */
    private SearchItem insertSearchString(String data, long uts, String sourceType){
        SearchItem searchItem;
        SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(SearchStringTable.COLUMN_DATA, data);
        values.put(SearchStringTable.COLUMN_UTS, uts);
        values.put(SearchStringTable.COLUMN_RESULT_TYPE, sourceType);
        long resultId = db.insert(SearchStringTable.TABLE_NAME, null, values);
        Log.d(this.getClass().getName(), "Inserting new search::"+resultId);
        if(resultId > 0){
            searchItem = new SearchItem((int)resultId, data, uts, sourceType);
        }else{
            searchItem = null;
        }
        return searchItem;
    }

    /**
     * Matches on data across all types. An existing string gets the new uts and type, so repeating
     * a search moves it to the top and can change its type; otherwise a new row is inserted.
     */
    public void updateOrInsertSearchString(String data, long uts, String sourceType){
        SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
        String selection = SearchString.SearchStringTable.COLUMN_DATA + " = ?";
        String[] selectionArgs = { String.valueOf(data) };
        Cursor c = db.query(SearchStringTable.TABLE_NAME, null, selection, selectionArgs, null, null, null);
        ContentValues values = new ContentValues();
        values.put(SearchStringTable.COLUMN_UTS,uts);
        values.put(SearchStringTable.COLUMN_RESULT_TYPE, sourceType);
        if (c != null && c.moveToFirst()) {
            db.update(SearchStringTable.TABLE_NAME, values, selection, selectionArgs);
        } else {
            values.put(SearchStringTable.COLUMN_DATA, data);
            db.insert(SearchStringTable.TABLE_NAME, null, values);

        }
        if(c!=null){
            c.close();
        }

    }

    /**
     * Does nothing when no row has this id.
     */
    public void updateSearchString(int id, long uts, String sourceType){
        SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
        Cursor c = db.query(SearchStringTable.TABLE_NAME, null, SearchStringTable._ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
        ContentValues values = new ContentValues();
        values.put(SearchStringTable.COLUMN_UTS,uts);
        values.put(SearchStringTable.COLUMN_RESULT_TYPE, sourceType);
        if (c != null && c.moveToFirst()) {
            db.update(SearchStringTable.TABLE_NAME, values, SearchStringTable._ID+ " = ?", new String[]{String.valueOf(id)});
        }
        if(c!=null){
            c.close();
        }

    }

    /**
     * Removes every row of one type; it runs before a fresh suggestion list is stored.
     */
    public void clearSearchString(String sourceType){
        SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
        String selection = SearchStringTable.COLUMN_RESULT_TYPE + " = ?";
        String[] selectionArgs = { sourceType };
        db.delete(SearchStringTable.TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Fetches search suggestions from the server.
     */
    private void fetchSearchSuggestionForServer() {
        try {
            RequestQueue request = VolleyManager.getRequestQueue();
            JSONObject jsonBody = new JSONObject();
            // suppress_error is sent in the request body. No error listener is passed, so a failed
            // network call never reaches mListener.
            jsonBody.put("suppress_error", true);
            ApiJsonRequest executeRequest = ApiJsonRequest.create(com.android.volley.Request.Method.GET, "api/v1/search/suggestions",
                    jsonBody, null, apiResponseListener(), null);
            executeRequest.setTag("search");
            request.add(executeRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Response.Listener<JSONObject> apiResponseListener() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    processResponse(response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    private void processResponse(JSONObject response) {
        try {
            boolean success = response.getBoolean("success");
            ArrayList<SearchItem> listOfSearchItems = new ArrayList<>();
            if (success) {
                // Suggestions are read from data.suggested_strings as an array of strings.
                JSONArray suggestedChats = response.getJSONObject("data").getJSONArray("suggested_strings");
                //clear stored suggested chats
                clearSearchString(SearchString.SUGGESTED);
                // Each string gets a uts one lower than the one before it, which keeps server
                // order under the DESC sort: with three strings and nanoTime t they get t, t-1 and
                // t-2, so the first string reads back first.
                long timestamp = System.nanoTime();
                for(int i = 0; i<suggestedChats.length(); i++) {
                    SearchItem searchItem = insertSearchString(suggestedChats.getString(i), timestamp, SearchString.SUGGESTED);
                    listOfSearchItems.add(searchItem);
                    timestamp--;
                }
                if (mListener != null) {
                    mListener.onSuccess(listOfSearchItems, true, SUGGESTED, requestSource);
                }
            } else {
                // A false success hands the whole response to onSucessError.
                mListener.onSucessError(response);
            }
        } catch (JSONException e) {
            // Missing keys, or a suggested_strings value that is not an array, end here as a
            // printed JSONException with no callback.
            e.printStackTrace();
        }
    }
}
