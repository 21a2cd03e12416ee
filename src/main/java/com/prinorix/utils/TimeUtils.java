package com.prinorix.utils;

import android.text.format.DateUtils;

public final class TimeUtils {

    private TimeUtils() {
    }

    /**
     * Formats a count of seconds as MM:SS, or H:MM:SS from an hour on.
     */
    public static String formatElapsedTime(int seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }
}
