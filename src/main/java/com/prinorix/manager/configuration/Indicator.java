package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

import java.io.Serializable;

/**
 * A badge drawn over a nav button. Position and size are fractions of the button image size.
 */
public final class Indicator extends BaseConfigEntity implements Serializable {

    @PListField("icon")
    private String icon;

    @PListField("x")
    private Float x;

    @PListField("y")
    private Float y;

    @PListField("width")
    private Float width;

    @PListField("height")
    private Float height;

    public final String getIcon() {
        return icon;
    }

    public final Float getX() {
        return x;
    }

    public final Float getY() {
        return y;
    }

    public final Float getWidth() {
        return width;
    }

    public final Float getHeight() {
        return height;
    }
}
