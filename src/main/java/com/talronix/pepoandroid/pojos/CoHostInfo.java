/*
 * Parses the list of co-host user ids for a conversation, keeping only positive ids.
 */
package com.talronix.pepoandroid.pojos;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoHostInfo extends BaseData {
    ArrayList<Integer> hostIds = new ArrayList<>();
    int numericId = 0;

    public CoHostInfo(JSONObject data) {
        parseJson(data);
    }

    public ArrayList<Integer> getHostIds() {
        return hostIds;
    }

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        if (data == null || data.length() <= 0) {
            return;
        }
        numericId = data.optInt("id");
        // hostIds is only appended to, so parsing twice into the same instance adds the second
        // list after the first.
        JSONArray hosts = data.optJSONArray("host_ids");
        if (hosts != null) {
            for (int i=0; i<hosts.length(); i++) {
                int hostId = hosts.optInt(i);
                // optInt turns missing or non-numeric entries into 0, so [3, 0, "x", -2, 7] keeps
                // only 3 and 7.
                if (hostId > 0) {
                    hostIds.add(hostId);
                }
            }
        }
    }
}
