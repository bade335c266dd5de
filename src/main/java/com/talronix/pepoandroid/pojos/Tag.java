/*
 * A tag with an id, a name and user and conversation totals, built from JSON or restored from a
 * Parcel.
 */
package com.talronix.pepoandroid.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Tag extends BaseData implements Parcelable {
    private int id, totalUsers, totalConversations;
    private String name;
    /**
     * Reads in the order writeToParcel writes: id, total users, total conversations, name, then
     * the inherited uts. Changing one side without the other shifts every later value.
     */
    protected Tag(Parcel in) {
        id = in.readInt();
        totalUsers = in.readInt();
        totalConversations = in.readInt();
        name = in.readString();
        setUts(in.readDouble());
    }

    public int getId() {
        return id;
    }

    public int getTotalUsers() {
        return totalUsers;
    }

    public String getName() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Tag(JSONObject data) {
        this.parseJson(data);
    }

    public Tag() {}

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        // A null object keeps the defaults; otherwise missing numbers become 0 and a missing name
        // becomes an empty string.
        if (data == null) return;
        id = data.optInt("id");
        totalUsers = data.optInt("total_users");
        this.totalConversations = data.optInt("total_conversations");
        name = data.optString("name");
    }

    public int getTotalConversations() {
        return totalConversations;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(totalUsers);
        dest.writeInt(totalConversations);
        dest.writeString(name);
        // uts comes from the base class, so it is written last and restored through setUts.
        dest.writeDouble(getUts());
    }

    public static final Creator<Tag> CREATOR = new Creator() {
        public Tag createFromParcel(Parcel in) {
            return new Tag(in);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };
}
