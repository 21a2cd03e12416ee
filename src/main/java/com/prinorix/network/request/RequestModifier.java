package com.prinorix.network.request;

/**
 * Changes a request before it is sent, for the request ids it applies to.
 */
public interface RequestModifier {

    boolean shouldBeApplied(String requestId);

    void modifyRequest(RequestPrototype requestPrototype);
}
