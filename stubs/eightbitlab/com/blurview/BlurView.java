package eightbitlab.com.blurview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stands in for the blurring backdrop view: it draws the window background and the root view set
 * up by the caller, scaled down by the blur radius and back up (a soft blur), then the overlay
 * colour, then its children.
 */
public class BlurView extends FrameLayout {

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private ViewGroup root;
    private Drawable windowBackground;
    private float radius = 1f;
    private int overlayColor;
    private boolean capturing;

    public BlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
        invalidate();
    }

    public BlurView setupWith(ViewGroup root) {
        this.root = root;
        invalidate();
        return this;
    }

    public BlurView windowBackground(Drawable windowBackground) {
        this.windowBackground = windowBackground;
        return this;
    }

    /**
     * The algorithm is ignored in this stub, unlike the library, which blurs with the one it is
     * given.
     */
    public BlurView blurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    public BlurView blurRadius(float radius) {
        this.radius = Math.max(1f, radius);
        invalidate();
        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        if (!capturing) {
            super.draw(canvas);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (root != null && w > 0 && h > 0) {
            Bitmap small = Bitmap.createBitmap(Math.max(1, (int) (w / radius)), Math.max(1, (int) (h / radius)), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(small);
            c.scale(1f / radius, 1f / radius);
            if (windowBackground != null) {
                windowBackground.setBounds(0, 0, w, h);
                windowBackground.draw(c);
            }
            int[] mine = new int[2], theirs = new int[2];
            getLocationInWindow(mine);
            root.getLocationInWindow(theirs);
            c.translate(theirs[0] - mine[0], theirs[1] - mine[1]);
            capturing = true;
            root.draw(c);
            capturing = false;
            canvas.drawBitmap(small, null, new Rect(0, 0, w, h), paint);
            small.recycle();
        }
        canvas.drawColor(overlayColor);
    }
}
