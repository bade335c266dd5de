/*
 * Reads three kinds of pending-item counts from JSON and adds them up into a total.
 */
package com.talronix.pepoandroid.pojos;

import org.json.JSONObject;

public class PendingCounts extends RawJsonData {

     private int pendingParticipationRequests;
     private int pendingAmaPosts;
     private int pendingCoHostRequests;

    public PendingCounts(JSONObject jsonObject) {
        parseJson(jsonObject);
    }

    @Override
    public void parseJson(JSONObject json) {
        super.parseJson(json);

        // Null or empty input leaves all counts at 0, and any single missing key also reads as 0.
        if (json == null || json.length() == 0) {
            return;
        }

        pendingParticipationRequests = json.optInt("pending_participation_requests");
        pendingAmaPosts = json.optInt("pending_ama_posts");
        pendingCoHostRequests = json.optInt("pending_co_host_requests");
    }

    public int getPendingAmaPosts() {
        return pendingAmaPosts;
    }

    public int getPendingParticipationRequests(){
        return pendingParticipationRequests;
    }

    public int getPendingCoHostRequests() {
        return pendingCoHostRequests;
    }

    public int getTotalPending() {
        // Example: 2 participation requests, 1 AMA post and 0 co-host requests give a total of 3.
        return pendingCoHostRequests + pendingParticipationRequests + pendingAmaPosts;
    }
}
