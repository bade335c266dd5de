package com.talronix.pepoandroid.pojos.network;

import com.talronix.pepoandroid.volley.toolbox.HurlStack;

import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

/**
 * Volley HTTP stack that opens each connection through OkHttp's URL factory instead of the
 * platform's.
 */
public class OkHttpStack extends HurlStack {
    private final OkUrlFactory urlFactory;

    public OkHttpStack() {
        this(new OkUrlFactory(new OkHttpClient()));
    }

    public OkHttpStack(OkUrlFactory urlFactory) {
        // Rejects null at construction so it cannot surface later as a failure inside
        // createConnection().
        if (urlFactory == null) {
            throw new NullPointerException("Client must not be null.");
        }
        this.urlFactory = urlFactory;
    }

    public OkHttpStack(final OkHttpClient okHttpClient) {
        if(okHttpClient == null) {
            throw new NullPointerException("Client must not be null.");
        }
        urlFactory = new OkUrlFactory(okHttpClient);
    }

    @Override
    protected HttpURLConnection createConnection(URL url) {
        return urlFactory.open(url);
    }
}
