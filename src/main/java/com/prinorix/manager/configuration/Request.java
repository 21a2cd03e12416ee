/*
 * Describes one configured network request whose fields the plist loader fills through their
 * PListField keys, and exposes them through NetworkRequest. getParameters turns placeholder values
 * such as "::content_thumb_width::" into numbers from DeviceInfo, the theme or the constants. It
 * writes each result back into the same map, so the stored parameters change on first read and
 * later calls see plain numbers.
 */
package com.prinorix.manager.configuration;

import com.prinorix.app.App;
import com.prinorix.device.DeviceInfo;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.plist.PListField;

import java.util.Collections;
import java.util.Map;

public final class Request extends BaseConfigEntity implements NetworkRequest
{
    @PListField("type") private String type;
    @PListField("local_store") private Boolean localStore;
    @PListField("endpoint") private String endpoint;
    @PListField("method") private String method;
    @PListField("style") private String style;
    @PListField("title") private String title;
    @PListField("authenticated") private Boolean authenticated;
    /**
     * Both maps hold string values only; file_parameters is returned by getExtendedParameters and
     * getFileParameters alike.
     */
    @PListField(value = "parameters", mapOf = String.class) private Map<String, String> parameters;
    @PListField(value = "file_parameters", mapOf = String.class) private Map<String, String> fileParameters;

    public String getTitle() { return title; }

    public String getType() { return type; }

    @Override
    public String getEndpoint() { return endpoint; }

    @Override
    public String getMethod() { return method; }

    @Override
    public Map<String, String> getParameters()
    {
        // With no parameters configured, callers get an empty immutable map instead of null.
        if (parameters == null) return Collections.emptyMap();
        // Placeholders match case-insensitively. If the device thumbnail size were 320,
        // "image_width" holding "::content_thumb_width::" would become "320" and no longer match
        // on the next call.
        if (parameters.get("image_width") != null && parameters.get("image_width").equalsIgnoreCase("::content_thumb_width::"))
        {
            parameters.put("image_width", String.valueOf(new DeviceInfo(App.getInstance().getApplicationContext()).getThumbnailSize()));
        }
        else if (parameters.get("image_width") != null && parameters.get("image_width").equalsIgnoreCase("::content_thumb_slider_width::"))
        {
            // The slider width comes from the current theme in ConfigurationManager, so the theme
            // must be loaded before this is read.
            parameters.put("image_width", String.valueOf(ConfigurationManager.getTheme().getContentThumbSliderWidth()));
        }
        else if (parameters.get("image_width") != null && parameters.get("image_width").equalsIgnoreCase("::content_thumb_slider_width::"))
        {
            parameters.put("image_width", String.valueOf(ConfigurationManager.getTheme().getContentThumbSliderWidth()));
        }

        // These three keys use independent checks, so each of them is resolved even when the
        // others are absent.
        if (parameters.get("r_image_width") != null && parameters.get("r_image_width").equalsIgnoreCase("::content_thumb_width::"))
        {
            parameters.put("r_image_width", String.valueOf(new DeviceInfo(App.getInstance().getApplicationContext()).getThumbnailSize()));
        }
        if (parameters.get("n_image_width") != null && parameters.get("n_image_width").equalsIgnoreCase("::content_thumb_width::"))
        {
            parameters.put("n_image_width", String.valueOf(new DeviceInfo(App.getInstance().getApplicationContext()).getThumbnailSize()));
        }
        if (parameters.get("p_image_width") != null && parameters.get("p_image_width").equalsIgnoreCase("::content_thumb_width::"))
        {
            parameters.put("p_image_width", String.valueOf(new DeviceInfo(App.getInstance().getApplicationContext()).getThumbnailSize()));
        }

        // Only one of the three max placeholders can apply. Each maps to its limit in the loaded
        // constants. Any other value, including a literal number, is returned unchanged.
        if (parameters.get("max") != null && parameters.get("max").equalsIgnoreCase("::search_max::"))
        {
            parameters.put("max", String.valueOf(ConfigurationManager.getConstants().getSearchMax()));
        }
        else if (parameters.get("max") != null && parameters.get("max").equalsIgnoreCase("::avatar_max::"))
        {
            parameters.put("max", String.valueOf(ConfigurationManager.getConstants().getAvatarMax()));
        }
        else if (parameters.get("max") != null && parameters.get("max").equalsIgnoreCase("::favorites_max::"))
        {
            parameters.put("max", String.valueOf(ConfigurationManager.getConstants().getFavoritesMax()));
        }

        return parameters;
    }

    /**
     * Unlike getParameters, this has no empty-map fallback and returns null when file_parameters
     * is absent.
     */
    @Override
    public Map<String, String> getExtendedParameters() { return fileParameters; }

    public Map<String, String> getFileParameters() { return fileParameters; }

    public String getStyle() { return style; }

    public Boolean getAuthenticated() { return authenticated; }

    public Boolean getLocalStore() { return localStore; }
}
