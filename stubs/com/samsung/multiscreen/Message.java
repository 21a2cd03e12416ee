package com.samsung.multiscreen;

/** Stands in for a message received on a multiscreen channel. */
public class Message {

    private final Object data;

    Message(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
