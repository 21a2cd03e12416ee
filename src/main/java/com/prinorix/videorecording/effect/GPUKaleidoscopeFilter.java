/*
 * Folds the input image into a kaleidoscope pattern. The fragment shader turns each pixel position
 * into polar form around the image centre. It folds and mirrors the angle into one wedge, then
 * samples the input at the resulting point plus a fixed offset. onInit looks up the four uniform
 * locations after the program is built, and onDrawArraysPre uploads the current field values
 * before every draw.
 */
package com.prinorix.videorecording.effect;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUKaleidoscopeFilter extends GPUImageFilter {
    /**
     * Wedge width is radialFactor*3.1416/numberOfSides. With the defaults 2 and 12 that is about
     * 0.5236 rad, and the mirror line sits at 0.5236/1.1487 ≈ 0.4558 rad. The radius is shrunk by
     * 0.75, and globalTime is added to both x and y of the sample point.
     */
    private static final String FRAGMENT_SHADER = "\n" +
            "varying highp vec2 textureCoordinate;\n" +
            " \n" +
            " uniform sampler2D inputImageTexture;\n" +
            " \n" +
            " uniform highp float radialFactor;\n" +
            " uniform highp float numberOfSides;\n" +
            " uniform highp float coupledRadial;\n" +
            " uniform highp float globalTime;\n" +
            "\n" +
            " void main()\n" +
            " {\n" +
            "     \n" +
            "     // normalize to the center\n" +
            "     highp vec2 p = textureCoordinate - 0.5;\n" +
            "     \n" +
            "     // cartesian to polar coordinates\n" +
            "     highp float r = 0.75*length(p);\n" +
            "     highp float a = atan(p.y, p.x);\n" +
            "     \n" +
            "     // kaleidoscope\n" +
            "     highp float sides = numberOfSides;\n" +
            "     highp float tau = radialFactor * 3.1416;\n" +
            "     \n" +
            "     a = mod(a, tau/sides);\n" +
            "     a = abs(a - tau/sides/coupledRadial);\n" +
            "     \n" +
            "     // polar to cartesian coordinates\n" +
            "     p = r * vec2(cos(a), sin(a));\n" +
            "     \n" +
            "     // sample the camera\n" +
            "     highp vec4 color = texture2D(inputImageTexture, p + globalTime);\n" +
            "     gl_FragColor = color;\n" +
            " }";

    private static final double RATE = 0.5;
    /**
     * 2^0.2 ≈ 1.1487, the divisor that places the mirror line inside each wedge.
     */
    public static final float DEFAULT_COUPLED = (float) Math.pow(2, 0.2);

    private int mGLRadialFactorLocation; //默认值为2
    private float mRadialFactor = 2.0f;
    private int mGLCoupledRadialLocation; //默认值为pow(2, 0.2)
    private float mCoupledRadial = DEFAULT_COUPLED;
    private int mGLNumberOfSlidesLocation;//default value is 12
    private float mNumberOfSlides = 12.0f;
    private int mGLGlobalTimeLocation;
    /**
     * sin(1/60) ≈ 0.01667, so this is about 0.5 + 0.00417 ≈ 0.5042. It is computed once and not
     * reassigned here, so every frame uses the same offset.
     */
    private float mGlobalTime = 0.5f + 0.25f * (float) Math.sin(1.0 / 60);

    public GPUKaleidoscopeFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    @Override
    public void onInit() {
        // The parent builds the program here, so getProgram is only valid for the location lookups
        // after this call.
        super.onInit();
        mGLRadialFactorLocation = GLES20.glGetUniformLocation(getProgram(), "radialFactor");
        mGLNumberOfSlidesLocation = GLES20.glGetUniformLocation(getProgram(), "numberOfSides");
        mGLCoupledRadialLocation = GLES20.glGetUniformLocation(getProgram(), "coupledRadial");
        mGLGlobalTimeLocation = GLES20.glGetUniformLocation(getProgram(), "globalTime");
    }

    @Override
    protected void onDrawArraysPre() {
        // Runs first so the parent's per-draw setup happens before these uniforms are set on the
        // active program.
        super.onDrawArraysPre();
        GLES20.glUniform1f(mGLRadialFactorLocation, mRadialFactor);
        GLES20.glUniform1f(mGLNumberOfSlidesLocation, mNumberOfSlides);
        GLES20.glUniform1f(mGLCoupledRadialLocation, mCoupledRadial);
        GLES20.glUniform1f(mGLGlobalTimeLocation, mGlobalTime);
    }
}
