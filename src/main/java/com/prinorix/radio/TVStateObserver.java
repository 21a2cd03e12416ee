/*
 * Callback contract for TV radio observers: numeric radio states, playback position and volume
 * changes.
 */
package com.prinorix.radio;

public interface TVStateObserver extends StateObserver {
    int RADIO_STARTED = 100;
    int RADIO_STOPPED = 101;
    int RADIO_END = 102;
    int RADIO_ERROR = 103;
    int RADIO_PAUSED = 104;
    int RADIO_RESUMED = 105;

    void onRadioStateChanged(final int newRadioState);

    void onPositionChanged(int currentPosition);

    void onVolumeChanged(float volume);
}
