package com.talronix.pepoandroid.pojos;

/**
 * A gallery album (a MediaStore bucket): its id, title, image count, cover image path, date taken
 * of the cover and media type.
 */
public class Album {

    private String id;
    private String name;
    private int count;
    private String path;
    private long date;
    private String type;

    public Album(String id, String name, int count, String path, long date, String type) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.path = path;
        this.date = date;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPath() {
        return path;
    }
}
