/*
 * Draws its children clipped to a rounded rectangle that is inset by the shadow sizes, with an
 * optional border, a TV selection border and a shadow behind it. Each draw renders the children
 * into a fresh bitmap, then clears the area outside the rounded rectangle with a cached mask. Next
 * it strokes the borders onto what remains. Finally it draws a cached shadow bitmap and then the
 * content onto the real canvas. The setShadow overloads change the insets that the mask, borders
 * and shadow all share, so they drop both caches.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.support.annotation.AttrRes;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.Utils;

import timber.log.Timber;

public class RoundRectLayout extends AspectFrameLayout {

    /**
     * Default radius in dp; 0 gives square corners until setCornerRadius is called.
     */
    private static final float CORNER_RADIUS = 0f;

    private Paint paint;
    private Paint maskPaint;
    private Paint borderPaint;
    private Paint shadowPaint;
    private Paint shadowBgPaint;
    private Paint selectionPaint;
    private float cornerRadius;

    /**
     * Border width and shadow insets are kept in pixels; maxShadowWidth is the largest inset and
     * is both the blur radius and the switch that turns shadow drawing on.
     */
    private int borderWidth = 0;
    private int shadowRadiusLeft = 0;
    private int shadowRadiusTop = 0;
    private int shadowRadiusRight = 0;
    private int shadowRadiusBottom = 0;
    private int maxShadowWidth = 0;

    /**
     * Cached between draws and rebuilt when the view size changes or a setShadow call sets them to
     * null.
     */
    private Bitmap maskBitmap;
    private Bitmap shadowBitmap;

    private float shadowDx = 0;
    private float shadowDy = 0;

    /**
     * Left and top are set in setShadow; right and bottom depend on the view size and are set in
     * drawShadow.
     */
    private final RectF shadowRect = new RectF();

    public RoundRectLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundRectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundRectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public RoundRectLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleRes);
    }

    /**
     * Built only on TV, from init; the stroke uses the theme's focus color and the focus
     * thickness.
     */
    private void setUpSelectionBorder(){
        Theme currentTheme = ConfigurationManager.getTheme();

        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setColor(Utils.parseColor(currentTheme.getFocusBorderColor()));
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setStrokeWidth(Utils.getFocusBorderThickness());
        selectionPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /**
     * Sets the corner radius of the view.
     *
     * @param cornerRadius radius in dp
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = Utils.convertDpToPixels(cornerRadius);
    }

    /**
     * Sets the border for the view.
     *
     * @param color  border color
     * @param width  border width in dp
     */
    public void setBorder(@ColorInt int color, int width) {
        this.borderWidth = Utils.convertDpToPixels(width);
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(color);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        // SRC_IN paints the stroke only over pixels the content already has, so the half of the
        // stroke that falls outside the masked shape is not drawn.
        borderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }

    /**
     * Sets the shadow for the view.
     *
     * @param color  shadow color
     * @param radius radius in dp
     */
    public void setShadow(@ColorInt int color, int radius) {
        // Uses the same inset on all four sides.
        setShadow(color, radius, radius, radius, radius);
    }

    /**
     * Sets the shadow for the view.
     *
     * @param color  shadow color
     * @param left   left radius in dp
     * @param top    top radius in dp
     * @param right  right radius in dp
     * @param bottom bottom radius in dp
     */
    public void setShadow(@ColorInt int color, int left, int top, int right, int bottom) {
        this.shadowRadiusLeft = Utils.convertDpToPixels(left);
        this.shadowRadiusTop = Utils.convertDpToPixels(top);
        this.shadowRadiusRight = Utils.convertDpToPixels(right);
        this.shadowRadiusBottom = Utils.convertDpToPixels(bottom);
        this.maxShadowWidth = Math.max(Math.max(Math.max(shadowRadiusTop, shadowRadiusLeft), shadowRadiusRight), shadowRadiusBottom);

        // The two shadow paints are created in init only under this same theme check, so they must
        // not be touched when shadows are disabled.
        if( !ConfigurationManager.getTheme().getDisableContentImageShadows() ) {
            // The background fill uses a quarter of the color's alpha: alpha 200 becomes 50.
            this.shadowBgPaint.setColor(Color.argb(Color.alpha(color) / 4, Color.red(color), Color.green(color), Color.blue(color)));
            this.shadowPaint.setColor(color);
            this.shadowPaint.setShadowLayer(maxShadowWidth, this.shadowDx, this.shadowDy, color);
        }

        // Left and top depend only on the offset and insets; right and bottom need the view size,
        // so drawShadow sets them.
        this.shadowRect.left = this.shadowDx + this.shadowRadiusLeft;
        this.shadowRect.top = this.shadowDy + this.shadowRadiusTop;
        // Forces the mask and shadow to be rebuilt with the new insets on the next draw.
        maskBitmap = null;
        shadowBitmap = null;
    }

    /**
     * Sets the shadow for the view.
     *
     * @param color  shadow color
     * @param radius radius in dp
     */
    public void setShadow(@ColorInt int color, int radius, float dx, float dy) {
        // The offsets must be stored before delegating, because the four-inset setShadow reads
        // them into the shadow layer and the shadow rectangle.
        this.shadowDx = dx;
        this.shadowDy = dy;
        setShadow(color, radius);
    }

    private void init(Context context, AttributeSet attribs, int defStyle) {
        Timber.d("onInit: " + this);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CORNER_RADIUS, metrics);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Where the mask is opaque, CLEAR erases the content beneath it.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        if( !ConfigurationManager.getTheme().getDisableContentImageShadows() ) {
            shadowBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowBgPaint.setStyle(Paint.Style.FILL);

            shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setStyle(Paint.Style.STROKE);
            shadowPaint.setStrokeWidth(0f);
        }

        // Without this, the view group can skip draw and go straight to drawing its children, so
        // the override above would not run.
        setWillNotDraw(false);

        if (Common.isTV()) {
            setUpSelectionBorder();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (getWidth() > 0 && getHeight() > 0) {
            // Content is re-rendered into a new bitmap on every draw. The mask and shadow bitmaps
            // are rebuilt when the size or the shadow insets change.
            Bitmap maskedImage = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas offscreenCanvas = new Canvas(maskedImage);
            super.draw(offscreenCanvas);

            // Rebuilds the mask only when the view size differs from the cached one; otherwise the
            // same mask is reused.
            if (maskBitmap == null || maskBitmap.getWidth() != getWidth() || maskBitmap.getHeight() != getHeight()) {
                maskBitmap = createMask(getWidth(), getHeight());
            }

            offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);

            if (borderWidth > 0) {
                drawBorder(offscreenCanvas, getWidth(), getHeight());
            }

            // selectionPaint exists only on TV, so this check must stay paired with the one in
            // init.
            if (Common.isTV() && isSelected()) {
                drawSelectionBorder(offscreenCanvas, getWidth(), getHeight());
            }

            // The shadow goes onto the real canvas before the content, so the content sits on top
            // of it.
            if( !ConfigurationManager.getTheme().getDisableContentImageShadows() && (maxShadowWidth > 0 )) {
                if (shadowBitmap == null || shadowBitmap.getWidth() != getWidth() || shadowBitmap.getHeight() != getHeight()) {
                    shadowBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    drawShadow(new Canvas(shadowBitmap));
                }
                canvas.drawBitmap(shadowBitmap, 0f, 0f, paint);
            }

            canvas.drawBitmap(maskedImage, 0f, 0f, paint);
        } else {
            // A zero-size bitmap cannot be created, so an empty view falls back to the normal
            // draw.
            super.draw(canvas);
        }
    }

    /**
     * The ALPHA_8 mask is filled opaque and then has the inner rounded rectangle cleared, leaving
     * it opaque only outside that shape. The offset is subtracted on both sides: width 200, left
     * and right insets 10 and dx 4 give a shape from x 14 to 186.
     */
    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(shadowRadiusLeft + shadowDx, shadowRadiusTop + shadowDy, width - (shadowRadiusRight + shadowDx),
                height - (shadowRadiusBottom + shadowDy)), cornerRadius, cornerRadius, paint);
        return mask;
    }

    /**
     * The stroke is centered on the same rectangle the mask cut out, so only its inner half shows
     * over the content.
     */
    private void drawBorder(Canvas canvas, int width, int height) {
        canvas.drawRoundRect(new RectF(shadowRadiusLeft + shadowDx, shadowRadiusTop + shadowDy, width - (shadowRadiusRight + shadowDx),
                height - (shadowRadiusBottom + shadowDy)), cornerRadius, cornerRadius, borderPaint);
    }


    private void drawSelectionBorder(Canvas canvas, int width, int height) {
        canvas.drawRoundRect(new RectF(shadowRadiusLeft + shadowDx, shadowRadiusTop + shadowDy, width - (shadowRadiusRight + shadowDx),
                height - (shadowRadiusBottom + shadowDy)), cornerRadius, cornerRadius, selectionPaint);
    }

    /**
     * The rectangle is filled with the faint background color and then outlined by a zero-width
     * stroke, which draws a hairline, carrying the blurred shadow layer.
     */
    private void drawShadow(Canvas canvas) {
        this.shadowRect.right = getWidth() - this.shadowDx - this.shadowRadiusRight;
        this.shadowRect.bottom = getHeight() - this.shadowDy - this.shadowRadiusBottom;

        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowBgPaint);
        canvas.drawRoundRect(shadowRect, cornerRadius, cornerRadius, shadowPaint);
    }
}
