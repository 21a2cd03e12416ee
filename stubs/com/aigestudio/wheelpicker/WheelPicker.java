package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the wheel picker view: a vertical list of items around the selected one, which
 * up/down keys or a drag change. Curved shrinks the items away from the centre, atmospheric fades
 * them. A change made by the user is reported to the listener; set positions are not.
 */
public class WheelPicker extends View {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private static final int VISIBLE_EACH_SIDE = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<?> data = new ArrayList<>();
    private int selected;
    private int itemSpace;
    private int selectedTextColor = Color.BLACK;
    private boolean atmospheric;
    private boolean curved;
    private float dragStartY;
    private float dragOffset;
    private OnItemSelectedListener listener;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 16);
        setFocusable(true);
    }

    public void setData(List<?> data) {
        this.data = data;
        selected = Math.max(0, Math.min(selected, data.size() - 1));
        requestLayout();
        invalidate();
    }

    public void setSelectedItemPosition(int position) {
        selected = Math.max(0, Math.min(position, data.size() - 1));
        invalidate();
    }

    public void setItemTextSize(int size) {
        paint.setTextSize(size);
        requestLayout();
        invalidate();
    }

    public void setItemSpace(int space) {
        itemSpace = space;
        requestLayout();
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        selectedTextColor = color;
        invalidate();
    }

    public void setAtmospheric(boolean atmospheric) {
        this.atmospheric = atmospheric;
        invalidate();
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
        invalidate();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    private float itemHeight() {
        return paint.getFontSpacing() + itemSpace;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxWidth = 0;
        for (Object item : data) {
            maxWidth = Math.max(maxWidth, paint.measureText(String.valueOf(item)));
        }
        int w = (int) maxWidth + getPaddingLeft() + getPaddingRight();
        int h = (int) (itemHeight() * (2 * VISIBLE_EACH_SIDE + 1)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float itemHeight = itemHeight();
        float textSize = paint.getTextSize();
        float centerY = getHeight() / 2f;
        int unselectedColor = Color.GRAY;
        for (int offset = -VISIBLE_EACH_SIDE - 1; offset <= VISIBLE_EACH_SIDE + 1; offset++) {
            int index = selected + offset;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            float distance = (offset * itemHeight + dragOffset) / (itemHeight * (VISIBLE_EACH_SIDE + 1));
            if (Math.abs(distance) >= 1) {
                continue;
            }
            float scale = curved ? (float) Math.cos(distance * Math.PI / 2) : 1f;
            paint.setTextSize(textSize * Math.max(scale, 0.3f));
            paint.setColor(offset == 0 ? selectedTextColor : unselectedColor);
            if (atmospheric) {
                paint.setAlpha((int) (255 * (1 - Math.abs(distance))));
            }
            float y = centerY + (curved ? (float) Math.sin(distance * Math.PI / 2) * itemHeight * (VISIBLE_EACH_SIDE + 1)
                    : offset * itemHeight + dragOffset);
            canvas.drawText(String.valueOf(data.get(index)), getWidth() / 2f, y - (paint.ascent() + paint.descent()) / 2, paint);
        }
        paint.setTextSize(textSize);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && selected > 0) {
            select(selected - 1);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && selected < data.size() - 1) {
            select(selected + 1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragStartY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                dragOffset = event.getY() - dragStartY;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A released drag snaps by whole items with no fling, unlike the library's picker,
                // which keeps scrolling with the release speed. For example, a drag of 1.6 item
                // heights downward rounds to 2 steps, so the selection moves 2 items toward the
                // start of the list.
                int steps = Math.round(dragOffset / itemHeight());
                dragOffset = 0;
                select(Math.max(0, Math.min(selected - steps, data.size() - 1)));
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void select(int position) {
        boolean changed = position != selected;
        selected = position;
        invalidate();
        if (changed && listener != null && position < data.size()) {
            listener.onItemSelected(this, data.get(position), position);
        }
    }
}
