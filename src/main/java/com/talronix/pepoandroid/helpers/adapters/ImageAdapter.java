/*
 * Backs a three-column grid whose first row holds three fixed icon tiles, while later rows show
 * pictures loaded from their file paths. Each cell is a LinearLayout holding one square ImageView
 * sized from the screen size. Outer columns get a wider side margin, and the first row gets no top
 * margin. Pictures come from the shared memory LRU cache when present. Otherwise a LoadImage task
 * decodes the file on the shared executor, caches it and sets it only if the cell still shows that
 * path.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.cache.MemoryLruCache;
import com.talronix.pepoandroid.pojos.Image;
import com.talronix.production.R;

import java.io.File;
import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Holds the caller's list; setImages swaps it without calling notifyDataSetChanged, so the
     * caller must do that.
     */
    private ArrayList<Image> images = new ArrayList<Image>();
    OnImageClickListener listener;
    /**
     * Shared with any other code that uses AppGlobals.memoryLruCache, so entries are keyed by file
     * path alone.
     */
    MemoryLruCache bitmapCache = AppGlobals.memoryLruCache;
    private final int columns = 3;
    private final float scale = 1f;
    /**
     * Example: with displayDensity 3, spacing is 12 px.
     */
    private final int spacing = (int)(AppGlobals.displayDensity * 4f);
    /**
     * Example: with screenSize 1080 and spacing 12, itemWidth is (1080 - 12) / 3 = 356 and
     * itemHeight is 356 * 1 = 356, a square cell; both are fixed when the adapter is created.
     */
    private int itemWidth = (((AppGlobals.screenSize - spacing) / columns));
    private int itemHeight = (int)((itemWidth *scale));

    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }

    public ImageAdapter(Activity activity, ArrayList<Image> images, OnImageClickListener listener) {

        this.activity = activity;
        this.images = images;
        this.listener = listener;
    }
    public void setOnImageClickListener(OnImageClickListener listener) {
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
        // Positions serve as ids, so an item's id changes when the list order changes.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Resources resource = activity.getResources();

        ImageView imageView;

        boolean addLeftPadding = false;
        boolean addRightPadding = false;
        boolean isFirstRow = false;
        // Column of the cell: with 3 columns, position 7 gives mod 1, the middle column, which
        // gets neither wider side margin; position 6 is the left column and 8 the right.
        int mod = position % columns;
        if(mod == 0) {
            addLeftPadding = true;
        }
        if(mod == columns - 1) {
            addRightPadding = true;
        }
        if(position < columns) {
            isFirstRow = true;
        }

        Log.d(getClass().getName(), "albums_item_width:" + itemWidth);
        Log.d(getClass().getName(), "albums_item_height:" + itemHeight);

        final Image image = images.get(position);

        // Every side starts at half the miniscule margin. The first row then drops its top margin,
        // and the outer columns get the full margin on their outer side. For example, a 4 px
        // dimension gives 2 px inner and top margins and 4 px on the left of column 0.
        int rowBottomMargin = (int) (resource.getDimension(R.dimen.activity_horizontal_margin_miniscule)/2);
        int rowTopMargin = (int) (resource.getDimension(R.dimen.activity_horizontal_margin_miniscule)/2);
        int rowLeftMargin = (int) (resource.getDimension(R.dimen.activity_horizontal_margin_miniscule)/2);
        int rowRightMargin = (int) (resource.getDimension(R.dimen.activity_horizontal_margin_miniscule)/2);

        if(isFirstRow) {
            rowTopMargin = 0;
        }

        // If columns were 1, mod 0 would also be the last column and the else-if would give that
        // cell only the wider left margin.
        if(addLeftPadding) {
            rowLeftMargin = (int) resource.getDimension(R.dimen.activity_horizontal_margin_miniscule);
        }
        else if(addRightPadding) {
            rowRightMargin = (int) resource.getDimension(R.dimen.activity_horizontal_margin_miniscule);
        }

        LinearLayout layout;
        try {
            LinearLayout.LayoutParams layoutParams;

            // A new cell gets its ImageView sized itemWidth by itemHeight. A recycled cell reuses
            // its existing LayoutParams object, so the margins below overwrite whatever the
            // previous position set.
            if (convertView == null) {
                layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setBackgroundColor(Color.WHITE);

                layout.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.WRAP_CONTENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));

                imageView = new ImageView(activity);
                imageView.setId(R.id.gallery_album_item_picture);
                layout.addView(imageView);

                layoutParams = new LinearLayout.LayoutParams(itemWidth, itemHeight);
            } else {

                layout = ((LinearLayout) convertView);
                imageView = ((ImageView) layout.findViewById(R.id.gallery_album_item_picture));
                layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            }
            layoutParams.setMargins(rowLeftMargin, rowTopMargin, rowRightMargin, rowBottomMargin);
            imageView.setLayoutParams(layoutParams);

            // Positions 0, 1 and 2 always show fixed icons, whatever the image list holds there.
            // The tag is set to an empty string so a LoadImage still running for this recycled
            // view fails its path check and does not paint over the icon.
            if (isFirstRow) {
                imageView.setTag("");
                if(position == 0) {
                    imageView.setBackgroundColor(resource.getColor(R.color.color_84d1d4));
                    // Clearing the drawable and bitmap first drops any picture left from the
                    // cell's previous position.
                    imageView.setImageDrawable(null);
                    imageView.setImageBitmap(null);
                    imageView.setImageDrawable(resource.getDrawable(R.drawable.take_a_photo_icon));
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                }
                else if(position == 1) {
                    imageView.setBackgroundColor(resource.getColor(R.color.color_84d1d4));
                    imageView.setImageDrawable(null);
                    imageView.setImageBitmap(null);
                    imageView.setImageDrawable(resource.getDrawable(R.drawable.choose_from_pepo_icon));

                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                }
                else if(position == 2) {
                    imageView.setBackgroundColor(resource.getColor(R.color.pepo_green));
                    imageView.setImageDrawable(null);
                    imageView.setImageBitmap(null);
                    imageView.setImageDrawable(resource.getDrawable(R.drawable.search_web_icon));
                    imageView.setScaleType(ImageView.ScaleType.CENTER);
                }
            }

            else {

                String path = image.getValue();

                // The old picture is cleared and a grey background shown, and the tag is set
                // before the cache lookup so any older task for this view sees a different path.
                imageView.setImageDrawable(null);
                imageView.setImageBitmap(null);
                imageView.setBackgroundColor(resource.getColor(R.color.color_e6e6e6));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);


                imageView.setTag(path);

                // A cache hit paints at once; a miss starts a background decode that checks the
                // tag before painting.
                Bitmap bitmap = bitmapCache.get(path);

                if(bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {

                    imageView.setImageBitmap(null);
                    // isVideo is passed as false, so this call decodes the file as a still image.
                    new LoadImage(imageView, false).executeOnExecutor(AppGlobals.taskExecutor);
                }
            }

        } catch (Exception e) {
            // Any failure while binding returns an empty LinearLayout with no click listener, so
            // that cell shows nothing.
            e.printStackTrace();
            return new LinearLayout(activity);
        }

        // Re-set on each bind so the captured position and image match the current cell; positions
        // 0 to 2 also report here, with the image at that index.
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onImageClick(position, image);
                }
            }
        });
        return layout;
    }

    public interface OnImageClickListener{
        void onImageClick(int position, Image choosenImage);
    }

    /**
     * Tasks are never cancelled, so a task may finish after its view has been rebound; showBitmap
     * handles this by comparing paths.
     */
    private class LoadImage extends AsyncTask<Object, Integer, Bitmap> {

        private ImageView imageView = null;
        private String path = null;
        private boolean isVideo;

        /**
         * The tag must already hold the path; with a null view, path and isVideo keep their
         * defaults and the task produces null.
         */
        public LoadImage(ImageView imageView, boolean isVideo) {
            if(imageView!= null) {
                this.imageView = imageView;
                path = imageView.getTag().toString();
                this.isVideo = isVideo;
            }
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            return decodeImage(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }

        /**
         * Runs on the executor thread. Still images are decoded to itemWidth by itemHeight, and
         * videos use the platform's mini thumbnail. The result is cached only when no bitmap is
         * stored under that path yet, so an existing entry is never replaced. A missing file or
         * any exception returns null.
         */
        protected Bitmap decodeImage(Object... params) {
            Bitmap bitmap = null;
            try{
                if(path != null) {
                    File imgFile = new File(path);
                    if (imgFile.exists() && activity != null) {
                        if(!isVideo){
                            bitmap = BitmapUtils.decodeScaledFile(imgFile.getAbsolutePath(), itemWidth, itemHeight);
                        }
                        else{
                            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                        }
                    }
                

                    if(bitmapCache.get(path) == null && bitmap!=null){
                        bitmapCache.put(path, bitmap);
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread and paints only when a bitmap was made and the view's tag still
         * names this task's path.
         */
        protected void showBitmap(Bitmap bitmap){
            if(imageView != null  && bitmap!= null && imageView.getTag().toString().equals(path)){
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
