/*
 * Holds the top level of the settings plists. Each field is filled from the plist key named in its
 * PListField annotation: sub-dictionaries load into their own model classes, while target and name
 * stay plain strings. There are no setters, so only code that reads the annotations fills these
 * fields.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;

/**
 * Root of the settings plists; each sub-dictionary is loaded into its model.
 */
public final class AppConfiguration {

    @PListField("constants")
    private Constants constants;

    @PListField("theme")
    private Theme theme;

    @PListField("network")
    private Network network;

    @PListField("configuration")
    private Configuration configuration;

    @PListField("target")
    private String target;

    @PListField("name")
    private String name;

    public final Constants getConstants() {
        return constants;
    }

    public final Theme getTheme() {
        return theme;
    }

    public final Network getNetwork() {
        return network;
    }

    public final Configuration getConfiguration() {
        return configuration;
    }

    public final String getTarget() {
        return target;
    }

    public final String getName() {
        return name;
    }
}
