/*
 * Reports whether the app holds permission to write storage, record audio or use the camera, for
 * the context given at construction. Each check compares ContextCompat's result with
 * PERMISSION_GRANTED.
 */
package com.talronix.pepoandroid.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class PermissionChecker {

    private Context context;
    /**
     * Package-private, so only code in this package can create one.
     */
    PermissionChecker(Context context){
        this.context = context;
    }

    /**
     * Any result other than PERMISSION_GRANTED gives false.
     */
    public boolean hasStoragePermission(){
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasRecordAudioPermission(){
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasCameraPermission(){
        return ContextCompat.checkSelfPermission(
                context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;
    }

}
