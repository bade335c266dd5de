/*
 * A Parcelable reference to an image: a value plus a source type saying whether the image is
 * local, in assets or on the web, with an optional extra string.
 */
package com.talronix.pepoandroid.pojos;

import android.os.Parcel;
import android.os.Parcelable;

public class Image implements Parcelable {
    String value, sourceType, extra;

    public String getValue() {
        return value;
    }

    public String getExtra() {
        return extra;
    }

    public Image(String value, String sourceType) {
        this.value = value;
        this.sourceType =sourceType;
    }

    public Image(String value, String sourceType, String extra) {
        this.value = value;
        this.sourceType =sourceType;
        this.extra = extra;
    }

    public boolean isLocal() {
        return this.sourceType.equalsIgnoreCase("local");
    }

    public boolean isAssets() {
        return this.sourceType.equalsIgnoreCase("assets");
    }

    /**
     * The source type checks ignore case, so WebImage and webimage both count as web images.
     */
    public boolean isWebImage() {
        return this.sourceType.equalsIgnoreCase("webImage");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the three strings as one array in a fixed order, which the Parcel constructor
        // reads back by position; extra may be null.
        dest.writeStringArray(new String[]{this.value, this.sourceType, this.extra});
    }

    public Image(Parcel in){
        // The array length must match the written one, which is three, or readStringArray fails.
        String[] data = new String [3];
        in.readStringArray(data);
        this.value = data[0];
        this.sourceType = data[1];
        this.extra = data[2];
    }

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator() {
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
