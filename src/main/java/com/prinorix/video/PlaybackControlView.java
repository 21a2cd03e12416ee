/*
 * setPlayer registers one PlayerListener on the player. That listener, clicks and media keys all
 * end in updateAll, which redraws play/pause, the navigation buttons and the progress. Progress
 * refresh is a self-posting loop: updateProgress cancels its pending run, redraws, and posts
 * itself again a second later while the view is visible and the player is neither idle nor ended.
 * Seeks from rewind and the bar go through the replaceable seekDispatcher and then redraw at once.
 * While the user drags the bar, progressUpdatesStopped keeps the loop from moving the thumb and
 * position text; the drag's end seeks and resumes the loop.
 */
package com.prinorix.video;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;

import java.util.Formatter;
import java.util.Locale;

import timber.log.Timber;

/**
 * Playback controls over the video: play/pause, the seek bar with position and duration, previous,
 * next, jump, rewind to the start, the aspect toggle and the 360 orientation reset. The bar runs
 * from 0 to 1000 over the duration. Shown, it hides itself after the show timeout (0 keeps it).
 */
public class PlaybackControlView extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Told VISIBLE or GONE only when show or hide actually changes the visibility.
     */
    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    /**
     * Receives the new mode after each aspect toggle, either RESIZE_MODE_FIT or RESIZE_MODE_ZOOM.
     */
    public interface PlaybackAspectListener {
        void onActionAspect(int resizeMode);
    }

    /**
     * Called for each click of the orientation button, which updateNavigationButtons shows only
     * for 360 videos.
     */
    public interface PlaybackResetOrientationListener {
        void onActionResetOrientation();
    }

    /**
     * Notified from play and pause after the player's play-when-ready flag is set, whether the
     * trigger was a button, a media key or a direct call.
     */
    public interface PlaybackPlayPauseListener {
        void onActionPlay();

        void onActionPause();
    }

    /**
     * onActionVideoReady comes on the first ready after setPlayer or an error,
     * onActionVideoComplete on entering ENDED, play and pause alongside PlaybackPlayPauseListener,
     * next and previous from their buttons or media keys, jump from its button, and onActionError
     * from player errors.
     */
    public interface PlaybackControlsListener {
        void onActionVideoReady();

        void onActionVideoComplete();

        void onActionPlay();

        void onActionPause();

        void onActionNextVideo();

        void onActionPreviousVideo();

        void onActionJump();

        void onActionError();
    }

    /**
     * Performs the seeks of the controls. Returns whether the seek was dispatched.
     */
    public interface SeekDispatcher {
        /**
         * seekTo ignores the returned flag and refreshes the progress either way.
         */
        boolean dispatchSeek(ExoPlayer player, int windowIndex, long positionMs);
    }

    /**
     * Bar positions run 0..PROGRESS_BAR_MAX, so one step is a thousandth of the duration whatever
     * its length.
     */
    private static final int PROGRESS_BAR_MAX = 1000;
    private static final int PROGRESS_UPDATE_MS = 1000;

    protected final ImageView playButton;
    protected final ImageView pauseButton;
    protected final ImageView backwardButton;
    protected final ImageView forwardButton;
    protected final ImageView rewindButton;
    protected final ImageView jumpButton;
    protected final ImageView aspectButton;
    protected final SeekBar progressBar;
    /**
     * Set by setPlayer; updateNavigationButtons reads its video type, and a null episode leaves
     * next and previous shown unless the video is stored locally.
     */
    protected Video episode;

    private final ImageView orientationButton;
    private final TextView positionText;
    private final TextView durationText;
    /**
     * Reused by every Util.getStringForTime call here instead of allocating a formatter per
     * update.
     */
    private final StringBuilder formatBuilder = new StringBuilder();
    private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
    /**
     * Held as fields so removeCallbacks cancels the exact Runnable instances postDelayed queued; a
     * fresh method reference each time would not match.
     */
    private final Runnable updateProgressAction = this::updateProgress;
    private final Runnable hideAction = this::hide;
    /**
     * One instance, so setPlayer can remove it from the previous player.
     */
    private final Player.Listener playerListener = new PlayerListener();

    private SimpleExoPlayer player;
    private boolean is360Video;
    private boolean isLocalStoredVideo;
    /**
     * False from setPlayer and after a player error until the next STATE_READY, which runs
     * onVideoReady.
     */
    private boolean isPrepared;
    /**
     * True while the user drags the bar; updateProgress then leaves the thumb and position text
     * alone.
     */
    private boolean progressUpdatesStopped;
    /**
     * Survives setPlayer, so a new video starts in the last chosen mode; only the aspect button
     * changes it.
     */
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
    /**
     * Milliseconds before show hides the controls; zero or less keeps them up until hide is
     * called.
     */
    private int showTimeoutMs = 5000;
    /**
     * The default seeks the given player directly and reports success; setSeekDispatcher can
     * replace it.
     */
    private SeekDispatcher seekDispatcher = (player, windowIndex, positionMs) -> {
        player.seekTo(windowIndex, positionMs);
        return true;
    };

    private VisibilityListener visibilityListener;
    private PlaybackAspectListener aspectListener;
    private PlaybackResetOrientationListener resetOrientationListener;
    private PlaybackPlayPauseListener playPauseListener;
    private PlaybackControlsListener controlsListener;

    public PlaybackControlView(Context context) {
        this(context, null);
    }

    public PlaybackControlView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // getLayoutId and wrapButtonDrawable run from this constructor, so subclass overrides
        // execute before the subclass's own fields are initialized. Any layout returned must
        // contain every id looked up below.
        LayoutInflater.from(context).inflate(getLayoutId(), this);

        playButton = setUpButton(R.id.ui_media_controller_play, R.drawable.play_button);
        pauseButton = setUpButton(R.id.ui_media_controller_pause, R.drawable.pause_button);
        backwardButton = setUpButton(R.id.ui_media_controller_backward, R.drawable.previous_button);
        forwardButton = setUpButton(R.id.ui_media_controller_forward, R.drawable.next_button);
        rewindButton = setUpButton(R.id.ui_media_controller_rewind, R.drawable.rewind_button);
        jumpButton = setUpButton(R.id.ui_media_controller_jump, R.drawable.jump_button);
        aspectButton = setUpButton(R.id.ui_media_controller_aspect, R.drawable.aspect_button);
        orientationButton = setUpButton(R.id.ui_media_controller_orientation, R.drawable.orientation_button);

        positionText = findViewById(R.id.ui_media_controller_time_current);
        durationText = findViewById(R.id.ui_media_controller_time_total);
        progressBar = findViewById(R.id.ui_media_controller_progress);
        // progressBarValue and positionValue assume this same scale.
        progressBar.setMax(PROGRESS_BAR_MAX);
        progressBar.setOnSeekBarChangeListener(this);
    }

    private ImageView setUpButton(int viewId, @DrawableRes int drawableId) {
        ImageView button = findViewById(viewId);
        button.setImageDrawable(wrapButtonDrawable(drawableId));
        // Every button clicks into onClick, which tells them apart by identity.
        button.setOnClickListener(this);
        return button;
    }

    protected Drawable wrapButtonDrawable(@DrawableRes int drawableId) {
        return new PressedEffectStateListDrawable(getResources().getDrawable(drawableId));
    }

    protected int getLayoutId() {
        return R.layout.view_playback_control;
    }

    /**
     * Touch screens need no initial focus; the TV controls put it on play/pause.
     */
    public void initFocus() {
    }

    /**
     * Attaches the player for an episode. A 360 video keeps its own resize mode and offers the
     * orientation reset; a stored video has no next, previous or jump.
     */
    public void setPlayer(SimpleExoPlayer player, Video episode, boolean is360Video, boolean isLocalStoredVideo) {
        // Detaches from the old player first so its events stop redrawing these controls.
        if (this.player != null) {
            this.player.removeListener(playerListener);
        }
        this.player = player;
        this.episode = episode;
        this.is360Video = is360Video;
        this.isLocalStoredVideo = isLocalStoredVideo;
        // Reset so the new player's first STATE_READY runs onVideoReady again.
        isPrepared = false;
        if (player != null) {
            player.addListener(playerListener);
        }
        // A null player is allowed: the play button shows and updateProgress does nothing.
        updateAspectButtonState();
        updateAll();
    }

    public boolean isPlayerPrepared() {
        return player != null && isPrepared;
    }

    public int getResizeMode() {
        return resizeMode;
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    public void setAspectListener(PlaybackAspectListener listener) {
        aspectListener = listener;
    }

    public void setResetOrientationListener(PlaybackResetOrientationListener listener) {
        resetOrientationListener = listener;
    }

    public void setPlayPauseListener(PlaybackPlayPauseListener listener) {
        playPauseListener = listener;
    }

    public void setControlsListener(PlaybackControlsListener listener) {
        controlsListener = listener;
    }

    public void setSeekDispatcher(SeekDispatcher seekDispatcher) {
        this.seekDispatcher = seekDispatcher;
    }

    public int getShowTimeoutMs() {
        return showTimeoutMs;
    }

    public void setShowTimeoutMs(int showTimeoutMs) {
        this.showTimeoutMs = showTimeoutMs;
    }

    public boolean isVisible() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Shows the controls and restarts the hide timeout, even when they are already shown.
     */
    public void show() {
        // Only a hidden-to-visible change notifies the listener and redraws; updateProgress skips
        // work while hidden, so its loop has to be restarted here.
        if (!isVisible()) {
            setVisibility(VISIBLE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(VISIBLE);
            }
            updateAll();
        }
        // The hide timer restarts on every call, so each click or key press, which all end in
        // show, pushes the hide back by showTimeoutMs.
        removeCallbacks(hideAction);
        if (showTimeoutMs > 0) {
            postDelayed(hideAction, showTimeoutMs);
        }
    }

    public void hide() {
        if (isVisible()) {
            setVisibility(GONE);
            if (visibilityListener != null) {
                visibilityListener.onVisibilityChange(GONE);
            }
            // Stops both pending runs so nothing redraws or re-hides a hidden view; show restarts
            // the loop.
            removeCallbacks(updateProgressAction);
            removeCallbacks(hideAction);
        }
    }

    public void play() {
        // With no player, the button is still redrawn and the listeners still notified.
        if (player != null) {
            player.setPlayWhenReady(true);
        }
        // Redrawn right away; PlayerListener.onPlayWhenReadyChanged redraws again once the player
        // reports the change.
        updatePlayPauseButton();
        if (playPauseListener != null) {
            playPauseListener.onActionPlay();
        }
        if (controlsListener != null) {
            controlsListener.onActionPlay();
        }
    }

    public void pause() {
        if (player != null) {
            player.setPlayWhenReady(false);
        }
        updatePlayPauseButton();
        if (playPauseListener != null) {
            playPauseListener.onActionPause();
        }
        if (controlsListener != null) {
            controlsListener.onActionPause();
        }
    }

    /**
     * Starts the video again from its beginning.
     */
    public void rewind() {
        // Seeks within the current window, through seekDispatcher like every seek here.
        seekTo(0);
    }

    /**
     * Handles the media keys on key down; the key up of a handled key is consumed too.
     */
    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        // Without a player no key is handled, so the caller gets false and can pass the event on.
        if (player == null) {
            return false;
        }
        // Both the down and the up of a handled key return true and call show, but only the down
        // acts.
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // Toggles by play-when-ready, not by actual playback, so a buffering video counts
                // as playing and gets paused.
                if (down && player.getPlayWhenReady()) {
                    pause();
                } else if (down) {
                    play();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (down) play();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (down) pause();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                if (down) rewind();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // Next and previous act only when their buttons are shown, so the rules of
                // updateNavigationButtons hold for keys too.
                if (down && forwardButton.getVisibility() == VISIBLE) onClick(forwardButton);
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                if (down && backwardButton.getVisibility() == VISIBLE) onClick(backwardButton);
                break;
            default:
                // Unhandled keys leave the controls as they are.
                return false;
        }
        show();
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view == playButton) {
            play();
        } else if (view == pauseButton) {
            pause();
        } else if (view == rewindButton) {
            rewind();
        } else if (view == aspectButton) {
            // Only two modes: FIT becomes ZOOM, and anything else, ZOOM included, becomes FIT.
            resizeMode = resizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT
                    ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT;
            updateAspectButtonState();
            if (aspectListener != null) {
                aspectListener.onActionAspect(resizeMode);
            }
        } else if (view == orientationButton) {
            if (resetOrientationListener != null) {
                resetOrientationListener.onActionResetOrientation();
            }
        } else if (controlsListener != null) {
            if (view == forwardButton) {
                controlsListener.onActionNextVideo();
            } else if (view == backwardButton) {
                controlsListener.onActionPreviousVideo();
            } else if (view == jumpButton) {
                controlsListener.onActionJump();
            }
        }
        // Every click, handled or not, shows the controls and restarts the hide timer.
        show();
    }

    /**
     * The aspect toggle is offered for flat videos only; it shows as selected while zoomed.
     */
    protected void updateAspectButtonState() {
        aspectButton.setVisibility(is360Video ? GONE : VISIBLE);
        aspectButton.setSelected(resizeMode != AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    /**
     * Runs once each time the attached player first becomes ready.
     */
    protected void onVideoReady() {
        // Set before the listener call so isPlayerPrepared already returns true inside
        // onActionVideoReady.
        isPrepared = true;
        if (controlsListener != null) {
            controlsListener.onActionVideoReady();
        }
        updateAll();
    }

    /**
     * Seeks to the position the bar shows, for example 250 of 1000 on a 60 s video gives 15 s.
     */
    protected void jumpToSeekbarProgress(SeekBar seekBar) {
        seekTo(positionValue(seekBar.getProgress()));
    }

    /**
     * Keeps progress updates from moving the bar while the user moves it.
     */
    protected void stopProgressUpdates() {
        // Also cancels the pending loop run; player events can still call updateProgress, which
        // then refreshes only the duration and buffered part.
        progressUpdatesStopped = true;
        removeCallbacks(updateProgressAction);
    }

    protected void restartProgressUpdates() {
        progressUpdatesStopped = false;
        // Runs at once to redraw the position and restart the loop.
        updateProgress();
    }

    private void seekTo(long positionMs) {
        if (player != null) {
            Timber.d("seek to %d ms", positionMs);
            // Always the current window index, so these seeks never move to another window.
            seekDispatcher.dispatchSeek(player, player.getCurrentWindowIndex(), positionMs);
            // Refreshes the bar straight after dispatching, without waiting for a position
            // discontinuity.
            updateProgress();
        }
    }

    private void updateAll() {
        updatePlayPauseButton();
        updateNavigationButtons();
        updateProgress();
    }

    private void updatePlayPauseButton() {
        boolean playing = player != null && player.getPlayWhenReady();
        playButton.setVisibility(playing ? GONE : VISIBLE);
        pauseButton.setVisibility(playing ? VISIBLE : GONE);
    }

    /**
     * Same rules as the TV navigation: next and previous only for episodes when the theme disables
     * them for other videos, jump only when the constants enable it.
     */
    private void updateNavigationButtons() {
        // Example: a non-local video, a theme that disables next/previous and a type of "movie"
        // hide both; type "Episode" in any letter case keeps them, as does a null episode.
        boolean noNextPrevious = isLocalStoredVideo || (ConfigurationManager.getTheme().getDisableFeatureNextPrevious()
                && episode != null && !"episode".equalsIgnoreCase(episode.getVideoType()));
        backwardButton.setVisibility(noNextPrevious ? GONE : VISIBLE);
        forwardButton.setVisibility(noNextPrevious ? GONE : VISIBLE);
        // Jump needs a non-local video and the constant, independent of the theme rule above.
        jumpButton.setVisibility(!isLocalStoredVideo && ConfigurationManager.getConstants().getJumpEnabled() ? VISIBLE : GONE);
        // Shown for 360 videos only, the reverse of the aspect button.
        orientationButton.setVisibility(is360Video ? VISIBLE : GONE);
    }

    /**
     * Refreshes the times and the bar every second while shown and playing.
     */
    private void updateProgress() {
        // Cancelled first so at most one run is ever queued, however many events call this.
        removeCallbacks(updateProgressAction);
        // Returning here ends the loop; show or a player event starts it again.
        if (!isVisible() || player == null) {
            return;
        }
        // Duration is refreshed even during a drag, so one that becomes known mid-drag still
        // shows.
        durationText.setText(Util.getStringForTime(formatBuilder, formatter, getDuration()));
        if (!progressUpdatesStopped) {
            positionText.setText(Util.getStringForTime(formatBuilder, formatter, player.getCurrentPosition()));
            progressBar.setProgress(progressBarValue(player.getCurrentPosition()));
        }
        progressBar.setSecondaryProgress(progressBarValue(player.getBufferedPosition()));
        int state = player.getPlaybackState();
        // Keeps looping while buffering or ready, paused included; idle and ended stop it until a
        // player event or show restarts it.
        if (state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
            postDelayed(updateProgressAction, PROGRESS_UPDATE_MS);
        }
    }

    private long getDuration() {
        long duration = player == null ? C.TIME_UNSET : player.getDuration();
        // An unknown duration counts as 0, which the text shows as zero and the bar math treats as
        // no progress.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    private int progressBarValue(long positionMs) {
        long duration = getDuration();
        // Example: 15000 ms of 60000 ms gives 15000*1000/60000 = 250; the long product avoids int
        // overflow on long videos, and a zero duration returns 0 instead of dividing by it.
        return duration == 0 ? 0 : (int) (positionMs * PROGRESS_BAR_MAX / duration);
    }

    private long positionValue(int progress) {
        // Inverse of progressBarValue: 250 of a 60000 ms duration gives 15000 ms; with no known
        // duration any progress maps to 0.
        return getDuration() * progress / PROGRESS_BAR_MAX;
    }

    // SeekBar.OnSeekBarChangeListener

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        stopProgressUpdates();
        // Cancels the hide so the controls stay up for the whole drag.
        removeCallbacks(hideAction);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only during a drag does the text follow the thumb; other changes, such as the loop's own
        // setProgress, leave the text to updateProgress.
        if (progressUpdatesStopped) {
            positionText.setText(Util.getStringForTime(formatBuilder, formatter, positionValue(progress)));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The seek happens while updates are still stopped, then restartProgressUpdates redraws
        // from the player's position, and show restarts the hide timer cancelled at drag start.
        jumpToSeekbarProgress(seekBar);
        restartProgressUpdates();
        show();
    }

    private final class PlayerListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int state) {
            // Only the first READY after setPlayer or an error counts; READY again after buffering
            // or a seek does not call onVideoReady.
            if (state == Player.STATE_READY && !isPrepared) {
                onVideoReady();
            } else if (state == Player.STATE_ENDED && controlsListener != null) {
                controlsListener.onActionVideoComplete();
            }
            // Runs for every state, so the progress loop restarts when the player leaves IDLE or
            // ENDED.
            updateAll();
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // Covers play-when-ready changes not made through play or pause.
            updateAll();
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Seeks and window changes move the position, so the bar is redrawn at once.
            updateProgress();
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            // Cleared so a recovery to READY counts as a new ready and calls onVideoReady again.
            isPrepared = false;
            if (controlsListener != null) {
                controlsListener.onActionError();
            }
        }
    }
}
