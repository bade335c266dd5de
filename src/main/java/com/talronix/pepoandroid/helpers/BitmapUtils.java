/*
 * Decodes, downsamples, scales, rotates and caches bitmaps. The decode methods make a bounds-only
 * pass to read the image size and pick an inSampleSize with calculateSampleSize or
 * calculateSampleSizeByDimension. They then decode again at that size and fix orientation with
 * applyExifRotation, which reads the EXIF tag of the same path. The cache methods write JPEGs
 * under FileUtils.getCacheDir and return an ImageFile with the path and final size.
 * getDisplayedImageRect maps an ImageView's matrix to the bounds of the image on screen.
 */
package com.talronix.pepoandroid.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.talronix.pepoandroid.pojos.ImageFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * The first decode only fills outWidth and outHeight; without inJustDecodeBounds it would load
     * the full image. The result is null if applyExifRotation cannot read EXIF from path.
     */
    public static Bitmap decodeScaledFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return applyExifRotation(BitmapFactory.decodeFile(path, options), path);
    }

    /**
     * Runs only the bounds pass and returns the sample size, which can later be handed to
     * decodeFileWithSample for the same path.
     */
    public static int calculateFileSampleSize(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        return options.inSampleSize;
    }

    public static Bitmap decodeFileWithSample(String path, int samplesize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = samplesize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Rotation is skipped when decoding fails, so a missing or unreadable file yields null.
        if (bitmap != null) {
            bitmap = applyExifRotation(bitmap, path);
        }
        return bitmap;
    }

    /**
     * Fits the longer side to maxWidthHeight and keeps the aspect ratio. For example, 4000x3000
     * with 1080 becomes 1080x810, 3000x4000 becomes 810x1080, and a square 2000x2000 takes the
     * height branch and becomes 1080x1080. If no side is over the limit, the same instance is
     * returned, not a copy.
     */
    public static Bitmap scaleToMax(final Bitmap original, final int maxWidthHeight) {
        int maxSize = maxWidthHeight;
        int width = original.getWidth();
        int height = original.getHeight();
        if ((width > height) && width > maxSize) {
            height = height * maxSize / width;
            width = maxSize;
        } else if (height > maxSize) {
            width = width * maxSize / height;
            height = maxSize;
        } else return original;
        return Bitmap.createScaledBitmap(original, width, height, false);
    }

    /**
     * The sample size is the integer ratio of the chosen side to reqDimen; for example, a
     * 4000-wide image with reqDimen 1000 and "width" gives 4.
     */
    public static Bitmap decodeScaledFileByDimension(String path, int reqDimen, String heightOrWidth) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateSampleSizeByDimension(options, reqDimen, heightOrWidth);
        options.inJustDecodeBounds = false;
        BitmapFactory.decodeFile(path, options);
        return applyExifRotation(BitmapFactory.decodeFile(path, options), path);
    }

    /**
     * Round-trips the bitmap through an in-memory JPEG at quality 80, then decodes it again
     * downsampled toward reqWidth x reqHeight. A null bitmap leaves the stream empty, so both
     * decodes see zero bytes.
     */
    public static Bitmap compressAndDecodeJpeg(Bitmap bitmap, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        }

        byte[] byteArray = stream.toByteArray();
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
    }

    /**
     * Same steps as compressAndDecodeJpeg but through PNG, so the round trip loses no pixels
     * before downsampling.
     */
    public static Bitmap compressAndDecodePng(Bitmap bitmap, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }

        byte[] byteArray = stream.toByteArray();
        BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
        options.inSampleSize = calculateSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
    }

    /**
     * Doubles the size while both halved dimensions, divided by it, stay above the request. For
     * example, 4000x3000 against 1000x1000 gives halves 2000 and 1500: size 1 passes (1500>1000,
     * 2000>1000) and becomes 2, then 750 fails, so 2 is returned and the decode is 2000x1500.
     * Images already within the request keep 1.
     */
    public static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        int height = options.outHeight;
        int width = options.outWidth;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a
            // power of 2 and keeps both height and width larger than
            // the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        Log.d("calc. sample size: ", "reqWidth: " + reqWidth + ", reqHeight: " + reqHeight + ", options.outWidth: " + options.outWidth + ", options.outHeight: " + options.outHeight + ", inSampleSize: " + inSampleSize);

        return inSampleSize;
    }

    /**
     * Any heightOrWidth other than "width", in any letter case, uses the height. The plain integer
     * division is not rounded to a power of two.
     */
    public static int calculateSampleSizeByDimension(BitmapFactory.Options options, int reqDimen, String heightOrWidth) {
        int sampleSize = 1;

        Log.d("calc. sample size: ", "reqDimen: " + reqDimen + ", heightOrWidth: " + heightOrWidth + ", options.outWidth: " + options.outWidth + ", options.outHeight: " + options.outHeight);

        if (heightOrWidth.equalsIgnoreCase("width"))
            sampleSize = options.outWidth / reqDimen;
        else
            sampleSize = options.outHeight / reqDimen;
        Log.d("SampleSize: ", "" + sampleSize);
        return sampleSize;
    }

    /**
     * Rotate Bitmap based on exif orientation.
     */
    private static Bitmap rotateByExifOrientation(Bitmap bitmap, int orientation) {
        // Only the three pure rotations are applied; normal, undefined and the mirrored
        // orientations return the input bitmap itself. If the rotated copy cannot be allocated,
        // the result is null.
        Matrix matrix = new Matrix();
        if (bitmap == null)
            return null;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }

        try {
            Bitmap bmRotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            return bmRotated;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A missing orientation tag reads as 0, which leaves the bitmap unrotated. On an IOException
     * or NullPointerException the result is null rather than the input bitmap; cacheBitmapFull
     * falls back to the unrotated bitmap, while the decode methods pass the null on.
     */
    public static Bitmap applyExifRotation(Bitmap bitmap, String path) {
        Bitmap output = null;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            output = rotateByExifOrientation(bitmap, orientation);
        } catch (IOException io) {
            io.printStackTrace();
        } catch (NullPointerException np) {
            np.printStackTrace();
        }
        return output;
    }

    /**
     * Limits the longer side to AppGlobals.maxPhotoWidth, whether that side is the width or the
     * height.
     */
    public static Bitmap scaleToDefault(Bitmap bitmap) {
        return scaleToMax(bitmap, AppGlobals.maxPhotoWidth);
    }

    public static Bitmap scaleDown(Bitmap bmp, int maxSize) {
        return scaleToMax(bmp, maxSize);
    }

    /**
     * Scales to exactly width x height with filtering; the aspect ratio is not kept.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }


    /**
     * Scales to AppGlobals.maxPhotoWidth, rotates by the EXIF data of sourcePath,
     * and writes a quality-100 JPEG to the cache directory under a millisecond timestamp name.
     * If writing fails, the returned ImageFile points at sourcePath but holds the processed bitmap.
     */
    public static ImageFile cacheBitmapFull(Bitmap bitmap, String sourcePath) {
        // With no bitmap given, the source file is decoded at full size before scaling.
        bitmap = bitmap == null ? BitmapFactory.decodeFile(sourcePath) : bitmap;
        bitmap = scaleToMax(bitmap, AppGlobals.maxPhotoWidth);
        // The rotation reads EXIF from sourcePath, so that must be the file the
        // bitmap came from.
        Bitmap rotated = applyExifRotation(bitmap, sourcePath);
        bitmap = rotated != null ? rotated : bitmap;

        File cachePath = FileUtils.getCacheDir(AppGlobals.application, "cache");
        // The name is a millisecond timestamp, so two calls within the same millisecond write the
        // same file.
        String name = System.currentTimeMillis() + ".jpg";
        File file = new File(cachePath, name);

        ImageFile image;
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }

            image = new ImageFile(file.getAbsolutePath(), bitmap.getWidth(), bitmap, bitmap.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
            image = new ImageFile(sourcePath, bitmap.getWidth(), bitmap, bitmap.getHeight());
        }

        return image;
    }

    /**
     * Unlike cacheBitmapFull, it neither scales nor rotates, and it encodes at quality 90. On any
     * failure the returned ImageFile points at sourcePath and holds the bitmap as given.
     */
    public static ImageFile cacheBitmap(Bitmap bitmap, String sourcePath) {
        if (bitmap == null)
            bitmap = BitmapFactory.decodeFile(sourcePath);
        ImageFile image;
        try {
            File cachePath = FileUtils.getCacheDir(AppGlobals.application, "cache");
            String name = System.currentTimeMillis() + ".jpg";

            File file = new File(cachePath, name);


            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } finally {
                out.close();
            }

            image = new ImageFile(file.getAbsolutePath(), bitmap.getWidth(), bitmap, bitmap.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
            image = new ImageFile(sourcePath, bitmap.getWidth(), bitmap, bitmap.getHeight());
        }

        return image;
    }

    /**
     * Names the copy after the last segment of the URI path, adds .jpg when that segment has no
     * dot, and re-encodes as JPEG quality 100 whatever the extension. A cached file with the same
     * name is overwritten. On any failure, including a stream that does not decode, the URI's own
     * path is returned.
     */
    public static String copyUriToCache(Uri uri, Context context) {

        String path = uri.getPath();
        try {
            String fileName = path.split("/")[path.split("/").length - 1];
            if (!fileName.contains(".")) {
                fileName += ".jpg";
            }
            InputStream in = context.getContentResolver().openInputStream(uri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            File cachePath = FileUtils.getCacheDir(AppGlobals.application, "cache");
            File file = new File(cachePath, fileName);

            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
            path = file.getPath();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return path;
    }

    /**
     * For a back-camera image the bitmap is rotated by degree. For a front-camera image degree
     * plays no part: the matrix is rebuilt as a 270-degree rotation followed by a horizontal
     * mirror.
     */
    public static Bitmap rotateBitmap(Bitmap bmp, int degree, boolean isFront) {
        Matrix mat = new Matrix();
        mat.preRotate(degree);
        if (isFront) {
            mat = new Matrix();
            Matrix matrixMirrorY = new Matrix();
            float[] mirrorY = new float[]{-1, 0, 0, 0, 1, 0, 0, 0, 1};
            matrixMirrorY.setValues(mirrorY);
            mat.postConcat(matrixMirrorY);
            mat.preRotate(270);
        }
        Bitmap result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
        return result;
    }

    /*
        Returns: float[] of size 7
        index 0 - x offset
        index 1 - y offset
        index 2 - width of drawable
        index 3 - height of drawable
        index 4 - x scale
        index 5 - y scale
     */
    public static float[] getDisplayedImageRect(ImageView view) {
        // With no view or no drawable, every entry stays 0.
        float[] points = new float[7];
        if (view == null || view.getDrawable() == null) {
            return points;
        }
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        //index 4 and 5 point to the scale of the image matrix
        points[4] = values[Matrix.MSCALE_X];
        points[5] = values[Matrix.MSCALE_Y];

        final Drawable d = view.getDrawable();
        final int intrinsicWidth = d.getIntrinsicWidth();
        final int intrinsicHeight = d.getIntrinsicHeight();
        // The displayed size is the intrinsic size times the matrix scale; for example, a 1000x500
        // drawable at scale 1.08 shows as 1080x540.
        final int width = Math.round(intrinsicWidth * points[4]);
        final int height = Math.round(intrinsicHeight * points[5]);

        //index 2 and 3 points to height and width of drawable
        points[2] = width;
        points[3] = height;

        // The offsets assume the image is centred in the view and ignore the matrix translation.
        // In a 1080x1920 view, that 1080x540 image gives an x offset of 0 and a y offset of
        // (1920-540)/2 = 690.
        final int x = view.getWidth();
        final int y = (view.getHeight() - height) / 2;

        //index 0 and 1 points to x offset and y offset
        points[0] = (x - width) / 2;
        points[1] = y;
        return points;
    }



}
