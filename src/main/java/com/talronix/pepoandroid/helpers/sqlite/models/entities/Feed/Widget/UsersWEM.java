/*
 * Singleton entity model for users widgets, stored under string ids in a table that also tracks
 * status. Each stored JSON row is rebuilt as UsersWidgetData.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEMWithStringId;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.feed.widget.UsersWidgetData;

import org.json.JSONObject;

public class UsersWEM extends BaseEMWithStringId {
    private static final String TABLE_NAME = "users_widgets";
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * entry point.
     */
    private static final UsersWEM ourInstance = new UsersWEM();

    public static UsersWEM getInstance() {
        return ourInstance;
    }
    private UsersWEM() {
        super();
        setEntityTable(new BaseEntityModelWithDB.EntityTableWithStatus(TABLE_NAME));
    }
    @Override
    protected UsersWidgetData createEntityFromJSON(JSONObject entityJSON) {
        return new UsersWidgetData(entityJSON);
    }
}
