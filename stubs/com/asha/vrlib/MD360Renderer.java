package com.asha.vrlib;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stands in for the 360 video renderer. It gives the player a surface backed by a GL texture and
 * takes each frame, but draws no sphere, so camera, scale and touch changes have nothing to move.
 */
public class MD360Renderer implements GLSurfaceView.Renderer {

    public interface IOnSurfaceReadyListener {
        void onSurfaceReady(Surface surface);
    }

    public static class Builder {
        private IOnSurfaceReadyListener listener;

        public Builder listenSurfaceReady(IOnSurfaceReadyListener listener) {
            this.listener = listener;
            return this;
        }

        public MD360Renderer build() {
            return new MD360Renderer(listener);
        }
    }

    private final IOnSurfaceReadyListener listener;
    private SurfaceTexture texture;

    private MD360Renderer(IOnSurfaceReadyListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored in this stub, unlike the library's builder, which keeps it.
     */
    public static Builder with(Context context) {
        return new Builder();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, names[0]);
        texture = new SurfaceTexture(names[0]);
        if (listener != null) {
            listener.onSurfaceReady(new Surface(texture));
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        texture.updateTexImage();
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void resetOrientation() {
    }

    public void updateScale(float scale) {
    }

    public void updateAcceleration(float azimuth, float roll, float pitch) {
    }

    public void shiftCameraPosition(float azimuthDelta, float rollDelta, float pitchDelta) {
    }

    public void handleTouchEvent(MotionEvent event) {
    }
}
