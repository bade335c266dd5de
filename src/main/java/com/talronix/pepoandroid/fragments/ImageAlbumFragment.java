/*
 * Shows the photos, and optionally the videos, of one MediaStore bucket in a three-column grid of
 * square cells, and reports the item the user picks to the hosting activity. LoadPhotosTask
 * queries the bucket off the main thread and sorts images and videos together, newest first. It
 * then hands its list and a path-to-flag map over to the fragment. GalleryAdapter builds each cell
 * and starts a LoadImage task for any thumbnail missing from the shared memory cache, and that
 * task marks its path as loaded once the bitmap is shown. A tap on an image opens it only after
 * that point, while a tap on a video is reported at once. The adapter is created in
 * onActivityCreated before the load starts, and it is bound to the grid on every onResume.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.DateUtils;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.cache.MemoryLruCache;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The fragment is its own listener for three things: clicks on the toolbar back button, taps on
 * grid cells, and touches on the inner root view.
 */
public class ImageAlbumFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {

    private View rootView;
    /**
     * Host activity, cast in onAttach and set back to null in onDetach.
     */
    private OnAlbumActionListener listener;
    private GridView photoGrid;
    private ImageAlbumFragment.GalleryAdapter adapter;
    private String bucketId;
    private String title;
    /**
     * Shared by both queries in LoadPhotosTask: the image cursor is closed before the video cursor
     * replaces it, and the catch block closes whichever one is still open.
     */
    private Cursor cursor;
    /**
     * Replaced rather than filled when a load finishes; the adapter reads this field on every
     * call, so it shows the list most recently handed over.
     */
    private ArrayList<MediaItem> mediaItems = new ArrayList<>();
    /**
     * Maps each media path to whether its thumbnail is on screen: the load puts every path in as
     * false, and getView on a cache hit or LoadImage after drawing turns it true.
     */
    private HashMap<String, Boolean>imageLoaded = new HashMap<>();
    /**
     * Refers to the app-wide AppGlobals.memoryCache keyed by file path, so thumbnails cached here
     * are seen by other screens, and the clear in onDestroy affects them too.
     */
    MemoryLruCache imageCache = AppGlobals.memoryCache;
    private final int columnCount = 3;
    private final int gridSpacing;
    /**
     * Height-to-width ratio of a cell; 1.0 keeps the cells square.
     */
    private final float aspectRatio = 1.0f;
    private int itemWidth;
    private int itemHeight;
    private ImageView backButton;
    private Boolean includeVideos;

    /**
     * Cell size is fixed at construction from the globals: three square columns. For example,
     * screenWidthPx 1080 and displayDensity 3 give gridSpacing 18, itemWidth (1080 - 18) / 3 =
     * 354 and itemHeight 354.
     */
    public ImageAlbumFragment() {
        gridSpacing = (int) (AppGlobals.displayDensity * 6);
        itemWidth = (AppGlobals.screenWidthPx - gridSpacing) / columnCount;
        itemHeight = (int) (itemWidth * aspectRatio);
    }

    /**
     * The arguments are kept in fields and in the arguments Bundle, which onCreate reads back. An
     * instance made through the no-argument constructor has bucketId, title and includeVideos all
     * null until then.
     */
    public static ImageAlbumFragment newInstance(String bucketId, String title, Boolean includeVideos) {
        ImageAlbumFragment fragment = new ImageAlbumFragment();
        fragment.bucketId = bucketId;
        fragment.title = title;
        fragment.includeVideos = includeVideos;
        Bundle args = new Bundle();
        args.putString("bucketId", bucketId);
        args.putString("title", title);
        args.putSerializable("includeVideos", includeVideos);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The values are read back here so that an instance rebuilt by the system through the
        // no-argument constructor gets the same bucket, title and video flag.
        Bundle args = getArguments();
        if (args != null) {
            bucketId = args.getString("bucketId");
            title = args.getString("title");
            includeVideos = (Boolean) args.getSerializable("includeVideos");
        }
        Collections.sort(mediaItems, new DateComparator());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_image_album, container, false);
        // This local shadows the field: it is the inner view with id root_view, whose touches
        // onTouch swallows.
        View rootView = this.rootView.findViewById(R.id.root_view);
        rootView.setOnTouchListener(this);
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        CommonUtils.hideKeyboard(this.getActivity());
        // Leaves full-screen mode so the status bar and toolbar stay visible while the album is
        // open.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // The adapter must exist before loadPhotos runs, because onLoadFinished treats a null
        // adapter as a destroyed fragment and drops the result.
        adapter = new ImageAlbumFragment.GalleryAdapter(activity);
        // Items stay in the fragment when only its view is rebuilt, so the bucket is queried again
        // only while nothing has been loaded.
        if(mediaItems.size()==0) {
            loadPhotos();
        }
        setupToolbar();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAlbumActionListener) {
            listener = (OnAlbumActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnShowParticipantFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        CommonUtils.releaseViewResources(rootView,true);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Order matters: adapter becomes null before mediaItems does, so a LoadPhotosTask that
        // finishes later sees the null adapter in onLoadFinished and leaves the list alone.
        imageCache.clear();
        adapter = null;
        mediaItems.clear();
        mediaItems = null;
        if(photoGrid != null) {
            photoGrid.setOnItemClickListener(null);
        }
        photoGrid = null;
        backButton.setOnClickListener(null);
        View rootView = this.rootView.findViewById(R.id.root_view);
        rootView.setOnTouchListener(null);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so that the grid, which belongs to a view that may have been
        // rebuilt, is bound to the current adapter and click listener.
        setupGrid(getActivity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.app_bar_back:
                // The host decides what going back means; this fragment only signals it.
                listener.canSeekBackward();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()){
            case R.id.photos:
                // The position indexes the list the grid is showing, since the adapter reads the
                // same mediaItems field.
                MediaItem mediaItem = mediaItems.get(position);
                if(mediaItem.isVideo()){
                    String imagePath = mediaItem.getPath();
                    listener.onVideoSelected(imagePath);
                } else {
                    String imagePath = mediaItem.getPath();
                    // An image opens only after its thumbnail has been shown, either from the
                    // cache or by LoadImage; a tap before that does nothing.
                    if(imageLoaded.get(imagePath)) {
                        openImage(imagePath);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(v.getId()){
            case R.id.root_view:
                break;
        }
        // Consumes every touch that reaches the root view, whatever the id, so the event goes no
        // further to views behind the fragment.
        return true;
    }

    private void setupToolbar(){
        final Activity activity = getActivity();
        final Resources resources = activity.getResources();
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        ToolbarHelper.setAppBarTitle(activity, toolbar, getTitle());
        // A new back button is built on each call; its clicks reach onClick, which matches on the
        // app_bar_back id set here.
        backButton = new ImageView(activity);
        backButton.setId(R.id.app_bar_back);
        backButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.back_arrow_blue));
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setScaleType(ImageView.ScaleType.CENTER);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(activity, toolbar, backButton);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // ToolbarHelper has already put the title on the toolbar, so the action bar's own title is
        // hidden to avoid showing it twice.
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void openImage(String imagePath){
        if(listener != null) {
            listener.onImageSelected(imagePath);
        }
    }

    private void loadPhotos(){
        // Runs on AsyncTask's default executor, unlike the thumbnail loads, which use
        // AppGlobals.taskExecutor.
        new ImageAlbumFragment.LoadPhotosTask().execute(new Void[]{null});
    }

    private void setupGrid(Activity activity){
        photoGrid = (GridView) rootView.findViewById(R.id.photos);
        photoGrid.setAdapter(adapter);
        photoGrid.setOnItemClickListener(this);
    }
    private String getTitle(){
        return this.title;
    }
    public interface OnAlbumActionListener {
        void onImageSelected(String imagePath);
        void onVideoSelected(String videoPath);
        void canSeekBackward();
    }

    /**
     * Reads the bucket's media on a background thread into its own list and map, and hands them to
     * the fragment only in onPostExecute on the main thread, so the adapter never reads a list
     * that is still being filled.
     */
    public class LoadPhotosTask extends AsyncTask<Void, Void, String> {

        private final ArrayList<MediaItem> loadedItems = new ArrayList<>();
        private final HashMap<String, Boolean> loadedFlags = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            return loadMedia(params);
        }

        /**
         * Returns "success" once both queries and the sort complete; any exception is printed, the
         * open cursor is closed, and null is returned.
         */
        protected String loadMedia(Void... params) {
            String status = null;
            try {
                String[] image_projection = {MediaStore.Images.Media.BUCKET_ID,
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};
                String searchImageSelection = MediaStore.Images.Media.BUCKET_ID + "=?";

                // The same single argument binds the BUCKET_ID placeholder in both the image query
                // and the video query.
                String[] selectionArgs = {bucketId};
                // The query sorts by DATE_MODIFIED, but the final order comes from the
                // DateComparator sort on date taken after both queries.
                String imageSortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC";

                Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                cursor = getActivity().getContentResolver().query(imageUri,
                        image_projection, searchImageSelection, selectionArgs, imageSortOrder);
                // A new list and flag map are built apart from the fields. They are handed over on
                // the main thread when the load finishes.
                ArrayList<MediaItem> mediaItems = loadedItems;
                HashMap<String, Boolean> imageLoaded = loadedFlags;
                for (int i = 0; i < cursor.getCount(); i++) {

                    cursor.moveToPosition(i);
                    int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String path = cursor.getString(pathIndex);
                    int dateTakenIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    // DATE_TAKEN is read as a number. A missing value is read as 0, which places
                    // the item last.
                    long updatedOn = cursor.isNull(dateTakenIndex) ? 0 : cursor.getLong(dateTakenIndex);

                    MediaItem mediaItem = new MediaItem(path, "image", updatedOn);
                    mediaItems.add(mediaItem);
                    imageLoaded.put(path, false);
                }

                // includeVideos is unboxed here, so it must be non-null, as newInstance or the
                // arguments set it.
                if(includeVideos) {
                    String[] videoProjection = {MediaStore.Video.Media.BUCKET_ID,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA};
                    String searchVideoSelection = MediaStore.Video.Media.BUCKET_ID + "=?";

                    String videoSortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

                    Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    // The image cursor is closed before the field is reused for the video query;
                    // once the field is overwritten, nothing else could close it.
                    cursor.close();
                    cursor = getActivity().getContentResolver().query(videosUri, videoProjection, searchVideoSelection, selectionArgs, videoSortOrder);

                    for (int i = 0; i < cursor.getCount(); i++) {

                        cursor.moveToPosition(i);
                        int pathIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
                        String path = cursor.getString(pathIndex);
                        int dateTakenIndex = cursor.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                        // For videos, DATE_TAKEN and DURATION are read as strings and parsed; a
                        // value that fails to parse throws, and the whole load then ends in the
                        // catch below.
                        long updatedOn = Long.parseLong(cursor.getString(dateTakenIndex));

                        int durationIndex = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
                        // MediaStore gives DURATION in milliseconds; the formatted text becomes
                        // the duration label that only video cells show.
                        long duration = Long.parseLong(cursor.getString(durationIndex));

                        MediaItem mediaItem = new MediaItem(path, "video", updatedOn);
                        mediaItem.setDuration(DateUtils.formatElapsed(duration));
                        mediaItems.add(mediaItem);
                        imageLoaded.put(path, false);
                    }
                }

                // Merges images and videos into one newest-first order by date taken; for example,
                // items taken at 3000, 1000 and 2000 end up as 3000, 2000, 1000.
                Collections.sort(mediaItems, new DateComparator());
                cursor.close();
                status = "success";
                return status;
            } catch ( Exception exp){
            exp.printStackTrace();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            }
            return status;
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            refreshGrid(progress);
        }

        protected void refreshGrid(Void... progress) {
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(String result) {
            onLoadFinished(result);
        }

        /**
         * The result is not checked: after a failed load, whatever loadedItems had gathered before
         * the exception becomes the shown list.
         */
        protected void onLoadFinished(String result) {
            // A null adapter means onDestroy has run and mediaItems is already null, so nothing is
            // touched.
            if (adapter == null) {
                return;
            }
            mediaItems = loadedItems;
            // Flags are merged into the existing map: paths listed by this load are reset to
            // false, and other entries keep their value.
            imageLoaded.putAll(loadedFlags);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Builds each grid cell in code as a FrameLayout holding the thumbnail, a centred play icon
     * and a bottom-left duration label, and reuses recycled cells by finding those children by id.
     */
    private class GalleryAdapter extends BaseAdapter {
        final Resources resources = ImageAlbumFragment.this.getActivity().getResources();
        private Context context;

        public GalleryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return mediaItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mediaItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            Activity activity = ImageAlbumFragment.this.getActivity();
            Resources resources = activity.getResources();
            MediaItem mediaItem = mediaItems.get(position);
            final String duration = mediaItem.getDuration();
            final String path = mediaItem.getPath();
            boolean isVideo = mediaItem.isVideo();
            Log.d(this.getClass().getName(), "image_item_width:" + itemWidth);
            Log.d(this.getClass().getName(), "image_item_height:" + itemHeight);
            FrameLayout.LayoutParams pictureParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            pictureParams.gravity = Gravity.CENTER;
            FrameLayout.LayoutParams timeInfoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            timeInfoParams.gravity = Gravity.BOTTOM | Gravity.LEFT;

            try {
                ImageView picture = null;
                ImageView playIcon = null;
                PepoTextView timeInfo = null;
                FrameLayout timelineItem = null;
                // A new cell is built only when the grid has none to recycle; the ids set here are
                // how the else branch finds a recycled cell's children.
                if (convertView == null) {
                    timelineItem = new FrameLayout(activity);
                    picture = new ImageView(context);
                    playIcon = new ImageView(context);
                    playIcon.setId(R.id.play_icon);
                    playIcon.setImageResource(R.drawable.play_button);
                    playIcon.setScaleType(ImageView.ScaleType.CENTER);
                    playIcon.setLayoutParams(pictureParams);
                    playIcon.setVisibility(View.GONE);

                    timeInfo = new PepoTextView(context);
                    timeInfo.setText(duration);
                    timeInfo.setBackgroundColor(resources.getColor(R.color.black_overlay_90));
                    timeInfo.setTextColor(resources.getColor(R.color.white));
                    // The dimension is already in pixels, so it is applied with COMPLEX_UNIT_PX to
                    // avoid scaling it a second time.
                    timeInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.text_size_for_duration));
                    timeInfo.setId(R.id.time_info);
                    timeInfo.setVisibility(View.GONE);
                    int margin = (int) resources.getDimension(R.dimen.margin_for_duration);
                    // Only the left and bottom margins are set, which keeps the label a fixed
                    // distance from the cell's bottom-left corner.
                    timeInfoParams.setMargins(margin, timeInfoParams.topMargin, timeInfoParams.rightMargin, margin);
                    int padding = (int) resources.getDimension(R.dimen.padding_for_duration);
                    timeInfo.setPadding(padding, padding, padding, padding);
                    timeInfo.setLayoutParams(timeInfoParams);

                    picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    picture.setId(R.id.gallery_album_picture);
                    picture.setBackgroundColor(resources.getColor(R.color.black));
                    timelineItem.setBackgroundColor(resources.getColor(R.color.black));
                    timelineItem.addView(picture);
                    timelineItem.addView(playIcon);
                    timelineItem.addView(timeInfo);
                } else {
                    timelineItem = (FrameLayout) convertView;
                    picture = (ImageView) timelineItem.findViewById(R.id.gallery_album_picture);
                    playIcon = (ImageView) timelineItem.findViewById(R.id.play_icon);
                    timeInfo = (PepoTextView) timelineItem.findViewById(R.id.time_info);
                    timeInfo.setText(duration);
                    // A recycled cell may have shown a video, so the icon and label stay hidden
                    // until this item's thumbnail is drawn and found to be a video.
                    playIcon.setVisibility(View.GONE);
                    timeInfo.setVisibility(View.GONE);
                }

                // Every cell gets the size fixed in the constructor, for example 354 by 354.
                FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
                int rightMargin = 0;
                int topMargin = 0;
                // Positions 0 to 2 form the first row; every later row gets a top gap.
                if(position > 2) {
                    topMargin = (int) resources.getDimension(R.dimen.activity_horizontal_margin_miniscule);
                }
                // Columns 0 and 1 get a right gap and column 2 gets none; for example, position 4
                // is row 1, column 1 and gets both gaps, while position 5 is column 2 and gets
                // only the top one.
                if(position % 3 < 2){
                    rightMargin = (int) resources.getDimension(R.dimen.activity_horizontal_margin_miniscule);
                    Log.d(this.getClass().getName(), "Setting right margin as " + rightMargin + " for pos: " + position);
                }
                imageParams.setMargins(0, topMargin, rightMargin, 0);
                picture.setLayoutParams(imageParams);

                // The tag records which item this view now shows; LoadImage reads it at
                // construction and compares it again before drawing, since the view may be
                // recycled for another item while the load runs.
                picture.setTag(path);
                Bitmap imageBitmap = imageCache.getBitmap(path);
                if (imageBitmap != null) {
                    imageLoaded.put(path, true); // shown from the cache (the album list cached its cover): it can be picked
                    if(isVideo) {
                        playIcon.setVisibility(View.VISIBLE);
                        timeInfo.setVisibility(View.VISIBLE);
                    } else {
                        playIcon.setVisibility(View.GONE);
                        timeInfo.setVisibility(View.GONE);
                    }
                    picture.setImageBitmap(imageBitmap);
                } else {
                    // The old bitmap is cleared and a grey placeholder shown, so a recycled cell
                    // does not show the previous item while its thumbnail loads.
                    picture.setImageBitmap(null);
                    (picture).setBackgroundColor(resources.getColor(R.color.color_e6e6e6));
                    if(isVideo) {
                        // The flag tells LoadImage whether to decode the file or build a video
                        // thumbnail, and whether to show the play icon and duration afterwards.
                        new LoadImage(picture, true, playIcon, timeInfo).executeOnExecutor(AppGlobals.taskExecutor);
                    } else {
                        new LoadImage(picture, false, playIcon, timeInfo).executeOnExecutor(AppGlobals.taskExecutor);
                    }
                }
                return timelineItem;
            } catch (Exception exp){
                exp.printStackTrace();
            }
            // Any failure while building the cell yields an empty FrameLayout, so the grid still
            // gets a view for this position.
            return new FrameLayout(getContext());
        }
    }

    /**
     * Loads one cell's thumbnail off the main thread, caches it by path, and draws it only if the
     * target view still carries the same tag.
     */
    private class LoadImage extends AsyncTask<Object, Object, Bitmap> {

        private ImageView imageView;
        private String path;
        private boolean isVideo;
        private ImageView playIcon;
        private PepoTextView timeInfoView;

        /**
         * With a null picture every field stays unset; loadBitmap then does nothing because path
         * is null, and showBitmap skips because imageView is null.
         */
        public LoadImage(ImageView picture, boolean isVideo, ImageView playIcon, PepoTextView timeInfoView) {
            if(picture != null) {
                this.imageView = picture;
                this.path = picture.getTag().toString();
                this.isVideo = isVideo;
                this.playIcon = playIcon;
                this.timeInfoView = timeInfoView;
            }
        }

        @Override
        protected Bitmap doInBackground(Object... data) {
            Bitmap imageBitmap = loadBitmap(data);
            return imageBitmap;
        }

        protected Bitmap loadBitmap(Object... data) {
            Bitmap imageBitmap = null;
            try {
                    if (path != null) {
                        File imageFile = new File(path);
                        if (imageFile.exists()) {
                            // Decoding is skipped once the fragment is detached, which gives a
                            // null bitmap that showBitmap ignores.
                            if(getContext() != null) {
                                if(!isVideo) {
                                    // Images are requested at half the cell size, for example 177
                                    // by 177 for a 354-pixel cell, and CENTER_CROP scales them to
                                    // fill the cell.
                                    imageBitmap = BitmapUtils.decodeScaledFile(imageFile.getAbsolutePath(), itemWidth / 2, itemHeight / 2);
                                } else {
                                    imageBitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                                }
                            }
                        }
                        // Another task for the same path may have cached a bitmap first; in that
                        // case the first one stored is kept.
                        if (imageCache.getBitmap(path) == null) {
                            if(imageBitmap != null) {
                                imageCache.putBitmap(path, imageBitmap);
                            }
                        }
                    }
            } catch (Exception exp){
                exp.printStackTrace();
            }
            return imageBitmap;
        }

        protected void showBitmap(Bitmap result) {
            if(imageView != null){
                // A null result, or a tag that now holds another path, means nothing is drawn here
                // and the path stays not loaded.
                if(result != null && imageView.getTag().toString().equals(path)){
                    imageLoaded.put(path, true);
                    imageView.setImageBitmap(result);
                    if(isVideo) {
                        playIcon.setVisibility(View.VISIBLE);
                        timeInfoView.setVisibility(View.VISIBLE);
                    } else {
                        playIcon.setVisibility(View.GONE);
                        timeInfoView.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showBitmap(result);
        }
    }

    /**
     * One grid entry: a file path, a type of "image" or "video", a formatted duration set only for
     * videos, and the date used for sorting.
     */
    public class MediaItem {
        String path;
        String mediaType;
        String duration;
        long dateTaken;

        public String getPath(){
            return path;
        }

        public long getDateTaken(){
            return dateTaken;
        }

        public void setDuration(String duration){
            this.duration = duration;
        }

        public String getDuration(){
            return this.duration;
        }

        public MediaItem(String path, String mediaType, long dateTaken){
            this.path = path;
            this.dateTaken = dateTaken;
            this.mediaType = mediaType;
        }

        public boolean isVideo(){
            // Any type other than "video" counts as an image.
            return mediaType.equals("video");
        }
    }

    /**
     * Orders MediaItems by dateTaken, newest first.
     */
    public class DateComparator implements Comparator {
        @Override
        public int compare(Object first, Object second) {
            return compareByDate((MediaItem)first, (MediaItem) second);
        }

        /**
         * Compares instead of subtracting, so two long dates can never overflow an int result; for
         * example, 2000 against 1000 returns -1, so 2000 sorts first.
         */
        public int compareByDate(MediaItem mediaFirst, MediaItem mediaSecond){
            long firstVal = mediaFirst.getDateTaken();
            long secondVal = mediaSecond.getDateTaken();
            if(firstVal < secondVal){
                return 1;
            } else if(firstVal > secondVal){
                return -1;
            } else return 0;
        }
    }
}
