/*
 * Stand-in for com.google.android.gms.vision.CameraSource (Google Mobile Vision). The camera is a
 * device this machine lacks: the stand-in camera "sees" one still picture, the PNG (or other
 * ImageIO-readable image) whose path is in the system property standin.camera.picture. Each
 * start() reads the picture and delivers it once, as one frame, to the detector on a camera
 * thread of its own (as the real camera's frames arrive off the main thread); stop() keeps a frame
 * not yet delivered from arriving. As with a real camera, start() needs the CAMERA permission and
 * fails with an IOException when there is no picture to show.
 */
package com.google.android.gms.vision;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = 0;

    /** The setting naming the picture the camera shows. */
    public static final String PICTURE_PROPERTY = "standin.camera.picture";

    private final Context context;
    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private float requestedFps = 30.0f;
    private boolean autoFocusEnabled;
    private volatile Thread cameraThread;

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("CameraSource.start: the CAMERA permission is not granted");
        }
        String path = System.getProperty(PICTURE_PROPERTY);
        if (path == null || path.isEmpty()) {
            throw new IOException("no camera picture: system property " + PICTURE_PROPERTY + " is not set");
        }
        BufferedImage image = ImageIO.read(new File(path));
        if (image == null) {
            throw new IOException("camera picture not readable: " + path);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Frame frame = new Frame(width, height, image.getRGB(0, 0, width, height, null, 0, width));

        Thread thread = new Thread(() -> {
            if (cameraThread == Thread.currentThread()) {
                detector.receiveFrame(frame);
            }
        }, "CameraSource-frames");
        synchronized (this) {
            cameraThread = thread;
        }
        thread.start();
        return this;
    }

    public void stop() {
        synchronized (this) {
            cameraThread = null;
        }
    }

    public static class Builder {
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocusEnabled) {
            cameraSource.autoFocusEnabled = autoFocusEnabled;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
