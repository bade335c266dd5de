/*
 * Runs a full-screen camera screen that previews through a GPUImage-backed GLSurfaceView, takes a
 * photo on a tap and records a video while the capture button is held. The lifecycle sets things
 * up in order: onCreateView wires the views and picks spotlight or normal mode from the arguments,
 * onActivityCreated builds the GPUImage, the video directory and the CameraController, and
 * onResume opens the camera once permissions are held. A recording flows from startRecording
 * through a VideoMuxer with video and audio encoders, a CountDownTimer drives the progress bar,
 * and onEncoderStopped reports the finished file. Results and close requests go back to the
 * hosting activity through OnGpuImageCameraFragmentInteractionListener.
 */
package com.talronix.pepoandroid.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talronix.pepoandroid.MyApplication;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.FileUtils;
import com.talronix.pepoandroid.helpers.PermissionHelper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.glcamera.encoder.MediaAudioEncoder;
import com.talronix.pepoandroid.helpers.glcamera.encoder.MediaEncoder;
import com.talronix.pepoandroid.helpers.glcamera.encoder.MediaVideoEncoder;
import com.talronix.pepoandroid.helpers.glcamera.encoder.VideoMuxer;
import com.talronix.pepoandroid.helpers.gpuimage.GPUImage;
import com.talronix.pepoandroid.helpers.utils.CameraHelper;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the camera UI and reacts to its own click, long-click and touch events, permission
 * results, muxer stop events and GPUImage save events. The host activity must implement
 * OnGpuImageCameraFragmentInteractionListener, which onAttach enforces.
 */
public class GpuImageCameraFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener,
                                                                 View.OnTouchListener,
                                                                 PermissionHelper.PermissionRequester, VideoMuxer.Listener, GPUImage.SaveListener {
    /**
     * Set in onActivityCreated and used for animations, inflating the progress bar and posting
     * work to the UI thread.
     */
    private Activity activity;
    private View rootView;

    private ImageView closeButton;
    private ImageView galleryButton;
    private ImageButton cancelButton;
    private ImageButton swapButton;
    private ImageButton captureButton;
    private ImageButton spotlightsButton;
    private ImageButton flashButton;
    private TextView pressAndHoldText;
    /**
     * Intro overlay shown before the controls in spotlight mode; tapping it runs hideIntro.
     */
    private FrameLayout blurView;
    private RelativeLayout controlsLayout;

    private LinearLayout progressBarsLayout;
    private ProgressBar progressBar;
    /**
     * Recording countdown created by startRecording and cancelled by stopRecording or
     * onDestroyView; null when no recording is running.
     */
    private CountDownTimer timer;

    /**
     * Directory that receives the recording as Part1.mp4, built once in onActivityCreated from a
     * timestamp so each fragment instance writes to its own folder.
     */
    private String videoPath;
    /**
     * Limit in milliseconds for one recording; onCreateView overwrites it with the spotlight or
     * the general limit, and it is also the progress bar maximum and the timer length.
     */
    private int maxVideoLengthMS = AppGlobals.spotlightMaxVideoLengthMs;
    private int elapsedMS = 0;

    /**
     * True from the long press that starts recording; it decides whether releasing the capture
     * button stops a video or takes a photo.
     */
    private boolean videoMode;
    private boolean showVideo;
    private boolean justCamera;
    /**
     * Set once the recording stops, either by releasing the button or by the timer running out;
     * onEncoderStopped reports the video only when it is true.
     */
    private boolean recordingFinished = false;

    /**
     * Hands the video encoder to GPUImage when it is ready and takes it back when it stops, so
     * frames are only drawn into an encoder that is running.
     */
    private MediaEncoder.Listener encoderListener;
    private VideoMuxer muxer;

    private GPUImage gpuImage;
    private GLSurfaceView glSurfaceView;

    /**
     * Keeps the latest device orientation in the orientation field; only enabled outside spotlight
     * mode.
     */
    OrientationEventListener orientationListener;
    private String lastPhotoPath;
    private CameraHelper cameraManager;
    /**
     * Owns the open Camera and its index; created in onActivityCreated, so onResume and onPause
     * depend on that having run first.
     */
    private CameraController cameraController;
    /**
     * Flash modes reported by the camera last opened; static, so it is shared by every instance
     * and stays null until a camera has been opened.
     */
    public static List<String> supportedFlashModes;
    private PermissionHelper permissionManager;
    /**
     * Last orientation in degrees from the orientation listener; stays 0 when the listener is
     * never enabled, as in spotlight mode, and is passed to photos and to the muxer.
     */
    private int orientation;
    /**
     * Argument key set in onPause so that the next onResume skips the intro overlay and shows the
     * controls directly.
     */
    private final String reloadingFlag = "reloading";

    private OnGpuImageCameraFragmentInteractionListener callback;

    public GpuImageCameraFragment() {
        // Required empty public constructor
    }

    /**
     * Builds a spotlight instance: video is always on, the full camera UI is used and no camera
     * index is passed, so onActivityCreated falls back to the saved preference.
     */
    public static GpuImageCameraFragment newSpotlightInstance(boolean fromFeed) {
        GpuImageCameraFragment fragment = new GpuImageCameraFragment();
        Bundle args = new Bundle();
        args.putBoolean("spotlight", true);
        args.putBoolean("visual_feed", fromFeed);
        args.putBoolean("show_video", true);
        args.putBoolean("just_camera", false);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a normal instance; cameraView is taken as the camera index when it lies between 0 and
     * the camera count, otherwise the saved preference is used.
     */
    public static GpuImageCameraFragment newInstance(boolean videoEnabled, boolean justCameraUi, int cameraView) {
        GpuImageCameraFragment fragment = new GpuImageCameraFragment();

        Bundle args = new Bundle();
        args.putBoolean("spotlight", false);
        args.putBoolean("visual_feed", false);
        args.putBoolean("show_video", videoEnabled);
        args.putBoolean("just_camera", justCameraUi);
        args.putInt("camera_view", cameraView);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments both flags stay false, so the screen runs as photo-only; later
        // lifecycle methods read getArguments() without a null check.
        if (getArguments() != null) {
            showVideo = getArguments().getBoolean("show_video");
            justCamera = getArguments().getBoolean("just_camera");
        }

        permissionManager = MyApplication.getHelper().getPermissionHelper();

        encoderListener = new MediaEncoder.Listener() {
            @Override
            public void onPrepared(MediaEncoder encoder) {
                Log.d("GpuCameraFragment", "onPrepared:encoder=" + encoder);
                if (gpuImage != null) {
                    if (encoder instanceof MediaVideoEncoder)
                        gpuImage.setVideoEncoder((MediaVideoEncoder) encoder);
                }
            }

            @Override
            public void onStopped(MediaEncoder encoder) {
                Log.d("GpuCameraFragment", "onStopped:encoder=" + encoder);
                if (gpuImage != null) {
                    if (encoder instanceof MediaVideoEncoder)
                        gpuImage.setVideoEncoder((MediaVideoEncoder) null);
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gpu_image_camera, container, false);
        // Consuming touches on the outermost layout (see onTouch) keeps them from reaching views
        // underneath the fragment.
        rootView.findViewById(R.id.spotlight_intro_outermost_rl).setOnTouchListener(this); // This is to disable click on parent.
        closeButton = rootView.findViewById(R.id.spotlight_intro_close_iv);
        closeButton.setOnClickListener(this);

        TextView desc = rootView.findViewById(R.id.spotlight_intro_desc_tv);
        if (getArguments().getBoolean("visual_feed")) {
            desc.setText(AppGlobals.application.getString(R.string.spotlight_into_from_feed));
        }

        blurView = rootView.findViewById(R.id.spotlight_intro_blur_view);
        blurView.setOnClickListener(this);
        controlsLayout = rootView.findViewById(R.id.camera_controls_rl);

        captureButton = rootView.findViewById(R.id.btn_capture);
        flashButton = rootView.findViewById(R.id.btn_flash);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        spotlightsButton = rootView.findViewById(R.id.current_spotlights);
        swapButton = rootView.findViewById(R.id.btn_swap);
        galleryButton = rootView.findViewById(R.id.btn_gallery);
        pressAndHoldText = rootView.findViewById(R.id.press_and_hold);
        progressBarsLayout = rootView.findViewById(R.id.progress_bars_ll);

        ToolbarHelper.expandTouchArea(flashButton, 10);
        ToolbarHelper.expandTouchArea(cancelButton, 20);
        ToolbarHelper.expandTouchArea(swapButton, 10);
        ToolbarHelper.expandTouchArea(galleryButton, 20);

        // Starts in photo mode so the swap button is enabled until a long press switches to video.
        setVideoMode(false);

        // A stored count above zero lets spotlight mode skip the intro overlay and show the
        // controls at once.
        int blurViewCount = AppGlobals.preferences.getInt(AppGlobals.blurViewCountKey, 0);
        if (getArguments().getBoolean("spotlight")) {
            if (blurViewCount > 0) {
                blurView.setVisibility(View.GONE);
                controlsLayout.setVisibility(View.VISIBLE);
            }
            // Long press is what starts a recording, so the listener is only attached where video
            // is allowed: always in spotlight, and in normal mode only when showVideo is set.
            captureButton.setOnLongClickListener(this);
            pressAndHoldText.setVisibility(View.VISIBLE);
            galleryButton.setVisibility(View.GONE);
            // Spotlight recordings use the spotlight limit; other recordings use the general limit.
            maxVideoLengthMS = AppGlobals.spotlightMaxVideoLengthMs;

        } else {
            blurView.setVisibility(View.GONE);
            controlsLayout.setVisibility(View.VISIBLE);

            if(justCamera) {
                galleryButton.setVisibility(View.GONE);
            } else {
                // Loads the newest gallery image in the background to use as the gallery button
                // thumbnail.
                new LoadLastGalleryPhoto().execute(new Void[0]);
                galleryButton.setVisibility(View.VISIBLE);
            }
            if(showVideo) {
                captureButton.setOnLongClickListener(this);
                pressAndHoldText.setVisibility(View.VISIBLE);
            }
            else {
                pressAndHoldText.setVisibility(View.GONE);
            }
            maxVideoLengthMS = AppGlobals.maxVideoLengthMs;
        }

        // Every mode gets the touch listener, because press and release drive the torch, the photo
        // and the end of a recording.
        captureButton.setOnTouchListener(this);
        cancelButton.setOnClickListener(this);
        flashButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without permissions the camera is never started here; the request result is handled in
        // onRequestPermissionsResult.
        if (!permissionManager.hasAllPermissions(showVideo)) {
            permissionManager.requestPermissions(showVideo, this);
        } else {

            if (!getArguments().getBoolean("spotlight")) {
                // Normal mode swaps the window to full screen while visible; onPause swaps the
                // flags back.
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            if (getArguments().getBoolean(reloadingFlag)) {
                blurView.setVisibility(View.GONE);
                controlsLayout.setVisibility(View.VISIBLE);
            }

            // Opens the camera chosen in onActivityCreated or by the last swap and connects it to
            // GPUImage.
            cameraController.start();

            // Refreshed after start because the flash button depends on whether the opened camera
            // is the front one.
            updateFlashIcon();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the camera was only started if permissions were held, so it is only
        // stopped in that case.
        if (permissionManager.hasAllPermissions(showVideo)) {

            cameraController.stop();

            // Saves the current camera index under "camera_view" so the next instance without a
            // valid argument reopens the same camera.
            AppGlobals.preferencesEditor.putInt("camera_view", cameraController.cameraIndex);
            AppGlobals.preferencesEditor.commit();

            // Stored in the arguments Bundle so it survives until the fragment resumes again.
            getArguments().putBoolean(reloadingFlag, true);

            if (!getArguments().getBoolean("spotlight")) {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        activity = getActivity();

        // A device with no cameras asks the host to close, but the rest of the setup below still
        // runs.
        if (Camera.getNumberOfCameras() <= 0) {
            callback.onCameraCloseRequested();
        }

        // Relies on maxVideoLengthMS already being set by onCreateView, since the bar maximum is
        // read once here.
        addProgressBar();

        File cacheRoot = FileUtils.getCacheDir(AppGlobals.application, "video-cache");
        if (cacheRoot != null) {
            // The folder name is the current time as day, month, year, hour, minute and second
            // digits, giving one folder per instance per second.
            videoPath = cacheRoot.getAbsolutePath()
                    + File.separator + new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(new Date());
        } else {
            Log.d("GpuCameraFragment", "IMP:: Video cache dir not found, trying Movies dir.");
            videoPath = Environment.getExternalStorageDirectory().getPath()
                                + File.separator + Environment.DIRECTORY_MOVIES
                                + File.separator
                                + "AcmeVideo"
                                + new SimpleDateFormat("ddMMyyyyHHmmss", Locale.US).format(new Date());
        }

        File vidDirectory = new File(videoPath);
        // mkdirs returning false only gets logged; recording later writes into this path
        // regardless.
        if(!vidDirectory.mkdirs()) {
            Log.d("GpuCameraFragment", "IMP:: Unable to create directory to save videos!");
        }

        // The GPUImage renders the camera preview into the surface view and writes captured
        // photos, whose path comes back through onPathSaved.
        gpuImage = new GPUImage(getActivity(), null);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_CROP);

        glSurfaceView = rootView.findViewById(R.id.surfaceView);
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setSaveListener(this);

        if(!getArguments().getBoolean("spotlight")) {
            enableOrientationListener();
        }

        cameraManager = new CameraHelper(getActivity());
        cameraController = new CameraController();
        // Accepts the argument index only when it names an existing camera, e.g. 1 with two
        // cameras; -1 or 2 falls back to the saved preference, default 0.
        int cameraIndex = getArguments().getInt("camera_view", -1);
        if(cameraIndex > -1 && cameraIndex < cameraManager.getCameraCount()) {
            cameraController.cameraIndex = cameraIndex;
        } else {
            cameraController.cameraIndex = AppGlobals.preferences.getInt("camera_view", 0);
        }

        swapButton.setOnClickListener(this);
        // Swapping only makes sense when both a front and a back camera exist, so the button is
        // hidden otherwise.
        if (!cameraManager.hasFrontCamera() || !cameraManager.hasBackCamera()) {
            // If either front or back is absent. Disable toggle.
            swapButton.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the listener once and reuses it; enabling only happens when the sensor can report
     * orientation, otherwise the orientation field stays at its last value.
     */
    public void enableOrientationListener() {
        if(orientationListener == null) {
            orientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    GpuImageCameraFragment.this.orientation = orientation;
                }
            };
        }

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    public void dismiss() {
        if (callback != null) {
            callback.onCameraCloseRequested();
        }
    }

    /**
     * Fades the intro overlay out, then in its end callback hides it and fades the controls in;
     * the controls become visible as the fade-in starts so they are not shown before the overlay
     * is gone.
     */
    private void hideIntro() {
        Animation out = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
        final Animation in = AnimationUtils.loadAnimation(activity, R.anim.fade_in);

        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                blurView.setVisibility(View.GONE);
                controlsLayout.startAnimation(in);
            }
        });

        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                controlsLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

        blurView.startAnimation(out);
    }

    /**
     * Fails fast with a RuntimeException if the host does not implement the listener, because the
     * callback is called without checks elsewhere.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnGpuImageCameraFragmentInteractionListener) {
            callback = (OnGpuImageCameraFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnGpuImageCameraFragmentInteractionListener");
        }
    }

    /**
     * Drops the host reference and releases the resources held by the inflated views.
     */
    @Override
    public void onDetach() {
        callback = null;
        if (rootView != null) {
            CommonUtils.releaseViewResources(rootView, true);
        }
        super.onDetach();
    }

    /**
     * Detaches every listener and stops the timer and orientation sensor so no callback reaches
     * views that are being destroyed; cameraController is set to null, so the camera must already
     * have been stopped in onPause.
     */
    @Override
    public void onDestroyView() {
        captureButton.setOnLongClickListener(null);
        captureButton.setOnTouchListener(null);
        cancelButton.setOnClickListener(null);
        swapButton.setOnClickListener(null);
        flashButton.setOnClickListener(null);
        rootView.setOnTouchListener(null);
        closeButton.setOnClickListener(null);
        blurView.setOnClickListener(null);
        gpuImage.setSaveListener(null);

        cameraController = null;
        if (timer != null) {
            timer.cancel();
        }
        timer = null;

        if (orientationListener != null && orientationListener.canDetectOrientation()) {
            orientationListener.disable();
        }

        orientationListener = null;

        Log.d("GpuCameraFragment", "onDestroyView called!");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        encoderListener = null;
    }

    @Override
    public void onUriSaved(Uri uri) {
    }

    @Override
    public void onPathSaved(final String path) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onImageReady(path);
            }
        });
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.btn_capture:
                if(!videoMode) {
                    setVideoMode(true);
                    // Start recording immediately.
                    startRecording();
                }
                break;
        }
        return false;
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean result = false;
        switch (view.getId()) {
            case R.id.btn_capture:
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Turns on the torch while the button is held when flash is set to on,
                        // lighting the scene before the photo or video.
                        cameraController.enableTorch();
                        break;

                    // The release is handled on a new thread. In video mode it stops the recording
                    // and then sets recordingFinished, which onEncoderStopped checks. In photo
                    // mode it waits 500 ms before the picture is taken.
                    case MotionEvent.ACTION_UP:
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // videoMode was set by onLongClick on the UI thread, so a short
                                // tap reaches the photo path and a held press reaches the
                                // recording path.
                                if(videoMode) {
                                    stopRecording();
                                    recordingFinished = true;
                                }
                                else {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    capturePicture();
                                }

                                // Puts the flash back to the chosen mode after the photo or
                                // recording, undoing the torch from ACTION_DOWN.
                                cameraController.disableTorch();
                            }
                        }).start();
                        break;
                }
                break;

            case R.id.spotlight_intro_outermost_rl:
                // This is to disable touch on parent.
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void request(String[] permissions, int permissionRequestCode) {
        requestPermissions(permissions, permissionRequestCode);
    }

    // Check the access result for the permissions.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                             int[] grantResults) {
        // If any needed permission is still missing after the dialog, the whole activity is
        // closed.
        if(!permissionManager.hasAllPermissions(showVideo)) {
            activity.finish();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close_iv:
                dismiss();
                break;

            case R.id.btn_cancel:
                callback.onCameraCloseRequested();
                break;

            case R.id.btn_flash:
                // Cycles the mode first, then redraws the icon from the new value.
                toggleFlash();
                updateFlashIcon();
                break;

            case R.id.btn_swap:
                // Swapping can change whether the front camera is active, which hides or shows the
                // flash button.
                cameraController.swapCamera();
                updateFlashIcon();
                break;

            case R.id.btn_gallery:
                // The gallery button is hidden when justCamera is set, and this check keeps a
                // stray click from opening it anyway.
                if(!justCamera)
                    callback.onGalleryRequested();
                break;

            case R.id.spotlight_intro_blur_view:
                hideIntro();
                break;

            case R.id.spotlight_intro_close_iv:
                dismiss();
                break;
        }
    }

    private void capturePicture(){
        // Passes the last sensor orientation so GPUImage can rotate the saved photo; the result
        // arrives in onPathSaved.
        gpuImage.capturePicture(orientation);
    }

    /**
     * Adds one progress bar with zero width and weight 1 so it fills the row; its maximum is the
     * recording limit, so progress is set directly in elapsed milliseconds.
     */
    public void addProgressBar() {
        progressBar = (ProgressBar) LayoutInflater.from(activity).inflate(R.layout.custom_video_recorder_progress_bar, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                (int) this.getResources().getDimension(R.dimen.video_recording_progress_bar_height));
        params.weight = 1.0f;
        progressBar.setLayoutParams(params);

        progressBar.setMax(maxVideoLengthMS);
        progressBarsLayout.addView(progressBar);
    }

    /**
     * Flash mode shared by every instance: 0 is off, 1 auto, 2 on; getFlashModeName maps it to the
     * Camera flash mode names.
     */
    private static int flashMode = 0;

    /**
     * With "auto" and "on" both supported the mode cycles 0 to 1 to 2 and back to 0; when
     * supportedFlashModes is null no branch matches and the mode is left unchanged.
     */
    public void toggleFlash() {
        if (isFlashOff() && supportedFlashModes != null && supportedFlashModes.contains("auto")) {
            flashMode = 1;
        } else if (isFlashAuto() && supportedFlashModes != null && supportedFlashModes.contains("on")) {
            flashMode = 2;
        } else if (isFlashOn() || (isFlashAuto() && supportedFlashModes != null)) {
            flashMode = 0;
        }

        // The new mode is pushed to the open camera at once, if there is one.
        if(cameraController != null) {
            cameraController.applyFlashMode();
        }
    }

    private String getFlashModeName() {
        // Any value other than 1 or 2 maps to "off".
        return (flashMode == 0 ? "off" : (flashMode == 1 ? "auto" : (flashMode == 2 ? "on" : "off")));
    }

    private void updateFlashIcon() {
        // Camera index 1 is treated as the front camera, and there the flash button is hidden.
        if(cameraController.isFrontCamera()) {
            flashButton.setVisibility(View.GONE);
        }
        else {
            flashButton.setVisibility(View.VISIBLE);
            if (isFlashOn()) {
                flashButton.setImageResource(R.drawable.flash_on);
            } else if(isFlashAuto()) {
                flashButton.setImageResource(R.drawable.flash_auto);
            } else if (isFlashOff()) {
                flashButton.setImageResource(R.drawable.flash_off);
            }
        }
    }

    public boolean isFlashOn() {
        return (flashMode == 2);
    }

    public boolean isFlashOff() {
        return (flashMode == 0);
    }

    public boolean isFlashAuto() {
        return (flashMode == 1);
    }

    /**
     * Leaves only the capture button and the progress bar visible while recording.
     */
    private void hideControlsForRecording() {
        cancelButton.setVisibility(View.GONE);
        flashButton.setVisibility(View.GONE);
        swapButton.setVisibility(View.GONE);
        galleryButton.setVisibility(View.GONE);
        pressAndHoldText.setVisibility(View.GONE);
        spotlightsButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Disables the swap button during recording so the camera is not released under the encoders.
     */
    private void setVideoMode(boolean videoMode) {
        this.videoMode = videoMode;
        if(videoMode)
            swapButton.setEnabled(false);
        else
            swapButton.setEnabled(true);
        Log.d("GpuCameraFragment", "Video mode: " + videoMode);
    }

    private void startRecording() {
        Log.d("GpuCameraFragment", "startRecording");
        try {
            hideControlsForRecording();
            // The muxer writes into the folder made in onActivityCreated.
            muxer = new VideoMuxer(videoPath + File.separator + "Part1.mp4");

            // The orientation is recorded in the file as the device was held when recording
            // started.
            muxer.setOrientation(orientation);

            // The video is 1280 high with width following the preview shape; a 1080 by 1920
            // surface gives ratio 0.5625 and a 720 by 1280 video.
            final float aspectRatio = (float) glSurfaceView.getWidth() / glSurfaceView.getHeight();
            int height = 1280;
            int width = (int) (height * aspectRatio);

            // Both encoders register themselves with the muxer when built, so they need not be
            // kept here; encoderListener hands the video encoder to GPUImage once it is prepared.
            new MediaVideoEncoder(muxer, encoderListener, width, height);

            new MediaAudioEncoder(muxer, encoderListener);

            muxer.setListener(this);

            // prepare must come before startRecording so the encoders are set up before frames and
            // audio flow.
            muxer.prepare();
            muxer.startRecording();

            // The timer caps the recording at maxVideoLengthMS and drives the progress bar.
            timer = startTimer();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from the release thread or from the timer's onFinish; both stop the muxer and cancel
     * the timer, so it can run twice without error.
     */
    private void stopRecording() {
        Log.d("GpuCameraFragment", "stopRecording");
        if (muxer != null) {
            muxer.stopRecording();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    @Override
    public void onEncoderStopped() {
         if(recordingFinished ) {
             activity.runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     // The callback may already be null if the fragment detached while the encoder
                     // was stopping.
                     if(callback != null)
                        callback.onVideoReady(videoPath, 0);
                     if(muxer != null) {
                         // Set listener to null. Guard the code.
                         muxer.setListener(null);
                         muxer = null;
                     }
                 }
             });
         }
    }

    /**
     * Progress is in milliseconds since the bar maximum equals maxVideoLengthMS.
     */
    public void updateElapsed(int elapsedMS) {
        Log.d("GpuCameraFragment", "elapsedMS: " + elapsedMS);
        progressBar.setProgress(elapsedMS);
    }

    public void onRecordingFinished() {
        recordingFinished = true;
    }

    private CountDownTimer startTimer() {
        // Ticks every 100 ms; with a 30000 ms limit and 29900 ms left, elapsedMS becomes 100.
        return new CountDownTimer(maxVideoLengthMS, 100) {
            @Override
            public void onTick(long leftTimeInMilliseconds) {
                elapsedMS = maxVideoLengthMS - (int)leftTimeInMilliseconds;
                Log.d("GpuCameraFragment", "millisUntilFinished: " + leftTimeInMilliseconds
                        + ", maxVideoLengthMS: " + maxVideoLengthMS + ", elapsedMS: " + elapsedMS);
                updateElapsed(elapsedMS);
            }

            @Override
            public void onFinish() {
                // Reaching the limit ends the recording the same way a release does, so
                // onEncoderStopped will report the video.
                stopRecording();
                onRecordingFinished();
            }
        }.start();
    }

    /**
     * Finds the newest image in the device gallery in the background and then loads it as the
     * gallery button thumbnail.
     */
    private class LoadLastGalleryPhoto extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] objects) {
            return queryLastPhotoPath((Void[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showLastPhoto((String) o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            onProgress((Void[]) values);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Queries only the file path column, with "limit 1" appended to the sort order so the
         * newest image by modification date comes first; lastPhotoPath stays unchanged when no row
         * is found.
         */
        protected String queryLastPhotoPath(Void... params) {

            String status;

            try {
                Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

                String[] projection = {MediaStore.Images.Media.DATA};

                Cursor imageCursor = getActivity().getContentResolver().query(uri, projection, "", null, MediaStore.Images.Media.DATE_MODIFIED + " DESC limit 1");
                // Must close cursor to avoid memory leaks!

                for (int i = 0; i < imageCursor.getCount(); i++) {
                    imageCursor.moveToPosition(i);
                    int dataColumnIndex = imageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    lastPhotoPath = imageCursor.getString(dataColumnIndex);
                }
                imageCursor.close();
                // The returned status is not used by showLastPhoto, which reads lastPhotoPath
                // directly.
                status = "success";

            } catch (Exception e) {
                e.printStackTrace();
                status = null;
            }

            return status;
        }

        protected void onProgress(Void... values) {

        }

        /**
         * Uses the path as the button tag so LoadImage can tell whether its result still belongs
         * to this button.
         */
        protected void showLastPhoto(String status) {
            galleryButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
            galleryButton.setTag(lastPhotoPath);
            galleryButton.setImageBitmap(null);

            LoadImage imageLoader = new LoadImage(galleryButton);
            // Decoding runs on the app's shared executor rather than the default serial one.
            imageLoader.executeOnExecutor(AppGlobals.taskExecutor);
            galleryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes a small thumbnail off the UI thread and shows it only if the target view still
     * expects the same path.
     */
    private class LoadImage extends AsyncTask {

        private ImageView imageView = null;
        private String imagePath = null;

        public LoadImage(ImageView image) {
            // Without a view or a tag both fields stay null, and the task then decodes and sets
            // nothing.
            if (image != null && image.getTag() != null) {
                imageView = image;
                imagePath = image.getTag().toString();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeThumbnail(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            setThumbnail((Bitmap) o);
        }

        protected Bitmap decodeThumbnail(Object... args) {
            Bitmap bitmap = null;
            try {
                if (imagePath != null) {
                    File imageFile = new File(imagePath);
                    if (imageFile.exists()) {
                        // Asks for a size of 40 by 40, enough for the small gallery button; a
                        // missing file leaves the result null.
                        bitmap = BitmapUtils.decodeScaledFile(imageFile.getAbsolutePath(), 40, 40);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }

        protected void setThumbnail(Bitmap thumbnail) {
            // The tag check drops a result whose view was pointed at another image while decoding
            // ran.
            if (imageView != null && thumbnail != null && imageView.getTag() != null && imageView.getTag().toString().equals(imagePath)) {
                imageView.setImageBitmap(thumbnail);
            }
        }
    }

    /**
     * Opens, switches and releases the device camera and feeds it into GPUImage; cameraIndex is
     * read and written by the fragment to restore the last choice.
     */
    private class CameraController {
        private Camera camera;

        private int cameraIndex = 0;

        public void start() {
            applyCamera(cameraIndex);
        }

        public void stop() {
            releaseCamera();
        }

        void swapCamera() {
            releaseCamera();
            // Wraps around the camera count: with two cameras the index goes 0, 1, 0.
            cameraIndex = (cameraIndex + 1) % cameraManager.getCameraCount();
            applyCamera(cameraIndex);
        }

        boolean isFrontCamera() {
            return cameraIndex == 1;
        }

        /**
         * If the camera cannot be opened, nothing is set up and GPUImage shows no preview;
         * supportedFlashModes keeps the values from the previous camera.
         */
        private void applyCamera(int cameraIndex) {
            camera = openCameraById(cameraIndex);
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                // Continuous picture focus is set only when the camera lists it.
                if (parameters.getSupportedFocusModes().contains(
                        Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }

                supportedFlashModes = parameters.getSupportedFlashModes();

                List<int[]> cameraFps = parameters.getSupportedPreviewFpsRange();
                List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
                // Aims for a 1280 by 720 preview; closestSize is null if the camera reports no
                // sizes or none fit.
                Camera.Size closestSize = chooseClosestSize(previewSizes, 1280, 720);
                Log.d("GpuCameraFragment", String.format(Locale.US, "closestSize.width: %d, closestSize.height: %d",
                        closestSize.width, closestSize.height));
                parameters.setPreviewSize(closestSize.width, closestSize.height);
                cameraFps = parameters.getSupportedPreviewFpsRange();

                for(int fpsIndex = 0; cameraFps != null && fpsIndex < cameraFps.size(); fpsIndex++) {
                    int range[] = cameraFps.get(fpsIndex);
                    Log.d("GpuCameraFragment", String.format(Locale.US, "[%d] minFps: %d, maxFps: %d.", fpsIndex, range[0], range[1]));
                }

                camera.setParameters(parameters);

                // Rotation for the current display and a horizontal flip for a front-facing
                // camera, so the preview looks like a mirror.
                int orientation = cameraManager.getDisplayOrientation(GpuImageCameraFragment.this.getActivity(), cameraIndex);
                CameraHelper.CameraInfo info = new CameraHelper.CameraInfo();
                cameraManager.getCameraInfo(cameraIndex, info);
                boolean flipHorizontal = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);

                gpuImage.setUpCamera(camera, orientation, flipHorizontal, false);
            }
        }

        /**
         * First pass keeps sizes within 0.1 of the target ratio and no larger than the target,
         * choosing the height closest to it: for 1280 by 720, 1920 by 1080 is too large, 640 by
         * 480 has the wrong ratio and 1280 by 720 wins with difference 0.
         */
        Camera.Size chooseClosestSize(List<Camera.Size> sizes, int width, int height) {
            final double ASPECT_TOLERANCE = 0.1;
            double targetRatio = (double) width / height;
            if (sizes == null) return null;

            Camera.Size optimalSize = null;
            double minDiff = Double.MAX_VALUE;

            int targetHeight = height;

            // Try to find an size match aspect ratio and size
            for (Camera.Size size : sizes) {
                double ratio = (double) size.width / size.height;
                if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
                if (size.width > width || size.height > height)
                    continue;
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }

            // Cannot find the one match the aspect ratio, ignore the requirement
            if (optimalSize == null) {
                minDiff = Double.MAX_VALUE;
                for (Camera.Size size : sizes) {
                    if (height < size.height) {
                        continue;
                    }
                    if (Math.abs(size.height - targetHeight) < minDiff) {
                        optimalSize = size;
                        minDiff = Math.abs(size.height - targetHeight);
                    }
                }
            }
            return optimalSize;
        }

        /**
         * Torch is used only when flash is set to on, so the light stays on for as long as the
         * button is held.
         */
        private void enableTorch() {
            if(getFlashModeName().equals("on") && camera != null) {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(p);
            }
        }

        private void disableTorch() {
            // Sets the flash back to "on", the chosen mode, after the torch.
            if(getFlashModeName().equals("on") && camera != null) {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(getFlashModeName());
                camera.setParameters(p);
            }
        }

        private void applyFlashMode() {
            if(camera != null) {
                Camera.Parameters p = camera.getParameters();
                p.setFlashMode(getFlashModeName());
                camera.setParameters(p);
            }
        }

        /**
         * Open failures are only logged and return null, which applyCamera checks.
         */
        private Camera openCameraById(int cameraIndex) {
            Camera camera = null;
            try {
                camera = cameraManager.openCamera(cameraIndex);
            } catch (Exception rex) {
                rex.printStackTrace();
            }

            return camera;
        }

        /**
         * GPUImage lets go of the camera first, then the preview stops, the frame callback is
         * cleared and the camera is released so another app or a swap can open it.
         */
        private void releaseCamera() {
            gpuImage.releaseCamera();

            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        }

    }

    /**
     * Implemented by the host activity: close requests, opening the gallery and delivery of a
     * finished video folder or saved photo path.
     */
    public interface OnGpuImageCameraFragmentInteractionListener {
        void onCameraCloseRequested();
        void onGalleryRequested();
        void onVideoReady(String videoPath, int maxWidth);
        void onImageReady(String imagePath);
    }
}
