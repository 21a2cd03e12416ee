/*
 * Holds server connection settings from the plist. The protocol, host and port getters switch to
 * debug values when Common.DEBUG_SERVER is above zero, and the platform getter maps Apple platform
 * names to Android ones.
 */
package com.prinorix.manager.configuration;

import com.prinorix.app.Common;
import com.prinorix.manager.configuration.plist.PListField;

public final class Network extends BaseConfigEntity {

    @PListField("protocol")
    private String protocol;

    @PListField("host")
    private String host;

    @PListField("debug_host")
    private String debugHost;

    @PListField("port")
    private String port;

    @PListField("platform")
    private String platform;

    @PListField("partner")
    private String partner;

    @PListField("websocket_url")
    private String webSocketUrl;

    @PListField("uniques_in_header")
    private Boolean uniquesInHeader;

    public final String getProtocol() {
        return Common.DEBUG_SERVER > 0 ? "http://" : protocol;
    }

    public final String getHost() {
        return Common.DEBUG_SERVER > 0 ? debugHost : host;
    }

    public final String getPort() {
        return Common.DEBUG_SERVER > 0 ? "80" : port;
    }

    /**
     * The mapping ignores case: "iOS" becomes "android", "tvOS" becomes "androidtv", and anything
     * else passes through unchanged.
     */
    public String getPlatform() {
        return platform.equalsIgnoreCase("ios") ? "android" :
                platform.equalsIgnoreCase("tvos") ? "androidtv" : platform;
    }

    public final String getPartner() {
        return "Android" != null && "Android".length() > 0 ? "Android".toLowerCase() :
                partner.equalsIgnoreCase("apple") ? "android" : partner;
    }

    public final String getWebSocketUrl() {
        return webSocketUrl;
    }

    public final Boolean getUniquesInHeader() {
        return uniquesInHeader;
    }
}
