/*
 * Holds one eagerly created model whose private constructor binds it to the user_relations table.
 * createEntityFromJSON turns each JSON object into a FollowStatus, so entities this model creates
 * are FollowStatus instances returned as BaseData.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.User;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.FollowStatus;
import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONObject;

/**
 * A user relations entity model (represents user_relations table in db)
 */
public class UserRelationsModel extends BaseEntityModelWithDB {
    private static final UserRelationsModel ourInstance = new UserRelationsModel();

    public static UserRelationsModel getInstance() {
        return ourInstance;
    }


    public static final String TABLE_NAME = "user_relations";
    private UserRelationsModel() {

        setEntityTable(new EntityTable(TABLE_NAME));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject jsonObject) {
        return new FollowStatus(jsonObject);
    }
}
