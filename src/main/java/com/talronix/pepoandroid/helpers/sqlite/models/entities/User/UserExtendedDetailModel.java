/*
 * Eagerly created singleton that only supplies the JSON-to-UserContact conversion. Unlike the
 * table-backed models, it extends BaseEntityModel, and its private constructor binds no table.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.User;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModel;
import com.talronix.pepoandroid.pojos.UserContact;
import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONObject;

public class UserExtendedDetailModel extends BaseEntityModel {
    private static final UserExtendedDetailModel ourInstance = new UserExtendedDetailModel();

    public static UserExtendedDetailModel getInstance() {
        return ourInstance;
    }


    private UserExtendedDetailModel() {
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject jsonObject) {
        return new UserContact(jsonObject);
    }
}
