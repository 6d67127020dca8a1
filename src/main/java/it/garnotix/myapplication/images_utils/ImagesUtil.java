package it.garnotix.myapplication.images_utils;

import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loading of the user's pictures into image views.
 */
public class ImagesUtil {

    /**
     * Shows the picture stored at path, decoded at no less than width x height pixels (sampled
     * down by powers of two, so a large photo does not fill the memory).
     */
    public static void updateImageView(String path, ImageView imageView, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        imageView.setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
