package com.talronix.pepoandroid.helpers.sqlite.models.entities.User;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.UserStats;
import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONObject;

/**
 * A user statistics entity model (backed by the user_relations table in db)
 */
public class UserStatisticsModel extends BaseEntityModelWithDB {
    private static final UserStatisticsModel ourInstance = new UserStatisticsModel();

    public static UserStatisticsModel getInstance() {
        return ourInstance;
    }


    /**
     * Same table as UserRelationsModel. Renaming one without the other splits the two models onto
     * different tables.
     */
    public static final String TABLE_NAME = "user_relations";
    private UserStatisticsModel() {

        setEntityTable(new EntityTable(TABLE_NAME));
    }

    /**
     * Each stored JSON row is rebuilt as UserStats.
     */
    @Override
    protected BaseData createEntityFromJSON(JSONObject jsonObject) {
        return new UserStats(jsonObject);
    }
}
