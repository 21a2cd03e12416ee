/*
 * Keeps JSON values in an ArrayList, wrapping each added value so maps and collections become
 * JSONObject and JSONArray. Serialization goes through JSONObject.write, so strings are escaped
 * the same way as in objects.
 */
package com.prinorix.helpers.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An ordered list of JSON values; nested maps and collections become JSONObject and JSONArray.
 */
public class JSONArray {

    private final List<Object> values = new ArrayList<>();

    public JSONArray() {
    }

    public JSONArray(Collection<?> collection) {
        for (Object value : collection) {
            values.add(JSONObject.wrap(value));
        }
    }

    public int length() {
        return values.size();
    }

    public Object get(int index) {
        // An index outside 0 to length() - 1 throws the list's IndexOutOfBoundsException, not a
        // JSONException.
        return values.get(index);
    }

    public String getString(int index) {
        Object value = get(index);
        if (value instanceof String) {
            return (String) value;
        }
        // Only real strings pass; a number or boolean at the index throws instead of being
        // converted.
        throw new JSONException("JSONArray[" + index + "] is not a string");
    }

    public JSONArray put(Object value) {
        values.add(JSONObject.wrap(value));
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Object value : values) {
            // A length above one means an element already follows the opening bracket, so a comma
            // must separate the next one.
            if (sb.length() > 1) {
                sb.append(',');
            }
            JSONObject.write(sb, value);
        }
        return sb.append(']').toString();
    }
}
