/*
 * Reads a Uri's path segments in order, converting each to a boolean, int, long or double. When
 * the segments run out, the default text ("0", or the given boolean) is parsed instead.
 */
package com.prinorix.utils;

import android.net.Uri;

public class UriUnpacker extends ListUnpacker<String> {
    public UriUnpacker(Uri uri) {
        super(uri.getPathSegments());
    }

    public boolean nextBooleanValue(boolean defaultValue) {
        // parseBoolean returns true only for "true" in any letter case, so any other segment gives
        // false.
        return nextValue(String.valueOf(defaultValue), value -> Boolean.parseBoolean(value));
    }

    public int nextIntValue() {
        // A segment that is not an integer throws NumberFormatException. The parsers below behave
        // the same way for their own types.
        return nextValue("0", value -> Integer.parseInt(value));
    }

    public long nextLongValue() {
        return nextValue("0", value -> Long.parseLong(value));
    }

    public double nextDoubleValue() {
        return nextValue("0", value -> Double.parseDouble(value));
    }
}
