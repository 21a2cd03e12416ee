package com.prinorix.ui.assets;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.tv.ConnectSdkFragment;
import com.prinorix.ui.view.custom.AutoResizeTextView;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

/**
 * Abstract base for the assets header. Subclasses size the show image in setUpShowImage. Theme,
 * fonts and padding are read once in onCreate and reused by every setUp method.
 */
public abstract class BaseAssetsFragment extends ConnectSdkFragment {
	
	public final static String FRAGMENT_TAG = "BaseAssetsFragment";

	/**
	 * The theme.
	 */
	protected Theme theme;
	
	/**
	 * Total result field.
	 */
	protected TextView tvTotalResult;
	
	/**
	 * Details field.
	 */
	protected TextView tvDescription;
	
	/**
	 * Title shown in nav bar.
	 */
	private AutoResizeTextView tvTitle;
	
	protected FontManager.Font navFont;
	
	protected FontManager.Font primaryFont;
	
	protected FontManager.Font secondaryFont;
	
	/**
	 * Stays 0 when no theme is configured, so the description and total result then get no
	 * horizontal padding.
	 */
	private int padding = 0;
	
	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setUpTitle, setUpDescription and setUpDivider read the theme without a null check, so
		// they need a non-null theme at view creation.
		theme = App.graph().configurationManager().getConfig().getTheme();
		navFont = App.graph().fontManager().getNavTitleFont();
		secondaryFont = App.graph().fontManager().getSecondaryFont();
		primaryFont = App.graph().fontManager().getPrimaryFont();
		if (theme != null) {
			// The edge margin is converted from dp to pixels once and reused as the left and right
			// padding of the text fields.
			padding = Utils.convertDpToPixels(theme.getEdgeMargin().intValue());
		}
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Order matters. tvTotalResult and tvDescription are only assigned by the last two calls,
		// so subclasses must call super before touching them.
		setBackgroundShadow(view);
		setUpButtonNext((ImageView) view.findViewById(R.id.chromeCastButton));
		// The default overlay is black at alpha 0x88. The light-style subclasses replace it after
		// super returns.
		CODESViewUtils.setBackgroundColor(view.findViewById(R.id.showFrameLayout), 0x88000000);
		setUpDivider(view.findViewById(R.id.topAssetsDivider));
        setUpDivider(view.findViewById(R.id.bottomAssetsDivider));
        setUpTotalResult(view);
        setUpDescription(view);
	}

	/**
	 * Sets up the show image view.
	 *
	 * @param view
	 */
	protected abstract void setUpShowImage(View view);
	
	/**
	 * Sets up {@link #tvTitle} in nav bar.
	 *
	 * @param view
	 * @param showTitle
	 *            The show title
	 */
	protected void setUpTitle(View view, String showTitle) {
		this.tvTitle = (AutoResizeTextView) view.findViewById(R.id.title);
		// The title font size becomes the upper bound, and the view may shrink the text below it
		// to fit.
		this.tvTitle.setMaxSpValue(App.graph().fontManager().getNavTitleFont().getSize());
		Utils.applyFont(tvTitle, navFont, Utils.parseColor(theme.getTextColor()));
		ConfigurationManager.setShadowLayer(tvTitle);
		// Nav background height plus edge margin, in dp. For example 44 + 10 gives 54dp, converted
		// to pixels.
		tvTitle.getLayoutParams().height = Utils.convertDpToPixels(theme.getNavBackgroundHeight().intValue() + theme.getEdgeMargin().intValue());
		tvTitle.setText(showTitle);
		tvTitle.setBackgroundColor(Utils.parseColor(theme.getAssetsHeaderColor()));
	}
	
	/**
	 * Sets up the {@link #tvDescription} field.
	 *
	 * @param view
	 */
	protected void setUpDescription(View view) {
		tvDescription = (TextView) view.findViewById(R.id.tvDescription);
		Utils.applyFont(tvDescription, primaryFont, Utils.parseColor(theme.getTextColor()));
		tvDescription.setPadding(padding, 0, padding, 0);
	}
	
	/**
	 * Sets up the total result field below the main image.
	 *
	 * @param view
	 */
	protected void setUpTotalResult(View view) {
		tvTotalResult = (TextView) view.findViewById(R.id.tvTotalResult);
		Utils.applyFont(tvTotalResult, secondaryFont);
		tvTotalResult.setPadding(padding, 0, padding, 0);
	}

	/**
	 * Sets up a divider stripe, or hides it if stripes are disabled.
	 *
	 * @param view
	 */
	protected void setUpDivider(View view) {
        // Layouts without this divider are skipped.
        if (view != null) {
            // The stripe flag comes from ConfigurationManager.getTheme(), while height and colour
            // come from the theme cached in onCreate.
            if (ConfigurationManager.getTheme().getDisableAssetsStripes()) {
                view.setVisibility(View.GONE);
            } else {
                view.setVisibility(View.VISIBLE);
                view.getLayoutParams().height = Utils.convertDpToPixels(theme.getDividerHeight().intValue());
                view.setBackgroundColor(Utils.parseColor(theme.getAppColor()));
            }
        }
	}

	/**
	 * Sets up the background shadow color depending on the asset style.
	 * @param view
	 */
	protected void setBackgroundShadow(View view) {
		// With no theme or view, the existing background is left as is.
		if (theme != null && view != null) {
			if (theme.getAssetUseLightStyle()) {
				view.setBackgroundColor(getResources().getColor(R.color.white_non_blur_shadow));
			} else {
				view.setBackgroundColor(getResources().getColor(R.color.black_non_blur_shadow));
			}
		}
	}

}
