/*
 * Singleton entity model for the alerts table that turns stored JSON into Announcement objects and
 * can flag a cached alert as shown. markAlertShown reads the alert through CachedEntityGetter,
 * sets is_shown to 1 and uts to the current time in milliseconds, and writes the JSON back through
 * the base class's insert-or-update.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.Announcement;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertsEntityModel extends BaseEntityModelWithDB{
    private static final AlertsEntityModel ourInstance = new AlertsEntityModel();

    public static AlertsEntityModel getInstance() {
        return ourInstance;
    }

    private AlertsEntityModel() {
        super();
        setEntityTable(new EntityTable("alerts"));
    }

    @Override
    protected Announcement createEntityFromJSON(JSONObject completeActivityJSONResponse){
        return new Announcement(completeActivityJSONResponse);
    }

    /**
     * Does nothing when no alert is found for the id. A JSONException during the edits is printed,
     * and the write is then skipped.
     */
    public void markAlertShown(long alertId){
        Announcement alert = CachedEntityGetter.getInstance().getAlertInfo(alertId);
        if(alert != null){
            try {
                JSONObject json = alert.getJson();
                json.put("is_shown",1);
                json.put("uts",System.currentTimeMillis());
                insertOrUpdateEntityJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
