/*
 * Draws an input texture through one replaceable GPUImage filter onto a full-screen quad. The
 * constructor fills direct native-order float buffers with the quad corners and matching texture
 * coordinates. The filter is told the output size whenever it is swapped or the size changes.
 * initEffectFilter must run on the GL thread before the first draw of a newly set filter. destroy
 * nulls the filter, so setEffectFilter must run again before any other call.
 */
package com.prinorix.videorecording.gles;

import android.annotation.SuppressLint;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class EffectRenderer {
    private final static String TAG = "EffectRenderer";
    private GPUImageFilter mFilter;

    final static float[] OBJECT_COORDINATE_ARRAY = new float[]{
            -1.0f,-1.0f,
            1.0f,-1.0f,
            -1.0f,1.0f,
            1.0f,1.0f,
    };

    /**
     * The v axis is flipped relative to the vertices, so vertex (-1,-1) samples texture (0,1),
     * which turns the image upside down.
     */
    public static final float TEXTURE_COORDINATE_ARRAY[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    private final FloatBuffer mGLTextureCoordsBuffer;
    private final FloatBuffer mGLObjectCoordsBuffer;
    private int mDrawWidth;
    private int mDrawHeight;

    public EffectRenderer(int width, int height) {
        mFilter = new GPUImageFilter();
        // Four bytes per float: 8 floats need 32 bytes. Native order is required because GL reads
        // these buffers directly.
        mGLObjectCoordsBuffer = ByteBuffer.allocateDirect(
                OBJECT_COORDINATE_ARRAY.length
                        * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mGLObjectCoordsBuffer.put(OBJECT_COORDINATE_ARRAY).position(0);

        mGLTextureCoordsBuffer = ByteBuffer.allocateDirect(
                TEXTURE_COORDINATE_ARRAY.length
                        * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        mDrawWidth = width;
        mDrawHeight = height;

        mGLObjectCoordsBuffer.clear();
        mGLObjectCoordsBuffer.put(OBJECT_COORDINATE_ARRAY).position(0);
        mGLTextureCoordsBuffer.clear();
        // Rewinding to 0 makes the filter read the coordinates from the first element.
        mGLTextureCoordsBuffer.put(TEXTURE_COORDINATE_ARRAY).position(0);
    }

    /**
     * 设置特效滤镜
     *
     * @param effectFilter
     */
    public void setEffectFilter(GPUImageFilter effectFilter) {
        // Compares by reference, so passing the current filter again does nothing. Null installs a
        // plain pass-through filter. The new filter is sized here but not initialized.
        if (mFilter == null || effectFilter != mFilter) {
            mFilter = (effectFilter == null) ? new GPUImageFilter() : effectFilter;
            mFilter.onOutputSizeChanged(mDrawWidth, mDrawHeight);
        }
    }

    /**
     * 初始化特效滤镜
     */
    public void initEffectFilter() {
        mFilter.init();
    }

    /**
     * @param inputTexture
     */
    @SuppressLint("WrongCall")
    public void drawEffectFilter(int inputTexture) {

        GlUtil.checkGlError("Start drawEffectFilter");

        mFilter.onDraw(inputTexture, mGLObjectCoordsBuffer, mGLTextureCoordsBuffer);

        int error;
        // glGetError returns one flag per call, so the loop drains every pending error; these are
        // only logged, never thrown.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            String msg = error + ": glError 0x" + Integer.toHexString(error);
            Log.e(TAG, msg);
        }
    }

    public void setDrawSize(int width, int height) {
        // Only a real change reaches the filter, which avoids resizing it on every frame.
        if (width != mDrawWidth || height != mDrawHeight) {
            mDrawWidth = width;
            mDrawHeight = height;
            mFilter.onOutputSizeChanged(mDrawWidth, mDrawHeight);
        }
    }

    public void drawEffectFilter(int inputTexture, int drawWidth, int drawHeight){
        // This size goes only to the filter and is not stored in mDrawWidth/mDrawHeight, so a
        // later setDrawSize compares against the older values.
        mFilter.onOutputSizeChanged(drawWidth,drawHeight);

        drawEffectFilter(inputTexture);
    }



    /**
     * 销毁特效滤镜
     */
    public void destroy() {
        mFilter.destroy();
        mFilter = null;
    }
}
