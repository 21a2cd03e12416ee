package com.prinorix.network.request.modifier;

import com.prinorix.app.Common;
import com.prinorix.network.request.RequestIds;
import com.prinorix.network.request.RequestModifier;

/**
 * The request modifiers every ApiClient registers.
 */
public final class RequestModifierFactory {

    private RequestModifierFactory() {
    }

    /**
     * The VAST debug mode also asks the server for debug ads.
     */
    public static RequestModifier[] createKnownRequestModifiers() {
        final RequestModifier registration = new UsCellularRegistrationRequestModifier();
        return Common.DEBUG_VAST
                ? new RequestModifier[]{registration, new DebugRequestModifier(RequestIds.GET_ADS)}
                : new RequestModifier[]{registration};
    }
}
