/*
 * Stores object members in a LinkedHashMap so they serialize in insertion order, and parses JSON
 * text with a small recursive-descent Parser. put wraps maps and collections through wrap and
 * drops null values. accumulate turns a repeated key into an array, which is how XML conversion
 * handles repeated elements. toString and the static write produce the text, and JSONArray reuses
 * write for the same string escaping. The parsing constructor reads one value and requires it to
 * be an object followed only by whitespace.
 */
package com.prinorix.helpers.json;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object with its keys in insertion order. get returns null for a missing key; toString
 * gives the JSON text.
 */
public class JSONObject {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public JSONObject() {
    }

    /**
     * Keys become strings through String.valueOf, so a null key is stored as "null"; put skips
     * entries whose value is null.
     */
    public JSONObject(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            put(String.valueOf(entry.getKey()), entry.getValue());
        }
    }

    /**
     * Parses JSON text whose top level is an object.
     */
    public JSONObject(String source) {
        Parser parser = new Parser(source);
        Object value = parser.readValue();
        parser.skipSpace();
        // Trailing text leaves pos short of the end, so "{}x" is rejected. An array or a scalar at
        // the top level is rejected too.
        if (!(value instanceof JSONObject) || parser.pos < source.length()) {
            throw new JSONException("not a JSON object: " + source);
        }
        // The parser builds its own JSONObject, so that object's map is copied into this instance.
        values.putAll(((JSONObject) value).values);
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw new JSONException("JSONObject[" + key + "] is not a JSONArray");
    }

    /**
     * A null value removes the key.
     */
    public JSONObject put(String key, Object value) {
        // After a null put, has(key) is false and toString leaves the key out.
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, wrap(value));
        }
        return this;
    }

    /**
     * Stores the value, or appends it to the values already under the key as a JSONArray.
     */
    JSONObject accumulate(String key, Object value) {
        // Example: accumulate("a", 1) stores 1, a second call with 2 stores [1,2], and a third
        // appends to give [1,2,3]. Values are stored without wrap. If the first value stored was
        // itself a JSONArray, later values go into it rather than into a new pairing array.
        Object previous = values.get(key);
        if (previous == null) {
            values.put(key, value);
        } else if (previous instanceof JSONArray) {
            ((JSONArray) previous).put(value);
        } else {
            values.put(key, new JSONArray().put(previous).put(value));
        }
        return this;
    }

    int length() {
        return values.size();
    }

    /**
     * Strings, numbers and JSON values that are already wrapped pass through unchanged. Nested
     * maps and collections are wrapped recursively through the constructors.
     */
    static Object wrap(Object value) {
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        return value;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            write(sb, entry.getKey());
            write(sb.append(':'), entry.getValue());
        }
        return sb.append('}').toString();
    }

    static void write(StringBuilder sb, Object value) {
        // JSONObject and JSONArray append their own toString, which nests recursively, and null
        // appends the bare word null.
        if (value == null || value instanceof Number || value instanceof Boolean
                || value instanceof JSONObject || value instanceof JSONArray) {
            sb.append(value);
            return;
        }
        sb.append('"');
        for (char c : value.toString().toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /**
     * All methods share the cursor pos. next skips whitespace and then consumes one character, so
     * a caller that only wanted to peek steps back with pos--.
     */
    private static final class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            this.text = text;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private char next() {
            skipSpace();
            if (pos >= text.length()) {
                throw new JSONException("unexpected end of JSON text");
            }
            return text.charAt(pos++);
        }

        Object readValue() {
            char c = next();
            switch (c) {
                case '{':
                    JSONObject object = new JSONObject();
                    if (next() == '}') {
                        return object;
                    }
                    // The character after '{' was not '}', so the cursor steps back one place and
                    // the key loop reads it again as the opening quote.
                    pos--;
                    do {
                        if (next() != '"') {
                            throw new JSONException("expected a key at " + (pos - 1));
                        }
                        String key = readString();
                        if (next() != ':') {
                            throw new JSONException("expected ':' at " + (pos - 1));
                        }
                        // The value goes straight into the map, bypassing put. A parsed null is
                        // therefore kept: has(key) is true while get returns null. For a duplicate
                        // key the last value wins.
                        object.values.put(key, readValue());
                        // After each member, the next non-space character must be a comma to
                        // continue or '}' to end the object.
                        c = next();
                    } while (c == ',');
                    if (c != '}') {
                        throw new JSONException("expected '}' at " + (pos - 1));
                    }
                    return object;
                case '[':
                    JSONArray array = new JSONArray();
                    if (next() == ']') {
                        return array;
                    }
                    pos--;
                    do {
                        array.put(readValue());
                        c = next();
                    } while (c == ',');
                    if (c != ']') {
                        throw new JSONException("expected ']' at " + (pos - 1));
                    }
                    return array;
                case '"':
                    return readString();
                default:
                    // Anything else is a bare literal that starts at the character just consumed,
                    // hence pos - 1.
                    return readLiteral(pos - 1);
            }
        }

        /**
         * Called with pos just past the opening quote. It returns with pos just past the closing
         * quote.
         */
        private String readString() {
            StringBuilder sb = new StringBuilder();
            while (pos < text.length()) {
                char c = text.charAt(pos++);
                if (c == '"') {
                    return sb.toString();
                }
                // A backslash as the very last character is appended as itself, and the loop then
                // ends with the unterminated error.
                if (c == '\\' && pos < text.length()) {
                    c = text.charAt(pos++);
                    switch (c) {
                        case 'b': c = '\b'; break;
                        case 'f': c = '\f'; break;
                        case 'n': c = '\n'; break;
                        case 'r': c = '\r'; break;
                        case 't': c = '\t'; break;
                        case 'u':
                            if (pos + 4 > text.length()) {
                                throw new JSONException("bad unicode escape at " + pos);
                            }
                            c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                            pos += 4;
                            break;
                        default:
                            // Other escaped characters, such as a quote, a backslash or '/', stand
                            // for themselves. An escaped quote never ends the string, because the
                            // check for the closing quote runs before escape handling.
                            break;
                    }
                }
                sb.append(c);
            }
            throw new JSONException("unterminated string");
        }

        private Object readLiteral(int start) {
            // A literal ends at the first delimiter or whitespace character, which is left for the
            // caller; in [12,true] the literal 12 stops at the comma.
            while (pos < text.length() && ",:]} \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String literal = text.substring(start, pos);
            switch (literal) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default:
                    try {
                        // An integer beyond the long range fails Long.parseLong and is reported as
                        // a bad value. Forms such as 1.5 or 1e3 fall through to Double.
                        if (literal.matches("-?\\d+")) {
                            long number = Long.parseLong(literal);
                            // The Object casts stop the conditional from promoting both branches
                            // to long. With them, 42 stays an Integer and 3000000000 becomes a
                            // Long.
                            return number == (int) number ? (Object) (int) number : (Object) number;
                        }
                        return Double.parseDouble(literal);
                    } catch (NumberFormatException e) {
                        throw new JSONException("bad value '" + literal + "' at " + start);
                    }
            }
        }
    }
}
