package com.connectsdk.discovery;

/** Stands in for the casting library's discovery filter; the providers here take no filters. */
public class DiscoveryFilter {

    public DiscoveryFilter(String serviceId, String serviceFilter) {
    }
}
