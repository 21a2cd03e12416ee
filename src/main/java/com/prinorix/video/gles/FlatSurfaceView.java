/*
 * Plain SurfaceView implementation of RenderView for non-360 video. It forwards the holder's
 * create, change and destroy callbacks to one SurfaceListener, handing over the holder's Surface
 * on creation and releasing it on destruction. Orientation, camera and touch calls are accepted
 * and ignored, so callers can drive it exactly like the 360 view.
 */
package com.prinorix.video.gles;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class FlatSurfaceView extends SurfaceView implements RenderView {

    /**
     * Set only between surfaceCreated and surfaceDestroyed and null otherwise, which is what
     * getSurface reports.
     */
    private Surface surface;

    /**
     * May be null, so every callback checks it first; a listener set after surfaceCreated does not
     * get that event, though getSurface still returns the surface.
     */
    private SurfaceListener listener;

    public FlatSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Stored before notifying, so a listener that calls getSurface from
                // onSurfaceCreated already sees it.
                surface = holder.getSurface();
                if (listener != null) {
                    listener.onSurfaceCreated(surface, isFixedSizeChangeSupported());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (listener != null) {
                    listener.onSurfaceChanged(width, height, isFixedSizeChangeSupported());
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // The listener hears of the destruction before the surface is released, so
                // onSurfaceDestroyed may still detach from it.
                if (listener != null) {
                    listener.onSurfaceDestroyed();
                }
                // Releasing and clearing the field makes getSurface return null once the surface
                // is gone, and the next surfaceCreated stores a fresh one.
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
            }
        });
    }

    @Override
    public boolean isFixedSizeChangeSupported() {
        // Always true here and passed with each create and change callback; the 360 view reports
        // false.
        return true;
    }

    @Override
    public View getView() {
        return this;
    }

    @Nullable
    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void setSurfaceListener(SurfaceListener surfaceListener) {
        listener = surfaceListener;
    }

    @Override
    public void onResetOrientation() {
        // do nothing
    }

    @Override
    public void onOrientationUpdated(float azimuth, float roll, float pitch) {
        // do nothing
    }

    @Override
    public void shiftCameraPosition(float azimuthDelta, float rollDelta, float pitchDelta) {
        // do nothing
    }

    @Override
    public void setSingleTouchListener(SingleTouchListener listener) {
        // touches are not handled for flat video
    }
}
