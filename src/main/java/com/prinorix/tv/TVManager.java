/*
 * Plays a media URL on a connected TV through the Connect SDK and reports progress to one
 * TVStateObserver as numeric state codes, volume and position in seconds. startStream launches the
 * media, keeps the returned launch session and media control, and either subscribes to play-state
 * events or, if the TV cannot, sets mForceEnd so the finish is detected from polled positions. A
 * main-looper Handler polls position once per interval while a session exists. reconnectToStream
 * attaches a new observer and restarts polling, dispose stops polling without closing the session,
 * and closeSession closes it.
 */
package com.prinorix.tv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.StreamManager;
import com.prinorix.radio.TVStateObserver;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Gets the TV connection from the app graph and routes playback either to the launched media
 * control or, when connectSDKManager reports the TV app is playing, to string commands.
 */
public class TVManager implements StreamManager {

    private static final String TAG = "TVManager";
    private static final int MSG_UPDATE_STATUS = 1;
    /**
     * Equals 1000 ms; it is both the first delay after launch or reconnect and the gap between
     * later position polls.
     */
    private static final int REFRESH_INTERVAL_MS = (int) TimeUnit.SECONDS.toMillis(1);

    /**
     * Set only when the TV reports "MediaPlayer.MediaInfo.Subscribe"; its listener is removed
     * before each new launch and in closeSession, so an old stream's events do not reach the
     * current observer.
     */
    private ServiceSubscription<MediaControl.PlayStateListener> subscription;
    /**
     * Non-null only after a playMedia success; polling and isSessionLaunched both require it, and
     * it is cleared only when closing the session succeeds.
     */
    private LaunchSession launchSession;
    private MediaControl mediaControl;
    /**
     * Single receiver of all callbacks; it is nulled after a finish, stop, dispose or close, so
     * every callback checks it first.
     */
    private TVStateObserver observer;
    /**
     * In milliseconds; written from each duration response during polling and read by the finish
     * check in the position listener.
     */
    private long totalDuration;
    private boolean isPlaying;
    /**
     * True when play-state events are unavailable or have failed; the position listener then ends
     * playback itself near the end and resets it so that happens once.
     */
    private boolean mForceEnd = false;
    private ConnectSDKManager connectSDKManager;


    /**
     * Playing and Paused update isPlaying and report 105 and 104. Finished reports 102 and drops
     * the observer, so later events and polls reach no one; isPlaying is not changed then. Other
     * states are ignored. An error switches to position-based finish detection.
     */
    public MediaControl.PlayStateListener playStateListener = new MediaControl.PlayStateListener() {
        @Override
        public void onError(ServiceCommandError error) {
            Timber.d("Playstate Listener error = " + error);
            mForceEnd = true;
        }

        @Override
        public void onSuccess(MediaControl.PlayStateStatus playState) {
            Timber.d("Playstate changed | playState = " + playState);
            switch (playState) {
                case Playing:
                    isPlaying = true;
                    if (observer != null) {
                        observer.onRadioStateChanged(105);
                    }
                    break;
                case Finished:
                    if (observer != null) {
                        observer.onRadioStateChanged(102);
                        observer = null;
                    }
                    break;
                case Paused:
                    isPlaying = false;
                    if (observer != null) {
                        observer.onRadioStateChanged(104);
                    }
                    break;
            }
        }
    };

    /**
     * Used once per successful launch to pass the TV's current volume to the observer.
     */
    private VolumeControl.VolumeListener getVolumeListener = new VolumeControl.VolumeListener() {
        @Override
        public void onError(ServiceCommandError error) {
            Timber.d("Error getting Volume: " + error);
        }

        @Override
        public void onSuccess(Float object) {
            if (observer != null) {
                observer.onVolumeChanged(object);
            }
        }
    };

    /**
     * Errors are ignored, so totalDuration keeps its last value, which starts at 0.
     */
    private MediaControl.DurationListener durationListener = new MediaControl.DurationListener() {
        @Override
        public void onError(ServiceCommandError error) {
        }

        @Override
        public void onSuccess(Long duration) {
            setTotalDuration(duration);
        }
    };


    private MediaControl.PositionListener positionListener = new MediaControl.PositionListener() {

        @Override
        public void onError(ServiceCommandError error) {
        }

        @Override
        public void onSuccess(Long position) {
            Timber.d("positionListener onSuccess");
            if (connectSDKManager.getTv() != null && observer != null) {
                observer.onPositionChanged((int) TimeUnit.MILLISECONDS.toSeconds(position));

                // The duration request is asynchronous, so the check below uses the previous
                // poll's value; on the first poll totalDuration is still 0 and the check is
                // skipped.
                connectSDKManager.getTv().getMediaControl().getDuration(durationListener);

                if (getTotalDuration() > 0) {

                    // Finish manually near the end when play state updates are unavailable
                    if (mForceEnd && ((float) TimeUnit.MILLISECONDS.toSeconds(getTotalDuration()) - TimeUnit.MILLISECONDS.toSeconds(position)) < 2) {
                        Timber.d("Force Finish due to lack of State Support");
                        mForceEnd = false;
                        if (observer != null) {
                            observer.onRadioStateChanged(102);
                            observer = null;
                        }
                    }
                }
            }
        }
    };

    /**
     * Each update message posts the next one only while a session, a media control, a TV and the
     * "MediaControl.Position" capability all exist; once any is missing, polling stops until
     * startStream or reconnectToStream posts again.
     */
    private Handler mUpdateHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_UPDATE_STATUS) {
                Timber.d("Updating information");
                if (launchSession != null &&
                        mediaControl != null
                        && connectSDKManager.getTv() != null
                        && connectSDKManager.getTv().hasCapability("MediaControl.Position")) {
                    mediaControl.getPosition(positionListener);
                    mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, REFRESH_INTERVAL_MS);
                }

            }
        }
    };


    public TVManager(Context context) {
        connectSDKManager = App.graph().connectSDKManager();
    }

    @Override
    public void startStream(String audio, Object displayIcon) {

        // Sends the URL as "audio/mp3" with no title or description and keeps the current observer
        // field as the observer.
        startStream(audio, "audio/mp3", null, null, displayIcon != null ? displayIcon.toString() : null, observer);
    }




    /**
     * Attaches a new observer to the existing session and restarts polling; removing pending
     * messages first keeps only one polling chain. The play-state subscription is not renewed
     * here.
     */
    public void reconnectToStream(TVStateObserver observer) {
        Timber.d("reconnectToStream ");
        this.observer = observer;
        mUpdateHandler.removeMessages(MSG_UPDATE_STATUS);
        mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, REFRESH_INTERVAL_MS);
    }

    /**
     * A null or empty URL only logs. The observer is replaced before the TV checks, so even an
     * early return with no TV leaves the new observer set.
     */
    public void startStream(String url, String mimeType, String title, String desc, String iconSrc, TVStateObserver observer) {

        // Check if url is null or empty
        if (url != null && url.length() != 0) {

            this.observer = observer;

            Timber.d("startStream " + url);

            if (subscription != null) {
                subscription.removeListener(playStateListener);
            }

            if (connectSDKManager == null || connectSDKManager.getTv() == null) {
                Timber.e("Can't start stream");
                return;
            }

            if (connectSDKManager.getTv().getMediaPlayer() == null) {
                Timber.e("Cant' start stream");
                return;
            }

            // On a launch error the observer gets 103 and the previous session and media control
            // remain stored.
            connectSDKManager.getTv().getMediaPlayer().playMedia(url, mimeType, title, desc, iconSrc, false, new MediaPlayer.LaunchListener() {
                @Override
                public void onError(ServiceCommandError error) {
                    Timber.w("playMedia onError: " + error.toString());
                    if (TVManager.this.observer != null) {
                        TVManager.this.observer.onRadioStateChanged(103);
                    }
                }

                @Override
                public void onSuccess(MediaPlayer.MediaLaunchObject object) {
                    Timber.d("playMedia onSuccess");
                    // The launch session and media control stored here are what every later play,
                    // pause, seek, stop and close uses.
                    launchSession = object.launchSession;
                    mediaControl = object.mediaControl;

                    // Playback is started with no response listener, so a failure of this call is
                    // not reported.
                    mediaControl.play(null);

                    if (connectSDKManager != null && connectSDKManager.getTv() != null && connectSDKManager.getTv().hasCapability("MediaPlayer.MediaInfo.Subscribe")) {
                        subscription = mediaControl.subscribePlayState(playStateListener);
                    } else {
                        mForceEnd = true;
                    }
                    // Clearing first means a relaunch does not leave two polling chains running.
                    mUpdateHandler.removeMessages(MSG_UPDATE_STATUS);
                    mUpdateHandler.sendEmptyMessageDelayed(MSG_UPDATE_STATUS, REFRESH_INTERVAL_MS);

                    if (connectSDKManager != null && connectSDKManager.getTv() != null) {
                        if (connectSDKManager.getTv().getVolumeControl() != null) {
                            connectSDKManager.getTv().getVolumeControl().getVolume(getVolumeListener);
                        }
                    }

                    // 100 is reported after the subscription and polling are set up, and isPlaying
                    // is set after that.
                    if (TVManager.this.observer != null) {
                        TVManager.this.observer.onRadioStateChanged(100);
                    }
                    isPlaying = true;
                }
            });
            return;
        }

        Timber.e("Can't start stream - bad videoPath");
    }

    @Override
    public void stopStream() {
        // Only the stop request is sent here; the observer is dropped right away, while the
        // session, media control and polling stay, and polled positions are not forwarded without
        // an observer.
        if (mediaControl != null) {
            Timber.d("stopStream try to stop media");
            mediaControl.stop(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Timber.d("stopStream onSuccess");
                    isPlaying = false;
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.d("stopStream onError");
                    if (TVManager.this.observer != null) {
                        TVManager.this.observer.onRadioStateChanged(103);
                    }
                }
            });

            this.observer = null;
        } else {
            Timber.d("stopStream no media");
        }
    }

    /**
     * The TV-app path sends a play/pause command and leaves isPlaying alone; otherwise isPlaying
     * picks pause or play and changes only when the TV confirms, and a failure reports 103.
     */
    @Override
    public void toggleStream() {
        Timber.d("toggleStream");
        if (connectSDKManager.isPlayingOnTVApp()) {
            connectSDKManager.sendTVCommand("state://playpause");
        } else if (mediaControl != null) {
            if (isPlaying) {
                mediaControl.pause(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        isPlaying = false;
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (TVManager.this.observer != null) {
                            TVManager.this.observer.onRadioStateChanged(103);
                        }
                    }
                });
            } else {
                mediaControl.play(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        isPlaying = true;
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (TVManager.this.observer != null) {
                            TVManager.this.observer.onRadioStateChanged(103);
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the observer before releasing it and resets the current episode in RadioHolder;
     * mediaControl and launchSession stay set for a later reconnect.
     */
    @Override
    public void dispose(boolean isRouting) {
        Timber.d("dispose");

        // Does not close the launch session. Polling stops here and resumes when
        // reconnectToStream is called.
        mUpdateHandler.removeMessages(MSG_UPDATE_STATUS);
        if (observer != null) {
            observer.clear();
            observer = null;
        }

        isPlaying = false;

        clearAutoPlay();

        RadioHolder.setCurrentEpisode(null);
    }

    public void seekTo(final int seek) {
        if (connectSDKManager.getTv() != null && mediaControl != null && connectSDKManager.getTv().hasCapability("MediaControl.Seek")) {
            mediaControl.seek(TimeUnit.SECONDS.toMillis(seek), new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Timber.d("seek onSuccess " + seek);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.d("seek onError" + seek);
                }
            });
        } else if (connectSDKManager.getTv() != null && connectSDKManager.isPlayingOnTVApp()) {
            connectSDKManager.sendTVCommand("state://seek/" + seek);
        } else {
            Timber.w("seek doesn't support");
        }
    }

    /**
     * Needs a TV, a media control and the "MediaControl.Rewind" capability; the result is only
     * logged.
     */
    public void rewind() {
        if (connectSDKManager.getTv() != null && mediaControl != null && connectSDKManager.getTv().hasCapability("MediaControl.Rewind")) {
            mediaControl.rewind(new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    Timber.d("rewind onSuccess ");
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.w("rewind onError");
                }
            });
        } else {
            Timber.w("rewind doesn't support");
        }
    }

    @Override
    public int getGlobalRadioIconImage() {
        return R.drawable.now_playing_redirect_tv;
    }

    @Override
    public boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Empty here; dispose still calls it.
     */
    @Override
    public void clearAutoPlay() {
    }

    @Override
    public long getTotalDuration() {
        return totalDuration;
    }

    @Override
    public void setTotalDuration(long totalDuration) {
        this.totalDuration = totalDuration;
    }

    /**
     * False after stopStream, dispose or a finish even when the launch session is still open,
     * because all of them drop the observer.
     */
    @Override
    public boolean isSessionLaunched() {
        return launchSession != null && observer != null;
    }

    public boolean hasVolumeCapability() {
        // Returns false when there is no TV.
        return connectSDKManager.getTv() != null ? connectSDKManager.getTv().hasCapability("VolumeControl.Get") : false;

    }

    public boolean setVolume(float volume) {
        // Checks the "VolumeControl.Set" capability before setting. Returning true means the
        // request was sent, not that the TV applied it.
        if (connectSDKManager.getTv() != null  && connectSDKManager.getTv().hasCapability("VolumeControl.Set")) {
            // The null listener means a failure to set the volume is not reported.
            connectSDKManager.getTv().getVolumeControl().setVolume(volume, null);
            return true;
        }


        return false;
    }

    /**
     * Returns true only when there was no session to close. When closing starts it returns false;
     * the runnable runs only after the TV confirms the close, and on an error launchSession stays
     * set while the listener and polling are already stopped.
     */
    @Override
    public boolean closeSession(final Runnable runnable) {

        boolean noSessionToClose = false;
        Timber.d("TVManager", "close session");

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
                    if (runnable != null) {
                        runnable.run();
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    Timber.e("Close session error", error);
                }
            });


        } else {
            noSessionToClose = true;
        }

        return noSessionToClose;


    }

    /**
     * Remote content is passed to the current observer and dropped when there is none.
     */
    @Override
    public void setRemoteContent(JSONObject object) {
        Timber.d("setRemoteContent");
        if (observer != null) {
            observer.setRemoteContent(object);

        }

    }

}
