/*
 * Backs a two-column grid where each cell is an ImageView half as tall as it is wide, and its
 * picture is loaded from the Image's value. Clicking a cell calls the listener with that cell's
 * position and Image. Each click reads the listener field at that moment, so setListener can swap
 * or clear it at any time. Item ids are just positions, so they shift when the list changes.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.utils.ImageUtil;
import com.talronix.pepoandroid.pojos.Image;

import java.util.ArrayList;

/**
 * A grid of cover images (the app's covers or image-search results, named by source). The list is
 * the caller's, kept by reference. A tap reports the position and the image.
 */
public class CoverAdapter extends BaseAdapter {

    private final int columns = 2;

    private Activity activity;
    private ArrayList<Image> images;
    private String source;
    private CoverSelectListener listener;
    /**
     * Fixed at construction from AppGlobals.screenSize and the column count; a screenSize of 1080
     * gives cells 540 wide and 270 tall.
     */
    private int itemWidth = AppGlobals.screenSize / columns;

    public CoverAdapter(Activity activity, ArrayList<Image> images, String source, CoverSelectListener listener) {
        this.activity = activity;
        this.images = images;
        this.source = source;
        this.listener = listener;
    }

    public void setListener(CoverSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // Scale type and size are set only on new views, and recycled views keep them.
        if (convertView == null) {
            imageView = new ImageView(activity);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemWidth / 2));
        } else {
            imageView = (ImageView) convertView;
            // Clearing the recycled bitmap keeps the previous cell's picture from lingering before
            // loadImage sets this one.
            imageView.setImageBitmap(null);
        }
        final Image image = images.get(position);
        ImageUtil.loadImage(image.getValue(), imageView);
        // A new click listener is attached on every bind because it captures this row's position
        // and image; a recycled view would otherwise report its earlier row.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCoverSelected(position, image);
                }
            }
        });
        return imageView;
    }

    public interface CoverSelectListener {
        void onCoverSelected(int position, Image image);
    }
}
