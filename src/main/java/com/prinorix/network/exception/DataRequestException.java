package com.prinorix.network.exception;

/**
 * Failure of a data request as the callers see it. A wrapped cause keeps its message, so server
 * error texts reach getMessage().
 */
public class DataRequestException extends Exception {

    public DataRequestException(String message) {
        super(message);
    }

    public DataRequestException(Exception cause) {
        super(cause.getMessage(), cause);
    }
}
