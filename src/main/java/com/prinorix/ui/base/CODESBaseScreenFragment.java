/*
 * Base for screens that use the shared toolbar. onCreate loads the Theme from the app
 * configuration. updateToolBar then applies the toolbar background and height, either a logo or a
 * text title aligned by the theme, and the stripe below. Subclasses set title or logoResId before
 * calling updateToolBar with a view that holds the toolbar. Each step skips its theme styling
 * while theme is null.
 */
package com.prinorix.ui.base;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public abstract class CODESBaseScreenFragment extends BaseFragment {

    protected String title;
    /**
     * Null until onCreate, so toolbar setup before then keeps the layout's own styling.
     */
    protected Theme theme = null;
    /**
     * 0 means no logo, and the text title is used instead.
     */
    @DrawableRes
    protected int logoResId = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = App.graph().configurationManager().getConfig().getTheme();
    }

    /**
     * Background goes first, then either logo or title, never both, then the stripe.
     */
    protected void updateToolBar(@NonNull View view) {
        setUpBackground(view);
        if (logoResId != 0)
            setUpTitleLogo(view);
        else
            setUpTitle(view);

        setUpStrip(view);
    }

    private void setUpBackground(@NonNull View view) {
        View toolBar = view.findViewById(R.id.codes_tool_bar);
        if (toolBar != null && theme != null) {
            if (theme.getNavBackground() != null)
                Utils.setBackground(getContext(), toolBar, theme.getNavBackground());
            // The theme height is in dp and is converted to pixels before it replaces the layout
            // height.
            if (theme.getNavBackgroundHeight() != null)
                toolBar.getLayoutParams().height = Utils.convertDpToPixels(theme.getNavBackgroundHeight().intValue());
        }
    }

    private void setUpTitleLogo(@NonNull View view) {
        // The text title is hidden so only the logo shows in the title spot.
        CODESViewUtils.setVisibility(view.findViewById(R.id.tvToolBarTitle), View.GONE);
        final ImageView imageView = (ImageView) view.findViewById(R.id.ivToolBarTitle);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(logoResId);
        if (theme != null)
            setTitleGravity(imageView, theme.getNavLogoAlignment());
    }

    private void setTitleGravity(@NonNull View view, String gravity) {
        // New params replace the view's existing ones, so any rules or margins from the layout XML
        // are dropped.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // "left" puts the view after the left button group and "right" before the right group,
        // both vertically centred. Any other value centres it in the toolbar.
        switch (gravity) {
            case "left":
                params.addRule(RelativeLayout.END_OF, R.id.leftToolBarScrollButtons);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            case "right":
                params.addRule(RelativeLayout.START_OF, R.id.rightToolBarScrollButtons);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                break;
            default:
                // center
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
        view.setLayoutParams(params);
    }

    private void setUpTitle(@NonNull View view) {
        final FontManager.Font font = App.graph().fontManager().getNavTitleFont();
        TextView tv = (TextView) view.findViewById(R.id.tvToolBarTitle);
        if (tv != null) {
            tv.setText(title);

            // With no nav title font, the layout's typeface, size and colour stay, but the shadow
            // and alignment are still applied.
            if (font != null) {
                tv.setTypeface(font.getTypeFace());
                tv.setTextSize(font.getSize());
                tv.setTextColor(font.getColor());
            }
            ConfigurationManager.setShadowLayer(tv);
            if (theme != null)
                setTitleGravity(tv, theme.getNavTitleAlignment());
        }
    }

    private void setUpStrip(@NonNull View view) {
        View strip = view.findViewById(R.id.toolBarStrip);
        if (strip != null && theme != null) {
            // getNavStripeEnabled is boxed, so null counts as disabled and hides the stripe.
            if (theme.getNavStripeEnabled() != null && theme.getNavStripeEnabled()) {
                strip.setVisibility(View.VISIBLE);
                // With an empty app colour the stripe keeps its layout background, and only its
                // visibility and height change.
                if (!TextUtils.isEmpty(theme.getAppColor()))
                    strip.setBackgroundColor(Utils.parseColor(theme.getAppColor()));
                if (theme.getDividerHeight() != null)
                    strip.getLayoutParams().height = Utils.convertDpToPixels(theme.getDividerHeight().intValue());
            } else {
                strip.setVisibility(View.GONE);
            }
        }
    }

    protected Optional<CODESIRootActivity> getRootActivity() {
        // Empty when the fragment is detached or the host activity does not implement
        // CODESIRootActivity, so callers never cast blindly.
        return Optional.ofNullable(getActivity() instanceof CODESIRootActivity ? (CODESIRootActivity) getActivity() : null);
    }
}
