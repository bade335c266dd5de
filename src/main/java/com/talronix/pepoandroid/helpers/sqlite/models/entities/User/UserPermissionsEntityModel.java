/*
 * Offers one eagerly created model whose private constructor binds it to the user_permissions
 * table. createEntityFromJSON turns each JSON object into an SmAllowance, so entities built here
 * are SmAllowance instances returned as BaseData.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.User;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.SmAllowance;
import com.talronix.pepoandroid.pojos.BaseData;

import org.json.JSONObject;

/**
 * User permissions model.
 */
public class UserPermissionsEntityModel extends BaseEntityModelWithDB {
    private static final UserPermissionsEntityModel ourInstance = new UserPermissionsEntityModel();

    public static UserPermissionsEntityModel getInstance() {
        return ourInstance;
    }

    public static final String TABLE_NAME = "user_permissions";

    private UserPermissionsEntityModel() {
        setEntityTable(new EntityTable(TABLE_NAME));
    }

    @Override
    protected BaseData createEntityFromJSON(JSONObject jsonObject) {
        return new SmAllowance(jsonObject);
    }

}
