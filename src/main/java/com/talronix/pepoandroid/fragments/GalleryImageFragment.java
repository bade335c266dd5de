/*
 * Shows a gallery image full screen so the user can crop it, then hands the cropped bitmap to the
 * host activity. The path, target size and output file set up in newInstance, onCreate and
 * onActivityCreated feed LoadImageTask. That task may pre-crop the file to the target size, then
 * decodes and downsizes it off the UI thread and shows it in the crop view under a circular
 * overlay. The update button or the next menu item then runs CropImageTask, which scales the crop
 * view's selection to at most maxSize and passes it to the listener. Both tasks share the
 * progress/button toggle in showProgress, and the host activity must implement
 * OnGalleryImageInteractionListener.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.talronix.pepoandroid.customview.CircleOverlayView;
import com.talronix.pepoandroid.customview.imagecrop.view.ImageCropView;
import com.talronix.pepoandroid.customview.typeface.PepoButton;
import com.talronix.pepoandroid.customview.typeface.PepoTextView;
import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.ImageCropper;
import com.talronix.pepoandroid.helpers.ToolbarHelper;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.io.File;
import java.util.Calendar;

/**
 * Acts as the click and touch listener for its own views, so onClick and onTouch dispatch on view
 * ids.
 */
public class GalleryImageFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {

    private View rootView;
    private ImageCropView cropView;
    private ProgressBar progressBar;
    private FrameLayout innermostFrame;
    private Button button;
    private PepoButton submitButton;
    private PepoTextView backButton;

    /**
     * Written by CropImageTask on a worker thread, read in its onPostExecute on the UI thread, and
     * cleared in onDestroy.
     */
    private Bitmap croppedBitmap;

    /**
     * Host activity, set in onAttach and cleared in onDetach; while null, crops are neither
     * started nor delivered.
     */
    private OnGalleryImageInteractionListener listener;

    /**
     * Target size for the pre-crop in LoadImageTask; the step runs only when both values are
     * positive.
     */
    private float targetHeight;
    private float targetWidth;

    /**
     * Upper bound passed to BitmapUtils.scaleToMax for the delivered crop.
     */
    private int maxSize = 512;
    private int fallbackSize = 512;

    private static final String ARG_IMAGE_PATH = "imagePath";
    private static final String ARG_TARGET_WIDTH = "targetWidth";
    private static final String ARG_TARGET_HEIGHT = "targetHeight";

    private String imagePath;
    /**
     * True when no positive target size was given, so decodeImage reads the original file instead
     * of a pre-cropped copy.
     */
    private boolean skipProcessing;

    private File tempDir = CommonUtils.getAppMediaDirectory();
    /**
     * Destination of the pre-cropped JPEG inside tempDir; assigned only when skipProcessing is
     * false.
     */
    private String outputPath;

    /**
     * Values are also stored in the fragment arguments. A non-positive width or height disables
     * cropping in the load task.
     */
    public static GalleryImageFragment newInstance(String imagePath, float targetWidth, float targetHeight) {
        GalleryImageFragment galleryImageFragment = new GalleryImageFragment();
        galleryImageFragment.imagePath = imagePath;
        galleryImageFragment.targetWidth = targetWidth;
        galleryImageFragment.targetHeight = targetHeight;
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        args.putFloat(ARG_TARGET_WIDTH, targetWidth);
        args.putFloat(ARG_TARGET_HEIGHT, targetHeight);
        galleryImageFragment.setArguments(args);
        return galleryImageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read again because a fragment recreated by the framework through its
        // no-arg constructor loses the fields set in newInstance.
        Bundle args = getArguments();
        if (args != null) {
            imagePath = args.getString(ARG_IMAGE_PATH);
            targetWidth = args.getFloat(ARG_TARGET_WIDTH);
            targetHeight = args.getFloat(ARG_TARGET_HEIGHT);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the full-screen flag set in onResume, so the window returns to normal while this
        // fragment is paused.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fragment_gallery_image, container, false);

        // The touch listener on root_view is onTouch, which consumes every touch it receives
        // there.
        rootView.findViewById(R.id.root_view).setOnTouchListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.app_bar_back:
                listener.onBackClicked();
                break;
            case R.id.updateButton:
                // executeOnExecutor runs onPreExecute, which shows progress, before handing the
                // task to the executor. A failure at that point is caught here, and the button is
                // shown again.
                try {
                    startCropTask();
                }
                catch (Exception e) {
                    showProgress(false);
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();

        // setupToolbar assigns backButton, which onDestroy later uses.
        setupToolbar();

        CommonUtils.hideKeyboard(activity);

        submitButton = (PepoButton) rootView.findViewById(R.id.updateButton);
        submitButton.setOnClickListener(this);

        // Get the widgets reference from XML layout
        cropView = (ImageCropView) rootView.findViewById(R.id.gallery_image);

        progressBar = (ProgressBar) rootView.findViewById(R.id.load_progress);
        // button and submitButton are the same view; showProgress toggles it through button.
        button = submitButton;

        innermostFrame = (FrameLayout) rootView.findViewById(R.id.innermost_frame_layout);

        // A positive target width and height turn on the pre-crop step and give it an output file;
        // otherwise decodeImage uses imagePath as it is.
        if (targetWidth > 0 && targetHeight > 0) {
            skipProcessing = false;
            Calendar calendar = Calendar.getInstance();
            // The name joins month (zero-based, as in Calendar), day, year, hour, minute and
            // second with no padding or separators. For example, hour 9, minute 7 and second 3 add
            // "973".
            String dateTimeString = "" + calendar.get(Calendar.MONTH) + calendar.get(Calendar.DATE) + calendar.get(Calendar.YEAR)
                    + calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND);
            String fileName = dateTimeString + ".jpg";
            outputPath = tempDir.getAbsolutePath() + File.separator + fileName;
        }
        else {
            skipProcessing = true;
        }

        // Loading starts only after the views above are looked up, since the task's callbacks use
        // progressBar, button, cropView and innermostFrame.
        startLoadTask();
    }

    public void startCropTask() {
        // Without an attached listener no task starts, because the result would have nowhere to
        // go.
        if (listener != null) {
            new CropImageTask().executeOnExecutor(AppGlobals.taskExecutor, new Void[0]);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface; any other context makes attachment fail at once.
        if (context instanceof OnGalleryImageInteractionListener) {
            listener = (OnGalleryImageInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnShowParticipantFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Relies on onActivityCreated having run, since submitButton and backButton are assigned
        // there.
        croppedBitmap = null;
        submitButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        rootView.findViewById(R.id.root_view).setOnTouchListener(null);
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The next menu item starts the same crop path as the update button, but without the
            // try/catch that onClick puts around it.
            case R.id.app_bar_next:
                startCropTask();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true for root_view marks its touch events as consumed, so they are not passed
        // on to other views. Any other view gets false and keeps its default handling.
        boolean result = true;
        switch (view.getId()) {
            case R.id.root_view:
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    private void setupToolbar() {
        Activity activity = getActivity();

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        toolbar.setBackgroundColor(Color.BLACK);

        // Built in code and given the app_bar_back id, so its clicks reach the back case in
        // onClick.
        backButton = new PepoTextView(activity);
        backButton.setId(R.id.app_bar_back);
        backButton.setTextColor(activity.getResources().getColor(R.color.white));
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setCompoundDrawablesWithIntrinsicBounds(
                activity.getResources().getDrawable(R.drawable.close_blue_big), null, null, null);
        backButton.setOnClickListener(this);

        ToolbarHelper.addBackButtonView(activity, toolbar, backButton);

        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void startLoadTask() {
        new LoadImageTask().executeOnExecutor(AppGlobals.taskExecutor, new Void[0]);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // The progress bar and submit button always take opposite visibility, so the button is
        // gone while a task runs.
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);

        button.setVisibility(show ? View.GONE : View.VISIBLE);
    }


    /**
     * Implemented by the host activity. onGalleryImageCropped receives the final scaled crop, and
     * onBackClicked receives the toolbar close click.
     */
    public interface OnGalleryImageInteractionListener {
        void onGalleryImageCropped(Bitmap croppedBitmap);

        void onBackClicked();
    }

    /**
     * Raw AsyncTask: the background step returns "success" or null as an Object, and the bitmap
     * field carries the decoded image from the worker thread to onLoadFinished.
     */
    public class LoadImageTask extends AsyncTask {

        Bitmap bitmap = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onLoadFinished((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        protected String loadInBackground(Void... params) {
            // Stays null when decodeImage throws, which onLoadFinished treats as failure and so
            // skips showing the image.
            String result = null;
            try {
                decodeImage();
                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onLoadFinished(String result) {
            Activity activity = getActivity();
            // A null activity means the fragment was detached before loading finished, so the
            // views are left untouched.
            if (activity != null) {
                showProgress(false);

                if (result != null) {
                    cropView.setImageBitmap(bitmap);

                    addCropOverlay();
                }
            }
        }

        @Override
        protected void onCancelled() {
            Activity activity = getActivity();
            if (activity != null) {
                showProgress(false);
            }
        }

        private void decodeImage() {
            try {
                if (imagePath != null) {
                    if (!skipProcessing) {
                        // The pre-cropped copy is written to outputPath, and the returned path
                        // replaces imagePath, so every later decode reads the cropped file. The
                        // targets are truncated to int, e.g. 300.7 becomes 300.
                        imagePath = ImageCropper.cropImage(
                                imagePath, outputPath, (int) targetWidth, (int) targetHeight);
                    }
                    bitmap = BitmapFactory.decodeFile(imagePath);
                    // An undecodable file returns here without throwing, so loadInBackground still
                    // reports success and the crop view receives a null bitmap.
                    if (bitmap == null) {
                        return;
                    }
                    Log.d(getClass().getName(), "Image width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());

                    // Width is checked first. An image whose width reaches AppGlobals.maxImageSize
                    // is re-decoded from the file, scaled by width to half that limit, whatever
                    // its height. The height branch runs only for narrower images. Only images
                    // under the limit in both dimensions are recompressed and get EXIF rotation.
                    if (bitmap.getWidth() >= AppGlobals.maxImageSize) {
                        bitmap = BitmapUtils.decodeScaledFileByDimension(imagePath, AppGlobals.maxImageSize / 2, "width");
                    }
                    else if (bitmap.getHeight() >= AppGlobals.maxImageSize) {
                        bitmap = BitmapUtils.decodeScaledFileByDimension(imagePath, AppGlobals.maxImageSize / 2, "height");
                    }
                    else {
                        bitmap = BitmapUtils.compressAndDecodeJpeg(bitmap, bitmap.getWidth(), bitmap.getHeight());
                        bitmap = BitmapUtils.applyExifRotation(bitmap, imagePath);
                    }
                }
            }
            catch (Exception e) {
                // Failures are passed on, so loadInBackground reports no result after a failed
                // decode.
                e.printStackTrace();
                throw new RuntimeException(e);
            }

        }

        private void addCropOverlay() {
            // The crop rect is read after onLoadFinished has set the bitmap. The circle's radius
            // is half the rect's width, e.g. a 600-pixel-wide rect gives radius 300.
            RectF rectF = cropView.getCropRect();
            CircleOverlayView circleOverlayView = new CircleOverlayView(getActivity(), (int) rectF.width() / 2);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            circleOverlayView.setBackground(null);
            innermostFrame.addView(circleOverlayView);
            // Set after addView, these params replace the ones addView assigned, so the overlay
            // fills the frame.
            circleOverlayView.setLayoutParams(lp);
        }
    }

    /**
     * Same raw AsyncTask pattern as LoadImageTask, but the result is stored in the fragment's
     * croppedBitmap and not in this task's bitmap field.
     */
    public class CropImageTask extends AsyncTask {

        Bitmap bitmap = null;

        @Override
        protected Object doInBackground(Object[] params) {
            return cropInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            finishCrop((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        protected String cropInBackground(Void... params) {
            String result = null;
            try {
                cropImage();
                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void finishCrop(String result) {
            // croppedBitmap is delivered only if cropping did not throw. If cropView was null it is
            // null or still holds the previous crop.
            if ( listener != null) {
                if (result != null) {
                    listener.onGalleryImageCropped(croppedBitmap);
                }

                // Progress is reset only while a listener is attached; after onDetach it stays as
                // it was.
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            Activity activity = getActivity();
            if (activity != null) {
                showProgress(false);
            }
        }

        private void cropImage() {
            if (cropView != null) {
                // Runs on the worker thread. The crop view's selection is scaled by
                // BitmapUtils.scaleToMax with maxSize, which starts at 512.
                croppedBitmap = BitmapUtils.scaleToMax(cropView.getCroppedImage(), maxSize);
            }
        }
    }
}
