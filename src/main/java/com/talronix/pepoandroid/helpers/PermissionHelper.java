/*
 * Works out which of the storage, camera and audio-recording permissions are missing and asks a
 * caller-supplied PermissionRequester for them in one request. hasAllPermissions refreshes the
 * cached grant flags from the app's PermissionChecker. requestPermissions calls it first, so the
 * permissions and request code it picks match the current state. Audio is asked for at most once
 * per instance; after a request that includes it, audio no longer counts as missing.
 */
package com.talronix.pepoandroid.helpers;

import android.Manifest;

import com.talronix.pepoandroid.MyApplication;

public class PermissionHelper {
    private boolean storageGranted;
    private boolean cameraGranted;
    private boolean audioGranted;
    private boolean audioRequested = false;

    public interface PermissionRequester {
        void request(String[] permissions, int requestCode);
    }

    public boolean hasAllPermissions(boolean shouldCheckAudio) {
        PermissionChecker checker = MyApplication.getHelper().getPermissionChecker();

        storageGranted = checker.hasStoragePermission();
        cameraGranted = checker.hasCameraPermission();
        audioGranted = checker.hasRecordAudioPermission();

        // Audio blocks the result only while it can still be requested, so after one audio request
        // this returns true once storage and camera are granted, even if audio was refused.
        return storageGranted && cameraGranted && !shouldRequestAudio(shouldCheckAudio);
    }

    public boolean hasStoragePermission() {
        return MyApplication.getHelper().getPermissionChecker().hasStoragePermission();
    }

    private boolean shouldRequestAudio(boolean shouldCheckAudio) {
        return shouldCheckAudio && !audioGranted && !audioRequested;
    }

    public void requestPermissions(boolean shouldCheckAudio, PermissionRequester requester) {
        String[] permissions = null;
        int requestCode = -1;

        hasAllPermissions(shouldCheckAudio);

        // Branches go from most to fewest missing. For example, with storage granted, camera and
        // audio missing, and shouldCheckAudio set, the request is {CAMERA, RECORD_AUDIO} with code
        // 106. When everything is granted, no branch matches and nothing is requested.
        if (!storageGranted && !cameraGranted && shouldRequestAudio(shouldCheckAudio)) {
            permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            requestCode = 105;
        } else if (!storageGranted && !cameraGranted) {
            permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
            requestCode = 104;
        } else if (!cameraGranted && shouldRequestAudio(shouldCheckAudio)) {
            permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            requestCode = 106;
        } else if (!storageGranted && shouldRequestAudio(shouldCheckAudio)) {
            permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
            requestCode = 107;
        } else if (!storageGranted) {
            permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestCode = 103;
        } else if (!cameraGranted) {
            permissions = new String[] {Manifest.permission.CAMERA};
            requestCode = 101;
        } else if (shouldRequestAudio(shouldCheckAudio)) {
            permissions = new String[] {Manifest.permission.RECORD_AUDIO};
            requestCode = 108;
        }

        if (permissions != null) {
            // Every branch taken while audio can still be requested includes RECORD_AUDIO, so the
            // flag is set exactly when audio is asked for.
            if (shouldRequestAudio(shouldCheckAudio)) {
                audioRequested = true;
            }
            requester.request(permissions, requestCode);
        }
    }

}
