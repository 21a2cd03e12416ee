package com.prinorix.ui.utils;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds colour filters that shift the hue, saturation and brightness of a drawable.
 */
public class ColorFilterGenerator {

    private static final float LUM_R = 0.213f;
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    /**
     * @param hue        rotation in degrees, 0 keeps the colours
     * @param saturation factor, 1 keeps the colours and 0 gives grey
     * @param brightness 0 keeps the colours; each step of 1 doubles or halves them
     */
    public static ColorFilter adjustColor(float hue, float saturation, float brightness) {
        final ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(saturation);

        // Rotation around the grey axis that keeps the luminance.
        final double radians = Math.toRadians(hue);
        final float cos = (float) Math.cos(radians);
        final float sin = (float) Math.sin(radians);
        matrix.postConcat(new ColorMatrix(new float[]{
                LUM_R + cos * (1 - LUM_R) - sin * LUM_R, LUM_G - cos * LUM_G - sin * LUM_G, LUM_B - cos * LUM_B + sin * (1 - LUM_B), 0, 0,
                LUM_R - cos * LUM_R + sin * 0.143f, LUM_G + cos * (1 - LUM_G) + sin * 0.140f, LUM_B - cos * LUM_B - sin * 0.283f, 0, 0,
                LUM_R - cos * LUM_R - sin * (1 - LUM_R), LUM_G - cos * LUM_G + sin * LUM_G, LUM_B + cos * (1 - LUM_B) + sin * LUM_B, 0, 0,
                0, 0, 0, 1, 0}));

        final float scale = (float) Math.pow(2, brightness);
        final ColorMatrix brightnessMatrix = new ColorMatrix();
        brightnessMatrix.setScale(scale, scale, scale, 1);
        matrix.postConcat(brightnessMatrix);

        return new ColorMatrixColorFilter(matrix);
    }
}
