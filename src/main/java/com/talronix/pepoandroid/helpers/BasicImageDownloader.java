/*
 * Fetches an image over HTTP into memory and decodes it into a Bitmap, or compresses a Bitmap into
 * a file. Each job runs on an AsyncTask on the shared thread pool. The work happens in
 * doInBackground, and onPostExecute hands the result to the listener; download progress goes
 * through publishProgress to onProgressUpdate. A downloader instance holds one DownloadListener
 * for all its calls, while saveBitmap is static and takes a SaveListener on each call. Caught
 * exceptions and failures the code detects itself reach the listener as ImageError instead of
 * being thrown.
 */
package com.talronix.pepoandroid.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image url into a Bitmap, and saves bitmaps to files, off the main thread. The
 * listeners are called on the main thread.
 */
public class BasicImageDownloader {

    /**
     * Receives the outcome of every download started on this instance; downloads running at the
     * same time share it.
     */
    private final DownloadListener listener;

    public BasicImageDownloader(DownloadListener listener) {
        this.listener = listener;
    }

    public interface DownloadListener {
        void onError(ImageError error);

        void onProgress(int progress);

        void onComplete(Bitmap result);
    }

    public interface SaveListener {
        void onSaved();

        void onSaveError(ImageError error);
    }

    /**
     * Holds either a message, for failures the code detects (undecodable data, an existing file),
     * or the exception that ended the background work.
     */
    public static class ImageError extends Throwable {
        public ImageError(String message) {
            super(message);
        }

        public ImageError(Throwable cause) {
            super(cause);
        }
    }

    /**
     * With displayProgress, onProgress gets the downloaded percentage when the length is known.
     */
    public void download(final String imageUrl, final boolean displayProgress) {
        // Each call creates a new task, so downloads run side by side on THREAD_POOL_EXECUTOR
        // rather than one after another.
        new AsyncTask<Void, Integer, Bitmap>() {
            // Set on the background thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground returns; a non-null value sends the result to onError instead of
            // onComplete.
            private ImageError error;

            @Override
            protected Bitmap doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    // Is -1 when the server sends no length, which turns off progress reporting
                    // below.
                    int length = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read, total = 0;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        total += read;
                        if (displayProgress && length > 0) {
                            // Percentage of bytes read so far, e.g. 16384 of 65536 bytes gives 25.
                            publishProgress(total * 100 / length);
                        }
                    }
                    in.close();
                    byte[] bytes = out.toByteArray();
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    // decodeByteArray returns null for data it cannot decode; recording an error
                    // here sends the caller to onError instead of onComplete with a null bitmap.
                    if (bitmap == null) {
                        error = new ImageError("Image could not be decoded: " + imageUrl);
                    }
                    return bitmap;
                } catch (Exception e) {
                    error = new ImageError(e);
                    return null;
                } finally {
                    if (connection != null) {
                        // Runs on success and failure alike, so the connection is released either
                        // way.
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                listener.onProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onComplete(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes the bitmap to imageFile; an existing file is overwritten only with replaceIfExists.
     */
    public static void saveBitmap(final File imageFile, final Bitmap image, final SaveListener listener,
                                  final Bitmap.CompressFormat format, final boolean replaceIfExists) {
        new AsyncTask<Void, Void, ImageError>() {
            @Override
            protected ImageError doInBackground(Void... params) {
                // Checked first, so when replacing is off an existing file is left alone and no
                // parent folder is created.
                if (imageFile.exists() && !replaceIfExists) {
                    return new ImageError("File already exists: " + imageFile);
                }
                File parent = imageFile.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(imageFile);
                    // Quality 100; lossless formats such as PNG ignore the quality value.
                    image.compress(format, 100, out);
                    out.flush();
                    return null;
                } catch (Exception e) {
                    return new ImageError(e);
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            @Override
            protected void onPostExecute(ImageError error) {
                if (error == null) {
                    listener.onSaved();
                } else {
                    listener.onSaveError(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
