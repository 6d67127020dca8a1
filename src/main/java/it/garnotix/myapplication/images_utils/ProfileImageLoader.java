/*
 * Decoding runs on one background thread, and the result comes back through a Handler on the main
 * looper, where the view and the client are touched. The executor field doubles as the live flag.
 * Once resetImageLoader nulls it, new loads and already queued results are both ignored, and the
 * loader cannot be started again.
 */
package it.garnotix.myapplication.images_utils;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the stored profile photo off the main thread, sized to the circle, then shows it and tells
 * the client whether a photo is present. After resetImageLoader a pending result is dropped.
 */
public class ProfileImageLoader {

    private final ProfileImageLoaderClient client;
    private final CircleImageView circleImageView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public ProfileImageLoader(ProfileImageLoaderClient client, CircleImageView circleImageView) {
        this.client = client;
        this.circleImageView = circleImageView;
    }

    public void startLoadingBitmap(String path) {
        if (executor == null) {
            return;
        }
        // The size is read here on the calling thread, before the task runs, so the background
        // thread never touches the view.
        final int size = Math.max(circleImageView.getWidth(), circleImageView.getHeight());
        executor.execute(() -> {
            Bitmap bitmap = ImagesUtil.getRotatedBitmapFromImagePath(path, size > 0 ? size : ImagesUtil.DEFAULT_VIEW_SIZE);
            mainHandler.post(() -> {
                // A reset that happens between decoding and this post drops the result, so the
                // client is never called after reset.
                if (executor == null) {
                    return;
                }
                if (bitmap != null) {
                    circleImageView.setImageBitmap(bitmap);
                }
                client.onImageLoaded(bitmap != null);
            });
        });
    }

    public void resetImageLoader() {
        if (executor != null) {
            // shutdownNow interrupts a decode in progress and discards queued loads.
            executor.shutdownNow();
            executor = null;
        }
        // Results posted but not yet run are removed. The null token clears every callback on this
        // handler.
        mainHandler.removeCallbacksAndMessages(null);
    }
}
