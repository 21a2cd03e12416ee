package com.prinorix.ui.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

/**
 * Shows the bitmap with rounded corners and, for a positive border width, a border of the given
 * color drawn inside the edges.
 */
public class RoundedBitmapDisplayer implements BitmapDisplayer {

    private final int radius;
    private final int borderWidth;
    private final int borderColor;

    public RoundedBitmapDisplayer(int radius, int borderWidth, int borderColor) {
        this.radius = radius;
        this.borderWidth = borderWidth;
        this.borderColor = borderColor;
    }

    @Override
    public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {
        final Bitmap rounded = com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer
                .roundCorners(bitmap, imageView, radius);
        // roundCorners hands back the source bitmap when it runs out of memory, which may be
        // immutable.
        if (borderWidth > 0 && rounded.isMutable()) {
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(borderWidth);
            paint.setColor(borderColor);
            final float inset = borderWidth / 2f;
            new Canvas(rounded).drawRoundRect(new RectF(inset, inset, rounded.getWidth() - inset,
                    rounded.getHeight() - inset), radius, radius, paint);
        }
        imageView.setImageBitmap(rounded);
        return rounded;
    }
}
