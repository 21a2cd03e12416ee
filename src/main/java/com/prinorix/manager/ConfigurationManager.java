/*
 * Holds the app's configuration and turns it into layout and service settings. Local plist files
 * fill a shared AppConfiguration first, then theme fonts are pushed to the font manager. A server
 * response later overlays non-null fields, filters sections by enabled services and sets radio and
 * video limits on the App before posting a sticky event. Static helpers read the theme and
 * constants through App.graph().configurationManager() to derive text shadows and cell sizes in
 * pixels for the current orientation and device type.
 */
package com.prinorix.manager;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.TextView;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.InitialConfiguration;
import com.prinorix.event.InitialConfigurationLoadedEvent;
import com.prinorix.manager.configuration.AppConfiguration;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.PlistHelper;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Service;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.DataReceiver;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class ConfigurationManager {
    /**
     * Exact message text that triggers the logout-and-retry path in onInitialConfigurationLoaded;
     * any other error message is only logged.
     */
    private static final String ERROR_INVALID_SESSION_ID = "Invalid session ID";
    /**
     * Used when the video service reports a max resolution of 0.
     */
    private static final int DEFAULT_MAX_RESOLUTION = 720;

    /**
     * Single configuration instance, first filled from plists and then partly overwritten by the
     * server response; getConfig hands out this same object.
     */
    private final AppConfiguration configuration = new AppConfiguration();
    private final PlistHelper plistHelper = new PlistHelper();
    /**
     * Set after a first invalid-session failure so that only one logout-and-retry happens; a
     * successful load clears it.
     */
    private final AtomicBoolean configurationRequestFailed = new AtomicBoolean();

    /**
     * The default plist is read before the target plist, and the reference maps are built only
     * after both have been loaded.
     */
    public void loadConfiguration(@NonNull final Context appContext) {
        plistHelper.loadDefaultPlist(appContext, configuration);
        plistHelper.loadTargetPlist(appContext, configuration);

        // getTheme and getConstants are static and reach the configuration through
        // App.graph().configurationManager(), so this only initializes this instance's data when
        // this manager is the one registered in the graph.
        getTheme().initReferenceMap();
        getConstants().initReferenceMap();

        Timber.d("CONFIGURATION " + configuration);

        refreshData();
    }

    private void refreshData() {
        setupFonts();
    }

    /**
     * Does nothing without a theme. Each font is set only when its name is present; the italic
     * variants reuse the size and color of their regular counterparts.
     */
    private void setupFonts() {
        if (configuration.getTheme() != null) {
            final Theme t = configuration.getTheme();

            t.getAppPrimaryFont()
                    .ifPresent(
                            (fontName) -> {
                                Integer size = t.getAppPrimaryFontSize().orElse(null);
                                App.graph().fontManager().setPrimaryFont(fontName, t.getAppPrimaryFontColor().orElse(null), size);
                            });

            t.getAppSecondaryFont()
                    .ifPresent(
                            (fontName) -> {
                                Integer size = t.getAppSecondaryFontSize().orElse(null);
                                App.graph().fontManager().setSecondaryFont(fontName, t.getAppSecondaryFontColor(), size);
                            });

            t.getAppPrimaryItalicFont()
                    .ifPresent(
                            (fontName) -> {
                                Integer size = t.getAppPrimaryFontSize().orElse(null);
                                App.graph().fontManager().setPrimaryItalicFont(fontName, t.getAppPrimaryFontColor().orElse(null), size);
                            });

            t.getAppSecondaryItalicFont()
                    .ifPresent(
                            (fontName) -> {
                                Integer size = t.getAppSecondaryFontSize().orElse(null);
                                App.graph().fontManager().setSecondaryItalicFont(fontName, t.getAppSecondaryFontColor(), size);
                            });

            t.getAppErrorFont()
                    .ifPresent(
                            (fontName) -> {
                                Integer size = t.getAppErrorFontSize().orElse(null);
                                App.graph().fontManager().setErrorFont(fontName, t.getAppErrorFontColor(), size);
                            });

            t.getNavTitleFont()
                    .ifPresent(
                            (fontName) -> {
                                Integer size = t.getNavTitleFontSize().orElse(null);
                                App.graph().fontManager().setNavTitleFont(fontName, t.getNavTitleColor(), size);
                            });
        }
    }

    /**
     * Builds the shadow color from the theme color plus a two-digit uppercase hex alpha. For
     * example, opacity 0.5 gives 255 * 0.5 = 127.5, truncated to 127, or "7F", so "#000000"
     * becomes "#0000007F".
     */
    public static void setShadowLayer(TextView label) {
        Theme t = App.graph().configurationManager().getConfig().getTheme();
        if (label != null && t != null) {
            String color = t.getShadowColor();
            if (t.getShadowOpacity() != null) {
                Integer alpha = (int) (255.0 * t.getShadowOpacity().floatValue());
                String alphaStr = String.format("%02X", alpha);
                // The alpha is appended only when the theme supplies a non-empty color; the black
                // fallback below is used without alpha.
                if (alphaStr != null && alphaStr.length() > 1 && !TextUtils.isEmpty(color)) {
                    color = color + "" + alphaStr;
                }
            }

            // The radius is passed unchanged, while the offset below is converted from dp to
            // pixels.
            int radius = 0;
            if (t.getShadowRadius() != null) {
                radius = (int) t.getShadowRadius();
            }

            int xoffset = 0;
            if (t.getShadowOffset() != null) {
                xoffset = Utils.convertDpToPixels(t.getShadowOffset());
            }
            // The single configured offset is used for both axes, so the shadow always falls
            // diagonally.
            int yoffset = xoffset;
            if (android.text.TextUtils.isEmpty(color)) {
                color = "#000000";
            }
            // Does nothing when the label or the theme is null.
            label.setShadowLayer(radius, xoffset, yoffset, Utils.parseColor(color));
        }
    }

    /**
     * These static accessors assume App.graph() and its configuration manager are already
     * available.
     */
    public static Theme getTheme() {
        return App.graph().configurationManager().getConfig().getTheme();
    }

    public static String getTarget() {
        return App.graph().configurationManager().getConfig().getTarget();
    }

    public static String getName() {
        return App.graph().configurationManager().getConfig().getName();
    }

    public static Constants getConstants() {
        return App.graph().configurationManager().getConfig().getConstants();
    }

    /**
     * Returns 0 without a theme. Landscape uses the tablet height, and there is no separate TV
     * value here, unlike getRowHeight.
     */
    public static int getRowSquareHeight() {
        Theme t = App.graph().configurationManager().getConfig().getTheme();
        return t == null ? 0 : Common.isLandscapeOrientation() ? Utils.convertDpToPixels(t.getTableRowSquareHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowSquareHeight().intValue());
    }

    /**
     * The carousel scale factor multiplies the dp value before conversion. For example, 100 dp
     * with a factor of 1.5 becomes 150 dp, then pixels. Returns 0 without a theme.
     */
    public static int getRowWideHeight(boolean isAsCarousel) {
        float scaleFactor = 1f;
        Theme t = getTheme();
        int res = 0;
        if (t != null) {
            if (isAsCarousel) {
                scaleFactor = t.getSliderAsTableScaleFactor();
            }
            Timber.d("scaleFactor: " + scaleFactor);
            // Landscape picks the TV or tablet height, and portrait uses the phone height.
            res = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowWideScreenHeightTv().intValue() * scaleFactor) : Utils.convertDpToPixels(t.getTableRowWideScreenHeightTablet().intValue() * scaleFactor) : Utils.convertDpToPixels(t.getTableRowWideScreenHeight().intValue() * scaleFactor);
        }
        return res;
    }

    /**
     * Resolves the format in order: the argument, the constants' default format, then
     * "widescreen". Unknown formats get the widescreen height.
     */
    public static int getRowHeight(String thumbnailType) {
        Theme t = getTheme();
        int height = 0;
        if (android.text.TextUtils.isEmpty(thumbnailType)) {
            thumbnailType = getConstants().getDefaultThumbnailFormat();
        }
        if (android.text.TextUtils.isEmpty(thumbnailType)) {
            thumbnailType = "widescreen";
        }
        switch (thumbnailType) {
            case "square":
                // Each case picks the TV height in landscape on TV, the tablet height in other
                // landscape cases and the phone height in portrait, all converted from dp to
                // pixels.
                height = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowSquareHeightTv().intValue()) : Utils.convertDpToPixels(t.getTableRowSquareHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowSquareHeight().intValue());
                break;
            case "standard":
                height = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowStandardHeightTv().intValue()) : Utils.convertDpToPixels(t.getTableRowStandardHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowStandardHeight().intValue());
                break;
            case "poster":
                height = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowPosterHeightTv().intValue()) : Utils.convertDpToPixels(t.getTableRowPosterHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowPosterHeight().intValue());
                break;
            case "widescreen":
                height = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowWideScreenHeightTv().intValue()) : Utils.convertDpToPixels(t.getTableRowWideScreenHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowWideScreenHeight().intValue());
                break;
            default:
                height = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowWideScreenHeightTv().intValue()) : Utils.convertDpToPixels(t.getTableRowWideScreenHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowWideScreenHeight().intValue());
                break;
        }
        return height;
    }

    /**
     * Returns a map with the keys "width" and "height" in pixels, using the same format resolution
     * and height choice as getRowHeight.
     */
    public static HashMap<String, Integer> getRowSize(String thumbnailType, boolean isAsCarousel) {
        Theme t = getTheme();
        Integer height = 0;
        double widthMultiplier = 1f;
        if (android.text.TextUtils.isEmpty(thumbnailType)) {
            thumbnailType = getConstants().getDefaultThumbnailFormat();
        }
        if (android.text.TextUtils.isEmpty(thumbnailType)) {
            thumbnailType = "widescreen";
        }
        HashMap<String, Integer> size = new HashMap<>();
        switch (thumbnailType) {
            case "square":
                height = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowSquareHeightTv().intValue()) : Utils.convertDpToPixels(t.getTableRowSquareHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowSquareHeight().intValue());
                break;
            case "standard":
                height = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowStandardHeightTv().intValue()) : Utils.convertDpToPixels(t.getTableRowStandardHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowStandardHeight().intValue());
                break;
            case "poster":
                height = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowPosterHeightTv().intValue()) : Utils.convertDpToPixels(t.getTableRowPosterHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowPosterHeight().intValue());
                break;
            case "widescreen":
                height = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowWideScreenHeightTv().intValue()) : Utils.convertDpToPixels(t.getTableRowWideScreenHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowWideScreenHeight().intValue());
                break;
            default:
                height = Common.isLandscapeOrientation() ? Common.isTV() ? Utils.convertDpToPixels(t.getTableRowWideScreenHeightTv().intValue()) : Utils.convertDpToPixels(t.getTableRowWideScreenHeightTablet().intValue()) : Utils.convertDpToPixels(t.getTableRowWideScreenHeight().intValue());
                break;
        }
        if (isAsCarousel) {
            // Unlike getRowWideHeight, the scale is applied after the dp-to-pixel conversion and
            // the result is truncated to an int.
            height = (int) (height * t.getSliderAsTableScaleFactor());
        }

        widthMultiplier = getCellAspectRatio(thumbnailType);
        // The width is derived from the already-scaled height. For example, a 180 px widescreen
        // row gives floor(180 * 16/9) = 320 and a standard row gives floor(180 * 4/3) = 240.
        Integer width = (int) Math.floor(height * widthMultiplier);
        size.put("width", width);
        size.put("height", height);
        return size;
    }

    /**
     * Returns a factor that can be used to determine the width of a given cell
     * depending on its height and thumbnail format:
     * WIDTH = HEIGHT * FACTOR
     *
     * @param thumbnailType (thumbnailFormat) from content.options.thumbnailFormat
     * @return the width to height ratio of the cell
     */
    public static double getCellAspectRatio(String thumbnailType) {
        Theme t = getTheme();
        if (android.text.TextUtils.isEmpty(thumbnailType)) {
            thumbnailType = getConstants().getDefaultThumbnailFormat();
        }
        if (android.text.TextUtils.isEmpty(thumbnailType)) {
            thumbnailType = "widescreen";
        }
        // The ratios are float literals widened to double, so they carry float rounding, for
        // example 16f / 9f is about 1.7777778.
        double widthMultiplier = 1f;
        switch (thumbnailType) {
            case "square":
                widthMultiplier = 1f;
                break;
            case "standard":
                widthMultiplier = 4f / 3f;
                break;
            case "poster":
                widthMultiplier = .7f;
                break;
            case "widescreen":
                widthMultiplier = 16f / 9f;
                break;
            default:
                widthMultiplier = 16f / 9f;
                break;
        }
        return widthMultiplier;
    }

    /**
     * Returns the live shared instance, so changes made by callers affect every later read.
     */
    public AppConfiguration getConfig() {
        return configuration;
    }

    /**
     * The result comes back through the DataReceiver callback, which forwards it to
     * onInitialConfigurationLoaded; the retry path calls this method again.
     */
    public void loadInitialConfiguration() {
        App.graph().apiClient().loadInitialConfiguration(new DataReceiver() {
            @Override
            public void onDataReceived(ResponseContainer container) {
                onInitialConfigurationLoaded(container);
            }
        });
    }

    /**
     * Keeps the original order. A section without a service is always kept, and a section with a
     * service is kept only if that service exists in the map with enabled equal to true. Null
     * sections give an empty list.
     */
    private List<Section> getEnabledSections(List<Section> sections, Map<String, Service> services) {
        List<Section> enabledSections = new ArrayList<Section>();
        if (sections != null) {
            for (int i = 0; i < sections.size(); i++) {
                Section section = sections.get(i);
                if (section.getService() != null) {
                    String serviceName = section.getService();
                    if (services != null && services.get(serviceName) != null && services.get(serviceName).getEnabled() != null && services.get(serviceName).getEnabled()) {
                        enabledSections.add(section);
                    }
                } else {
                    enabledSections.add(section);
                }
            }
        }
        return enabledSections;
    }

    /**
     * A DataRequestException thrown by getData is caught below and nothing in the configuration is
     * changed.
     */
    final void onInitialConfigurationLoaded(ResponseContainer<InitialConfiguration> container) {
        try {
            //got data, parse it.
            InitialConfiguration initialConfig = container.getData();

            // Runs before the configuration fields are copied, so App-level service flags are set
            // from the response itself.
            processServices(initialConfig);

            // Each field is overwritten only when the response has it, so missing fields keep
            // their plist or earlier values.
            if (initialConfig.routingProtocol != null) {
                getConfig().getConfiguration().setRoutingProtocol(initialConfig.routingProtocol);
            }
            if (initialConfig.requests != null) {
                getConfig().getConfiguration().setRequests(initialConfig.requests);
            }
            if (initialConfig.services != null) {
                // Services are stored before sections are filtered, so the filter below sees the
                // new service map, or the previous one if the response had none.
                getConfig().getConfiguration().setServices(initialConfig.services);
            }
            if (initialConfig.sections != null) {
                getConfig().getConfiguration().setSections(getEnabledSections(initialConfig.sections, getConfig().getConfiguration().getServices()));
            }
            if (initialConfig.menu != null) {
                getConfig().getConfiguration().setMenu(initialConfig.menu);
            }
            if (initialConfig.authentication != null) {
                getConfig().getConfiguration().setAuthentication(initialConfig.authentication);
            }
            if (initialConfig.categories != null) {
                getConfig().getConfiguration().setCategories(initialConfig.categories);
            }
            if (initialConfig.scheme != null) {
                getConfig().getConfiguration().setScheme(initialConfig.scheme);
            }
            if (initialConfig.forms != null) {
                getConfig().getConfiguration().setForms(initialConfig.forms);
            }

            // Runs after all fields are stored, so the client is updated from the new values.
            App.getInstance().updateAPIClient();

            // Posted after the configuration is updated, so listeners reading getConfig() see the
            // new values. Sticky, so a splash that is paused meanwhile still gets it on resume.
            EventBus.getDefault().postSticky(new InitialConfigurationLoadedEvent(initialConfig));
            // Cleared only after a full success, which lets a later invalid-session failure
            // trigger a fresh logout-and-retry.
            configurationRequestFailed.set(false);
        } catch (DataRequestException e) {
            Timber.d("couldn't load initial configuration... will try again");
            Timber.d(e);
            // Only the invalid-session message leads to a retry. The first time it logs out and
            // requests again, and a second consecutive failure stops further requests.
            if (ERROR_INVALID_SESSION_ID.equals(e.getMessage())) {
                //try again once after logging out
                if (!configurationRequestFailed.get()) {
                    Timber.e("logout required");
                    configurationRequestFailed.set(true);
                    App.getInstance().logout();
                    // The flag is set before this call, so a failure of this retry takes the else
                    // branch.
                    loadInitialConfiguration();
                } else {
                    Timber.e("getconfiguration request failed more than once, canceling request");
                    Timber.e(e);
                }
            }
        }
    }

    /**
     * Radio is switched off first and turned back on only if the response has a radio service.
     * Video settings are not reset here, so without a video service the earlier values stay.
     */
    private void processServices(InitialConfiguration initialConfig) {
        //disable all services
        App.getInstance().setRadioEnabled(false);
        //enable the services present in the configuration
        initialConfig.getRadioService().ifPresent(this::setRadioServiceParameters);
        initialConfig.getVideoService().ifPresent(this::setVideoServiceParameters);

        // Any positive DEBUG_API value forces radio on, even without a radio service.
        if (Common.DEBUG_API > 0) {
            App.getInstance().setRadioEnabled(true);
        }
    }

    /**
     * Copies the autoplay limits and subscription flag to the App, then marks radio as enabled.
     */
    final void setRadioServiceParameters(Service radioService) {
        App.getInstance().setMaxRadioAutoplays(radioService.getMaxAutoPlays());
        App.getInstance().setMaxRadioAutotime(radioService.getMaxAutoTime());
        App.getInstance().setRadioSubscriptionEnabled(radioService.getSubscriptionEnabled());
        App.getInstance().setRadioEnabled(true);
    }

    /**
     * Sets the video limits, but no enabled flag, unlike the radio path.
     */
    final void setVideoServiceParameters(Service videoService) {
        App.getInstance().setMaxVideoAutoplays(videoService.getMaxAutoPlays());
        App.getInstance().setMaxVideoAutotime(videoService.getMaxAutoTime());
        App.getInstance().setVideoSubscriptionEnabled(videoService.getSubscriptionEnabled());

        int maxResolution = videoService.getMaxResolution();
        // A reported max resolution of 0 is replaced by 720, and any other value, including a
        // negative one, is passed through unchanged.
        App.getInstance().setMaxVideoResolution(maxResolution == 0 ? DEFAULT_MAX_RESOLUTION : maxResolution);
    }
}
