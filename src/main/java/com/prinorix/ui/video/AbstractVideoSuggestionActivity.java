/*
 * Shows the screen that follows a finished video. It requests suggestions for the episode just
 * watched, shows the next episode, then counts down ten seconds before auto-playing it or closing.
 * The static launchers put the episode, format, encoding, duration, last-watched position and
 * parent id in the intent, and they choose the TV or non-TV subclass. onCreate reads those extras,
 * asks the API client for suggestions and logs the finished playback; the callback fills the
 * next-episode views and starts the countdown. mStopped and mTimerPending tie the countdown to
 * onStart and onStop, and every exit goes through RoutingManager.addRoute before finish.
 */
package com.prinorix.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Video;
import com.prinorix.entity.VideoSuggestions;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.DataReceiver;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.video.tv.TVVideoSuggestionActivity;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import timber.log.Timber;

/**
 * Subclasses supply the layout, which must hold every view id that onCreate looks up.
 */
public abstract class AbstractVideoSuggestionActivity extends Activity implements View.OnClickListener {


    //PARAMS
    private static final String PARAM_EPISODE = "param_episode";
    /**
     * Extra keys shared by both launchers and onCreate; duration and last watched use literal keys
     * instead.
     */
    private static final String PARAM_DELIVERY_FORMAT = "delivery_format";
    private static final String PARAM_VIDEO_ENCODING = "video_encoding";
    private static final String PARAM_PARENT_ID = "param_parent_id";

    /**
     * Countdown length in milliseconds; with the one-second interval set in startTimer, the label
     * counts down the remaining whole seconds.
     */
    private static final int TIME_SCREEN = 10000;

    private TimeCounter mCountDownTimer = null;
    /**
     * True between onStop and onStart; startTimer checks it so that no countdown runs while the
     * screen is hidden.
     */
    private boolean mStopped = false;
    /**
     * Set when a countdown should start, or restart, once the screen is visible again; onStart
     * consumes it.
     */
    private boolean mTimerPending = false;
    private ImageView nextImageView;


    private TextView tvNameEpisode;
    private TextView tvDescriptionEpisode;

    protected Video currentEpisode;
    protected String deliveryFormat;
    protected String videoEncoding;


    private TextView tvTime;

    protected Video nextEpisode = null;
    protected FontManager.Font primaryFont, primaryItalicFont, secondaryFont, secondaryItalicFont;
    protected Theme theme;

    /**
     * Both duration and lastWatched are later parsed with Integer.parseInt, so they must be
     * decimal integer text such as "125".
     */
    public static void startActivity(Activity activity, Video item, String format, String videoEncoding, String duration, String lastWatched, String parentVideoId) {
        final Intent intent = new Intent(activity, Common.isTV() ? TVVideoSuggestionActivity.class : VideoSuggestionActivity.class);
        intent.putExtra(PARAM_EPISODE, item);
        intent.putExtra(PARAM_DELIVERY_FORMAT, format);
        intent.putExtra(PARAM_VIDEO_ENCODING, videoEncoding);

        intent.putExtra("duration", duration);
        intent.putExtra("last_watched", lastWatched);
        intent.putExtra(PARAM_PARENT_ID, parentVideoId);

        activity.startActivity(intent);
    }

    /**
     * Same extras as startActivity, but the caller receives a result under requestCode.
     */
    public static void startActivityForResult(Activity activity, Video item, String format, String videoEncoding, String duration, String lastWatched, String parentVideoId, int requestCode) {
        final Intent intent = new Intent(activity, Common.isTV() ? TVVideoSuggestionActivity.class : VideoSuggestionActivity.class);
        intent.putExtra(PARAM_EPISODE, item);
        intent.putExtra(PARAM_DELIVERY_FORMAT, format);
        intent.putExtra(PARAM_VIDEO_ENCODING, videoEncoding);

        intent.putExtra("duration", duration);
        intent.putExtra("last_watched", lastWatched);
        intent.putExtra(PARAM_PARENT_ID, parentVideoId);

        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(getContentLayout());

        theme = ConfigurationManager.getTheme();

        // initialize fonts
        primaryFont = App.graph().fontManager().getPrimaryFont();
        secondaryFont = App.graph().fontManager().getSecondaryFont();
        primaryItalicFont = App.graph().fontManager().getPrimaryItalicFont();
        secondaryItalicFont = App.graph().fontManager().getSecondaryItalicFont();

        final Bundle extras = getIntent().getExtras();

        currentEpisode = (Video) getIntent().getSerializableExtra(PARAM_EPISODE);
        deliveryFormat = getIntent().getStringExtra(PARAM_DELIVERY_FORMAT);
        videoEncoding = getIntent().getStringExtra(PARAM_VIDEO_ENCODING);

        // These defaults apply only when the intent carries no extras bundle at all.
        String duration = "0";
        String lastPosition = "0";

        if (extras != null) {

            duration = extras.getString("duration");
            lastPosition = extras.getString("last_watched");
        }

        if (currentEpisode != null) {

            // Passes this video's duration to incrementAutoPlays; resetAutoPlays is called later
            // when the user picks a video or when auto-play is declined.
            App.getInstance().incrementAutoPlays((int) currentEpisode.getDuration());
            if (App.graph() != null && App.graph().apiClient() != null) {
                if (currentEpisode != null) {
                    // The request carries the last watched position, and the reply reaches
                    // onSuggestionsLoaded, so the countdown does not begin until suggestions
                    // arrive.
                    App.graph().apiClient().getSuggestionsForVideo(currentEpisode, deliveryFormat, videoEncoding, Integer.parseInt(lastPosition), new DataReceiver() {
                        @Override
                        public void onDataReceived(final ResponseContainer response) {
                            onSuggestionsLoaded(response);
                        }
                    });
                }
            }
        }

        // Logs how far the video got against its length, e.g. position 90 of duration 120.
        AnalyticsManager.logVideoFinished(Integer.parseInt(lastPosition), Integer.parseInt(duration));

        if (currentEpisode != null) {

            // The widescreen thumbnail wins whenever it is non-empty; processSuggestions applies
            // the same rule to the next episode.
            String imageUrl = currentEpisode.getThumbnailUrl();
            if (!TextUtils.isEmpty(currentEpisode.getWidescreenThumbnailUrl())) {
                imageUrl = currentEpisode.getWidescreenThumbnailUrl();
            }

            App.graph().imageManager().displayBlurImageWithPlaceholder(imageUrl, (ImageView) findViewById(R.id.blurBackground), R.drawable.placeholder);
        }

        final TextView txtAlso = (TextView) findViewById(R.id.tvAlsoBar);
        // Styles the bar with the primary font, then overrides its colour with the theme's text
        // colour.
        setUpTextView((TextView) findViewById(R.id.tvAlsoBar));
        txtAlso.setTextColor(Utils.parseColor(theme.getTextColor()));

        nextImageView = (ImageView) findViewById(R.id.imageView1);

        tvNameEpisode = (TextView) findViewById(R.id.tvNameEpisode);
        setUpTitleView(tvNameEpisode);
        tvDescriptionEpisode = (TextView) findViewById(R.id.tvDescriptionEpisode);
        setUpSubtitleView(tvDescriptionEpisode);

        tvTime = (TextView) findViewById(R.id.txtTime);
        setUpTextView(tvTime);

    }

    /**
     * Applies the primary typeface, the primary size in dip and the shared default shadow.
     */
    protected void setUpTextView(final TextView textView) {

        textView.setTypeface(primaryFont.getTypeFace());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());

        CODESViewUtils.setDefaultShadowLayer(textView);
    }

    protected void setUpTitleView(final TextView textView) {

        // Reads the theme again through ConfigurationManager rather than the cached theme field;
        // the italic choice changes only the face, and the size stays primaryFont's.
        if (ConfigurationManager.getTheme().getItalicContentFontsEnabled()) {
            textView.setTypeface(primaryItalicFont.getTypeFace());
        } else {
            textView.setTypeface(primaryFont.getTypeFace());
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());

        CODESViewUtils.setDefaultShadowLayer(textView);
    }

    protected void setUpSubtitleView(final TextView textView) {

        // Same rule as setUpTitleView, but with the secondary font pair.
        if (ConfigurationManager.getTheme().getItalicContentFontsEnabled()) {
            textView.setTypeface(secondaryItalicFont.getTypeFace());
        } else {
            textView.setTypeface(secondaryFont.getTypeFace());
        }

        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, secondaryFont.getSize());

        CODESViewUtils.setDefaultShadowLayer(textView);
    }

    /**
     * Routes back to the episode just watched and cancels the countdown first, so onFinish cannot
     * route elsewhere after this screen closes.
     */
    protected final void onClickRewindBtn() {
        Timber.d("onClickRewind");
        RoutingManager.addRoute(currentEpisode);
        destroyTimer();
        finish();
    }

    /**
     * Non-static inner class, so its callbacks read and change the activity's fields directly.
     */
    private class TimeCounter extends CountDownTimer {

        TimeCounter(final long millisInFuture, final long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // Clearing mCountDownTimer means a later onStop will not mark a finished countdown as
            // pending.
            destroyTimer();

            tvTime.setText("0");

            // With auto-play allowed, the next episode plays as a non-click; if there is none, the
            // screen stays open showing 0. Otherwise the auto-play count is reset and the screen
            // closes.
            if (App.getInstance().shouldAutoPlayVideo()) {

                if (nextEpisode != null) {
                    playVideo(nextEpisode, false);
                }

            } else {
                App.getInstance().resetAutoPlays();
                finish();
            }
        }

        @Override
        public void onTick(final long millisUntilFinished) {
            // Integer division truncates, so 9,400 ms left shows 9.
            final int seconds = (int) (millisUntilFinished / 1000);
            tvTime.setText(String.valueOf(seconds));
        }
    }

    @LayoutRes
    protected abstract int getContentLayout();

    /**
     * Each call cancels any running timer, then creates and starts a new one. While the screen is
     * stopped the start is deferred until onStart.
     */
    protected final void startTimer() {
        Timber.d("start timer");
        destroyTimer();
        if (mStopped) {
            mTimerPending = true;
            return;
        }

        // create the timer
        mCountDownTimer = new TimeCounter(TIME_SCREEN, 1000);
        mCountDownTimer.start();
    }

    /**
     * Safe to call repeatedly; the null reference is what onStop uses to tell whether a countdown
     * was running.
     */
    protected final void destroyTimer() {
        Timber.d("destroy Timer");
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    protected void onStart() {
        // Opens the analytics session before the lifecycle call; onStop closes it last.
        AnalyticsManager.onStartSession(this);
        super.onStart();
        mStopped = false;
        // Replays a start that was deferred or interrupted while stopped, from the full ten
        // seconds.
        if (mTimerPending) {
            mTimerPending = false;
            startTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mStopped = true;
        // Only a countdown that is actually running is marked pending here; a startTimer call made
        // while stopped has already set the flag itself.
        if (mCountDownTimer != null) {
            destroyTimer();
            mTimerPending = true;
        }

        AnalyticsManager.onEndSession(this);
    }


    /**
     * If getData throws DataRequestException, the error is only logged and no countdown starts, so
     * the screen waits for user input.
     */
    final void onSuggestionsLoaded(final ResponseContainer<VideoSuggestions> response) {
        try {
            final VideoSuggestions suggestions = response.getData();
            processSuggestions(suggestions);
        } catch (final DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * The countdown starts even when there is no next episode; onFinish then has nothing to play.
     */
    protected void processSuggestions(final VideoSuggestions suggestions){
        nextEpisode = suggestions.getNextEpisode();

        if (nextEpisode != null) {
            Timber.d("next episode image: %s", nextEpisode.getThumbnailUrl());

            String imageUrl = nextEpisode.getThumbnailUrl();
            if (!TextUtils.isEmpty(nextEpisode.getWidescreenThumbnailUrl())) {
                imageUrl = nextEpisode.getWidescreenThumbnailUrl();
            }

            App.graph().imageManager().displayImage(imageUrl, nextImageView, 6);
            tvNameEpisode.setText(nextEpisode.getName());
            tvDescriptionEpisode.setText(nextEpisode.getDescription());
        }
        startTimer();
    }

    /**
     * A click resets the auto-play count and plays even a premium video. An auto-play of a premium
     * video for a non-premium user closes the screen without routing. A null video does nothing.
     */
    public void playVideo(final Video newVideo, final boolean isClick){
        // The RuntimeException is logged only to record the calling stack.
        Timber.d("playVideo", new RuntimeException("PV"));
        if(newVideo != null){
            if (isClick) {
                App.getInstance().resetAutoPlays();
            } else if (newVideo.isPremium() && !App.getInstance().isPremiumUser()) {
                finish();
                return;
            }

            // Marks the video as a post-video redirect before it is queued with RoutingManager.
            newVideo.setIsPostVideoRedirect(true);
            RoutingManager.addRoute(newVideo);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the countdown so onFinish cannot route after the screen is left.
        destroyTimer();
        super.onBackPressed();
    }
}
