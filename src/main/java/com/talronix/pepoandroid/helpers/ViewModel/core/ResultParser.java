package com.talronix.pepoandroid.helpers.ViewModel.core;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a page of a user list: the ids of its items, in order. The users themselves are cached
 * from the response's tables.
 */
public class ResultParser {

    public List parseItems(JSONArray itemsArray, JSONObject metaPayload) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < itemsArray.length(); i++) {
            JSONObject item = itemsArray.optJSONObject(i);
            ids.add(item != null ? item.optLong("id") : itemsArray.optLong(i));
        }
        return ids;
    }
}
