package com.prinorix.web;

import android.content.Context;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The shared client of RequestHelper. Its requests run on two threads at once, so the connections
 * come from a pool.
 */
public class CODESClient extends DefaultHttpClient {

    public CODESClient(Context context) {
        super();
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        return new PoolingClientConnectionManager();
    }
}
