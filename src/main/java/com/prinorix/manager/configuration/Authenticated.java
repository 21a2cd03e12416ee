/*
 * Holds the plist-loaded look of an item shown for a signed-in user: icon, link, avatar flag,
 * corner and border styling and an indicator. Fields are only read from outside, and only
 * getBorderWidth supplies a default.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;

import java8.util.Optional;

public final class Authenticated extends BaseConfigEntity implements Serializable {

    @PListField("icon")
    private String icon;

    @PListField("link")
    private String link;

    @PListField("corner_radius")
    private Integer cornerRadius;

    @PListField("is_avatar")
    private Boolean isAvatar;

    @PListField("border_color")
    private String borderColor;

    @PListField("indicator")
    private Indicator indicator;

    @PListField("border_width")
    private Float borderWidth;

    public final String getIcon() {
        return icon;
    }

    public final String getLink() {
        return link;
    }

    public final Integer getCornerRadius() {
        return cornerRadius;
    }

    public final Boolean getIsAvatar() {
        return isAvatar;
    }

    public final String getBorderColor() {
        return borderColor;
    }

    public final Indicator getIndicator() {
        return indicator;
    }

    /**
     * Returns the loaded width, or 1 when the field is still null; for example, an absent
     * "border_width" gives 1.0f and a stored 2.5 gives 2.5f.
     */
    public final float getBorderWidth() {
        return Optional.ofNullable(borderWidth)
                .orElse(1f);
    }
}
