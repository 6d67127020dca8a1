package it.garnotix.myapplication.images_utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.garnotix.myapplication.util.StartActivityForResultsCode;

/**
 * Lets the user pick a picture with the phone's gallery app; the picked Uri comes back to the
 * client in onGalleryLauncherResult. Before Android 13 reading the picture needs the storage
 * permission, asked with request code 5.
 */
public class ImageGalleryLauncher {

    private static final String LOG_TAG = "ImageGalleryLauncher";
    private static final int GALLERY_PERMISSION_REQUEST_CODE = 5;

    private final Activity activity;

    public <T extends Activity & GalleryLauncherClientActivity> ImageGalleryLauncher(T clientActivity) {
        this.activity = clientActivity;
    }

    public void safelyLaunchGetImageIntent() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, GALLERY_PERMISSION_REQUEST_CODE);
            return;
        }
        Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            activity.startActivityForResult(pickImageIntent, StartActivityForResultsCode.PICK_IMAGE.getCode());
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "Nessuna galleria disponibile: " + e.getMessage());
        }
    }
}
