/*
 * Holds a bitmap together with the path of the file it was saved to and its width and height; only
 * the path and bitmap have getters.
 */
package com.talronix.pepoandroid.pojos;

import android.graphics.Bitmap;

/**
 * A bitmap and the file it was written to.
 */
public class ImageFile {

    private String path;
    private int width;
    private Bitmap bitmap;
    private int height;

    public ImageFile(String path, int width, Bitmap bitmap, int height) {
        this.path = path;
        this.width = width;
        this.bitmap = bitmap;
        this.height = height;
    }

    public String getPath() {
        return path;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
