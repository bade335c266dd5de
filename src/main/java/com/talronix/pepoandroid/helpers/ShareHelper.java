/*
 * Builds ACTION_SEND or ACTION_SEND_MULTIPLE intents and launches them through a chooser. Bitmaps
 * become uris by being inserted into the media store. When no image yields a uri, only the text is
 * shared.
 */
package com.talronix.pepoandroid.helpers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens the system share tray for text or images. Images are first added to the media store,
 * which gives them content uris other apps can read.
 */
public class ShareHelper {

    public static void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(intent);
    }

    public static void shareImage(Bitmap bitmap, String text) {
        Uri uri = toUri(bitmap);
        if (uri == null) {
            shareText(text);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(intent);
    }

    public static void shareImages(List<Bitmap> bitmaps, String text) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (Bitmap bitmap : bitmaps) {
            Uri uri = toUri(bitmap);
            if (uri != null) {
                uris.add(uri);
            }
        }
        if (uris.isEmpty()) {
            shareText(text);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        // EXTRA_STREAM holds a list of uris here, which is what ACTION_SEND_MULTIPLE expects.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(intent);
    }

    private static Uri toUri(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // The current time keeps titles distinct; insertImage returns null when the insert fails,
        // and the callers then leave that image out.
        String path = MediaStore.Images.Media.insertImage(AppGlobals.application.getContentResolver(),
                bitmap, "share_" + System.currentTimeMillis(), null);
        return path == null ? null : Uri.parse(path);
    }

    private static void startChooser(Intent intent) {
        // Starts from the foreground activity so the chooser opens in its task.
        Context context = AppGlobals.application.getCurrentActivity();
        Intent chooser = Intent.createChooser(intent, null);
        if (context == null) {
            context = AppGlobals.application;
            // Starting an activity from the application context requires NEW_TASK, so the flag is
            // added only in this fallback.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
