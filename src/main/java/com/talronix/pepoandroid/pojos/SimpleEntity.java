/*
 * A BaseData with no fields of its own, filled by the inherited parseJson.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class SimpleEntity extends BaseData {
    public SimpleEntity(JSONObject jsonObject) {
        parseJson(jsonObject);
    }
}
