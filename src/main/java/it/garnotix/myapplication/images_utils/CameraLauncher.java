package it.garnotix.myapplication.images_utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import it.garnotix.myapplication.util.StartActivityForResultsCode;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the phone's camera app into a file of the app's pictures folder, shared with
 * the camera app through the FileProvider. The file path is stored in the client's preferences
 * under its key before the camera starts; the client reads it back in onCameraLauncherResult.
 */
public class CameraLauncher {

    private static final String LOG_TAG = "CameraLauncher";
    private static final String FILE_PROVIDER_AUTHORITY = "it.garnotix.myapplication.speak.provider";
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 4;

    private final Activity activity;
    private final CameraLauncherClientActivity client;
    private final SharedPreferences sharedPreferences;
    private final String prefKeyForPhotoPath;

    public <T extends Activity & CameraLauncherClientActivity> CameraLauncher(T clientActivity, SharedPreferences sharedPreferences, String prefKeyForPhotoPath) {
        this.activity = clientActivity;
        this.client = clientActivity;
        this.sharedPreferences = sharedPreferences;
        this.prefKeyForPhotoPath = prefKeyForPhotoPath;
    }

    /**
     * Asks the camera permission first (the answer comes back to the client with request code 4),
     * then starts the camera app; without a camera app the client is told so.
     */
    public void safelyLaunchCameraIntent() {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
            return;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) == null) {
            client.noCameraAvailable();
            return;
        }

        File photoFile;
        try {
            photoFile = createImageFile();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Errore nella creazione del file per la foto: " + e.getMessage());
            return;
        }
        sharedPreferences.edit().putString(prefKeyForPhotoPath, photoFile.getAbsolutePath()).apply();

        Uri photoUri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(takePictureIntent, StartActivityForResultsCode.TAKE_PHOTO_FROM_CAMERA.getCode());
    }

    public void deleteFileOnPath(String path) {
        File file = new File(path);
        if (file.exists() && !file.delete()) {
            Log.w(LOG_TAG, "File non cancellato: " + path);
        }
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (storageDir == null) {
            storageDir = activity.getFilesDir();
        }
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", storageDir);
    }
}
