package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the ads library's internal UI-thread helper (play-services-ads is not on the class
 * path). Choice: it always posts to the main thread, even when called there.
 */
public class zzip {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
