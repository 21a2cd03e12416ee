/*
 * Adapts the shared playback controls for remote-control navigation on TV. A KeyNavigator is built
 * over one ordered list: the play and pause buttons come first at indices 0 and 1, followed by the
 * lower row, and the callback's index checks rely on that order. Left and right on play or pause
 * move the progress bar by a tenth of its length and hold back the real seek until presses stop
 * for 1.5 seconds. On lower controls, left and right move focus along the row. Up and down switch
 * rows, and playing, pausing, showing or the video becoming ready puts focus back on play or
 * pause.
 */
package com.prinorix.video;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;

import com.prinorix.R;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.tv.util.DefaultKeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigator;
import com.prinorix.ui.utils.FocusedEffectStateListDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class TvPlaybackControlView extends PlaybackControlView {
    private final Set<View> lowerNavigableControls = new HashSet<>();
    private final Set<View> playPauseControls = new HashSet<>();
    private KeyNavigator keyNavigator;

    public TvPlaybackControlView(Context context) {
        super(context);
        this.initNavigation();
    }

    public TvPlaybackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initNavigation();
    }

    public TvPlaybackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initNavigation();
    }

    /**
     * Runs from every constructor after the superclass has set up the buttons. The two sets hold
     * the same views as the navigator for membership tests in the callback. The lower row is
     * chosen from configuration and the current episode only at this moment.
     */
    private void initNavigation() {
        List<View> views = new ArrayList<>();
        views.addAll(this.getPlayPauseControls());
        views.addAll(this.getLowerNavigableControls());
        this.keyNavigator = new KeyNavigator(views);
        this.keyNavigator.setKeyNavigationCallback(new KeyNavigationCallback());
        this.lowerNavigableControls.addAll(this.getLowerNavigableControls());
        this.playPauseControls.addAll(this.getPlayPauseControls());
    }

    @Override
    public void initFocus() {
        this.setFocusToPlayPause();
    }

    @Override
    protected Drawable wrapButtonDrawable(@DrawableRes int drawableId) {
        return new FocusedEffectStateListDrawable(
                this.getResources().getDrawable(drawableId));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_tv_playback_control;
    }

    /**
     * The order of each list is also the left-to-right focus order. Without jump, the row is
     * backward, rewind, forward, or rewind alone when the theme disables next/previous and the
     * item's video type is not "episode". With jump enabled, jumpButton is appended to whichever
     * of these applies.
     */
    private List<View> getLowerNavigableControls() {
        List<View> buttons = Arrays.asList(
                backwardButton,
                rewindButton,
                forwardButton);

        if (ConfigurationManager.getTheme().getDisableFeatureNextPrevious() && episode != null && !episode.getVideoType().equalsIgnoreCase("episode")) {
            buttons = Arrays.asList(rewindButton);
        }

        if(ConfigurationManager.getConstants().getJumpEnabled()) {
            buttons = Arrays.asList(
                    backwardButton,
                    rewindButton,
                    forwardButton,
                    jumpButton);

            if (ConfigurationManager.getTheme().getDisableFeatureNextPrevious() && episode != null && !episode.getVideoType().equalsIgnoreCase("episode")) {
                buttons = Arrays.asList(
                        rewindButton,
                        jumpButton);
            }
        }



        return buttons;
    }

    private List<View> getPlayPauseControls() {
        return Arrays.asList(
                playButton,
                pauseButton);
    }

    @Override
    protected void updateAspectButtonState() {
        aspectButton.setVisibility(View.GONE);
    }

    private void setFocusToPlayPause() {
        // Play sits at index 0 and pause at index 1, so focus goes to pause only when play is not
        // visible.
        this.keyNavigator.setFocusToView(
                this.keyNavigator.getFocusableViews().get(0).getVisibility() != View.VISIBLE ? 1 : 0);
    }

    @Override
    protected void onVideoReady() {
        super.onVideoReady();
        this.setFocusToPlayPause();
    }

    @Override
    public void pause() {
        super.pause();
        // Focus follows the action: after pausing it lands on play, and after playing it lands on
        // pause.
        this.keyNavigator.setFocusToView(this.playButton);
    }

    @Override
    public void play() {
        super.play();
        this.keyNavigator.setFocusToView(this.pauseButton);
    }

    private void seekRight() {
        Timber.i("seek right");
        // The step is 10% of the bar's max, truncated, so a max of 1000 moves 100 per press.
        int afterStep = (int) (progressBar.getMax() * 0.1);
        this.updateProgress(afterStep);
    }

    private void updateProgress(int step) {
        int currentProgress = progressBar.getProgress() + step;
        // Clamps to [0, max]. With max 1000, 950 + 100 lands on 1000 and 30 − 100 lands on 0. Only
        // the bar moves here; playback itself seeks later in checkSeekProcess.
        if (currentProgress < 0) {
            currentProgress = 0;
        } else if (currentProgress > progressBar.getMax()) {
            currentProgress = progressBar.getMax();
        }

        this.progressBar.setProgress(currentProgress);
    }

    private void seekLeft() {
        Timber.i("seek left");
        int beforeStep = (int) (progressBar.getMax() * 0.1);
        this.updateProgress(-beforeStep);
    }

    @Override
    public void show() {
        int oldVisibility = this.getVisibility();

        super.show();

        // Focus is reset only when super.show() actually changed visibility, so showing an already
        // visible view leaves focus alone.
        if (this.getVisibility() != oldVisibility) {
            this.setFocusToPlayPause();
        }
    }

    class KeyNavigationCallback extends DefaultKeyNavigationCallback {
        /**
         * Kept in one field so removeCallbacks can cancel the same Runnable that was posted
         * earlier.
         */
        private final Runnable checkSeekProcessAction = () -> this.checkSeekProcess();
        private long lastSeekTimestamp;
        private static final int SEEK_REACTION_DELAY = 1500;

        private KeyNavigationCallback() {}

        @Override
        public boolean onNavigationDown(View view) {
            if (TvPlaybackControlView.this.playPauseControls.contains(view)) {
                // Index 2, equal to the play/pause count, is the first lower control.
                TvPlaybackControlView.this.keyNavigator.setFocusToView(TvPlaybackControlView.this.playPauseControls.size());
            }

            return true;
        }

        @Override
        public boolean onNavigationUp(View view) {
            if (TvPlaybackControlView.this.lowerNavigableControls.contains(view)) {
                TvPlaybackControlView.this.setFocusToPlayPause();
            }

            return true;
        }

        @Override
        public boolean onNavigationBack(View view) {
            return false;
        }

        @Override
        public boolean onNavigationLeft(View view) {
            if (TvPlaybackControlView.this.playPauseControls.contains(view)) {
                this.scheduleSeekCheck();
                TvPlaybackControlView.this.seekLeft();
            } else {
                // Lower controls start at index 2, so moving left stops at the first of them
                // instead of entering play or pause.
                if (TvPlaybackControlView.this.keyNavigator.getFocusIndex() > TvPlaybackControlView.this.playPauseControls.size()) {
                    TvPlaybackControlView.this.keyNavigator.switchToPreviousFocusableView();
                }
            }

            return true;
        }

        private void scheduleSeekCheck() {
            // Each press stops the progress updates, stamps the time and replaces any pending
            // check. As a result, several quick presses leave a single check 1.5 s after the last
            // one.
            TvPlaybackControlView.this.stopProgressUpdates();

            this.lastSeekTimestamp = System.currentTimeMillis();
            TvPlaybackControlView.this.removeCallbacks(this.checkSeekProcessAction);
            TvPlaybackControlView.this.postDelayed(this.checkSeekProcessAction, SEEK_REACTION_DELAY);
        }

        final void checkSeekProcess() {
            // A check that runs early waits a full delay again. Otherwise the bar's accumulated
            // position becomes the real seek: three right presses of 100 from 200 give 500.
            // Regular updates then resume.
            if (System.currentTimeMillis() - this.lastSeekTimestamp < SEEK_REACTION_DELAY) {
                this.scheduleSeekCheck();
            } else {
                TvPlaybackControlView.this.removeCallbacks(this.checkSeekProcessAction);
                TvPlaybackControlView.this.jumpToSeekbarProgress(TvPlaybackControlView.this.progressBar);
                TvPlaybackControlView.this.restartProgressUpdates();
            }
        }

        @Override
        public boolean onNavigationRight(View view) {
            if (TvPlaybackControlView.this.playPauseControls.contains(view)) {
                this.scheduleSeekCheck();
                TvPlaybackControlView.this.seekRight();
            } else {
                if (TvPlaybackControlView.this.keyNavigator.getFocusIndex() != (TvPlaybackControlView.this.keyNavigator.getFocusableViews().size() - 1)) {
                    TvPlaybackControlView.this.keyNavigator.switchToNextFocusableView();
                }
            }

            return true;
        }
    }
}
