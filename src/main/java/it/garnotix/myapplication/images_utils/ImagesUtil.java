/*
 * Images arrive as a file path or a content Uri, and both go through the same steps. First a
 * bounds-only decode reads the size, and sampleSize picks a power-of-two subsampling from it. Then
 * the real decode runs, the EXIF orientation gives a rotation, and scaleAndRotate applies the
 * exact final scale and turn. The updateImageView overloads feed this with a size taken from the
 * view or from the caller. The methods share no state, only constants.
 */
package it.garnotix.myapplication.images_utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Pictures taken with the camera or picked from the gallery: shown in image views, scaled down,
 * turned upright by their EXIF orientation, and encoded in base64 for the backend.
 */
public class ImagesUtil {

    private static final String LOG_TAG = "ImagesUtil";
    // Lato massimo usato quando la view non è ancora stata misurata
    static final int DEFAULT_VIEW_SIZE = 512;
    /**
     * Quality on the 0–100 JPEG scale, used only by compressAndEncodeBitmapToBase64String.
     */
    private static final int JPEG_QUALITY = 80;

    private ImagesUtil() {
    }

    /**
     * Lets the media scanner add the picture at path to the phone's gallery.
     */
    public static void androidGalleryAddPic(Context context, String path) {
        // With null MIME types the scanner infers the type from the file extension. With a null
        // callback the caller is never told when the scan finishes.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, null);
    }

    /**
     * The target size is the view's larger side, so an unmeasured view (0 x 0, as before layout)
     * is treated as 512 pixels.
     */
    public static void updateImageView(String path, ImageView imageView) {
        Bitmap bitmap = getRotatedBitmapFromImagePath(path, viewSize(imageView));
        // When decoding fails, the view keeps whatever image it showed before.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Shows the picture at path, its longer side at most the larger of width and height.
     */
    public static void updateImageView(String path, ImageView imageView, int width, int height) {
        Bitmap bitmap = getRotatedBitmapFromImagePath(path, Math.max(width, height));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Same sizing rule as the path overload, but reading goes through the content resolver, so a
     * picked gallery Uri works without a file path.
     */
    public static void updateImageView(ContentResolver contentResolver, Uri uri, ImageView imageView) {
        Bitmap bitmap = getRotatedBitmapFromContentUri(contentResolver, uri, viewSize(imageView));
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The picture at path, its longer side at most maxSize pixels, turned upright; null when it
     * can't be decoded.
     */
    public static Bitmap getRotatedBitmapFromImagePath(String path, int maxSize) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and allocates no pixels, so a huge
        // photo costs nothing to measure.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // An unreadable or missing file leaves the bounds at zero or negative, which is caught
        // here before any real decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Example: a 4000 x 3000 photo with maxSize 512 gives sampleSize 4, so the decode yields
        // about 1000 x 750. scaleAndRotate then brings that down to 512 x 384.
        options.inSampleSize = sampleSize(bounds, maxSize);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        // An unreadable EXIF block falls back to 0 degrees, so the picture is still shown, just
        // unrotated.
        int degrees = 0;
        try {
            degrees = degreesOf(new ExifInterface(path));
        } catch (IOException e) {
            Log.w(LOG_TAG, "EXIF non leggibile: " + e.getMessage());
        }
        return scaleAndRotate(bitmap, maxSize, degrees);
    }

    /**
     * As getRotatedBitmapFromImagePath, for a picture the gallery handed over as a Uri.
     */
    public static Bitmap getRotatedBitmapFromContentUri(ContentResolver contentResolver, Uri uri, int maxSize) {
        // IOException and SecurityException (a Uri whose access grant is gone) both end in a
        // logged null, the same result as an undecodable picture.
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A stream consumed by one pass cannot be rewound, so each of the up to three passes
            // opens a fresh stream, and try-with-resources closes each one.
            try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                BitmapFactory.decodeStream(inputStream, null, bounds);
            }
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize(bounds, maxSize);
            Bitmap bitmap;
            try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            }
            if (bitmap == null) {
                return null;
            }
            int degrees = 0;
            // The ExifInterface(InputStream) constructor needs API 24. Below that, content Uris
            // are shown without rotation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try (InputStream inputStream = contentResolver.openInputStream(uri)) {
                    degrees = degreesOf(new ExifInterface(inputStream));
                }
            }
            return scaleAndRotate(bitmap, maxSize, degrees);
        } catch (IOException | SecurityException e) {
            Log.e(LOG_TAG, "Immagine non leggibile: " + uri + " " + e.getMessage());
            return null;
        }
    }

    /**
     * JPEG bytes of the bitmap in base64, on one line.
     */
    public static String compressAndEncodeBitmapToBase64String(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
        // NO_WRAP keeps the whole string on one line. The default flags would insert line breaks.
        return Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP);
    }

    private static int viewSize(ImageView imageView) {
        int size = Math.max(imageView.getWidth(), imageView.getHeight());
        return size > 0 ? size : DEFAULT_VIEW_SIZE;
    }

    // Potenza di 2 più grande che lascia il lato maggiore non sotto maxSize
    private static int sampleSize(BitmapFactory.Options bounds, int maxSize) {
        int longerSide = Math.max(bounds.outWidth, bounds.outHeight);
        int sampleSize = 1;
        // Doubling stops before the longer side would drop under maxSize. Example: 1000 pixels
        // with maxSize 512 stays at 1, because 1000 / 2 = 500 is below 512. The exact shrink is
        // left to the matrix.
        while (longerSide / (sampleSize * 2) >= maxSize) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static int degreesOf(ExifInterface exifInterface) {
        // A missing tag reads as NORMAL. Flipped or transposed orientations fall to the default,
        // so only the pure rotations turn the bitmap.
        switch (exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    private static Bitmap scaleAndRotate(Bitmap bitmap, int maxSize, int degrees) {
        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Pictures are only shrunk, never enlarged. Example: a longer side of 1000 with maxSize
        // 512 gives scale 0.512, while 400 with maxSize 512 gives 1.
        float scale = longerSide > maxSize ? (float) maxSize / longerSide : 1f;
        // Returning the decoded bitmap itself avoids a second full-size allocation when nothing
        // changes.
        if (scale == 1f && degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        // Scale comes first, then rotation about the origin. createBitmap fits the transformed
        // rectangle to new bounds, so no translation is needed.
        matrix.postScale(scale, scale);
        matrix.postRotate(degrees);
        // Passing true filters the pixels while they are scaled and rotated.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
