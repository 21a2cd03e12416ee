/*
 * Plants Timber's debug tree only in debug builds, so Timber log calls print nothing in release
 * builds.
 */
package com.prinorix;

import com.prinorix.app.App;

import timber.log.Timber;

/**
 * Build-dependent setup, run first in App.onCreate.
 */
public final class AppUtil {

    private AppUtil() {
    }

    public static void onCreate(App app) {
        if (BuildConfig.DEBUG) {
            Timber.plant(new Timber.DebugTree());
        }
    }
}
