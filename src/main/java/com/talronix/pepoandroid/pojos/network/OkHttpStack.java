/*
 * Volley HurlStack that opens connections through OkHttp's OkUrlFactory, so HurlStack's request
 * code runs over OkHttp, and can report upload progress. Each constructor that takes a client or
 * factory rejects null, and the no-argument one builds a fresh OkHttpClient.
 */
package com.talronix.pepoandroid.pojos.network;

import com.android.volley.Request;
import com.android.volley.toolbox.HurlStack;
import com.talronix.pepoandroid.volley.Response;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

public class OkHttpStack extends HurlStack {
    private final OkUrlFactory urlFactory;

    public OkHttpStack() {
        this(new OkUrlFactory(new OkHttpClient()));
    }

    public OkHttpStack(OkUrlFactory urlFactory) {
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

    /**
     * A request that is a ProgressListener is told the bytes of its body written so far.
     */
    @Override
    protected OutputStream createOutputStream(final Request<?> request, HttpURLConnection connection, final int length) throws IOException {
        OutputStream stream = super.createOutputStream(request, connection, length);
        if (!(request instanceof Response.ProgressListener)) {
            return stream;
        }
        // Byte arrays are passed on in chunks of at most 8192 bytes, with the running total
        // reported after each chunk; e.g. a 20000-byte write gives onProgress(8192, length), then
        // (16384, length), then (20000, length).
        return new FilterOutputStream(stream) {
            // Running byte count for this body stream, starting at 0 for each request.
            private long written;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                for (int end = off + len; off < end; off += 8192) {
                    int chunk = Math.min(8192, end - off);
                    out.write(b, off, chunk);
                    written += chunk;
                    ((Response.ProgressListener) request).onProgress(written, length);
                }
            }
        };
    }
}
