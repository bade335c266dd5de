/*
 * A screen that loads an image from a file path, shows it in an ImageRectCropView with a hole
 * overlay on top, and hands the cropped bitmap to the host activity. onActivityCreated wires the
 * views, chooses between a pre-crop to the target size and the original image, then starts
 * LoadImageTask. Pressing the update button or the next menu item starts CropImageTask, which
 * reads the crop from the view in the background and passes it to the ImageCropListener on the UI
 * thread. Both tasks run on AppGlobals.taskExecutor and share the fields imagePath, cropView and
 * croppedBitmap. The window is fullscreen only while the fragment is resumed.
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

import com.talronix.pepoandroid.customview.OverlayHoleView;
import com.talronix.pepoandroid.customview.imagecrop.view.ImageRectCropView;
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
 * Also takes touches on the root view and the crop view's touch callbacks; the crop-area callback
 * does nothing.
 */
public class RectangularCropperFragment extends Fragment implements View.OnClickListener,
        View.OnTouchListener, ImageRectCropView.CropTouchListener2 {

    private Button submitButton;
    private ProgressBar progressBar;
    private ImageCropListener listener;
    private String imagePath;
    /**
     * When both are above zero the source image is pre-cropped to this size before display; zero
     * or negative in either selects the original image.
     */
    private float targetWidth, targetHeight;
    private ImageRectCropView cropView;
    /**
     * Resolved when the fragment object is built, before any lifecycle call.
     */
    private File outputDirectory = CommonUtils.getAppMediaDirectory();
    /**
     * Set only on the pre-crop path and stays null otherwise, which is fine because only that path
     * reads it.
     */
    private String outputPath;
    /**
     * Written by CropImageTask on a background thread and read in its onPostExecute on the UI
     * thread.
     */
    private Bitmap croppedBitmap;
    private boolean useOriginalSize;
    private PepoTextView backButton;
    private PepoButton updateButton;
    private FrameLayout innerFrameLayout;
    private View rootView;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * @param imagePath
     * @return A new instance of fragment RectangularCropperFragment.
     */
    public static RectangularCropperFragment newInstance(String imagePath, float targetWidth,
                                                         float targetHeight) {

        // The fields are set directly and also copied into the arguments Bundle, so onCreate can
        // restore them when the framework rebuilds the fragment through the empty constructor.
        RectangularCropperFragment fragment = new RectangularCropperFragment();
        fragment.imagePath = imagePath;
        fragment.targetWidth = targetWidth;
        fragment.targetHeight = targetHeight;
        Bundle args = new Bundle();
        args.putString("imagePath", imagePath);
        args.putFloat("targetWidth", targetWidth);
        args.putFloat("targetHeight", targetHeight);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this constructor to rebuild the fragment; the values then come back from
     * the arguments.
     */
    public RectangularCropperFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Arguments override the field values, so the Bundle is what decides imagePath and the
        // target size.
        if (getArguments() != null) {
            imagePath = getArguments().getString("imagePath");
            targetWidth = getArguments().getFloat("targetWidth");
            targetHeight = getArguments().getFloat("targetHeight");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the fullscreen flag set in onResume, so the activity regains its status bar once
        // this screen leaves the foreground.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        setHasOptionsMenu(true);
        // The layout is kept in rootView, because later lookups in onActivityCreated, setupToolbar
        // and onDetach go through it.
        rootView = inflater.inflate(R.layout.fragment_rectangular_cropper, container, false);
        // onTouch returns true for root_view, so touches on empty areas are consumed here and not
        // passed to views behind this fragment.
        rootView.findViewById(R.id.root_view).setOnTouchListener(this);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        /******Handle toolbar back click********/
        setupToolbar();

        //Hide the keyboard
        CommonUtils.hideKeyboard(activity);

        // These lookups run after setupToolbar, which has already read rootView; submitButton is
        // the same button, so showProgress hides the control that starts a crop.
        updateButton = (PepoButton) rootView.findViewById(R.id.updateButton);
        updateButton.setOnClickListener(this);
        cropView = (ImageRectCropView) rootView.findViewById(R.id.gallery_image);
        cropView.setmTouchListener(this);
        progressBar = (ProgressBar) rootView.findViewById(R.id.load_progress);
        submitButton = updateButton;
        innerFrameLayout = (FrameLayout) rootView.findViewById(R.id.innermost_frame_layout);

        // Check if predefined cropped dimensions is set or not...
        if (targetWidth > 0 && targetHeight > 0) {
            // Example of the file name: Calendar.MONTH starts at zero and no field is padded, so
            // hour 14, minute 7, second 9 end the name with "1479" before ".jpg".
            useOriginalSize = false;

            // Set cropped image path...
            Calendar calendar = Calendar.getInstance();
            String fileName = calendar.get(Calendar.MONTH) + "" +
                    calendar.get(Calendar.DAY_OF_MONTH) + calendar.get(Calendar.YEAR)
                    + calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) +
                    calendar.get(Calendar.SECOND) + ".jpg";
            // The path is built here, but the file is written only when LoadImageTask calls
            // ImageCropper.cropImage.
            outputPath = outputDirectory.getAbsolutePath() + File.separator + fileName;
        } else {
            //Indicates that where no width and height are not provided
            useOriginalSize = true;
        }
        //Load the image for cropping
        loadImage();
    }

    /**
     * Without an attached listener nothing runs, since the result would have nowhere to go.
     */
    public void submitCrop() {
        if (listener != null) {
            new CropImageTask().executeOnExecutor(AppGlobals.taskExecutor);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ImageCropListener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof ImageCropListener) {
            listener = (ImageCropListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnShowParticipantFragmentInteractionListener");
        }
    }

    /**
     * Assumes onActivityCreated has run, since backButton, updateButton and cropView are assigned
     * there; clearing the listeners drops the references from the views back to this fragment
     * before the view resources are released.
     */
    @Override
    public void onDetach() {
        listener = null;
        backButton.setOnClickListener(null);
        updateButton.setOnClickListener(null);
        rootView.findViewById(R.id.root_view).setOnTouchListener(null);
        cropView.setmTouchListener(null);
        CommonUtils.releaseViewResources(rootView, true );
        super.onDetach();
    }

    /**
     * Adds no items of its own; the app_bar_next item handled below has to come from elsewhere.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's next item does the same thing as the update button.
            case R.id.app_bar_next:
                submitCrop();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_bar_back:
                // The back view built in setupToolbar carries this id, so a tap closes the cropper
                // by popping the back stack.
                getFragmentManager().popBackStack();
                break;

            case R.id.updateButton:
                // This catch sees only failures that happen while the task starts; errors inside
                // the task are caught in doInBackground. Hiding the progress brings the button
                // back.
                try {
                    submitCrop();
                } catch (Exception e) {
                    showProgress(false);
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only root_view is consumed; touches on any other view return false and keep normal
        // handling.
        boolean handled = false;
        switch (v.getId()) {
            case R.id.root_view:
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * The back control is built in code and given the id app_bar_back so that onClick's switch
     * routes it, then the toolbar becomes the activity's action bar with its title hidden.
     */
    private void setupToolbar() {
        Activity activity = getActivity();
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);
        toolbar.setBackgroundColor(Color.BLACK);
        backButton = new PepoTextView(activity);
        backButton.setId(R.id.app_bar_back);
        backButton.setTextColor(activity.getResources().getColor(R.color.white));
        backButton.setBackgroundResource(android.R.color.transparent);
        backButton.setCompoundDrawablesWithIntrinsicBounds(activity.getResources().getDrawable(R.drawable.
                close_blue_big), null, null, null);
        backButton.setOnClickListener(this);
        ToolbarHelper.addBackButtonView(activity, toolbar, backButton);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The action bar is checked for null before the title setting is changed.
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void loadImage() {
        new LoadImageTask().executeOnExecutor(AppGlobals.taskExecutor);
    }

    /**
     * Progress bar and submit button are never visible together, so a second tap can't start while
     * a task is showing progress.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(boolean show) {

        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);

        submitButton.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * decodedBitmap stays null if decoding fails; onImageLoaded still hands that value to the crop
     * view.
     */
    public class LoadImageTask extends AsyncTask<Void, Void, String> {
        Bitmap decodedBitmap = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;
            try {
                // The "success" string is returned, but onImageLoaded does not read it.
                decodeAndResize();
                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            onImageLoaded(s);
        }

        protected void onImageLoaded(String result) {
            // Skips the UI work if the fragment lost its activity while the task was running.
            if (getActivity() != null) {
                showProgress(false);
                cropView.setImageBitmap(decodedBitmap);
                addPlaceholderOverlay();
            }
        }

        @Override
        protected void onCancelled() {
            if (getActivity() != null) {
                showProgress(false);
            }
        }

        /**
         * On the pre-crop path imagePath is replaced by the path cropImage returns, so every later
         * decode, including the EXIF lookup, reads that file.
         */
        private void decodeAndResize() {
            try {
                if (imagePath != null) {
                    if (!useOriginalSize) {
                        imagePath = ImageCropper.cropImage(imagePath, outputPath, (int) targetWidth,
                                (int) targetHeight);
                    }

                    //Re-sized the image to fit into memory
                    decodedBitmap = BitmapFactory.decodeFile(imagePath);
                    // Only one branch applies: width is checked first, height only when width is
                    // under AppGlobals.maxImageSize. An over-limit image is decoded again aiming
                    // at half the limit along the side that hit it. Only an image under the limit
                    // in both sides goes through compressAndDecodeJpeg and applyExifRotation.
                    if (decodedBitmap!= null) {
                        Log.d(getClass().getName(), "Image width: " + decodedBitmap.getWidth() +
                                ", height: " + decodedBitmap.getHeight());
                        if (decodedBitmap.getWidth() >= AppGlobals.maxImageSize) {
                            decodedBitmap = BitmapUtils.decodeScaledFileByDimension(imagePath,
                                    AppGlobals.maxImageSize/2, "width");

                        } else if (decodedBitmap.getHeight() >= AppGlobals.maxImageSize) {
                            decodedBitmap = BitmapUtils.decodeScaledFileByDimension(imagePath,
                                    AppGlobals.maxImageSize/2, "height");

                        } else {
                            decodedBitmap = BitmapUtils.compressAndDecodeJpeg(decodedBitmap,
                                    decodedBitmap.getWidth(), decodedBitmap.getHeight());
                            decodedBitmap = BitmapUtils.applyExifRotation(decodedBitmap,
                                    imagePath);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called after setImageBitmap, so the hole takes the size of the crop rectangle the view
         * reports for the loaded image; the overlay fills innerFrameLayout on top of the image.
         */
        private void addPlaceholderOverlay() {
            RectF cropRect = cropView.getCropRect();
            OverlayHoleView overlayHoleView = new OverlayHoleView(getActivity(), (int) cropRect.width(),
                    (int) cropRect.height());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            //Remove the background image...
            overlayHoleView.setBackground(null);
            innerFrameLayout.addView(overlayHoleView);
            // Layout params are applied after addView; MATCH_PARENT in both directions makes the
            // overlay cover the whole frame.
            overlayHoleView.setLayoutParams(params);
        }
    }

    /**
     * Runs the crop off the UI thread and delivers the result in onPostExecute.
     */
    public class CropImageTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            String result = null;
            try {
                //Create cropped image...
                captureCroppedImage();
                result = "success";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            notifyListener(s);
        }

        /**
         * The listener gets croppedBitmap even when it is null because cropView was null; progress
         * is hidden only if a listener is still attached.
         */
        protected void notifyListener(String result) {
            if (listener != null) {
                listener.onImageCropped(croppedBitmap);
                showProgress(false);
            }
        }

        @Override
        protected void onCancelled() {
            if (getActivity() != null) {
                showProgress(false);
            }
        }

        /**
         * getCroppedImage runs on the background thread and its result goes into the shared field
         * that notifyListener reads.
         */
        private void captureCroppedImage() {
            if (cropView != null) {
                croppedBitmap = cropView.getCroppedImage();
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment; it receives the cropped image.
     */
    public interface ImageCropListener {
        /**
         * Called on the UI thread with the bitmap from the crop view, which may be null.
         */
        void onImageCropped(Bitmap croppedBitmap);
    }

    /**
     * Crop-area changes need no action here; the overlay keeps the size worked out when the image
     * loaded.
     */
    @Override
    public void onCropAreaChanged() {

    }

}
