package com.talronix.pepoandroid.helpers.sqlite.models.entities.User;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.UserStats;
import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONObject;

/**
 * A user statistics entity model (backed by the user_statistics table in db)
 */
public class UserStatisticsModel extends BaseEntityModelWithDB {
    private static final UserStatisticsModel ourInstance = new UserStatisticsModel();

    public static UserStatisticsModel getInstance() {
        return ourInstance;
    }


    /**
     * Its own table (DbMigration41 creates it): sharing user_relations made a relation read from the
     * DB get this model's row.
     */
    public static final String TABLE_NAME = "user_statistics";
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
