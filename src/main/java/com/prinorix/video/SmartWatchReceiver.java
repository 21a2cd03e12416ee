/*
 * Relays playback control between this app and an external watch extension over broadcast intents.
 * register stores an ActionListener and subscribes to nine inbound actions, and onReceive maps
 * each action to one listener callback. sendUpdateState works in the other direction, broadcasting
 * title, cover, play state, position and duration under a separate action that this receiver does
 * not subscribe to, so it never receives its own updates.
 */
package com.prinorix.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

public class SmartWatchReceiver extends BroadcastReceiver {

    /**
     * One callback per inbound watch command. Because register passes no handler, they run on the
     * main thread. The state and prepared actions both lead to onUpdateWatchVideoState.
     */
    public interface ActionListener {
        void onWatchActionPause();
        void onWatchActionPlay();
        void onWatchActionExit();
        void onWatchActionForward();
        void onWatchActionBackward();
        void onWatchActionRewind();
        void onWatchActionJump();
        void onUpdateWatchVideoState();
    }

    /**
     * Extra keys of the outbound state broadcast; the receiving side must read the same names.
     */
    private static final String KEY_VIDEO_TITLE = "Title";
    private static final String KEY_VIDEO_COVER = "Cover";
    private static final String KEY_VIDEO_IS_PLAYING = "isPlaying";
    private static final String KEY_VIDEO_IS_ENABLED = "isEnabled";
    private static final String KEY_VIDEO_POSITION = "Position";
    private static final String KEY_VIDEO_DURATION = "Duration";


    /**
     * Inbound actions; the sender must use these exact strings for onReceive to match them.
     */
    private static final String ACTION_PREPARED = "com.tg.smartextensions.player.toon.googles.smart.watch.video.prepared";
    private static final String ACTION_STATE = "com.tg.smartextensions.player.toon.googles.smart.watch.video.state";
    private static final String ACTION_PLAY = "com.tg.smartextensions.player.toon.googles.smart.watch.video.play";
    private static final String ACTION_STOP = "com.tg.smartextensions.player.toon.googles.smart.watch.video.stop";
    private static final String ACTION_EXIT = "com.tg.smartextensions.player.toon.googles.smart.watch.video.exit";
    private static final String ACTION_FORWARD = "com.tg.smartextensions.player.toon.googles.smart.watch.video.forward";
    private static final String ACTION_BACKWARD = "com.tg.smartextensions.player.toon.googles.smart.watch.video.backward";
    private static final String ACTION_REWIND = "com.tg.smartextensions.player.toon.googles.smart.watch.video.rewind";
    private static final String ACTION_JUMP = "com.tg.smartextensions.player.toon.googles.smart.watch.video.jump";

    /**
     * Outbound action for state updates; intentFilter leaves it out.
     */
    private static final String ACTION_SEND = "com.tg.smartextensions.player.toon.googles.video.state";

    private ActionListener listener;

    public SmartWatchReceiver() {

    }

    /**
     * The listener is stored before registering because onReceive calls it directly as soon as a
     * broadcast arrives.
     */
    public void register(Context context, ActionListener listener) {
        this.listener = listener;
        context.registerReceiver(this, intentFilter());
    }

    public void unregister(Context context) {
        // Android throws IllegalArgumentException for a receiver that is not registered;
        // swallowing it makes repeated or early calls harmless. The listener reference is kept.
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
            // Not registered.
        }
    }

    public void sendUpdateState(Context context,
                                boolean isVideoInPlaybackState,
                                boolean isVideoPlaying,
                                String videoTitle,
                                Bitmap videoCover,
                                long videoDuration,
                                long videoCurrentPosition) {
        // An implicit broadcast, so any receiver registered for this action gets it. The cover
        // Bitmap travels as a Parcelable extra and may be null.
        Intent intent = new Intent(ACTION_SEND);
        intent.putExtra(KEY_VIDEO_TITLE, videoTitle);
        intent.putExtra(KEY_VIDEO_COVER, videoCover);
        intent.putExtra(KEY_VIDEO_IS_PLAYING, isVideoPlaying);
        // isEnabled carries whether a video is in playback state, separately from whether it is
        // playing.
        intent.putExtra(KEY_VIDEO_IS_ENABLED, isVideoInPlaybackState);
        intent.putExtra(KEY_VIDEO_POSITION, videoCurrentPosition);
        intent.putExtra(KEY_VIDEO_DURATION, videoDuration);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions outside these cases are ignored.
        switch (intent.getAction()) {
            case ACTION_PLAY:
                listener.onWatchActionPlay();
                break;
            // The stop action pauses; exiting has its own action.
            case ACTION_STOP:
                listener.onWatchActionPause();
                break;
            case ACTION_EXIT:
                listener.onWatchActionExit();
                break;
            case ACTION_FORWARD:
                listener.onWatchActionForward();
                break;
            case ACTION_BACKWARD:
                listener.onWatchActionBackward();
                break;
            case ACTION_REWIND:
                listener.onWatchActionRewind();
                break;
            case ACTION_JUMP:
                listener.onWatchActionJump();
                break;
            case ACTION_STATE:
            case ACTION_PREPARED:
                listener.onUpdateWatchVideoState();
                break;
        }
    }

    /**
     * Lists the same nine actions that onReceive handles.
     */
    private IntentFilter intentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STATE);
        intentFilter.addAction(ACTION_PLAY);
        intentFilter.addAction(ACTION_STOP);
        intentFilter.addAction(ACTION_EXIT);
        intentFilter.addAction(ACTION_FORWARD);
        intentFilter.addAction(ACTION_BACKWARD);
        intentFilter.addAction(ACTION_REWIND);
        intentFilter.addAction(ACTION_JUMP);
        intentFilter.addAction(ACTION_PREPARED);
        return intentFilter;
    }
}
