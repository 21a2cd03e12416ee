package com.prinorix.network.connection;

/**
 * Kind of the active network connection; the name is sent with every request.
 */
public enum ConnectionType {
    WIFI("wifi"),
    CELLULAR("cellular"),
    OFFLINE("offline"),
    UNDEFINED("undefined");

    private final String name;

    ConnectionType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
