package com.prinorix.videorecording;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Pixelation: each block of pixel x pixel output pixels takes the color at its center.
 */
public class GPUPixelFilter extends GPUImageFilter {
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp vec2 blockSize;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec2 center = blockSize * (floor(textureCoordinate / blockSize) + 0.5);\n" +
            "    gl_FragColor = texture2D(inputImageTexture, center);\n" +
            "}";

    private int mGLBlockSizeLocation;
    private float mPixel = 1.0f;

    public GPUPixelFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLBlockSizeLocation = GLES20.glGetUniformLocation(getProgram(), "blockSize");
    }

    public void setPixel(float pixel) {
        mPixel = pixel;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        // The block in texture units: 30 pixels of a 1280 x 720 output is 0.0234 x 0.0417.
        GLES20.glUniform2f(mGLBlockSizeLocation, mPixel / Math.max(getOutputWidth(), 1),
                mPixel / Math.max(getOutputHeight(), 1));
    }
}
