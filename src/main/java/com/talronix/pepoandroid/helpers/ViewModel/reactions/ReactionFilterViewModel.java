/*
 * Pages the users who gave one particular reaction on a message. Every request it makes carries
 * that reaction as current_reaction, and its items are parsed by a ResultParser.
 */
package com.talronix.pepoandroid.helpers.ViewModel.reactions;

import com.talronix.pepoandroid.helpers.ViewModel.PagedListViewModel;
import com.talronix.pepoandroid.helpers.ViewModel.core.ResultParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactionFilterViewModel extends PagedListViewModel {
    private String messageId = null;
    private String reaction = null;

    private ArrayList<Long> userIds = new ArrayList<>();

    /**
     * Hands out the live list, not a copy; getItems returns this same list.
     */
    public ArrayList<Long> getUserIds() {
        return userIds;
    }



    public ReactionFilterViewModel(String messageId, String reaction) {
        this.messageId = messageId;
        this.reaction = reaction;
        JSONObject params = new JSONObject();
        try {
            params.put("current_reaction", reaction);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.setRequestParams(params);
    }




    @Override
    public String getCacheName() {
        return "api/v1/message/" + this.messageId + "/reaction-users";
    }

    @Override
    public List getItems() {
        return getUserIds();
    }

    @Override
    public List parseItems(JSONArray dataArray, JSONObject dataObject) {
        ResultParser parser = new ResultParser();
        return parser.parseItems(dataArray, dataObject);
    }
}
