/*
 * Plays one Video episode with ExoPlayer and connects it to ads, a smart-watch receiver, a 360
 * camera sensor and server calls for the next, previous or jumped-to episode. The player is
 * created only once ads have loaded, or when the episode has no ads, or when ads are disabled;
 * otherwise adsDidCompletePreRoll creates it later. The player is built in onStart or onResume and
 * released in onStop or onPause, depending on the SDK level. releasePlayer saves the window,
 * position and autoplay flag so initializePlayer can seek back to them. Playback time from the
 * player view is passed to ContentManager.adsCheckAds, which answers through the ads callbacks at
 * the end of the class, and -1 is passed once the video has finished.
 */
package com.prinorix.video;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.AdZone;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.video.AbstractVideoSuggestionActivity;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.Utils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.drm.UnsupportedDrmException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import java8.util.Optional;

import timber.log.Timber;

/**
 * An activity that plays media using {@link SimpleExoPlayer}.
 */
public class PlaybackActivity extends Activity implements LoadMiniCoverTask.LoadCoverCallback,
        SmartWatchReceiver.ActionListener, ExoPlayer.EventListener, View.OnClickListener,
        PlaybackControlView.PlaybackControlsListener, PlayerView.PlaybackHomeActionListener,
ContentManager.AdsListener, PlayerView.PlayerTimelineListener {

    /**
     * Intent extra keys written by startActivity and read back in onCreate, onNewIntent and
     * initializePlayer.
     */
    private static final String KEY_EPISODE = "param_episode";
    /**
     * Static, so every instance in the process shares it; it goes to the player builder and to
     * each data source factory built with useBandwidthMeter true.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * Installed as the process-wide default cookie handler in onCreate; ACCEPT_ORIGINAL_SERVER
     * keeps only cookies whose domain matches the server that sent them.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    private static final String KEY_PARENT_ID = "parent_id";

    /**
     * These three extras are written only when a DRM scheme UUID is given, and initializePlayer
     * builds a DRM session manager only when the UUID extra is present.
     */
    private static final String KEY_DRM_SCHEME_UUID_EXTRA = "drm_scheme_uuid";
    private static final String KEY_DRM_LICENSE_URL = "drm_license_url";
    /**
     * Holds a flat array of alternating header names and values, which initializePlayer pairs up
     * into a map.
     */
    private static final String KEY_DRM_KEY_REQUEST_PROPERTIES = "drm_key_request_properties";

    /**
     * Built in onCreate with the bandwidth meter and used for media and chunk loading; DASH and
     * SmoothStreaming manifests use a separate factory built without the meter.
     */
    private DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private DefaultTrackSelector trackSelector;
    /**
     * Stays null when no DRM extras are present, and is handed to whichever media source factory
     * buildMediaSource picks.
     */
    private DrmSessionManager drmSessionManager;

    /**
     * Set by onTimelineChanged, and true when the last timeline window is not dynamic.
     * initializePlayer uses it to choose between the position saved at release and the stored
     * progress, and to decide whether prepare resets state.
     */
    private boolean isTimelineStatic;
    /**
     * Milliseconds saved by releasePlayer, or C.TIME_UNSET when the window could not be seeked, in
     * which case the next player seeks to the default position.
     */
    private long playerPosition;
    /**
     * lastDuration is in milliseconds and lastAccessed in seconds; both are taken at completion so
     * the suggestion screen shown after post-roll ads can report them even after the player is
     * gone.
     */
    private long lastDuration;
    private long lastAccessed;
    /**
     * Overwritten by buildMediaSource with a label for the stream type, then sent with view
     * counts, suggestion and next-content requests.
     */
    private String deliveryFormat = "hls";
    /**
     * Recomputed on every initializePlayer call from the episode's 4K support flag.
     */
    private String videoEncoding = "h264";

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        // With the cookie policy set once here, each activity instance only has to install this
        // shared manager.
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    public static void startActivity(@NonNull Context context, @NonNull Video episode) {
        startActivity(context, episode, null);
    }

    /**
     * Without a DRM UUID the delegate below ignores the licence URL and properties, so these
     * overloads never attach DRM extras.
     */
    public static void startActivity(@NonNull Context context, @NonNull Video episode, @Nullable String parentId) {
        startActivity(context, episode, parentId, null, null, null);
    }

    public static void startActivity(@NonNull Context context, @NonNull Video episode,
                                     @Nullable String parentId, @Nullable UUID drmLicence,
                                     @Nullable String drmLicenceUrl, @Nullable String[] drmKeyRequestProperties) {

        // The current content is set in ContentManager before the activity is launched.
        ContentManager.getInstance().setCurrentContent(episode);

        Intent intent = new Intent(context, PlaybackActivity.class)
                .putExtra(KEY_EPISODE, episode);
        // The licence URL and key request properties are attached only alongside a UUID; passed
        // without one, they are dropped.
        if (drmLicence != null) {
            intent.putExtra(KEY_DRM_SCHEME_UUID_EXTRA, drmLicence.toString());
            intent.putExtra(KEY_DRM_LICENSE_URL, drmLicenceUrl);
            intent.putExtra(KEY_DRM_KEY_REQUEST_PROPERTIES, drmKeyRequestProperties);
        }
        intent.putExtra(KEY_PARENT_ID, parentId);
        Utils.startActivity(context, intent);

        AnalyticsManager.logEvent("Playing video");
    }

    private TextView debugTextView;
    private Button retryButton;

    private PlayerView playerView;
    private String parentId;
    private Video episode;

    /**
     * Set to true before another episode is requested, so the onBackPressed that follows skips the
     * view-count broadcast for the episode being left.
     */
    private Boolean changingContent = false;
    /**
     * Set when a mid-roll pause succeeds, and cleared by onResume when it resumes playback on
     * returning from the ads screen.
     */
    private Boolean videoPausedForAds = false;

    private VideoDebugTextHelper debugViewHelper;
    /**
     * Guards next, previous and jump so only one content request runs at a time;
     * onNextContentLoaded clears it.
     */
    private boolean isNewEpisodeIsLoading;
    private Bitmap miniVideoCover;
    private SmartWatchReceiver smartWatchReceiver;
    /**
     * Copied from the player at release, so a recreated player keeps the user's paused or playing
     * choice.
     */
    private boolean shouldAutoPlay;
    /**
     * True after a new player is built or after a player error; while it is true initializePlayer
     * prepares a fresh media source and the retry button is shown.
     */
    private boolean playerNeedsSource;
    private Handler mainHandler;
    private Timeline.Window window;
    private EventLogger eventLogger;
    private int playerWindow;
    /**
     * Counts automatic retries in onActionError; releasePlayer sets it back to zero.
     */
    private int playbackRetries = 0;
    /**
     * Marks that playback reached the end, so adsAllAdsCompleted knows that the post-roll ads are
     * finishing and opens the suggestion screen.
     */
    private boolean videoCompleted;

    private final VRSensor vrSensor = new VRSensor();
    private boolean hasAds = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        videoCompleted = false;

        // The episode and parent id are read before super.onCreate; a missing episode extra leaves
        // episode null.
        parentId = getIntent().getStringExtra(KEY_PARENT_ID);
        shouldAutoPlay = true;
        mediaDataSourceFactory = buildDataSourceFactory(true);
        mainHandler = new Handler();
        window = new Timeline.Window();
        // The shared manager is installed only when some other handler is the default, so repeat
        // launches do not reset it.
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        if (getIntent().hasExtra(KEY_EPISODE)) {
            this.episode = (Video) getIntent().getSerializableExtra(KEY_EPISODE);
        }
        else {
            this.episode = null;
        }

        this.smartWatchReceiver = new SmartWatchReceiver();

        if (episode != null) {
            // The sensor is enabled only for 360 videos; onStart and onStop start and stop it.
            this.vrSensor.setEnabled(episode.is360Video());
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playback);
        View rootView = findViewById(R.id.root);
        rootView.setOnClickListener(this);

        debugTextView = findViewById(R.id.debug_text_view);
        debugTextView.setVisibility(View.GONE);
        debugTextView.setOnClickListener(this);

        retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(this);

        playerView = findViewById(R.id.player_view);
        // Focus goes to the player view so key events reach it and its controller.
        playerView.requestFocus();

        playerView.setControlsListener(this);
        playerView.setHomeActionListener(this);

        if (episode != null) {
            // True only when the string parses as "true", ignoring case; any other text, such as
            // "yes", gives false.
            hasAds = !TextUtils.isEmpty(episode.hasAds) && Boolean.parseBoolean(episode.hasAds);
        }
        else {
            hasAds = false;
        }

        // Starts loading ads; onStart and onResume skip player creation until the ads are loaded,
        // so a pre-roll can run first.
        if (hasAds && !Common.DISABLE_ADS) {
            ContentManager.getInstance().loadAds(this, true);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Releasing saves the old episode's window and position; clearing isTimelineStatic makes
        // the next initializePlayer seek to the new episode's stored progress instead of that
        // saved position.
        releasePlayer();
        isTimelineStatic = false;
        setIntent(intent);
        // The recreated player plays the new intent's episode, as onCreate reads it.
        parentId = intent.getStringExtra(KEY_PARENT_ID);
        episode = intent.hasExtra(KEY_EPISODE) ? (Video) intent.getSerializableExtra(KEY_EPISODE) : null;
        if (episode != null) {
            vrSensor.setEnabled(episode.is360Video());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsManager.onStartSession(this);
        // Smart-watch actions arrive through the ActionListener methods below until onStop
        // unregisters the receiver.
        smartWatchReceiver.register(this, this);

        vrSensor.start(this, playerView);
        // Above API 23 the player lives from onStart to onStop, so it still exists while the
        // activity is visible but paused, for example in multi-window mode.
        if (Util.SDK_INT > 23 && (ContentManager.getInstance().getAdsIsLoaded() || !hasAds || Common.DISABLE_ADS)) {
            initializePlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also rebuilds on newer SDKs when the player is null, for example after onNewIntent
        // released it, since onResume follows onNewIntent.
        if ((Util.SDK_INT <= 23 || player == null) && (ContentManager.getInstance().getAdsIsLoaded() || !hasAds || Common.DISABLE_ADS)) {
            initializePlayer();
        }
        playerView.initFocus();

        // Resume playback that was paused for mid-roll ads
        if(videoPausedForAds){
            videoPausedForAds = false;

            try {
                playerView.play();
            }
            catch (Exception ex) {
                Timber.d("VIDEO", "Can't Resume Video After Ads");
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The release pairs with creation in onResume on API 23 and below.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnalyticsManager.onEndSession(this);
        smartWatchReceiver.unregister(this);

        vrSensor.stop();
        // The release pairs with creation in onStart above API 23.
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass call comes first; the player is still alive here because release happens
        // in onPause or onStop, so progress, watch state and view counts can still be read from
        // it.
        super.onBackPressed();

        if (player != null) {
            Timber.i("SMART_WATCH: onBackPressed");

            updateSmartWatchState();
            updateGlobalEpisodeState();
            // When another episode is being loaded, changingContent is true and the view-count
            // request is skipped, although the finished-video analytics are still logged.
            updateGlobalEpisodeViews(!changingContent);
        }

        // Removing the ads listener stops further ads callbacks from reaching this closing
        // activity.
        ContentManager.getInstance().setAdsListener(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        // Only the first result is checked; the request comes from
        // Util.maybeRequestReadExternalStoragePermission in initializePlayer, and a grant retries
        // that method.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            initializePlayer();
        } else {
            showToast("Storage access denied");
            finish();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In a 360 video, DPAD keys are used by the camera before anything else sees them.
        if (handle360Key(event)) {
            return true;
        }
        // See whether the player view wants to handle media or DPAD keys events.
        playerView.showController();
        // The activity's own dispatch runs first, and the player view handles media keys only when
        // that returns false.
        return super.dispatchKeyEvent(event) || playerView.dispatchMediaKeyEvent(event);
    }

    private boolean handle360Key(KeyEvent event) {

        // DPAD keys move the camera only for 360 videos while the controller is hidden
        if (!episode.is360Video() || playerView.isControllerVisible()) {
            return false;
        }

        // Each DPAD key consumes both its down and up events but moves the camera only on
        // ACTION_DOWN, so one press moves 10 units: left and right change the first axis by -10
        // and +10, and up and down change the third axis by +10 and -10.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerView.shiftCameraPosition(-10.0f,0f,0f);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerView.shiftCameraPosition(10.0f,0f,0f);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerView.shiftCameraPosition(0f,0f,10.0f);
                }
                return true;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playerView.shiftCameraPosition(0f,0f,-10.0f);
                }
                return true;
        }

        // Any other key is left for normal dispatch.
        return false;
    }

    // OnClickListener methods

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.retry_button) {
            // After an error, playerNeedsSource is true, so this call prepares a fresh media
            // source on the existing player.
            initializePlayer();
        } else if (view.getId() == R.id.debug_text_view) {
            // A tap on the debug text copies the episode URL to the clipboard, and does nothing
            // when there is no URL.
            if (episode == null || TextUtils.isEmpty(episode.getVideoURL())) {
                return;
            }

            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Video Path", episode.getVideoURL());
            clipboard.setPrimaryClip(clip);
            
            showToast("Video path copied to clipboard");
        }
    }

    // Internal methods

    private void initializePlayer() {
        // Builds a player only when none exists, restoring the position, then prepares a media
        // source whenever playerNeedsSource is set; it is safe to call again for retries, after a
        // permission grant or after pre-roll ads.
        Intent intent = getIntent();

        Timber.i("VIDEO_ADS: initialize player %b",player == null);

        if (player == null) {
            // The UUID extra is stored as a string by startActivity, so it is parsed back here.
            UUID drmSchemeUuid = intent.hasExtra(KEY_DRM_SCHEME_UUID_EXTRA)
                    ? UUID.fromString(intent.getStringExtra(KEY_DRM_SCHEME_UUID_EXTRA)) : null;

            drmSessionManager = null;
            if (drmSchemeUuid != null) {
                Timber.d("DRM: video url: %s", episode.getVideoURL());
                Timber.d("DRM: licence uuid: %s", drmSchemeUuid.toString());
                String drmLicenseUrl = intent.getStringExtra(KEY_DRM_LICENSE_URL);
                Timber.d("DRM: licence url: %s", drmLicenseUrl);
                String[] keyRequestPropertiesArray = intent.getStringArrayExtra(KEY_DRM_KEY_REQUEST_PROPERTIES);
                Timber.d("DRM: licence request properties is null: %b", keyRequestPropertiesArray == null);
                Map<String, String> keyRequestProperties;
                // Entries are taken in pairs, and a trailing odd entry is dropped: ["a","1","b"]
                // gives {a=1}. The bound length - 1 keeps i + 1 in range, and arrays shorter than
                // 2 give null.
                if (keyRequestPropertiesArray != null && keyRequestPropertiesArray.length >= 2) {
                    keyRequestProperties = new HashMap<>();
                    for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                        keyRequestProperties.put(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
                    }
                } else {
                    keyRequestProperties = null;
                }
                try {
                    drmSessionManager = buildDrmSessionManager(drmSchemeUuid, drmLicenseUrl,
                            keyRequestProperties);
                } catch (UnsupportedDrmException e) {
                    Timber.e(e, "DRM Unsupported for file: %s", episode.getVideoURL());
                    // On an unsupported scheme the method returns with no player built and no
                    // source prepared.
                    return;
                }
            }

            ExoTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            // Adaptive selection lets video quality change with the bandwidth estimate.
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

            // Extension renderers are off by default. The DRM session manager goes to the media
            // sources.
            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector)
                    .setLoadControl(new DefaultLoadControl()).setBandwidthMeter(BANDWIDTH_METER).build();

            // Registers the EventListener callbacks below, which track the timeline, tracks, state
            // and errors.
            player.addListener(this);

            eventLogger = new EventLogger(trackSelector);
            // The event logger only observes analytics events; playback works the same without it.
            player.addAnalyticsListener(eventLogger);

            playerView.setPlayerTimelineListener(this);
            // The player view is told whether the URL is local, as decided by isStoredVideo.
            playerView.setPlayer(player, episode, isStoredVideo());

            // A static timeline restores the position saved by releasePlayer: after a stop at 42 s
            // into a seekable VOD, the new player seeks to 42000 ms. A dynamic or not-yet-known
            // timeline uses the progress that updateGlobalEpisodeState stored.
            if (isTimelineStatic) {
                if (playerPosition == C.TIME_UNSET) {
                    Timber.d("Seek player to default position");
                    player.seekToDefaultPosition(playerWindow);
                } else {
                    Timber.d("Seek player to last position");
                    player.seekTo(playerWindow, playerPosition);
                }
            } else {
                player.seekTo(playerWindow, PlaybackProgressTracker.getPlaybackProgress(episode));
                AnalyticsManager.logEvent("Resumed Video");
            }
            // Autoplay comes from the flag saved at release, which is true on first creation.
            player.setPlayWhenReady(shouldAutoPlay);
            // A new helper is made for each player, since releasePlayer stops and drops the old
            // one.
            debugViewHelper = new VideoDebugTextHelper(player, debugTextView, episode.getVideoURL());
            debugViewHelper.start();
            // A new player has no source yet, so the block below must prepare one.
            playerNeedsSource = true;
        }
        // With a null URL no source is prepared and playerNeedsSource stays true.
        if (playerNeedsSource && episode.getVideoURL() != null) {
            Uri videoUri = Uri.parse(episode.getVideoURL());
            // When permission is requested the method returns; onRequestPermissionsResult calls it
            // again, and because the player exists and playerNeedsSource is still true, only the
            // prepare step runs then.
            if (Util.maybeRequestReadExternalStoragePermission(this, videoUri)) {
                return;
            }

            MediaSource mediaSource = buildMediaSource(videoUri, episode.getVideoContainerOverride());
            // The two flags are resetPosition and resetState. The position is never reset, so the
            // seek done just after creating the player (saved position or stored progress)
            // survives prepare.
            player.prepare(mediaSource, false, !isTimelineStatic);

            // Cleared only after a successful prepare; onPlayerError sets it again.
            playerNeedsSource = false;
            updateButtonVisibilities();
        }

        
        // The thumbnail and encoding steps run on every call, including calls that built nothing.
        String thumbnailUrl = episode.getThumbnailUrl();

        // "h265" is reported for 4K-capable episodes and "h264" for all others.
        if (episode.isSupport4K()) {
            videoEncoding = "h265";
        }
        else {
            videoEncoding = "h264";
        }

        if (thumbnailUrl != null) {
            // The task calls back onEpisodeMiniCoverLoaded, which pushes the cover to the smart
            // watch.
            new LoadMiniCoverTask(thumbnailUrl, this).execute();
        }
    }

    private DrmSessionManager buildDrmSessionManager(UUID uuid,
            String licenseUrl, Map<String, String> keyRequestProperties) throws UnsupportedDrmException {
        // Licence requests go through an HTTP factory without the bandwidth meter, so they do not
        // count toward playback bandwidth estimates.
        HttpMediaDrmCallback drmCallback = new HttpMediaDrmCallback(licenseUrl,
                buildHttpDataSourceFactory(false));
        if (keyRequestProperties != null) {
            // Each map entry is sent as a request property on every licence request.
            for (Map.Entry<String, String> property : keyRequestProperties.entrySet()) {
                drmCallback.setKeyRequestProperty(property.getKey(), property.getValue());
            }
        }
        // FrameworkMediaDrm.newInstance throws UnsupportedDrmException when the device lacks the
        // scheme, and initializePlayer catches it.
        return new DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(uuid,
                new ExoMediaDrm.AppManagedProvider(FrameworkMediaDrm.newInstance(uuid))).build(drmCallback);
    }

    private HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        // Passing null instead of the meter keeps these requests out of the bandwidth estimate.
        return App.getInstance().buildHttpDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // The type comes from the container override, prefixed with a dot, when one is given, and
        // otherwise from the URL's last path segment: override "mpd" becomes ".mpd" and gives
        // TYPE_DASH, while ".../master.m3u8" gives TYPE_HLS.
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri.getLastPathSegment())
                : Util.inferContentType("." + overrideExtension);
        MediaSource mediaSource;
        switch (type) {
            case C.TYPE_DASH:
                // Manifests are loaded through a factory without the meter, and chunks through
                // mediaDataSourceFactory.
                deliveryFormat = "mpd";
                mediaSource = new DashMediaSource.Factory(
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)
                ).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
                break;
            case C.TYPE_SS:
                deliveryFormat = "sl";
                mediaSource = new SsMediaSource.Factory(
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory),
                        buildDataSourceFactory(false)
                ).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
                break;
            case C.TYPE_HLS:
                deliveryFormat = "hls";
                mediaSource = new HlsMediaSource.Factory(
                        mediaDataSourceFactory
                ).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                // Anything not recognised as DASH, SmoothStreaming or HLS is played as a
                // progressive file, with the container found by the default extractors.
                deliveryFormat = "mp4";
                mediaSource = new ProgressiveMediaSource.Factory(
                        mediaDataSourceFactory,
                        new DefaultExtractorsFactory()
                ).setDrmSessionManager(drmSessionManager).createMediaSource(uri);
                break;
            default: {
                // Any other value from inferContentType ends here and the exception reaches
                // initializePlayer's caller.
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }

        return mediaSource;
    }

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // The shared meter is attached only when asked for; onCreate asks for it for the main
        // media factory.
        return App.getInstance().buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    private void releasePlayer() {

        // Reset on every release, so each newly built player gets the full set of automatic
        // retries.
        playbackRetries = 0;

        if (player != null) {
            // debugViewHelper is set whenever player is, since initializePlayer creates both
            // together.
            debugViewHelper.stop();
            debugViewHelper = null;
            shouldAutoPlay = player.getPlayWhenReady();
            playerWindow = player.getCurrentWindowIndex();
            playerPosition = C.TIME_UNSET;
            Timeline timeline = player.getCurrentTimeline();
            // The position is kept only for a non-empty timeline whose current window is seekable;
            // otherwise TIME_UNSET makes the next player seek to the default position.
            if (!timeline.isEmpty() && timeline.getWindow(playerWindow, window).isSeekable) {
                playerPosition = player.getCurrentPosition();
            }
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }

        if (playerView != null) {
            // Called even with no player, so messages pending in the view are dropped on every
            // release.
            playerView.removeMessages();
        }
    }

    // ExoPlayer.EventListener implementation

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        // Only the last window is checked: a live, dynamic window makes it false, and so does an
        // empty timeline.
        isTimelineStatic = !timeline.isEmpty()
                && !timeline.getWindow(timeline.getWindowCount() - 1, window).isDynamic;
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups,
            TrackSelectionArray trackSelections) {
        updateButtonVisibilities();
        // Both checks can fire, giving two toasts when neither video nor audio can be played.
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (mappedTrackInfo != null) {
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                showToast("Unsupported Video");
            }
            if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                    == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                showToast("Unsupported Audio");
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
        // Do nothing.
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // At the end of the stream the retry button is also refreshed.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            showControls();
        }
        updateButtonVisibilities();
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Marks the source for re-preparing so the retry button, or a later initializePlayer call,
        // can recover on the same player.
        playerNeedsSource = true;
        updateButtonVisibilities();
        showControls();
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
        // Do nothing.
    }

    // User controls

    private void updateButtonVisibilities() {
        retryButton.setVisibility(playerNeedsSource ? View.VISIBLE : View.GONE);
    }

    private void showControls() {

    }

    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    private void updateGlobalEpisodeState() {
        if (player != null) {
            // Stored in milliseconds; initializePlayer reads it back when the timeline is not
            // static.
            PlaybackProgressTracker.storePlaybackProgress(episode, player.getCurrentPosition());
        }
    }

    private void updateGlobalEpisodeViews(Boolean shouldBroadcast) {
        if(player != null) {
            // Both values are truncated to whole seconds: 59500 ms watched of 60000 ms gives 59
            // and 60, a difference of 1, so the method returns without logging anything.
            int watchedSeconds = (int) (player.getCurrentPosition() / 1000);
            int durationSeconds = (int) (player.getDuration() / 1000);

            // Just ignore this event if we watched the whole thing
            if (durationSeconds - watchedSeconds <= 1) {
                return;
            }

            // A view is reported only when broadcasting is allowed and both the API client and the
            // episode exist, while the finished-video analytics are logged whenever the end check
            // passes.
            if (shouldBroadcast && App.graph().apiClient() != null && episode != null) {
                App.graph().apiClient().incrementViews(episode, watchedSeconds, deliveryFormat, videoEncoding);
            }
            AnalyticsManager.logVideoFinished(watchedSeconds, durationSeconds);
        }
    }

    // LoadMiniCoverTask.LoadCoverCallback implementation

    @Override
    public void onEpisodeMiniCoverLoaded(@Nullable Bitmap video) {
        // The cover may be null; it is stored for later watch updates and sent at once.
        miniVideoCover = video;
        Timber.i("SMART_WATCH: onEpisodeMiniCoverLoaded");
        updateSmartWatchState();
    }

    // SmartWatchReceiver.ActionListener

    @Override
    public void onUpdateWatchVideoState() {
        Timber.i("SMART_WATCH: onUpdateWatchVideoState");
        updateSmartWatchState();
    }

    @Override
    public void onWatchActionPlay() {
        playerView.play();
        Timber.i("SMART_WATCH: onWatchActionPlay");
        updateSmartWatchState();
    }

    @Override
    public void onWatchActionPause() {
        playerView.pause();
        Timber.i("SMART_WATCH: onWatchActionPause");
        updateSmartWatchState();
    }

    @Override
    public void onWatchActionExit() {
        // Watch exit, forward, backward and jump reuse the on-screen control handlers, so they
        // share the same guards.
        onActionHome();
    }

    @Override
    public void onWatchActionForward() {
        onActionNextVideo();
    }

    @Override
    public void onWatchActionBackward() {
        onActionPreviousVideo();
    }

    @Override
    public void onWatchActionRewind() {
        playerView.rewind();
        Timber.i("SMART_WATCH: onWatchActionRewind");
        updateSmartWatchState();
    }

    @Override
    public void onWatchActionJump() {
        onActionJump();
    }

    private void updateSmartWatchState() {
        // Nothing is sent without a player; the duration and position are in milliseconds.
        if (player != null) {
            smartWatchReceiver.sendUpdateState(this,
                    playerView.isPlayerPrepared(),
                    player.getPlayWhenReady(),
                    episode.getName(),
                    miniVideoCover,
                    player.getDuration(),
                    player.getCurrentPosition());
        }
    }

    // PlaybackControlView.PlaybackControlsListener implementation

    @Override
    public void onActionVideoReady() {
        Timber.i("SMART_WATCH: onActionVideoReady");
        updateSmartWatchState();
    }

    @Override
    public void onActionHome() {
        // The watch update runs after the back handling; the player still exists because it is
        // released only in onPause or onStop.
        onBackPressed();
        updateSmartWatchState();
    }

    @Override
    public void onActionVideoComplete() {
        Timber.i("SMART_WATCH: onActionVideoComplete");
        updateSmartWatchState();

        // These are taken before any post-roll ads, since the player may be released while the ads
        // screen is in front; without a player the stored duration is 30 and the position 0.
        if (player != null) {
            lastDuration = player.getDuration();
            lastAccessed = player.getCurrentPosition() / 1000;
        }
        else {
            lastDuration = 30;
            lastAccessed = 0;
        }

        videoCompleted = true;
        if(hasAds && !Common.DISABLE_ADS) {
            // -1 marks the end of the video to the ads check; once the ads finish,
            // adsAllAdsCompleted sees videoCompleted and opens suggestions.
            ContentManager.getInstance().adsCheckAds(-1);
        }
        else {
            // Without ads, suggestions open right away and the back handling closes this screen.
            startVideoSuggestion();
            onBackPressed();
        }
    }

    private void startVideoSuggestion() {
        // We don't want to do this if we're playing a video from storage
        if (isStoredVideo()) {
            finish();
        } else {
            if (episode == null) {
                return; // Can't query API without episode.
            }

            // Without a player nothing is opened; the duration is passed in milliseconds and the
            // position in seconds.
            if (player != null) {
                AbstractVideoSuggestionActivity.startActivityForResult(this,
                        episode,
                        deliveryFormat,
                        videoEncoding,
                        String.valueOf(player.getDuration()),
                        String.valueOf(player.getCurrentPosition() / 1000),
                        parentId,
                        0);
            }
        }
    }

    private boolean isStoredVideo() {
        return episode != null && episode.getVideoURL() != null && episode.getVideoURL().length() > 0 &&
                Uri.parse(episode.getVideoURL()) != null && !Arrays.asList("http","https").contains(Uri.parse(episode.getVideoURL()).getScheme());
    }

    /**
     * Uses the values captured in onActionVideoComplete, because the player may already be
     * released after the post-roll ads.
     */
    private void startVideoSuggestionAfterPostRoll() {
        // We don't care if this was from storage or not.
        AbstractVideoSuggestionActivity.startActivityForResult(this,
                episode,
                deliveryFormat,
                videoEncoding,
                String.valueOf(lastDuration),
                String.valueOf(lastAccessed),
                parentId,
                0);
    }

    @Override
    public void onActionJump() {
        // Removing the timeline listener stops ad checks while the switch is in progress. Progress
        // is saved first, and changingContent makes the later onBackPressed skip the view count;
        // the answer arrives in onNextContentLoaded.
        if (!isNewEpisodeIsLoading) {
            isNewEpisodeIsLoading = true;

            playerView.setPlayerTimelineListener(null);
            App.getInstance().resetAutoPlays();

            updateGlobalEpisodeState();
            if (!App.getInstance().shouldJumpAll()) {
                episode.getCategory();
            }
            changingContent = true;
            DialogUtils.showShortToast(this, getString(R.string.toast_jump_episode));

            if (episode != null) {
                String totalVideoLength = String.valueOf(episode.getDuration());
                String currentVideoLength = "0";

                if (player != null) {
                    // The current position is sent in whole seconds, and "0" is sent when there is
                    // no player.
                    currentVideoLength = String.valueOf(player.getCurrentPosition() / 1000);
                }

                if (App.graph() != null && App.graph().apiClient() != null) {
                    App.graph().apiClient().getContentForJump(episode, currentVideoLength, deliveryFormat, videoEncoding, this::onNextContentLoaded);
                }
            }
        }
    }

    @Override
    public void onActionPreviousVideo() {
        // Same flow as onActionJump, but asks the server for the previous content.
        if (!isNewEpisodeIsLoading) {
            isNewEpisodeIsLoading = true;

            playerView.setPlayerTimelineListener(null);
            App.getInstance().resetAutoPlays();

            updateGlobalEpisodeState();
            changingContent = true;
            DialogUtils.showShortToast(this, getString(R.string.toast_previous_episode));

            if (episode != null) {
                String totalVideoLength = String.valueOf(episode.getDuration());
                String currentVideoLength = "0";

                if (player != null) {
                    currentVideoLength = String.valueOf(player.getCurrentPosition() / 1000);
                }

                if (App.graph() != null && App.graph().apiClient() != null) {
                    App.graph().apiClient().getPreviousContent(episode, currentVideoLength, deliveryFormat, videoEncoding, this::onNextContentLoaded);
                }
            }
        }
    }

    @Override
    public void onActionNextVideo() {
        // Same flow as onActionJump, but asks the server for the next content.
        if (!isNewEpisodeIsLoading) {
            isNewEpisodeIsLoading = true;

            playerView.setPlayerTimelineListener(null);
            App.getInstance().resetAutoPlays();

            updateGlobalEpisodeState();
            changingContent = true;
            DialogUtils.showShortToast(this, getString(R.string.toast_next_episode));

            if (episode != null) {
                String totalVideoLength = String.valueOf(episode.getDuration());
                String currentVideoLength = "0";

                if (player != null) {
                    currentVideoLength = String.valueOf(player.getCurrentPosition() / 1000);
                }

                if (App.graph() != null && App.graph().apiClient() != null) {
                    App.graph().apiClient().getNextContent(episode, currentVideoLength, deliveryFormat, videoEncoding, this::onNextContentLoaded);
                }
            }
        }
    }

    @Override
    public void onActionPause() {
        Timber.i("SMART_WATCH: onActionPause");
        updateSmartWatchState();
    }

    @Override
    public void onActionPlay() {
        Timber.i("SMART_WATCH: onActionPlay");
        updateSmartWatchState();
    }

    @Override
    public void onActionError() {
        // Up to three retries, each 500 ms after the error. The count is reset only by
        // releasePlayer, so a fourth error on the same player logs the stored details and closes
        // the screen.
        if (playbackRetries < 3) {

            playbackRetries += 1;

            // Wait then retry some
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    initializePlayer();
                }
            }, 500);

        } else {
            // The URL, exception and timing are read from App before being cleared, so a later
            // error cannot report them again.
            AnalyticsManager.logEvent("Player error on video", "url", App.getInstance().getPlayerErrorUrl());

            // Report the error
            if (App.getInstance().getPlayerErrorPlaybackException() != null) {
                Timber.e(App.getInstance().getPlayerErrorPlaybackException(), "Player error on file: %s", App.getInstance().getPlayerErrorUrl());
                Timber.e("playerFailed [" + App.getInstance().getPlayerErrorTimingString() + "]", App.getInstance().getPlayerErrorPlaybackException());
            }

            // Clean up
            App.getInstance().setPlayerErrorPlaybackException(null);
            App.getInstance().setPlayerErrorUrl(null);
            App.getInstance().setPlayerErrorTimingString(null);

            finish();
        }
    }

    final void onNextContentLoaded(@NonNull ContentResponseContainer<CODESContentObject> next) {
        try {
            // getData throws DataRequestException on a failed request, and the outer catch handles
            // it by restoring the guard and the timeline listener.
            Optional<CODESContentObject> optional = next.getData().getFirstItem();
            if (!optional.isPresent()) {
                Timber.w("couldn't obtain next episode to watch");
                isNewEpisodeIsLoading = false;
                playerView.setPlayerTimelineListener(this);
            } else {
                try {
                    // The back handling closes this screen, with changingContent still true,
                    // before the new episode is launched.
                    onBackPressed();
                } catch (NullPointerException ex) {
                    Timber.e(ex, "Failed to pop backstack on load next episode");
                }

                if (optional.get() instanceof Video) {
                    Video video = (Video) optional.get();
                    // The new episode opens in a fresh PlaybackActivity through the shortest
                    // overload, without DRM extras or a parent id.
                    PlaybackActivity.startActivity(this, video);
                    isNewEpisodeIsLoading = false;
                } else {
                    Timber.w("wrong type for change content");
                }
            }
        }
        catch(DataRequestException ex) {
            Timber.e(ex, "Failed to load next episode");
            isNewEpisodeIsLoading = false;
            playerView.setPlayerTimelineListener(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result, including the ads screen's request code 101, is handed to ContentManager,
        // which answers through the ads callbacks below.
        ContentManager.getInstance().adsOnAdsResult(requestCode, resultCode, data);
    }

    @Override
    public void adsDidCompletePreRoll() {
        // This is the path that creates the player when onStart and onResume skipped it because
        // ads were not yet loaded.
        initializePlayer();
    }

    @Override
    public void adsWillShowPreRollAds(Boolean willShow, List<AdZone> adsList) {
        // The willShow flag is not checked; the given list is shown as it is.
        startAds(adsList);
    }

    @Override
    public void adsWillShowMidRollAds(List<AdZone> adsList) {

        // The pause is recorded only when it succeeds, so onResume resumes only playback that this
        // code paused.
        if(player != null && playerView != null) {

            try {
                playerView.pause();
                videoPausedForAds = true;
            }
            catch(Exception ex) {
                videoPausedForAds = false;
                Timber.d("VIDEO", "Unable to Pause for Ads");
            }
        }

        startAds(adsList);
    }

    @Override
    public void adsWillShowPostRollAds(List<AdZone> adsList) {

        startAds(adsList);
    }


    private void startAds(List<AdZone> adsList) {
        // Request code 101 brings the result back through onActivityResult to ContentManager.
        AdsActivity.startWith(this, 101, episode, adsList);
    }

    @Override
    public void adsDidClickAd(Intent adData) {
        String clickUrl = adData.getStringExtra("click_url");
        Intent intent = new Intent();
        intent.putExtra("click_url", clickUrl);
        // The clicked URL is returned to the caller under RESULT_FIRST_USER, and this screen
        // closes.
        setResult(RESULT_FIRST_USER, intent);
        finish();
    }

    @Override
    public void adsDidCompleteAdShowing() {
        if(player != null) {
            int currentPositionSeconds = (int)(player.getCurrentPosition() / 1000);
            int durationSeconds = (int)(player.getDuration() / 1000);

            // Within one second of the end the check gets -1: at 59 s of 60 s, 59 >= 59, so -1 is
            // sent.
            if(currentPositionSeconds >= durationSeconds - 1) {
                currentPositionSeconds = -1;
            }

            ContentManager.getInstance().adsCheckAds(currentPositionSeconds);
        }
        else {

            Timber.tag("MIDROLL_DEBUG").d("playerPosition: %d", playerPosition);

            // With no player, for example after release while the ads screen was in front, the
            // position saved at release is used; TIME_UNSET becomes 0 and other values are
            // converted from milliseconds to seconds.
            int position = (playerPosition == C.TIME_UNSET ? 0 : (int)(playerPosition / 1000));
            ContentManager.getInstance().adsCheckAds(position);
        }
    }

    @Override
    public void adsDidCancelAdShowing() {
        // Cancelling the ads leaves playback entirely.
        onBackPressed();
    }

    @Override
    public void adsAllAdsCompleted() {
        // Ads that finish before the end of the video do nothing here; playback continues as it
        // was.
        if(videoCompleted) {
            startVideoSuggestionAfterPostRoll();
            try {
                onBackPressed();
            } catch (IllegalStateException ex) {
                Timber.d("PlaybackActivity", "Can't close after all ads");
            }
        }
    }

    @Override
    public void onPlayerTimelineChanged(int currentTime) {
        // Called with the player view's current time; while an episode switch is in progress the
        // listener is detached, so no checks happen.
        if(hasAds && !Common.DISABLE_ADS) {
            ContentManager.getInstance().adsCheckAds(currentTime);
        }
    }
}
