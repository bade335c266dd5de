// Stand-in for Google Play services' LocationSettingsResult (com.google.android.gms:play-services-location).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

/**
 * Unlike Play services, getLocationSettingsStates here returns a new empty states object on each
 * call, with nothing about which location providers are present or usable.
 */
public final class LocationSettingsResult {
    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return new LocationSettingsStates();
    }
}
