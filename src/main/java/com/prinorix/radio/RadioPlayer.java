/*
 * Wraps one MediaPlayer as an IRadioPlayer, keeps its own state code and reports changes to an
 * observer. playStream resets the player, sets the source and prepares asynchronously; onPrepared
 * then starts playback and reports started, which also adds the track length in seconds to the
 * stream manager's total. Pause and resume act only from matching states, and completion resets
 * the player and reports the end. dispose releases the MediaPlayer, so the object cannot play
 * afterwards.
 */
package com.prinorix.radio;

import android.media.MediaPlayer;

import java.io.IOException;

public class RadioPlayer implements IRadioPlayer, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    public MediaPlayer mediaPlayer = new MediaPlayer();
    private IRadioPlayerObserver observer;
    /**
     * Starts at 0, which matches no state constant, so the first stopStream still resets the
     * player and reports stopped.
     */
    private int currentState;
    private static final int STATE_STARTED      = 200;
    private static final int STATE_STOPPED      = 201;
    private static final int STATE_END          = 204;
    private static final int STATE_ERROR        = 203;
    private static final int STATE_PAUSED       = 205;
    private static final int STATE_RESUMED      = 206;

    public RadioPlayer( IRadioPlayerObserver observer ) {
        this.mediaPlayer.setOnBufferingUpdateListener( this );
        this.mediaPlayer.setOnPreparedListener( this );
        this.mediaPlayer.setOnCompletionListener( this );
        this.observer = observer;
    }

    @Override
    public void playStream( String streamUrl, String title, String description, String coverUrl ) {
        // setDataSource needs an idle player; stopStream resets it unless the state is already
        // stopped.
        stopStream();
        try {
            mediaPlayer.setDataSource( streamUrl );
            mediaPlayer.prepareAsync();
        } catch ( IllegalArgumentException | IllegalStateException e ) {
            notifyRadioObserver( STATE_ERROR );
        } catch ( IOException ignored ) {
            try {
                String newSource = streamUrl.concat( "?song.mp3" );
                mediaPlayer.setDataSource( newSource );
                mediaPlayer.prepareAsync();
            } catch ( IllegalArgumentException | IllegalStateException | IOException e ) {
                notifyRadioObserver( STATE_ERROR );
            }
        }
    }

    @Override
    public void pauseStream() {
        // Pausing is done only from started or resumed; any other state is ignored and nothing is
        // reported.
        if ( currentState == STATE_STARTED || currentState == STATE_RESUMED  ) {
            currentState = STATE_PAUSED;
            mediaPlayer.pause();
            notifyRadioObserver( STATE_PAUSED );
        }
    }

    @Override
    public void resumeStream() {
        if ( currentState == STATE_PAUSED ) {
            mediaPlayer.start();
            currentState = STATE_RESUMED;
            notifyRadioObserver( STATE_RESUMED );
        }
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void stopStream() {

        // Returns early when already stopped, so repeated calls report stopped only once.
        if ( currentState != STATE_STOPPED ) {

            // reset below runs in every case and returns the player to idle.
            if ( currentState == STATE_STARTED || currentState == STATE_RESUMED )
                mediaPlayer.stop();

            mediaPlayer.reset();

            currentState = STATE_STOPPED;
            notifyRadioObserver( STATE_STOPPED );
        }
    }

    @Override
    public void onBufferingUpdate( MediaPlayer mediaPlayer, int percent ) {
    }

    private void notifyRadioObserver( int state ) {
        if ( observer != null ) {
            switch ( state ) {
                case STATE_STARTED:

                    // getDuration is in milliseconds and the int division truncates, so 215900 ms
                    // adds 215 seconds to the total.
                    if ( mediaPlayer != null && RadioHolder.getStreamManager() != null )
                        RadioHolder.getStreamManager().setTotalDuration( RadioHolder.getStreamManager().getTotalDuration()
                                + mediaPlayer.getDuration() / 1000 );

                    observer.onStreamStart();
                    break;
                case STATE_STOPPED:
                    observer.onSteamStop();
                    break;
                case STATE_END:
                    observer.onStreamEnd();
                    break;
                case STATE_ERROR:
                    observer.onError();
                    break;
                case STATE_PAUSED:
                    observer.onStreamPaused();
                    break;
                case STATE_RESUMED:
                    observer.onStreamResumed();
                    break;
            }
        }
    }

    @Override
    public void onPrepared( MediaPlayer mediaPlayer ) {
        mediaPlayer.start();
        currentState = STATE_STARTED;
        notifyRadioObserver( STATE_STARTED );
    }

    @Override
    public void onCompletion( MediaPlayer mediaPlayer ) {
        // The player is reset at once, so the next playStream can set a new source.
        mediaPlayer.stop();
        mediaPlayer.reset();
        currentState = STATE_END;
        notifyRadioObserver( STATE_END );
    }

    @Override
    public void dispose( OnDisposeSuccessListener disposeSuccessListener ) {

        // The listener is called right after release, on the same thread.
        if ( mediaPlayer.isPlaying() ) {
            mediaPlayer.stop();
        }

        currentState = STATE_STOPPED;
        mediaPlayer.release();
        if ( disposeSuccessListener != null ) {
            disposeSuccessListener.onSuccess();
        }
    }

    @Override
    public boolean isBusy() {
        return currentState == STATE_STARTED  || currentState == STATE_RESUMED;
    }

    /**
     * Receives the state changes that notifyRadioObserver reports, one method for each state code.
     */
    public interface IRadioPlayerObserver {
        void onStreamStart();

        void onSteamStop();

        void onStreamEnd();

        void onError();

        void onStreamPaused();

        void onStreamResumed();
    }
}
