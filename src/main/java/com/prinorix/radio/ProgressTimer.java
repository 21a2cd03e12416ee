/*
 * Polls the radio player's position every 500 ms on a Handler and reports it in whole seconds to
 * an observer until it reaches the duration. startTick resets progress, cancels any earlier cycle
 * and starts a new one. stop removes pending posts and drops the handler, and resume starts
 * polling again without resetting progress. The Handler is created with no explicit Looper, so
 * startTick and resume must run on a thread that has one.
 */
package com.prinorix.radio;

import android.os.Handler;

import timber.log.Timber;

public class ProgressTimer implements Runnable {

    private long progress;
    private long duration;
    private IRadioPlayer radioPlayer;
    private Handler handler            = null;

    private ITimerObservable observer;

    void setRadioPlayer( IRadioPlayer radioPlayer ) {
        Timber.d( "setRadioPlayer: " + radioPlayer );
        this.radioPlayer = radioPlayer;
    }

    void setObserver( ITimerObservable observer ) {
        Timber.d( "setObserver: " + observer );
        this.observer = observer;
    }

    public interface ITimerObservable {
        void onTick( long progress );
    }

    @Override
    public void run() {
        if ( radioPlayer != null ) {
            try {
                // The position is in milliseconds and the int division runs before Math.ceil, so
                // 2999 ms gives 2, not 3; a missing player or any exception reports 0.
                progress = (int) Math.ceil( radioPlayer.getCurrentPosition() / 1000 );
            } catch ( Exception e ) {
                progress = 0;
            }
        } else {
            progress = 0;
        }

        // Reaching the duration ends the cycle instead of posting again; with a duration of 0 the
        // first tick already stops.
        if ( progress >= duration )
            stop();
        else
            handler.postDelayed( this, 500 );

        // The observer is still told about the tick that ended the cycle.
        if ( observer != null ) observer.onTick( progress );
    }

    public void stop() {
        Timber.d( "stop" );
        if ( handler != null ) {
            handler.removeCallbacks( this );
            handler = null;
        }
    }

    public void resume() {
        if ( handler == null ) handler = new Handler();
        handler.postDelayed( this, 500 );
    }

    void startTick( long durationSecond ) {
        Timber.d( "start" );
        progress = 0;
        duration = durationSecond;
        stop();
        handler = new Handler();
        handler.postDelayed( this, 500 );
    }
}
