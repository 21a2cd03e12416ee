/*
 * One navigation bar item: icon, link, title and indicator, plus a nested Authenticated block with
 * its own icon, link, indicator and border styling.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;

public final class NavItem extends BaseConfigEntity implements Serializable {
    @PListField("icon")
    private String icon;

    @PListField("link")
    private String link;

    @PListField("indicator")
    private Indicator indicator;

    /**
     * Nested entity loaded from the "authenticated" dictionary, separate from this item's own
     * icon, link and indicator.
     */
    @PListField("authenticated")
    private Authenticated authenticated;

    @PListField("title")
    private String title;

    public final String getIcon() {
        return icon;
    }

    public final String getLink() {
        return link;
    }

    public final Indicator getIndicator() {
        return indicator;
    }

    public final Authenticated getAuthenticated() {
        return authenticated;
    }

    public final String getTitle() {
        return title;
    }
}
