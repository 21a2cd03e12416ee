/*
 * Shows the image as a progress bar: the part left of the progress point is drawn in color and the
 * rest in grayscale. Below 100, each draw renders the whole view into a new bitmap and draws it in
 * full color. It then draws the region from the progress point to the right edge again through a
 * zero-saturation filter. setProgress only stores the value, so the change appears at the next
 * draw.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class ProgressImageView extends AppCompatImageView {

    /**
     * Percent from 0 to 100; a value of 100 or more draws the view normally with no gray part.
     */
    private int progressPosition;
    private Paint grayPaint;
    private Paint paint;
    private Rect rectGray;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    public ProgressImageView(Context context) {
        super(context);
        init();
    }

    public ProgressImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void setProgress(int progressPosition){
        this.progressPosition = progressPosition;
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        grayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        grayPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
        rectGray = new Rect();
        rectGray.top = 0;
        // The view has no size yet at construction, so these are 0; draw resets the bottom and
        // right edges on every pass.
        rectGray.bottom = getHeight();
        rectGray.left = 0;
        rectGray.right = getWidth();
    }


    @Override
    public void draw(Canvas canvas) {
        if( progressPosition < 100 && getWidth() > 0 && getHeight() > 0) {
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas();
            bitmapCanvas.setBitmap(bitmap);
            super.draw(bitmapCanvas);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            rectGray.bottom = getHeight();
            // Converts percent to pixels: width 300 and progress 40 give 3 * 40 = 120, so gray
            // covers x 120 to 300.
            rectGray.left = (int) ((getWidth() / 100f) * progressPosition);
            rectGray.right = getWidth();
            // Uses the same rectangle as source and destination, so the gray pixels lie exactly
            // over the colored copy.
            canvas.drawBitmap(bitmap, rectGray, rectGray, grayPaint);
        }else {
            super.draw(canvas);
        }
    }


}
