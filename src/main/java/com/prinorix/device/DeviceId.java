/*
 * Reads device identifiers through the App instance: the Android ID from secure settings, and the
 * line-1 phone number from the telephony service, which becomes an empty string when it is
 * missing.
 */
package com.prinorix.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.prinorix.app.App;

public final class DeviceId {

    /**
     * A number equal to this text, in any letter case, is treated as absent, the same as a null or
     * empty one.
     */
    private static final String NULL_MDN = "null";
    private static final String DEFAULT_MDN = "";

    private DeviceId() {
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        return Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Nullable
    @SuppressLint("HardwareIds")
    public static String getMdn() {
        TelephonyManager telephonyManager = (TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return DEFAULT_MDN;
        }
        String phoneNumber = telephonyManager.getLine1Number();
        return !TextUtils.isEmpty(phoneNumber) && !phoneNumber.equalsIgnoreCase(NULL_MDN)
                ? phoneNumber
                : DEFAULT_MDN;
    }
}
