package com.prinorix;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * Starts activities with a parceled copy of the intent, as the system does: Robolectric keeps the
 * caller's intent, so extras the caller changes after starting would reach the new activity.
 */
@Implements(Instrumentation.class)
public class ParcelingInstrumentation extends ShadowInstrumentation {

    @Override
    @Implementation
    protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                                                               Intent intent, int requestCode, Bundle options) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return super.execStartActivity(who, contextThread, token, target, Intent.CREATOR.createFromParcel(parcel), requestCode, options);
        } finally {
            parcel.recycle();
        }
    }
}
