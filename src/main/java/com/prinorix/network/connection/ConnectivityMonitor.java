/*
 * Exposes the device's current connection category through a single query.
 */
package com.prinorix.network.connection;

public interface ConnectivityMonitor {
    ConnectionType getCurrentConnection();
}
