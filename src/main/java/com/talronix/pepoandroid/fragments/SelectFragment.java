/*
 * Shows a full-screen preview of an image file named in the arguments and reports Done or Redo to
 * the host activity's OnSelectListener. onCreate reads the path, onCreateView starts an
 * ImageAsyncTask that decodes a downsampled bitmap in the background, and the result is shown on
 * the UI thread, with the done button visible only if a bitmap was produced. When both crop sizes
 * are positive, the task first center-crops the image to those sizes and writes a new JPEG with
 * normal orientation. It then deletes the source, points filePath at the new file and asks the
 * media scanner to index it.
 */
package com.talronix.pepoandroid.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.talronix.pepoandroid.helpers.AppGlobals;
import com.talronix.pepoandroid.helpers.BitmapUtils;
import com.talronix.pepoandroid.helpers.utils.CommonUtils;
import com.talronix.production.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import okhttp3.MediaType;

public class SelectFragment extends Fragment implements View.OnClickListener, View.OnTouchListener{


    public interface OnSelectListener{
        void onImageConfirmed(String imageUrlFromList, float cropWidth, float cropHeight);

        void onRedo();
    }

    private ProgressBar progressBar;
    private View rootView;
    private SelectFragment.OnSelectListener listener;

    /**
     * Sample size from BitmapUtils, truncated to int when decoding.
     */
    private float scale;
    private File outputDir;
    private String fileName;
    private String filePath;
    private static final MediaType MEDIA_TYPE_JPEG
            = MediaType.parse("image/jpeg");
    /**
     * Kept in a field so the scanner client's callbacks can call scanFile and disconnect on it.
     */
    private MediaScannerConnection scanner;

    ImageView imageView;
    ImageView doneButton;
    ImageView redoButton;
    MenuItem menuItem;

    /**
     * Cropping in loadBitmap happens only when both of these are greater than 0.
     */
    int cropWidth;
    int cropHeight;

    ViewGroup container;
    Activity activity;

    RelativeLayout bottomPanel;
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null){
           // When arguments exist they must contain a "fileName" string. fileName is its last path
           // segment, so "/sdcard/DCIM/a.jpg" gives "a.jpg".
           filePath = args.getString("fileName");
           String path[] = filePath.split("/");
            fileName = path[path.length-1];

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_select, container, false);
        // onTouch returns true for root_view, so touches on the preview are consumed and do not
        // reach views underneath.
        rootView.findViewById(R.id.root_view).setOnTouchListener(this);

        this.container = container;
        imageView = (ImageView) rootView.findViewById(R.id.image);

        progressBar = (ProgressBar) rootView.findViewById(R.id.load_progress);

        // AsyncTask runs onPreExecute synchronously inside executeOnExecutor, so progressBar must
        // be assigned before this line. The buttons are assigned afterwards, but handleResult runs
        // only later on the main thread.
        new ImageAsyncTask("show").executeOnExecutor(AppGlobals.taskExecutor);

        bottomPanel = (RelativeLayout) rootView.findViewById(R.id.bottom_panel);
        doneButton = (ImageView) rootView.findViewById(R.id.done);
        redoButton = (ImageView) rootView.findViewById(R.id.redo);
        doneButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);


        toolbar = (Toolbar) rootView.findViewById(R.id.app_bar);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        // Clears FORCE_NOT_FULLSCREEN before adding FULLSCREEN, since the former flag keeps the
        // status bar shown.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        toolbar.setBackgroundColor(Color.BLACK);

    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The host must implement OnSelectListener, otherwise attaching throws a RuntimeException.
        if (context instanceof SelectFragment.OnSelectListener) {
            listener = (SelectFragment.OnSelectListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnShowParticipantFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        // Unhooks the click and touch listeners and releases the view tree before detaching.
        listener = null;
        doneButton.setOnClickListener(null);
        redoButton.setOnClickListener(null);
        rootView.findViewById(R.id.root_view).setOnTouchListener(null);

        CommonUtils.releaseViewResources(rootView, true);
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.done:
                // Reports the current filePath, which is the new file if a crop ran, with crop
                // sizes of 0.
                listener.onImageConfirmed(filePath, 0,0);
                break;
            case R.id.redo:
                listener.onRedo();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean handled = true;
        switch (v.getId()) {
            case R.id.root_view:
                break;
            default:
                // Touches on any view other than root_view are left unhandled.
                handled = false;
        }
        return handled;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // Show or hide the progress spinner and toggle the menu item
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // menuItem may be null, and in that case only the spinner is toggled.
        if (menuItem != null) {
            menuItem.setVisible(!show);
        }
    }

    /**
     * The action string selects the background work, and "show" is the only case handled.
     */
    public class ImageAsyncTask extends AsyncTask<Object , Integer, Object> {
        Bitmap bitmap = null;
        File tempFile = null;
        String outputName = "";
        String action;
        String tag = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return runAction(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String) result );
        }


        public ImageAsyncTask(String action) {
            this.action = action;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(true);
        }

        protected String runAction( Object... params) {
            // The result is null only if an exception escapes the switch. loadBitmap catches its
            // own errors, so "show" still returns "success" when decoding fails, and handleResult
            // checks the bitmap instead.
            String returnString = null;
            try {
                switch (action) {
                    case "show":
                        loadBitmap();
                        break;
                }
                returnString = "success";
            } catch (Exception e){
                e.printStackTrace();
            }
            return returnString;
        }

        protected void handleResult(String result){
            // Skips UI updates when the fragment is no longer attached.
            if(getActivity() != null) {
                switch (action) {
                    case "show":
                        showProgress(false);
                        imageView.setImageBitmap(bitmap);
                        // Done is offered only when a bitmap was decoded.
                        doneButton.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
                        break;

                }
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the spinner if the task is cancelled while the fragment is still attached.
            if(getActivity() != null) {
                showProgress(false);
            }
        }

        private void loadBitmap() {
            try {
                // Cropping runs first, so the preview decodes the cropped file.
                if (cropWidth > 0 && cropHeight > 0) {
                    cropAndSave();
                }
                // The maximum photo width bounds both dimensions when choosing the sample size.
                scale = BitmapUtils.calculateFileSampleSize(filePath, AppGlobals.maxPhotoWidth, AppGlobals.maxPhotoWidth);
                bitmap = BitmapUtils.decodeFileWithSample(filePath, (int) scale);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void cropAndSave() {
            try{
                Calendar now = Calendar.getInstance();
                // The name concatenates month (zero-based in Calendar), day, year, hour, minute
                // and second without padding or separators.
                String name = "" + now.get(Calendar.MONTH) + now.get(Calendar.DATE) + now.get(Calendar.YEAR) + now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) + now.get(Calendar.SECOND);

                String localPath = filePath;

                fileName = name + ".jpg";

                String destinationPath = outputDir.getAbsolutePath() + File.separator + fileName;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Decodes the full-size source in ARGB_8888 before rotation and cropping.
                Bitmap bitmap = BitmapFactory.decodeFile(localPath, options);
                if (bitmap != null) {
                    Bitmap rotated = BitmapUtils.applyExifRotation(bitmap, localPath);

                    Log.d(getClass().getName(), "cropWidth: "+ cropWidth+ ", cropHeight: "+cropHeight);

                    Rect cropRect = new Rect(0,0, cropWidth, cropHeight);

                    // Make the cropped bitmap
                    Bitmap cropped = ThumbnailUtils.extractThumbnail(rotated, cropRect.width(), cropRect.height(), 0);
                    // Save it
                    FileOutputStream fos = new FileOutputStream(destinationPath);
                    // Quality 100 is the highest JPEG setting.
                    cropped.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();

                    // Remove old bitmap, clean up
                    File oldFile = new File(localPath);
                    // The EXIF orientation is rewritten on the saved file after the stream has
                    // been closed.
                    ExifInterface newExif = new ExifInterface(destinationPath);

                    // Clear the bad orientation
                    newExif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));

                    newExif.saveAttributes();
                    // The source file is deleted only after the new file and its EXIF data have
                    // been written.
                    oldFile.delete();

                    // Set file to final path
                    filePath = destinationPath;
                    // Later decoding and onImageConfirmed use this new path.
                    scanMedia(filePath);
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * connect is asynchronous: the file is scanned once the connection is up, and the scanner
         * disconnects when the scan completes.
         */
        public void scanMedia(final String path) {
            final android.media.MediaScannerConnection.MediaScannerConnectionClient client
                    = new android.media.MediaScannerConnection.MediaScannerConnectionClient() {

                public void onMediaScannerConnected() {
                    scanner.scanFile(path, null);
                }

                public void onScanCompleted(String path, Uri uri) {
                    scanner.disconnect();
                }
            };
            scanner = new android.media.MediaScannerConnection(getContext(),client);
            scanner.connect();
        }
    }
}
