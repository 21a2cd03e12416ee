package com.prinorix.video;

import android.os.SystemClock;

import com.prinorix.app.App;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.util.Locale;

/**
 * Logs the player's events and keeps the last playback error, with the session time it happened
 * at in seconds (for example "12.34"), in App for the error report of PlaybackActivity.
 */
public class EventLogger extends com.google.android.exoplayer2.util.EventLogger {

    private final long startTimeMs = SystemClock.elapsedRealtime();

    public EventLogger(DefaultTrackSelector trackSelector) {
        super(trackSelector);
    }

    @Override
    public void onPlayerError(EventTime eventTime, ExoPlaybackException error) {
        super.onPlayerError(eventTime, error);
        App.getInstance().setPlayerErrorPlaybackException(error);
        App.getInstance().setPlayerErrorTimingString(String.format(Locale.US, "%.2f", (eventTime.realtimeMs - startTimeMs) / 1000f));
    }
}
