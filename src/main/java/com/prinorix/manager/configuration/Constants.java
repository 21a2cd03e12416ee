/*
 * Holds the app-wide constants block from the plist: feature flags, keys and ids for outside
 * services, layout sizes with separate tablet values, limits and links. Most getters hand back the
 * stored value unchanged, boxed so that an unset field reads as null. A few feature getters also
 * consult the current theme from ConfigurationManager and Common.isTV(), and force the flag off in
 * minimal-details or TV mode. Their result can therefore change with the theme without the plist
 * being loaded again.
 */
package com.prinorix.manager.configuration;

import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.plist.PListField;

import java.util.List;

import java8.util.Optional;

@SuppressWarnings("WeakerAccess")
public final class Constants extends BaseConfigEntity {

    /**
     * The Boolean flags below are boxed and stay null until set, so callers that unbox them
     * directly must allow for that.
     */
    @PListField("age_gate_enabled")
    private Boolean ageGateEnabled;

    @PListField("app_id")
    private String appId;

    @PListField("app_store_link")
    private String appStoreLink;

    /**
     * Three separate analytics keys are kept (default, TV and Android), and this class does not
     * choose between them.
     */
    @PListField("flurry_api_key")
    private String flurryApiKey;

    @PListField("radio_details_path")
    private String radioDetailsPath;

    @PListField("flurry_api_key_tv")
    private String flurryApiKeyTv;

    /**
     * Read through getFavoritesEnabled, which can override it from the theme and otherwise returns
     * it unchanged.
     */
    @PListField("favorites_enabled")
    private Boolean favoritesEnabled;

    /**
     * Read through getPlayListsEnabled, which turns it off for minimal-details themes and on TV.
     */
    @PListField("playlists_enabled")
    private Boolean playListsEnabled;

    @PListField("record_upload_enabled")
    private Boolean recordUploadEnabled;

    @PListField("profile_enabled")
    private Boolean profileEnabled;

    @PListField("episode_detail_view_enabled")
    private Boolean episodeDetailsViewEnabled;

    @PListField("vast_enabled")
    private Boolean vastEnabled;

    @PListField("appirator_enabled")
    private Boolean appiratorEnabled;

    @PListField("shortcuts_enabled")
    private Boolean shortcutsEnabled;

    @PListField("fabric_enabled")
    private Boolean fabricEnabled;

    /**
     * Read through getDownloadsEnabled, with the same theme and TV override as playlists.
     */
    @PListField("downloads_enabled")
    private Boolean downloadsEnabled;

    /**
     * Phone and tablet values come in pairs here and for table rows and characters; both are
     * returned, and picking one is left to the caller.
     */
    @PListField("filter_cell_height")
    private Integer filterCellHeight;

    @PListField("filter_cell_height_tablet")
    private Integer filterCellHeightTablet;

    @PListField("facebook_app_id")
    private String facebookAppId;

    /**
     * Premium and radio subscription ids are held apart and returned as the loaded strings.
     */
    @PListField("premium_subscription_id")
    private String premiumSubscriptionId;

    @PListField("radio_subscription_id")
    private String radioSubscriptionId;

    @PListField("age_restrictions_enabled")
    private Boolean ageRestrictionsEnabled;

    @PListField("static_root_path")
    private String staticRootPath;

    /**
     * The layout sizes from here through the character heights are raw integers from the plist,
     * with no unit conversion or default in this class.
     */
    @PListField("edge_margin")
    private Integer edgeMargin;

    @PListField("section_title_inset")
    private Integer sectionTitleInset;

    @PListField("empty_label_height")
    private Integer emptyLabelHeight;

    @PListField("object_spacing")
    private Integer objectSpacing;

    @PListField("text_color")
    private String textColor;

    @PListField("shadow_color")
    private String shadowColor;

    @PListField("shadow_radius")
    private Integer shadowRadius;

    /**
     * The only Float among the styling values; the other sizes and spacings are Integers.
     */
    @PListField("shadow_opacity")
    private Float shadowOpacity;

    @PListField("table_row_height")
    private Integer tableRowHeight;

    @PListField("table_row_height_tablet")
    private Integer tableRowHeightTablet;

    @PListField("table_row_margin")
    private Integer tableRowMargin;

    /**
     * Stored as strings, unlike the other sizes, so they reach callers unparsed.
     */
    @PListField("table_item_image_width")
    private String tableItemImageWidth;

    @PListField("table_item_image_height")
    private String tableItemImageHeight;

    @PListField("character_height")
    private Integer characterHeight;

    @PListField("character_height_tablet")
    private Integer characterHeightTablet;

    /**
     * The download and record limits pass through unchecked, so no relation between them, such as
     * recordMin not exceeding recordMax, is enforced here.
     */
    @PListField("download_life")
    private Integer downloadLife;

    @PListField("download_max")
    private Integer downloadMax;

    @PListField("record_min")
    private Integer recordMin;

    @PListField("record_max")
    private Integer recordMax;

    @SuppressWarnings("all")
    @PListField("default_thumbnail_format")
    private String defaultThumbnailFormat;

    @PListField("search_max")
    private Integer searchMax;

    @PListField("avatar_max")
    private Integer avatarMax;

    @PListField("favorites_max")
    private Integer favoritesMax;

    /**
     * Passed through as the plist integer; this class applies no unit to it.
     */
    @PListField("slider_auto_advance_interval")
    private Integer sliderAutoAdvanceInterval;

    @PListField("use_local_premium_html")
    private Boolean useLocalPremiumHtml;

    @PListField("website_link")
    private String websiteLink;

    @PListField("discover_link")
    private String discoverLink;

    @PListField("discover_link_tablet")
    private String discoverLinkTablet;

    @PListField("upload_timeout")
    private Integer uploadTimeout;

    @PListField("data_file_name")
    private String dataFileName;

    @PListField("user_activity")
    private String userActivity;

    /**
     * listOf names String as the element class, so the keywords arrive as a list of plain strings.
     */
    @PListField(listOf = String.class, value = "user_activity_keywords")
    private List<String> userActivityKeyWords;

    @PListField("premium_enabled")
    private Boolean premiumEnabled;

    /**
     * Read through getAssetsSuggestionsEnabled, which turns it off only on TV and not for
     * minimal-details themes.
     */
    @PListField("assets_suggestions_enabled")
    private Boolean assetsSuggestionsEnabled;

    @PListField("assets_suggestions_max")
    private Integer assetsSuggestionMax;

    @PListField("anonymous_resume_enabled")
    private Boolean anonymousResumeEnabled;

    @PListField("demo_mode_enabled")
    private Boolean demoModeEnabled;

    @PListField("jump_enabled")
    private Boolean jumpEnabled;

    /**
     * Elements are built as ShortCut entities from the "shortcuts" array; the list is returned
     * whether or not shortcutsEnabled is set.
     */
    @PListField(listOf = ShortCut.class, value = "shortcuts")
    private List<ShortCut> shortCuts;

    @PListField("websockets_enabled")
    private Boolean webSoketEnabled;

    @PListField("gcm_sender_id")
    private String gcmSenderId;

    @PListField("has_offers_id")
    private String hasOffersId;

    @PListField("has_offers_key")
    private String hasOffersKey;

    @PListField("flurry_api_key_android")
    private String flurryApiKeyAndroid;

    @PListField("checkout_domain")
    private String checkoutDomain;

    @PListField("tizen_id")
    private String tizenID;

    @PListField("tizen_channel")
    private String tizenChannel;

    @PListField("cast_enabled")
    private Boolean castEnabled;

    @PListField("google_cast_id")
    private String googleCastID;

    @PListField("push_require_email_enabled")
    private Boolean pushRequireEmailEnabled;

    @PListField("forgot_password_path")
    private String forgotPasswordPath;

    public final String getAppId() {
        return appId;
    }

    public final String getAppStoreLink() {
        return appStoreLink;
    }

    public final String getFlurryApiKey() {
        return flurryApiKey;
    }

    public final String getRadioDetailsPath() {
        return radioDetailsPath;
    }

    public final String getFlurryApiKeyTv() {
        return flurryApiKeyTv;
    }

    public final String getFacebookAppId() {
        return facebookAppId;
    }

    public final String getHasOffersId() {
        return hasOffersId;
    }

    public final String getHasOffersKey() {
        return hasOffersKey;
    }

    public final Boolean getAppiratorEnabled() {
        return appiratorEnabled;
    }

    public final Boolean getFabricEnabled() {
        return fabricEnabled;
    }

    public final Boolean getShortcutsEnabled() {
        return shortcutsEnabled;
    }

    /**
     * Checks run in order: a minimal-details theme gives FALSE, then TV gives FALSE, and otherwise
     * the loaded flag is returned, which may be null. For example, a phone with a full theme and
     * the key set to true gets TRUE, while the same plist on TV gets FALSE.
     */
    public Boolean getDownloadsEnabled() {
        return ConfigurationManager.getTheme().getGeneralShowMinimalDetails() ? Boolean.FALSE : Common.isTV() ? Boolean.FALSE : this.downloadsEnabled;
    }

    public final Boolean getAgeGateEnabled() {
        return ageGateEnabled;
    }

    public final String getPremiumSubscriptionId() {
        return premiumSubscriptionId;
    }

    public final String getRadioSubscriptionId() {
        return radioSubscriptionId;
    }

    public final String getStaticRootPath() {
        return staticRootPath;
    }

    public final String getForgotPasswordPath() {
        return forgotPasswordPath;
    }

    public final Integer getEdgeMargin() {
        return edgeMargin;
    }

    public final Integer getSectionTitleInset() {
        return sectionTitleInset;
    }

    public final Integer getEmptyLabelHeight() {
        return emptyLabelHeight;
    }

    public final Integer getObjectSpacing() {
        return objectSpacing;
    }

    public final String getTextColor() {
        return textColor;
    }

    public final String getShadowColor() {
        return shadowColor;
    }

    public final Integer getShadowRadius() {
        return shadowRadius;
    }

    public final Float getShadowOpacity() {
        return shadowOpacity;
    }

    public final Integer getTableRowHeight() {
        return tableRowHeight;
    }

    public final Integer getTableRowHeightTablet() {
        return tableRowHeightTablet;
    }

    public final Integer getTableRowMargin() {
        return tableRowMargin;
    }

    public final String getTableItemImageWidth() {
        return tableItemImageWidth;
    }

    public final String getTableItemImageHeight() {
        return tableItemImageHeight;
    }

    public final Integer getCharacterHeight() {
        return characterHeight;
    }

    public final Integer getCharacterHeightTablet() {
        return characterHeightTablet;
    }

    public final Integer getDownloadLife() {
        return downloadLife;
    }

    public final Integer getDownloadMax() {
        return downloadMax;
    }

    public final Integer getRecordMin() {
        return recordMin;
    }

    public final Integer getRecordMax() {
        return recordMax;
    }

    public final String getDataFileName() {
        return dataFileName;
    }

    public final Integer getFilterCellHeight() {
        return filterCellHeight;
    }

    public final Integer getFilterCellHeightTablet() {
        return filterCellHeightTablet;
    }

    public final String getDefaultThumbnailFormat() {
        return "widescreen";
    }

    public final Integer getSearchMax() {
        return searchMax;
    }

    public final Integer getAvatarMax() {
        return avatarMax;
    }

    public final Integer getFavoritesMax() {
        return favoritesMax;
    }

    public final Integer getSliderAutoAdvanceInterval() {
        return sliderAutoAdvanceInterval;
    }

    public final Boolean getUseLocalPremiumHtml() {
        return useLocalPremiumHtml;
    }

    public final String getWebsiteLink() {
        return websiteLink;
    }

    public final String getDiscoverLink() {
        return discoverLink;
    }

    public final String getDiscoverLinkTablet() {
        return discoverLinkTablet;
    }

    public final Integer getUploadTimeout() {
        return uploadTimeout;
    }

    public final String getUserActivity() {
        return userActivity;
    }

    public final List<String> getUserActivityKeyWords() {
        return userActivityKeyWords;
    }

    /**
     * forceVisibility lets a caller keep the loaded flag under a minimal-details theme. Minimal
     * details with force false gives FALSE; minimal details with force true, or a full theme,
     * returns the loaded value. Unlike downloads and playlists, TV is not checked here.
     */
    public Boolean getFavoritesEnabled(Boolean forceVisibility) {
        return ConfigurationManager.getTheme().getGeneralShowMinimalDetails() && !forceVisibility ? Boolean.FALSE : this.favoritesEnabled;
    }

    /**
     * Follows the same order as getDownloadsEnabled: minimal-details theme first, then TV, then
     * the loaded flag.
     */
    public Boolean getPlayListsEnabled() {
        return ConfigurationManager.getTheme().getGeneralShowMinimalDetails() ? Boolean.FALSE : Common.isTV() ? Boolean.FALSE : this.playListsEnabled;
    }

    /**
     * Only TV forces FALSE here; the theme is not consulted, so minimal-details themes still get
     * the loaded value.
     */
    public Boolean getAssetsSuggestionsEnabled() {
        return Common.isTV() ? Boolean.FALSE : this.assetsSuggestionsEnabled;
    }

    /**
     * Returned with no theme or TV override, so it can be null when the field was never set.
     */
    public Boolean getRecordUploadEnabled() {
        return this.recordUploadEnabled;
    }

    /**
     * Wrapped in Optional so callers pick their own default for an unset value instead of unboxing
     * a null.
     */
    public Optional<Boolean> getProfileEnabled() {
        return Optional.ofNullable(profileEnabled);
    }

    /**
     * Uses the same Optional wrapping as getProfileEnabled.
     */
    public final Optional<Boolean> getEpisodeDetailsViewEnabled() {
        return Optional.ofNullable(episodeDetailsViewEnabled);
    }

    public final Boolean getVastEnabled() {
        return vastEnabled;
    }

    public final Boolean getAnonymousResumeEnabled() {
        return anonymousResumeEnabled;
    }

    public final Integer getAssetsSuggestionMax() {
        return assetsSuggestionMax;
    }

    public final Boolean getDemoModeEnabled() {
        return demoModeEnabled;
    }

    public final Boolean getJumpEnabled() {
        return jumpEnabled;
    }

    /**
     * Returns the loaded list itself, so changes a caller makes to it affect this object.
     */
    public final List<ShortCut> getShortCuts() {
        return shortCuts;
    }

    public final Boolean getWebSoketEnabled() {
        return webSoketEnabled;
    }

    public final String getGcmSenderId() {
        return gcmSenderId;
    }

    public final String getFlurryApiKeyAndroid() {
        return flurryApiKeyAndroid;
    }

    public final String getCheckoutDomain() {
        return checkoutDomain;
    }

    public final String getTizenID() {
        return tizenID;
    }

    public final String getTizenChannel() {
        return tizenChannel;
    }

    public final Boolean getCastEnabled() {
        return castEnabled;
    }

    public final String getGoogleCastID() {
        return googleCastID;
    }

    public final Boolean getAgeRestrictionsEnabled() {
        return ageRestrictionsEnabled;
    }

    public final Boolean getPremiumEnabled() { return  premiumEnabled; }

    public final Boolean getPushRequireEmailEnabled() {return pushRequireEmailEnabled;}
}
