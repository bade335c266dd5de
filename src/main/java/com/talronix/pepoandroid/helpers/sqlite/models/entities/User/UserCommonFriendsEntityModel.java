/*
 * Provides one eagerly built model whose private constructor binds it to the user_common_friends
 * table. Its createEntityFromJSON hook turns each JSON object into a FollowerSummary, so entities
 * this model creates are FollowerSummary instances returned as BaseData.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.User;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.FollowerSummary;
import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONObject;

/**
 * A common friends entity model (represents user_common_friends table in db)
 */
public class UserCommonFriendsEntityModel extends BaseEntityModelWithDB {
    private static final UserCommonFriendsEntityModel ourInstance = new UserCommonFriendsEntityModel();

    public static UserCommonFriendsEntityModel getInstance() {
        return ourInstance;
    }

    public static final String TABLE_NAME = "user_common_friends";

    private UserCommonFriendsEntityModel() {
        setEntityTable(new EntityTable(TABLE_NAME));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject jsonObject) {
        return new FollowerSummary(jsonObject);
    }

}
