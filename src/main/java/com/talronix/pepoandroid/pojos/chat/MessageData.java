/*
 * A message whose action kind is "message". Beyond the base parse, it fetches its extended data
 * from the cache by action id and resolves the tag ids found there into Tag objects.
 */
package com.talronix.pepoandroid.pojos.chat;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.CachedEntityGetter;
import com.talronix.pepoandroid.pojos.Tag;

import java.util.ArrayList;

import org.json.JSONObject;

public class MessageData extends BaseMessageData {

    public MessageData(JSONObject jsonObject) {
        // Set before parsing so log lines from parseJson carry this tag. The field is static and
        // shared by every BaseMessageData.
        logTag = "MessageData";
        parseJson(jsonObject);
    }

    @Override
    public void parseJson( JSONObject ja ) {
        super.parseJson( ja );
    }

    @Override
    public String getActionKind() { return "message"; }

    public MessageExtendedData getExtendedData(){
        String messageId = getActionId();
        return CachedEntityGetter.getInstance().getMessageExtendedData( messageId );
    }

    /**
     * Builds a new list on each call, empty when no extended data is cached. Tag ids with no
     * cached Tag are skipped, so the result can be shorter than the id list.
     */
    public ArrayList< Tag > getTags() {
        ArrayList< Tag > tagsData = new ArrayList<>();
        MessageExtendedData egData = getExtendedData();
        if ( egData != null ) {
            Tag tagData;
            ArrayList< Long> tagsIds = egData.getTagIds();
            for ( Long tId : tagsIds ){
                tagData = CachedEntityGetter.getInstance().getTag( tId );
                if ( tagData != null ){
                    tagsData.add( tagData );
                }
            }
        }
        return tagsData;
    }
}
