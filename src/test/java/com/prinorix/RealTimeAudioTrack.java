package com.prinorix;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * An audio device that plays in time: Robolectric's track counts every written frame as played at
 * once, so a player whose clock is its audio would race to the end. Here the head moves at the
 * track's sample rate on the looper clock while the track plays.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack track;
    private long playedMs;
    private long since = -1;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        long now = SystemClock.uptimeMillis();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            playedMs += since < 0 ? 0 : now - since;
            since = now;
        } else {
            since = -1;
        }
        return (int) Math.min(super.getPlaybackHeadPosition(), playedMs * track.getSampleRate() / 1000);
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedMs = 0;
    }
}
