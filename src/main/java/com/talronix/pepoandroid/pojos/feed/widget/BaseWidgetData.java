package com.talronix.pepoandroid.pojos.feed.widget;

import android.util.Log;

import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.PayloadData;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps track of the state of various variables and contains the methods required to get/load Data
 * Base Entity List With DB
 *
 */

public abstract class BaseWidgetData extends PayloadData {

  private String className;
  private static boolean DEBUG = false;
  private static String TAG = "BELWD";

  public BaseWidgetData() {
    // The runtime class is used, so log lines name the concrete subclass, e.g. "UsersWidgetData",
    // not this base class.
    className = BaseWidgetData.this.getClass().getSimpleName();
  }

  /**
   * ResultsListeners can register using this method to listen for data updates in our ListWidget.
   *
   * @param oCaller an Object implementing ResultsListener to get updates in our ListWidget
   */
  public void addListener(ResultsListener oCaller) {
    // Listeners are matched by identity, so registering the same object twice keeps one entry.
    for (WeakReference<ResultsListener> oListener : listeners) {
      ResultsListener oRegList = (null != oListener) ? oListener.get() : null;
      if ((null != oRegList) && (oRegList == oCaller)) {
        if (DEBUG) Log.d(TAG, "listener already added.");

        return;
      }
    }
    // Held weakly so registering does not keep the host alive; cleared references are pruned on
    // the next notify or removeListener walk.
    WeakReference<ResultsListener> weakRef = new WeakReference<>(oCaller);
    listeners.add(weakRef);
  }

  /**
   * This method allows  {@link ResultsListener}'s to unregister themselves
   *
   */
  public void removeListener(ResultsListener oCaller) {
    Iterator<WeakReference<ResultsListener>> iterator = listeners.iterator();
    while (iterator.hasNext()) {
      WeakReference<ResultsListener> oListener = iterator.next();
      ResultsListener oRegList = (null != oListener) ? oListener.get() : null;
      // Cleared references met before the match are pruned too. The walk stops at the first match
      // because addListener never stores an object twice.
      if (null == oRegList) {
        iterator.remove();
      } else if (oRegList == oCaller) {
        iterator.remove();
        break;
      }
    }
  }

  /**
   * This method is used to notify/call back the container which have registered as
   * listeners().
   */
  protected void notifyResultsUpdated() {
    if (DEBUG) Log.d(TAG, "triggerResultsUpdatedCallback:: called! for " + className);
    //Tell hosts we are done.
    Iterator<WeakReference<ResultsListener>> iterator = listeners.iterator();
    // Callbacks must not call addListener or removeListener on this widget: changing the list
    // during this walk makes the iterator throw ConcurrentModificationException.
    while (iterator.hasNext()) {

      WeakReference<ResultsListener> oListener = iterator.next();
      ResultsListener oRegList = (null != oListener) ? oListener.get() : null;

      if (null == oRegList) {
        iterator.remove();
      } else {
        if (DEBUG) Log.d(TAG, "triggerResultsUpdatedCallback:: calling onResultsUpdated");
        oRegList.onResultsUpdated();
      }
    }
  }

  protected void notifyItemRemoved(Long eId, int position) {
    //Tell hosts an item was removed.
    Iterator<WeakReference<ResultsListener>> iterator = listeners.iterator();
    while (iterator.hasNext()) {

      WeakReference<ResultsListener> oListener = iterator.next();
      ResultsListener oRegList = (null != oListener) ? oListener.get() : null;

      if (null == oRegList) {
        iterator.remove();
      } else {
        oRegList.onItemRemoved(eId, position);
      }
    }
  }

  protected void notifyNoResults() {
    //Tell hosts there are no results.
    Iterator<WeakReference<ResultsListener>> iterator = listeners.iterator();
    while (iterator.hasNext()) {

      WeakReference<ResultsListener> oListener = iterator.next();
      ResultsListener oRegList = (null != oListener) ? oListener.get() : null;

      if (null == oRegList) {
        iterator.remove();
      } else {
        oRegList.onNoResults();
      }
    }
  }

  protected void notifyIfEmpty() {
    // Fires only once loading is true (results taken from json or the server answered) and no id
    // is held; nothing fires while a fetch is still pending.
    if (isLoading() && (resultEntityIds.size() < 1)) {
      notifyNoResults();
    }
  }

  /**
   * A collection of Long which represents the <code>e_id</code> of Entities displayed in Widget.
   *
   */
  private ArrayList<Long> resultEntityIds = new ArrayList<>();

  /**
   * It is the keyName which is used to get results from the widget JsonObject.<br/>
   * It used to get the single row JSONObject and getting the JSONArray to parse the objects in it.
   *
   */
  private String resultType;

  /**
   * It is the url which Api will use to remove the results indicated by the Result JsonObject.<br/>
   *
   */
  private String removeUrl = "";
  /**
   * It is the url from which Api will load the results.<br/>
   *
   */
  private String dataSourceUrl = "";
  /**
   * It is the JsonObject which is used to get the next page.
   */
  private JSONObject nextPagePayload = null;

  /**
   * Set to true once the results have been taken from the stored json or the server has answered.
   */
  private boolean loading = false;
  private boolean fetchingNextPage = false;

  /**
   * It indicates the number of items per page.
   */
  protected int pageSize = 10;

  /**
   * Each element of this collection must implement ResultsListener() to receive updates. <br/>
   * Using this list the class keep track of listeners to whom it needs to alert that list results have been updates.
   */
  private final ArrayList<WeakReference<ResultsListener>> listeners = new ArrayList<>();

  public ArrayList<Long> getResultEntityIds() {
    return resultEntityIds;
  }

  public String getResultType() {
    return resultType;
  }

  public String getRemoveUrl() {
    return removeUrl;
  }

  public String getDataSourceUrl() {
    return dataSourceUrl;
  }

  public JSONObject getNextPagePayload() {
    return nextPagePayload;
  }

  public void setNextPagePayload(JSONObject nextPagePayload) {
    this.nextPagePayload = nextPagePayload;
  }

  protected abstract BaseEntityModelWithDB getEntityModel();

  protected void saveEntityJson(JSONObject entityJSON) {
    BaseEntityModelWithDB widgetDatModel = getEntityModel();
    widgetDatModel.updateEntityJSONInDb(getActionId(), entityJSON);
  }

  /**
   * <ul>
   * <li>It updates the {@link #resultEntityIds} list which represents the id of all the Entities which are to be displayed in BaseListWidget.</li>
   * <li>It calls the {@link #fetchNextPage()} of its own instance when no results are given.</li>
   * <li>It would call the {@link #appendResults(JSONArray)} to add rows to the backing collection and notify the listeners.</li>
   * </ul>
   * @param oJSON json data to process
   */
  @Override
  public void parseJson(JSONObject oJSON) {
    super.parseJson(oJSON);
    if (DEBUG) Log.d(TAG, "entityId = " + getActionId());

    //Retrieve the basic details of the Widget
    readWidgetFields(oJSON);

    //Get results
    JSONArray results = oJSON.optJSONArray(resultType);
    // Ids are rebuilt from this json alone, so re-parsing does not keep ids from an earlier parse.
    resultEntityIds.clear();

    boolean dataAvailable = (null != results) && (results.length() > 0);

    // With no stored rows and a data source, loading stays false until ResultsResponseListener
    // answers. Without a data source it becomes true at once, so an empty widget reports no
    // results right away.
    setLoading(false);
    if ((null != dataSourceUrl) && (false == dataAvailable)) {
      if (DEBUG)  Log.d(TAG, "processJson :: calling fetchResultsFromServer");
      fetchNextPage();
    } else {
      setLoading(true);
    }

    if (dataAvailable) {
      //Process json and update backing array
      appendResults(results);
    }

    // Covers the case of nothing stored and no data source; a pending fetch reports emptiness from
    // its own response.
    notifyIfEmpty();
  }


  protected void readWidgetFields(JSONObject oJSON) {
    // optString with a null fallback leaves these null when the key is absent; removeOnServer and
    // parseJson check for null.
    removeUrl = oJSON.optString("remove_url", null);
    dataSourceUrl = oJSON.optString("data_source_url", null);
    resultType = oJSON.optString("result_type", "result_type_not_given");
    // An absent key means removable, although the field itself starts false.
    removable = oJSON.optBoolean("is_removable", true);

    //Retrieve the next payload
    nextPagePayload = oJSON.optJSONObject("next_page_payload");
    if (null == nextPagePayload) {
      if (DEBUG) Log.w("__CHECK__", "nextPagePayload is null!");
    } else {
      if (DEBUG) Log.d("__CHECK__", "nextPagePayload = " + nextPagePayload.toString());
    }
  }

  public boolean isLoading() {
    return loading;
  }

  /**
   * @param toSet a boolean to set the loading parameter of the listWidget
   */
  protected void setLoading(boolean toSet) {
    loading = toSet;
  }

  public boolean isFetchingNextPage() {
    return this.fetchingNextPage;
  }

  public void setFetchingNextPage(boolean fetchingNextPage) {
    this.fetchingNextPage = fetchingNextPage;
  }

  public void fetchNextPage() {
    if (!isFetchingNextPage()) {
      // Once rows exist, a missing or keyless payload means the last page was reached. With no
      // rows the request always goes out, with an empty payload if needed, so the first page is
      // fetched.
      if ((resultEntityIds.size() > 0) && ((null == nextPagePayload) || (false == nextPagePayload.keys().hasNext()) ) ) {
        //No next page payload exists and we already have some (and presumably last and final) page.
        if (DEBUG) Log.d(TAG, " nextPagePayload is null or Empty.");
      } else {

        if (null == nextPagePayload) {
          setNextPagePayload(new JSONObject());
        }
        // Set before queueing so further calls are ignored until the response or error listener
        // clears it.
        setFetchingNextPage(true);
        //setting a new response listener to get new client rows.
        ResultsResponseListener responseListener;
        // One listener object handles both the response and the error.
        ApiJsonRequest dataRequest =  ApiJsonRequest.create(
            0,
            getDataSourceUrl(),
            getNextPagePayload(),
            null,
            responseListener = new ResultsResponseListener(this),
            responseListener
        );
        VolleyManager.getRequestQueue().add(dataRequest);
      }
    }
  }

  /**
   * Merges a server page into the stored json: rows with a missing or negative e_id, or an e_id
   * already stored, are dropped. The rest are appended to the stored array, nextPagePayload becomes
   * next_page_payload, and the json is saved. Only the new rows are returned. Example: stored ids
   * 5,7 and incoming 7,9 return [9] and store 5,7,9.
   */
  protected JSONArray mergeResults(final JSONArray results, final JSONObject nextPagePayload) {
    JSONObject oldJsonData = loadJsonData();


    if (null == oldJsonData) {
      Log.e(TAG, "getJsonData returned null! && entityId = " + getActionId());
      oldJsonData = new JSONObject();
    }
    JSONArray oldResults = oldJsonData.optJSONArray(getResultType());
    if (null == oldResults) {
      oldResults = new JSONArray();
    }
    ArrayList<Long> existingEIds = new ArrayList<>();
    final int oldLen = oldResults.length();
    for (int i = 0; i < oldLen; i++) {
      JSONObject old = oldResults.optJSONObject(i);
      if (null != old) {
        Long cEId = old.optLong("e_id", -1L);
        if (cEId < 0L) {
          Log.e(TAG, "Contact B**kE*d. eId is null");
          //We will miss this eId but no problem.
          continue;
        } else {
          existingEIds.add(cEId);
        }
      }
    }

    JSONArray filteredResults = new JSONArray();
    final int len = results.length();
    for (int i = 0; i < len; i++) {
      JSONObject oResult = results.optJSONObject(i);
      if (null == oResult) {
        Log.e(TAG, "Contact B**kE*d. oResult is null");
        continue;
      }
      Long cEId = oResult.optLong("e_id", -1L);
      if (cEId < 0L) {
        Log.e(TAG, "Contact B**kE*d. eId is null");
        //We will miss this eId but no problem.
        continue;
      }
      if (true == existingEIds.contains(cEId)) {
        Log.w(TAG, "appendResultsArrayInJSONData :: Ignoring eId = " + cEId + " because we already have it");
        continue;
      } else {
        try {
          // A re-parsed copy, so the returned rows are separate objects from the ones stored
          // below.
          filteredResults.put(new JSONObject(oResult.toString()));
        } catch (JSONException e) {
          e.printStackTrace();
          // A row that cannot be copied is left out of both the returned and the stored arrays.
          continue;
        }

      }
      existingEIds.add(cEId);
      oldResults.put(oResult);
    }
    try {
      oldJsonData.put(getResultType(), oldResults);
      // Stored as an empty object rather than left out; once rows exist, fetchNextPage treats a
      // keyless payload as no further page.
      oldJsonData.put("next_page_payload", (null == nextPagePayload) ? new JSONObject() : nextPagePayload);
    } catch (JSONException e) {
      if (DEBUG) Log.e(TAG, "appendResultsArrayInJSONData :: Exception ADDING oldResults to data!");
      e.printStackTrace();
    }

    saveEntityJson(oldJsonData);
    return filteredResults;
  }

  protected JSONObject loadJsonData() {
    //Load JSON Object
    BaseEntityModelWithDB entityModelObj = getEntityModel();
    return entityModelObj.selectJSONObjectById(getActionId());
  }

  protected void appendResults(final JSONArray results) {
    boolean dataAvailable = (null != results) && (results.length() > 0);

    if (DEBUG) {
      Log.d(TAG, "appendResultsArray :: called! for " + className + " results.length() = " + results.length());
    }

    if (dataAvailable) {
      boolean hasNewResults = false;
      int nrl = results.length();
      for (int i = 0; i < nrl; i++) {
        JSONObject oResult = results.optJSONObject(i);
        if (null == oResult) {
          if (DEBUG) Log.w(TAG, "appendResultsArray :: oResult is NULL!!! indx = " + i);
          continue;
        }
        // A missing e_id reads as 0, which addResultId rejects.
        Long cEId = oResult.optLong("e_id");
        if (addResultId(cEId)) {
          hasNewResults = true;
        }
      }
      // Listeners are told once per batch, and only if at least one id was actually added.
      if (hasNewResults) notifyResultsUpdated();
    }

    if (DEBUG) Log.d(TAG, "appendResultsArray :: resultEntityIds.size() = " + resultEntityIds.size());
  }

  /**
   * Returns true only when the id was positive and not already in the list.
   */
  protected boolean addResultId(Long cEId) {
    boolean ret = false;
    if ((cEId > 0)&& // only positive entity ids are added
        (false == resultEntityIds.contains(cEId))) { //if the entity id is not shown in the list.
      resultEntityIds.add(cEId);
      ret = true;
    }
    return ret;
  }


  public void removeResult(Long eId) {
    if (resultEntityIds.contains(eId) && isRemovable()){
      //Remove the id from list.
      int index = resultEntityIds.indexOf(eId);
      // eId is a Long, so this resolves to remove(Object) and removes by value; a primitive would
      // select remove(int) and remove by index.
      resultEntityIds.remove(eId);
      notifyItemRemoved(eId, index);
      //Remove the entry from DB.
      JSONObject jsonData = loadJsonData();

      JSONArray results = jsonData.optJSONArray(getResultType());
      if (null == results) {
        results = new JSONArray();
      }
      JSONArray filteredResults = new JSONArray();
      JSONObject removedResult = null;

      //remove entry for frontend.
      int rl = results.length();
      for (int i = 0; i < rl; i++) {
        JSONObject oResult = results.optJSONObject(i);
        if (null == oResult) continue;

        long cId = oResult.optLong("e_id");
        // eId unboxes here, so ids compare by value.
        if (cId == eId) {
          removedResult = oResult;
          continue;
        } else {
          filteredResults.put(oResult);
        }
      }

      // The server is asked only when the row was found in stored json; the id has already left
      // the list either way.
      if (null != removedResult) {
        removeOnServer(removedResult);
      }
      try {
        jsonData.put(getResultType(), filteredResults);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      saveEntityJson(jsonData);
    }
  }

  protected void removeOnServer(JSONObject jsonObject) {
    String url = getRemoveUrl();

    // Nothing is sent when remove_url was absent.
    if ((null != jsonObject) && (null != url)) {
      ApiJsonRequest oRequest = new ApiJsonRequest(
          1,
          url,
          jsonObject,
          null,
          new RemoveItemListener(this),
          null
      );
      VolleyManager.getRequestQueue().add(oRequest);
    }
  }

  private boolean removable = false;
  public boolean isRemovable() {
    return removable;
  }

  public int getPageSize() {
    return pageSize;
  }

  /**
   * The host class must implement this to get notified for data updates for this list.
   *
   */
  public interface ResultsListener {

    void onResultsUpdated();

    void onItemRemoved(Long eId, int position);

    void onNoResults();
  }

  protected abstract static class MyRunnable implements Runnable {}

  /**
   * Holds the widget weakly so a pending request does not keep it alive; callbacks do nothing once
   * it is collected.
   */
  protected abstract static class WeakDataListener implements Response.Listener<JSONObject>, Response.ErrorListener {
    WeakReference<BaseWidgetData> widgetRef = null;
    public BaseWidgetData getWidget() {
      return (null == widgetRef) ? null:widgetRef.get();
    }
    public void setWidget(BaseWidgetData wd) {
      widgetRef = new WeakReference<BaseWidgetData>(wd);
    }

    public WeakDataListener(BaseWidgetData wd) {
      setWidget(wd);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
    }

  }
  protected static class ResultsResponseListener extends WeakDataListener {

    public ResultsResponseListener(BaseWidgetData wd) {
      super(wd);
    }

    @Override
    public void onResponse(JSONObject response) {
      handleResponse(response);
    }

    public void handleResponse(JSONObject response) {
      if (DEBUG) Log.d(TAG + ".ARRL", "onResponse response = " + response.toString());
      BaseWidgetData _this = getWidget();
      if (null == _this) return;

      JSONObject data = response.optJSONObject("data");
      String resultType = _this.resultType;
      JSONArray results = data.optJSONArray(resultType);
      if (null != results) {
        if (DEBUG) Log.d(TAG + ".ARRL", " response resultType = " + resultType + " results = " + results.toString());
        if (!resultType.equalsIgnoreCase(_this.getResultType())) {
          Log.w(TAG + ".ARRL", " resultType keys are not matching! Old = " + _this.getResultType() + " new = " + resultType);
        }
        // Replaced before merging so the stored json receives this page's payload.
        _this.setNextPagePayload(data.optJSONObject("next_page_payload"));

        boolean dataAvailable = (null != results) && (results.length() > 0);
        if (dataAvailable) {
          // Merging first means only rows not already stored reach resultEntityIds, and listeners
          // hear only of those.
          JSONArray filteredResults = _this.mergeResults(results, _this.getNextPagePayload());
          boolean hasNewResults = (null != filteredResults) && (filteredResults.length() > 0);
          if (hasNewResults) {
            _this.appendResults(filteredResults);
          } else {
            if (DEBUG) Log.d(TAG + ".ARRL", "Duplicate data received.");
          }
        } else {
          if (DEBUG) Log.d(TAG + ".ARRL", "No new updates from server");
        }
      }
      // The fetch flag is cleared and loading set before the empty check, since notifyIfEmpty
      // needs loading true.
      _this.setFetchingNextPage(false);
      _this.setLoading(true);
      _this.notifyIfEmpty();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      super.onErrorResponse(error);
      BaseWidgetData _this = getWidget();
      if (null == _this) return;
      Log.e(TAG + ".ARRL", "Response Error: " + error.toString());
      // Resetting the flags lets a later fetchNextPage retry; listeners are not told of the
      // failure.
      _this.setFetchingNextPage(false);
      _this.setLoading(true);
    }
  }

  protected static class RemoveItemListener extends WeakDataListener {

    public RemoveItemListener(BaseWidgetData wd) {
      super(wd);
    }

    /**
     * Callback for the response to the remove request.<br/>
     * It just prints the response in the logCat
     *
     * @param response response to process
     */
    public void logRemoveResponse(JSONObject response) {
      Log.i("BELWVM.RIRL", " remove item response received: " + response.toString());
    }

    @Override
    public void onResponse(JSONObject response) {
      logRemoveResponse(response);
    }
  }

}
