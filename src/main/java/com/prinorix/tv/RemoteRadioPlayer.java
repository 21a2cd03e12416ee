/*
 * Plays a radio stream on a connected TV through Connect SDK's MediaPlayer and MediaControl,
 * behind the app's IRadioPlayer interface. playStream launches the media, keeps the returned
 * launch session and media control, subscribes to play-state changes and starts polling on the
 * main looper every 100 ms for position and duration. currentState is a small state machine
 * (started, paused, resumed, stopped, end), and pause, resume and stop each act only from certain
 * states. The end of a stream is reported either by a Finished play state or, after the play-state
 * listener has reported an error, by the poll once the position comes within a second of the
 * duration. dispose and closeSession both remove the subscription, stop polling and close the
 * session, clearing the observer once the close succeeds.
 */
package com.prinorix.tv;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prinorix.radio.IRadioPlayer;
import com.prinorix.radio.RadioPlayer;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class RemoteRadioPlayer implements IRadioPlayer {

    /**
     * These codes are only compared for equality; currentState starts at 0, which matches none of
     * them, so pause, resume and stop do nothing before the first successful launch.
     */
    private static final int STATE_STARTED = 200;
    private static final int STATE_STOPPED = 201;
    private static final int STATE_END = 204;
    private static final int STATE_PAUSED = 205;
    private static final int STATE_RESUMED = 206;

    /**
     * Set to null after a session closes successfully, so no observer callbacks follow.
     */
    private RadioPlayer.IRadioPlayerObserver observer;
    private MediaControl mediaControl;
    private ServiceSubscription<MediaControl.PlayStateListener> subscription;

    /**
     * Milliseconds, filled in by the poll; while it is still 0 the fallback end check in the poll
     * is skipped.
     */
    private long totalDuration = 0;

    /**
     * Taken from the manager's TV once, at construction; playStream checks it for null.
     */
    public MediaPlayer mediaPlayer;
    private LaunchSession launchSession;
    private int currentState;
    private long currentPosition;

    private static final int REFRESH_INTERVAL_MS = 100;

    private static final int MSG_UPDATE_STATUS = 1;

    public long getTotalDuration(){
        return totalDuration;
    }

    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    /**
     * Set when the play-state subscription reports an error; it switches on the position-based end
     * detection in the poll.
     */
    private boolean mForceEnd = false;

    public MediaControl.PlayStateListener playStateListener = new MediaControl.PlayStateListener() {

        @Override
        public void onSuccess(MediaControl.PlayStateStatus playState) {
            Timber.d("PlayState changed | playState = " + playState);
            switch (playState){
                // Only Finished is acted on; all other play states are logged and ignored.
                case Finished:
                    currentState = STATE_END;
                    if (observer != null) {
                        observer.onStreamEnd();
                    }
                    break;
            }
        }

        @Override
        public void onError(ServiceCommandError error) {
            Timber.d("PlayState Listener error = " + error);
            mForceEnd = true;
        }

    };

    private Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each poll reschedules itself, so the chain stops only when the message is removed or
            // the session or control is null.
            if (msg.what == MSG_UPDATE_STATUS && launchSession != null && mediaControl != null) {
                mediaControl.getPosition(new MediaControl.PositionListener() {
                    @Override
                    public void onError(ServiceCommandError error) {

                    }

                    @Override
                    public void onSuccess(Long object) {
                        currentPosition = object;
                        // The check below reads the duration stored so far, which can come from an
                        // earlier poll if this answer has not arrived yet.
                        mediaControl.getDuration(new MediaControl.DurationListener() {
                            @Override
                            public void onError(ServiceCommandError error) {
                            }

                            @Override
                            public void onSuccess(Long duration) {
                                setTotalDuration(duration);
                            }
                        });
                        if (getTotalDuration() > 0 && mForceEnd){
                            // Both values are truncated to whole seconds before subtracting:
                            // duration 180500 ms and position 179900 ms give 180 - 179 = 1, not
                            // below 1, so nothing happens; position 180200 ms gives 180 - 180 = 0
                            // and ends the stream.
                            if ((float)TimeUnit.MILLISECONDS.toSeconds(getTotalDuration())-(float) TimeUnit.MILLISECONDS.toSeconds(currentPosition) < 1.0){
                                Timber.d("Force Finish due to lack of State Support");
                                // Clearing the flag means this forced end is reported only once
                                // per listener error.
                                mForceEnd = false;
                                currentState = STATE_END;
                                if (observer != null) {
                                    observer.onStreamEnd();
                                }
                            }
                        }

                    }
                });
                // Scheduled outside the position callback, so polling continues even when
                // getPosition fails.
                mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, REFRESH_INTERVAL_MS);
            }
        }
    };

    public RemoteRadioPlayer(RadioPlayer.IRadioPlayerObserver observer, ConnectSDKManager connectSDKManager) {
        mediaPlayer = connectSDKManager.getTv().getMediaPlayer();
        this.observer = observer;

    }

    @Override
    public void playStream(String streamUrl, String title, String author, String cover) {
        // This only has an effect when the state is PAUSED, in which case the previous control is
        // told to play before the new media is launched.
        resumeStream();
        if (mediaPlayer != null) {
            mediaPlayer.playMedia(streamUrl, "audio/mp3", title, author, cover, false, new MediaPlayer.LaunchListener() {
                @Override
                public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                    launchSession = object.launchSession;
                    mediaControl = object.mediaControl;
                    mediaControl.play(null);
                    // Detaches the listener from the previous launch's subscription so one
                    // listener is not attached twice.
                    if (subscription != null) {
                        subscription.removeListener(playStateListener);
                    }
                    subscription = mediaControl.subscribePlayState(playStateListener);
                    // Removing any pending poll first keeps a single polling chain running after
                    // repeated launches.
                    mUpdateHandler.removeMessages(MSG_UPDATE_STATUS);
                    mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, REFRESH_INTERVAL_MS);
                    if (observer != null) {
                        observer.onStreamStart();
                    }
                    currentState = STATE_STARTED;
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("playStream error " + error);
                }
            });
        } else {
            Timber.e("mediaPlayer == null");
        }
    }

    @Override
    public void pauseStream() {
        // The state changes before the TV replies, so repeated calls are ignored; it remains
        // PAUSED even if the command fails.
        if (currentState == STATE_STARTED || currentState == STATE_RESUMED) {
            currentState = STATE_PAUSED;
            mediaControl.pause(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (observer != null) {
                        observer.onStreamPaused();
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("pauseStream error");
                }
            });
        }
    }

    @Override
    public void resumeStream() {
        // Acts only from PAUSED and, like pause, sets the state before the reply arrives.
        if (currentState == STATE_PAUSED) {
            currentState = STATE_RESUMED;

            mediaControl.play(new ResponseListener<Object>() {

                @Override
                public void onSuccess(Object object) {
                    if (observer != null) {
                        observer.onStreamResumed();
                    }
                }


                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("resumeStream error: " + error);
                }
            });
        }
    }

    @Override
    public int getCurrentPosition() {
        // The long millisecond value is narrowed to int, which holds positions up to
        // Integer.MAX_VALUE ms, about 24.8 days.
        return (int) currentPosition;
    }

    @Override
    public void stopStream() {
        // A stop command is sent only while playing; from PAUSED or END the state just becomes
        // STOPPED and onSteamStop is not called.
        if (currentState != STATE_STOPPED) {
            if (currentState == STATE_STARTED || currentState == STATE_RESUMED) {

                mediaControl.stop(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        if (observer != null) {
                            observer.onSteamStop();
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        Timber.e("stopStream onError: " + error);
                    }
                });
            }
            currentState = STATE_STOPPED;
        }
    }

    @Override
    public void dispose(final OnDisposeSuccessListener listener) {
        // With an open session the teardown is asynchronous and the listener runs only after a
        // successful close; with no session it succeeds at once. In both branches the state is
        // STOPPED immediately.
        if (launchSession != null) {
            if (subscription != null) {
                subscription.removeListener(playStateListener);
            }
            mUpdateHandler.removeMessages(MSG_UPDATE_STATUS);
            launchSession.close(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    launchSession = null;
                    observer = null;
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }


                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("dispose error: " + error);
                }
            });
            currentState = STATE_STOPPED;
        } else {
            currentState = STATE_STOPPED;
            if (listener != null) {
                listener.onSuccess();
            }
        }
    }

    /**
     * Returns true when there was no session to close and sets the state to STOPPED; returns false
     * once an asynchronous close has started, leaving currentState unchanged and running run only
     * after a successful close.
     */
    public boolean closeSession(final Runnable run) {
        boolean dispose;
        if (launchSession != null) {
            if (subscription != null) {
                subscription.removeListener(playStateListener);
            }
            mUpdateHandler.removeMessages(MSG_UPDATE_STATUS);
            launchSession.close(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    launchSession = null;
                    observer = null;
                    if (run != null) {
                        run.run();
                    }
                }


                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("Close session error: " + error);
                }
            });
            dispose = false;
        } else {
            dispose = true;
            currentState = STATE_STOPPED;
        }
        return dispose;
    }

    @Override
    public boolean isBusy() {
        // Paused, ended and stopped players all count as not busy.
        return currentState == STATE_STARTED || currentState == STATE_RESUMED;
    }
}
