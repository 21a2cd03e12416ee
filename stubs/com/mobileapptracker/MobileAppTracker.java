package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Stands in for the install-attribution tracker: logs what it is given. */
public class MobileAppTracker {

    private static final String TAG = "MobileAppTracker";

    private MobileAppTracker() {
    }

    /**
     * The conversion key is ignored here, while the real tracker needs it along with the
     * advertiser id.
     */
    public static MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        Log.i(TAG, "init " + advertiserId + " for " + context.getPackageName());
        return new MobileAppTracker();
    }

    public void setExistingUser(boolean existingUser) {
        Log.i(TAG, "existing user " + existingUser);
    }

    public void setReferralSources(Activity activity) {
        Log.i(TAG, "referral from " + activity.getCallingPackage());
    }

    public void measureSession() {
        Log.i(TAG, "session");
    }
}
