/*
 * Holds a place parsed from JSON and formats it as address strings. fromJson fills the fields,
 * letting address_components locality and country long names override the top-level city and
 * country. It then sets url from href, falling back to a map URL built from the place id. The
 * formatters join display text, city, country and sometimes vicinity, skipping empty parts. loaded
 * records whether fromJson or setLoaded has run, and isEmpty is its inverse.
 */
package com.talronix.pepoandroid.pojos;

import android.text.TextUtils;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.pojos.feed2.TextContent;

import org.json.JSONObject;

public class Place extends TextContent {
	String name;
	/**
	 * These default to "" so the formatters see empty text rather than null before parsing;
	 * fromJson never sets name.
	 */
	String displayText = "";
	String vicinity = "";
	String googlePlaceId = "";

	String city = "";
	String country = "";

	String url = "";

	double latitude = 0.0;
	double longitude = 0.0;
	JSONObject json;
	JSONObject addressComponents;
	private long messageId;


	boolean loaded = false;

	public Place() {
		super();
	}

	public Place(JSONObject json) {
		super();
		fromJson(json);
	}

	@Override
	public void fromJson(JSONObject json) {
		super.fromJson(json);
		// Keeps the raw object for getJson.
		this.json = json;
		loaded = true;

		displayText = json.optString("display_text");
		vicinity = json.optString("vicinity");
		googlePlaceId = json.optString("google_place_id");
		// optDouble gives NaN, not 0.0, when the key is missing.
		latitude = json.optDouble("latitude");
		longitude = json.optDouble("longitude");

		city = json.optString("city");
		country = json.optString("country");

		addressComponents = json.optJSONObject("address_components");

		// Component long names win over top-level values, e.g. city "X" with locality long_name
		// "Y" gives city "Y".
		if(addressComponents != null){
			if(addressComponents.has("locality")){
				city = addressComponents.optJSONObject("locality").optString("long_name");
			}
			if(addressComponents.has("country")){
				country = addressComponents.optJSONObject("country").optString("long_name");
			}
		}

		// Called last so the fallback URL can use the google_place_id parsed above.
		setUrl(json.optString("href"));
	}

	public boolean isEmpty() {
		return !loaded;
	}

	public void setLoaded() {
		loaded = true;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String getDisplayText2() {
		return displayText;
	}

	public void setDisplayText2(String displayText) {
		this.displayText = displayText;
	}

	public String getVicinity() {
		return vicinity;
	}

	public void setVicinity(String vicinity) {
		this.vicinity = vicinity;
	}

	public String getGooglePlaceId() {
		return googlePlaceId;
	}

	public void setGooglePlaceId(String googlePlaceId) {
		this.googlePlaceId = googlePlaceId;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String value) {
		// A null or empty value falls back to AppGlobals.googleMapUrlTemplate with "{{google_place_id}}"
		// replaced by the current place id.
		url = TextUtils.isEmpty(value) ? AppGlobals.googleMapUrlTemplate.replace("{{google_place_id}}", getGooglePlaceId()) : value;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public JSONObject getJson() {
		return json;
	}

	//only displays name, city and country separate by commas
	public String getFormattedAddress(){
		String displayText2 = getDisplayText2();
		StringBuilder fullAddress = new StringBuilder();
		// Display text "Cafe", empty city and country "France" give "Cafe, France". The flag stops
		// a leading separator when the first part is empty.
		boolean appendedAnything = false;
		if(!TextUtils.isEmpty(displayText2)){
			fullAddress.append(displayText2);
			appendedAnything = true;
		}
		if(!TextUtils.isEmpty(getCity())){
			if(appendedAnything){
				fullAddress.append(", ");
			}
			fullAddress.append(getCity());
			appendedAnything = true;
		}
		if(!TextUtils.isEmpty(getCountry())){
			if(appendedAnything){
				fullAddress.append(", ");
			}
			fullAddress.append(getCountry());
		}
		return fullAddress.toString();
	}

	// vicinity is only added when neither city nor country is known
	public String getAddressWithVicinity(){
		StringBuilder fullAddress = new StringBuilder();
		boolean appendedAnything = false;
		// Vicinity counts only as a last resort, so this tracks city and country apart from the
		// display text.
		boolean appendedCityOrCountry = false;
		if(!TextUtils.isEmpty(getDisplayText2())){
			fullAddress.append(getDisplayText2());
			appendedAnything = true;
		}
		if(!TextUtils.isEmpty(getCity())){
			if(appendedAnything){
				fullAddress.append(", ");
			}
			fullAddress.append(getCity());
			appendedAnything = true;
			appendedCityOrCountry = true;
		}
		if(!TextUtils.isEmpty(getCountry())){
			if(appendedAnything){
				fullAddress.append(", ");
			}
			fullAddress.append(getCountry());
			appendedCityOrCountry = true;
		}

		// Vicinity is also skipped when it holds the literal text "null", in any case.
		if(!appendedCityOrCountry && !TextUtils.isEmpty(getVicinity()) && !"null".equalsIgnoreCase(getVicinity())){
			if(appendedAnything){
				fullAddress.append(", ");
			}
			fullAddress.append(getVicinity());
		}
		return fullAddress.toString();
	}

	public String getShortAddress() {
		// City "Paris" and country "France" give "Paris, France". With both empty, the empty
		// country is returned.
		String address = "";
		if(TextUtils.isEmpty(getCity())){
			address = getCountry();
		} else  if(TextUtils.isEmpty(getCountry())){
			address = getCity();
		} else {
			address = getCity() + ", " + getCountry();
		}
		return address;
	}

	public String getAddressWithDashes() {
		String displayText2 = getDisplayText2();
		StringBuilder fullAddress = new StringBuilder();
		boolean appendedAnything = false;
		if(!TextUtils.isEmpty(displayText2)){
			fullAddress.append(displayText2);
			appendedAnything = true;
		}
		if(!TextUtils.isEmpty(getCity())){
			if(appendedAnything){
				// The separator has no space before the dash, e.g. "Cafe- Paris- France".
				fullAddress.append("- ");
			}
			fullAddress.append(getCity());
			appendedAnything = true;
		}
		if(!TextUtils.isEmpty(getCountry())){
			if(appendedAnything){
				fullAddress.append("- ");
			}
			fullAddress.append(getCountry());
		}

		return fullAddress.toString();
	}

	public void setMessageId(long messageId) {
		this.messageId = messageId;
	}

	public long getMessageId() {
		return messageId;
	}
}
