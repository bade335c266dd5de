// Stand-in for Google Play services' LocationSettingsRequest (com.google.android.gms:play-services-location).
package com.google.android.gms.location;

/**
 * Unlike Play services, whose builder keeps the added location requests and the always-show flag
 * in the request it builds, this builder drops both and builds an empty request.
 */
public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
