/*
 * Hosts video playback for one episode: it inflates the player layout, builds a render surface and
 * a playback control overlay, and binds a SimpleExoPlayer to them. setPlayer fills the views with
 * the episode's titles, cover and watermark, moves the listener and video surface from the old
 * player to the new one, and attaches the render view, which later hands its Surface back through
 * onSurfaceCreated. Player state callbacks in ComponentListener toggle the loading overlay, resize
 * the content frame and drive a once-per-second handler loop that reports position to a timeline
 * listener. Touches, the control overlay and the home button share visibility rules: the
 * controller cannot open while loading, and the home button follows the controller except on TV.
 */
package com.prinorix.video;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Video;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.video.gles.RenderView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;

import java.util.List;

import timber.log.Timber;

public final class PlayerView extends FrameLayout implements RenderView.SurfaceListener, VRSensor.VRDeviceListener,
    PlaybackControlView.PlaybackAspectListener, PlaybackControlView.PlaybackResetOrientationListener,
    View.OnClickListener, PlaybackControlView.VisibilityListener, PlaybackControlView.PlaybackPlayPauseListener,
    RenderView.SingleTouchListener {

    /**
     * Interval in milliseconds between position reports, and also the delay before the first
     * report after the loop is started or restarted.
     */
    private static final int TIMELINE_UPDATE_DELAY = 1000;

    private PlaybackHomeActionListener homeActionListener;


    /**
     * Drives the position-report loop with message 0. Each handled message reports the position
     * and schedules the next one, so the loop ends by itself once the listener or player is gone
     * or the player is no longer prepared. The handler uses the looper of the thread that builds
     * this view.
     */
    private final Handler timelineHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (PlayerView.this.timelineListener != null && PlayerView.this.player != null && isPlayerPrepared()) {
                // Milliseconds become whole seconds by integer division, so a position of 61500 ms
                // is reported as 61.
                PlayerView.this.timelineListener.onPlayerTimelineChanged((int) (player.getCurrentPosition() / 1000L));
                PlayerView.this.timelineHandler.sendEmptyMessageDelayed(0, TIMELINE_UPDATE_DELAY);
            }
            return true;
        }
    });

    /**
     * One listener instance moves with the player: setPlayer removes it from the previous player
     * and adds it to the new one, so a replaced player stops feeding this view.
     */
    private final ComponentListener componentListener;
    private final AspectRatioFrameLayout contentFrame;
    /**
     * Covers the video area from player attachment or a track change until the first frame is
     * rendered.
     */
    private final View shutterView;
    private final ImageView watermarkView;
    /**
     * While this overlay is visible, maybeShowController returns early and the home button no
     * longer mirrors controller visibility.
     */
    private final View loadingLayout;
    private final ImageView homeButton;
    private final TextView showTitleText;
    private final TextView episodeTitleText;
    private final View loadingDimView;
    private final View episodeInfoLayout;
    private final ImageView coverInfoImage;
    private final TextView showInfoName;
    private final TextView episodeInfoName;

    private final PlaybackControlView controller;
    private PlayerTimelineListener timelineListener;

    private RenderView renderView;

    /**
     * Current player; null until setPlayer receives one, and the touch and trackball handlers do
     * nothing while it is null.
     */
    private SimpleExoPlayer player;

    private Video episode;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int playerLayoutId = R.layout.view_player_view;

        LayoutInflater.from(context).inflate(playerLayoutId, this);

        componentListener = new ComponentListener();

        // Lets child views, such as the controller's buttons, take focus before this frame does.
        this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

        // Content frame.
        contentFrame = findViewById(R.id.player_content_layout);
        // Initial resize mode 0 holds only until initEpisodeData sets mode 3 for 360 videos or the
        // controller's own mode otherwise.
        int resizeMode = 0;
        contentFrame.setResizeMode(resizeMode);

        // Shutter view.
        shutterView = findViewById(R.id.exo_shutter);
        watermarkView = findViewById(R.id.view_watermark);

        loadingLayout = findViewById(R.id.ui_loading_layout);

        homeButton = findViewById(R.id.button_home);
        homeButton.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.exit_button_left)));
        homeButton.setOnClickListener(this);
        // The home button starts visible, though setHomeButtonVisible still hides it on TV.
        setHomeButtonVisible(true);

        showTitleText = findViewById(R.id.showTitle_text);
        episodeTitleText = findViewById(R.id.episodeTitle_text);
        loadingDimView = findViewById(R.id.view_dim);

        View loadingRing = findViewById(R.id.loading_ring);
        Animation rotation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_anim);
        loadingRing.startAnimation(rotation);

        episodeInfoLayout = findViewById(R.id.layout_episode_info);
        coverInfoImage = findViewById(R.id.image_episode_cover);
        showInfoName = findViewById(R.id.text_info_parent_name);
        episodeInfoName = findViewById(R.id.text_info_content_name);

        // Applies the primary font to both title labels and both info labels. When the theme
        // enables italic content fonts, the italic variant overwrites the regular one that was
        // just set.
        if (App.graph().fontManager().getPrimaryFont() != null) {
            showTitleText.setTypeface(App.graph().fontManager().getPrimaryFont().getTypeFace());
            episodeTitleText.setTypeface(App.graph().fontManager().getPrimaryFont().getTypeFace());

            showInfoName.setTypeface(App.graph().fontManager().getPrimaryFont().getTypeFace());
            episodeInfoName.setTypeface(App.graph().fontManager().getPrimaryFont().getTypeFace());

            if(ConfigurationManager.getTheme().getItalicContentFontsEnabled()){
                showTitleText.setTypeface(App.graph().fontManager().getPrimaryItalicFont().getTypeFace());
                episodeTitleText.setTypeface(App.graph().fontManager().getPrimaryItalicFont().getTypeFace());

                showInfoName.setTypeface(App.graph().fontManager().getPrimaryItalicFont().getTypeFace());
                episodeInfoName.setTypeface(App.graph().fontManager().getPrimaryItalicFont().getTypeFace());
            }

        }

        // Playback controls.
        ViewGroup controllerContainer = findViewById(R.id.playback_control_container);

        // The factory picks the control view. It fills its container (-1 is MATCH_PARENT), and
        // this view registers for its aspect, orientation-reset, visibility and play/pause events.
        controller = PlaybackControlViewFactory.createControlView(getContext());

        LayoutParams params = new LayoutParams(-1, -1);
        controller.setLayoutParams(params);

        controllerContainer.addView(controller);
        controller.setAspectListener(this);
        controller.setResetOrientationListener(this);
        controller.setVisibilityListener(this);
        controller.setPlayPauseListener(this);
        // The controller starts hidden until a touch or a playback state shows it.
        hideController();
    }

    public void initFocus() {
        controller.initFocus();
    }

    public void setControlsListener(PlaybackControlView.PlaybackControlsListener listener) {
        controller.setControlsListener(listener);
    }

    /**
     * Pending messages are removed first so that only one report loop runs. The loop restarts here
     * only if the player is already prepared; otherwise the next READY state starts it.
     */
    public void setPlayerTimelineListener(PlayerTimelineListener listener) {
        timelineListener = listener;
        timelineHandler.removeMessages(0);
        if (isPlayerPrepared()) {
            timelineHandler.sendEmptyMessageDelayed(0, TIMELINE_UPDATE_DELAY);
        }
    }

    /**
     * Episode data is applied before any early return, so passing the same player with a new
     * episode still refreshes the titles and resize mode. A null episode returns before the player
     * is swapped, leaving the old player attached. The previous player loses its listener and its
     * video surface before the new player gets them.
     */
    public void setPlayer(SimpleExoPlayer player, Video episode, boolean isLocalStoredVideo) {
        this.episode = episode;
        initEpisodeData();
        if (this.player == player) {
            return;
        }

        if (episode == null) {
            return;
        }

        if (this.player != null) {
            this.player.removeListener(componentListener);
            this.player.setVideoSurface(null);
        }

        this.player = player;
        // The controller reads is360Video here, which needs a non-null episode; the check above
        // ensures it.
        controller.setPlayer(player, episode,episode.is360Video(),isLocalStoredVideo);
        if (shutterView != null) {
            shutterView.setVisibility(VISIBLE);
        }

        if (player != null) {
            // attachSurfaceView either creates the render view, whose surface arrives later
            // through onSurfaceCreated, or hands an existing surface to the new player at once.
            attachSurfaceView();
            player.addListener(componentListener);
            updateForCurrentTrackSelections();
        } else {
            hideController();
        }

        // Runs only with a non-null episode, which updateWatermarkView depends on.
        updateWatermarkView();
    }

    /**
     * The controller owns the prepared state; the timeline loop and setPlayerTimelineListener both
     * gate on it.
     */
    public boolean isPlayerPrepared() {
        return controller.isPlayerPrepared();
    }

    public void pause() {
        controller.pause();
    }

    public void play() {
        controller.play();
    }

    /**
     * An empty name makes both the title and its info label INVISIBLE, so they keep their layout
     * space. 360 videos get fixed resize mode 3, and other videos take the controller's current
     * mode. A thumbnail URL that is empty or a single space is skipped, and the cover image then
     * keeps whatever it showed before.
     */
    private void initEpisodeData() {
        if (episode != null) {
            if (TextUtils.isEmpty(episode.getParentName())) {
                showTitleText.setVisibility(INVISIBLE);
                showInfoName.setVisibility(INVISIBLE);
            } else {
                showTitleText.setText(episode.getParentName());
                showTitleText.setVisibility(VISIBLE);
                showInfoName.setText(episode.getParentName());
                showInfoName.setVisibility(VISIBLE);
            }

            if (TextUtils.isEmpty(episode.getName())) {
                episodeTitleText.setVisibility(INVISIBLE);
                episodeInfoName.setVisibility(INVISIBLE);
            } else {
                episodeTitleText.setVisibility(VISIBLE);
                episodeTitleText.setText(episode.getName());
                episodeInfoName.setVisibility(VISIBLE);
                episodeInfoName.setText(episode.getName());
            }

            if (episode.is360Video()) {
                contentFrame.setResizeMode(3);
            } else {
                contentFrame.setResizeMode(controller.getResizeMode());
            }

            if (!TextUtils.isEmpty(episode.getThumbnailUrl()) && !" ".equals(episode.getThumbnailUrl())) {
                String thumbnailUrl = episode.getThumbnailUrl();
                App.graph().imageManager().displayImage(thumbnailUrl, coverInfoImage);
            }
        }
    }

    /**
     * The render view is built once, from the episode current at that moment, and inserted at
     * index 0 of the content frame so it draws beneath the frame's other children. Later calls
     * reuse it and pass its surface to the player only if that surface already exists; otherwise
     * onSurfaceCreated does so once the surface is ready.
     */
    private void attachSurfaceView() {
        if (renderView == null) {
            Timber.v("Surface isn't exists; creating new one");
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            renderView = RenderView.Builder.build(getContext(), episode);
            renderView.getView().setLayoutParams(params);
            renderView.setSurfaceListener(this);
            renderView.setSingleTouchListener(this);

            contentFrame.addView(renderView.getView(), 0);
        } else {
            if (player != null && renderView.getSurface() != null) {
                Timber.v("Surface is already exists; attaching previous one");
                player.setVideoSurface(renderView.getSurface());
            }
        }
    }

    public void rewind() {
        controller.rewind();
    }

    public boolean dispatchMediaKeyEvent(KeyEvent event) {
        return controller.dispatchMediaKeyEvent(event);
    }

    public void showController() {
        maybeShowController(true);
    }

    public void hideController() {
        controller.hide();
    }

    public boolean isControllerVisible() {
        return controller.isVisible();
    }

    public void setControllerVisibilityListener(PlaybackControlView.VisibilityListener listener) {
        controller.setVisibilityListener(listener);
    }

    public void setSeekDispatcher(PlaybackControlView.SeekDispatcher seekDispatcher) {
        controller.setSeekDispatcher(seekDispatcher);
    }

    public void setHomeActionListener(PlaybackHomeActionListener listener) {
        this.homeActionListener = listener;
    }

    /**
     * Only ACTION_DOWN toggles the controller, and only when a player is set. Returning true for
     * it lets this view receive the rest of the gesture, whose events then return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (player == null || ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }

        if (controller.isVisible()) {
            controller.hide();
        } else {
            maybeShowController(true);
        }

        return true;
    }

    /**
     * Same toggle as onTouchEvent, for taps reported by the render view. It runs even without a
     * player, but maybeShowController then returns early, so only hiding can happen.
     */
    @Override
    public void onSingleTouch() {
        if (controller.isVisible()) {
            controller.hide();
        } else {
            maybeShowController(true);
        }
    }

    /**
     * Any trackball motion shows the controller but never hides it.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (player == null) {
            return false;
        }
        maybeShowController(true);
        return true;
    }


    /**
     * Does nothing without a player or while the loading overlay is up. When the player is idle,
     * ended or paused, the controller is pinned with timeout 0; during playback it gets a 5000 ms
     * auto-hide. Every call in this class passes true, so the controller is shown whenever the
     * first check passes, and the timeout is recomputed on each call.
     */
    private void maybeShowController(boolean isForced) {
        if (player == null || loadingLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        int playbackState = player.getPlaybackState();
        boolean showIndefinitely = playbackState == ExoPlayer.STATE_IDLE || playbackState
            == ExoPlayer.STATE_ENDED
            || !player.getPlayWhenReady();
        // A controller already pinned by timeout 0 is shown again so it picks up the new timeout;
        // for example, after resuming from pause it switches to the 5000 ms auto-hide.
        boolean wasShowingIndefinitely = controller.isVisible() && controller.getShowTimeoutMs() <= 0;
        controller.setShowTimeoutMs(!showIndefinitely ? 5000 : 0);
        if (isForced || showIndefinitely || wasShowingIndefinitely) {
            controller.show();
        }
    }

    /**
     * Puts the shutter back over the video on player attach and on each track change;
     * onRenderedFirstFrame removes it.
     */
    private void updateForCurrentTrackSelections() {
        if (player != null) {
            if (shutterView != null) {
                shutterView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * The watermark shows only when the theme flag is present and false; a null flag hides it. 360
     * episodes get the 360 logo and all others the plain logo.
     */
    private void updateWatermarkView() {
        if (ConfigurationManager.getTheme().getDisableWatherMark() != null && !ConfigurationManager.getTheme().getDisableWatherMark()) {
            watermarkView.setVisibility(VISIBLE);

            if (episode.is360Video()) {
                watermarkView.setImageResource(R.drawable.logo360);
            } else {
                watermarkView.setImageResource(R.drawable.logo);
            }

        } else {
            watermarkView.setVisibility(GONE);
        }
    }

    /**
     * Forces the home button visible (except on TV) during loading and hides the controller, which
     * maybeShowController will not reopen until loading ends.
     */
    private void showLoadingLayout() {
        loadingLayout.setVisibility(VISIBLE);
        setHomeButtonVisible(true);
        loadingDimView.setVisibility(VISIBLE);
        if (controller.isVisible()) {
            controller.hide();
        }
    }

    /**
     * The home button stays only if the controller is showing, which restores the rule that it
     * mirrors controller visibility.
     */
    private void hideLoadingLayout() {
        loadingLayout.setVisibility(GONE);
        loadingDimView.setVisibility(GONE);
        if (!controller.isVisible()) {
            setHomeButtonVisible(false);
        }
    }

    // SurfaceListener

    @Override
    public void onSurfaceCreated(Surface surface, final boolean canChangeAspectRatio) {
        Timber.v("onSurfaceCreated aspect: %b", canChangeAspectRatio);
        // The player can be null here if setPlayer has since received null; a later setPlayer
        // reuses this surface through attachSurfaceView.
        if (player != null) {
            player.setVideoSurface(surface);
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height, boolean canChangeAspectRatio) {
        Timber.v("onSurfaceChanged %dx%d aspect: %b", width, height, canChangeAspectRatio);
    }

    @Override
    public void onSurfaceDestroyed() {
        Timber.v("onSurfaceDestroyed");
        // Stops the position loop; it restarts on the next READY state, or on
        // setPlayerTimelineListener while the player is prepared.
        timelineHandler.removeMessages(0);
    }

    /**
     * Public way to stop the position loop, with the same restart conditions as after
     * onSurfaceDestroyed.
     */
    public void removeMessages() {
        if (this.timelineHandler != null) {
            this.timelineHandler.removeMessages(0);
        }
    }

    // VRSensor.VRDeviceListener
    @Override
    public void onResetOrientation() {
        if (renderView != null) {
            renderView.onResetOrientation();
        }
    }

    /**
     * Orientation and camera callbacks are forwarded to the render view and ignored until it
     * exists.
     */
    @Override
    public void onOrientationUpdated(float azimuth, float roll, float pitch) {
        if (renderView != null) {
            renderView.onOrientationUpdated(azimuth, roll, pitch);
        }
    }

    @Override
    public void shiftCameraPosition(float shiftByX, float shiftByY, float shiftByZ) {
        if (renderView != null) {
            renderView.shiftCameraPosition(shiftByX, shiftByY, shiftByZ);
        }
    }

    @Override
    public void onActionAspect(int resizeMode) {
        // The aspect choice from the controls applies at once; initEpisodeData sets the mode again
        // on the next episode.
        contentFrame.setResizeMode(resizeMode);
    }

    @Override
    public void onActionResetOrientation() {
        if (renderView != null) {
            renderView.onResetOrientation();
        }
    }

    @Override
    public void onClick(View v) {
        // The press is logged to analytics even when no home listener is set.
        if (v == homeButton) {
            AnalyticsManager.logEvent("video home pressed");
            if (homeActionListener != null) {
                homeActionListener.onActionHome();
            }
        }
    }

    @Override
    public void onVisibilityChange(int visibility) {
        // The home button mirrors controller visibility only after loading has finished; during
        // loading, showLoadingLayout keeps it shown.
        if (loadingLayout.getVisibility() == GONE) {
            setHomeButtonVisible(visibility == VISIBLE);
        }
    }

    private void setHomeButtonVisible(boolean visible) {
        // On TV the button is always GONE, whatever is requested.
        homeButton.setVisibility((visible && !Common.isTV()) ? VISIBLE : GONE);
    }

    @Override
    public void onActionPause() {
        // The episode info panel with cover and names is shown while paused and hidden again by
        // onActionPlay.
        episodeInfoLayout.setVisibility(VISIBLE);
    }

    @Override
    public void onActionPlay() {
        episodeInfoLayout.setVisibility(GONE);
    }

    /**
     * Receives events from whichever player setPlayer attached last.
     */
    private final class ComponentListener implements Player.Listener {

        // TextOutput

        @Override
        public void onCues(List<Cue> cues) {
        }

        // VideoListener

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            // Display aspect is width times the pixel ratio over height, with 1 when height is 0.
            // For example, 1920x1080 at ratio 1.0 gives about 1.778, and 720x576 at ratio 1.4222
            // also gives about 1.778.
            float aspectRatio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
            contentFrame.setAspectRatio(aspectRatio);
        }

        @Override
        public void onRenderedFirstFrame() {
            if (shutterView != null) {
                // INVISIBLE rather than GONE, so the shutter keeps its place for the next time it
                // is shown.
                shutterView.setVisibility(INVISIBLE);
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray tracks, TrackSelectionArray selections) {
            updateForCurrentTrackSelections();
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Timber.d("OnLoading changed %b", isLoading);
        }

        /**
         * READY restarts the report loop from a clean queue and removes the loading overlay. ENDED
         * shows the controller (pinned, since the state is ended) and stops the loop. Any other
         * state, such as idle or buffering, shows the loading overlay, which also hides the
         * controller.
         */
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Timber.d("On player state changed %d", playbackState);
            if (playbackState == ExoPlayer.STATE_READY) {
                timelineHandler.removeMessages(0);
                timelineHandler.sendEmptyMessageDelayed(0, TIMELINE_UPDATE_DELAY);
                hideLoadingLayout();
            } else if (playbackState == ExoPlayer.STATE_ENDED) {
                maybeShowController(true);
                timelineHandler.removeMessages(0);
            } else {
                showLoadingLayout();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Records the failing episode's video URL on the application object; no view changes
            // here.
            if (PlayerView.this.episode != null) {
                App.getInstance().setPlayerErrorUrl(PlayerView.this.episode.getVideoURL());
            }
        }

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

    }

    /**
     * Called when the home button is pressed.
     */
    public interface PlaybackHomeActionListener {
        void onActionHome();
    }

    /**
     * Receives the playback position in whole seconds about once per TIMELINE_UPDATE_DELAY while
     * the player is prepared.
     */
    public interface PlayerTimelineListener {

        void onPlayerTimelineChanged(int second);

    }

}
