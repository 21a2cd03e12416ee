/*
 * GLSurfaceView implementation of RenderView that renders 360 video through an MD360Renderer,
 * which hands back the Surface for decoding through VRSurfaceListener. Holder callbacks forward
 * size changes and destruction to the SurfaceListener, but creation is reported only once the
 * renderer's surface is ready. Sensor orientation and camera shifts go straight to the renderer;
 * touches go to the renderer and to two detectors, where pinches change a zoom factor kept between
 * 1 and 3 and single taps reach the SingleTouchListener.
 */
package com.prinorix.video.gles;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.asha.vrlib.MD360Renderer;
import com.asha.vrlib.common.GLUtil;

import timber.log.Timber;

public class VRSurfaceView extends GLSurfaceView implements RenderView {

    private static final float MAX_SCALE = 3f;
    private static final float MIN_SCALE = 1f;
    private final ScaleGestureListener scaleListener = new ScaleGestureListener();
    /**
     * Field initializers run after the super constructor, so getContext is already available to
     * the detectors.
     */
    private final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), scaleListener);
    private final PanGestureListener panListener = new PanGestureListener();
    private final GestureDetector panDetector = new GestureDetector(getContext(), panListener);

    private Surface surface;
    private MD360Renderer renderer;
    /**
     * Current zoom, multiplied by each pinch step and clamped to MIN_SCALE..MAX_SCALE; reset to 1
     * together with the orientation.
     */
    private float mScaleFactor = 1.f;
    private RenderView.SurfaceListener listener;
    private SingleTouchListener singleTouchListener;

    public VRSurfaceView(Context context) {
        super(context);
        // Without ES 2 no renderer or holder callback is installed and the view is hidden, so no
        // surface is ever reported to the listener.
        if (GLUtil.supportsEs2(getContext())) {
            // GLSurfaceView requires the client version to be set before setRenderer.
            setEGLContextClientVersion(2);
            renderer = MD360Renderer.with(context)
                    .listenSurfaceReady(new VRSurfaceListener())
                    .build();
            setRenderer(renderer);
            getHolder().addCallback(new SurfaceHolder.Callback() {
                // Left empty because onSurfaceCreated is sent from VRSurfaceListener once the
                // renderer's own surface exists, not when the GL window appears.
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    if (listener != null)
                        listener.onSurfaceChanged(width, height, isFixedSizeChangeSupported());
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                    if (listener != null)
                        listener.onSurfaceDestroyed();
                }
            });
        } else {
            Timber.e("device do not support OpenGL ES 2!");
            setVisibility(GONE);
        }
    }

    @Override
    public boolean isFixedSizeChangeSupported() {
        // Always false and passed with each listener callback; the flat view reports true.
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Nullable
    @Override
    public Surface getSurface() {
        // Null until the renderer reports its surface ready; surfaceDestroyed does not clear it.
        return surface;
    }

    @Override
    public void setSurfaceListener(SurfaceListener surfaceListener) {
        listener = surfaceListener;
    }

    @Override
    public void onResetOrientation() {
        renderer.resetOrientation();
        // Resetting orientation also restores the zoom to 1 and pushes that to the renderer.
        mScaleFactor = 1;
        renderer.updateScale(mScaleFactor);
    }

    @Override
    public void onOrientationUpdated(float azimuth, float roll, float pitch) {
        renderer.updateAcceleration(azimuth, roll, pitch);
    }

    @Override
    public void shiftCameraPosition(float azimuthDelta, float rollDelta, float pitchDelta) {
        renderer.shiftCameraPosition(azimuthDelta, rollDelta, pitchDelta);
    }

    @Override
    public void setSingleTouchListener(SingleTouchListener listener) {
        singleTouchListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event reaches the renderer and the scale detector; the return value comes from the
        // pan detector, whose onDown returns true so the rest of each gesture keeps arriving here.
        renderer.handleTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        return panDetector.onTouchEvent(event);
    }

    private class VRSurfaceListener implements MD360Renderer.IOnSurfaceReadyListener {

        @Override
        public void onSurfaceReady(Surface surface) {
            VRSurfaceView.this.surface = surface;
            if (listener != null)
                listener.onSurfaceCreated(surface, isFixedSizeChangeSupported());
        }
    }

    /**
     * Down and scroll are consumed only to claim the gesture; the scroll distances are ignored in
     * this class.
     */
    private class PanGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (singleTouchListener != null) {
                singleTouchListener.onSingleTouch();
            }
            return true;
        }
    }

    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Example: a factor of 2.5 and a pinch step of 1.4 give 3.5, clamped to 3; a step of
            // 0.3 from 2.5 gives 0.75, clamped to 1.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(MIN_SCALE, Math.min(mScaleFactor, MAX_SCALE));

            renderer.updateScale(mScaleFactor);
            return true;
        }
    }
}
