/*
 * Looks up network request definitions by id in a map given at construction. A null map or an
 * unknown id ends in NoSuchElementException instead of a null request.
 */
package com.prinorix.network.request;

import com.prinorix.app.App;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.manager.configuration.Request;

import java.util.Map;
import java.util.NoSuchElementException;

public class DefaultRequestProvider implements NetworkRequestProvider {

    private final Map<String, Request> requests;

    public DefaultRequestProvider(Map<String, Request> requests) {
        this.requests = requests;
    }

    @Override
    public NetworkRequest provideRequest(String requestId) {
        if (requests == null) {
            App.getInstance().updateAPIClient();
        }
        if (requests == null) {
            throw new NoSuchElementException("requests cannot be initialized");
        }
        // The check uses containsKey, so an id mapped to null returns null, while an absent id
        // throws.
        if (!requests.containsKey(requestId)) {
            throw new NoSuchElementException("request not found: " + requestId);
        }
        return requests.get(requestId);
    }
}
