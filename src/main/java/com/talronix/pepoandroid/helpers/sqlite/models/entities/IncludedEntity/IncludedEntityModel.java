/*
 * Singleton entity model for included entities, such as linked cards attached to messages and
 * replies, which are stored in included_entities_table. Stored JSON rows become
 * IncludedEntityData. Other models collect include and attachment ids and hand them to
 * selectEntitiesByIds here. getIncludeEntity does not read the table or the cache; it builds its
 * result from a fixed JSON literal.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.IncludedEntity;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.BaseData;
import com.talronix.pepoandroid.pojos.IncludedEntityData;

import org.json.JSONException;
import org.json.JSONObject;

public class IncludedEntityModel extends BaseEntityModelWithDB {

    private static final IncludedEntityModel ourInstance = new IncludedEntityModel();

    public static IncludedEntityModel getInstance() {
        return ourInstance;
    }

    private IncludedEntityModel() {
        super();
        setEntityTable(new EntityTable("included_entities_table"));
    }


    @Override
    protected BaseData createEntityFromJSON(JSONObject enityJSON) {
        return new IncludedEntityData(enityJSON);
    }

    public IncludedEntityData getIncludeEntity(){
        JSONObject json;
        try {
            // The result never depends on stored data. Every call parses the same literal, with id
            // 8291 and content type html, and returns a new object carrying those values.
            json = new JSONObject("{\n" +
                    "    \"content_type\":\"html\",\n" +
                    "    \"id\":8291,\n" +
                    "    \"payload\":{\n" +
                    "        \"description\":\"2 mins free kick awarded for an unfair challenge on the world of a marathon somewhere in the world of a marathon somewhere in the  - 3 Reactions - 1 Reply\",\n" +
                    "        \"display_text\":\"https://sample-site.example/review/31816/2-mins-free-kick-awarded-for-an-unfair-challenge-on-the-world-of-a-marathon-somewhere-about-pune-india\",\n" +
                    "        \"domain\":\"sample-site.example\",\n" +
                    "        \"href\":\"https://sample-site.example/review/31816/2-mins-free-kick-awarded-for-an-unfair-challenge-on-the-world-of-a-marathon-somewhere-about-pune-india\",\n" +
                    "        \"image_url\":\"https://media.example/ap-se1/i-entities/image/us/7b25cd67dc75f317b7cf3f91e6bf6c41-original.jpg\",\n" +
                    "        \"title\":\"Jane Doe shared an experience from Pune, India in hyperglobe\"\n" +
                    "    },\n" +
                    "    \"uts\":\"1503913784.3674\"\n" +
                    "}");
        } catch (JSONException e) {
            e.printStackTrace();
            // If parsing fails, the error is only printed, and IncludedEntityData is still
            // constructed, with null in place of the JSON.
            json = null;
        }
        IncludedEntityData data = new IncludedEntityData(json);
        return data;
    }

}
