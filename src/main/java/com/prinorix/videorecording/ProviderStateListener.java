package com.prinorix.videorecording;

/**
 * Hears when a source of the recorder (camera, microphone) starts and stops delivering.
 */
public interface ProviderStateListener<T> {

    void onProviderStarted(T value);

    void onProviderStopped(T value);
}
