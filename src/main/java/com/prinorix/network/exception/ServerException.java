package com.prinorix.network.exception;

import com.prinorix.network.ErrorDetails;

/**
 * Error answered by the server, with its description as the message and its code.
 */
public class ServerException extends Exception {

    private final int code;

    public ServerException(ErrorDetails details) {
        this(details.getDescription(), details.getCode());
    }

    public ServerException(String description, int code) {
        super(description);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
