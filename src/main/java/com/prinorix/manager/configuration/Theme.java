/*
 * Holds the app's theme settings (colors, fonts, sizes and on/off flags) as nullable fields, each
 * tagged with PListField naming its plist key, and exposes them through getters. No method assigns
 * a field, so values arrive on the instance from outside. Most getters return their field as
 * stored, with null meaning the key was not set. A few getters add logic: font sizes stored as
 * text are parsed into Integer on each call, and italic fonts and several colors fall back to
 * other settings. The app background can be swapped for a TV-specific drawable name, and
 * getNavControllerBackgroundColor falls back to getAppBackground with a null context.
 */
package com.prinorix.manager.configuration;

import android.content.Context;

import com.prinorix.app.Common;
import com.prinorix.manager.configuration.plist.PListField;
import com.google.gson.Gson;

import java8.util.Optional;

/**
 * Every field is a boxed type, so an unset value stays null rather than defaulting to 0 or false.
 * The class is final, so the fallback logic in the getters below cannot be overridden.
 */
public final class Theme extends FieldReferenceSource {
    /**
     * The first seven fields, and focusBorderThickness, menuIndicatorColor and focusBorderColor
     * further down, lack the m prefix. toString's Gson output uses these Java names as JSON keys,
     * never the PListField strings.
     */
    @PListField("assets_background_color")
    private String assetsBackgroundColor;

    @PListField("assets_header_color")
    private String assetsHeaderColor;

    @PListField("assets_group_background_color")
    private String assetsGroupBackgroundColor;

    @PListField("assets_use_light_style")
    private Boolean assetUseLightStyle;

    @PListField("text_color_light_style")
    private String textColorLightStyle;

    @PListField("menu_account_cell_background_color")
    private String menuAccountCellBackGroundColor;

    /**
     * Float, unlike the Integer sizes around it, so a fractional offset is kept.
     */
    @PListField("shadow_offset")
    private Float shadowOffset;

    /**
     * Used as a drawable name in getAppBackground unless it contains '#'. Read it through that
     * method, which can rewrite the name on TV.
     */
    @PListField("app_background")
    private String mAppBackground;

    /**
     * Also the fallback that getMenuIndicatorColor returns when menu_indicator_color is unset.
     */
    @PListField("app_color")
    private String mAppColor;

    @PListField("app_primary_font")
    private String mAppPrimaryFont;

    @PListField("app_primary_italic_font")
    private String mAppPrimaryItalicFont;

    /**
     * Stored as a String and parsed to Integer only inside getAppPrimaryFontSize, so non-numeric
     * text is not rejected here but throws when that getter runs. The same holds for the
     * secondary, nav title and error font sizes.
     */
    @PListField("app_primary_font_size")
    private String mAppPrimaryFontSize;

    @PListField("app_primary_font_color")
    private String mAppPrimaryFontColor;

    @PListField("app_secondary_font")
    private String mAppSecondaryFont;

    @PListField("app_secondary_italic_font")
    private String mAppSecondaryItalicFont;

    @PListField("app_secondary_font_size")
    private String mAppSecondaryFontSize;

    @PListField("app_secondary_font_color")
    private String mAppSecondaryFontColor;

    @PListField("app_vary_stripe_color")
    private Boolean mAppVaryStripeColor;

    @PListField("app_vary_scheme_color")
    private Boolean mAppVarySchemeColor;

    @PListField("tab_hide_title")
    private Boolean mTabHideTitle;

    @PListField("tab_height")
    private Integer mTabHeight;

    @PListField("tab_use_overlay")
    private Boolean mTabUseOverlay;

    @PListField("tab_stripe_enabled")
    private Boolean mTabStripeEnabled;

    @PListField("tab_background")
    private String mTabBackground;

    @PListField("tab_tint")
    private String mTabTint;

    @PListField("nav_background_height")
    private Integer mNavBackgroundHeight;

    @PListField("nav_background")
    private String mNavBackground;

    @PListField("nav_tint")
    private String mNavTint;

    @PListField("nav_title_color")
    private String mNavTitleColor;

    @PListField("nav_title_font")
    private String mNavTitleFont;

    @PListField("nav_title_font_size")
    private String mNavTitleFontSize;

    @PListField("nav_stripe_enabled")
    private Boolean mNavStripeEnabled;

    @PListField("nav_title_alignment")
    private String mNavTitleAlignment;

    @PListField("nav_logo_alignment")
    private String mNavLogoAlignment;

    @PListField("menu_row_height")
    private Integer mMenuRowHeight;

    @PListField("menu_account_row_height")
    private Integer mMenuAccountRowHeight;

    @PListField("menu_section_divider_color")
    private String mMenuSectionDividerColor;

    @PListField("menu_background_color")
    private String mMenuBackgroundColor;

    @PListField("menu_cell_background_color")
    private String mMenuCellBackgroundColor;

    @PListField("menu_cell_text_color")
    private String mMenuCellTextColor;

    @PListField("menu_width")
    private Integer mMenuWidth;

    @PListField("menu_section_title_color")
    private String mMenuSectionTitleColor;

    @PListField("menu_section_icons_enabled")
    private Boolean mMenuSectionIconsEnabled;

    @PListField("split_view_master_width")
    private Integer mSplitViewMasterWidth;

    @PListField("split_view_detail_width")
    private Integer mSplitViewDetailWidth;

    @PListField("divider_height")
    private Integer mDividerHeight;

    @PListField("button_enabled_upper_gradient")
    private String mButtonEnabledUpperGradient;

    @PListField("button_enabled_lower_gradient")
    private String mButtonEnabledLowerGradient;

    @PListField("button_disabled_upper_gradient")
    private String mButtonDisabledUpperGradient;

    @PListField("button_disabled_lower_gradient")
    private String mButtonDisabledLowerGradient;

    @PListField("content_thumb_width")
    private Integer mContentThumbWidth;

    @PListField("content_thumb_slider_width")
    private Integer mContentThumbSliderWidth;

    @PListField("character_thumb_width")
    private Integer mCharacterThumbWidth;

    /**
     * A String, unlike the other thumbnail widths, which are Integer; getAvatarThumbWidth returns
     * it unparsed.
     */
    @PListField("avatar_thumb_width")
    private String mAvatarThumbWidth;

    @PListField("slider_width_tablet")
    private Integer mSliderWidthTablet;

    @PListField("downloads_icon_enabled")
    private Boolean mDownloadsIconEnabled;

    @PListField("menu_section_divider_height")
    private Integer mMenuSectionDividerHeight;

    @PListField("round_corners")
    private Boolean mRoundCorners;

    @PListField("feature_button_ratio")
    private Float mFeatureButtonRatio;

    @PListField("app_secondary_color")
    private String mAppSecondaryColor;

    @PListField("app_gradient_color_1")
    private String mAppGradientColor1;

    @PListField("app_gradient_color_2")
    private String mAppGradientColor2;

    @PListField("content_thumb_radius")
    private Integer mContentThumbRadius;

    @PListField("content_thumb_slider_radius")
    private Integer mContentThumbSliderRadius;

    @PListField("album_thumb_width")
    private Integer mAlbumThumbWidth;

    @PListField("app_error_font")
    private String mAppErrorFont;

    @PListField("app_error_font_size")
    private String mAppErrorFontSize;

    @PListField("app_error_font_color")
    private String mAppErrorFontColor;

    @PListField("content_border_enabled")
    private Boolean mContentBorderEnabled;

    @PListField("content_border_thickness")
    private Integer mContentBorderThickness;

    @PListField("content_border_color")
    private String mContentBorderColor;

    @PListField("edge_margin")
    private Integer mEdgeMargin;

    @PListField("section_title_inset")
    private Integer mSectionTitleInset;

    /**
     * The fallback for both home color getters; it has no fallback of its own.
     */
    @PListField("text_color")
    private String mTextColor;

    @PListField("shadow_color")
    private String mShadowColor;

    @PListField("shadow_radius")
    private Integer mShadowRadius;

    @PListField("shadow_opacity")
    private Float mShadowOpacity;

    @PListField("table_row_widescreen_height")
    private Integer mTableRowWideScreenHeight;

    @PListField("table_row_widescreen_height_tablet")
    private Integer mTableRowWideScreenHeightTablet;

    @PListField("table_row_widescreen_height_tv")
    private Integer mTableRowWideScreenHeightTv;

    @PListField("table_row_margin")
    private Integer mTableRowMargin;

    @PListField("table_row_square_height")
    private Integer mTableRowSquareHeight;

    @PListField("table_row_square_height_tablet")
    private Integer mTableRowSquareHeightTablet;

    @PListField("table_row_square_height_tv")
    private Integer mTableRowSquareHeightTv;

    @PListField("table_row_poster_height")
    private Integer mTableRowPosterHeight;

    @PListField("table_row_poster_height_tablet")
    private Integer mTableRowPosterHeightTablet;

    @PListField("table_row_poster_height_tv")
    private Integer mTableRowPosterHeightTv;

    @PListField("table_row_standard_height")
    private Integer mTableRowStandardHeight;

    @PListField("table_row_standard_height_tablet")
    private Integer mTableRowStandardHeightTablet;

    @PListField("table_row_standard_height_tv")
    private Integer mTableRowStandardHeightTv;

    @PListField("filter_cell_height")
    private Integer mFilterCellHeight;

    @PListField("filter_cell_height_tablet")
    private Integer mFilterCelHeightTablet;

    @PListField("lower_button_bar_inset")
    private Integer mLowerButtonBarInset;

    @PListField("tab_back_extension")
    private Integer mTabBackExtension;

    @PListField("tab_back_extension_tablet")
    private Integer mTabBackExtensionTablet;

    @PListField("form_row_text_height")
    private Integer mFormRowTextHeight;

    @PListField("form_row_field_height")
    private Integer mFormRowFieldHeight;

    @PListField("form_row_button_height")
    private Integer mFormRowButtonHeight;

    @PListField("form_row_textview_height")
    private Integer mFormRowTextViewHeight;

    @PListField("login_icon_enabled")
    private Boolean mLoginIconEnabled;

    @PListField("slider_title_overlay_enabled")
    private Boolean mSliderTitleOverlayEnabled;

    @PListField("slider_title_overlay_color")
    private String mSliderTitleOverlayColor;

    @PListField("assets_show_details")
    private Boolean mAssetsShowDetails;

    @PListField("news_type_icons_enabled")
    private Boolean mNewsTypeIconEnabled;

    @PListField("slider_as_table_scale_factor")
    private Float mSliderAsTableScaleFactor;

    @PListField("tv_header_color")
    private String mTvHeaderColor;

    @PListField("tv_footer_color")
    private String mTvFooterColor;

    @PListField("tv_header_divider_color")
    private String mTvHeaderDividerColor;

    @PListField("tv_footer_divider_color")
    private String mTVFooterDividerColor;

    /**
     * Float, while tv_assets_footer_height below is Integer.
     */
    @PListField("tv_footer_height")
    private Float mTvFooterHeight;

    @PListField("tv_assets_footer_height")
    private Integer mTvAssetsFooterHeight;

    @PListField("tv_profile_overlay_width")
    private Integer mTVProfileOverlayWidth;

    @PListField("force_widescreen_assets_thumbnails")
    private Boolean mForceWideScreenAssetsThumbnails;

    @PListField("disable_assets_stripes")
    private Boolean mDisableAssetsStripes;

    /**
     * The key tv_dark_blur_enabled maps to this field and to getTvDarkEnabled, whose names do not
     * repeat the key.
     */
    @PListField("tv_dark_blur_enabled")
    private Boolean mTvDarkEnabled;

    @PListField("disable_feature_next_previous")
    private Boolean mDisableFeatureNextPrevious;

    @PListField("disable_watermark")
    private Boolean mDisableWatherMark;

    @PListField("tv_header_top_margin")
    private Integer mTVHeaderTopMargin;

    @PListField("tv_header_height")
    private Integer mTVHeaderHeight;

    @PListField("row_title_margin")
    private Integer mRowTitleMargin;

    @PListField("show_season_episode_num")
    private Boolean mShowSeasonEpisodeNum;

    @PListField("general_show_details")
    private Boolean mGeneralShowDetails;

    @PListField("general_show_minimal_details")
    private Boolean mGeneralShowMinimalDetails;

    @PListField("italic_content_fonts_enabled")
    private Boolean mItalicContentFontsEnabled;

    @PListField("button_text_shadow_enabled")
    private Boolean mButtonTextShadowEnabled;

    @PListField("disable_content_image_shadows")
    private Boolean mDisableContentImageShadows;

    @PListField("force_uppercase_row_titles")
    private Boolean mForceUppercaseRowTitles;

    @PListField("elements_corner_radius_ratio")
    private Float mElementsCornerRadiusRatio;

    @PListField("content_details_disable_progress_bar")
    private Boolean mContentDetailsDisableProgressBar;

    @PListField("content_details_disable_subtitle")
    private Boolean mContentDetailsDisableSubtitle;

    /**
     * Read without any fallback, whereas menuIndicatorColor below falls back to mAppColor in its
     * getter.
     */
    @PListField("focus_border_thickness")
    private Float focusBorderThickness;

    @PListField("menu_indicator_color")
    private String menuIndicatorColor;

    @PListField("focus_border_color")
    private String focusBorderColor;

    /**
     * Both this and mHomeItemDetailsColor fall back to getTextColor() in their getters when null.
     */
    @PListField("home_row_title_color")
    private String mHomeRowTitleColor;

    @PListField("home_item_details_color")
    private String mHomeItemDetailsColor;

    @PListField("search_disable_static_back")
    private Boolean mSearchDisableStaticBack;

    /**
     * When null, getNavControllerBackgroundColor returns getAppBackground(null) instead.
     */
    @PListField("nav_controller_background_color")
    private String mNavControllerBackgroundColor;

    /**
     * Returns the configured background or, on TV, its "_tvos" variant when such a drawable exists
     * in this package. Example: with mAppBackground "splash" and a drawable splash_tvos present,
     * the result is "splash_tvos". Without that drawable, or off TV, it is "splash". A value
     * containing '#' or a null context always comes back unchanged.
     */
    public String getAppBackground(Context context) {
        // All four checks gate the lookup. A null context cannot reach resources, a null value
        // would build the name "null_tvos", and values containing '#' are never looked up.
        if (Common.isTV() && context != null && mAppBackground != null && !mAppBackground.contains("#")) {
            // getIdentifier searches this package's drawable resources by name and returns 0 when
            // nothing matches. The lookup runs again on every call, with no caching.
            int res = context.getResources().getIdentifier(mAppBackground + "_tvos",
                    "drawable", context.getPackageName());
            // Returns the suffixed name rather than the id just found, so the result stays a
            // string like the field.
            if (res != 0) return mAppBackground + "_tvos";
        }

        // Reached off TV, with a null context, with a null or '#'-containing value, or when no
        // _tvos drawable exists. It may be null.
        return mAppBackground;
    }

    public String getAppColor() { return mAppColor; }

    /**
     * Empty when app_primary_font is unset; getAppPrimaryItalicFont uses this as its fallback.
     */
    public Optional<String> getAppPrimaryFont() {
        return Optional.ofNullable(mAppPrimaryFont);
    }

    public Optional<String> getAppPrimaryItalicFont() {
        // Prefers the italic font, else the regular primary font, so the result is empty only when
        // both are unset. Example: italic null and primary "Sans" give an Optional holding "Sans".
        return mAppPrimaryItalicFont != null ? Optional.ofNullable(mAppPrimaryItalicFont) : getAppPrimaryFont();
    }

    public Optional<Integer> getAppPrimaryFontSize() {
        // map runs only when a value is present. new Integer parses decimal text, so "16" yields
        // 16, while "16.5" or " 16" throws NumberFormatException at this call. Parsing repeats on
        // every call.
        return Optional.ofNullable(mAppPrimaryFontSize).map((fontSize) -> new Integer(fontSize));
    }

    public Optional<String> getAppPrimaryFontColor() {
        return Optional.ofNullable(mAppPrimaryFontColor);
    }

    public Optional<String> getAppSecondaryFont() {
        return Optional.ofNullable(mAppSecondaryFont);
    }

    public Optional<String> getAppSecondaryItalicFont() {
        // Same fallback as the primary italic: a null secondary italic font yields
        // getAppSecondaryFont(), which may itself be empty.
        return mAppSecondaryItalicFont != null ? Optional.ofNullable(mAppSecondaryItalicFont) : getAppSecondaryFont();
    }


    public Optional<Integer> getAppSecondaryFontSize() {
        // Parsed like the primary size on each call: an unset key gives an empty Optional, and
        // malformed text throws.
        return Optional.ofNullable(mAppSecondaryFontSize).map((fontSize) -> new Integer(fontSize));
    }

    /**
     * Unlike the primary font color, this is returned raw and possibly null rather than wrapped in
     * Optional.
     */
    public String getAppSecondaryFontColor() {
        return mAppSecondaryFontColor;
    }

    /**
     * Boolean getters like this one return null for an unset key. Unboxing that null into a
     * boolean throws NullPointerException, so callers must check for null first.
     */
    public Boolean getAppVaryStripeColor() { return mAppVaryStripeColor; }

    public Boolean getAppVarySchemeColor() { return mAppVarySchemeColor; }

    public Boolean getTabHideTitle() { return mTabHideTitle; }

    public Integer getTabHeight() { return mTabHeight; }

    /**
     * Null becomes false, so this getter alone among the Boolean ones can be unboxed without a
     * null check.
     */
    public Boolean getTabUseOverlay() { return mTabUseOverlay == null ? false : mTabUseOverlay; }

    public Boolean getTabStripeEnabled() { return mTabStripeEnabled; }

    public String getTabBackground() { return mTabBackground; }

    public String getTabTint() { return mTabTint; }

    public Integer getNavBackgroundHeight() { return mNavBackgroundHeight; }

    public String getNavBackground() { return mNavBackground; }

    public String getNavTint() { return mNavTint; }

    public String getNavTitleColor() { return mNavTitleColor; }

    /**
     * Wrapped in Optional like the app fonts, but with no fallback to another font.
     */
    public Optional<String> getNavTitleFont() {
        return Optional.ofNullable(mNavTitleFont);
    }

    public Optional<Integer> getNavTitleFontSize() {
        // The same string-to-Integer parse as the app font sizes, performed on each call; "20"
        // gives 20.
        return Optional.ofNullable(mNavTitleFontSize).map((fontSize) -> new Integer(fontSize));
    }

    public Boolean getNavStripeEnabled() { return mNavStripeEnabled; }

    public Integer getMenuRowHeight() { return mMenuRowHeight; }

    public Integer getMenuAccountRowHeight() { return mMenuAccountRowHeight; }

    public String getMenuSectionDividerColor() { return mMenuSectionDividerColor; }

    public String getMenuBackgroundColor() { return mMenuBackgroundColor; }

    public String getMenuCellBackgroundColor() { return mMenuCellBackgroundColor; }

    public String getMenuCellTextColor() { return mMenuCellTextColor; }

    public Integer getMenuWidth() { return mMenuWidth; }

    public String getMenuSectionTitleColor() { return mMenuSectionTitleColor; }

    public Boolean getMenuSectionIconsEnabled() { return mMenuSectionIconsEnabled; }

    public Integer getSplitViewMasterWidth() { return mSplitViewMasterWidth; }

    public Integer getSplitViewDetailWidth() { return mSplitViewDetailWidth; }

    public Integer getDividerHeight() { return mDividerHeight; }

    /**
     * The four gradient values are returned as stored strings. Nothing here pairs an upper value
     * with a lower one or checks that both are set.
     */
    public String getButtonEnabledUpperGradient() { return mButtonEnabledUpperGradient; }

    public String getButtonEnabledLowerGradient() { return mButtonEnabledLowerGradient; }

    public String getButtonDisabledUpperGradient() { return mButtonDisabledUpperGradient; }

    public String getButtonDisabledLowerGradient() { return mButtonDisabledLowerGradient; }

    public Integer getContentThumbWidth() { return mContentThumbWidth; }

    public Integer getContentThumbSliderWidth() { return mContentThumbSliderWidth; }

    public Integer getCharacterThumbWidth() { return mCharacterThumbWidth; }

    public String getAvatarThumbWidth() { return mAvatarThumbWidth; }

    public Integer getSliderWidthTablet() { return mSliderWidthTablet; }

    public Boolean getDownloadsIconEnabled() { return mDownloadsIconEnabled; }

    public Integer getMenuSectionDividerHeight() { return mMenuSectionDividerHeight; }

    public Boolean getRoundCorners() { return mRoundCorners; }

    public Float getFeatureButtonRatio() { return mFeatureButtonRatio; }

    public String getAppSecondaryColor() { return mAppSecondaryColor; }

    public String getAppGradientColor1() { return mAppGradientColor1; }

    public String getAppGradientColor2() { return mAppGradientColor2; }

    public Integer getContentThumbRadius() { return mContentThumbRadius; }

    public Integer getContentThumbSliderRadius() { return mContentThumbSliderRadius; }

    public Integer getAlbumThumbWidth() { return mAlbumThumbWidth; }

    /**
     * Empty when app_error_font is unset; unlike the italic fonts, there is no fallback to the
     * primary font.
     */
    public Optional<String> getAppErrorFont() {
        return Optional.ofNullable(mAppErrorFont);
    }

    public Optional<Integer> getAppErrorFontSize() {
        // Parsed from text on each call: "12" gives 12, and anything that is not plain decimal
        // throws NumberFormatException.
        return Optional.ofNullable(mAppErrorFontSize).map((fontSize) -> new Integer(fontSize));
    }

    /**
     * Returned raw and possibly null, like the secondary font color.
     */
    public String getAppErrorFontColor() {
        return mAppErrorFontColor;
    }

    public Boolean getContentBorderEnabled() { return mContentBorderEnabled; }

    public Integer getContentBorderThickness() { return mContentBorderThickness; }

    public String getContentBorderColor() { return mContentBorderColor; }

    public Integer getEdgeMargin() { return mEdgeMargin; }

    public Integer getSectionTitleInset() { return mSectionTitleInset; }

    public String getTextColor() { return mTextColor; }

    public String getShadowColor() { return mShadowColor; }

    public Integer getShadowRadius() { return mShadowRadius; }

    public Float getShadowOpacity() { return mShadowOpacity; }

    /**
     * Each row style (widescreen, square, poster, standard) has phone, tablet and TV heights as
     * separate fields. No getter here falls back from a device variant to the base value, so an
     * unset tablet or TV height returns null.
     */
    public Integer getTableRowWideScreenHeight() { return mTableRowWideScreenHeight; }

    public Integer getTableRowWideScreenHeightTablet() { return mTableRowWideScreenHeightTablet; }

    public Integer getTableRowWideScreenHeightTv() { return mTableRowWideScreenHeightTv; }

    public Integer getTableRowMargin() { return mTableRowMargin; }

    public Integer getTableRowSquareHeight() { return mTableRowSquareHeight; }

    public Integer getTableRowSquareHeightTablet() { return mTableRowSquareHeightTablet; }

    public Integer getTableRowSquareHeightTv() { return mTableRowSquareHeightTv; }

    public Integer getTableRowPosterHeight() { return mTableRowPosterHeight; }

    public Integer getTableRowPosterHeightTablet() { return mTableRowPosterHeightTablet; }

    public Integer getTableRowPosterHeightTv() { return mTableRowPosterHeightTv; }

    public Integer getTableRowStandardHeight() { return mTableRowStandardHeight; }

    public Integer getTableRowStandardHeightTablet() { return mTableRowStandardHeightTablet; }

    public Integer getTableRowStandardHeightTv() { return mTableRowStandardHeightTv; }

    public Integer getFilterCellHeight() { return mFilterCellHeight; }

    public Integer getFilterCelHeightTablet() { return mFilterCelHeightTablet; }

    public Integer getLowerButtonBarInset() { return mLowerButtonBarInset; }

    public Integer getTabBackExtension() { return mTabBackExtension; }

    public Integer getTabBackExtensionTablet() { return mTabBackExtensionTablet; }

    public Integer getFormRowTextHeight() { return mFormRowTextHeight; }

    public Integer getFormRowFieldHeight() { return mFormRowFieldHeight; }

    public Integer getFormRowButtonHeight() { return mFormRowButtonHeight; }

    public Integer getFormRowTextViewHeight() { return mFormRowTextViewHeight; }

    /**
     * Serializes the fields through Gson reflection. Gson skips null fields by default, so unset
     * keys are absent from the output.
     */
    @Override
    public String toString() {
        // A new Gson is built on each call. Output keys are Java field names such as mAppColor,
        // not plist keys such as app_color.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public String getNavTitleAlignment() { return mNavTitleAlignment; }

    public String getNavLogoAlignment() { return mNavLogoAlignment; }

    public Boolean getLoginIconEnabled() { return mLoginIconEnabled; }

    public Boolean getSliderTitleOverlayEnabled() { return mSliderTitleOverlayEnabled; }

    public String getSliderTitleOverlayColor() { return mSliderTitleOverlayColor; }

    public Boolean getAssetsShowDetails() { return mAssetsShowDetails; }

    public Boolean getNewsTypeIconEnabled() { return mNewsTypeIconEnabled; }

    public Float getSliderAsTableScaleFactor() { return mSliderAsTableScaleFactor; }

    public String getTvHeaderColor() { return mTvHeaderColor; }

    public String getTvFooterColor() { return mTvFooterColor; }

    public String getTvHeaderDividerColor() { return mTvHeaderDividerColor; }

    public String getTVFooterDividerColor() { return mTVFooterDividerColor; }

    public Float getTvFooterHeight() { return mTvFooterHeight; }

    public Integer getTvAssetsFooterHeight() { return mTvAssetsFooterHeight; }

    public Integer getTVProfileOverlayWidth() { return mTVProfileOverlayWidth; }

    public Boolean getForceWideScreenAssetsThumbnails() { return mForceWideScreenAssetsThumbnails; }

    public Boolean getDisableAssetsStripes() { return mDisableAssetsStripes; }

    public Boolean getTvDarkEnabled() { return mTvDarkEnabled; }

    public Boolean getDisableWatherMark() { return mDisableWatherMark; }

    public Integer getTVHeaderTopMargin() { return mTVHeaderTopMargin; }

    public Integer getTVHeaderHeight() { return mTVHeaderHeight; }

    public Integer getRowTitleMargin() { return mRowTitleMargin; }

    public String getMenuAccountCellBackGroundColor() { return menuAccountCellBackGroundColor; }

    public Float getShadowOffset() { return shadowOffset; }

    public Boolean getAssetUseLightStyle() { return assetUseLightStyle; }

    public String getAssetsGroupBackgroundColor() { return assetsGroupBackgroundColor; }

    public String getTextColorLightStyle() { return textColorLightStyle; }

    public String getAssetsBackgroundColor() { return assetsBackgroundColor; }

    public String getAssetsHeaderColor() { return assetsHeaderColor; }

    public Boolean getDisableFeatureNextPrevious() { return mDisableFeatureNextPrevious; }

    public Boolean getShowSeasonEpisodeNum() { return mShowSeasonEpisodeNum; }

    public Boolean getGeneralShowDetails() { return mGeneralShowDetails; }

    public Boolean getGeneralShowMinimalDetails() { return mGeneralShowMinimalDetails; }

    public Boolean getItalicContentFontsEnabled() { return mItalicContentFontsEnabled; }

    public Boolean getButtonTextShadowEnabled() { return mButtonTextShadowEnabled; }

    public Float getElementsCornerRadiusRatio() { return mElementsCornerRadiusRatio; }

    public Boolean getDisableContentImageShadows() { return mDisableContentImageShadows; }

    public Boolean getForceUppercaseRowTitles() { return mForceUppercaseRowTitles; }

    public Boolean getContentDetailsDisableProgressBar() {
        return mContentDetailsDisableProgressBar;
    }

    public Boolean getContentDetailsDisableSubtitle() {
        return mContentDetailsDisableSubtitle;
    }

    /**
     * Falls back to the app_color value, read straight from the field, so the result is null only
     * when both are unset. Example: an unset indicator color and app color "#FF0000" give
     * "#FF0000".
     */
    public String getMenuIndicatorColor() { return menuIndicatorColor == null ? mAppColor : menuIndicatorColor; }

    public Float getFocusBorderThickness() { return focusBorderThickness; }

    public String getFocusBorderColor() { return focusBorderColor; }

    /**
     * Falls back to getTextColor(), so the result is null only when both home_row_title_color and
     * text_color are unset.
     */
    public String getHomeRowTitleColor() { return mHomeRowTitleColor != null ? mHomeRowTitleColor : getTextColor(); }

    /**
     * The same fallback as the row title color, but independent of it: each checks only its own
     * field before using text_color.
     */
    public String getHomeItemDetailsColor() { return mHomeItemDetailsColor != null ? mHomeItemDetailsColor : getTextColor(); }

    public Boolean getSearchDisableStaticBack() { return mSearchDisableStaticBack; }

    /**
     * Passes a null context, so getAppBackground skips the TV drawable lookup and returns the
     * app_background value unchanged. On TV this can differ from getAppBackground(context), which
     * may return the "_tvos" name.
     */
    public String getNavControllerBackgroundColor() {  return mNavControllerBackgroundColor != null ? mNavControllerBackgroundColor : getAppBackground(null); }
}
