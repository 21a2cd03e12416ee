/*
 * Describes a request by endpoint, method, and two string-to-string parameter maps, one plain and
 * one extended.
 */
package com.prinorix.manager.configuration;

import java.util.Map;

public interface NetworkRequest {
    String getEndpoint();

    String getMethod();

    Map<String, String> getParameters();

    Map<String, String> getExtendedParameters();
}
