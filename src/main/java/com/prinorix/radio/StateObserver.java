package com.prinorix.radio;

import org.json.JSONObject;

/**
 * A screen that shows what a stream manager plays.
 */
public interface StateObserver {

    /**
     * Resets the screen once the stream is gone.
     */
    void clear();

    /**
     * Takes the state a connected TV app reports.
     */
    void setRemoteContent( JSONObject remoteContent );
}
