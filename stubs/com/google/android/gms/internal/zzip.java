package com.google.android.gms.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the ads library's internal UI-thread helper (play-services-ads is not on the class
 * path). Choice: it always posts to the main thread, even when called there.
 */
public class zzip {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void runOnUiThread(Runnable runnable) {
        MAIN.post(runnable);
    }
}
