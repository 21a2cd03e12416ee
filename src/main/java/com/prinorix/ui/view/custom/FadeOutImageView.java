/*
 * Shows the image faded: the view's own image drawing is rendered into an offscreen bitmap, and
 * that bitmap is then painted through a horizontal gradient so it turns transparent toward its
 * right edge. The bitmap and its canvas are made on the first non-empty draw and reused. The paint
 * is made after them because its shader reads the bitmap and its width. The constructors also
 * halve the view's opacity and tint the drawable, so the faded image appears dimmed as well.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class FadeOutImageView extends AppCompatImageView {

    private Bitmap bitmap;
    private Canvas offscreenCanvas;

    private Paint paint;

    public FadeOutImageView(Context context) {
        super(context);
        init();
    }

    public FadeOutImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FadeOutImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Halves the opacity of the whole view and tints the drawable with the given ARGB color
        // through the image view's color filter.
        setAlpha(0.5f);
        setColorFilter(0x88000000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (getWidth() > 0 && getHeight() > 0) {

            if( offscreenCanvas == null ) {
                // Width is the canvas height scaled to 16:9, with integer division first: height
                // 1080 gives 1080 / 9 * 16 = 1920, and height 100 gives 11 * 16 = 176.
                bitmap = Bitmap.createBitmap(canvas.getHeight() / 9 * 16, canvas.getHeight(), Bitmap.Config.ARGB_8888);
                offscreenCanvas = new Canvas(bitmap);
            }
            // Clears the previous frame so old pixels cannot show through areas the new image
            // leaves transparent.
            bitmap.eraseColor(Color.TRANSPARENT);
            super.onDraw(offscreenCanvas);

            if( paint == null ) {
                initPaint();
            }

            canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
        } else {
            super.onDraw(canvas);
        }
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int colors[] = new int[]{Color.BLACK, Color.BLACK, Color.TRANSPARENT};
        final float[] positions = {0f,0.7f,1f};
        // Opaque from the left edge to 70% of the bitmap width, then fading to transparent at the
        // right edge.
        Shader gradientShader = new LinearGradient(0, 0, bitmap.getWidth(), 0, colors, positions, Shader.TileMode.MIRROR);
        Shader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // With SRC_IN, bitmap pixels are kept only as far as the gradient's alpha allows, which
        // produces the fade.
        Shader composeShader = new ComposeShader(gradientShader, bitmapShader, PorterDuff.Mode.SRC_IN);
        paint.setShader(composeShader);
    }
}
