package com.prinorix.network.request;

import com.prinorix.manager.configuration.NetworkRequest;

/**
 * Gives the configured request for a request id.
 */
public interface NetworkRequestProvider {

    NetworkRequest provideRequest(String requestId);
}
