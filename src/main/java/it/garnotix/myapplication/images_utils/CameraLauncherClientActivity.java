package it.garnotix.myapplication.images_utils;

import android.content.Intent;

/**
 * Implemented by the activity that owns a CameraLauncher: it receives the camera permission
 * result (request code 4) and the camera result (TAKE_PHOTO_FROM_CAMERA) and passes them on here.
 */
public interface CameraLauncherClientActivity {

    void onCameraLauncherRequestPermissionsResult(String[] permissions, int[] grantResults);

    void onCameraLauncherResult(int resultCode, Intent data);

    void deleteUnusedFileOnResultCanceled(String path);

    void noCameraAvailable();
}
