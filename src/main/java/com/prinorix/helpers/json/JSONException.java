package com.prinorix.helpers.json;

/**
 * Thrown for malformed JSON or XML text and for values of an unexpected type.
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }
}
