/*
 * Runs the radio "now playing" screen, showing the current track and handling play/pause, skip and
 * like. onCreate makes sure the shared stream manager in RadioHolder is a RadioManager, which
 * every later cast relies on. setUpTrack then does one of two things: it sends the station to the
 * TV app and polls its state once a second, with returned JSON applied by setRemoteContent, or it
 * asks the RadioManager to play locally and redraws in updateInfoUI. On TV devices, left and right
 * keys move a focus index over the like, play and next buttons. onResume subscribes to radio state
 * changes, and onPause unsubscribes and may dispose the manager.
 */
package com.prinorix.ui.nowplaying;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.RadioStation;
import com.prinorix.manager.ContentManager;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.RadioManager;
import com.prinorix.radio.RadioStateObserver;
import com.prinorix.tv.util.KeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.dialog.DialogFactory;
import com.prinorix.ui.utils.AnimationUtils;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class NowPlayingTrackFragment extends BaseNowPlayingFragment implements RadioStateObserver, KeyNavigationCallback {


    /**
     * Bundle key under which newInstance stores the station; setUpTrack reads it back from the
     * arguments.
     */
    private static final String PARAM_STATION = "param_station";
    /**
     * Last thumbnail URL applied from remote state, so setRemoteContent reloads the artwork only
     * when the URL changes, for example when the track changes.
     */
    private String currentThumbnail;
    protected AppCompatCheckBox likeCheckBox;
    protected ImageView nextBtn;
    /**
     * Set by skipSong when the stream was playing at skip time; parseErrors reads it on "Too Many
     * Requests" to toggle the stream back on.
     */
    private boolean wasPlaying = false;
    /**
     * Drives the polling loop: stateRunnable reposts itself here, and clear removes it.
     */
    Handler stateTimer = new Handler();
    private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(this);

    /**
     * Index of the highlighted button for TV key navigation: 0 is like, 1 is play, 2 is next; it
     * starts on play.
     */
    private Integer focusedIndex = 1;

    // Polls the TV app for its playback state once a second
    private Runnable stateRunnable = new Runnable() {
        @Override
        public void run() {
            // On a TV device this neither sends nor reschedules, so the loop ends; otherwise it
            // repeats every 1000 ms until clear removes the callback.
            if (!Common.isTV()) {
                App.graph().connectSDKManager().sendTVCommand("state://retrieve");
                stateTimer.postDelayed(NowPlayingTrackFragment.this.stateRunnable, 1000L);
            }
        }
    };

    /**
     * Registers the station as the ContentManager's current content before building, and stores it
     * serialized in the arguments for setUpTrack.
     */
    public static Fragment newInstance(RadioStation radio) {
        ContentManager.getInstance().setCurrentContent(radio);
        Fragment fragment = new NowPlayingTrackFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_STATION, radio);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Without arguments setUpTrack finds no station and only refreshes the UI from whatever track
     * RadioHolder already holds.
     */
    public static Fragment newInstance() {
        return new NowPlayingTrackFragment();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");
        // The stream manager is a shared static slot; any manager that is not a RadioManager is
        // disposed and replaced, because the casts below would otherwise fail.
        if (RadioHolder.getStreamManager() == null) {
            RadioHolder.setStreamManager(new RadioManager(getContext()));
        } else if (!(RadioHolder.getStreamManager() instanceof RadioManager)) {
            RadioHolder.getStreamManager().dispose(true);
            RadioHolder.setStreamManager(new RadioManager(getContext()));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(Common.isTV() ? R.layout.layout_tv_radio_station : R.layout.layout_radio_station, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ImageView backgroundImage = (ImageView) view.findViewById(R.id.radio_background);
        backgroundImage.setColorFilter(R.color.color_overlay_blur);
        backgroundImage.setImageResource(R.drawable.radio_back);
        nextBtn = (ImageView) view.findViewById(R.id.radio_next_station_btn);
        nextBtn.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.next_button)));
        nextBtn.setOnClickListener((view1) -> skipSong());
        // Must run before setUpTrack, which calls likeCheckBox.setChecked and would fail on a null
        // field.
        prepareLikeCheckBox((AppCompatCheckBox) view.findViewById(R.id.radio_like_btn));
        setUpTrack();
        if (Common.isTV()) {
            setUpNavigation(view);
        }
    }

    /**
     * Gives the root view focus and routes its keys through the dispatcher into the onNavigation
     * callbacks below.
     */
    private void setUpNavigation(View view) {
        view.setFocusable(true);
        view.requestFocus();
        view.setOnKeyListener(navigationDispatcher);
        updateFocus();
    }

    /**
     * Dims all three buttons to half alpha; updateFocus then brightens only the focused one.
     */
    public void clearFocus() {
        likeCheckBox.setAlpha(.5f);
        nextBtn.setAlpha(.5f);
        playBtn.setAlpha(.5f);
    }

    public void updateFocus() {
        clearFocus();
        // Any index other than 0 or 1 highlights the next button.
        if (focusedIndex == 0) {
            likeCheckBox.setAlpha(1f);
        } else if (focusedIndex == 1) {
            playBtn.setAlpha(1f);
        } else {
            nextBtn.setAlpha(1f);
        }
    }

    public void selectNextItem() {
        // Clamps at 2 with no wrap-around, so pressing right on the next button does nothing.
        if (focusedIndex < 2) {
            focusedIndex++;
            updateFocus();
        }
    }

    public void selectPrevItem() {
        if (focusedIndex > 0) {
            focusedIndex--;
            updateFocus();
        }
    }

    /**
     * performClick fires the same listener as a touch, for example index 2 runs skipSong.
     */
    public void openSelectedItem() {
        if (focusedIndex == 0) {
            likeCheckBox.performClick();
        } else if (focusedIndex == 1) {
            playBtn.performClick();
        } else if (focusedIndex == 2) {
            nextBtn.performClick();
        }
    }

    @Override
    public boolean onElementAction(View view) {
        openSelectedItem();
        return true;
    }

    /**
     * Up and down are reported as handled but do nothing, since the three buttons sit in a single
     * row.
     */
    @Override
    public boolean onNavigationDown(View view) {
        return true;
    }

    @Override
    public boolean onNavigationUp(View view) {
        return true;
    }

    @Override
    public boolean onNavigationLeft(View view) {
        selectPrevItem();
        return true;
    }

    @Override
    public boolean onNavigationRight(View view) {
        selectNextItem();
        return true;
    }


    /**
     * Back and long press return false, leaving them to other handlers.
     */
    @Override
    public boolean onNavigationBack(View view) {
        return false;
    }

    @Override
    public boolean onElementActionLongPress(View view) {
        return false;
    }


    public void prepareLikeCheckBox(AppCompatCheckBox imageView) {
        likeCheckBox = imageView;
        // The like box is enabled only while the stream is playing; see updateLikeBtn.
        updateLikeBtn(((RadioHolder.getStreamManager()).isPlaying()));
    }


    public void likeTrackChecked() {
        Timber.d("likeTrack");
        // The like is sent locally only when sendTVCommand returns false, and only when the box is
        // checked; unchecking sends nothing.
        if (!sendTVCommand("state://like")) {
            if (likeCheckBox.isChecked()) {
                Timber.d("requestRadioLike");
                ((RadioManager) RadioHolder.getStreamManager()).requestRadioLike(container -> onLikedTrackResponse(container));
            }
        }
    }

    /**
     * getData may throw DataRequestException, which is only printed. On true, the manager is
     * marked liked and the box's listener is replaced with a no-op, so toggling again sends no
     * second like request.
     */
    public void onLikedTrackResponse(ResponseContainer<Boolean> response) {
        Timber.d("onLikedTrackResponse " + response);
        try {
            if (response.getData()) {
                likeCheckBox.setChecked(true);
                ((RadioManager) RadioHolder.getStreamManager()).setRadioLiked(true);
                AnimationUtils.setAnimationAtCheckedChangeListener(likeCheckBox, (view) -> {//На случай повторного переключени
                });
                DialogUtils.showAlert(getActivity(), R.string.track_liked, R.string.track_keep_playing);
            } else {
                likeCheckBox.setChecked(false);
                Timber.w("liker track return " + String.valueOf(response.getData()));
            }
        } catch (DataRequestException e) {
            e.printStackTrace();
        }
    }


    /**
     * The toolbar title comes from the station name, falling back to the current track name; both
     * require arguments and an attached view.
     */
    private void setUpTrack() {
        RadioStation station = null;
        if (getArguments() != null) {
            station = (RadioStation) getArguments().getSerializable(PARAM_STATION);
            if (station != null && getView() != null) {
                title = station.getName();
                updateToolBar(getView());
            } else if (RadioHolder.getCurrentTrack() != null && getView() != null) {
                title = RadioHolder.getCurrentTrack().name;
                updateToolBar(getView());
            }
        }
        Timber.d("setUpTrack " + station);
        // A missing station or station id skips any new request and just redraws from the current
        // track.
        if (station == null || station.getId() == null) {
            updateInfoUI(false);
        } else {
            // Stops the old stream and resets the UI before the new station starts, so no stale
            // track info stays on screen.
            if (RadioHolder.getStreamManager().isPlaying()) {
                RadioHolder.getStreamManager().stopStream();
            }
            clear();
            likeCheckBox.setChecked(false);

            if (!Common.isTV() && App.graph().connectSDKManager().isPlayingOnTVApp()) {
                inactiveCount = 0;
                App.graph().connectSDKManager().sendTVCommand("station://" + station.getId());
                stateTimer.post(stateRunnable);
            } else {
                showProgress();
                ((RadioManager) RadioHolder.getStreamManager()).requestRadioPlay(station.getId(), false);
            }
        }
    }

    @Override
    public void updateInfoUI(boolean startLoadingSong) {
        Timber.d("updateInfoUI: " + RadioHolder.getCurrentTrack());

        // Full track info is drawn only when there is a current track, loading is not in progress,
        // and playback is local, either on a TV device or a phone not driving the TV app.
        // Otherwise the controls are hidden behind a loading placeholder; the progress indicator
        // is hidden either way.
        if (RadioHolder.getCurrentTrack() != null && !startLoadingSong && (Common.isTV() || !App.graph().connectSDKManager().isPlayingOnTVApp())) {
            setControlsVisible(true);
            imageManager.displayImage(RadioHolder.getCurrentTrack().thumbnailUrl, stationImage, 3);
            if (stationImage.getLayoutParams() != null) {
                stationImage.getLayoutParams().width = (int) getResources().getDimension(R.dimen.radio_image_size);
                stationImage.getLayoutParams().height = (int) getResources().getDimension(R.dimen.radio_image_size);
                stationImage.requestLayout();
            }

            tvSongName.setText(RadioHolder.getCurrentTrack().name);
            tvSongArtistName.setText(String.format(getString(R.string.radio_artist_prefics), RadioHolder.getCurrentTrack().artist));
            tvSongAlbumName.setText(RadioHolder.getCurrentTrack().album);
            // The duration cast to int serves as both the progress bar maximum and the total time
            // label, and progress restarts at 0.
            progressBar.setMax((int) RadioHolder.getCurrentTrack().duration);
            progressBar.setProgress(0);
            tvProgressTime.setText(getDurationString(0));
            tvTotalTime.setText(getDurationString((int) RadioHolder.getCurrentTrack().duration));
        } else {
            setControlsVisible(false);
            tvSongArtistName.setText(R.string.loading);
            drawArtPlaceholder();
        }
        hideProgress();
    }

    @Override
    protected void onToggleStream() {
        // Play needs a current track to start, but pausing a playing stream is always allowed.
        if (!RadioHolder.getStreamManager().isPlaying()) {
            if (RadioHolder.getCurrentTrack() != null) {
                RadioHolder.getStreamManager().toggleStream();
            }
        } else {
            RadioHolder.getStreamManager().toggleStream();
        }
    }

    @Override
    public void setRemoteContent(JSONObject jsonObject) {
        try {
            boolean fullyInactive = true;
            if (jsonObject.has("radio")) {
                JSONObject info = (JSONObject) jsonObject.get("radio");
                // Only a state equal to "active", ignoring case, counts as live; anything else
                // falls through to the inactive branch.
                if (info.has("state") && info.get("state") != null && info.get("state").toString().equalsIgnoreCase("active")) {
                    setControlsVisible(true);
                    String newThumb = info.get("thumbnail_url").toString();
                    if (!newThumb.equals(currentThumbnail)) { //Если трек сменился.
                        currentThumbnail = newThumb; //тогда запоминаем его
                        imageManager.displayImage(newThumb, stationImage, 3);
                        if (stationImage.getLayoutParams() != null) {
                            int imgSize = (int) getResources().getDimension(R.dimen.radio_image_size);
                            stationImage.getLayoutParams().width = imgSize;
                            stationImage.getLayoutParams().height = imgSize;
                            stationImage.requestLayout();
                        }
                    }
                    tvSongName.setText(info.get("track_name").toString());
                    tvSongArtistName.setText(String.format(getString(R.string.radio_artist_prefics), info.get("artist_name").toString()));
                    tvSongAlbumName.setText(info.get("album_name").toString());
                    tvSongArtistName.setVisibility(View.VISIBLE);
                    tvSongName.setVisibility(View.VISIBLE);
                    tvSongAlbumName.setVisibility(View.VISIBLE);

                    //Подстраховка, если АПИ отдаст не правильную единицу в настве
                    // размер трека или времени прошедшего с начала.
                    String duration = info.get("duration").toString();
                    // Non-numeric values are replaced before parsing; for example a duration of
                    // "NaN" becomes "7200", and a progress of "Infinity" becomes "0".
                    if (duration.equalsIgnoreCase("nan") || duration.equalsIgnoreCase("infinity") || duration.equalsIgnoreCase("false")) {
                        duration = "7200";
                    }

                    String elapsedTime = info.get("progress").toString();
                    if (elapsedTime.equalsIgnoreCase("nan") || elapsedTime.equalsIgnoreCase("infinity") || elapsedTime.equalsIgnoreCase("false")) {
                        elapsedTime = "0";
                    }
                    progressBar.setMax(Integer.parseInt(duration));
                    tvProgressTime.setText(getDurationString(Integer.parseInt(elapsedTime)));
                    tvTotalTime.setText(getDurationString(Integer.parseInt(duration)));
                    progressBar.setProgress(Integer.parseInt(elapsedTime));
                    progressBar.setVisibility(View.VISIBLE);
                    tvProgressTime.setVisibility(View.VISIBLE);
                    tvTotalTime.setVisibility(View.VISIBLE);
                    if (info.get("is_playing").toString().equalsIgnoreCase("true")) {
                        setUpButton(playBtn, R.drawable.pause_button);
                    } else {
                        setUpButton(playBtn, R.drawable.play_button);
                    }
                    // The like box is updated only when it has already been bound by
                    // prepareLikeCheckBox.
                    if (likeCheckBox != null) {
                        likeCheckBox.setChecked(info.get("is_liked").toString().equalsIgnoreCase("true"));
                    }
                    fullyInactive = false;
                }
            }

            // Counts consecutive inactive responses rather than time: the eleventh in a row pushes
            // the count above 10 and closes the screen, and any active response resets it to 0.
            if (fullyInactive) {
                inactiveCount++;
                tvSongArtistName.setText(R.string.loading);
                drawArtPlaceholder();
                if (inactiveCount > 10) {
                    closeNowPlaying();
                }
            } else {
                inactiveCount = 0;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * INVISIBLE keeps layout space. The artist field is left out because it carries the "loading"
     * text while the others are hidden.
     */
    private void setControlsVisible(boolean visible) {
        int vis = visible ? View.VISIBLE : View.INVISIBLE;
        CODESViewUtils.setVisibility(playBtn, vis);
        CODESViewUtils.setVisibility(nextBtn, vis);
        CODESViewUtils.setVisibility(likeCheckBox, vis);
        CODESViewUtils.setVisibility(progressBar, vis);
        CODESViewUtils.setVisibility(tvProgressTime, vis);
        CODESViewUtils.setVisibility(tvTotalTime, vis);
        CODESViewUtils.setVisibility(tvSongName, vis);
        CODESViewUtils.setVisibility(tvSongAlbumName, vis);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears pending auto-play, then registers this fragment for state changes and as the
        // manager's timer target, undone in onPause.
        RadioHolder.getStreamManager().clearAutoPlay();
        ((RadioManager) RadioHolder.getStreamManager()).subscribeToRadioStateChanges(this);
        ((RadioManager) RadioHolder.getStreamManager()).setTimer(this);
    }

    @Override
    public void onPause() {
        // When no session is launched, the current track is dropped and a paused manager is
        // disposed. Unsubscribing happens either way, before super.onPause.
        if (!RadioHolder.getStreamManager().isSessionLaunched()) {
            RadioHolder.setCurrentTrack(null);
            if (!RadioHolder.getStreamManager().isPlaying()) {
                RadioHolder.getStreamManager().dispose(true); //Уничтожаем, если на паузе
            }
        }
        ((RadioManager) RadioHolder.getStreamManager()).unSubscribeFromRadioStateChanges();
        ((RadioManager) RadioHolder.getStreamManager()).setTimer(null);
        super.onPause();
    }

    @Override
    public void clear() {
        Timber.d("clear");
        // Stops the TV polling loop first, so stale remote state cannot redraw the reset UI.
        if (stateTimer != null && stateRunnable != null) {
            stateTimer.removeCallbacks(stateRunnable);
        }
        RadioHolder.setCurrentTrack(null);
        tvProgressTime.setText(getDurationString(0));
        progressBar.setProgress(0);
        setUpButton(playBtn, R.drawable.play_button);
        setControlsVisible(false);
        tvSongArtistName.setText(R.string.loading);
        drawArtPlaceholder();
    }

    @Override
    public void parseErrors(final String errorMessage) {
        Timber.w("parseError: %s ", errorMessage);
        // Error kinds are matched by substring. The first three show an alert and close at once. A
        // rate limit restarts playback if a skip had stopped it and then redraws. Anything else
        // closes when the alert is dismissed, or via a toast if there is no activity.
        if (errorMessage.contains("Too Many Devices")) {
            DialogUtils.showAlert(getActivity(), R.string.not_premium_title, R.string.radio_err_many_devices_body);
            closeNowPlaying();
        } else if (errorMessage.contains("Trial Has Expired")) {
            String expiredString = getString(R.string.radio_expired_title) + " " + getString(R.string.radio_expired_text);
            DialogUtils.showAlert(getActivity(), R.string.not_premium_title, expiredString);
            closeNowPlaying();
        } else if (errorMessage.contains("General Error")) {
            DialogUtils.showAlert(getActivity(), R.string.not_premium_title, R.string.network_problems);
            closeNowPlaying();
        } else if (errorMessage.contains("Too Many Requests")) {
            DialogUtils.showAlert(getActivity(), R.string.not_premium_title, R.string.radio_skip);
            if (wasPlaying) {
                RadioHolder.getStreamManager().toggleStream();
            }
            updateInfoUI(false);
        } else {
            if (getActivity() != null) {
                DialogUtils.showAlert(getActivity(), R.string.not_premium_title, errorMessage, (dialogInterface, i) -> closeNowPlaying());
            } else {
                DialogUtils.showShortToast(App.getInstance().getApplicationContext(), errorMessage);
                closeNowPlaying();
            }
        }
    }


    @Override
    public void showErrorDialog() {
        // The positive button advances the current track's station and needs a current track; the
        // negative button disposes the stream manager.
        DialogFactory.createDialogRadioError(getActivity(), R.string.hey, R.string.radio_listening,
                R.string.radio_still_listening, R.string.radio_finished, new DialogFactory.DialogListener() {
                    @Override
                    public void onDialogPositiveButtonClick(DialogInterface dialog, int id) {
                        RadioHolder.getStreamManager().clearAutoPlay();
                        ((RadioManager) RadioHolder.getStreamManager()).requestRadioAdvance(RadioHolder.getCurrentTrack().stationId, false);
                        showProgress();
                    }

                    @Override
                    public void onDialogNegativeButtonClick(DialogInterface dialog, int id) {
                        RadioHolder.getStreamManager().dispose(true);
                    }
                });
    }


    @Override
    public void updatePlayBtn(boolean isPlaying) {
        if (isPlaying) {
            setUpButton(playBtn, R.drawable.pause_button);
        } else {
            setUpButton(playBtn, R.drawable.play_button);
        }
    }

    @Override
    public void updateLikeBtn(boolean isPlaying) {
        Timber.d("updateLikeBtn " + isPlaying);
        // The parameter is whether playback is on; the box is enabled only then. On TV, alpha goes
        // to 1 only when the box is focused, so navigation dimming is kept. An unliked track gets
        // a listener that sends the like, and a liked one gets a no-op listener with the box
        // checked.
        if (isPlaying) {
            likeCheckBox.setEnabled(true);
            if (likeCheckBox.isFocused() || !Common.isTV()) {
                likeCheckBox.setAlpha(1f);
            }
            if (!((RadioManager) RadioHolder.getStreamManager()).isRadioLiked()) {
                AnimationUtils.setAnimationAtCheckedChangeListener(likeCheckBox, (view) -> NowPlayingTrackFragment.this.likeTrackChecked());
            } else {
                AnimationUtils.setAnimationAtCheckedChangeListener(likeCheckBox, (view) -> {//На случай повторного переключени
                });
                likeCheckBox.setChecked(true);
            }
        } else {
            likeCheckBox.setEnabled(false);
            likeCheckBox.setAlpha(0.5f);
        }
    }

    private void skipSong() {
        Timber.d("skipSong");
        // Runs locally only when the TV command is not sent. It shows loading, remembers whether
        // playback was on, toggles the stream and requests the next track on the current track's
        // station; updateInfoUI(true) keeps the current track, so getCurrentTrack still resolves.
        if (!sendTVCommand("state://next")) {
            updateInfoUI(true);
            if (RadioHolder.getStreamManager().isPlaying()) {
                wasPlaying = true;
            }
            RadioHolder.getStreamManager().clearAutoPlay();
            RadioHolder.getStreamManager().toggleStream();
            likeCheckBox.setChecked(false);

            ((RadioManager) RadioHolder.getStreamManager()).requestRadioAdvance(RadioHolder.getCurrentTrack().stationId, true);
            showProgress();
        }
    }
}
