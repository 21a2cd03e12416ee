package com.prinorix.radio;

import org.json.JSONObject;

/**
 * Drives the stream that RadioHolder currently holds: radio on this device (RadioManager) or an
 * episode on a connected TV (TVManager). Durations are in seconds for radio, milliseconds on a TV.
 */
public interface StreamManager {

    void startStream( String url, Object data );

    void stopStream();

    void toggleStream();

    void dispose( boolean isRouting );

    int getGlobalRadioIconImage();

    boolean isPlaying();

    void clearAutoPlay();

    long getTotalDuration();

    void setTotalDuration( long totalDuration );

    boolean isSessionLaunched();

    /**
     * Returns true when there is no session to close; otherwise the callback runs once it closes.
     */
    boolean closeSession( Runnable callback );

    void setRemoteContent( JSONObject remoteContent );
}
