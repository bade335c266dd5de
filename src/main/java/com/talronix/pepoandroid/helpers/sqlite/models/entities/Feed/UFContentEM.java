/*
 * Singleton entity model that keeps user-profile content in its own table, which is keyed with
 * core entity ids. It rebuilds each stored JSON row as ExtendedTextData and gives the shared base
 * class a fixed activity etype for these rows.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.uf.ExtendedTextData;

import java.util.List;

import org.json.JSONObject;

public class UFContentEM extends BaseContentEM{

    /**
     * Created once when the class loads; the constructor is private, so getInstance is the only
     * way to reach it.
     */
    private static final UFContentEM ourInstance = new UFContentEM();
    private static final String TABLE_NAME = "user_profile_content_table";
    private static final String logTag = "UFContentEM";

    public static UFContentEM getInstance() {
        return ourInstance;
    }

    private UFContentEM() {
        super();
        setEntityTable(new BaseEntityModelWithDB.EntityTableWithCoreEntityIds(TABLE_NAME));
    }

    @Override
    protected String getActivityEtype(){
        return "user_feed_activity";
    }

    @Override
    protected ExtendedTextData createEntityFromJSON(JSONObject enityJSON){
        ExtendedTextData extendedTextData = new ExtendedTextData(enityJSON);
        return extendedTextData;
    }

    @Override
    protected void warmUpCache(List<String> entityIds) {
        // ToDo: Cache Warming

    }
}
