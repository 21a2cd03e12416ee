package com.prinorix.ui.nowplaying;

import android.content.Intent;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.AdZone;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.TVStateObserver;
import com.prinorix.tv.TVManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.ui.video.AbstractVideoSuggestionActivity;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.Utils;
import com.prinorix.video.PlaybackProgressTracker;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NowPlayingEpisodeFragment extends BaseNowPlayingFragment implements TVStateObserver, View.OnClickListener, ContentManager.AdsListener {
    /**
     * Bundle key under which newInstance(Video) stores the episode that onViewCreated starts
     * playing.
     */
    private static final String PARAM_EPISODE = "param_episode";

    /**
     * Sent with every local stream request, whatever the episode's URL points to.
     */
    private static final String MIME_TYPE = "video/mp4";


    /**
     * Episode currently shown; null means nothing is loaded, and most playback and ad paths check
     * it before acting.
     */
    private Video episode;
    /**
     * True while the user drags the progress thumb, so onPositionChanged does not move the thumb
     * out from under their finger.
     */
    private boolean isUserSeeking = false;
    /**
     * Assigned only when the stream manager reports volume capability, so onVolumeChanged must
     * null-check it.
     */
    private SeekBar mVolumeBar;

    /**
     * Seeds the progress bar in updateInfoUI and is reset to 0 when playback ends.
     */
    private long mProgress;
    /**
     * Mirrors the last known play state; when ads start it decides between pausing (toggle) and
     * stopping the stream, and it lets onToggleStream act without an episode.
     */
    private boolean mIsPlaying;
    /**
     * Parent id kept so next/previous episodes are set up with the same parent as the current one.
     */
    private String mParentId;
    /**
     * Whether the current episode carries ads; gates every call into the ContentManager ad flow.
     */
    private boolean mHasAds = false;
    /**
     * Set when local playback ends so adsAllAdsCompleted can tell post-roll completion (finish up)
     * from mid-roll completion (resume).
     */
    private boolean mVideoComplete;
    /**
     * Records that a mid-roll paused a playing stream, so onResume toggles it back on after the
     * ads activity returns.
     */
    private Boolean mAdsPausedIntent = false;

    /**
     * Handler bound to the looper of the thread that constructs the fragment; it runs the TV app
     * state poll.
     */
    Handler stateTimer = new Handler();

    /**
     * Poll loop for TV app mode; started by reopenEpisode or setUpNewEpisode and stopped only by
     * removeCallbacks.
     */
    private Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            sendTVCommand("state://retrieve");
            // Re-posts itself so the TV app's state is polled every 1000 ms until clear() or
            // onDestroyView() stops the loop.
            stateTimer.postDelayed(stateRunnable, 1000L);
        }
    };

    /**
     * Registers the episode as ContentManager's current content and packs it into arguments, so
     * the new fragment starts playing it once its view exists.
     */
    public static Fragment newInstance(Video episode) {
        ContentManager.getInstance().setCurrentContent(episode);
        Timber.d("newInstance");
        Fragment fragment = new NowPlayingEpisodeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_EPISODE, episode);

        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Creates the fragment with no arguments, so onViewCreated falls back to restoring
     * RadioHolder's current episode, if there is one.
     */
    public static NowPlayingEpisodeFragment newInstance() {
        return new NowPlayingEpisodeFragment();
    }

    public NowPlayingEpisodeFragment() {
        // Required empty public constructor
    }

    /**
     * Ensures the shared stream manager is a TVManager, disposing any other kind first; every
     * later (TVManager) cast in this class relies on this.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment must not inherit a finished-video state.
        mVideoComplete = false;

        if (RadioHolder.getStreamManager() == null) {
            RadioHolder.setStreamManager(new TVManager(getContext()));
        } else if (!(RadioHolder.getStreamManager() instanceof TVManager)) {
            RadioHolder.getStreamManager().dispose(true);
            RadioHolder.setStreamManager(new TVManager(getContext()));
        }
    }

    /**
     * Returning from a mid-roll ads activity resumes the stream paused for it, provided an episode
     * and a manager still exist.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdsPausedIntent && episode != null && RadioHolder.getStreamManager() != null)
            ((TVManager) RadioHolder.getStreamManager()).toggleStream();
        // Cleared on every resume so a later resume does not toggle playback a second time.
        mAdsPausedIntent = false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_tv_remote, container, false);
    }

    /**
     * The progress and volume bars are wired before any episode is set up, because setting one up
     * pushes state into those bars.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpProgressBar();
        setUpVolumeBar();

        setUpButton((ImageView) view.findViewById(R.id.ui_media_controller_rewind), R.drawable.rewind_button);
        setUpButton((ImageView) view.findViewById(R.id.ui_media_controller_backward), R.drawable.previous_button);
        setUpButton((ImageView) view.findViewById(R.id.ui_media_controller_forward), R.drawable.next_button);

        // Get episode from params
        if (getArguments() != null) {
            Video e = (Video) getArguments().getSerializable(PARAM_EPISODE);

            // Started from arguments there is no parent id, so next/previous lookups carry null.
            setUpNewEpisode(e, null); // Play episode

        } else if (RadioHolder.getCurrentEpisode() != null) { // Restore episode
            reopenEpisode();
        }
    }

    /**
     * Wraps the icon in a pressed-effect drawable and routes clicks to onClick; also used to swap
     * the play/pause icon. Does nothing when the view is missing or the fragment is detached.
     */
    @Override
    protected void setUpButton(ImageView imageButton, @DrawableRes int resourceId) {
        if (imageButton == null || getActivity() == null || !isAdded())
            return;

        imageButton.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(resourceId)));
        imageButton.setOnClickListener(this);
    }

    /**
     * Copies the episode name into the inherited title and redraws the toolbar; skipped while no
     * episode is set.
     */
    private void updateTitle() {
        if (episode != null) {
            Timber.d("updateTitle %s", episode.getName());
            title = episode.getName();
            updateToolBar(getView());
        }
    }

    /**
     * Seeks only when the user releases the thumb, sending the bar's value in the same units as
     * the duration given to setMax.
     */
    private void setUpProgressBar() {
        ((SeekBar) progressBar).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Blocks position updates from fighting the drag.
                isUserSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Cleared before seeking so the next position update moves the bar again.
                isUserSeeking = false;

                ((TVManager) RadioHolder.getStreamManager()).seekTo(seekBar.getProgress());
            }
        });
    }

    /**
     * Builds a two-layer bar: a full-width background in the secondary color and, on top, an
     * app-color layer clipped horizontally from the start edge. The ProgressBar sets that clip
     * from its level, so the colored part grows with progress. The background/progress ids are how
     * the ProgressBar finds each layer.
     */
    @Override
    protected Drawable generateProgressDrawable(Theme theme) {
        ShapeDrawable mPrimaryDrawable = new ShapeDrawable();
        mPrimaryDrawable.getPaint().setColor(Utils.parseColor(theme.getAppSecondaryColor()));

        ShapeDrawable mSecondaryDrawable = new ShapeDrawable();
        mSecondaryDrawable.getPaint().setColor(Utils.parseColor(theme.getAppColor()));

        Drawable progress = new ClipDrawable(mSecondaryDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        LayerDrawable backgroundDrawable = new LayerDrawable(new Drawable[]{mPrimaryDrawable, progress});
        backgroundDrawable.setId(0, android.R.id.background);
        backgroundDrawable.setId(1, android.R.id.progress);

        return backgroundDrawable;
    }

    /**
     * Uses a 0–100 scale starting at the midpoint and maps it to the 0.0–1.0 volume the manager
     * takes; for example, 75 becomes 0.75. Without volume capability the container is made
     * INVISIBLE, which keeps its layout space.
     */
    public void setUpVolumeBar() {
        if (getView() == null)
            return;

        if (((TVManager) RadioHolder.getStreamManager()).hasVolumeCapability()) {
            mVolumeBar = (SeekBar) getView().findViewById(R.id.volume_progress_bar);
            mVolumeBar.setMax(100);
            mVolumeBar.setProgress(50);

            mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags are forwarded, so onVolumeChanged can set the bar without
                    // echoing a volume command back.
                    if (fromUser)
                        ((TVManager) RadioHolder.getStreamManager()).setVolume(((float) mVolumeBar.getProgress()) / 100);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } else {
            getView().findViewById(R.id.volume_container).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Restores the episode kept in RadioHolder after the fragment is recreated, reattaching this
     * fragment as the stream observer. In TV app mode it also resends the video command and
     * restarts polling.
     */
    private void reopenEpisode() {
        Timber.d("reopenEpisode");
        episode = RadioHolder.getCurrentEpisode();

        updateTitle();

        updateInfoUI(false);

        // If playing on TV App
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            Timber.d("playing on tv");
            // Restarts the empty-state count that setRemoteContent uses to give up on an
            // unresponsive TV app.
            inactiveCount = 0;
            ((TVManager) RadioHolder.getStreamManager()).reconnectToStream(this);
            App.graph().connectSDKManager().sendTVCommand("video://" + RadioHolder.getCurrentEpisode().getId());
            stateTimer.post(stateRunnable);
        } else {
            ((TVManager) RadioHolder.getStreamManager()).reconnectToStream(this);
        }
    }

    /**
     * Makes the given episode current here and in RadioHolder, then either hands it to the TV app
     * and starts polling, or starts local playback, loading ads first when the episode has them. A
     * null episode is ignored.
     */
    public void setUpNewEpisode(Video episode, String parentId) {
        Timber.d("setEpisode: " + episode);

        if (episode != null) {
            this.episode = episode;

            updateTitle();

            mParentId = parentId;

            updateInfoUI(false);

            RadioHolder.setCurrentEpisode(episode);

            // If playing on TV App
            if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
                // A fresh episode gets a fresh allowance of empty polls before the screen closes.
                inactiveCount = 0;
                // The TV app's state answers reach this screen through the stream manager.
                ((TVManager) RadioHolder.getStreamManager()).reconnectToStream(this);
                App.graph().connectSDKManager().sendTVCommand("video://" + RadioHolder.getCurrentEpisode().getId());
                stateTimer.post(stateRunnable);
            } else {

                // The flag is a string; only a case-insensitive "true" counts, so "TRUE" enables
                // ads while "yes" or an empty value does not.
                mHasAds = (!TextUtils.isEmpty(episode.hasAds) && Boolean.parseBoolean(episode.hasAds));

                if (mHasAds && !Common.DISABLE_ADS) {
                    // Playback waits for the ad flow; the stream starts from adsDidCompletePreRoll
                    // or from onPositionChanged once the session is not yet launched.
                    ContentManager.getInstance().loadAds(this, true);
                } else {
                    startStream(episode);
                }
            }
        }
    }

    /**
     * Streams the episode URL, preferring the widescreen thumbnail for the remote display when one
     * exists.
     */
    private void startStream(Video episode) {
        String thumbnailUrl = episode.getThumbnailUrl();
        if (!TextUtils.isEmpty(episode.getWidescreenThumbnailUrl()))
            thumbnailUrl = episode.getWidescreenThumbnailUrl();

        ((TVManager) RadioHolder.getStreamManager()).startStream(episode.videoURL, MIME_TYPE, episode.getName(), episode.getDescription(), thumbnailUrl, this);
    }

    /**
     * Renders a TV app state report holding optional "ad" and "video" objects, each counted only
     * when its "state" is "active". An active ad hides the controls. An active video fills in the
     * artwork, titles, times, progress and play/pause icon. A report with neither increments
     * inactiveCount; on the 11th consecutive empty report (about 11 seconds at the 1-second poll)
     * the screen closes.
     */
    @Override
    public void setRemoteContent(JSONObject loMediaInfo) {
        Timber.d("setRemoteContent " + loMediaInfo);

        try {

            boolean empty = true;

            if (loMediaInfo.has("ad")) {
                JSONObject lAdInfo = (JSONObject) loMediaInfo.get("ad");

                // get throws when a key is absent, so the has check must come first.
                if (lAdInfo.has("state") && lAdInfo.get("state") != null) {
                    if (lAdInfo.get("state").toString().equalsIgnoreCase("active")) {
                        setControlsVisible(false);
                        tvSongArtistName.setText(R.string.ad_playing_please_wait);
                        drawArtPlaceholder();
                        empty = false;
                    }
                }
            }

            if (loMediaInfo.has("video")) {
                JSONObject lVideoInfo = (JSONObject) loMediaInfo.get("video");

                if (lVideoInfo.has("state") && lVideoInfo.get("state") != null) {
                    if (lVideoInfo.get("state").toString().equalsIgnoreCase("active")) {
                        setControlsVisible(true);

                        // A missing key here throws JSONException, which skips the rest of this
                        // report and leaves inactiveCount unchanged.
                        imageManager.displayImage(lVideoInfo.get("thumbnail_url").toString(), stationImage, 3);

                        if (stationImage.getLayoutParams() != null) {
                            int lSize = (int) getResources().getDimension(R.dimen.radio_image_size);
                            stationImage.getLayoutParams().width = lSize;
                            // 0.5625 is 9/16, which gives a 16:9 frame; a 160-pixel width yields a
                            // height of 90.
                            stationImage.getLayoutParams().height = (int) ((double)lSize * 0.5625);
                            stationImage.requestLayout();
                        }

                        tvSongName.setText(lVideoInfo.getString("name"));
                        tvSongArtistName.setText(lVideoInfo.getString("parent_name"));
                        tvSongName.setVisibility(View.VISIBLE);
                        tvSongAlbumName.setVisibility(View.GONE);

                        progressBar.setVisibility(View.VISIBLE);
                        tvProgressTime.setVisibility(View.VISIBLE);
                        tvTotalTime.setVisibility(View.VISIBLE);

                        String lDuration = lVideoInfo.get("duration").toString();
                        // Non-numeric durations reported by the TV app are replaced with a fixed
                        // 7200 so the bar still gets a maximum.
                        if (lDuration.equalsIgnoreCase("nan") || lDuration.equalsIgnoreCase("infinity") || lDuration.equalsIgnoreCase("false"))
                            lDuration = "7200";

                        String lProgress = lVideoInfo.get("progress").toString();
                        // Non-numeric progress falls back to the start of the bar.
                        if (lProgress.equalsIgnoreCase("nan") || lProgress.equalsIgnoreCase("infinity") || lProgress.equalsIgnoreCase("false"))
                            lProgress = "0";

                        progressBar.setMax(Integer.parseInt(lDuration));
                        tvProgressTime.setText(getDurationString(Integer.parseInt(lProgress)));
                        tvTotalTime.setText(getDurationString(Integer.parseInt(lDuration)));
                        progressBar.setProgress(Integer.parseInt(lProgress));

                        // The flag is compared as text, so anything other than "true" shows the
                        // play icon.
                        if (lVideoInfo.get("is_playing").toString().equalsIgnoreCase("true")) {
                            setUpButton(playBtn, R.drawable.pause_button);
                            mIsPlaying = true;
                        } else {
                            setUpButton(playBtn, R.drawable.play_button);
                            mIsPlaying = false;
                        }

                        empty = false;
                    }
                }
            }

            // A report with no active ad or video is treated as the TV app not being ready yet.
            if (empty) {
                inactiveCount++;
                tvSongArtistName.setText(R.string.loading);
                drawArtPlaceholder();

                if (inactiveCount > 10) closeNowPlaying();
            } else {
                inactiveCount = 0;
            }

        } catch (JSONException loException) {
            loException.printStackTrace();
        }
    }

    /**
     * In TV app mode only a loading placeholder is shown until the first polled report arrives;
     * locally, the episode's own data fills the screen, or a placeholder is shown when there is no
     * episode.
     */
    @Override
    public void updateInfoUI(boolean throughService) {
        Timber.d("updateInfoUI");
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            setControlsVisible(false);
            tvSongArtistName.setText(R.string.loading);
            drawArtPlaceholder();
        } else {
            if (episode != null) {
                setControlsVisible(true);
                String thumbnailUrl = episode.getThumbnailUrl();
                if (!TextUtils.isEmpty(episode.getWidescreenThumbnailUrl()))
                    thumbnailUrl = episode.getWidescreenThumbnailUrl();
                imageManager.displayImage(thumbnailUrl, stationImage, 3);

                if (stationImage.getLayoutParams() != null) {
                    int lSize = (int) getResources().getDimension(R.dimen.radio_image_size);
                    stationImage.getLayoutParams().width = lSize;
                    stationImage.getLayoutParams().height = (int) ((double)lSize * 0.5625);
                    stationImage.requestLayout();
                }

                tvSongName.setText(episode.getName());
                tvSongArtistName.setText(episode.parentName);
                tvSongName.setVisibility(View.VISIBLE);

                progressBar.setVisibility(View.VISIBLE);
                tvProgressTime.setVisibility(View.VISIBLE);
                tvTotalTime.setVisibility(View.VISIBLE);

                int duration = (int) episode.getDuration();
                // A zero duration would leave the bar without a range, so 100 is used instead.
                progressBar.setMax((int) (duration == 0 ? 100 : duration));
                tvProgressTime.setText(getDurationString(0));
                tvTotalTime.setText(getDurationString((int) episode.getDuration()));
                // The time label starts at zero while the bar takes mProgress, which is 0 unless
                // it was set elsewhere.
                progressBar.setProgress((int) mProgress);
            } else {
                setControlsVisible(false);
                tvSongArtistName.setText(R.string.loading);
                drawArtPlaceholder();
            }
        }
    }

    @Override
    protected void onToggleStream() {
        // Toggling is allowed with no episode if playback is believed to be running, so a stream
        // can still be paused.
        if (episode != null || mIsPlaying) {
            RadioHolder.getStreamManager().toggleStream();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the layout stable while the controls are hidden.
     */
    private void setControlsVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.INVISIBLE;
        CODESViewUtils.setVisibility(playBtn, visibility);
        CODESViewUtils.setVisibility(progressBar, visibility);
        CODESViewUtils.setVisibility(tvProgressTime, visibility);
        CODESViewUtils.setVisibility(tvTotalTime, visibility);
        CODESViewUtils.setVisibility(tvSongName, visibility);
        CODESViewUtils.setVisibility(tvSongAlbumName, visibility);
    }

    /**
     * Maps stream manager states to the play/pause icon and mIsPlaying. On RADIO_END it either
     * hands off to the post-roll ad flow, or, without ads, records autoplay, opens suggestions,
     * saves progress and closes.
     */
    @Override
    public void onRadioStateChanged(int radioState) {
        Timber.d("onRadioStateChanged: " + radioState);

        switch (radioState) {
            case RADIO_STARTED:
                // A start with no episode (for example after clear) leaves the icon alone.
                if (episode != null) {

                    mIsPlaying = true;
                    setUpButton(playBtn, R.drawable.pause_button);
                }
                break;
            case RADIO_STOPPED:
            case RADIO_ERROR:
            case RADIO_PAUSED:
                mIsPlaying = false;
                setUpButton(playBtn, R.drawable.play_button);
                break;
            case RADIO_END: // Video completed

                setUpButton(playBtn, R.drawable.play_button);

                mProgress = 0;
                mVideoComplete = true;

                if (mHasAds && !Common.DISABLE_ADS) {
                    // Position -1 is the ad flow's signal for end of video, the same value
                    // adsDidCompleteAdShowing sends when playback reaches the end.
                    ContentManager.getInstance().adsCheckAds(-1); // Show post roll ad
                } else {
                    // Counts this completed play using the bar maximum, which holds the episode
                    // duration.
                    App.getInstance().incrementAutoPlays((int) Math.ceil(progressBar.getMax()));
                    if (isAdded())
                        openVideoSuggestionScreen();
                    updateEpisodeState();
                    closeNowPlaying();
                }

                mIsPlaying = false;
                setUpButton(playBtn, R.drawable.play_button);
                break;
            case RADIO_RESUMED:
                mIsPlaying = true;
                setUpButton(playBtn, R.drawable.pause_button);
                break;
        }
    }

    /**
     * Moves the bar and time label unless the user is dragging. It also starts the stream if the
     * session is not yet launched, and feeds the position to the ad flow so mid-rolls can trigger.
     */
    @Override
    public void onPositionChanged(int position) {
        Timber.d("onPositionChanged " + position);

        if (!isUserSeeking) {
            progressBar.setProgress(position);
            tvProgressTime.setText(getDurationString(position));
            if (RadioHolder.getStreamManager() != null && !RadioHolder.getStreamManager().isSessionLaunched()) {
                Timber.d("Ads Start stream");
                if (episode != null)
                    startStream(episode);
            }

            if (mHasAds && !Common.DISABLE_ADS) {
                ContentManager.getInstance().adsCheckAds(position);
            }
        }
    }

    /**
     * Reflects an outside volume change on the 0–100 bar; 0.4 becomes 40.
     */
    @Override
    public void onVolumeChanged(float value) {
        if (mVolumeBar != null) {
            mVolumeBar.setProgress((int) (value * 100));
        }
    }

    /**
     * Stops polling, resets the controls to a loading state and forgets the episode both here and
     * in RadioHolder.
     */
    @Override
    public void clear() {
        Timber.d("clear");

        if (stateTimer != null && stateRunnable != null)
            stateTimer.removeCallbacks(stateRunnable);

        tvProgressTime.setText(getDurationString(0));
        progressBar.setProgress(0);
        setUpButton(playBtn, R.drawable.play_button);
        setControlsVisible(false);
        tvSongArtistName.setText(R.string.loading);
        drawArtPlaceholder();

        // Clear the current episode for a new one to be set
        RadioHolder.setCurrentEpisode(null);
        episode = null;
    }

    /**
     * Stops the poll and detaches this fragment from the shared manager, so no callback reaches
     * the destroyed views.
     */
    @Override
    public void onDestroyView() {
        stateTimer.removeCallbacks(stateRunnable);
        ((TVManager) RadioHolder.getStreamManager()).reconnectToStream(null);
        super.onDestroyView();
    }

    /**
     * Each button first tries the matching TV app command; a false result falls back to local
     * control.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ui_media_controller_forward:
                if (!sendTVCommand("state://next"))
                    loadNextEpisode();
                break;
            case R.id.radio_play_btn:
                if (!sendTVCommand("state://playpause"))
                    onToggleStream();
                break;
            case R.id.ui_media_controller_backward:
                if (!sendTVCommand("state://previous"))
                    loadPreviousEpisode();
                break;
            case R.id.ui_media_controller_rewind:
                if (!sendTVCommand("state://rewind"))
                    ((TVManager) RadioHolder.getStreamManager()).seekTo(0);
                break;
        }
    }

    /**
     * Saves progress and reports views for the current episode, then asks the API for the
     * following one at the current position; the answer arrives in onNextContentLoaded. Manual
     * navigation resets the autoplay count.
     */
    private void loadNextEpisode() {
        Timber.d("loadNextEpisode");

        if (episode != null) {
            App.getInstance().resetAutoPlays();
            updateEpisodeState();
            incrementViews();

            DialogUtils.showShortToast(getContext(), getString(R.string.toast_next_episode));
            // Load next episode
            App.graph().apiClient().getNextContent(episode, String.valueOf(progressBar.getProgress()),
                                                   "hls", "h264",
                                                   this::onNextContentLoaded);

            AnalyticsManager.logEvent("Selected Next Video");
        }
    }

    /**
     * Reports the watched position both to the API and to analytics, alongside the total length.
     */
    private void incrementViews() {
        App.graph().apiClient().incrementViews(episode, progressBar.getProgress(),
                                               "hls", "h264");
        AnalyticsManager.logVideoFinished(progressBar.getProgress(), progressBar.getMax());
    }

    /**
     * Mirrors loadNextEpisode, but requests the previous item through the same callback.
     */
    private void loadPreviousEpisode() {
        Timber.d("loadPreviousEpisode");

        if (episode != null) {
            App.getInstance().resetAutoPlays();
            updateEpisodeState();
            incrementViews();

            DialogUtils.showShortToast(getContext(), getString(R.string.toast_previous_episode));
            // Load previous episode
            App.graph().apiClient().getPreviousContent(episode, String.valueOf(progressBar.getProgress()),
                                                       "hls", "h264",
                                                       this::onNextContentLoaded);

            AnalyticsManager.logEvent("Selected Previous Video");
        }
    }

    /**
     * Starts the first returned item as the new episode. The result is ignored when the list is
     * empty or the episode was cleared while the request was running. A DataRequestException from
     * getData is only logged.
     */
    final void onNextContentLoaded(ContentResponseContainer<CODESContentObject> response) {
        try {
            List<CODESContentObject> objects = response.getData().getObjects();

            if (episode != null && !objects.isEmpty()) {
                setUpNewEpisode((Video) objects.get(0), mParentId);
                AnalyticsManager.logEvent("Playing video");
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * Passes the duration (bar maximum) and watched position as strings to the suggestion screen.
     */
    private void openVideoSuggestionScreen() {
        Timber.d("openVideoSuggestionScreen");
        AbstractVideoSuggestionActivity.startActivity(getActivity(),
                                                      episode,
                                                      "hls", "h264", Integer.toString((int) (progressBar.getMax())),
                                                      Integer.toString(progressBar.getProgress()),
                                                      null);
    }

    /**
     * Stores the bar position multiplied by 1000, so a position of 90 is saved as 90000.
     */
    private void updateEpisodeState() {
        PlaybackProgressTracker.storePlaybackProgress(episode, progressBar.getProgress() * 1000);
    }


    /**
     * Hands every activity result, including that of the ads activity started by startAds, to
     * ContentManager, which continues the ad flow.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ContentManager.getInstance().adsOnAdsResult(requestCode, resultCode, data);
    }

    /**
     * Local playback begins only after the pre-roll ads finish.
     */
    @Override
    public void adsDidCompletePreRoll() {
        Timber.d("adsDidCompletePreRoll");
        startStream(episode);
    }

    /**
     * Halts the stream before the ads activity opens: it pauses if playing and stops otherwise.
     */
    @Override
    public void adsWillShowPreRollAds(Boolean defaultAllow, List<AdZone> adZones) {
        if (mIsPlaying)
            RadioHolder.getStreamManager().toggleStream();
        else
            RadioHolder.getStreamManager().stopStream();

        startAds(adZones);
    }

    /**
     * Unlike the pre-roll case, a paused mid-roll is flagged so onResume restarts playback.
     */
    @Override
    public void adsWillShowMidRollAds(List<AdZone> adZones) {
        if (mIsPlaying) {
            mAdsPausedIntent = true;
            RadioHolder.getStreamManager().toggleStream();
        } else
            RadioHolder.getStreamManager().stopStream();

        startAds(adZones);
    }

    @Override
    public void adsWillShowPostRollAds(List<AdZone> adZones) {
        startAds(adZones);
    }

    /**
     * Launches the ads activity with this fragment as the result target, so the result returns
     * through onActivityResult.
     */
    private void startAds(List<AdZone> adsList) {
        AdsActivity.startWith(this, 101, episode, adsList);
    }

    /**
     * Opens the ad's "click_url" destination and leaves this screen.
     */
    @Override
    public void adsDidClickAd(Intent data) {
        String url = data.getStringExtra("click_url");

        RoutingManager.route(getActivity(), url);

        closeNowPlaying();
    }

    /**
     * Tells the ad flow where playback stands so it can pick the next ad slot. A position within
     * one unit of the duration counts as the end, so with a duration of 300, position 299 becomes
     * -1. Skipped when the fragment is detached.
     */
    @Override
    public void adsDidCompleteAdShowing() {
        // Continue with video playback or go to next video
        if (isAdded()) {

            int progress = progressBar.getProgress();

            if (progress >= episode.getDuration() - 1.0)
                progress = -1;

            ContentManager.getInstance().adsCheckAds(progress);
        }
    }

    /**
     * Cancelling the ads ends the session on this screen.
     */
    @Override
    public void adsDidCancelAdShowing() {
        closeNowPlaying();
    }

    /**
     * After the post-roll (mVideoComplete set), finishes the same way a video without ads does on
     * RADIO_END. Otherwise it toggles the stream to resume playback.
     */
    @Override
    public void adsAllAdsCompleted() {
        if (mVideoComplete) {
            App.getInstance().incrementAutoPlays((int) Math.ceil(progressBar.getMax()));

            if (isAdded())
                openVideoSuggestionScreen();

            updateEpisodeState();
            closeNowPlaying();
        } else {
            ((TVManager) RadioHolder.getStreamManager()).toggleStream();
        }
    }
}
