package com.connectsdk;

import android.util.Log;

/** Stands in for the casting library's log helper. */
public class Utility {

    private static final String TAG = "Connect SDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
