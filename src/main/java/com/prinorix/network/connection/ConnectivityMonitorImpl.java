/*
 * Tracks whether the device is offline, on Wi-Fi or on some other network, and posts an event on
 * the default EventBus when that category changes. The constructor samples the active network
 * once, so getCurrentConnection has a value before start is called. start registers a receiver for
 * connectivity-change broadcasts and stop unregisters it, so stop must only follow a start. Each
 * broadcast re-reads the active network and compares the result with the cached value.
 */
package com.prinorix.network.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prinorix.event.ConnectivityTypeChangedEvent;

import org.greenrobot.eventbus.EventBus;

public class ConnectivityMonitorImpl implements ConnectivityMonitor {

    private static final IntentFilter CONN_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    private final BroadcastReceiver connReceiver;
    private final ConnectivityManager connectivityManager;
    private final Context context;
    private ConnectionType connection;

    public ConnectivityMonitorImpl(Context context) {
        // The receiver is registered and unregistered on the application context, so its lifetime
        // is not tied to the component that built this monitor.
        this.context = context.getApplicationContext();
        connReceiver = new ConnectivityBroadcastReceiver();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connection = getConnectionType();
    }

    public void start() {
        context.registerReceiver(connReceiver, CONN_FILTER);
    }

    public void stop() {
        context.unregisterReceiver(connReceiver);
    }

    @Override
    public ConnectionType getCurrentConnection() {
        return connection;
    }

    private ConnectionType getConnectionType() {
        final NetworkInfo network = connectivityManager.getActiveNetworkInfo();

        final ConnectionType currentConnection;
        if (network == null) {
            currentConnection = ConnectionType.OFFLINE;
        } else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            currentConnection = ConnectionType.WIFI;
        } else {
            currentConnection = ConnectionType.CELLULAR;
        }

        return currentConnection;
    }

    private void onConnectivityChanged() {
        final ConnectionType newConnection = getConnectionType();
        if (newConnection != connection) {
            // The event carries the old value before the field is overwritten. A broadcast that
            // leaves the category unchanged posts nothing.
            EventBus.getDefault().post(new ConnectivityTypeChangedEvent(connection, newConnection));
            connection = newConnection;
        }
    }

    private class ConnectivityBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged();
        }

    }
}
