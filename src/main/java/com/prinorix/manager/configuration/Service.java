/*
 * Settings for one service, filled from the plist by PListField keys. The playback limits also
 * carry Gson SerializedName names, so Gson reads and writes them under the same snake_case keys as
 * the plist.
 */
package com.prinorix.manager.configuration;

import com.prinorix.manager.configuration.plist.PListField;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class Service extends BaseConfigEntity implements Serializable
{
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_RADIO = "radio";

    /**
     * Returned as loaded, so an absent key gives null rather than false.
     */
    @PListField("enabled") private Boolean enabled;
    /**
     * The plist loader fills this field from the type key.
     */
    @PListField("type") private String type;
    @PListField("provider") private String provider;
    /**
     * Limits stay boxed Integers, so null means the key was absent.
     */
    @PListField("max_autoplays") @SerializedName("max_autoplays") private Integer maxAutoPlays;
    @PListField("max_autotime") @SerializedName("max_autotime") private Integer maxAutoTime;
    @PListField("max_res") @SerializedName("max_res") private Integer maxRes;
    @PListField("subscription_enabled") private Boolean subscriptionEnabled;

    public Boolean getEnabled() { return enabled; }

    public Integer getMaxAutoPlays() { return maxAutoPlays; }

    public Integer getMaxAutoTime() { return maxAutoTime; }

    public Integer getMaxResolution() { return maxRes; }

    public String getType() { return type; }

    public String getProvider() { return provider; }

    /**
     * An absent subscription_enabled key reads as false.
     */
    public Boolean getSubscriptionEnabled() { return subscriptionEnabled != null ? subscriptionEnabled : false; }
}
