/*
 * Finds the device's current location through the Google Play Services fused location API,
 * reverse-geocodes it into a Place, and caches Places in the user_locations SQLite table keyed by
 * location type. fetchCurrentLocation checks Play Services, replaces any existing client, runs a
 * location-settings check and connects. Either onConnected or a successful settings check leads to
 * getLocation, which checks runtime permissions and requests updates. The first fix that geocodes
 * into a non-empty Place tears the client down and is passed to the listener. Saved rows carry an
 * expiry timestamp, and getSavedLocation returns data only while that timestamp is still in the
 * future.
 */
package com.talronix.pepoandroid.helpers.sqlite.models;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.pojos.Place;
import android.os.AsyncTask;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own connection callback, connection-failure listener and location listener, so the
 * same instance must be registered with the client and removed again in
 * unregisterLocationCallbacks.
 */
@SuppressWarnings("ConstantConditions")
public class UserLocation implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener {
	
	/**
	 * Set in fetchCurrentLocation and cleared in unregisterLocationCallbacks, so it is only usable
	 * while a client exists.
	 */
	private FusedLocationProviderApi mFusedLocationApi;
	/**
	 * Holds the most recent fix, either from getLastLocation or from an update.
	 */
	private Location mLastLocation;
	/**
	 * Built in locationChecker and reused by getLocation, so locationChecker has to run before
	 * updates are requested.
	 */
	private LocationRequest locationRequest;
	
	private GoogleApiClient mGoogleApiClient;
	private userLocationRequestListener mListener;
	/**
	 * When true, a permission or settings prompt disconnects the client before the listener is
	 * asked, so a fresh fetchCurrentLocation is needed afterwards.
	 */
	private boolean stopLocationUpdates = false;
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Has no listener, so it suits only calls such as saveLocation that never notify one.
	 */
	public UserLocation() {
		
	}
	
	public UserLocation(userLocationRequestListener listener) {
		this.mListener = listener;
		
		
	}
	
	public UserLocation(userLocationRequestListener listener, boolean stopLocationUpdates) {
		this.mListener = listener;
		this.stopLocationUpdates = stopLocationUpdates;
		
	}
	
	public void setmListener(userLocationRequestListener mListener) {
		this.mListener = mListener;
	}
	
	// implemented methods of Google Api Client Connection CallBack Listener
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d("Location Fragment",
				"Connection failed: ConnectionResult.getErrorCode() = "
						+ result.getErrorCode());
	}
	
	/**
	 * Connecting is one of two routes into getLocation; the other is a successful settings check.
	 */
	@Override
	public void onConnected(Bundle b) {
		getLocation();
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
		// Tries to reconnect on the same client, so the registered callbacks stay in place.
		mGoogleApiClient.connect();
	}
	
	@Override
	public void onLocationChanged(Location location) {
		try {
			mLastLocation = location;
			
			// Reverse-geocodes the update and caches it as current_location; updates keep arriving
			// until a fix produces a non-empty Place.
			if (AppGlobals.application.getApplicationContext() != null) {
				Place p = saveCurrentLocation(mLastLocation.getLatitude(),
						mLastLocation.getLongitude(),
						AppGlobals.application.getApplicationContext());
				
				if (p != null && !p.isEmpty()) {
					unregisterLocationCallbacks();
					
					if (mListener != null) {
						mListener.locationFetched(p);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Location updates are removed before disconnecting, because removal needs the client. The
	 * fields are then nulled, so a later getLocation finds no client and does nothing until
	 * fetchCurrentLocation builds a new one.
	 */
	private void unregisterLocationCallbacks() {
		mFusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
		mGoogleApiClient.unregisterConnectionCallbacks(this);
		mGoogleApiClient.unregisterConnectionFailedListener(this);
		mGoogleApiClient.disconnect();
		
		// destroying reference
		mGoogleApiClient = null;
		mFusedLocationApi = null;
	}
	
	/**
	 * Runs the upsert on AppGlobals.taskExecutor, off the calling thread, so the row may not be
	 * written yet when this returns.
	 */
	public void saveLocation(String type, Place location) {
		new AddUserLocationData(type, location)
				.executeOnExecutor(AppGlobals.taskExecutor, new String[0]);
	}
	
	/**
	 * Reads only the first row for the type and fills the Place only if its expiry is later than
	 * now. Otherwise the Place comes back as newly constructed. For example, a row saved at
	 * 1,000,000 ms with expiry 1,300,000 is returned at 1,299,999 but not at 1,300,000.
	 */
	public static Place getSavedLocation(String location_type) {
		Place p = new Place();
		SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
		Cursor c = db.query(UserLocationTable.TABLE_NAME, null,
				UserLocationTable.COLUMN_LOCATION_TYPE + " = ?",
				new String[]{location_type}, null, null, null);
		
		long time = new Date().getTime();
		if (c != null && c.moveToFirst() && c
				.getLong(c.getColumnIndex(UserLocationTable.COLUMN_EXPIRY_TIMESTAMP)) > time) {
			p.setLatitude(c.getDouble(
					c.getColumnIndex(UserLocationTable.COLUMN_LATITUDE)));
			p.setLongitude(c.getDouble(
					c.getColumnIndex(UserLocationTable.COLUMN_LONGITUDE)));
			p.setCity(c.getString(
					c.getColumnIndex(UserLocationTable.COLUMN_CITY)));
			p.setCountry(c.getString(
					c.getColumnIndex(UserLocationTable.COLUMN_COUNTRY)));
			p.setDisplayText2(c.getString(
					c.getColumnIndex(UserLocationTable.COLUMN_DISPLAY_TEXT)));
			p.setVicinity(c.getString(
					c.getColumnIndex(UserLocationTable.COLUMN_VICINITY)));
			p.setGooglePlaceId(c.getString(
					c.getColumnIndex(UserLocationTable.COLUMN_PLACE_ID)));
			// The stored type becomes the Place's name, matching the name saveCurrentLocation
			// gives a fresh fix.
			p.setName(location_type);
			p.setLoaded();
		}
		
		c.close();
		return p;
	}
	
	/**
	 * Removes every row of type selected_location, regardless of expiry.
	 */
	public static void deleteSelectedLocation() {
		SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
		db.delete(UserLocationTable.TABLE_NAME,
				UserLocationTable.COLUMN_LOCATION_TYPE + " = ?",
				new String[]{"selected_location"});
	}
	
	/**
	 * Uses only the first Geocoder result. If there is no address or the lookup throws, the new
	 * Place is returned unfilled and nothing is saved.
	 */
	public static Place saveCurrentLocation(final double lat, final double lng,
											final Context mContext) {
		Place p = new Place();
		try {
			Geocoder geocoder = new Geocoder(mContext);
			List<Address> addresses = geocoder
					.getFromLocation(lat, lng, 1);
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				
				p.setCity(address.getLocality());
				p.setCountry(address.getCountryName());
				p.setLatitude(lat);
				p.setLongitude(lng);
				p.setLoaded();
				p.setName("current_location");
				// Display text is "City, Country" when a locality exists, for example "Paris,
				// France", and otherwise just the country name.
				p.setDisplayText2(p.getCity() != null ? String.format(Locale.US, "%s, %s", p.getCity(),
						p.getCountry()) : p.getCountry());
				
				// A throwaway instance is created only to reach the non-static saveLocation and
				// its AsyncTask.
				new UserLocation().saveLocation("current_location", p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return p;
	}
	
	private boolean checkPlayServices() {
		try {
			int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
					AppGlobals.application.getApplicationContext());
			// Any result other than SUCCESS returns false, so fetchCurrentLocation builds no
			// client. The user sees either a resolution dialog, if an activity is in front, or a
			// toast.
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
					if (AppGlobals.application.getCurrentActivity() != null) {
						GoogleApiAvailability.getInstance().getErrorDialog(AppGlobals.application.getCurrentActivity(),
								resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
								.show();
					}
				} else {
					Toast.makeText(AppGlobals.application,
							"This device doesn't support Play services, App will not work normally.",
							Toast.LENGTH_LONG).show();
				}
				return false;
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Builds the client without connecting it; fetchCurrentLocation connects it afterwards.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(
				AppGlobals.application.getApplicationContext()).addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}
	
	/**
	 * Any earlier client is torn down first, so repeated calls do not leave several clients
	 * delivering updates to this listener. The settings check is queued on the new client before
	 * connect() is called.
	 */
	public void fetchCurrentLocation() {
		if (checkPlayServices()) {
			if (mGoogleApiClient != null) {
				if (mGoogleApiClient.isConnected()) {
					unregisterLocationCallbacks();
				} else {
					mGoogleApiClient.disconnect();
				}
			}
			buildGoogleApiClient();
			
			locationChecker();
			
			mFusedLocationApi = LocationServices.FusedLocationApi;
			
			if (mGoogleApiClient != null) {
				mGoogleApiClient.connect();
			}
		}
	}
	
	/**
	 * Requests high-accuracy updates every 30000 ms, accepting them as often as every 5000 ms. The
	 * settings check asks whether the device's current location settings can satisfy this request.
	 */
	public void locationChecker() {
		locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		locationRequest.setInterval(30000);
		locationRequest.setFastestInterval(5 * 1000);
		
		LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
		// Asks for the settings dialog to be shown without a "never" option when a resolution is
		// offered.
		builder.setAlwaysShow(true);
		PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
		result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult result) {
				final Status status = result.getStatus();
				result.getLocationSettingsStates();
				// SUCCESS goes straight to getLocation. RESOLUTION_REQUIRED hands the Status to
				// the listener with action code 215 so it can start the resolution. Any other code
				// is ignored, and only the connection route can still reach getLocation.
				switch (status.getStatusCode()) {
					case LocationSettingsStatusCodes.SUCCESS:
						getLocation();
						break;
					case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
						permissionDialog(215, status);
						break;
					default:
						break;
				}
			}
		});
		
	}

	/**
	 * Notifies mListener without a null check, so this path needs a listener to have been
	 * supplied.
	 */
	private void permissionDialog(final int action, Status status) {
		if (stopLocationUpdates) {
			unregisterLocationCallbacks();
		}
		mListener.askLocationPermissions(action, status);
	}

	/**
	 * The permission branch is taken only when both fine and coarse location are denied; either
	 * one is enough to continue. In that case the listener gets action 117 with a null Status.
	 */
	private void getLocation() {
		if (ActivityCompat
				.checkSelfPermission(AppGlobals.application.getApplicationContext(),
						Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat
				.checkSelfPermission(AppGlobals.application.getApplicationContext(),
						Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			permissionDialog(117, null);
		} else {
			try {
				// The client check matters because getLocation can run twice, from onConnected and
				// from the settings callback. After the first success the client is null and the
				// second call is skipped.
				if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
					// Updates are requested before reading the last known location, so if that fix
					// is missing or does not geocode, a later onLocationChanged can still deliver
					// one.
					mFusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
					mLastLocation = mFusedLocationApi.getLastLocation(mGoogleApiClient);
					if (mLastLocation != null) {
						Place p = saveCurrentLocation(mLastLocation.getLatitude(),
										mLastLocation.getLongitude(),
										AppGlobals.application.getApplicationContext());
						
						if (!p.isEmpty()) {
							unregisterLocationCallbacks();
							mListener.locationFetched(p);
						}
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * askLocationPermissions receives 117 with a null Status when runtime permission is missing,
	 * or 215 with the settings Status when settings need changing. locationFetched receives the
	 * first geocoded Place.
	 */
	public interface userLocationRequestListener {
		void askLocationPermissions(final int requestCode, final Status status);
		void locationFetched(final Place p);
	}
	
	/**
	 * Column names for user_locations, with _ID from BaseColumns used as the row key for updates.
	 */
	public abstract static class UserLocationTable implements BaseColumns {
		public static final String TABLE_NAME = "user_locations";
		public static final String COLUMN_LATITUDE = "latitude";
		public static final String COLUMN_LONGITUDE = "longitude";
		public static final String COLUMN_CITY = "city";
		public static final String COLUMN_COUNTRY = "country";
		public static final String COLUMN_DISPLAY_TEXT = "display_text";
		public static final String COLUMN_VICINITY = "vicinity";
		public static final String COLUMN_LOCATION_TYPE = "location_type";
		public static final String COLUMN_PLACE_ID = "place_id";
		public static final String COLUMN_EXPIRY_TIMESTAMP = "expiry_timestamp";
	}
	
	/**
	 * Upserts one Place under a location type. The parameters and result of the AsyncTask are not
	 * used by the work itself.
	 */
	private class AddUserLocationData extends AsyncTask<String, Void, String> {
		private String locationType;
		private Place locationData;
		
		AddUserLocationData(String locationType, Place locationData) {
			this.locationType = locationType;
			this.locationData = locationData;
		}
		
		@Override
		protected String doInBackground(String... params) {
			addLocationData();
			return "Adding Location";
		}
		
		public void addLocationData() {
			SQLiteDatabase db = AppGlobals.databaseHelper.getWritableDatabase();
			String tableName = UserLocationTable.TABLE_NAME;
			String whereClause = "location_type = ?";
			String[] whereArgs = new String[]{this.locationType};
			
			// Only the first matching row is updated, which keeps one row per location type when
			// rows are written through this path.
			Cursor c = db.query(tableName, new String[]{UserLocationTable._ID,
					UserLocationTable.COLUMN_LOCATION_TYPE}, whereClause, whereArgs, null, null, null);
			
			ContentValues cv = new ContentValues();
			cv.put(UserLocationTable.COLUMN_LATITUDE, locationData.getLatitude());
			cv.put(UserLocationTable.COLUMN_LONGITUDE, locationData.getLongitude());
			cv.put(UserLocationTable.COLUMN_CITY, locationData.getCity());
			cv.put(UserLocationTable.COLUMN_COUNTRY, locationData.getCountry());
			cv.put(UserLocationTable.COLUMN_DISPLAY_TEXT, locationData.getShortAddress());
			cv.put(UserLocationTable.COLUMN_VICINITY, locationData.getVicinity());
			cv.put(UserLocationTable.COLUMN_LOCATION_TYPE, locationType);
			cv.put(UserLocationTable.COLUMN_PLACE_ID, locationData.getGooglePlaceId());
			
			// current_location rows expire 300000 ms after the save, so a cached current location
			// is served for five minutes. selected_location rows get a much longer fixed offset.
			// Other types get no expiry value here, so an update leaves their stored expiry
			// unchanged.
			if (locationType.equalsIgnoreCase("current_location")) {
				cv.put(UserLocationTable.COLUMN_EXPIRY_TIMESTAMP, new Date(
						System.currentTimeMillis() + 300000L).getTime());
			}
			else if (locationType.equalsIgnoreCase("selected_location")) {
				cv.put(UserLocationTable.COLUMN_EXPIRY_TIMESTAMP, new Date(
						System.currentTimeMillis() + 1471228928L).getTime());
			}
			
			if (c != null && c.moveToFirst()) {
				int rowId = c.getInt(c.getColumnIndex(UserLocationTable._ID));
				db.update(tableName, cv, "_id = ?", new String[]{String.valueOf(rowId)});
			} else {
				db.insert(tableName, null, cv);
			}
			
			c.close();
		}
	}
}
