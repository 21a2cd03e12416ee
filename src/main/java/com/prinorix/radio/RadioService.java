/*
 * Runs radio playback in the background: intents carrying a start, stop or toggle action are
 * routed by handleIntent to the current IRadioPlayer. That player is a RemoteRadioPlayer when the
 * connect SDK manager reports a connection, and a local RadioPlayer otherwise. Each playback step
 * takes or releases audio focus, switches the media session on or off on Lollipop and later, and
 * rebuilds or cancels the one media notification. Player callbacks become
 * "action_radio_state_changed" broadcasts with a numeric state. A stream start also loads the
 * track thumbnail, which then feeds the lock-screen metadata.
 */
package com.prinorix.radio;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.RadioTrack;
import com.prinorix.radio.utils.MusicIntentReceiver;
import com.prinorix.tv.RemoteRadioPlayer;
import com.prinorix.ui.manager.ImageLoadingListener;

import timber.log.Timber;

/**
 * Background service that plays a radio stream. It implements
 * {@link RadioPlayer.IRadioPlayerObserver} and reports player state changes as broadcasts.
 * <p>
 */
public class RadioService extends Service implements RadioPlayer.IRadioPlayerObserver, AudioManager.OnAudioFocusChangeListener, ImageLoadingListener {
    /**
     * Fixed id, so each updateNotification call replaces the same notification and
     * removeNotification cancels it.
     */
    private static final int RADIO_NOTIFICATION_ID = 199;
    /**
     * Key under which the artwork bitmap is stored in the RemoteControlClient metadata before
     * Lollipop.
     */
    private static final int METADATA_KEY_ARTWORK = 100;

    private final IBinder mBinder = new RadioBinder();

    /**
     * Replaced on every start, so callbacks, focus changes and the binder always act on whichever
     * instance is stored here at that moment.
     */
    private IRadioPlayer radioPlayer;
    private AudioManager audioManager;
    private MediaSession mSession;
    /**
     * Assigned only on the pre-Lollipop branch of sendMetadataToScreen; it stays null on newer
     * versions.
     */
    private RemoteControlClient mRemoteControlClientCompat;
    private ComponentName mMediaButtonReceiverComponent;

    /**
     * Given to bound clients; it reads the field on each call, so clients reach the player that
     * replaced an earlier one.
     */
    public class RadioBinder extends Binder {
        IRadioPlayer getRadioPlayer() {
            return radioPlayer;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The player type is first picked here from the connection state; onRadioStart picks it
        // again for each new stream.
        if (App.graph().connectSDKManager().isConnected()) {
            radioPlayer = new RemoteRadioPlayer(RadioService.this, App.graph().connectSDKManager());
        } else {
            radioPlayer = new RadioPlayer(RadioService.this);
        }

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mMediaButtonReceiverComponent = new ComponentName(this, MusicIntentReceiver.class);
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // An intent of null carries no action, so neither the session is created nor anything
        // dispatched.
        if (intent != null) {
            // The session is created once and reused until onUnbind or onDestroy releases it and
            // sets the field back to null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSession == null) {
                initMediaSessions();
            }
            handleIntent(intent);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initMediaSessions() {
        mSession = new MediaSession(getApplicationContext(), "RadioSession");
    }

    /**
     * Builds a notification button that broadcasts the given action to
     * NotificationBroadcastReceiver; all buttons share request code 1 and differ only by action
     * string.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private Notification.Action generateAction(int icon, String title, String intentAction) {
        Intent intent = new Intent(getApplicationContext(), NotificationBroadcastReceiver.class);
        intent.setAction(intentAction);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, intent, 0);
        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();

        // Actions are matched case-insensitively; an empty or unknown action does nothing.
        if (!TextUtils.isEmpty(action)) {
            if (action.equalsIgnoreCase("com.prinorix.radio.action_radio_stop")) {
                onRadioStop();
            } else if (action.equalsIgnoreCase("com.prinorix.radio.action_radio_start")) {
                onRadioStart(intent);
            } else if (action.equalsIgnoreCase("com.prinorix.radio.action_radio_toggle")) {
                onRadioToggle();
            }
        }
    }


    /**
     * The notification is removed only on Lollipop and later, the same versions on which it is
     * posted.
     */
    private void onRadioStop() {
        Timber.d("onRadioStop");
        radioPlayer.stopStream();
        audioManager.abandonAudioFocus(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mSession != null && mSession.isActive()) {
                mSession.setActive(false);
            }
            removeNotification();
        }
    }

    private void onRadioStart(final Intent intent) {
        Timber.d("onRadioStart");
        // If connected and the current player is already remote, the new remote player is built
        // only after the old one reports disposal, so playback starts later in that callback. In
        // every other case, including a connection with a local player, the old player is disposed
        // without waiting and a new local RadioPlayer plays at once.
        if (App.graph().connectSDKManager().isConnected() && radioPlayer instanceof RemoteRadioPlayer) {
            radioPlayer.dispose(new IRadioPlayer.OnDisposeSuccessListener() {
                @Override
                public void onSuccess() {
                    radioPlayer = new RemoteRadioPlayer(RadioService.this, App.graph().connectSDKManager());
                    playStream(intent);
                }
            });
        } else {
            radioPlayer.dispose(null);
            radioPlayer = new RadioPlayer(RadioService.this);
            playStream(intent);
        }
    }

    private void playStream(Intent intent) {
        // Any focus held for an earlier stream is released before it is requested again for this
        // one.
        audioManager.abandonAudioFocus(this);

        // If focus is refused, nothing is played; onError broadcasts the error state and clears
        // the notification.
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
            // Source, album, artist and thumbnail come from intent extras; an absent extra is
            // passed as null.
            radioPlayer.playStream(intent.getStringExtra("radio_data_source"), intent.getStringExtra("radio_album"), intent.getStringExtra("radio_artist"), intent.getStringExtra("radio_thumb"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mSession != null && !mSession.isActive()) {
                    mSession.setActive(true);
                }
                updateNotification(true);
            }
        } else {
            onError();
        }
    }

    private void onRadioToggle() {
        Timber.d("onRadioToggle");

        // A busy player is paused and gives up focus; an idle one resumes only when focus is
        // granted, and a refusal leaves it idle without any broadcast.
        if (radioPlayer.isBusy()) {
            radioPlayer.pauseStream();
            audioManager.abandonAudioFocus(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mSession != null && mSession.isActive()) {
                    mSession.setActive(false);
                }
                updateNotification(false);
            }
        } else {
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
                radioPlayer.resumeStream();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mSession != null && !mSession.isActive()) {
                        mSession.setActive(true);
                    }
                    updateNotification(true);
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releasing here means the next start command creates a fresh session, since
        // onStartCommand checks for null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSession != null) {
            mSession.release();
            mSession = null;
        }
        Timber.d("onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Does nothing unless both the title and the bitmap are present. On Lollipop and later it
     * pushes metadata into the session and marks the notification as playing. On older versions it
     * registers the media button receiver and a new RemoteControlClient on every call, always in
     * the playing state.
     */
    private void sendMetadataToScreen(String songName, Bitmap bmp) {

        if (!TextUtils.isEmpty(songName) && bmp != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mSession != null) {
                    updateState(bmp);
                    updateNotification(true);
                }
            } else {

                audioManager.registerMediaButtonEventReceiver(mMediaButtonReceiverComponent);
                mRemoteControlClientCompat = new RemoteControlClient(PendingIntent.getBroadcast(this, 0, new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(mMediaButtonReceiverComponent), 0));

                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

                mRemoteControlClientCompat.editMetadata(true)
                        .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, songName)
                        .putBitmap(METADATA_KEY_ARTWORK, bmp)
                        .apply();

                audioManager.registerRemoteControlClient(mRemoteControlClientCompat);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateState(Bitmap albumArt) {

        // Title, album and artist come from the current RadioHolder track, not from the song name
        // given to sendMetadataToScreen.
        RadioTrack track = RadioHolder.getCurrentTrack();

        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder();
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, track.name);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM, track.album);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist);
        metadataBuilder.putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, track.artist);
        metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt);

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        // -1 marks that no queue item is active.
        stateBuilder.setActiveQueueItemId(-1);

        long actions = PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                | PlaybackState.ACTION_STOP;

        stateBuilder.setActions(actions);
        // The position is always reported as 0 at normal speed 1.0.
        stateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 1.0f);

        mSession.setMetadata(metadataBuilder.build());
        mSession.setPlaybackState(stateBuilder.build());

    }

    private void removeNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(RADIO_NOTIFICATION_ID);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateNotification(boolean isPlaying) {
        RadioTrack track = RadioHolder.getCurrentTrack();

        // With no current track there is nothing to show, so any notification already posted is
        // cancelled.
        if (track == null) {
            removeNotification();
        } else {
            Notification.Builder nBuilder = new Notification.Builder(RadioService.this);
            // Ongoing, so the user cannot swipe the notification away while it is shown.
            nBuilder.setOngoing(true);
            nBuilder.setShowWhen(false);
            nBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            nBuilder.setSmallIcon(android.R.drawable.ic_media_play);

            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.watermark);
            nBuilder.setLargeIcon(bmp);
            nBuilder.setContentTitle(track.name);
            nBuilder.setContentText(track.artist);
            nBuilder.setContentInfo(track.album);
            nBuilder.setColor(getResources().getColor(R.color.radio_notification_color));
            // The first button always sends the toggle action; its icon and label show what a
            // press will do, pause while playing and play while paused.
            if (isPlaying) {
                nBuilder.addAction(generateAction(android.R.drawable.ic_media_pause, "Pause", "com.prinorix.radio.action_radio_toggle"));
            } else {
                nBuilder.addAction(generateAction(android.R.drawable.ic_media_play, "Play", "com.prinorix.radio.action_radio_toggle"));
            }
            // The stop button sits at index 1 after the toggle at index 0, the two indices shown
            // in the compact view below.
            nBuilder.addAction(generateAction(R.drawable.ic_action_stop, "Stop", "com.prinorix.radio.action_radio_stop"));

            Notification.MediaStyle mediaStyle = new Notification.MediaStyle();
            // Ties the notification to the session token, so the system media controls follow this
            // session.
            mediaStyle.setMediaSession(mSession.getSessionToken());
            mediaStyle.setShowActionsInCompactView(0, 1);

            nBuilder.setStyle(mediaStyle);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(RADIO_NOTIFICATION_ID, nBuilder.build());
        }
    }

    @Override
    public void onStreamStart() {
        Timber.d("onStreamStart");
        RadioTrack state = RadioHolder.getCurrentTrack();
        if (state != null) {
            // The thumbnail loads asynchronously; onLoadingComplete later passes the bitmap on to
            // sendMetadataToScreen.
            App.graph().imageManager().loadImage(state.thumbnailUrl, this);
        }
        // Every player callback sends this same action with its own radio_state code: 101 here,
        // 102 on stop, 104 on error, 100 on end, 105 on pause and 106 on resume.
        sendBroadcast(new Intent("com.prinorix.radio.action_radio_state_changed").putExtra("radio_state", 101));
    }

    @Override
    public void onSteamStop() {
        Timber.d("onStreamStop");
        sendBroadcast(new Intent("com.prinorix.radio.action_radio_state_changed").putExtra("radio_state", 102));
    }

    @Override
    public void onError() {
        Timber.d("onError");
        sendBroadcast(new Intent("com.prinorix.radio.action_radio_state_changed").putExtra("radio_state", 104));
        removeNotification();
    }

    @Override
    public void onStreamEnd() {
        Timber.d("onStreamEnd");
        sendBroadcast(new Intent("com.prinorix.radio.action_radio_state_changed").putExtra("radio_state", 100));
    }


    @Override
    public void onDestroy() {
        Timber.d("onDestroy");
        removeNotification();
        // The player is disposed without a listener, because the service is going away and nothing
        // waits for the result.
        radioPlayer.dispose(null);
        audioManager.abandonAudioFocus(this);
        audioManager.unregisterRemoteControlClient(mRemoteControlClientCompat);
        audioManager.unregisterMediaButtonEventReceiver(mMediaButtonReceiverComponent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mSession != null) {
            mSession.release();
            mSession = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Timber.d("onAudioFocusChange");

        // Focus gain resumes the stream and re-announces the start, which reloads the thumbnail. A
        // permanent loss stops the stream and the service itself. Both transient losses pause the
        // stream and broadcast the stop state. Any other value is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                Timber.d("focus : AUDIOFOCUS_GAIN");
                radioPlayer.resumeStream();
                onStreamStart();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                Timber.d("focus : AUDIOFOCUS_LOSS");
                radioPlayer.stopStream();
                stopSelf();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                Timber.d("focus : AUDIOFOCUS_LOSS_TRANSIENT");
                onSteamStop();
                radioPlayer.pauseStream();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                Timber.d("focus : AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                radioPlayer.pauseStream();
                onSteamStop();
                break;
        }

    }

    @Override
    public void onStreamPaused() {
        Timber.d("onStreamPaused");
        sendBroadcast(new Intent("com.prinorix.radio.action_radio_state_changed").putExtra("radio_state", 105));
    }

    @Override
    public void onStreamResumed() {
        Timber.d("onStreamResumed");
        sendBroadcast(new Intent("com.prinorix.radio.action_radio_state_changed").putExtra("radio_state", 106));
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        //Stub
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, String failReason) {
        //Stub
    }

    /**
     * The loaded image reaches the lock screen only if a track is still current; otherwise it is
     * dropped.
     */
    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

        RadioTrack state = RadioHolder.getCurrentTrack();
        if (state != null) {
            sendMetadataToScreen(state.name, loadedImage);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        //Stub
    }
}
