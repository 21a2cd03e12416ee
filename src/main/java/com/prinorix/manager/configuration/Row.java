/*
 * One row entry of a section, filled from the plist by PListField keys and usable as a
 * NetworkRequest. Extended parameters are its redirect parameters. Its type decides the
 * user-specific content it holds (favorites, recent, playlists), and its style is read through
 * getStyle, which maps legacy names onto the current ones. The section name is not read from the
 * plist and must be set separately.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;
import java.util.Map;

public final class Row extends BaseConfigEntity implements Serializable, NetworkRequest
{
    private static final String TYPE_FAVORITES = "favorites";
    private static final String TYPE_RECENT = "recent";
    private static final String TYPE_PLAYLISTS = "playlists";

    private static final String STYLE_SLIDER = "slider";
    private static final String STYLE_TABLE = "table";

    @PListField("title") private String title;
    @PListField("type") private String type;
    @PListField("local_store") private Boolean localStore;
    @PListField("endpoint") private String endpoint;
    @PListField("method") private String method;
    @PListField(value = "parameters", mapOf = String.class) private Map<String, String> parameters;
    @PListField(value = "redirect_parameters", mapOf = String.class) private Map<String, String> redirectParameters;
    @PListField("style") private String style;
    @PListField("auto_advance") private Boolean autoAdvance;
    @PListField("filter") private String filter;
    @PListField("detail") private Section detail;
    @PListField("authenticated") private Boolean authenticated;
    @PListField("format") private String format;
    @PListField("allow_sync") private Boolean allowSync;

    // not read from the plist; set after creation via setSection
    private String section;

    /**
     * Stored as-is; getSection returns null until this has been called.
     */
    public void setSection(String mSection) { section = mSection; }

    public String getSection() { return section; }

    public String getTitle() { return title; }

    public String getType() { return type; }

    @Override
    public String getEndpoint() { return endpoint; }

    @Override
    public String getMethod() { return method; }

    @Override
    public Map<String, String> getParameters() { return parameters; }

    @Override
    public Map<String, String> getExtendedParameters() { return redirectParameters; }

    /**
     * Case-insensitively maps "grid" to "table" and "feed" to "slider" and stores the result in
     * the field, so "Grid" becomes "table". Other values, and null, are returned unchanged.
     */
    public String getStyle()
    {
        if (style != null && style.equalsIgnoreCase("grid")) style = "table";
        if (style != null && style.equalsIgnoreCase("feed")) style = "slider";
        return style;
    }

    public String getFilter() { return filter; }

    /**
     * An absent auto_advance key reads as false.
     */
    public Boolean getAutoAdvance() { return autoAdvance == null ? false : autoAdvance; }

    public Section getDetail() { return detail; }

    public Map<String, String> getRedirectParameters() { return redirectParameters; }

    public Boolean getAuthenticated() { return authenticated; }

    public Boolean getLocalStore() { return localStore; }

    public String getFormat() { return format; }

    public Boolean getAllowSync() { return allowSync; }

    /**
     * Exact, case-sensitive comparison; a null type yields false.
     */
    public boolean containsFavorites() { return Row.TYPE_FAVORITES.equals(type); }

    public boolean containsRecents() { return Row.TYPE_RECENT.equals(type); }

    public boolean containsPlaylists() { return Row.TYPE_PLAYLISTS.equals(type); }

    /**
     * True for any of the three user-specific types: playlists, favorites or recent.
     */
    public boolean forAuthenticatedUser() { return Row.TYPE_PLAYLISTS.equals(type) || Row.TYPE_FAVORITES.equals(type) || Row.TYPE_RECENT.equals(type); }

    /**
     * Exact, case-sensitive comparison of the style field with "slider".
     */
    public boolean isStyleSlider() { return Row.STYLE_SLIDER.equals(style); }

    public boolean isStyleTable() { return Row.STYLE_TABLE.equals(style); }
}
