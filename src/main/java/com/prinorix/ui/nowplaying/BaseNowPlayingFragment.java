/*
 * Base now-playing screen for the radio: it builds the play button, station art, themed progress
 * bar and song and time labels, then sends play/pause and close either to a TV app through the
 * connect SDK manager or to the local stream manager. Subclasses supply updateInfoUI and
 * onToggleStream. Progress arrives through onTick from the progress timer. On non-TV devices,
 * onResume registers for connection callbacks that show or hide the cast button, and onPause
 * removes them. Opening the view posts a global radio-button event with true, and closing posts
 * false.
 */
package com.prinorix.ui.nowplaying;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.event.GlobalRadioButtonEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.ContentManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.radio.ProgressTimer;
import com.prinorix.radio.RadioHolder;
import com.prinorix.tv.ConnectSDKManager;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public abstract class BaseNowPlayingFragment extends BaseToolsFragment implements ProgressTimer.ITimerObservable, ConnectSDKManager.OnConnectionStateListener {
    protected ImageView playBtn, stationImage;
    protected TextView tvSongName, tvSongArtistName, tvSongAlbumName, tvTotalTime, tvProgressTime;
    protected ProgressBar progressBar;
    protected ImageManager imageManager = App.graph().imageManager();
    /**
     * Reset to 0 by closeNowPlaying; nothing else in this class changes it.
     */
    protected int inactiveCount = 0;
    /**
     * Loaded in onCreate and read by the prepare*TextView methods, which rely on onCreate running
     * before onViewCreated.
     */
    private FontManager.Font primaryFont, secondaryFont;
    /**
     * Assigned only in setUpChromeCastButton, which runs just on non-TV devices, so on TV it stays
     * null.
     */
    private ImageView buttonChromeCast;

    public abstract void updateInfoUI(boolean isRadioPlayer);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getString(R.string.radio);

        primaryFont = App.graph().fontManager().getPrimaryFont();
        secondaryFont = App.graph().fontManager().getSecondaryFont();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onViewCreated");
        updateToolBar(view);

        // A null click listener still marks the root view clickable, so taps on empty areas are
        // consumed instead of reaching views beneath this fragment.
        view.setOnClickListener(null);

        playBtn = (ImageView) view.findViewById(R.id.radio_play_btn);
        stationImage = (ImageView) view.findViewById(R.id.radio_station_image);
        progressBar = (ProgressBar) view.findViewById(R.id.radio_progress_bar);

        // theme is the inherited theme field; see generateProgressDrawable for how its secondary
        // colour becomes the fill.
        progressBar.setProgressDrawable(generateProgressDrawable(theme));

        prepareSongNameTextView((TextView) view.findViewById(R.id.radio_song_name));
        prepareSongArtistTextView((TextView) view.findViewById(R.id.radio_song_artist));
        prepareSongAlbumTextView((TextView) view.findViewById(R.id.radio_song_album));

        prepareTotalTimeTextView((TextView) view.findViewById(R.id.radio_total_time));
        prepareProgressTimeTextView((TextView) view.findViewById(R.id.radio_progress_time));

        // Starts with the play icon; onResume swaps in the pause icon if the stream is already
        // playing.
        setUpButton(playBtn, R.drawable.play_button);

        // The TV app gets the toggle first; the local stream is toggled only when sendTVCommand
        // reports no TV app is playing.
        playBtn.setOnClickListener(v -> {
            if (!sendTVCommand("state://playpause")) {
                onToggleStream();
            }
        });

        // Returning true consumes the long press, so no click toggle follows the close.
        playBtn.setOnLongClickListener(v -> {
            closeNowPlaying();
            return true;
        });

        EventBus.getDefault().post(new GlobalRadioButtonEvent(true));

    }

    /**
     * Wraps the drawable so it shows a pressed effect; a null button is silently skipped.
     */
    protected void setUpButton(ImageView imageButton, @DrawableRes int drawable) {
        if (imageButton != null) {
            imageButton.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(drawable)));
        }
    }

    abstract protected void onToggleStream();

    /**
     * Song name and album use the app colour, while artist and both time labels use the text
     * colour; song fields take the primary font and time fields the secondary one.
     */
    private void prepareSongNameTextView(TextView textView) {
        tvSongName = textView;
        tvSongName.setTypeface(primaryFont.getTypeFace());
        tvSongName.setTextSize(primaryFont.getSize());
        tvSongName.setTextColor(Utils.parseColor(ConfigurationManager.getTheme().getAppColor()));

        ConfigurationManager.setShadowLayer(tvSongName);
    }

    private void prepareSongArtistTextView(TextView textView) {
        tvSongArtistName = textView;
        tvSongArtistName.setTypeface(primaryFont.getTypeFace());
        tvSongArtistName.setTextSize(primaryFont.getSize());
        tvSongArtistName.setTextColor(Utils.parseColor(ConfigurationManager.getTheme().getTextColor()));

        ConfigurationManager.setShadowLayer(tvSongArtistName);
    }

    private void prepareSongAlbumTextView(TextView textView) {
        tvSongAlbumName = textView;
        tvSongAlbumName.setTypeface(primaryFont.getTypeFace());
        tvSongAlbumName.setTextSize(primaryFont.getSize());
        tvSongAlbumName.setTextColor(Utils.parseColor(ConfigurationManager.getTheme().getAppColor()));

        ConfigurationManager.setShadowLayer(tvSongAlbumName);
    }

    private void prepareTotalTimeTextView(TextView textView) {
        tvTotalTime = textView;
        tvTotalTime.setTypeface(secondaryFont.getTypeFace());
        tvTotalTime.setTextSize(secondaryFont.getSize());
        tvTotalTime.setTextColor(Utils.parseColor(ConfigurationManager.getTheme().getTextColor()));

        ConfigurationManager.setShadowLayer(tvTotalTime);
    }

    private void prepareProgressTimeTextView(TextView textView) {
        tvProgressTime = textView;
        tvProgressTime.setTypeface(secondaryFont.getTypeFace());
        tvProgressTime.setTextSize(secondaryFont.getSize());
        tvProgressTime.setTextColor(Utils.parseColor(ConfigurationManager.getTheme().getTextColor()));

        ConfigurationManager.setShadowLayer(tvProgressTime);
    }

    /**
     * The white background is drawn full width, and the progress layer is a ClipDrawable cut
     * horizontally from the start edge. The ids let ProgressBar find each layer and set the clip
     * level from progress over max, e.g. progress 30 of max 120 gives level 2500 of 10000, showing
     * a quarter of the fill.
     */
    protected Drawable generateProgressDrawable(Theme theme) {
        ShapeDrawable backgroundDr = new ShapeDrawable();
        backgroundDr.getPaint().setColor(Color.WHITE);

        ShapeDrawable progressDr = new ShapeDrawable();
        progressDr.getPaint().setColor(Utils.parseColor(theme.getAppSecondaryColor()));

        ClipDrawable progress = new ClipDrawable(progressDr, Gravity.START, ClipDrawable.HORIZONTAL);

        Drawable[] layers = new Drawable[]{backgroundDr, progress};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.progress);

        return layerDrawable;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cast button setup and connection listening happen only off TV; onPause undoes the
        // listener with the same check.
        if (!Common.isTV()) {
            setUpChromeCastButton();
            App.graph().connectSDKManager().addOnConnectionStateListener(this);
        }

        // Re-read on each resume so the icon matches a stream state that may have changed while
        // the fragment was paused.
        if (RadioHolder.getStreamManager().isPlaying()) {
            setUpButton(playBtn, R.drawable.pause_button);
        } else {
            setUpButton(playBtn, R.drawable.play_button);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes the listener that onResume added.
        if (!Common.isTV()) {
            App.graph().connectSDKManager().removeOnConnectionStateListener(this);
        }
    }

    /**
     * Forces the station image back to a square of radio_image_size before showing the
     * placeholder; the resize is skipped when there are no layout params or the fragment is
     * detached, since getResources needs an attached fragment.
     */
    protected void drawArtPlaceholder() {
        if (stationImage.getLayoutParams() != null && isAdded()) {
            stationImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.radio_image_size);
            stationImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.radio_image_size);
            stationImage.requestLayout();
        }
        imageManager.displayImage(R.drawable.square_placeholder, stationImage, 3);
    }

    /**
     * Ads listener, counter and the global event are cleared first, then the stream manager is
     * disposed, then either the TV app is told to close or the local stream is stopped, and
     * finally the screen is popped.
     */
    protected void closeNowPlaying() {
        ContentManager.getInstance().setAdsListener(null);
        Timber.d("closeNowPlaying");

        inactiveCount = 0;

        EventBus.getDefault().post(new GlobalRadioButtonEvent(false));

        RadioHolder.getStreamManager().dispose(true);

        if (!sendTVCommand("state://close")) {
            RadioHolder.getStreamManager().stopStream();
        }

        // popBackStack throws IllegalStateException once instance state is saved; it is caught and
        // logged, leaving the fragment on screen.
        if (getActivity() != null && isAdded()) {
            try {
                getFragmentManager().popBackStack();
            } catch (IllegalStateException e) {
                Timber.e("Unable to pop now playing back stack after save instance");
            }
        }
    }

    /**
     * Returns true only when a TV app is playing, after forwarding the command; callers treat
     * false as a cue to act on the local stream.
     */
    protected boolean sendTVCommand(String state) {
        Timber.d("sendCommand: " + state);
        if (App.graph().connectSDKManager().isPlayingOnTVApp()) {
            App.graph().connectSDKManager().sendTVCommand(state);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Takes seconds and drops whole hours with % 3600, so minutes stay below 60: 3725 gives 125,
     * then minute 2 and second 5, giving "02 : 05".
     */
    protected String getDurationString(int duration) {
        int second = duration % 3600;
        int minute = second / 60;
        second = second % 60;
        return twoDigitString(minute) + " : " + twoDigitString(second);
    }

    /**
     * Pads single digits with a leading zero, e.g. 7 gives "07" and 42 gives "42";
     * getDurationString never passes values above 59.
     */
    private String twoDigitString(int number) {
        if (number == 0) {
            return "00";
        }
        if (number / 10 == 0) {
            return "0" + number;
        }
        return String.valueOf(number);
    }


    /**
     * The same value drives the label, read as seconds, and the bar's progress, so both advance
     * together on each tick.
     */
    @Override
    public void onTick(long frames) {
        tvProgressTime.setText(getDurationString((int) frames));
        progressBar.setProgress((int) frames);
    }

    /**
     * Needs getView() to be non-null, which holds when called from onResume after the view exists.
     * The button is shown only when casting is enabled in configuration and a device is present.
     */
    protected void setUpChromeCastButton() {
        buttonChromeCast = (ImageView) getView().findViewById(R.id.ivRight);
        buttonChromeCast.setImageResource(R.drawable.cast_on);
        if (ConfigurationManager.getConstants().getCastEnabled() && App.graph().connectSDKManager().hasDevice()) {
            buttonChromeCast.setVisibility(View.VISIBLE);
        } else {
            buttonChromeCast.setVisibility(View.GONE);
        }

        // The isAdded check stops a late click from building a dialog without an attached
        // activity.
        buttonChromeCast.setOnClickListener(v -> {
            if (isAdded()) {
                onChromeCastButtonClicked();
            }
        });
    }

    /**
     * Does nothing without a device. The confirm dialog cannot be dismissed by back or outside
     * taps. Yes disconnects, hides the button and closes the player, while No just cancels.
     */
    public void onChromeCastButtonClicked() {
        Timber.d("onChromeCastButtonClicked");
        ConnectSDKManager connectSDKManager = App.graph().connectSDKManager();
        if (connectSDKManager.hasDevice()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

            alertDialogBuilder.setMessage(R.string.confirm_stop_casting);
            alertDialogBuilder.setPositiveButton(android.R.string.yes,
                    (dialog, id) -> {
                        Timber.d("unregistered connection");
                        App.graph().connectSDKManager().disconnect();
                        buttonChromeCast.setVisibility(View.GONE);
                        closeNowPlaying();
                    });

            alertDialogBuilder.setNegativeButton("No", (dialog, id) -> dialog.cancel());

            alertDialogBuilder.setCancelable(false);
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }

    /**
     * Pairing and connection-request callbacks need no change to this screen.
     */
    @Override
    public void onPairAlertRequested() {

    }

    @Override
    public void onPairCodeRequested() {

    }

    @Override
    public void onConnectionRequested() {

    }

    /**
     * A failed or ended connection hides the cast button, and a successful register shows it.
     */
    @Override
    public void onConnectionFailed() {
        CODESViewUtils.setVisibility(buttonChromeCast, View.GONE);
    }

    @Override
    public void onConnectionEnded() {
        CODESViewUtils.setVisibility(buttonChromeCast, View.GONE);
    }

    @Override
    public void onRegisterSuccess() {
        CODESViewUtils.setVisibility(buttonChromeCast, View.VISIBLE);
    }
}
