/*
 * A fragment for picking an image, either from the device gallery, a set of cover images, or a web
 * image search. In onCreateView it finds the views, and in onActivityCreated it builds the
 * adapters and starts LoadAlbumsTask, which reads the MediaStore off the main thread and groups
 * images by bucket. Every image list begins with three action tiles, which open the camera, the
 * cover panel and the search panel. The cover and search panels load pages from the server through
 * BackgroundLoader, which keeps its paging state in the fragment's fields. The flags choosingCover
 * and searching decide which panel is open, and a chosen image goes to the host activity through
 * GalleryListener.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.CameraActivity;
import com.talronix.pepoandroid.customview.ScrollableGridView;
import com.talronix.pepoandroid.customview.ScrollableGridView.ScrollDirectionListener;
import com.talronix.pepoandroid.customview.emptystate.NoResultsView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.TouchAreaHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.CoverAdapter;
import com.talronix.pepoandroid.helpers.adapters.GalleryAlbumAdapter;
import com.talronix.pepoandroid.helpers.adapters.ImageAdapter;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.pojos.Album;
import com.talronix.pepoandroid.pojos.Image;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.talronix.production.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment acts as the listener for its own clicks, touches, album taps, grid taps and cover
 * taps, and each callback tells its source apart by view id, position or the panel flags.
 */
public class GalleryFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, GalleryAlbumAdapter.OnAlbumClickListener
        , ImageAdapter.OnImageClickListener, CoverAdapter.CoverSelectListener{


    /**
     * The covers grid asks for the next page when the last visible position is within this many
     * items of the adapter count. For example, with 30 covers, a downward scroll that shows
     * position 15 gives 15 + 15 >= 30, so a load starts.
     */
    private static int coverPrefetchCount = 15;

    /**
     * This is the prefetch distance for the search grid. For example, with 20 results, a downward
     * scroll that shows position 15 gives 15 + 5 >= 20, so the next page is requested.
     */
    private static int searchPrefetchCount = 5;


    /**
     * It starts on allImages, and onAlbumClick later points it at the selected bucket's list.
     */
    private ImageAdapter imageAdapter;

    /**
     * It is backed by the albums list, which stays empty until onAlbumsLoaded appends the results
     * of the device query.
     */
    private GalleryAlbumAdapter albumAdapter;

    private ImageView searchCloseButton;

    @Override
    public void onClick(View view) {
        // Each clickable view registered in onCreateView is matched here by its id.
        switch (view.getId()) {
            case R.id.title:
                // Toggle the album list.
                if(!choosingCover && !searching) {
                    // The album list has a parent only while showPanel has added it to
                    // contentFrame, so the parent check tells whether it is open. Opening is
                    // blocked while the cover or search panel is up.
                    if (albumListView.getParent() != null) {
                        hidePanel(albumListView);
                    } else {
                        showPanel(albumListView);
                    }
                }
                break;
            case R.id.overlay:
                hidePanel(albumListView);
                break;
            // The host activity decides what cancel means, and the fragment only reports it.
            case R.id.cancel:
                if (listener != null) {
                    listener.canPause();
                }
                break;
            // Clearing the text fires afterTextChanged, which hides the close button. It does not
            // clear searchQuery or the results.
            case R.id.search_close:
                searchEditText.setText("");
                break;
        }
    }

    private ImageView loadProgressView;


    /**
     * The host activity must implement this interface, and onAttach enforces that.
     */
    public static interface GalleryListener {

        public void onImageChosen(Image image);

        public void canPause();

    }

    /**
     * It is set in onAttach and cleared in onDetach. onImageClick and onCoverSelected call it
     * directly, so they rely on the fragment being attached.
     */
    private GalleryListener listener;


    ImageView cancelButton;

    TextView titleView;

    ListView albumListView;

    GridView imagesGrid;

    ScrollableGridView coversGrid;

    ScrollableGridView searchResultsGrid;

    View overlayView;

    FrameLayout contentFrame;

    FrameLayout coversView;

    Activity activity;

    EditText searchEditText;

    RelativeLayout searchWebView;

    CoverAdapter coversAdapter;

    CoverAdapter searchAdapter;

    BackgroundLoader searchLoader;

    NoResultsView searchErrorView;

    /**
     * The cursor is opened and closed inside queryAlbums on the background thread, and a finally
     * block closes it if an exception left it open.
     */
    private Cursor cursor;

    private ArrayList<Album> albums = new ArrayList<Album>();

    /**
     * It holds the three action tiles followed by every readable device image, newest modified
     * first. The same list is also stored under album id "0".
     */
    private ArrayList<Image> allImages = new ArrayList<Image>();

    /**
     * It maps a bucket id to that bucket's images. Each list starts with the three action tiles,
     * so positions 0 to 2 in onImageClick mean the same thing in every album.
     */
    HashMap<String, ArrayList<Image>> albumImages = new HashMap<>();

    /**
     * It maps a bucket id to its number of device images, not counting the action tiles. The
     * counts are copied into the Album objects once the query ends.
     */
    HashMap<String, Integer> albumImageCounts = new HashMap<>();

    /**
     * It is created on the first readable row of the query and stays null if the device has no
     * readable images.
     */
    private Album allAlbum = null;

    /**
     * It backs coversAdapter: seven asset covers first, then server backgrounds appended page by
     * page. resetCovers empties it.
     */
    private ArrayList<Image> coverImages = new ArrayList<>();

    /**
     * It backs searchAdapter, and it is cleared on each new query and in resetSearch.
     */
    private ArrayList<Image> searchImages = new ArrayList<>();

    private AnimationDrawable loadingAnimation;

    /**
     * True while the cover panel is open. It changes how the title click, onCoverSelected and
     * onBackPressed behave.
     */
    private boolean choosingCover = false;

    /**
     * True while the search panel is open. Like choosingCover, it blocks the album list and routes
     * cover taps and back presses.
     */
    private boolean searching = false;


    /**
     * Double.MAX_VALUE means no background page has been loaded yet, so requestBackgrounds sends
     * no pagination parameters. addBackgrounds lowers it to the smallest timestamp it has seen, so
     * each request continues after the oldest item. For example, results stamped 1500.0 and 1400.0
     * leave 1400.0.
     */
    double paginationTimestamp = Double.MAX_VALUE;


    /**
     * It is sent as scroll_direction with both the search and the background requests, and it is
     * not reassigned in this class.
     */
    String scrollDirection = "old";

    /**
     * When the cover or search panel closes, this title goes back into the title view.
     */
    String currentAlbumTitle = "All Photos";

    /**
     * A search is submitted only when the typed text differs from this value, ignoring case.
     */
    String searchQuery = "";

    /**
     * It is true while a search request is in flight. It blocks new submissions and scroll
     * loading, and loadNextPage, the error listener or the failure branch of the response clears
     * it.
     */
    boolean searchLoading = false;

    /**
     * It holds the last page number the server reported. The next request asks for this value plus
     * one, and 0 means no page yet, so the first request asks for page 1.
     */
    private int searchPage;

    /**
     * It comes from the response's has_more field, and load() sends no search request while it is
     * false.
     */
    private boolean searchHasMore = true;

    /**
     * Set when a background request starts and cleared on every response or error, it stops
     * scrolling from stacking requests.
     */
    private boolean coversLoading = false;

    private View rootView;

    /**
     * Both scroll listeners are kept in fields so that onDetach can drop them.
     */
    private ScrollDirectionListener coversScrollListener;

    private ScrollDirectionListener searchScrollListener;

    private TextView.OnEditorActionListener editorActionListener;

    /**
     * It holds the server's err.msg, or a generic string when a response could not be parsed.
     */
    private String errorMessage;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment GalleryFragment.
     */
    public static GalleryFragment newInstance() {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * This runs after onCreateView, so the view fields it uses are already set. It must come
     * before any album, search or cover load, because those loads use the adapters built here.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        activity          = getActivity();
        // Clearing the fullscreen flag and forcing non-fullscreen keeps the status bar visible
        // while the gallery is shown.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        albumAdapter    = new GalleryAlbumAdapter(activity, albums, this);
        albumAdapter    = new GalleryAlbumAdapter(activity, albums, this);
        // The album list is built in code and left unattached; showPanel adds it to contentFrame
        // when the title is tapped.
        albumListView   = new ListView(activity);
        albumListView.setBackgroundColor(activity.getResources().getColor(R.color.white));
        albumListView.setAdapter(albumAdapter);
        albumListView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        albumListView.setDivider(null);
        albumListView.setDividerHeight((int)activity.getResources().getDimension(R.dimen.dp_0));
        albumListView.setId(R.id.notification_filters_list_view);
        titleView.setText("All Photos");
        imageAdapter = new ImageAdapter(activity, allImages, this);
        // The tiles are added before the async load, so they stay at positions 0 to 2 when
        // onAlbumsLoaded appends the device images.
        addDefaultImages(allImages);
        loadAlbums();
        imagesGrid.setAdapter(imageAdapter);
        CommonUtils.hideKeyboard(getActivity());
        loadProgressView        = (ImageView)rootView.findViewById(R.id.load_progress);
        // The progress view's background is used as a frame animation that setLoading starts and
        // stops.
        loadingAnimation = (AnimationDrawable) loadProgressView.getBackground();
        // Both cover adapters report to this fragment, and onCoverSelected uses choosingCover and
        // searching to tell which grid was tapped.
        coversAdapter           = new CoverAdapter(activity, coverImages, "pepe_cover", this);
        coversGrid.setAdapter(coversAdapter);
        searchAdapter           = new CoverAdapter(activity, searchImages, "google_search", this);
        searchResultsGrid.setAdapter(searchAdapter);
        // One search loader is reused across pages so that its query stays set. Cover loads create
        // a new loader each time.
        searchLoader            = new BackgroundLoader("google_search");

        // Only the keyboard's search action starts a query. Returning false leaves the default
        // editor handling in place.
        editorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchQuery = searchEditText.getText().toString();
                    // The text is compared ignoring case, so submitting "Cats" after "cats" does
                    // nothing, and neither does a submission while a request is in flight.
                    if(!GalleryFragment.this.searchQuery.equalsIgnoreCase(searchQuery) && !searchLoading) {
                        GalleryFragment.this.searchQuery = searchQuery;
                        searchLoader.setQuery(searchQuery);
                        // Paging is reset and old results are cleared before the request, so page
                        // 1 of the new query starts from an empty grid.
                        searchHasMore = true;
                        searchPage = 0;
                        searchImages.clear();
                        setLoading(true);
                        setSearchErrorVisible(false);
                        searchLoader.load();
                    }
                }
                return false;
            }
        };
        searchEditText.setOnEditorActionListener(editorActionListener);
        searchEditText.addTextChangedListener(searchTextWatcher);
        searchCloseButton.setOnClickListener(this);
        // The empty-state view is built once here and added to or removed from the search panel by
        // setSearchErrorVisible.
        searchErrorView = new NoResultsView(activity, searchWebView);
        searchErrorView.setErrorText("We couldn’t find any image.");

    }
    /**
     * The parent checks make both directions safe to repeat: showing adds the view only if it is
     * detached, and hiding removes it only if it is attached.
     */
    public void setSearchErrorVisible(boolean visible) {
        if (visible) {
            if (searchErrorView != null && searchErrorView.getParent() == null) {
                searchWebView.addView(searchErrorView);
            }
        } else {
            if (searchErrorView != null && searchErrorView.getParent() != null) {
                searchWebView.removeView(searchErrorView);
            }
        }
    }

    /**
     * It adds seven images named "0" to "6" from the assets source. It runs each time the cover
     * panel opens, and resetCovers clears the list on close so the set is not repeated.
     */
    private void addPepoCovers() {
        for(int i = 0; i < 7; i++) {
            coverImages.add(new Image(String.valueOf(i), "assets"));
        }
    }

    /**
     * The three tiles take positions 0, 1 and 2 in the given list, the positions onImageClick maps
     * to the camera, the cover panel and the search panel.
     */
    private void addDefaultImages(ArrayList<Image> allImages) {
        // add buttons for launching the camera, the cover picker and web search
        allImages.add(new Image("Camera", "local"));
        allImages.add(new Image("Pepo Image", "local"));
        allImages.add(new Image("Web Search", "local"));
    }

    /**
     * It only finds views and wires listeners. Adapters, data and the search field's listeners are
     * set later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView            = inflater.inflate(R.layout.fragment_gallery, container, false);
        rootView.findViewById(R.id.root_view).setOnTouchListener(this);

        cancelButton = (ImageView)rootView.findViewById(R.id.cancel);
        titleView = (TextView)rootView.findViewById(R.id.title);

        imagesGrid = (GridView)rootView.findViewById(R.id.images);

        contentFrame    = (FrameLayout)rootView.findViewById(R.id.content_frame);
        overlayView     = rootView.findViewById(R.id.overlay);
        searchEditText  = (EditText)rootView.findViewById(R.id.search_txt);
        searchCloseButton = (ImageView)rootView.findViewById(R.id.search_close);

        coversView      = (FrameLayout)rootView.findViewById(R.id.pepo_covers_view);

        searchWebView   = (RelativeLayout)rootView.findViewById(R.id.search_web_view);

        coversGrid      = (ScrollableGridView)rootView.findViewById(R.id.pepo_covers_grid_view);

        searchResultsGrid = (ScrollableGridView)rootView.findViewById(R.id.search_results_grid_view);

        // Only downward scrolls check whether to prefetch; upward scrolls are just logged.
        coversScrollListener = new ScrollDirectionListener() {

            @Override
            public void onScrollUp() {
                Log.d(getClass().getName(), "Up Scrolling");
            }

            @Override
            public void onScrollDown() {
                Log.d(getClass().getName(), "Down Scrolling");
                int count = coversAdapter.getCount();
                // It asks for more once the last visible cover is within coverPrefetchCount of the
                // end; loadMoreCovers then skips the request if one is already running.
                if (coversGrid.getLastVisiblePosition() + coverPrefetchCount >= count) {
                    loadMoreCovers();
                }
            }

        };

        coversGrid.setOnDetectScrollListener(coversScrollListener);

        searchScrollListener = new ScrollDirectionListener() {

            @Override
            public void onScrollUp() {
                Log.d(getClass().getName(), "Up Scrolling");
            }

            @Override
            public void onScrollDown() {
                Log.d(getClass().getName(), "Down Scrolling");
                int count = searchAdapter.getCount();
                // This uses the same rule as the covers grid with the smaller searchPrefetchCount.
                // loadMoreSearchResults and load() then check searchLoading and searchHasMore.
                if (searchResultsGrid.getLastVisiblePosition() + searchPrefetchCount >= count) {
                    loadMoreSearchResults();
                }
            }

        };

        searchResultsGrid.setOnDetectScrollListener(searchScrollListener);

        // Touches on the two panels are consumed in onTouch so that they do not reach the views
        // underneath.
        searchWebView.setOnTouchListener(this);

        coversView.setOnTouchListener(this);

        titleView.setOnClickListener(this);

        overlayView.setOnClickListener(this);
        overlayView.setOnTouchListener(this);


        // Both small buttons get their touch area grown by 20 through TouchAreaHelper before their
        // click listeners are set.
        TouchAreaHelper.expandTouchArea(cancelButton, 20);
        cancelButton.setOnClickListener(this);

        TouchAreaHelper.expandTouchArea(searchCloseButton, 20);
        searchCloseButton.setOnClickListener(this);

        return rootView;
    }

    /**
     * A new loader is built for each page, and the coversLoading check keeps a second request from
     * starting while one is in flight.
     */
    private void loadMoreCovers() {
        if (!coversLoading) {
            BackgroundLoader loader = new BackgroundLoader("unsplash_request");
            loader.load();
        }
    }

    /**
     * The shared search loader keeps the current query. Its load() also stops when searchHasMore
     * is false.
     */
    private void loadMoreSearchResults() {
        if(!searchLoading) {
            searchLoader.load();
        }
    }

    /**
     * A host that does not implement GalleryListener fails right away when attached, not later
     * when an image is chosen.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof GalleryListener) {
            listener = (GalleryListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * It drops every listener the fragment registered and cancels outstanding requests by the tags
     * BackgroundLoader gives them, then releases the view resources.
     */
    @Override
    public void onDetach() {
        listener = null;
        if (albumAdapter != null) {
            albumAdapter.setOnAlbumClickListener(null);
        }
        if (imageAdapter != null) {
            imageAdapter.setOnImageClickListener((ImageAdapter.OnImageClickListener) null);
        }
        if (searchAdapter != null) {
            searchAdapter.setListener(null);
        }
        if (coversAdapter != null) {
            coversAdapter.setListener(null);
        }

        if (searchWebView != null) {
            searchWebView.setOnTouchListener(null);
        }

        if (coversView != null) {
            coversView.setOnTouchListener(null);
        }
        if (titleView != null) {
            titleView.setOnClickListener(null);
        }
        if (overlayView != null) {
            overlayView.setOnClickListener(null);
            overlayView.setOnTouchListener(null);
        }
        if (rootView != null) {
            rootView.findViewById(R.id.root_view).setOnTouchListener(null);
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(null);
        }
        slideInBottomListener = slideOutRightListener = slideOutBottomListener = slideInListener = null;
        searchScrollListener = coversScrollListener = null;
        editorActionListener = null;
        searchEditText.removeTextChangedListener(searchTextWatcher);
        searchTextWatcher = null;
        searchCloseButton.setOnClickListener(null);
        VolleyManager.getRequestQueue().cancelAll("google_search");
        VolleyManager.getRequestQueue().cancelAll("unsplash_request");
        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }


    /**
     * The panel is added to contentFrame and slides from one own-height above into place over 200
     * ms. Android's ViewGroup.addView throws if the child already has a parent, so callers check
     * getParent first, as onClick does.
     */
    public void showPanel(View panel) {
        Animation slideInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0);
        slideInAnimation.setDuration(200);
        slideInAnimation.setFillAfter(true);
        slideInAnimation.setFillEnabled(true);

        overlayView.setVisibility(View.VISIBLE);

        contentFrame.addView(panel);
        panel.startAnimation(slideInAnimation);

    }

    /**
     * The overlay is hidden and the panel is removed from contentFrame before the 200 ms upward
     * slide is started on it.
     */
    public void hidePanel(final View panel) {
        Animation slideOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1);
        slideOutAnimation.setDuration(200);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setFillEnabled(true);

        overlayView.setVisibility(View.GONE);

        contentFrame.removeView(panel);
        panel.startAnimation(slideOutAnimation);

    }

    /**
     * The album's id selects its list in albumImages, and the "0" album maps to allImages. The
     * album name is also saved so that closing a panel restores it.
     */
    @Override
    public void onAlbumClick(Album album, int position) {
        hidePanel(albumListView);
        String albumId = album.getId();
        ArrayList<Image> albumImages = this.albumImages.get(albumId);
        imageAdapter.setImages(albumImages);
        imageAdapter.notifyDataSetChanged();
        titleView.setText(album.getName());
        currentAlbumTitle = album.getName();
    }

    /**
     * Positions 0 to 2 are the action tiles added by addDefaultImages. Any higher position is a
     * real image and goes straight to the host.
     */
    @Override
    public void onImageClick(int position, Image image) {
        image.getValue();
        if (position == 0) {
            openCamera();
        } else if (position == 1) {
            showCoversPanel();
        } else if (position == 2) {
            showSearchPanel();
        } else {
            listener.onImageChosen(image);
        }
    }

    /**
     * Removing the title's compound drawables drops the dropdown icon while searching, and
     * resetSearch puts it back.
     */
    private void showSearchPanel() {
        slideInBottom(searchWebView);
        searching = true;
        searchEditText.requestFocus();
        titleView.setText("Search");
        titleView.setCompoundDrawables(null, null, null, null);
        CommonUtils.showKeyboardForEditText(searchEditText);
    }

    /**
     * The seven asset covers are shown at once, and a new loader then requests the first page of
     * server backgrounds. Because resetCovers put paginationTimestamp back to Double.MAX_VALUE, no
     * pagination parameters are sent.
     */
    private void showCoversPanel() {
        addPepoCovers();
        slideInRight(coversView);
        choosingCover = true;
        titleView.setText("Choose Pepo Cover");
        titleView.setCompoundDrawables(null, null, null, null);
        BackgroundLoader loader = new BackgroundLoader("unsplash_request");
        loader.load();
    }

    /**
     * In the cover panel, position 0 opens the camera and does not return that cover. In the
     * search panel, every position is returned.
     */
    @Override
    public void onCoverSelected(int position, Image image) {
        if (choosingCover) {
            if (position == 0) {
                openCamera();
            } else {
                listener.onImageChosen(image);
            }
        } else if (searching) {
            listener.onImageChosen(image);
        }
    }


    /**
     * Resetting paginationTimestamp makes the next time the panel opens start again from the first
     * page of backgrounds. The saved album title and the dropdown icon are restored.
     */
    private void resetCovers() {
        slideOutRight(coversView);
        choosingCover = false;
        coverImages.clear();
        paginationTimestamp = Double.MAX_VALUE;
        coversAdapter.notifyDataSetChanged();
        titleView.setText(currentAlbumTitle);
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.dropdown), null);
    }

    /**
     * Clearing searchQuery means the same text submitted later counts as a new query, and clearing
     * searchLoading lets it start.
     */
    private void resetSearch() {
        slideOutBottom(searchWebView);
        searching = false;
        searchImages.clear();
        searchQuery = "";
        searchEditText.setText("");
        searchPage = 0;
        searchHasMore = true;
        searchLoading = false;
        searchAdapter.notifyDataSetChanged();
        CommonUtils.hideKeyboardForView(activity, searchEditText);
        titleView.setText(currentAlbumTitle);
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.dropdown), null);
    }

    /**
     * It returns true only when no panel is open, which tells the caller that the fragment did not
     * handle the back press. When it closes a panel, it cancels that panel's tagged requests
     * before clearing its state and returns false.
     */
    public boolean onBackPressed() {
        if(choosingCover) {
            VolleyManager.getRequestQueue().cancelAll("unsplash_request");
            resetCovers();
        } else if (searching) {
            setLoading(false);
            VolleyManager.getRequestQueue().cancelAll("google_search");
            resetSearch();
            return false;
        } else {
            return true;
        }
        return false;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void setLoading(boolean isLoading) {
        if(isLoading) {
            loadProgressView.setVisibility(View.VISIBLE);
            loadingAnimation.start();
        } else {
            loadProgressView.setVisibility(View.GONE);
            loadingAnimation.stop();
        }
    }

    /**
     * These are kept in fields only so that onDetach can drop them; each slide method replaces its
     * own field.
     */
    private Animation.AnimationListener slideInListener, slideOutRightListener, slideOutBottomListener, slideInBottomListener;

    /**
     * The view is made VISIBLE only when the slide-in ends, and it is not changed when the
     * animation starts.
     */
    public void slideInRight(final View view) {
        Animation slideInRight = AnimationUtils.loadAnimation(activity, R.anim.slide_in_right);
        slideInListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        slideInRight.setAnimationListener(slideInListener);
        view.startAnimation(slideInRight);
    }

    /**
     * The view becomes GONE when the slide-out ends, so it stays visible while the animation runs.
     */
    public void slideOutRight(final View view) {
        Animation slideOutRight = AnimationUtils.loadAnimation(activity, R.anim.slide_out_right);
        slideOutRightListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        slideOutRight.setAnimationListener(slideOutRightListener);
        view.startAnimation(slideOutRight);
    }

    /**
     * This is the same pattern as slideOutRight, but with the bottom slide animation; resetSearch
     * uses it for the search panel.
     */
    public void slideOutBottom(final View view) {
        Animation slideOutBottom = AnimationUtils.loadAnimation(activity, R.anim.slide_out_bottom);
        slideOutBottomListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        slideOutBottom.setAnimationListener(slideOutBottomListener);
        view.startAnimation(slideOutBottom);
    }

    /**
     * This is the same pattern as slideInRight, but from the bottom; showSearchPanel uses it for
     * the search panel.
     */
    public void slideInBottom(final View view) {
        Animation slideInBottom = AnimationUtils.loadAnimation(activity, R.anim.slide_in_bottom);
        slideInBottomListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        slideInBottom.setAnimationListener(slideInBottomListener);
        view.startAnimation(slideInBottom);
    }

    /**
     * Returning true consumes the event, so the root and the two panels swallow touches and the
     * views' own click handling does not run for them. On the overlay, hidePanel runs for every
     * motion event, not only the first.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (view.getId()) {
            case R.id.root_view:
            case R.id.pepo_covers_view:
            case R.id.search_web_view:
                return true;
            case R.id.overlay:
                // Hide the album list.
                hidePanel(albumListView);
                return true;
        }
        return false;
    }

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the camera activity out of the back stack. Because the host
     * activity starts it for a result, the result is delivered to the activity, not to this
     * fragment.
     */
    public void openCamera() {
        Intent i = new Intent(activity, CameraActivity.class);
        i.setFlags(i.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.putExtra("source", "start_chat_page");
        i.putExtra("show_video", false);
        i.putExtra("just_camera", true);
        activity.startActivityForResult(i, 214);
    }

    /**
     * The task reads the device images in the background, and its results reach the adapters only
     * in onPostExecute on the main thread.
     */
    private void loadAlbums() {
        new LoadAlbumsTask().execute(new Void[]{null});
    }

    /**
     * The type string chooses between the background request and the web search request, and a
     * type that matches neither makes load() do nothing. The same string is used as the request
     * tag that onDetach and onBackPressed cancel by.
     */
    public class BackgroundLoader {
        String type;

        String query;

        String thumbSize;

        public BackgroundLoader(String type) {
            this.type = type;
        }

        public void setQuery(String query) {
            this.query = query;
        }

        public void load() {
            switch (type) {
                case "unsplash_request":
                    requestBackgrounds();
                    break;
                case "google_search":
                    if(searchHasMore) {
                        searchGoogle();
                    }
                    break;
            }
        }

        /**
         * It sets searchLoading before sending and asks for the page after searchPage, so it
         * requests page 1 right after a reset.
         */
        private void searchGoogle() {
            try {
                searchLoading = true;
                RequestQueue mVolleyQueue = VolleyManager.getRequestQueue();
                JSONObject apiParams = new JSONObject();
                apiParams.put("page", String.valueOf(searchPage + 1));
                apiParams.put("scroll_direction", scrollDirection);
                apiParams.put("q", query);
                ApiJsonRequest request = ApiJsonRequest.create(0, "api/v1/search/google-images", apiParams, null, googleResponseListener(), googleErrorListener());
                request.setTag("google_search");
                mVolleyQueue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.Listener<JSONObject> googleResponseListener() {
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    onGoogleResponse(response);
                }

                // On failure it stores the server message and stops the spinner. On success it
                // applies the results only if meta.q matches the current query ignoring case, so a
                // response to an older query is dropped.
                public void onGoogleResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (!success) {
                            JSONObject errObject = response.getJSONObject("err");
                            errorMessage = errObject.getString("msg");
                            searchLoading = false;
                            setLoading(false);
                        } else {
                            JSONObject responseData = response.getJSONObject("data");
                            String resultType = responseData.getString("result_type");
                            JSONArray results = responseData.getJSONArray(resultType);
                            JSONObject meta = responseData.getJSONObject("meta");
                            String q = meta.getString("q");
                            if(q.equalsIgnoreCase(query)) {
                                // A nonzero has_more keeps paging on, and the server's page number
                                // replaces searchPage, so the next request asks for page + 1.
                                searchHasMore = meta.getInt("has_more") != 0;
                                searchPage = meta.getInt("page");
                                addSearchResults(results);
                                loadNextPage();
                            }
                        }
                    } catch (Exception e) {
                        errorMessage = AppGlobals.application.getResources().getString(R.string.something_went_wrong);
                        e.printStackTrace();
                        searchLoading = false;
                    }
                }

            };
        }

        /**
         * Each result needs both image_url and thumb_url. A malformed item is skipped on its own
         * and the rest are still added.
         */
        private void addSearchResults(JSONArray results) {
            int count = results.length();
            for(int i = 0; i < count; i++) {
                try {
                    JSONObject object = results.getJSONObject(i);
                    String image_url = object.getString("image_url");
                    String thumb_url = object.getString("thumb_url");
                    Image image = new Image(thumb_url, "webImage", image_url);
                    searchImages.add(image);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            setLoading(false);
            // The empty view appears only when this page and the whole list are empty. For
            // example, an empty first page shows it, while an empty later page after earlier
            // results hides it.
            if (count == 0 && searchImages.size() == 0) {
                setSearchErrorVisible(true);
            } else {
                setSearchErrorVisible(false);
            }
            searchAdapter.notifyDataSetChanged();
        }

        /**
         * The first request after a reset has no pagination parameters. Later ones send the oldest
         * timestamp seen so far.
         */
        private void requestBackgrounds() {
            try {
                coversLoading = true;
                RequestQueue mVolleyQueue = VolleyManager.getRequestQueue();
                JSONObject apiParams = new JSONObject();
                if (paginationTimestamp != Double.MAX_VALUE) {
                    apiParams.put("pagination_timestamp", String.valueOf(paginationTimestamp));
                    apiParams.put("scroll_direction", scrollDirection);
                }
                ApiJsonRequest request = ApiJsonRequest.create(0, "api/v1/conversation/get-backgrounds", apiParams, null, backgroundsListener(), backgroundsErrorListener());
                request.setTag("unsplash_request");
                mVolleyQueue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private Response.Listener<JSONObject> backgroundsListener(){
            return new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    onBackgroundsResponse(response);
                }

                public void onBackgroundsResponse(JSONObject response) {
                    try {
                        boolean success = response.getBoolean("success");
                        if (success) {
                            JSONObject responseData = response.getJSONObject("data");
                            String resultType = responseData.getString("result_type");
                            JSONArray results = responseData.getJSONArray(resultType);
                            // The server lists the thumbnail sizes it can serve, and this list
                            // decides whether a density-specific thumbnail is used.
                            JSONArray allowedSizes = responseData.getJSONArray("allowed_sizes");
                            boolean requestNewSize = false;
                            // Builds the size name from the integer part of the screen scale; for
                            // example, displayDensity 2.75 gives "thumbnail_2x". A thumbnail of that
                            // size is used only if the server lists it in allowed_sizes; otherwise
                            // the thumbnail uses the "original" size.
                            thumbSize = "thumbnail_" + (int)AppGlobals.displayDensity +"x";
                            for (int i = 0; i < allowedSizes.length(); i++) {
                                String size = allowedSizes.getString(i);
                                if (size.equalsIgnoreCase(thumbSize)) {
                                    requestNewSize = true;
                                    break;
                                }
                            }
                            addBackgrounds(results, requestNewSize);
                            // coversLoading is cleared after every response or failure.
                            coversLoading = false;
                        } else {
                            JSONObject errObject = response.getJSONObject("err");
                            errorMessage = errObject.getString("msg");
                            coversLoading = false;
                        }
                    } catch (Exception e) {
                        errorMessage = AppGlobals.application.getResources().getString(R.string.something_went_wrong);
                        e.printStackTrace();
                        coversLoading = false;
                    }
                }

            };
        }

        /**
         * Each result's URL template gets the "original" size for the full image, and it gets
         * thumbSize for the thumbnail when the server allows that size. The adapter is told about
         * the change once, after the loop, not once per item.
         */
        private void addBackgrounds(JSONArray results, boolean sized) {
            for (int i = 0; i < results.length(); i++) {
                try {
                    JSONObject result = results.getJSONObject(i);
                    double timestamp = result.getDouble("pagination_timestamp");
                    // It keeps the smallest timestamp across all pages, which requestBackgrounds
                    // sends as the pagination point.
                    if (timestamp < paginationTimestamp) {
                        paginationTimestamp = timestamp;
                    }
                    String image_template_url = result.getString("image_url_template");
                    String originalUrl           = CommonUtils.replaceSizeString(image_template_url, "original");
                    String thumbUrl = sized ? CommonUtils.replaceSizeString(image_template_url, thumbSize): CommonUtils.replaceSizeString(image_template_url, "original");
                    Image image = new Image(thumbUrl, "webImage", originalUrl);
                    coverImages.add(image);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            coversAdapter.notifyDataSetChanged();
        }

        /**
         * It clears the loading flag and the spinner first, so scrolling can retry, and then
         * passes the error to the shared default handler.
         */
        private Response.ErrorListener googleErrorListener() {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    searchLoading = false;
                    setLoading(false);
                    ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
                }
            };
        }

        /**
         * Only coversLoading needs clearing here, because the cover flow does not show the
         * progress spinner.
         */
        private Response.ErrorListener backgroundsErrorListener() {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    coversLoading = false;
                    ApiJsonRequest.getDefaultErrorListener().onErrorResponse(error);
                }
            };
        }

        /**
         * After page 1 arrives with more available, page 2 is requested at once and searchLoading
         * stays true. After any other page it clears searchLoading, so later pages come only from
         * scrolling.
         */
        private void loadNextPage() {
            if(searchPage == 1 && searchHasMore)  {
                searchGoogle();
            } else {
                searchLoading = false;
            }
        }

    }

    /**
     * queryAlbums fills the task's own lists and the fragment's maps on a worker thread.
     * onPostExecute then appends the lists to the adapter-backed collections on the main thread.
     */
    public class LoadAlbumsTask extends AsyncTask<Void, Void, String>{

        private final ArrayList<Album> loadedAlbums = new ArrayList<>();

        private final ArrayList<Image> loadedImages = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(Void... voids) {
            return queryAlbums(voids);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            onProgress(values);
        }

        @Override
        protected void onPostExecute(String result) {
            onAlbumsLoaded(result);
        }

        @Override
        protected void onCancelled() {

        }

        /**
         * It returns "success" when the query finishes, or null when any exception is thrown, and
         * it prints the stack trace of that exception.
         */
        protected String queryAlbums(Void... voids) {
            String result = null;
            try {
                Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                String [] columns = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA};
                ContentResolver cr = getActivity().getContentResolver();
                // The sort puts the most recently modified image first, so the first readable row
                // supplies the cover of the all-images album.
                cursor = cr.query(images, columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
                int count = cursor.getCount();
                int rowCount = 0;
                for(int i = 0; i < count; i++) {
                    cursor.moveToPosition(i);
                    int album_column = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    int displayNameColumn = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    // Rows with a null bucket id or display name are skipped.
                    if (cursor.getString(album_column) == null || cursor.getString(displayNameColumn) == null) {
                        continue;
                    }
                    String albumId = cursor.getString(album_column).trim();
                    int dateColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    // DATE_TAKEN is read as text and parsed as a long. A missing value is read as 0.
                    String dateString = cursor.getString(dateColumn);
                    long date = dateString == null ? 0 : Long.parseLong(dateString.trim());
                    String albumTitle = cursor.getString(displayNameColumn).trim();
                    int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    String imageUrl = cursor.getString(dataColumn);
                    Image image = new Image(imageUrl, "local");
                    // rowCount counts the rows read, so 0 means this is the first row. The
                    // all-images album "0" is therefore created only once, only when at least one
                    // row exists, and takes the newest image as its cover.
                    if(rowCount == 0) {
                        allAlbum = new Album("0", "All Images", 0, imageUrl, 0, "image");
                        albumImageCounts.put("0", 0);
                        loadedAlbums.add(allAlbum);
                        albumImages.put("0", allImages);
                    }
                    // The first image of a bucket creates its Album with count 1, this image as
                    // its cover and its date taken. Its list starts with the action tiles, and
                    // later images from the same bucket are appended to that list while its count
                    // goes up.
                    if(albumImages.get(albumId) == null) {
                        Album album = new Album(albumId, albumTitle, 1, imageUrl, date, "image");
                        ArrayList<Image> bucketImages = new ArrayList<>();
                        addDefaultImages(bucketImages);
                        bucketImages.add(image);
                        loadedImages.add(image);
                        loadedAlbums.add(album);
                        albumImages.put(albumId, bucketImages);
                        albumImageCounts.put(albumId, 1);
                    } else {
                        ArrayList<Image> bucketImages = albumImages.get(albumId);
                        bucketImages.add(image);
                        int imageCount = albumImageCounts.get(albumId);
                        albumImageCounts.put(albumId, ++imageCount);
                        loadedImages.add(image);
                    }
                    rowCount++;
                }
                cursor.close();
                // Each album's count is copied from the map, so a bucket with three images reports
                // 3. Album "0" first gets 0 here, and the block below replaces that.
                for (Album album : loadedAlbums) {
                    String key = album.getId();
                    album.setCount(albumImageCounts.get(key));
                }
                // rowCount counts only the rows that were not skipped, so 125 rows with 5 lacking
                // a bucket give the all-images album a count of 120.
                if(rowCount > 0) {
                    allAlbum.setCount(rowCount);
                    albumImages.put("0", allImages);
                }
                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * It refreshes the image grid when progress is published.
         */
        protected void onProgress(Void... voids) {
            imageAdapter.notifyDataSetChanged();
        }

        /**
         * allImages already holds the three tiles, so the device images land after them. Both
         * adapters are then told that their data changed.
         */
        protected void onAlbumsLoaded(String result) {
            albums.addAll(loadedAlbums);
            allImages.addAll(loadedImages);
            imageAdapter.notifyDataSetChanged();
            albumAdapter.notifyDataSetChanged();
        }

    }

    /**
     * It is a field initializer, so it exists before onActivityCreated registers it. It shows the
     * close button only while the search field has at least one character.
     */
    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence text, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.toString().length() >= 1) {
                searchCloseButton.setVisibility(View.VISIBLE);
            } else {
                searchCloseButton.setVisibility(View.GONE);
            }
        }
    };
}
