/*
 * Robolectric tests of casting. The show screen connects to one of two discovered devices: a TV
 * app reached through MultiScreenService, or a cast receiver driven through its MediaControl and
 * VolumeControl. The tests then check that the now playing screen's controls reach the device and
 * that the device's position shows on screen. Time moves only through clock, which steps the main
 * looper one second at a time and idles AppHost after each step. tvState reads the TV app's state
 * over a second MultiScreenService connection to the same device. start must run first in each
 * test, because it sets the activity field that every helper reads.
 */
package com.prinorix;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.MultiScreenService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.prinorix.app.App;
import com.prinorix.manager.RoutingManager;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.RadioService;
import com.prinorix.tv.ConnectSdkFragment;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.nowplaying.NowPlayingEpisodeFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class CastingTest {
    /**
     * Set by start, and read by every helper that looks up fragments or sends keys.
     */
    private CODESMainActivity main;

    @Test
    public void anEpisodeOpenedWhileConnectedToTheTvAppPlaysThereAndItsAnswersShow() throws Exception {
        // Every test first launches the app and logs in a newly created user.
        start();
        openShow();
        connect("TV");
        // Two seconds after the TV is ready the app initializes it with the show, five seconds later it signs it in.
        clock(8);
        // Read back over a separate connection, so this shows what the TV itself holds after
        // initialization and sign-in.
        JSONObject tv = tvState();
        assertEquals("s1", tv.getString("show"));
        // The TV is signed in with the app's current token followed by "/Android".
        assertEquals(App.getInstance().getToken() + "/Android", tv.getString("token"));

        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // Each poll calls tvState, which opens a new remote connection. The wait ends only once
        // the TV is playing episode v1.
        AppHost.waitUntil(() -> nowPlaying() != null && "v1".equals(video().optString("id")) && video().optBoolean("is_playing"));
        clock(5);
        AppHost.waitUntil(() -> shownSeconds() >= 5);
        // On the TV app the volume controls stay invisible. The cast receiver test, by contrast,
        // uses the volume bar.
        assertEquals(View.INVISIBLE, nowPlaying().getView().findViewById(R.id.volume_container).getVisibility());

        // The pause check lets one second settle, records the shown time, and then expects it
        // unchanged after three more seconds.
        nowPlaying().getView().findViewById(R.id.radio_play_btn).performClick();
        AppHost.waitUntil(() -> !video().optBoolean("is_playing"));
        clock(1);
        String paused = text(R.id.radio_progress_time);
        clock(3);
        assertEquals(paused, text(R.id.radio_progress_time));

        // 70 seconds shows as "01 : 10", since 70 = 1 × 60 + 10.
        seek(70);
        AppHost.waitUntil(() -> text(R.id.radio_progress_time).equals("01 : 10"));

        nowPlaying().getView().findViewById(R.id.ui_media_controller_forward).performClick();
        // optInt defaults to -1, so a state that has no progress field cannot pass as 0.
        AppHost.waitUntil(() -> text(R.id.radio_progress_time).equals("00 : 00") && video().optInt("progress", -1) == 0);

        // BACK while the TV plays: the screen below stays, and casting again shows the TV's state.
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        // Three seconds pass after BACK so that any delayed screen change has happened before the
        // check.
        clock(3);
        // BACK closes only the now playing screen, and the show screen below it stays visible.
        assertTrue(nowPlaying() == null && assets().isVisible());
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> nowPlaying() != null && "v1".equals(video().optString("id")));
        clock(3);
        // The shown time keeps counting from the TV's position after the screen opens again.
        AppHost.waitUntil(() -> shownSeconds() >= 3);
    }

    @Test
    public void onACastReceiverTheEpisodeIsCommandedThroughItsMediaControlAndVolume() {
        start();
        // The two media entries are registered before playback starts.
        AppHost.addMedia("v4", 27);
        AppHost.addMedia("v5", 24);
        playFirstEpisodeOnCast();
        // The first episode on the cast receiver is titled Ring Planet.
        assertEquals("Ring Planet", text(R.id.radio_song_name));
        clock(5);
        AppHost.waitUntil(() -> shownSeconds() >= 5);

        SeekBar volume = nowPlaying().getView().findViewById(R.id.volume_progress_bar);
        // The volume bar starts at 100.
        assertEquals(100, volume.getProgress());
        volume.setProgress(30);
        // setProgress alone does not report a user change, so the listener is called directly with
        // fromUser true, as a drag would do.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 30, true);
        float[] heard = {-1};
        receiver().getVolumeControl().getVolume(new VolumeControl.VolumeListener() {
            @Override public void onSuccess(Float level) { heard[0] = level; }
            @Override public void onError(ServiceCommandError error) { }
        });
        // A bar value of 30 out of 100 must reach the receiver as the level 0.3f, and the two are
        // compared exactly.
        AppHost.waitUntil(() -> heard[0] == 0.3f);

        nowPlaying().getView().findViewById(R.id.radio_play_btn).performClick();
        // On the cast receiver, pausing shows in the app's own stream manager rather than in a TV
        // state.
        AppHost.waitUntil(() -> !RadioHolder.getStreamManager().isPlaying());
        clock(1);
        String paused = text(R.id.radio_progress_time);
        clock(3);
        assertEquals(paused, text(R.id.radio_progress_time));
        // 12 seconds shows as "00 : 12".
        seek(12);
        clock(1);
        AppHost.waitUntil(() -> text(R.id.radio_progress_time).equals("00 : 12"));

        nowPlaying().getView().findViewById(R.id.ui_media_controller_forward).performClick();
        // Forward moves on to the next episode, Star Map, and playback keeps going.
        AppHost.waitUntil(() -> text(R.id.radio_song_name).equals("Star Map") && RadioHolder.getStreamManager().isPlaying());
    }

    @Test
    public void anEpisodePausedOnTheCastReceiverItselfPlaysOnWhenThePlayButtonIsPressed() {
        start();
        AppHost.addMedia("v4", 27);
        playFirstEpisodeOnCast();
        // The receiver's own remote pauses it; the play button then resumes it.
        receiver().getMediaControl().pause(null);
        clock(2);
        // The position recorded here is the one shown after two seconds in the paused state.
        int paused = shownSeconds();
        nowPlaying().getView().findViewById(R.id.radio_play_btn).performClick();
        clock(3);
        // At least three seconds past the paused position proves that the play button resumed the
        // receiver.
        AppHost.waitUntil(() -> shownSeconds() >= paused + 3);
    }

    @Test
    public void whileConnectedTheRadioPlaysOnTheDeviceThroughTheRemotePlayer() {
        start();
        // This media entry is registered before the radio station opens.
        AppHost.addMedia("t1", 20);
        openShow();
        // Connecting before the radio starts makes the station's track go to the receiver rather
        // than to a local player.
        connect("Cast");
        // On a device the radio service is first created when a station opens, here after connecting.
        AppHost.runService(RadioService.class);
        // The radio section opens through the same routing used for links.
        RoutingManager.route(main, "section://radio");
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("Sing-Along Radio"));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> RadioHolder.getCurrentTrack() != null && RadioHolder.getStreamManager().isPlaying());
        assertTrue(UserSteps.screen(main).contains("Morning Song"));
        clock(4);
        long[] position = {-1};
        receiver().getMediaControl().getPosition(new MediaControl.PositionListener() {
            @Override public void onSuccess(Long at) { position[0] = at; }
            @Override public void onError(ServiceCommandError error) { }
        });
        // The receiver reports its position in milliseconds, so four seconds on the clock mean at
        // least 4000.
        AppHost.waitUntil(() -> position[0] >= 4000);
    }

    private void start() {
        main = AppHost.launch(null);
        UserSteps.logIn(main, UserSteps.newUser());
    }

    /** Opens the first tile of the main screen, the show Rocket Pals. */
    private void openShow() {
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        // The wait covers both the fragment and the episode name, so that the show's episodes are
        // on screen before any key is pressed.
        AppHost.waitUntil(() -> assets() != null && UserSteps.screen(main).contains("Blast Off"));
    }

    /** Connects the show's screen to the cast receiver and plays its first episode there. */
    private void playFirstEpisodeOnCast() {
        openShow();
        connect("Cast");
        // Down then center selects and opens the first episode below the show header.
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> nowPlaying() != null && RadioHolder.getStreamManager().isPlaying());
    }

    private ConnectSdkFragment assets() {
        // Returns the first ConnectSdkFragment among the activity's fragments, or null if there is
        // none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof ConnectSdkFragment) return (ConnectSdkFragment) f;
        return null;
    }

    /** Presses the cast button of the show's screen (hidden on a TV) and picks the device whose name starts so. */
    private void connect(String name) {
        // The handler is called directly, because the button is hidden on a TV.
        assets().onChromeCastButtonClicked();
        // The device picker is the list view inside the most recently shown dialog.
        ListView picker = UserSteps.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0);
        // Both devices must be discovered before one is picked by name.
        AppHost.waitUntil(() -> picker.getCount() == 2);
        // Index 0 is chosen when its text starts with the name, and index 1 otherwise. With the
        // two entries, a name such as "TV" or "Cast" therefore always selects its own device.
        int place = String.valueOf(picker.getItemAtPosition(0)).startsWith(name) ? 0 : 1;
        picker.performItemClick(null, place, place);
        // The test goes on only once the app's connect SDK manager reports a connection.
        AppHost.waitUntil(() -> App.graph().connectSDKManager().isConnected());
    }

    /** The cast receiver the app is connected to. */
    private static ConnectableDevice receiver() {
        // Devices are told apart by the prefix of their friendly name.
        for (ConnectableDevice device : DiscoveryManager.getInstance().getDevices()) if (device.getFriendlyName().startsWith("Cast")) return device;
        throw new AssertionError("no cast receiver");
    }


    /** Drags the progress bar of the now playing screen to the given second. */
    private void seek(int second) {
        SeekBar bar = nowPlaying().getView().findViewById(R.id.radio_progress_bar);
        // The listener sees a whole drag, with a start, a progress change and a stop, so the
        // screen handles it as a user seek.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(second);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The state the TV app reports to a second remote connected to it. */
    private JSONObject tvState() throws Exception {
        MultiScreenService app = null;
        // When several services match, the last MultiScreenService found is used.
        for (ConnectableDevice device : DiscoveryManager.getInstance().getDevices()) {
            for (DeviceService service : device.getServices()) if (service instanceof MultiScreenService) app = (MultiScreenService) service;
        }
        ServiceDescription description = new ServiceDescription();
        description.setDevice(app.getDevice());
        // A second service object over the same device acts as another remote, apart from the
        // app's own connection.
        MultiScreenService remote = new MultiScreenService(description, new ServiceConfig());
        remote.connect();
        AppHost.waitUntil(remote::isTVConnected);
        JSONObject[] answer = {null};
        remote.sendTVCommand("state://retrieve", new Launcher.AppInfoListener() {
            @Override public void onSuccess(AppInfo info) { answer[0] = info.getRawData(); }
            @Override public void onError(ServiceCommandError error) { }
        });
        AppHost.waitUntil(() -> answer[0] != null);
        // The answer's raw data holds the state under the key "state".
        return answer[0].getJSONObject("state");
    }

    /**
     * The checked exception is wrapped so that this can be called inside waitUntil lambdas. A
     * state with no video becomes an empty object, so optString gives "" and optBoolean gives
     * false.
     */
    private JSONObject video() {
        try {
            JSONObject video = tvState().optJSONObject("video");
            return video == null ? new JSONObject() : video;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private NowPlayingEpisodeFragment nowPlaying() {
        // Only the fragment in the root layout container counts, so the now playing screen is null
        // as soon as anything else replaces it there.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.rootLayout);
        return shown instanceof NowPlayingEpisodeFragment ? (NowPlayingEpisodeFragment) shown : null;
    }

    private String text(int id) {
        return ((TextView) nowPlaying().getView().findViewById(id)).getText().toString();
    }

    /** The position the now playing screen shows, in seconds. */
    private int shownSeconds() {
        // "01 : 10" splits into 1 and 10, which gives 1 × 60 + 10 = 70.
        String[] minutesAndSeconds = text(R.id.radio_progress_time).split(" : ");
        return Integer.parseInt(minutesAndSeconds[0]) * 60 + Integer.parseInt(minutesAndSeconds[1]);
    }

    /** Lets the given seconds pass on the main looper's clock, which the stand-in TV keeps time by too. */
    private void clock(int seconds) {
        // Stepping one second at a time, with an idle after each step, lets work posted by each
        // tick run before the next tick, as it would in real time.
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            AppHost.idle();
        }
    }

}
