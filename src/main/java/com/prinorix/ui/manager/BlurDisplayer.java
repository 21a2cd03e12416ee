package com.prinorix.ui.manager;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * Shows a blurred copy of the bitmap: it is shrunk by SCALE and stretched back with filtering.
 */
public class BlurDisplayer implements BitmapDisplayer {

    private static final int SCALE = 8;

    @Override
    public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
        final Bitmap small = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() / SCALE),
                Math.max(1, bitmap.getHeight() / SCALE), true);
        final Bitmap blurred = Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
        imageView.setImageBitmap(blurred);
        return blurred;
    }
}
