package com.prinorix.network.exception;

/**
 * The server's answer could not be parsed into the expected shape.
 */
public class BadDataException extends Exception {

    public BadDataException(RuntimeException cause) {
        super(cause);
    }
}
