/*
 * Marks requests for debugging by setting the parameter debug to 1 on each request prototype it is
 * given; the constructor hands its request IDs to BaseRequestModifier.
 */
package com.prinorix.network.request.modifier;

import com.prinorix.network.request.BaseRequestModifier;
import com.prinorix.network.request.RequestPrototype;

public class DebugRequestModifier extends BaseRequestModifier {

    private static final String PARAM_DEBUG = "debug";

    public DebugRequestModifier(String... requestIds) {
        super(requestIds);
    }

    @Override
    public void modifyRequest(RequestPrototype requestPrototype) {
        requestPrototype.putParameter(PARAM_DEBUG, 1);
    }
}
