/*
 * Keeps a single eagerly built model tied to the user_profiles table through its private
 * constructor. Its createEntityFromJSON hook turns each JSON object into a UserProfile, so
 * entities this model creates are UserProfile instances returned as BaseData.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.User;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.UserProfile;
import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONObject;

/**
 * A user profile entity model (represents user_profiles table in db)
 */
public class UserProfileEntityModel extends BaseEntityModelWithDB {
    private static final UserProfileEntityModel ourInstance = new UserProfileEntityModel();

    public static UserProfileEntityModel getInstance() {
        return ourInstance;
    }


    public static final String TABLE_NAME = "user_profiles";
    private UserProfileEntityModel() {

        setEntityTable(new EntityTable(TABLE_NAME));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject jsonObject) {
        return new UserProfile(jsonObject);
    }
}
