/*
 * Wraps camera access behind a CameraProvider, fixed here to the platform-backed implementation.
 * It adds the orientation math needed to rotate a preview to match the screen. Callers query
 * counts and facing, open a camera by index, then pass the same index to getDisplayOrientation.
 */
package com.talronix.pepoandroid.helpers.utils;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;

public class CameraHelper {

    private final CameraProvider provider = new AndroidCameraProvider();

    public CameraHelper(Context context) {
    }

    public int getCameraCount() {
        return provider.getCameraCount();
    }

    public Camera openCamera(int index) {
        return provider.openCamera(index);
    }

    public boolean hasFrontCamera() {
        return provider.hasCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    public boolean hasBackCamera() {
        return provider.hasCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public void getCameraInfo(int index, CameraInfo info) {
        provider.getCameraInfo(index, info);
    }

    /**
     * Converts the screen rotation constant to degrees, then combines it with the mounting
     * orientation of the given camera. Example: a front camera at 270 with the screen at 90 gives
     * (270 + 90) % 360 = 0. A back camera at 90 with the screen at 270 gives (90 - 270 + 360) %
     * 360 = 180.
     */
    public int getDisplayOrientation(Activity activity, int cameraId) {
        int rotation = activity.getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        CameraInfo info = new CameraInfo();
        getCameraInfo(cameraId, info);
        int result;
        // Front cameras add the screen rotation and back cameras subtract it; the + 360 keeps the
        // difference non-negative, so the result always lies in 0 to 359.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360;
        } else {
            result = (info.orientation - degrees + 360) % 360;
        }
        return result;
    }

    /**
     * Holder filled by getCameraInfo; facing uses the Camera.CameraInfo facing constants and
     * orientation is in degrees.
     */
    public static class CameraInfo {
        public int facing;
        public int orientation;
    }

    /**
     * Operations the helper delegates to; hasCamera takes a facing constant, the other methods
     * take a camera index.
     */
    public interface CameraProvider {
        int getCameraCount();
        Camera openCamera(int index);
        boolean hasCamera(int cameraFacing);
        void getCameraInfo(int index, CameraInfo info);
    }






}
