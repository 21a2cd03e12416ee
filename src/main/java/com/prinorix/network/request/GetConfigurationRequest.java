/*
 * Fixed request description for fetching configuration: a GET to the getconfiguration endpoint
 * with no parameters. Both parameter maps are immutable empty maps, so callers cannot add entries
 * to them.
 */
package com.prinorix.network.request;

import com.prinorix.manager.configuration.NetworkRequest;

import java.util.Collections;
import java.util.Map;

public class GetConfigurationRequest implements NetworkRequest {

    private static final String ENDPOINT = "getconfiguration";
    private static final String METHOD = "GET";

    @Override
    public String getEndpoint() {
        return ENDPOINT;
    }

    @Override
    public String getMethod() {
        return METHOD;
    }

    @Override
    public Map<String, String> getParameters() {
        return Collections.emptyMap();
    }

    @Override
    public Map<String, String> getExtendedParameters() {
        return Collections.emptyMap();
    }
}
