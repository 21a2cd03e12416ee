package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.sessions.LaunchSession;

/** Stands in for the casting library's capability of playing a media URL on a device. */
public interface MediaPlayer {

    /**
     * Only three names here, while the library's list also holds image display, playlist, close
     * and metadata capabilities.
     */
    String[] Capabilities = {"MediaPlayer.Play.Video", "MediaPlayer.Play.Audio", "MediaPlayer.MediaInfo.Subscribe"};

    interface LaunchListener extends ResponseListener<MediaLaunchObject> {
    }

    class MediaLaunchObject {
        public LaunchSession launchSession;
        public MediaControl mediaControl;

        public MediaLaunchObject(LaunchSession launchSession, MediaControl mediaControl) {
            this.launchSession = launchSession;
            this.mediaControl = mediaControl;
        }
    }

    void playMedia(String url, String mimeType, String title, String description, String iconSrc,
                   boolean shouldLoop, LaunchListener listener);
}
