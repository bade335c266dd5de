/*
 * Lets the user pick a place and hands it to the host through LocationFragmentListener. The source
 * string picks the mode: "visual_feed", "edit_profile" and "interests_selection" show a
 * current-location block with popular cities and city search, while any other source shows a
 * toolbar nearby icon with place search near the user. Once the enter animation ends and the
 * device is online, UserLocation is asked for a fix and answers through locationFetched or
 * askLocationPermissions. Search, nearby and popular-city requests share the requestInFlight flag
 * and all end in handleSearchResponse, which refills the adapter. The host must be an
 * AppCompatActivity that implements the listener.
 */
package com.talronix.pepoandroid.fragments;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.talronix.pepoandroid.customview.CustomListView;
import com.talronix.pepoandroid.customview.emptystate.NoResultsView;
import com.talronix.pepoandroid.helpers.AnalyticsTracker;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.VolleyManager;
import com.talronix.pepoandroid.helpers.adapters.PlacesAdapter;
import com.talronix.pepoandroid.helpers.sqlite.models.UserLocation;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.pepoandroid.helpers.utils.DialogHelper;
import com.talronix.pepoandroid.pojos.Place;
import com.talronix.pepoandroid.pojos.network.ApiJsonRequest;
import com.talronix.pepoandroid.volley.RequestQueue;
import com.talronix.pepoandroid.volley.Response;
import com.talronix.production.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and touch handler, as the PlacesAdapter listener, and as the UserLocation
 * callback that receives fixes and permission requests.
 */
public class LocationFragment extends TrackedBaseFragment implements View.OnClickListener, View.OnTouchListener, PlacesAdapter.PlacesListener, UserLocation.userLocationRequestListener {

    public interface LocationFragmentListener {
        void onLocationPicked(Place place);

        void onPickerClosed();
    }

    /**
     * Set in onAttach and cleared in onDetach and onDestroy; dismissListener, closeScreen and
     * selectCurrentLocation check it for null, but selectLocation does not.
     */
    private LocationFragmentListener listener;

    private View rootView;
    private ImageView nearbyButton;

    private CustomListView placesList;

    private ArrayList<Place> locations = new ArrayList<>();
    /**
     * The adapter wraps the locations list; handleSearchResponse clears it and adds places through
     * the adapter rather than through the list.
     */
    private PlacesAdapter placesAdapter = new PlacesAdapter(locations, this);

    private Resources resources;
    private ImageView searchCloseButton;

    private TextView popularPlacesLabel;
    private RelativeLayout searchAndResultsView;
    private NoResultsView errorView;
    private EditText searchInput;
    private UserLocation userLocation;
    private LocationFragment self;
    /**
     * Set when a debounced search fires while another request is outstanding; handleSearchResponse
     * then reruns the search with whatever text the field holds at that point.
     */
    private boolean pendingSearch;
    /**
     * searchPlaces, fetchNearbyPlaces and fetchPopularCities share this flag, and only
     * handleSearchResponse clears it, so at most one of those requests is outstanding.
     */
    private boolean requestInFlight = false;
    /**
     * Set only before the first fetch in onAnimationEnd and consumed by locationFetched, so in the
     * default mode the nearby list loads for the first fix only; a nearby_button tap sets it false
     * so a refresh does not reload the list.
     */
    private boolean fetchingCurrentLocation = false;
    /**
     * Both stay 0.0 until the first fix; searchPlaces and the toolbar nearby tap skip coordinates
     * when either one is 0.0.
     */
    private double latitude;
    private double longitude;
    /**
     * Never null, because newInstanceForSource keeps the empty default on a null argument; an
     * empty or unknown value selects the default nearby-places mode.
     */
    private String source = "";
    /**
     * Gates askLocationPermissions; a nearby_button tap sets it back to true, so a manual refresh
     * can prompt again.
     */
    private boolean permissionRequestAllowed = true;
    /**
     * Copied onto every picked place through setMessageId, so the host gets the id it passed in,
     * or 0 from the other factories.
     */
    private long locationId = 0;

    /**
     * Filled either by a raw fix or by the resolved city; selectCurrentLocation does nothing while
     * it is null or empty.
     */
    private Place currentLocation;
    private Toolbar toolbar;
    private ImageView backButton;
    private ImageView nearbyIcon;

    private FrameLayout currentLocationBlock;

    private TextView currentLocationText;
    /**
     * Set by resolveCity and cleared only on a nearby_button tap, so at most one city lookup is
     * sent per location refresh, separate from requestInFlight.
     */
    private boolean cityRequestInFlight = false;
    /**
     * True only for the "interests_selection" source; it turns on the content-view and
     * add-location analytics.
     */
    private boolean selectCityMode = false;

    public LocationFragment() {
        // The factories below write fields directly, not into this bundle, so the bundle stays
        // empty.
        setArguments(new Bundle());
        setTrackOnResume(false);
    }

    public static LocationFragment newInstance() {
        return new LocationFragment();
    }

    public static LocationFragment newInstanceForLocation(long locationId) {
        LocationFragment fragment = new LocationFragment();
        fragment.locationId = locationId;
        return fragment;
    }

    /**
     * A null source keeps the empty default, which selects the default mode.
     */
    public static LocationFragment newInstanceForSource(String _source, boolean _permissionRequestAllowed) {
        LocationFragment fragment = new LocationFragment();
        if (_source != null) {
            fragment.source = _source;
        }
        fragment.permissionRequestAllowed = _permissionRequestAllowed;
        return fragment;
    }

    /**
     * Passed to the offline dialog, so dismissing that dialog hides the keyboard and closes the
     * picker.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            if (listener != null) {
                hideKeyboard();
                listener.onPickerClosed();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_location, container, false);

        toolbar = (Toolbar) (rootView.findViewById(R.id.app_bar));

        View rootViewLayout = rootView.findViewById(R.id.root_view);
        // onTouch returns true for root_view, so touches that reach the root are consumed there
        // and go no further.
        rootViewLayout.setOnTouchListener(this);

        placesList = (CustomListView) rootView.findViewById(R.id.places_list);
        placesList.setOnDetectScrollListener(new CustomListView.OnDetectScrollListener() {
            @Override
            public void onScrollUp() {
                Log.d(getClass().getName(), "Up Scrolling");
            }

            @Override
            public void onScrollDown() {
                Log.d(getClass().getName(), "Down Scrolling");
            }
        });


        popularPlacesLabel = (TextView) rootView.findViewById(R.id.popular_places);

        currentLocationBlock = (FrameLayout) (rootView.findViewById(R.id.current_location_block));
        currentLocationText = (TextView) rootView.findViewById(R.id.current_location_text);
        nearbyButton = (ImageView) (rootView.findViewById(R.id.nearby_button));

        searchAndResultsView = (RelativeLayout) rootView.findViewById(R.id.search_and_results_view);
        searchInput = (EditText) (rootView.findViewById(R.id.search));
        searchCloseButton = (ImageView) rootView.findViewById(R.id.search_close);
        searchCloseButton.setOnClickListener(this);

        searchInput.addTextChangedListener(searchWatcher);

        placesList.setOnTouchListener(this);

        return rootView;
    }

    /**
     * The parent checks make repeated calls harmless, so showing twice adds errorView once; before
     * onActivityCreated creates errorView, both branches do nothing.
     */
    public void setErrorViewVisible(boolean shouldShow) {
        if (shouldShow) {
            if (errorView != null) {
                if (errorView.getParent() == null) {
                    searchAndResultsView.addView(errorView);
                }
            }
        } else {
            if (errorView != null) {
                if (errorView.getParent() != null) {
                    searchAndResultsView.removeView(errorView);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        resources = getActivity().getResources();
        self = this;
        errorView = new NoResultsView(getActivity(), searchAndResultsView);
        errorView.setErrorText("We couldn\u2019t find any location.");

        // Only the title, the label visibility, the search hint and select-city mode differ
        // between the sources; any other source turns on content-view tracking instead.
        if (source.equalsIgnoreCase("visual_feed")) {
            ToolbarHelper.setAppBarTitle(getActivity(), toolbar, "Nearby");
            popularPlacesLabel.setVisibility(View.VISIBLE);
            searchInput.setHint("Change Location");
        } else if (source.equalsIgnoreCase("edit_profile")) {
            ToolbarHelper.setAppBarTitle(getActivity(), toolbar, "Select City");
            popularPlacesLabel.setVisibility(View.VISIBLE);
        } else if (source.equalsIgnoreCase("interests_selection")) {
            ToolbarHelper.setAppBarTitle(getActivity(), toolbar, "Select City");
            popularPlacesLabel.setVisibility(View.VISIBLE);
            selectCityMode = true;
        } else {
            setContentViewTracked(true);
            ToolbarHelper.setAppBarTitle(getActivity(), toolbar, "Locations");
        }

        backButton = new ImageView(getActivity());
        backButton.setId(R.id.app_bar_back);
        backButton.setBackgroundResource(android.R.color.transparent);
        // The button is made square, using AppGlobals.screenHeight for both width and height; the
        // nearby icon below is sized the same way.
        backButton.setLayoutParams(new ViewGroup.LayoutParams(AppGlobals.screenHeight, AppGlobals.screenHeight));
        backButton.setImageDrawable(resources.getDrawable(R.drawable.close_blue_big));
        backButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backButton.setOnClickListener(this);

        ToolbarHelper.addBackButtonView(getActivity(), toolbar, backButton);

        // The three picker sources get the in-layout current-location block and nearby button;
        // every other source gets a toolbar nearby icon with id app_bar_near_by, which onClick
        // routes to fetchNearbyPlaces.
        if (source.equalsIgnoreCase("visual_feed") || source.equalsIgnoreCase("interests_selection") || source.equalsIgnoreCase("edit_profile")) {
            currentLocationBlock.setVisibility(View.VISIBLE);
            currentLocationBlock.setOnClickListener(this);
            nearbyButton.setOnClickListener(this);
            ToolbarHelper.expandTouchArea(nearbyButton, 25);
        } else {
            nearbyIcon = new ImageView(getActivity());
            nearbyIcon.setId(R.id.app_bar_near_by);
            nearbyIcon.setBackgroundResource(android.R.color.transparent);
            nearbyIcon.setLayoutParams(new ViewGroup.LayoutParams(AppGlobals.screenHeight, AppGlobals.screenHeight));
            nearbyIcon.setImageDrawable(resources.getDrawable(R.drawable.nearby_location_big_blue));
            nearbyIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            nearbyIcon.setOnClickListener(this);

            ToolbarHelper.addEndView(getActivity(), toolbar, nearbyIcon);
        }

        // Created here, but no fix is requested until the enter animation ends.
        userLocation = new UserLocation(this);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation parentAnimation = super.onCreateAnimation(transit, enter, nextAnim);
        // Falls back to loading the transition resource itself when the superclass gives no
        // animation but a resource id was passed.
        if (parentAnimation == null && nextAnim != 0) {
            parentAnimation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        }

        // Without an animation no end listener is set, so this method does not start the location
        // fetch or the popular-cities load.
        if (parentAnimation != null) {
            parentAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The location fetch and popular cities start only after the enter animation
                    // ends, and only when AppGlobals.isOnline is true. Otherwise an offline
                    // dialog is shown, and dismissing it closes the picker.
                    if (!AppGlobals.isOnline) {
                        DialogHelper.showOkayDialog(getActivity(),
                                getActivity().getResources().getString(R.string.offline),
                                "Locations cannot be added while you are offline. Please try once online.",
                                getActivity().getResources().getString(R.string.ok), dismissListener);
                    } else {
                        fetchingCurrentLocation = true;
                        userLocation.fetchCurrentLocation();
                        if (source.equalsIgnoreCase("visual_feed") || source.equalsIgnoreCase("interests_selection") || source.equalsIgnoreCase("edit_profile")) {
                            fetchPopularCities();
                        }
                    }
                }
            });
        }

        return parentAnimation;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LocationFragmentListener) {
            // Throws when the host does not implement LocationFragmentListener.
            listener = (LocationFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnGetLocationFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        listener = null;
        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter and item listener are attached on every resume; the list is created in
        // onCreateView.
        placesList.setAdapter(placesAdapter);
        placesList.setOnItemClickListener(itemClickListener);
        if (selectCityMode) {
            updateTrackingRefManager();
            trackContentViewOnce();
        }
    }

    /**
     * An empty query or an outstanding request makes this return without sending; the debounce
     * runnable sets pendingSearch in the second case so the query is retried later. The three
     * picker sources search cities and every other source searches places, and the reply goes
     * through popularCitiesCallback to handleSearchResponse.
     */
    private void searchPlaces(String query) {
        try {
            if (!TextUtils.isEmpty(query) && !requestInFlight) {
                requestInFlight = true;

                RequestQueue queue = VolleyManager.getRequestQueue();
                final ApiJsonRequest request;

                JSONObject object = new JSONObject();
                object.put("q", query);
                String endPoint = "api/v1/search/google-places-autocomplete";
                if (source.equalsIgnoreCase("visual_feed") || source.equalsIgnoreCase("edit_profile") || source.equalsIgnoreCase("interests_selection")) {
                    endPoint = "api/v1/search/google-cities";
                }

                // Coordinates are sent only when both are non-zero; for example, latitude 12.9
                // with longitude 0.0 sends the query alone.
                if (latitude != 0.0 && longitude != 0.0) {
                    object.put("latitude", latitude);
                    object.put("longitude", longitude);
                }
                request = ApiJsonRequest.create(0, endPoint, object, null, popularCitiesCallback(), null);
                request.setTag("nearby places");
                queue.add(request);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the stored coordinates unconditionally; the callers check that a fix exists first.
     */
    private void fetchNearbyPlaces() {
        if (!requestInFlight) {
            requestInFlight = true;
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                final ApiJsonRequest request;
                JSONObject object = new JSONObject();
                object.put("latitude", latitude);
                object.put("longitude", longitude);
                request = ApiJsonRequest.create(0, "api/v1/search/google-nearby-places-search", object, null, popularCitiesCallback(), null);
                request.setTag("nearby places");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This checks and sets requestInFlight like the other lookups, and its response clears it in
     * handleSearchResponse.
     */
    private void fetchPopularCities() {
        if (!requestInFlight) {
            requestInFlight = true;
            try {
                RequestQueue queue = VolleyManager.getRequestQueue();
                final ApiJsonRequest request;
                JSONObject object = new JSONObject();
                request = ApiJsonRequest.create(0, "api/v1/search/popular-cities", object, null, popularCitiesCallback(), null);
                request.setTag("popular cities");
                queue.add(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by search, nearby and popular-city requests despite its name; every reply goes to
     * handleSearchResponse.
     */
    private Response.Listener<JSONObject> popularCitiesCallback() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    handleSearchResponse(object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Looks up the city for a fix, using the place's second display text and its coordinates with
     * strict_bound set to 1. It uses its own flag, so it can run alongside a popular-cities
     * request.
     */
    private void resolveCity(Place place) {
        try {
            if (!cityRequestInFlight) {
                cityRequestInFlight = true;

                RequestQueue queue = VolleyManager.getRequestQueue();
                final ApiJsonRequest request;

                JSONObject object = new JSONObject();
                object.put("q", place.getDisplayText2());
                String endPoint = "api/v1/search/google-cities";
                object.put("latitude", place.getLatitude());
                object.put("longitude", place.getLongitude());
                object.put("strict_bound", 1);

                request = ApiJsonRequest.create(0, endPoint, object, null, resolveCityCallback(), null);
                request.setTag("nearby places");
                queue.add(request);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * data.result_type names the key in data that holds the result array. Only the first entry is
     * used, with its formatted address as a fallback name; an empty array or a false success shows
     * "Location turned Off".
     */
    private Response.Listener<JSONObject> resolveCityCallback() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {
                try {
                    if (object.getBoolean("success")) {
                        JSONObject data = object.getJSONObject("data");
                        String type = data.getString("result_type");
                        JSONArray locationsArray = data.getJSONArray(type);
                        if (locationsArray.length() > 0) {
                            JSONObject jsonPlace = locationsArray.getJSONObject(0);
                            currentLocation = new Place(jsonPlace);
                            String name = currentLocation.getDisplayText2();
                            if (TextUtils.isEmpty(name)) {
                                name = currentLocation.getFormattedAddress();
                            }
                            currentLocationText.setText(name);
                        } else {
                            currentLocationText.setText("Location turned Off");
                        }
                    } else {
                        currentLocationText.setText("Location turned Off");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns true only when the search field had focus; focus moves to the popular-places label
     * so the field stops holding it.
     */
    public boolean clearSearchFocus() {
        boolean isClearSearchFocus = false;
        if (searchInput.hasFocus()) {
            CommonUtils.hideKeyboardForView(getActivity(), searchInput);
            searchInput.clearFocus();
            popularPlacesLabel.requestFocus();
            isClearSearchFocus = true;
        }
        return isClearSearchFocus;
    }

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {

            // Each keystroke posts its own runnable with the text at that moment. For example,
            // typing "a" and then "ab" within 500 ms makes the first runnable see "ab", which
            // differs from "a", so only the second one searches.
            if (s.length() > 0) {
                searchCloseButton.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                final String query = searchInput.getText().toString();
                // search only once the text has stayed unchanged for the delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (query.equalsIgnoreCase(searchInput.getText().toString())) {
                            popularPlacesLabel.setVisibility(View.GONE);
                            // A search that fires during another request is not dropped; it is
                            // flagged and replayed from handleSearchResponse.
                            if (requestInFlight) {
                                pendingSearch = true;
                            } else {
                                searchPlaces(query);
                            }
                        }
                    }
                }, 500);
            } else {
                searchCloseButton.setVisibility(View.GONE);
                // Clearing the text reloads popular cities only for "visual_feed" and
                // "interests_selection"; other sources keep whatever results are already shown.
                if (!requestInFlight) {
                    if (source.equalsIgnoreCase("visual_feed") || source.equalsIgnoreCase("interests_selection")) {
                        popularPlacesLabel.setVisibility(View.VISIBLE);
                        fetchPopularCities();
                    }
                }
            }
        }
    };

    /**
     * Both branches clear requestInFlight and then replay any pending search with the current
     * field text. A failed reply leaves the old rows and adds the error view, while a successful
     * one clears the adapter first, so zero results shows an empty list with the error view.
     */
    private void handleSearchResponse(JSONObject object) {
        try {
            if (!object.getBoolean("success")) {
                setErrorViewVisible(true);

                requestInFlight = false;
                if (pendingSearch) {
                    pendingSearch = false;
                    searchPlaces(searchInput.getText().toString());
                }
            } else {
                JSONObject data = object.getJSONObject("data");
                String type = data.getString("result_type");
                JSONArray locationsArray = data.getJSONArray(type);

                // replace existing results with these
                placesAdapter.clear();
                if (locationsArray.length() > 0) {
                    setErrorViewVisible(false);

                    // add the results
                    for (int i = 0; i < locationsArray.length(); i++) {
                        JSONObject jsonPlace = locationsArray.getJSONObject(i);
                        Place place = new Place(jsonPlace);
                        placesAdapter.addPlace(place);
                    }

                    placesAdapter.notifyDataSetChanged();
                } else {
                    setErrorViewVisible(true);
                }

                requestInFlight = false;
                if (pendingSearch) {
                    pendingSearch = false;
                    searchPlaces(searchInput.getText().toString());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.app_bar_back:
                closeScreen(v);
                break;
            case R.id.app_bar_near_by:
                // Clearing the text runs afterTextChanged; in the default mode that empty branch
                // starts no request, which leaves requestInFlight free for the nearby lookup
                // below.
                searchInput.setText("");
                if (latitude != 0.0 && longitude != 0.0) {
                    fetchNearbyPlaces();
                }
                break;
            case R.id.search_close:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                searchInput.setText("");
                break;
            case R.id.current_location_block:
                selectCurrentLocation(v);
                break;
            case R.id.nearby_button:
                // Resetting cityRequestInFlight lets the new fix resolve a city again, and
                // clearing fetchingCurrentLocation stops the fix from reloading the nearby list.
                currentLocationText.setText(R.string.detecting_location);
                fetchingCurrentLocation = false;
                cityRequestInFlight = false;
                if (userLocation != null) {
                    userLocation.fetchCurrentLocation();
                }
                permissionRequestAllowed = true;
                break;
            default:
                break;
        }
    }

    /**
     * Acts only once a fix or a resolved city is held; the stored selected location is deleted
     * before the current one goes to the host.
     */
    protected void selectCurrentLocation(View v) {
        if (currentLocation != null && !currentLocation.isEmpty()) {
            if (selectCityMode) {
                trackAddLocation(true);
            }
            CommonUtils.hideKeyboardForView(getActivity(), searchInput);
            UserLocation.deleteSelectedLocation();
            currentLocation.setMessageId(locationId);
            if (listener != null) {
                listener.onLocationPicked(currentLocation);
            }
        }
    }

    /**
     * The close analytics event is sent only in select-city mode, before the host is told to
     * close.
     */
    protected void closeScreen(View v) {
        CommonUtils.hideKeyboardForView(getActivity(), v);
        if (selectCityMode) {
            JSONObject params = buildTrackingParams();
            try {
                params.put("action", "close");
            } catch (Exception e) {
                e.printStackTrace();
            }
            AnalyticsTracker.trackEvent("pepo_fe_event", params);
        }
        if (listener != null) {
            hideKeyboard();
            listener.onPickerClosed();
        }
    }

    /**
     * The boolean is sent as 1 or 0 under is_current_location.
     */
    protected void trackAddLocation(boolean is_current_location) {
        JSONObject params = buildTrackingParams();
        int val = is_current_location ? 1 : 0;
        try {
            params.put("action", "add_location");
            params.put("is_current_location", val);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsTracker.trackEvent("pepo_fe_event", params);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Place place = placesAdapter.getPlace(position);
            if (selectCityMode) {
                trackAddLocation(false);
            }
            selectLocation(place);
        }
    };

    /**
     * Touches on the list hide the keyboard but return false, so scrolling and item clicks still
     * reach the list.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (view.getId()) {
            case R.id.root_view:
                return true;
            case R.id.places_list:
                CommonUtils.hideKeyboardForView(getActivity(), searchInput);
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Listeners and references are released here, but searchInput and rootView are used without
     * null checks, so this relies on onCreateView having run.
     */
    @Override
    public void onDestroy() {
        if (currentLocationBlock != null) {
            currentLocationBlock.setOnClickListener(null);
        }
        if (nearbyIcon != null) {
            nearbyIcon.setOnClickListener(null);
        }
         if (nearbyButton != null) {
            nearbyButton.setOnClickListener(null);
        }
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        if (placesList != null) {
            placesList.setOnDetectScrollListener(null);
            placesList.setOnTouchListener(null);
            placesList.setOnItemClickListener(null);
            itemClickListener = null;
            placesList = null;
        }
        if (searchCloseButton != null) {
            searchCloseButton.setOnClickListener(null);
        }

        if (placesAdapter != null) {
            placesAdapter.setListener(null);
        }
        if (userLocation != null) {
            userLocation.setmListener(null);
        }
        placesAdapter = null;
        locations = null;

        searchInput.removeTextChangedListener(searchWatcher);
        searchWatcher = null;
        listener = null;
        dismissListener = null;
        rootView.setOnTouchListener(null);
        super.onDestroy();
    }

    /**
     * Only "visual_feed" saves the pick under "selected_location" and renames the place to that
     * key; the listener is used without a null check, so the fragment must still be attached.
     */
    public void selectLocation(Place place) {
        CommonUtils.hideKeyboardForView(getActivity(), searchInput);
        if( (source.equalsIgnoreCase("visual_feed")) && (userLocation != null)) {
            userLocation.saveLocation("selected_location", place);
            place.setName("selected_location");
        }
        place.setMessageId(locationId);
        listener.onLocationPicked(place);
    }

    /**
     * The coordinates are stored in every mode. The city sources resolve a city name, the others
     * show the fix's display text, and only the default mode loads nearby places for the first
     * fix.
     */
    @Override
    public void locationFetched(Place place) {

        latitude = place.getLatitude();
        longitude = place.getLongitude();


        if (source.equalsIgnoreCase("interests_selection") || source.equalsIgnoreCase("edit_profile")) {
            resolveCity(place);
        } else  {
            currentLocation = place;
            currentLocationText.setText(currentLocation.getDisplayText2());
            if (fetchingCurrentLocation) {
                fetchingCurrentLocation = false;
                if (!source.equalsIgnoreCase("visual_feed") && !source.equalsIgnoreCase("interests_selection") && !source.equalsIgnoreCase("edit_profile")) {
                    fetchNearbyPlaces();
                }
            }
        }
    }

    @Override
    public void askLocationPermissions(int opCode, Status status) {
        currentLocationText.setText("Location turned Off");
        if (permissionRequestAllowed) {
            if (opCode == 117) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 117);
            } else if (opCode == 215) {
                try {
                    status.startResolutionForResult(getActivity(), 215);
                } catch (IntentSender.SendIntentException e) {
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 117:
                // Two permissions are requested under 117, so the reply needs more than one result
                // and a granted first entry before the fix is retried.
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userLocation != null) {
                        userLocation.fetchCurrentLocation();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void hideKeyboard() {
        CommonUtils.hideKeyboardForView(getActivity(), searchInput);
    }
}
