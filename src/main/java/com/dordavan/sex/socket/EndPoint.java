/*
 * Holds the host and port for one connection attempt and logs when a connection to it opens.
 */
package com.dordavan.sex.socket;

import android.util.Log;

/**
 * Server address of one open attempt.
 */
public class EndPoint {

    private static final String TAG = EndPoint.class.getSimpleName();

    private String host;
    private int port;

    public EndPoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /**
     * Only logs; it keeps no state about the connection.
     */
    public void onConnOpened() {
        Log.i(TAG, "conn opened " + host + ":" + port);
    }
}
