/*
 * Queues file paths for the Android media scanner and scans them one at a time over a single
 * shared connection. enqueue adds a path and opens a connection if none exists. The connected and
 * scan-completed callbacks each call scanNext, which scans the oldest path, or disconnects and
 * drops the connection once the list is empty. The list and the connection are shared state,
 * changed under the instance lock that enqueue and scanNext hold. Example: enqueue A then B scans
 * A, then B, then disconnects; a later enqueue opens a new connection.
 */
package com.talronix.pepoandroid.helpers;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;

public class MediaScannerQueue implements MediaScannerConnection.MediaScannerConnectionClient {

    private static MediaScannerQueue INSTANCE = new MediaScannerQueue();
    private ArrayList<String> pendingPaths = new ArrayList<>();
    private MediaScannerConnection connection;
    private static String logTag = "PepoMediaScanner";

    public static MediaScannerQueue getInstance(){
        return INSTANCE;
    }

    private MediaScannerQueue(){
    }

    private void connectScanner(){
        if (connection == null){
            Log.d(logTag, "Creating new scanner");
            connection = new MediaScannerConnection(AppGlobals.appContext, this);
            Log.d(logTag, "Connecting scanner");
            connection.connect();
        } else {
            // If already connected, the running scan chain picks up the new path when the current
            // scan completes. isConnected() is not asked: it locks the connection, which calls
            // onMediaScannerConnected under that lock, so it would wait on this queue's lock.
            Log.d(logTag, "Scanner already connected");
        }
    }

    private void disconnectScanner(){
        Log.d(logTag, "Disconnecting scanner");
        connection.disconnect();
        Log.d(logTag, "Releasing scanner");
        connection = null;
    }

    public synchronized void enqueue(String path){
        Log.d(logTag, "1. Adding to queue" + path);
        pendingPaths.add(path);
        connectScanner();
    }

    @Override
    public void onMediaScannerConnected() {
        Log.d(logTag, "Scanner Connected");
        scanNext();
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        Log.d(logTag, "3. Scan completed for " + path);
        scanNext();
    }

    private synchronized void scanNext(){
        if (pendingPaths.size() > 0) {
            // remove(0) keeps first-in, first-out order; a path enqueued twice is scanned twice.
            String nextPath = pendingPaths.remove(0);
            Log.d(logTag, "2. Scanning " + nextPath);
            // A null MIME type lets the scanner infer the type from the file extension.
            connection.scanFile(nextPath, null);
        } else {
            Log.d(logTag, "All files Scanned");
            disconnectScanner();
        }
    }
}
