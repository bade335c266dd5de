/*
 * A user profile model with an id, full name, profile image and badge, built from JSON or from a
 * Parcel. parseJson lets the base class read the raw JSON, then takes the user id from getActionId
 * and the text fields from optional keys. buildJson makes JSON with the keys parseJson reads, plus
 * id. The Parcel form carries only the id and the three strings.
 */
package com.talronix.pepoandroid.pojos;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData extends RawJsonData implements Parcelable {
    private int userId;
    private String profileImg;
    private String fullName;
    private String badge;


    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setProfileImg(String profileImg) {
        this.profileImg = profileImg;
    }

    public String getBadge() {
        return this.badge;
    }

    /**
     * Must mirror writeToParcel: id, full name, profile image, badge.
     */
    protected UserData(Parcel in){
        // The id is also passed to setId as a string, since the parcel carries no JSON.
        userId = in.readInt();
        setId(String.valueOf(userId));
        fullName = in.readString();
        profileImg = in.readString();
        badge = in.readString();
    }

    /**
     * JSONObject.put with a null value removes the key, so a null badge or image is left out of
     * the result.
     */
    public static JSONObject buildJson(int id, String fullName, String profileImg, String badge){
        JSONObject dataJsonObject = new JSONObject();
        try {
            dataJsonObject.put("id", id);
            dataJsonObject.put("full_name", fullName);
            dataJsonObject.put("badge", badge);
            dataJsonObject.put("profile_img", profileImg);
        } catch (JSONException e){
            e.printStackTrace();
        }
        return dataJsonObject;
    }
    public UserData(JSONObject data) {
        this.parseJson(data);
    }

    public int getUserId() {
        return userId;
    }

    public String getProfileImg() {
        return profileImg;
    }

    public String getFullName() {
        return fullName;
    }

    @Override
    public void parseJson(JSONObject data) {
        super.parseJson(data);
        // This runs before the empty check and needs getActionId to return digits. A non-numeric
        // or null id makes Integer.parseInt throw NumberFormatException, which is not caught here.
        userId = Integer.parseInt(this.getActionId());
        if (data == null || data.length() == 0) return;
        fullName = data.optString("full_name");
        profileImg = data.optString("profile_img");
        badge = data.optString("badge");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.getUserId());
        dest.writeString(this.fullName);
        dest.writeString(this.profileImg);
        dest.writeString(this.badge);
    }

    public static final Creator<UserData> CREATOR = new Creator() {
        public UserData createFromParcel(Parcel in) {
            return new UserData(in);
        }

        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };

    /**
     * The badge checks ignore case. A missing badge key parses as an empty string, so all three
     * checks return false.
     */
    public boolean isVerified() {
        return this.badge.equalsIgnoreCase("verified");
    }

    public boolean isPepoInternal() {
        return this.badge.equalsIgnoreCase("pepo_internal");
    }

    public boolean isNotVerified() {
        return this.badge.equalsIgnoreCase("not_verified");
    }

    @Override
    public String getActionKind() {
        return "user";
    }
}
