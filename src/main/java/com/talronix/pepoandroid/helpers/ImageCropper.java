/*
 * Centre-crops an image file to an exact size, writes it as a JPEG and has the media scanner index
 * the result. outputPath is static and shared with the scanner client. cropImage sets it,
 * connect() leads to onMediaScannerConnected scanning whatever path it holds at that moment, and
 * onScanCompleted disconnects.
 */
package com.talronix.pepoandroid.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class ImageCropper {
    private static String outputPath;
    private static final MediaScannerConnection mediaScanner = new MediaScannerConnection(AppGlobals.application, new MediaScannerConnection.MediaScannerConnectionClient() {
        @Override
        public void onMediaScannerConnected() {
            mediaScanner.scanFile(outputPath, null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mediaScanner.disconnect();
        }

    });

    public static String cropImage(String imagePath, String outFile, int cropWidth, int cropHeight) {
        try {
            outputPath = outFile;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap croppedImage = BitmapFactory.decodeFile(imagePath, options);
            if (croppedImage != null) {
                // The pixels are turned upright here, which is why the output's EXIF orientation
                // is later reset to normal; keeping the old tag would rotate the image a second
                // time when it is shown.
                croppedImage = BitmapUtils.applyExifRotation(croppedImage, imagePath);
                Log.d("Cropping Image", "cropWidth: " + cropWidth + ", cropHeight: " + cropHeight);

                Rect rect = new Rect(0, 0, cropWidth, cropHeight);

                // extractThumbnail scales the image to cover cropWidth x cropHeight and keeps the
                // centre, so the output has exactly that size; the Rect only carries the two
                // numbers.
                croppedImage = ThumbnailUtils.extractThumbnail(croppedImage, rect.width(), rect.height(), 0);
                FileOutputStream out = new FileOutputStream(outFile);
                try {
                    croppedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                File imageOriginal = new File(imagePath);
                ExifInterface ei = new ExifInterface(outFile);
                ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
                ei.saveAttributes();
                // The source image is deleted once the crop has been saved and its EXIF updated.
                imageOriginal.delete();
                mediaScanner.connect();
                return outFile;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure, including a source that does not decode, returns an empty string and also
        // clears outputPath.
        outputPath = "";
        return outputPath;
    }
}
