package it.garnotix.myapplication.images_utils;

/**
 * Told by ProfileImageLoader, on the main thread, whether the stored photo could be shown.
 */
public interface ProfileImageLoaderClient {

    void onImageLoaded(boolean isPhotoPresent);
}
