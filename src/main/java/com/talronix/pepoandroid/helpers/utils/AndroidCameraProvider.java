/*
 * Implements CameraHelper's CameraProvider with the legacy android.hardware.Camera API. It
 * forwards count and open calls directly and copies each camera's facing and orientation into the
 * helper's own CameraInfo type.
 */
package com.talronix.pepoandroid.helpers.utils;

import android.annotation.TargetApi;
import android.hardware.Camera;

/**
 * Camera.getNumberOfCameras and the per-camera info calls need API level 9.
 */
@TargetApi(9)
public class AndroidCameraProvider implements CameraHelper.CameraProvider {

    @Override
    public int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Camera openCamera(int cameraId) {
        return Camera.open(cameraId);
    }

    @Override
    public boolean hasCamera(int cameraFacing) {
        return findCameraId(cameraFacing) != -1;
    }

    @Override
    public void getCameraInfo(int index, CameraHelper.CameraInfo info) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(index, cameraInfo);
        // Only facing and orientation are copied out; the platform info object is discarded.
        info.facing = cameraInfo.facing;
        info.orientation = cameraInfo.orientation;
    }

    /**
     * Scans ids from 0 upward and returns the first whose facing matches, or -1 when none does,
     * which hasCamera turns into false. A single CameraInfo is reused for every query in the loop.
     */
    private int findCameraId(int cameraFacing) {
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                return i;
            }
        }
        return -1;
    }



}
