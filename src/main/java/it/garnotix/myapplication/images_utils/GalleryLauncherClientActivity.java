package it.garnotix.myapplication.images_utils;

import android.content.Intent;

/**
 * Implemented by the activity that owns an ImageGalleryLauncher: it receives the gallery
 * permission result (request code 5) and the gallery result (PICK_IMAGE) and passes them on here.
 */
public interface GalleryLauncherClientActivity {

    void onGalleryLauncherRequestPermissionsResult(String[] permissions, int[] grantResults);

    void onGalleryLauncherResult(int resultCode, Intent data);
}
