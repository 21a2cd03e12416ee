/*
 * Black-on-white halftone: each polka dot cell shows a black dot whose size grows with the
 * darkness of the cell's center color, while the parent class sets the cell size and aspect ratio
 * uniforms.
 */
package com.prinorix.videorecording;

/**
 * Halftone print: black dots on white in the polka dot cells, larger where the image is darker.
 */
public class GPUHalftoneFilter extends GPUPolkaDotFilter {
    /**
     * The dot radius is 0.5 * sqrt(1 - luminance), and step outputs white where dist reaches that
     * radius. A black center (L = 0) gives radius 0.5, touching the cell sides with white corners
     * left over. L = 0.75 gives radius 0.25, and white (L = 1) gives no dot at all. Alpha comes
     * from the sampled center.
     */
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
            "    highp float luminance = dot(color.rgb, vec3(0.2125, 0.7154, 0.0721));\n" +
            "    gl_FragColor = vec4(vec3(step(0.5 * sqrt(1.0 - luminance), dist)), color.a);\n" +
            "}";

    public GPUHalftoneFilter() {
        // Passing this shader through the protected constructor keeps the parent's onInit and
        // onDrawArraysPre, which feed fractionalWidthOfPixel and aspectRatio to it.
        super(FRAGMENT_SHADER);
    }
}
