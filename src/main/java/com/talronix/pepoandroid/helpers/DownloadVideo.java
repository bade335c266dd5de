/*
 * Downloads a video URL into the app's video-cache directory on a background AsyncTask and reports
 * start, percentage progress and completion to a listener. Each file is named by a hash of its
 * URL. Bytes go first to a .tmp file that is renamed to the hashed name only when its length
 * matches, so an existing hashed file is treated as already cached and not fetched again. Any
 * exception sets a flag that suppresses the completion callback, which otherwise runs on the main
 * thread 100 ms after the task ends.
 */
package com.talronix.pepoandroid.helpers;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DownloadVideo extends AsyncTask<Object, Object, Object> {

    DownloadListener listener;
    /**
     * The constructor adds exactly one URL, though downloadFiles loops over the whole list.
     */
    private List<String> urls = new ArrayList<String>();
    private List<File> downloadedFiles;
    /**
     * Counts bytes across every URL in the list and is never reset per file, so progress for a
     * later file would include earlier files' bytes.
     */
    private int downloadedBytes;
    /**
     * Set by any exception in any URL; once set, onPostExecute skips onDownloadComplete.
     */
    private boolean failed = false;

    public DownloadVideo(String url, DownloadListener listener) {
        urls.add(url);
        this.listener = listener;
        downloadedFiles = new ArrayList<File>();
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        downloadFiles();
        return null;
    }

    private void downloadFiles() {
        for (String urlString : urls) {
            File localFile = null;
            FileOutputStream fileOutput = null;
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(false);

                File parentFile = FileUtils.getCacheDir(AppGlobals.application, "video-cache");
                String fileName = new HashedFileName().getHashedFileName(urlString);
                String downloadingFileName = fileName + ".tmp";
                // A missing cache directory skips the URL without a callback or setting failed, so
                // completion still fires.
                if (!parentFile.exists()) {
                    continue;
                }
                File videoFile = new File(parentFile, fileName);
                // An already cached file skips the download; the connection opened above is never
                // connected.
                if (videoFile.exists()) {
                    downloadedFiles.add(videoFile);
                    continue;
                }
                urlConnection.connect();
                localFile = new File(parentFile, downloadingFileName);
                // Runs on the background thread, as does onDownloadProgress below.
                if (listener != null) listener.onDownloadStarted();
                fileOutput = new FileOutputStream(localFile);
                inputStream = urlConnection.getInputStream();
                double progress = 0d;
                // Returns -1 when the server sends no length. Progress then goes negative, and the
                // file is complete when the stream ends.
                int totalSize = urlConnection.getContentLength();
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutput.write(buffer, 0, bufferLength);
                    //update progress status
                    downloadedBytes += bufferLength;
                    // Example: 512000 bytes read of a totalSize of 1024000 gives 512000 * 1 /
                    // 1024000 * 100 = 50.
                    progress = downloadedBytes * 1d / totalSize * 100;
                    if (listener != null) listener.onDownloadProgress((int) progress);
                }
                fileOutput.flush();
                fileOutput.close();
                // Rename only once the full reported length, or with no length the whole stream, has
                // arrived. Otherwise the ".tmp" file stays.
                if (totalSize < 0 || localFile.length() == totalSize) {
                    if (localFile != null && localFile.renameTo(videoFile)) {
                        Log.d(getClass().getName(), "Renamed");
                        downloadedFiles.add(videoFile);
                    } else {
                        Log.d(getClass().getName(), "Renamed Failed");
                    }
                }
            } catch (Exception e) {
                failed = true;
                e.printStackTrace();
                closeQuietly(fileOutput);
                closeQuietly(inputStream);
                if (urlConnection != null) urlConnection.disconnect();
                if (localFile != null) {
                    localFile.delete();
                }
            }
        }
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        if (!failed) {
            // new Handler() binds to the current thread's looper; AsyncTask calls onPostExecute on
            // the main thread, so completion is posted there.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onDownloadComplete();
                }
            }, 100);
        }
    }

    public interface DownloadListener {
        void onDownloadStarted();

        void onDownloadProgress(int progressInPercentage);

        void onDownloadComplete();
    }
}
