// Stand-in for Google Play services' ResultCallback (com.google.android.gms:play-services-basement).
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
