/*
 * Immutable event carrying the connection type before and after a change, so subscribers can
 * compare the two.
 */
package com.prinorix.event;

import com.prinorix.network.connection.ConnectionType;

public class ConnectivityTypeChangedEvent {
    private final ConnectionType previousConnection;
    private final ConnectionType currentConnection;

    /**
     * Both values are stored as given, including null; nothing checks that they differ.
     */
    public ConnectivityTypeChangedEvent(ConnectionType previousConnection,
                                        ConnectionType currentConnection) {
        this.previousConnection = previousConnection;
        this.currentConnection = currentConnection;
    }

    public ConnectionType getPreviousConnection() {
        return previousConnection;
    }

    public ConnectionType getCurrentConnection() {
        return currentConnection;
    }
}
