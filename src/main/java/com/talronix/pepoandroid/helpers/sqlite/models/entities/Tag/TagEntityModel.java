/*
 * Gives one shared, eagerly created accessor for the "tags" table. The private constructor binds
 * the table, createEntityFromJSON turns a JSON object into a Tag, and the selectById overrides
 * narrow the base lookups to Tag. convertIntoTagObject resolves a list of ids to Tags through that
 * instance.
 */
package com.talronix.pepoandroid.helpers.sqlite.models.entities.Tag;

import com.talronix.pepoandroid.helpers.sqlite.models.entities.BaseEntityModelWithDB;
import com.talronix.pepoandroid.pojos.Tag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TagEntityModel extends BaseEntityModelWithDB {
    private static final TagEntityModel ourInstance = new TagEntityModel();

    public static TagEntityModel getInstance() {
        return ourInstance;
    }

    private TagEntityModel() {
        setEntityTable(new EntityTable("tags"));
    }

    @Override
    protected Tag createEntityFromJSON(JSONObject jsonObject) {
        return new Tag(jsonObject);
    }

    /**
     * Looks up each id in order and skips ids that find no Tag, so [3, 9, 3] with 9 absent gives
     * two Tags for id 3; duplicates are kept, and an empty list gives an empty result.
     */
    public static ArrayList<Tag> convertIntoTagObject(List<Integer> tagIds) {
        ArrayList<Tag> tagArrayList = new ArrayList<>();
        for (int i = 0; i < tagIds.size(); i++) {
            Tag tag = getInstance().selectById(tagIds.get(i).intValue());
            if (tag != null) {
                tagArrayList.add(tag);
            }
        }
        return tagArrayList;
    }

    /**
     * Each overload casts the base result to Tag, which relies on createEntityFromJSON producing
     * Tag objects for this table.
     */
    @Override
    public Tag selectById(int id) {
        return (Tag) super.selectById(id);
    }

    @Override
    public Tag selectById(long id) {
        return (Tag) super.selectById(id);
    }

    @Override
    public Tag selectById(String id) {
        return (Tag) super.selectById(id);
    }
}
