/*
 * Keeps a single eagerly created model bound to the users table by its private constructor.
 * createEntityFromJSON turns each JSON object into a UserData, returned as BaseData.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.User;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.UserData;
import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONObject;

/**
 * A User entity model (represents users table in db)
 */
public class UserEntityModel extends BaseEntityModelWithDB {
    private static final UserEntityModel ourInstance = new UserEntityModel();

    public static UserEntityModel getInstance() {
        return ourInstance;
    }


    public static final String TABLE_NAME = "users";
    private UserEntityModel() {

        setEntityTable(new EntityTable(TABLE_NAME));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject jsonObject) {
        return new UserData(jsonObject);
    }
}
