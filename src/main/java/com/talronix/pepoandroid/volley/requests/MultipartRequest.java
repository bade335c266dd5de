/*
 * Builds a multipart/form-data body from text fields and files registered through chained add
 * calls, encoding it only when Volley asks for getBody, so parts must be added before the request
 * is sent. Subclasses parse the reply, which goes to the listener, and upload progress is
 * forwarded to an optional listener.
 */
package com.talronix.pepoandroid.volley.requests;

import com.talronix.pepoandroid.pojos.network.KeyValuePair;
import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.talronix.pepoandroid.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public abstract class  MultipartRequest<T> extends Request<T> implements Response.ProgressListener{
   
    private Map<String, TextPart> textParts = null;
    private Map<String, KeyValuePair> fileParts = null;
    private Response.Listener<T> listener;
    private Response.ProgressListener progressListener;
    private boolean gzipEnabled;
    /**
     * Fixed at construction; every part delimiter, the closing line and getBodyContentType use
     * this same value.
     */
    private final String boundary = "pepo-" + System.currentTimeMillis();

    public MultipartRequest(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        // A 30-second timeout with zero retries, so a slow upload fails after a single attempt
        // instead of being sent again.
        setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1f));
        this.listener = listener;
        textParts = new HashMap<String, TextPart>();
        fileParts = new HashMap<String, KeyValuePair>();
    }

    public MultipartRequest<T> addTextPart(String fieldName, String value){
        // Keyed by field name, so adding a name twice keeps only the last value, and HashMap order
        // means parts need not follow insertion order.
        textParts.put(fieldName, new TextPart("text/plain", value));
        return this;
    }

    public MultipartRequest<T> addFilePart(String fieldName, String filepath, String type){
        // Stores the content type as the pair's key and the path as its value; getBody reads them
        // back in that order.
        fileParts.put(fieldName, new KeyValuePair(type, filepath));
        return this;
    }

    @Override
    abstract protected com.android.volley.Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * Listeners get the network's error as the cause, and a 401/403 as a ClientError with its
     * response.
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError error) {
        return new VolleyError(error instanceof AuthFailureError ? new ClientError(error.networkResponse) : error);
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * The text parts, then each file part read whole, as multipart/form-data.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        // Text parts always come before file parts. Example: field caption with value hi yields
        // the delimiter, Content-Disposition: form-data; name="caption", Content-Type: text/plain,
        // a blank line, then hi and CRLF.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, TextPart> part : textParts.entrySet()) {
                writePartHeader(body, "name=\"" + part.getKey() + "\"", part.getValue().contentType);
                body.write(part.getValue().value.getBytes(getCharset()));
                body.write("\r\n".getBytes());
            }
            for (Map.Entry<String, KeyValuePair> part : fileParts.entrySet()) {
                File file = new File(part.getValue().getValue());
                writePartHeader(body, "name=\"" + part.getKey() + "\"; filename=\"" + file.getName() + "\"", part.getValue().getKey());
                // Each file is read whole into memory here; a missing or unreadable file raises
                // IOException, reported as AuthFailureError.
                body.write(Files.readAllBytes(file.toPath()));
                body.write("\r\n".getBytes());
            }
            // The closing delimiter ends the body even when no parts were added.
            body.write(("--" + boundary + "--\r\n").getBytes());
        } catch (IOException e) {
            throw new AuthFailureError("Unable to write the multipart body", e);
        }
        return body.toByteArray();
    }

    private void writePartHeader(ByteArrayOutputStream body, String disposition, String contentType) throws IOException {
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; " + disposition
                + "\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes(getCharset()));
    }

    @Override
    protected void deliverResponse(T response) {
        if(listener!=null)
            listener.onResponse(response);
    }

    public void setProgressListener(Response.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    @Override
    public void onProgress(long transferredBytes, long totalSize) {
        // Progress is passed on only after setProgressListener was called; otherwise it is
        // dropped.
        if(progressListener!=null)
            progressListener.onProgress(transferredBytes, totalSize);
    }

    /**
     * Returns the live map, so changes made through it alter the next body built.
     */
    public Map<String, TextPart> getTextParts() {
        return textParts;
    }

    public Map<String, KeyValuePair> getFileParts() {
        return fileParts;
    }

    /**
     * Sets the encoding of both text values and part headers, so overriding it changes both.
     */
    public String getCharset(){
        return "utf-8";
    }

    public static final class TextPart{
        public String contentType;
        public String value;
        public TextPart(String contentType, String value){ this.contentType=contentType; this.value=value; }
    }

    public boolean isGzipEnabled() {
        return gzipEnabled;
    }

    public void setGzipEnabled(boolean gzipEnabled) {
        this.gzipEnabled = gzipEnabled;
    }
}
