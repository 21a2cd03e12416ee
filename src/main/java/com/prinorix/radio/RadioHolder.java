/*
 * Process-wide holder for the active stream manager, the current radio track and the current
 * episode. All access goes through static accessors that read and write the fields of a singleton
 * created on first use. RadioManager and RadioPlayer both reach the stream manager through it, and
 * playback code reads the current track from here.
 */
package com.prinorix.radio;

import com.prinorix.entity.RadioTrack;
import com.prinorix.entity.Video;

import timber.log.Timber;

public class RadioHolder {

    private Video currentEpisode;

    private RadioTrack             currentTrack;
    private StreamManager          currentStreamManager;
    private static RadioHolder instance;

    public static RadioHolder instance() {
        if ( instance == null )
            instance = new RadioHolder();
        return instance;
    }

    private RadioHolder() {
    }

    /**
     * RadioPlayer adds each started track's length to this manager's total duration, and
     * RadioManager's receiver asks it whether playback is running.
     */
    public static void setStreamManager( StreamManager streamManager ) {
        Timber.d( "setStreamManager: " + streamManager );
        instance().currentStreamManager = streamManager;
    }

    public static StreamManager getStreamManager() {
        return instance().currentStreamManager;
    }

    public static RadioTrack getCurrentTrack() {
        Timber.d( "getCurrentTrack: " + instance().currentTrack );
        return instance().currentTrack;
    }

    /**
     * Null means no track is current, which is what RadioManager.dispose leaves behind.
     */
    public static void setCurrentTrack( RadioTrack currentTrack ) {
        Timber.d( "setCurrentTrack: " + currentTrack );
        instance().currentTrack = currentTrack;
    }

    public static Video getCurrentEpisode() {
        return instance().currentEpisode;
    }

    public static void setCurrentEpisode( Video currentEpisode ) {
        instance().currentEpisode = currentEpisode;
    }
}
