/*
 * Checked exception for a missing or unreadable LocalCache entry, carrying either a message or a
 * cause.
 */
package com.prinorix.network.cache;

public class CacheMissException extends Exception {

    public CacheMissException(String message) {
        super(message);
    }

    public CacheMissException(Throwable throwable) {
        super(throwable);
    }
}
