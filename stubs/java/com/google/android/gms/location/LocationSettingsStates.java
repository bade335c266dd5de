// Stand-in for Google Play services' LocationSettingsStates (com.google.android.gms:play-services-location).
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
