// Stand-in for Google Play services' Api token (com.google.android.gms:play-services-basement),
// passed to GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
