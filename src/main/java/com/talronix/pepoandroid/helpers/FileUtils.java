package com.talronix.pepoandroid.helpers;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Named folders for cached media (e.g. "cache", "video-cache").
 */
public class FileUtils {

    /**
     * The folder name under the app's external cache directory when storage is mounted, else
     * under its internal cache directory. Created if missing.
     */
    public static File getCacheDir(Context context, String name) {
        File base = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, name);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
