package it.garnotix.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

/** Test support: the phone's own apps (camera, e-mail) that answer the app's intents. */
public final class HostApps {

    private HostApps() {
    }

    /**
     * FileProvider keeps the folders of the first test's phone in a static cache, while every
     * Robolectric test gets new folders: a test that shares files drops the cache first.
     */
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Starting an activity that neither the manifest nor an app of the phone declares fails, as on
     * a phone; the system's permission screen, which the app's permission requests start, is there.
     */
    public static void checkActivities(Context context) throws Exception {
        shadowOf((Application) context.getApplicationContext()).checkActivities(true);
        Intent permissions = context.getPackageManager().buildRequestPermissionsIntent(new String[]{Manifest.permission.CAMERA});
        installApp(context, permissions.getPackage(), new IntentFilter(permissions.getAction()));
    }

    /** An app of the phone that handles action (for data of type mimeType, or null). */
    public static void install(Context context, String action, String mimeType) throws Exception {
        installApp(context, "com.example." + action, mimeType == null ? new IntentFilter(action) : new IntentFilter(action, mimeType));
    }

    /** An app of the phone, in package packageName, that handles the intents of filter. */
    public static void installApp(Context context, String packageName, IntentFilter filter) throws Exception {
        ComponentName component = new ComponentName(packageName, "com.example.Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** The camera app writes a width x height PNG through the descriptor of the Uri it was given. */
    public static void takePicture(Context context, Intent capture, int width, int height) throws Exception {
        ParcelFileDescriptor file = context.getContentResolver().openFileDescriptor(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w");
        // closed by the JDK's stream: ParcelFileDescriptor.close needs reflection the test JVM refuses
        try (OutputStream out = new FileOutputStream(file.getFileDescriptor())) {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        }
    }
}
