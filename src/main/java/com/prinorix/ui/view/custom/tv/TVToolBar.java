/*
 * Builds the TV header from the codes_tv_tool_bar layout and sizes and styles it from the
 * configured theme when one exists. For logged-in users with the profile feature on, it shows a
 * profile overlay at the end of the bar. init() first looks up every child view, then applies the
 * theme and calls updateData(), which fills the overlay from the playing radio track or the saved
 * profile and turns it on or off. showOverlay shows either the overlay or the right header image.
 * The long-press indicator follows the overlay unless updateLongPressIndicator changes it
 * afterwards.
 */
package com.prinorix.ui.view.custom.tv;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.radio.RadioHolder;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java8.util.Optional;

public class TVToolBar extends RelativeLayout {

    private View background;
    private View backgroundLayout;
    private View topDivider;
    private View bottomDivider;

    private View headerLeftImage;
    private View headerRightImage;
    private View headerCenterImage;

    private View overlayLayout;
    private ImageView overlayArt;
    private TextView overlayDescription;
    private boolean profileEnabled;
    private View longPressIndicatorView;

    public TVToolBar(Context context) {
        super(context);
        init();
    }

    public TVToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public TVToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(21)
    public TVToolBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.codes_tv_tool_bar, this);
        if (ConfigurationManager.getTheme() != null) {
            RelativeLayout.LayoutParams llp = (LayoutParams) findViewById(R.id.toolBarLayout).getLayoutParams();
            // The header height is a percentage of screen height taken from the theme; without a
            // theme, the height from the layout file stays.
            llp.height = Utils.percentFromScreenHeight(
                    ConfigurationManager.getTheme().getTVHeaderHeight());
        }


        backgroundLayout = findViewById(R.id.toolBarBackgroundLayout);
        background = findViewById(R.id.toolBarBackgroundView);

        topDivider = findViewById(R.id.toolBarTopHeaderDivider);
        bottomDivider = findViewById(R.id.toolBarBottomHeaderDivider);
        overlayLayout = findViewById(R.id.overlayLayout);
        overlayArt = findViewById(R.id.art);
        overlayDescription = findViewById(R.id.details);

        headerLeftImage = findViewById(R.id.headerLeft);
        headerCenterImage = findViewById(R.id.header);
        headerRightImage = findViewById(R.id.headerRight);

        if (ConfigurationManager.getConstants() != null) {
            // A missing configuration and a missing flag both leave the profile overlay disabled.
            profileEnabled = ConfigurationManager.getConstants().getProfileEnabled().orElse(false);
        } else {
            profileEnabled = false;
        }
        longPressIndicatorView = findViewById(R.id.long_press_indicator);
        // The views must be looked up before this, because applyTheme and updateData change their
        // layout params and visibility.
        if (ConfigurationManager.getTheme() != null) {
            applyTheme(ConfigurationManager.getTheme());
        }
        updateData();
    }

    private void applyTheme(Theme theme) {
        // The same dp margin, converted once to pixels, goes to the background layout and all
        // three header images so they stay aligned.
        int headerTopMargin = Utils.convertDpToPixels(theme.getTVHeaderTopMargin());
        setBackground(headerTopMargin, theme);
        setUpDividers(Utils.convertDpToPixels(theme.getDividerHeight()), Utils.parseColor(theme.getTvHeaderDividerColor()));

        RelativeLayout.LayoutParams layoutParams = (LayoutParams) overlayLayout.getLayoutParams();
        layoutParams.width = Utils.convertDpToPixels(theme.getTVProfileOverlayWidth());
        // The end margin is 5% of screen width, which keeps the overlay away from the right edge.
        layoutParams.setMarginEnd(Utils.percentFromScreenWidth(5));
    }

    private void setBackground(int headerTopMargin, Theme theme) {
        Utils.setBackground(getContext(),background, theme.getTvHeaderColor());
        RelativeLayout.LayoutParams bgLayoutParams = (LayoutParams) backgroundLayout.getLayoutParams();
        bgLayoutParams.topMargin = headerTopMargin;

        RelativeLayout.LayoutParams layoutParams = (LayoutParams) headerLeftImage.getLayoutParams();
        layoutParams.topMargin = headerTopMargin;

        RelativeLayout.LayoutParams layoutParamsHeaderCenter = (LayoutParams) headerCenterImage.getLayoutParams();
        layoutParamsHeaderCenter.topMargin = headerTopMargin;

        RelativeLayout.LayoutParams layoutParamsHeaderRight = (LayoutParams) headerRightImage.getLayoutParams();
        layoutParamsHeaderRight.topMargin = headerTopMargin;
    }

    private void setUpDividers(int height, @ColorInt int color) {
        setUpDivider(topDivider, height, color);
        setUpDivider(bottomDivider, height, color);
    }

    private void setUpDivider(View divider, int height, @ColorInt int color) {
        divider.getLayoutParams().height = height;
        divider.setBackgroundColor(color);
    }

    private void setUpOverlay(String avatarUrl, String details) {
        // Each value is applied only when it is non-null, so a null leaves the previous image or
        // text in place.
        Optional.ofNullable(avatarUrl).ifPresent(pass -> {
            App.graph().imageManager().displayImageWithPlaceholder(avatarUrl, overlayArt, R.drawable.profile_placeholder);
        });
        Optional.ofNullable(details).ifPresent(pass -> {
            // Details are shown with every word upper-cased, in the secondary font and white,
            // whatever the theme's text colour is.
            overlayDescription.setText(Utils.convertAllWordsToUpperCase(details));
            Utils.applyFont(overlayDescription, App.graph().fontManager().getSecondaryFont(),
                    Color.WHITE);
        });

    }

    public void updateData() {
        if (profileEnabled && App.getInstance().isLoggedIn()) {
            // A playing track takes priority: its thumbnail and name replace the saved avatar and
            // screen name.
            if (RadioHolder.getCurrentTrack() != null) {
                setUpOverlay(RadioHolder.getCurrentTrack().thumbnailUrl, RadioHolder.getCurrentTrack().name);
            } else {
                setUpOverlay(SharedPreffUtils.getAvatarUrl(), SharedPreffUtils.getScreenName());
            }
            showOverlay(true);
        } else {
            showOverlay(false);
        }
    }

    public void updateLongPressIndicator(boolean isShow) {
        // The indicator is shown only when the overlay could be. showOverlay resets the indicator,
        // so call this after updateData or showOverlay for its choice to stay.
        boolean show = profileEnabled && App.getInstance().isLoggedIn() && isShow;
        longPressIndicatorView.setVisibility(show ? VISIBLE : GONE);
    }


    public void showOverlay(boolean isShow) {
        if (isShow) {
            overlayLayout.setVisibility(VISIBLE);
            longPressIndicatorView.setVisibility(VISIBLE);
            // The overlay and the right header image share the end of the bar, so exactly one of
            // them is made visible.
            headerRightImage.setVisibility(GONE);
        } else {
            overlayLayout.setVisibility(GONE);
            longPressIndicatorView.setVisibility(GONE);
            headerRightImage.setVisibility(VISIBLE);
        }
    }

}
