/*
 * Builds a themed footer bar from the codes_tv_footer layout, with a start text, an end text, a
 * long-press indicator and a divider. Colours, fonts, text shadow and divider size are read once
 * from the current theme and font manager when the view is built, and the bar height is applied
 * when it is attached to a window. After that, callers only swap the texts and toggle the
 * indicator through the update methods.
 */
package com.prinorix.ui.view.custom.tv;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

public class TVFooter extends RelativeLayout {
    private TextView tvStart;
    private TextView tvEnd;
    private View longPressView;

    /**
     * These initializers run right after the superclass constructor returns, so the init() call in
     * every constructor already sees the theme and both fonts.
     */
    private Theme theme = ConfigurationManager.getTheme();
    private FontManager.Font font = App.graph().fontManager().getPrimaryFont();
    /**
     * The end text uses the secondary font and the start text the primary one.
     */
    private FontManager.Font rightFont = App.graph().fontManager().getSecondaryFont();


    public TVFooter(Context context) {
        super(context);
        init();
    }

    public TVFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TVFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public TVFooter(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.codes_tv_footer, this);
        setBackgroundColor(Utils.parseColor(theme.getTvFooterColor()));
        tvStart = findViewById(R.id.startText);
        Utils.applyFont(tvStart, font, Utils.parseColor(theme.getTextColor()));
        ConfigurationManager.setShadowLayer(tvStart);
        tvEnd = findViewById(R.id.endText);
        Utils.applyFont(tvEnd, rightFont, Utils.parseColor(theme.getTextColor()));
        ConfigurationManager.setShadowLayer(tvEnd);
        longPressView = findViewById(R.id.long_press_indicator);
        View divider = findViewById(R.id.divider);
        setUpDivider(divider);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This is set here rather than in init() because the footer only gets layout params once
        // its parent has added it; the theme's dp height is converted to pixels for this device.
        getLayoutParams().height = Utils.convertDpToPixels(theme.getTvFooterHeight());
    }

    private void setUpDivider(View divider) {
        ViewGroup.LayoutParams layoutParams = divider.getLayoutParams();
        layoutParams.height = Utils.convertDpToPixels(theme.getDividerHeight());
        // The colour comes from the header divider setting, so this divider matches the toolbar's
        // dividers.
        divider.setBackgroundColor(Utils.parseColor(theme.getTvHeaderDividerColor()));
    }

    public void updateStartText(String startText) {
        tvStart.setText(startText);
    }

    public void updateEndText(String endText, boolean isShowLongPressIndicator) {
        tvEnd.setText(endText);
        // GONE rather than INVISIBLE, so a hidden indicator takes no space in the footer layout.
        longPressView.setVisibility(isShowLongPressIndicator ? VISIBLE : GONE);
    }

    public void updateTexts(String startText, String endText, boolean isShowLongPressIndicator) {
        tvStart.setText(startText);
        updateEndText(endText, isShowLongPressIndicator);

    }

    /**
     * Same as the three-argument version, with the long-press indicator hidden.
     */
    public void updateTexts(String startText, String endText) {
        tvStart.setText(startText);
        updateEndText(endText, false);

    }

}
