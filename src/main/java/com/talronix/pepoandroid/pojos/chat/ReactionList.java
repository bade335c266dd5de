/*
 * Parses the "data" array of a reactions response into Reaction objects, kept in array order. The
 * ones the current user reacted with are also indexed by display text. Both collections are
 * cleared before each successful read of the array, and MessageItem reads the list to build its
 * reaction summary.
 */
package com.talronix.pepoandroid.pojos.chat;

import com.talronix.pepoandroid.pojos.BaseData;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReactionList extends BaseData {

    private ArrayList< Reaction > reactions = new ArrayList< Reaction >();
    private HashMap< String, Reaction> reactionsByKey = new HashMap<>();

    public ReactionList(JSONObject jo) {
        parseJson(jo);
    }

    @Override
    public void parseJson(JSONObject jo ) {
        super.parseJson( jo );

        try {
            // getJSONArray throws before the clear when data is missing, so the earlier contents
            // are kept; a bad element partway through keeps the reactions already added.
            JSONArray ja = jo.getJSONArray( "data" );
            Reaction r;
            JSONObject rjo;

            this.reactions.clear();
            this.reactionsByKey.clear();

            for ( int i = 0; i < ja.length(); i++ ) {
                rjo = ja.getJSONObject( i );

                // Only user_reacted equal to 1 counts as reacted. display_text and count are
                // required and throw if missing.
                r = new Reaction(rjo.getString("display_text"), rjo.getInt("count"), rjo.optInt( "user_reacted", 0 ) == 1 );
                this.reactions.add( r );
                if ( r.isReactedByUser() ) {
                    // The map is keyed by display text, so a later entry with the same text
                    // replaces the earlier one here while both stay in the list.
                    this.reactionsByKey.put( r.getText(), r );
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Reaction> getReactions() { return reactions; }
    public HashMap< String, Reaction > getReactionsByKey() {
        return reactionsByKey;
    }
}
