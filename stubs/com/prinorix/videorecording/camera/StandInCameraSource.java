package com.prinorix.videorecording.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import timber.log.Timber;

/**
 * Stand-in for a camera, used where the device (or Robolectric) has none: it draws a plain test
 * picture, a color that slowly runs through the hues, onto the preview surface 30 times a second.
 */
class StandInCameraSource implements Runnable {
    private static final int FRAME_INTERVAL_MS = 33;

    private final Handler handler;
    private Surface surface;
    private int frame;

    StandInCameraSource() {
        HandlerThread thread = new HandlerThread("StandInCamera");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    void start(Surface surface) {
        this.surface = surface;
        handler.removeCallbacks(this);
        handler.post(this);
    }

    void stop() {
        handler.removeCallbacks(this);
        handler.getLooper().quitSafely();
    }

    @Override
    public void run() {
        try {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawColor(Color.HSVToColor(new float[]{(frame++ * 2) % 360, 0.5f, 0.9f}));
            surface.unlockCanvasAndPost(canvas);
        } catch (IllegalArgumentException | IllegalStateException | Surface.OutOfResourcesException e) {
            Timber.w(e, "Stand-in camera can't draw");
        }
        handler.postDelayed(this, FRAME_INTERVAL_MS);
    }
}
