/*
 * Singleton entity model for conversation widgets, stored under string ids in a table that also
 * tracks status. Each stored JSON row is rebuilt as ConversationsWidgetData.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Feed.Widget;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEMWithStringId;
import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.feed.widget.ConversationsWidgetData;

import org.json.JSONObject;

public class ConversationsWEM extends BaseEMWithStringId {

    private static final String TABLE_NAME = "conversations_widgets";
    /**
     * Created eagerly when the class loads, so every caller shares this one instance and its table
     * binding.
     */
    private static final ConversationsWEM ourInstance = new ConversationsWEM();

    public static ConversationsWEM getInstance() {
        return ourInstance;
    }

    private ConversationsWEM() {
        super();
        setEntityTable(new BaseEntityModelWithDB.EntityTableWithStatus(TABLE_NAME));
    }

    @Override
    protected ConversationsWidgetData createEntityFromJSON(JSONObject entityJSON) {
        return new ConversationsWidgetData(entityJSON);
    }
}
