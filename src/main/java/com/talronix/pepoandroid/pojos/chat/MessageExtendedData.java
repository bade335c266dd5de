/*
 * Holds the tag ids parsed from a message's extended JSON. Zero and non-numeric ids are dropped,
 * and a missing "tag_ids" array leaves the list as it was.
 */
package com.talronix.pepoandroid.pojos.chat;

import com.talronix.pepoandroid.pojos.BaseData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageExtendedData extends BaseData {

    protected static String logTag = "MessageExtendedData";
    private ArrayList<Long> tagIds;

    @Override
    public void parseJson( JSONObject jsonObject ) {
        super.parseJson( jsonObject );
        JSONArray mJsonArray = jsonObject.optJSONArray( "tag_ids" );

        if ( null != mJsonArray ){
            this.tagIds.clear();

            for ( int i = 0; i < mJsonArray.length(); i++ ){
                long tagId = mJsonArray.optLong( i, 0 );
                if ( tagId != 0 ){
                    this.tagIds.add( tagId );
                }
            }
        }

    }

    public MessageExtendedData(JSONObject jsonObject ) {
        // Must be created before parseJson runs, because parseJson clears this list and appends to
        // it.
        tagIds = new ArrayList<>();
        parseJson( jsonObject );
    }

    public ArrayList<Long> getTagIds() {
        return tagIds;
    }
}
