/*
 * Requests the entities linked to one tag: fetchData sends tag_id, the chosen entity kinds and any
 * next-page payload as a GET to api/v1/tag/entities. The reply is parsed by FetchInfo's shared
 * handlers. Nothing is sent while no entity kind has been added.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class FetchTagInfo extends FetchInfo {

    private int tagId;
    private String tagName;

    public FetchTagInfo(int tagId,String tagName){
        this.tagId = tagId;
        this.tagName = tagName;
    }

    @Override
    public void fetchData() {
        final boolean empty = supportedEntities.isEmpty();

        try {
            if(!empty){
                final JSONObject object = new JSONObject();
                final JSONArray suppotedEntitiesArray = new JSONArray();
                object.put("tag_id",tagId);
                for(int i =0;i<supportedEntities.size();i++){
                    suppotedEntitiesArray.put(supportedEntities.get(i));
                }
                object.put("supported_entities",suppotedEntitiesArray);
                // Next-page keys are merged last, so a payload key named tag_id or
                // supported_entities would replace the value set above.
                super.appendNextPagePayload(object);
                VolleyManager.getRequestQueue().add(ApiJsonRequest.create(com.android.volley.Request.Method.GET, "api/v1/tag/entities",
                        object, null, super.onResponse(), super.errorListener));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
