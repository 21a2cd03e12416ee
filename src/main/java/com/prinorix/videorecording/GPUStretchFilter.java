package com.prinorix.videorecording;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Funhouse mirror: the center is magnified 2.5 times and the picture stretches out towards the
 * edges, which stay in place at the middle of each side.
 */
public class GPUStretchFilter extends GPUImageFilter {
    private static final String FRAGMENT_SHADER = "" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "\n" +
            "void main()\n" +
            "{\n" +
            "    highp vec2 p = textureCoordinate - 0.5;\n" +
            "    p *= 0.4 + 2.4 * dot(p, p);\n" +
            "    gl_FragColor = texture2D(inputImageTexture, p + 0.5);\n" +
            "}";

    public GPUStretchFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }
}
