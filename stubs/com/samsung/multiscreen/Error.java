package com.samsung.multiscreen;

/** Stands in for a multiscreen error. */
public class Error {

    /**
     * There is only a message here, while the library's error also carries a code and a name.
     */
    private final String message;

    Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
