package com.prinorix.videorecording;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Polka dots: the image is cut into square cells fractionalWidthOfPixel of the width wide, and each
 * cell shows a round dot in its center color on black.
 */
public class GPUPolkaDotFilter extends GPUImageFilter {
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform highp float fractionalWidthOfPixel;\n" +
            "uniform highp float aspectRatio;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec2 cellSize = vec2(fractionalWidthOfPixel, fractionalWidthOfPixel * aspectRatio);\n" +
            "    highp vec2 center = cellSize * (floor(textureCoordinate / cellSize) + 0.5);\n" +
            "    highp float dist = length((textureCoordinate - center) / cellSize);\n" +
            "    lowp vec4 color = texture2D(inputImageTexture, center);\n" +
            "    gl_FragColor = vec4(color.rgb * step(dist, 0.45), color.a);\n" +
            "}";

    private int mGLFractionalWidthLocation;
    private int mGLAspectRatioLocation;
    private float mFractionalWidthOfPixel = 0.05f;

    public GPUPolkaDotFilter() {
        this(FRAGMENT_SHADER);
    }

    /**
     * For cell filters with their own fragment shader; dist there runs from 0 at the cell center to
     * 0.5 at its sides.
     */
    protected GPUPolkaDotFilter(String fragmentShader) {
        super(NO_FILTER_VERTEX_SHADER, fragmentShader);
    }

    @Override
    public void onInit() {
        super.onInit();
        mGLFractionalWidthLocation = GLES20.glGetUniformLocation(getProgram(), "fractionalWidthOfPixel");
        mGLAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
    }

    public void setFractionalWidthOfPixel(float fractionalWidthOfPixel) {
        mFractionalWidthOfPixel = fractionalWidthOfPixel;
    }

    @Override
    protected void onDrawArraysPre() {
        super.onDrawArraysPre();
        GLES20.glUniform1f(mGLFractionalWidthLocation, mFractionalWidthOfPixel);
        // Width over height keeps the cells square, for example 1280 / 720 = 1.78.
        GLES20.glUniform1f(mGLAspectRatioLocation, (float) getOutputWidth() / Math.max(getOutputHeight(), 1));
    }
}
