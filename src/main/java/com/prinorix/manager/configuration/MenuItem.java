/*
 * Describes one menu entry by icon, title, link and a list of platform names, with getters only
 * once the object is built.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.util.List;

public final class MenuItem extends BaseConfigEntity {

    @PListField("icon")
    private String icon;

    @PListField("title")
    private String title;

    @PListField("link")
    private String link;

    @PListField(listOf = String.class, value = "platforms")
    private List<String> platforms;

    /**
     * Leaves all four fields null until something else sets them.
     */
    public MenuItem() {

    }

    /**
     * Stores the given platforms list itself, without a copy, so later changes to it show through
     * getPlatforms.
     */
    public MenuItem(String icon, String title, String link, List<String> platforms) {
        this.icon = icon;
        this.title = title;
        this.link = link;
        this.platforms = platforms;
    }

    public final String getIcon() {
        return icon;
    }

    public final String getTitle() {
        return title;
    }

    public final String getLink() {
        return link;
    }

    public final List<String> getPlatforms() {
        return platforms;
    }
}
