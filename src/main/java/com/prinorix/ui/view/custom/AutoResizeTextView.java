/*
 * Text view that, after every text change, picks the largest whole-sp font size at which its text
 * fits the screen width less the view's horizontal padding, within the configured sp bounds. Each
 * constructor registers a TextWatcher that does the work: it measures the text with a separate
 * Paint at trial sizes, growing or shrinking one sp per step, and then applies the chosen size.
 */
package com.prinorix.ui.view.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.prinorix.utils.Utils;

public class AutoResizeTextView extends AppCompatTextView {

    /**
     * Lower sp bound, consulted only by the shrinking loop.
     */
    private int minSpSize = 5;

    /**
     * Upper sp bound; growing stops here, and shrinking keeps going while the size is above it.
     */
    private int maxSpSize = 42;

    public AutoResizeTextView(Context context) {
        super(context);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        addTextChangedListener(textAutoResizeWatcher());
    }

    public void setMinSpValue(int minSpValue) {
        this.minSpSize = minSpValue;
    }

    public void setMaxSpValue(int maxSpValue) {
        this.maxSpSize = maxSpValue;
    }

    private TextWatcher textAutoResizeWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Get the device display width
                int widthLimitPixels = Resources.getSystem().getDisplayMetrics().widthPixels -
                        getPaddingRight() - getPaddingLeft();

                // Create a new text paint to measure the text width
                Paint paint = new Paint();

                float fontSizeSP = Utils.pixelsToSp(getTextSize());
                paint.setTextSize(Utils.spToPixels(fontSizeSP));

                String viewText = getText().toString();
                float widthPixels = paint.measureText(viewText);
                // Grow path, e.g. starting at 14 sp with text that fits up to 20 sp: the loop runs
                // to 21 sp, where the text is too wide, and the step back below leaves 20; at the
                // cap it stops at maxSpSize + 1 and steps back to maxSpSize.
                if(widthPixels < widthLimitPixels) {
                    while ((widthPixels < widthLimitPixels) && ((fontSizeSP <= maxSpSize))) {
                        fontSizeSP = fontSizeSP + 1;
                        paint.setTextSize(Utils.spToPixels(fontSizeSP));
                        widthPixels = paint.measureText(viewText);
                    }
                    fontSizeSP = fontSizeSP - 1;
                }else{
                    // Shrink path: drops one sp at a time while the text is too wide or above the
                    // cap; the floor check runs before each drop, so the size is clamped to
                    // minSpSize only after it has already gone below it.
                    while ((widthPixels > widthLimitPixels) || ((fontSizeSP > maxSpSize))) {
                        if(fontSizeSP < minSpSize) {
                            fontSizeSP = minSpSize;
                            break;
                        }
                        fontSizeSP = fontSizeSP - 1;
                        paint.setTextSize(Utils.spToPixels(fontSizeSP));
                        widthPixels = paint.measureText(viewText);
                    }
                }

                // The single-argument setTextSize takes sp, the unit the loops count in, and it
                // does not change the text, so the watcher is not triggered again.
                setTextSize(fontSizeSP);
            }
        };
    }
}
