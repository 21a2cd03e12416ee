package com.asha.vrlib.common;

import android.app.ActivityManager;
import android.content.Context;

/** Stands in for the 360 video library's GL helper. */
public class GLUtil {

    public static boolean supportsEs2(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }
}
