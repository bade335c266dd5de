/*
 * Backs a list of photo albums, showing each album's name, photo count and a small thumbnail
 * decoded from the album's path on a background executor. getView binds a row and starts a
 * LoadImage task. The task remembers the path it was started for and sets the bitmap only if the
 * ImageView's tag still holds that path, so a row recycled for another album keeps the right
 * image. Clicks go to an optional OnAlbumClickListener with the album and its position.
 */
package com.talronix.pepoandroid.helpers.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.pojos.Album;
import com.talronix.production.R;

import java.io.File;
import java.util.ArrayList;

public class GalleryAlbumAdapter extends BaseAdapter {

    OnAlbumClickListener listener;
    /**
     * Holds the caller's list itself, so changes to it show up on the next getCount or getView.
     */
    ArrayList<Album> albums = new ArrayList<Album>();
    Activity activity;

    public GalleryAlbumAdapter(Activity activity,  ArrayList<Album> albums, OnAlbumClickListener listener) {
        this.albums = albums;
        this.activity = activity;
        this.listener = listener;
    }
    public void setOnAlbumClickListener(OnAlbumClickListener listener) {
        this.listener = listener;
    }
    @Override
    public Object getItem(int position) {
        return getAlbum(position);
    }
    @Override
    public int getCount() {
        return albums.size();
    }

    public Album getAlbum(int position) {
        return albums.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Album ids must be decimal long text, e.g. "1024" gives 1024; any other text throws
        // NumberFormatException.
        return Long.parseLong(albums.get(position).getId());
    }

    @Override
    public View getView( final int position,  View convertView, ViewGroup parent) {
        final Album album = getAlbum(position);
        ImageView thumbnail;
        TextView albumName;
        TextView photoCount;
        View bottomPadding;

        // Both branches look up the same views; a recycled row keeps no holder, so findViewById
        // runs on every bind.
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = vi.inflate(R.layout.albums_list, parent, false);
            thumbnail = ((ImageView) convertView.findViewById(R.id.thumnail));
            albumName = ((TextView) convertView.findViewById(R.id.album_name));
            photoCount = ((TextView) convertView.findViewById(R.id.photo_count));
            bottomPadding = convertView.findViewById(R.id.bottom_padding);
        } else {
            thumbnail = ((ImageView) convertView.findViewById(R.id.thumnail));
            albumName = ((TextView) convertView.findViewById(R.id.album_name));
            photoCount = ((TextView) convertView.findViewById(R.id.photo_count));
            bottomPadding = convertView.findViewById(R.id.bottom_padding);
        }
        // The tag marks which path this ImageView now wants, and clearing the bitmap hides the
        // previous album's thumbnail until the new one is decoded.
        thumbnail.setTag(album.getPath());
        thumbnail.setImageBitmap(null);
        new LoadImage(thumbnail).executeOnExecutor(AppGlobals.taskExecutor);
        albumName.setText(album.getName());
        photoCount.setText(String.valueOf(album.getCount()));
        // Only the last row shows the bottom padding, and a recycled row must hide it again, which
        // the GONE branch does; with 5 albums, only position 4 shows it.
        if(position == getCount()-1){
            bottomPadding.setVisibility(View.VISIBLE);
        }
        else{
            bottomPadding.setVisibility(View.GONE);
        }
        // A new listener is set on every bind so the captured album and position match the row as
        // it is now, not as it was before recycling.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onAlbumClick(album, position);
                }
            }
        });
        return convertView;
    }

    public interface OnAlbumClickListener{
        void onAlbumClick(Album album, int albumIndex);
    }

    /**
     * One task runs per bind and none is cancelled, so several may finish for one ImageView;
     * showBitmap drops those whose path is stale.
     */
    private class LoadImage extends AsyncTask<Object, Integer, Bitmap> {

        private ImageView imageView = null;
        private String path = null;

        /**
         * Reads the path from the tag at construction, so the tag must be set before the task is
         * created; with a null view, path stays null and nothing is decoded or shown.
         */
        public LoadImage(ImageView imageView) {
            if(imageView!= null) {
                this.imageView = imageView;
                path = imageView.getTag().toString();
            }
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            return decodeThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }




        /**
         * Runs on the executor thread and decodes to the dp_40 dimension in both width and height.
         * A missing file, a null activity or any exception yields null.
         */
        protected Bitmap decodeThumbnail(Object... params) {
            Bitmap bitmap = null;
            try{
                if(path != null) {
                    File imgFile = new File(path);
                    if (imgFile.exists() && activity != null) {
                        bitmap = BitmapUtils.decodeScaledFile(imgFile.getAbsolutePath(),(int)activity.getResources().getDimension(R.dimen.dp_40), (int)activity.getResources().getDimension(R.dimen.dp_40));
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread; a null bitmap or a tag that now names a different path leaves the
         * view as it is.
         */
        protected void showBitmap(Bitmap bitmap){
            if(imageView != null && bitmap != null && imageView.getTag().toString().equals(path)){
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
