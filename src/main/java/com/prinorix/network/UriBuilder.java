/*
 * Builds URL strings for the premium-upgrade page and the app-version check from named network
 * requests. It uses the executor's request prototypes but only builds the URL, so no request is
 * sent here. The upgrade URL carries the device id, model, checkout products and device type.
 */
package com.prinorix.network;

import android.os.Build;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.device.DeviceId;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.request.NetworkRequestProvider;
import com.prinorix.network.request.RequestPrototype;

/**
 * Utility to build URLs to the backside implementing use cases.
 */

public class UriBuilder {

    private static final String PARTNER_US_CELLULAR = "uscellular";

    private final NetworkRequestProvider requestProvider;
    private final RequestExecutor requestExecutor;

    public UriBuilder(NetworkRequestProvider requestProvider, RequestExecutor requestExecutor) {
        this.requestProvider = requestProvider;
        this.requestExecutor = requestExecutor;
    }

    public String buildUpgradeToPremiumUrl() {
        NetworkRequest networkRequest = requestProvider.provideRequest("premium_upgrade");
        RequestPrototype request = requestExecutor.createRequestPrototype(networkRequest)
                .putParameter("device_id", DeviceId.getDeviceId())
                .putParameterIfNotNull("model", Build.MODEL, "")
                .putParameter("products", App.getInstance().checkoutProducts)
                .putParameter("device_type", Common.deviceType());

        // The partner is read from the current configuration on every call, so a configuration
        // change affects the next URL built.
        String partner = App.graph().configurationManager().getConfig().getNetwork().getPartner();
        // Only this partner gets the extra payment option; its mdn parameter is added only when a
        // non-empty value is available.
        if (PARTNER_US_CELLULAR.equals(partner)) {
            request.putParameter("addl_pmt_opts", PARTNER_US_CELLULAR);
            String mdn = DeviceId.getMdn();
            if (!TextUtils.isEmpty(mdn)) {
                request.putParameter("mdn", mdn);
            }
        }

        return request.buildUrlOnly()
                .toString();
    }

    public String buildUpdateUrl() {
        NetworkRequest request = requestProvider.provideRequest("get_app_versions");
        return requestExecutor.createRequestPrototype(request)
                .buildUrlOnly()
                .toString();
    }
}
