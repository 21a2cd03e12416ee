package com.connectsdk.service;

import com.connectsdk.Utility;
import com.connectsdk.core.Util;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the casting library's cast service: a media receiver on this machine that plays
 * the URL it is sent with the platform's MediaPlayer and answers on the main thread.
 */
public class CastService extends DeviceService implements MediaPlayer, MediaControl, VolumeControl {

    public static final String ID = "Cast";

    private final ServiceSubscription<PlayStateListener> playState = new ServiceSubscription<>();
    private android.media.MediaPlayer player;
    private String applicationID;
    private float volume = 1f;

    public CastService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    /**
     * This is an instance setter that only labels the log line in playMedia here, unlike the
     * library, where the receiver's application ID is set once for the whole class.
     */
    public void setApplicationID(String applicationID) {
        this.applicationID = applicationID;
    }

    @Override
    protected void updateCapabilities() {
        List<String> capabilities = new ArrayList<>(Arrays.asList(MediaPlayer.Capabilities));
        capabilities.addAll(Arrays.asList("MediaControl.Position", "MediaControl.Seek", "MediaControl.Rewind", "VolumeControl.Get", "VolumeControl.Set"));
        setCapabilities(capabilities);
    }

    @Override
    public void disconnect() {
        release();
        super.disconnect();
    }

    @Override
    public void playMedia(String url, String mimeType, String title, String description, String iconSrc,
                          boolean shouldLoop, final LaunchListener listener) {
        release();
        Utility.d("receiver " + applicationID + " loads " + mimeType + " " + url + " (" + title + ")");
        final android.media.MediaPlayer mp = new android.media.MediaPlayer();
        player = mp;
        mp.setLooping(shouldLoop);
        mp.setVolume(volume, volume);
        final LaunchSession session = new LaunchSession(() -> {
            if (player == mp) {
                release();
            }
        });
        final boolean[] prepared = {false};
        mp.setOnPreparedListener(p -> {
            prepared[0] = true;
            Util.postSuccess(listener, new MediaLaunchObject(session, this));
        });
        mp.setOnCompletionListener(p -> notifyPlayState(PlayStateStatus.Finished));
        mp.setOnErrorListener((p, what, extra) -> {
            ServiceCommandError error = new ServiceCommandError("media error " + what + "/" + extra);
            if (prepared[0]) {
                for (PlayStateListener l : playState.getListeners()) {
                    Util.postError(l, error);
                }
            } else {
                Util.postError(listener, error);
            }
            return true;
        });
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
        } catch (Exception e) {
            release();
            Util.postError(listener, new ServiceCommandError(e.toString()));
        }
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        control(listener, () -> {
            player.start();
            notifyPlayState(PlayStateStatus.Playing);
        });
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        control(listener, () -> {
            player.pause();
            notifyPlayState(PlayStateStatus.Paused);
        });
    }

    @Override
    public void stop(ResponseListener<Object> listener) {
        control(listener, () -> player.stop());
    }

    /** Goes back 10 seconds. */
    @Override
    public void rewind(ResponseListener<Object> listener) {
        control(listener, () -> player.seekTo(Math.max(0, player.getCurrentPosition() - 10000)));
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        control(listener, () -> player.seekTo((int) position));
    }

    @Override
    public void getPosition(PositionListener listener) {
        if (player != null) {
            Util.postSuccess(listener, (long) player.getCurrentPosition());
        } else {
            Util.postError(listener, new ServiceCommandError("no media loaded"));
        }
    }

    @Override
    public void getDuration(DurationListener listener) {
        if (player != null) {
            Util.postSuccess(listener, (long) player.getDuration());
        } else {
            Util.postError(listener, new ServiceCommandError("no media loaded"));
        }
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        playState.addListener(listener);
        return playState;
    }

    @Override
    public void getVolume(VolumeListener listener) {
        Util.postSuccess(listener, volume);
    }

    @Override
    public void setVolume(float volume, ResponseListener<Object> listener) {
        this.volume = volume;
        if (player != null) {
            player.setVolume(volume, volume);
        }
        Util.postSuccess(listener, null);
    }

    private void control(ResponseListener<Object> listener, Runnable action) {
        try {
            if (player == null) {
                throw new IllegalStateException("no media loaded");
            }
            action.run();
            Util.postSuccess(listener, null);
        } catch (IllegalStateException e) {
            Util.postError(listener, new ServiceCommandError(e.getMessage()));
        }
    }

    private void notifyPlayState(PlayStateStatus status) {
        for (PlayStateListener l : playState.getListeners()) {
            Util.postSuccess(l, status);
        }
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
