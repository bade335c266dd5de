package com.talronix.pepoandroid.volley.requests;

import com.talronix.pepoandroid.pojos.network.KeyValuePair;
import com.talronix.pepoandroid.volley.DefaultRetryPolicy;
import com.talronix.pepoandroid.volley.NetworkResponse;
import com.talronix.pepoandroid.volley.Request;
import com.talronix.pepoandroid.volley.Response;

import java.util.HashMap;
import java.util.Map;

public abstract class  MultipartRequest<T> extends Request<T> implements Response.ProgressListener{
   
    private Map<String, TextPart> textParts = null;
    private Map<String, KeyValuePair> fileParts = null;
    private Response.ResponseListener<T> listener;
    private Response.ProgressListener progressListener;
    private boolean gzipEnabled;

    public MultipartRequest(int method, String url, Response.ResponseListener<T> listener, Response.ErrorListener errorListener) {
        // 30 second timeout, 0 retries, backoff multiplier 1, so a failed upload is never retried.
        super(method, url,Priority.NORMAL, errorListener, new DefaultRetryPolicy(30000, 0, 1f));
        this.listener = listener;
        textParts = new HashMap<String, TextPart>();
        fileParts = new HashMap<String, KeyValuePair>();
    }

    public MultipartRequest<T> addTextPart(String fieldName, String value){
        // Parts are keyed by field name, so adding the same field again replaces the earlier part.
        // HashMap does not keep the order parts were added.
        textParts.put(fieldName, new TextPart("text/plain", value));
        return this;
    }

    public MultipartRequest<T> addFilePart(String fieldName, String type, String filepath){
        // The type goes in the key slot of the pair and the file path in the value slot.
        fileParts.put(fieldName, new KeyValuePair(type, filepath));
        return this;
    }

    @Override
    abstract protected Response<T> parseNetworkResponse(NetworkResponse response);

    @Override
    protected void deliverResponse(T response) {
        if(listener!=null)
            listener.onResponse(response);
    }

    public void setProgressListener(Response.ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Progress is forwarded only when a listener is set, and is otherwise discarded.
     */
    @Override
    public void onProgress(long transferredBytes, long totalSize) {
        if(progressListener!=null)
            progressListener.onProgress(transferredBytes, totalSize);
    }

    /**
     * These return the live maps, so changes made by callers alter what gets sent.
     */
    public Map<String, TextPart> getTextParts() {
        return textParts;
    }

    public Map<String, KeyValuePair> getFileParts() {
        return fileParts;
    }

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
