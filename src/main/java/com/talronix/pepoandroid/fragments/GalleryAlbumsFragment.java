/*
 * Shows the device's media albums (MediaStore buckets) in a two-column grid, where each cell has a
 * cover thumbnail, the bucket name and an item count, and reports the tapped bucket to the host
 * activity. On each resume with storage permission it starts LoadAlbumsTask and binds AlbumAdapter
 * to the grid; without permission it asks for it and finishes the activity on a denial.
 * LoadAlbumsTask groups image rows by bucket on a background thread, can merge video buckets into
 * the same map, sorts the albums newest first and swaps the list in on the main thread.
 * AlbumAdapter builds each cell in code and starts a LoadImage task for any cover missing from the
 * shared memory cache, and LoadImage then fills that cache.
 */
package com.talronix.pepoandroid.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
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
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.customview.typeface.PepoLightTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.PermissionChecker;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.cache.MemoryLruCache;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves as its own back-button click listener, root touch listener and grid item-click listener,
 * so each callback switches on the view id to find its source.
 */
public class GalleryAlbumsFragment extends Fragment implements
    View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {

  /**
   * Set in onCreate and read by onResume and onPause, so it must be ready before the fragment
   * first resumes.
   */
  private PermissionChecker permissions;
  private AlbumSelectionListener listener;
  private AlbumAdapter albumAdapter;
  /**
   * Kept as a field so that the finally block in queryAlbums can close it even when the loop
   * throws part way through.
   */
  private Cursor albumCursor;
  private View rootView;
  private ImageView backButton;
  /**
   * Assigned in bindAdapter only when storage permission is held, and set back to null in onPause
   * under the same condition.
   */
  private GridView albumsGrid;
  /**
   * The adapter reads this list directly; onQueryFinished replaces it with a newly built list
   * instead of adding to it.
   */
  private ArrayList<AlbumItem> albums = new ArrayList<>();

  private final int columnCount = 2;
  private final float itemWeight = 1.0f;

  /**
   * Five density-independent pixels converted to pixels; for example, a density of 2.0 gives 10.
   */
  private final int itemSpacing = (int) (5 * AppGlobals.displayDensity);
  /**
   * Two columns share the width left after one spacing gap. For example, screenWidthPx 1080
   * and displayDensity 1.0 give (1080-5)/2 = 537, and with weight 1.0 the cell is square.
   */
  private int itemWidth = (AppGlobals.screenWidthPx - itemSpacing) / columnCount;
  /**
   * Computed once from the starting itemWidth. getView can later widen itemWidth by a pixel, but
   * this height is not recomputed.
   */
  private int itemHeight = (int) (itemWidth * itemWeight);
  /**
   * Shared application cache keyed by file path. onPause clears it, so covers are decoded again
   * after each resume.
   */
  MemoryLruCache imageCache = AppGlobals.memoryCache;
  /**
   * When true, queryAlbums also merges video buckets into the album map.
   */
  boolean showVideo;

  public GalleryAlbumsFragment() {
  }

  /**
   * The flag is stored under "show_video", which onCreate reads back. putBoolean takes a
   * primitive, so the argument must not be null.
   */
  public static GalleryAlbumsFragment newInstance(Boolean showVideo) {
    GalleryAlbumsFragment fragment = new GalleryAlbumsFragment();
    Bundle args = new Bundle();
    args.putBoolean("show_video", showVideo);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With no arguments, showVideo stays false and only image albums are listed.
    if (getArguments() != null) {
      showVideo = getArguments().getBoolean("show_video");
    }
    permissions = MyApplication.getHelper().getPermissionChecker();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    this.rootView = inflater.inflate(R.layout.fragment_gallery_albums, container, false);

    // onTouch returns true, so the root consumes every touch that its children do not handle.
    rootView.findViewById(R.id.root_view).setOnTouchListener(this);

    return this.rootView;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    Activity activity = getActivity();
    // Leaves fullscreen mode so that the status bar and the toolbar built in setupToolbar are both
    // visible.
    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    setupToolbar();

    // The adapter exists from here on, before onResume calls bindAdapter. bindAdapter leaves the
    // grid without an adapter if this is null.
    this.albumAdapter = new AlbumAdapter(getActivity());

    CommonUtils.hideKeyboard((Context) getActivity());
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host activity must implement AlbumSelectionListener; otherwise attaching throws a
    // RuntimeException.
    if (context instanceof AlbumSelectionListener) {
      listener = (AlbumSelectionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnShowParticipantFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    listener = null;
    CommonUtils.releaseViewResources(rootView, true);
    super.onDetach();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Albums are reloaded on every resume. The task runs asynchronously, so the grid first binds
    // to the current list (empty on first load) and refreshes when the task finishes.
    if (permissions.hasStoragePermission()) {
      loadAlbums();
      bindAdapter();
    } else {
      // Request code 109 is the one onRequestPermissionsResult checks for.
      requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 109);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    imageCache.clear();
    // Same condition as in onResume, because the grid is looked up and bound only when permission
    // is held.
    if (permissions.hasStoragePermission()) {
      albumsGrid.setAdapter(null);
      albumsGrid.setOnItemClickListener(null);
      albumsGrid = null;
    }
  }

  @Override
  public void onDestroyView() {
    // Once the adapter is null, a load task that finishes afterwards skips notifyDataSetChanged.
    albumAdapter = null;
    albums.clear();
    rootView.setOnTouchListener(null);
    backButton.setOnClickListener(null);
    super.onDestroyView();
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.app_bar_back:
        // The back button hands control to the host; listener is used without a null check, so
        // this depends on the fragment being attached.
        listener.canPause();
        break;
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    switch (parent.getId()) {
      case R.id.albums:
          // The grid gets the item from AlbumAdapter.getItem, so the position indexes the current
          // albums list.
          AlbumItem album = (AlbumItem) parent.getItemAtPosition(position);
          notifyAlbumSelected(album.getBucketId(), album.getBucketName());
        break;
    }
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    switch (v.getId()) {
    }
    // Consuming the event stops touches from reaching whatever lies under this fragment.
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    if (109 == requestCode) {
      // An empty result array, as when the request is interrupted, leaves the activity open. Only
      // a denial of the first permission finishes it, and nothing here loads albums on a grant.
      if ((grantResults.length > 0) && (grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
        getActivity().finish();
      }
    }
  }

  private void notifyAlbumSelected(String albumId, String albumName) {
    // listener is null after onDetach, so a selection made then is dropped.
    if (listener != null) {
      listener.onAlbumSelected(albumId, albumName);
    }
  }

  private void setupToolbar() {
    Activity activity = getActivity();
    Resources resources = activity.getResources();
    Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
    ToolbarHelper.setAppBarTitle(activity, toolbar, getString(R.string.select_media_gallery));

    // Built in code and given the app_bar_back id so that onClick's switch recognises it.
    backButton = new ImageView(activity);
    backButton.setId(R.id.app_bar_back);
    backButton.setImageDrawable(activity.getResources().getDrawable(R.drawable.back_arrow_blue));
    backButton.setBackgroundResource(android.R.color.transparent);
    backButton.setScaleType(ImageView.ScaleType.CENTER);
    backButton.setPadding(0, (int) resources.getDimension(R.dimen.activity_horizontal_margin_tiny),
        (int) resources.getDimension(R.dimen.activity_horizontal_margin_small),
        (int) resources.getDimension(R.dimen.activity_horizontal_margin_tiny));
    backButton.setOnClickListener(this);

    ToolbarHelper.addCenteredView(activity, toolbar, backButton);

    ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
    // The title is placed through ToolbarHelper, so the action bar's own title is switched off.
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayShowTitleEnabled(false);
    }
  }

  private void loadAlbums() {
    // Runs on AsyncTask's default executor. The single null Void is passed through to queryAlbums,
    // which ignores it.
    new LoadAlbumsTask().execute(new Void[] { null });
  }

  private void bindAdapter() {
    albumsGrid = (GridView) rootView.findViewById(R.id.albums);
    // After onDestroyView the adapter is null, and the grid is then left without an adapter or
    // click listener.
    if (albumAdapter != null) {
      albumsGrid.setAdapter(albumAdapter);
      albumsGrid.setOnItemClickListener(this);
    }
  }

  /**
   * Implemented by the host activity: onAlbumSelected receives the bucket id and display name, and
   * canPause is called when the back button is tapped.
   */
  public interface AlbumSelectionListener {
    void onAlbumSelected(String albumId, String albumName);
    void canPause();
  }

  /**
   * Decodes one cover bitmap off the main thread for the cell whose ImageView tag holds the file
   * path.
   */
  private class LoadImage extends AsyncTask {
    private ImageView imageView = null;
    private String tag = null;
    private boolean isVideo;

    @Override
    protected Object doInBackground(Object[] params) {
      return this.loadBitmap(params);
    }

    @Override
    protected void onPostExecute(Object result) {
      Bitmap bitmap = (Bitmap) result;
      this.showBitmap(bitmap);
    }

    public LoadImage(ImageView imageView, boolean isVideo) {
      // A null view leaves tag null, so loadBitmap returns null and showBitmap does nothing.
      if (imageView != null) {
        this.imageView = imageView;
        // The path is captured when the task is created so that showBitmap can later check whether
        // the view still shows the same album.
        this.tag = imageView.getTag().toString();
        this.isVideo = isVideo;
      }
    }

    protected Bitmap loadBitmap(Object... params) {
      Bitmap bitmap = null;
      try {
        if (tag != null) {
          File image = new File(tag);
          if (image.exists() && getContext() != null) {
            if (!isVideo) {
              // Decodes at half the cell size. For example, itemWidth 537 gives a target width of
              // 268, and the height is half of what remains after the bottom bar.
              bitmap = BitmapUtils.decodeScaledFile(image.getAbsolutePath(), itemWidth / 2,
                  (itemHeight - (int) getContext().getResources()
                      .getDimension(R.dimen.albums_grid_item_bottom_view_height)) / 2);
            } else {
              // Videos use the platform's mini thumbnail made from the file at this path.
              bitmap = ThumbnailUtils.createVideoThumbnail(tag,
                  MediaStore.Images.Thumbnails.MINI_KIND);
            }
          }
          // An entry already cached under this path is kept, not overwritten.
          if (imageCache.getBitmap(tag) == null && bitmap != null) {
            imageCache.putBitmap(tag, bitmap);
          }
        }
      } catch (Exception e) {
        // Any failure yields a null bitmap, and the cell keeps its placeholder background.
        e.printStackTrace();
      }
      return bitmap;
    }

    protected void showBitmap(Bitmap bitmap) {
      // Recycled cells are re-tagged in getView. If a task for path A finishes after its view has
      // been rebound to path B, the tags differ and the bitmap is not shown, though it is still
      // cached under A.
      if (imageView != null && bitmap != null && imageView.getTag().toString().equals(tag)) {
        imageView.setImageBitmap(bitmap);
      }
    }
  }

  /**
   * Builds the album list in the background and publishes it to the fragment's albums on the main
   * thread.
   */
  public class LoadAlbumsTask extends AsyncTask {
    private ArrayList<AlbumItem> loadedAlbums;

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // The raw AsyncTask passes Object[], so the arguments are cast back to Void[] for
      // queryAlbums.
      return queryAlbums((Void[]) params);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
      // Asks the adapter to redraw with whatever the albums list currently holds.
      onProgressRefresh((Void[]) values);
    }

    @Override
    protected void onPostExecute(Object result) {
      // The result is "success" or null after an exception. Either way the grid is told to
      // refresh; the new list is handed over only on success.
      onQueryFinished((String) result);
    }

    @Override
    protected void onCancelled() {
    }

    /**
     * Returns "success" when the list was built, and null if any exception ended the load.
     */
    protected String queryAlbums(Void... input) {
      String result = "success";
      try {
        // A new list is built here and handed to the adapter in onQueryFinished, on the main
        // thread.
        ArrayList<AlbumItem> loaded = new ArrayList<>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Injects a GROUP BY clause into the selection to get one row per bucket
        String groupBy = "1) GROUP BY 1,(2";
        String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";

        final String[] projection = new String[] {
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.Media.DATA,
            "count(*)"
        };

        ContentResolver cr = getActivity().getContentResolver();
        // Queries external-storage images with the grouping selection, newest first by DATE_TAKEN.
        albumCursor = cr.query(uri, projection, groupBy, null, orderBy);

        HashMap<String, AlbumItem> alreadyAddedBuckets = new HashMap<>();
        // Rows are visited by absolute position, so a skipped row does not affect later ones.
        for (int i = 0; i < albumCursor.getCount(); i++) {
          albumCursor.moveToPosition(i);
          int bucketIdIndex = albumCursor
              .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID);
          int displayNameIndex = albumCursor
              .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME);
          // Rows with a null bucket id or display name are skipped. A date that does not parse
          // throws, and the catch at the end then abandons the whole load and returns null.
          if (albumCursor.getString(bucketIdIndex) == null
              || albumCursor.getString(displayNameIndex) == null) {
            continue;
          }
          String bucketID = albumCursor.getString(bucketIdIndex).trim();


          int dateColumnIndex = albumCursor.getColumnIndex(
              MediaStore.Images.ImageColumns.DATE_TAKEN);
          String dateString = albumCursor.getString(dateColumnIndex);
          // A missing date becomes 1, which sorts that album after every album with a later date.
          long date = 1;
          if (dateString != null) {
            date = Long.parseLong(dateString.trim());
          }
          String bucketDisplayName = albumCursor.getString(displayNameIndex).trim();
          Log.d("RAC", "TRYING bucketID = " + bucketID + "; bucketDisplayName = " + bucketDisplayName);

          // The first row seen for a bucket id wins, and later rows with the same id are ignored.
          if (alreadyAddedBuckets.get(bucketID) == null) {
            int columnIndex = albumCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String imagePath = albumCursor.getString(columnIndex);
            // Reads the column just after DATA, which in the projection is count(*), the number of
            // images in that group.
            int totalRecords = albumCursor.getInt(
                albumCursor.getColumnIndex(MediaStore.Images.Media.DATA) + 1);

            AlbumItem albumItem = new AlbumItem(bucketID, bucketDisplayName, totalRecords,
                imagePath, date, "image");
            alreadyAddedBuckets.put(bucketID, albumItem);
            Log.d("RAC", "ADDED bucketID = " + bucketID + " bucketDisplayName = " + bucketDisplayName);
          }
        }
        albumCursor.close();
        Log.d("RAC", "alreadyAddedBuckets size of IMAGES ONLY = " + alreadyAddedBuckets.size());
        // Videos go into the same map keyed by bucket id, so a folder that holds both images and
        // videos becomes one album.
        if (showVideo) {
          addVideoAlbums(alreadyAddedBuckets);
        }

        Iterator<Map.Entry<String, AlbumItem>> it = alreadyAddedBuckets.entrySet().iterator();
        Log.d("RAC", "alreadyAddedBuckets size = " + alreadyAddedBuckets.size());
        while (it.hasNext()) {
          Map.Entry<String, AlbumItem> pair = it.next();
          loaded.add(pair.getValue());
        }
        // AlbumDateComparator puts the newest dateTaken first.
        Collections.sort(loaded, new AlbumDateComparator());
        // Assigned only on success. After an exception this stays null and onQueryFinished keeps
        // the previous list.
        loadedAlbums = loaded;

      } catch (Exception e) {
        Log.e("RAC", "Exception loading album");
        e.printStackTrace();
        result = null;
      } finally {
        // Covers the case where an exception happened before the cursor was closed after the loop.
        if (albumCursor != null && !albumCursor.isClosed()) {
          albumCursor.close();
        }
      }
      return result;
    }

    /**
     * Adds video buckets to the map, or merges video counts into existing image albums that share
     * a bucket id.
     */
    private void addVideoAlbums(HashMap<String, AlbumItem> albumHashMap) {
      ContentResolver cr = getActivity().getContentResolver();
      final String[] projection = new String[] {
          MediaStore.Video.Media._ID,
          MediaStore.Video.Media.BUCKET_ID,
          MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
          MediaStore.Video.Media.DATA,
          MediaStore.Video.Media.DATE_TAKEN,
          "count(*) as total_videos"
      };
      // Unlike the image query, this groups by the second projected column, BUCKET_ID.
      String groupBy = "1) GROUP BY 2,(2";
      String orderBy = MediaStore.Images.Media.DATE_TAKEN + " DESC";
      // A plain content-resolver query against the video table, using the static query helper on
      // the images class.
      Cursor videoCursor = MediaStore.Images.Media.query(cr,
          MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, groupBy, null, orderBy);

      try {
      if (videoCursor != null && videoCursor.moveToFirst()) {
        do {
          int bucketColumnIndex = videoCursor
              .getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
          Log.d("RAC", " Video Cur tic");
          // A null bucket id skips only this row; later video rows are still read.
          if (videoCursor.getString(bucketColumnIndex) == null) {
            Log.d("RAC", "showVideo :: continue :: bucketColumnIndex is null");
            continue;
          }
          String bucket = videoCursor.getString(bucketColumnIndex).trim();
          int bucketNameColumnIndex = videoCursor
              .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
          if (videoCursor.getString(bucketNameColumnIndex) == null) {
            continue;
          }
          int dateTakenColumnIndex = videoCursor
              .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
          String dateTakenString = videoCursor.getString(dateTakenColumnIndex);
          long date = 1;
          if (dateTakenString != null) {
            date = Long.parseLong(dateTakenString.trim());
          }
          String bucketName = videoCursor.getString(bucketNameColumnIndex).trim();
          int videoTotalColumnIndex = videoCursor.getColumnIndex("total_videos");
          int totalRecords = videoCursor.getInt(videoTotalColumnIndex);
          Log.d("RAC",
              "showVideo :: TRYING bucketID = " + bucket + "; bucketDisplayName = " + bucketName);
          // A bucket with no image album becomes a video album whose count is the video total.
          if (albumHashMap.get(bucket) == null) {
            int columnIndex = videoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            String imagePath = videoCursor.getString(columnIndex);

            AlbumItem albumItem = new AlbumItem(
                bucket,
                bucketName,
                totalRecords,
                imagePath.toString(), date, "video"
            );
            albumHashMap.put(bucket, albumItem);
          } else {
            AlbumItem existingAlbumItem = albumHashMap.get(bucket);
            // The newer kind supplies the cover. For example, an image album dated 100 with 3
            // items and videos dated 200 with 2 items is replaced by a video album of 5 items with
            // a video cover; with videos dated 50, the image album stays and its count becomes 5.
            if (date > existingAlbumItem.getDateTaken()) {
              totalRecords = totalRecords + existingAlbumItem.getCount();
              int columnIndex = videoCursor.getColumnIndex(MediaStore.Images.Media.DATA);
              String imagePath = videoCursor.getString(columnIndex);
              AlbumItem albumItem = new AlbumItem(
                  bucket,
                  bucketName,
                  totalRecords,
                  imagePath,
                  date,
                  "video"
              );
              albumHashMap.put(bucket, albumItem);
            } else {
              // Updates the existing item in place, so it keeps its image cover, date and type.
              existingAlbumItem.setCount(
                  totalRecords + existingAlbumItem.getCount());
            }
          }
        } while (videoCursor.moveToNext());
      } else {
        Log.d("RAC",
            "either the cursor is null or has no records:  \n\t cursor == null : "
                + (videoCursor == null ? "true" : "false"));
      }
      } finally {
        if (videoCursor != null) {
          videoCursor.close();
        }
      }
    }

    protected void onProgressRefresh(Void... input) {
      if (albumAdapter != null) {
        albumAdapter.notifyDataSetChanged();
      }
    }

    /**
     * Runs on the main thread, so swapping the list and notifying the adapter cannot race with
     * getView.
     */
    protected void onQueryFinished(String success) {
      if (loadedAlbums != null) {
        albums = loadedAlbums;
      }
      if (albumAdapter != null) {
        albumAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * A raw Comparator used with Collections.sort over AlbumItem values only.
   */
  public class AlbumDateComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
      return compareByDate((AlbumItem) lhs, (AlbumItem) rhs);
    }

    public int compareByDate(AlbumItem lhs, AlbumItem rhs) {
      // Newer dates sort first. Equal dates return 0.
      if (lhs.getDateTaken() < rhs.getDateTaken()) {
        return 1;
      } else if (lhs.getDateTaken() > rhs.getDateTaken()) {
        return -1;
      }
      return 0;
    }
  }


  /**
   * Holds one album: bucket id and name, item count, cover file path, date taken, and whether the
   * album counts as a video or an image album.
   */
  private class AlbumItem {
    private String bucketId;
    private String bucketName;
    private int count;
    private String path;
    private String type;

    public void setCount(int count) {
      this.count = count;
    }

    /**
     * Compared as a plain number by AlbumDateComparator; 1 stands for a missing date.
     */
    private long dateTaken;

    public long getDateTaken() {
      return dateTaken;
    }

    public AlbumItem(String bucketId, String bucketName, int count, String path, long date, String type) {
      this.bucketId = bucketId;
      this.bucketName = bucketName;
      this.count = count;
      this.path = path;
      this.dateTaken = date;
      this.type = type;
    }

    public String getBucketId() {
      return bucketId;
    }

    public String getBucketName() {
      return bucketName;
    }

    public int getCount() {
      return count;
    }

    public String getPath() {
      return path;
    }

    /**
     * True only for albums built from video rows with the type "video"; the type must not be null.
     */
    public boolean isVideo() {
      return type.equalsIgnoreCase("video");
    }
  }

  /**
   * Supplies one cell per entry of the fragment's albums list, always reading the current list
   * reference.
   */
  private class AlbumAdapter extends BaseAdapter {
    private Context context;

    public AlbumAdapter(Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      return albums.size();
    }

    @Override
    public Object getItem(int i) {
      return albums.get(i);
    }

    @Override
    public long getItemId(int i) {
      // The position doubles as the id, so ids change whenever the list is re-sorted or replaced.
      return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
      // Needs the fragment to be attached, because getActivity supplies the resources.
      Resources resources = getActivity().getResources();
      FrameLayout.LayoutParams playLayoutViewParams = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      playLayoutViewParams.gravity = Gravity.CENTER;

      // Even positions are the left column. Each even position may add one pixel to the shared
      // itemWidth until two cells plus spacing no longer fit under screenWidthPx. For
      // example, 1080 with spacing 5 starts at 537; 537*2+5=1079 < 1080 gives 538, then 1081 stops
      // it. itemHeight is not recomputed, so it stays 537.
      if (i % 2 < 1 && (itemWidth * 2) + itemSpacing < AppGlobals.screenWidthPx) {
        itemWidth += 1;
      }

      Log.d(getClass().getName(), "albums_item_width:" + itemWidth);
      Log.d(getClass().getName(), "albums_item_height:" + itemHeight);

      LinearLayout layout;
      try {
        AlbumItem album = albums.get(i);
        boolean isVideo = album.isVideo();
        ImageView pictureView;
        LinearLayout bottomView;
        TextView nameView;
        TextView countView;
        ImageView playButtonLayout;
        // Builds a new cell when no view is recycled; the ids set here let the else branch find
        // the children of a reused cell.
        if (convertView == null) {
          layout = new LinearLayout(context);
          layout.setOrientation(LinearLayout.VERTICAL);
          // 0x000000 has zero alpha, so the cell background is fully transparent.
          layout.setBackgroundColor(0x000000);
          // play layout
          playButtonLayout = new ImageView(context);
          playButtonLayout.setId(R.id.play_icon);
          playButtonLayout.setImageResource(R.drawable.play_button);
          playButtonLayout.setScaleType(ImageView.ScaleType.CENTER);
          // The cell size is fixed when the cell is created. A recycled cell keeps its original
          // size even if itemWidth has grown since then.
          final AbsListView.LayoutParams params = new AbsListView.LayoutParams(itemWidth,
              itemHeight);
          layout.setLayoutParams(new AbsListView.LayoutParams(params));

          FrameLayout imageParent = new FrameLayout(context);
          LinearLayout.LayoutParams layoutParams =
              new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                  0);
          // A zero height with weight 1 lets the image take all the height left above the bottom
          // bar.
          layoutParams.weight = 1f;
          pictureView = new ImageView(context);
          pictureView.setId(R.id.gallery_album_item_picture);
          pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
          pictureView.setBackgroundColor(resources.getColor(R.color.black));
          imageParent.addView(pictureView);
          imageParent.addView(playButtonLayout);
          imageParent.setLayoutParams(layoutParams);
          playButtonLayout.setLayoutParams(playLayoutViewParams);

          bottomView = new LinearLayout(context);
          bottomView.setId(R.id.gallery_album_item_bottomview);

          nameView = new PepoLightTextView(context);
          nameView.setId(R.id.gallery_album_item_textview1);
          countView = new PepoLightTextView(context);
          countView.setId(R.id.gallery_album_item_textview2);

          layout.addView(imageParent);
          bottomView.setBackgroundColor(resources.getColor(R.color.color_323232));
          bottomView.setGravity(Gravity.CENTER_VERTICAL);

          nameView.setTextColor(0xffffffff);
          nameView.setBackgroundColor(0);
          nameView.setCompoundDrawablesWithIntrinsicBounds(
              resources.getDrawable(R.drawable.folder), null, null, null);
          nameView.setPadding((int) resources.getDimension(
              R.dimen.activity_horizontal_margin_tiny), 0, 0, 0);
          nameView.setCompoundDrawablePadding((int) resources.getDimension(
              R.dimen.activity_horizontal_margin_tiny));
          nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(
              R.dimen.albums_grid_item_text_size));
          LinearLayout.LayoutParams nameViewParams = new LinearLayout.LayoutParams(
              0, ViewGroup.LayoutParams.WRAP_CONTENT);
          nameViewParams.weight = 1f;
          nameView.setLayoutParams(nameViewParams);
          nameView.setSingleLine(true);
          nameView.setEllipsize(TextUtils.TruncateAt.END);
          nameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
          bottomView.addView(nameView);

          countView.setTextColor(0xffffffff);
          countView.setBackgroundColor(0);
          countView.setPadding(0, 0,
              (int) resources.getDimension(R.dimen.activity_horizontal_margin_tiny),
              0);
          countView.setGravity(Gravity.END);
          countView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(
              R.dimen.albums_grid_item_text_size));
          countView.setLayoutParams(
              new LinearLayout.LayoutParams(
                  (int) resources.getDimension(R.dimen.albums_grid_item_count_width),
                  ViewGroup.LayoutParams.WRAP_CONTENT));
          countView.setSingleLine(true);
          countView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
          bottomView.addView(countView);

          layout.addView(bottomView);
        } else {
          layout = (LinearLayout) convertView;

          pictureView = (ImageView) layout.findViewById(R.id.gallery_album_item_picture);
          bottomView = (LinearLayout) layout.findViewById(R.id.gallery_album_item_bottomview);
          nameView = (TextView) layout.findViewById(R.id.gallery_album_item_textview1);
          countView = (TextView) layout.findViewById(R.id.gallery_album_item_textview2);
          playButtonLayout = (ImageView) layout.findViewById(R.id.play_icon);
        }
        // Set on every bind, because a recycled cell may last have shown an album of the other
        // type.
        if (isVideo) {
          playButtonLayout.setVisibility(View.VISIBLE);
        } else {
          playButtonLayout.setVisibility(View.GONE);
        }

        int rightMargin = 0;
        // Left-column cells get a small right margin, which forms the gap between the two columns.
        if (i % 2 < 1) {
          rightMargin = (int) resources.getDimension(R.dimen.activity_horizontal_margin_miniscule);
          layout.setGravity(Gravity.RIGHT);
        } else {
          layout.setGravity(Gravity.LEFT);
        }

        FrameLayout.LayoutParams itemLayoutParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        itemLayoutParams.setMargins(0, 0, rightMargin, 0);

        pictureView.setLayoutParams(itemLayoutParams);

        LinearLayout.LayoutParams bottomViewParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (int) resources.getDimension(R.dimen.albums_grid_item_bottom_view_height));
        // Used as the bottom margin of the bar, spacing the rows apart.
        int margins = (int) resources.getDimension(R.dimen.activity_horizontal_margin_miniscule);
        // Used as the right margin of the bottom bar, matching the
        // picture's right margin in the left column.
        int bottomRightMargin =
            (i % 2 < 1) ? (int) resources.getDimension(R.dimen.activity_horizontal_margin_miniscule) : 0;
        bottomViewParams.setMargins(0, 0, bottomRightMargin, margins);
        bottomView.setLayoutParams(bottomViewParams);

        String albumName = album.getBucketName();
        String countText = "" + album.getCount();
        String tag = album.getPath();

        nameView.setText(albumName);
        countView.setText(countText);

        pictureView.setBackgroundColor(resources.getColor(R.color.color_e6e6e6));
        pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // LoadImage reads this tag as the file to decode, and showBitmap compares it to decide
        // whether the result still belongs here.
        pictureView.setTag(tag);

        Bitmap bitmap = imageCache.getBitmap(tag);
        if (bitmap != null) {
          pictureView.setImageBitmap(bitmap);
        } else {
          // Clears the image from a recycled cell so that the previous album's cover does not show
          // while the new one loads.
          pictureView.setImageBitmap(null);
          if (album.isVideo()) {
            // Cover decoding runs on the shared AppGlobals.taskExecutor, separate from the album
            // query's default executor.
            new LoadImage(pictureView, true)
                .executeOnExecutor(AppGlobals.taskExecutor);
          } else {
            new LoadImage(pictureView, false)
                .executeOnExecutor(AppGlobals.taskExecutor);
          }
        }

        bottomView.setVisibility(View.VISIBLE);
      } catch (Exception e) {
        e.printStackTrace();
        // On any error an empty layout is returned, so the grid still receives a view for this
        // position.
        layout = new LinearLayout(getContext());
      }
      return layout;
    }
  }
}
