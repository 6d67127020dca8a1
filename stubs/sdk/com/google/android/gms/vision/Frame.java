/*
 * Stand-in for com.google.android.gms.vision.Frame (Google Mobile Vision): one camera picture as
 * ARGB pixels, passed from the CameraSource stand-in to a Detector.
 */
package com.google.android.gms.vision;

public class Frame {

    private final int width;
    private final int height;
    private final int[] argbPixels;

    public Frame(int width, int height, int[] argbPixels) {
        this.width = width;
        this.height = height;
        this.argbPixels = argbPixels;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int[] getArgbPixels() {
        return argbPixels;
    }
}
