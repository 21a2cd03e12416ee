/*
 * For the register request, adds the device MDN as the parameter mdn, but only when the configured
 * network partner is uscellular (case ignored); with any other partner the request is left as it
 * is.
 */
package com.prinorix.network.request.modifier;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.device.DeviceId;
import com.prinorix.network.request.BaseRequestModifier;
import com.prinorix.network.request.RequestPrototype;

public class UsCellularRegistrationRequestModifier extends BaseRequestModifier {

    private static final String PARTNER_US_CELLULAR = "uscellular";
    private final TelephonyManager telephonyManager;

    public UsCellularRegistrationRequestModifier() {
        super("register");

        telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public void modifyRequest(RequestPrototype requestPrototype) {
    	String partner = App.graph().configurationManager().getConfig().getNetwork().getPartner();
        if ( PARTNER_US_CELLULAR.equalsIgnoreCase( partner ) ) {
            String mdn = DeviceId.getMdn();

            // A null or empty MDN adds nothing, so registration then goes out without the mdn
            // parameter.
            if (!TextUtils.isEmpty(mdn)) {
                requestPrototype.putParameterIfNotNull("mdn", mdn);
            }
        }
    }
}
