// Stand-in for the Facebook Android SDK's HttpMethod (com.facebook.android:facebook-core).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}
