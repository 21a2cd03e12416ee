/*
 * Tests the radio: station tiles start the tracks the server picks, D-pad keys skip and like,
 * autoplay stops at its limits, the notification's actions pause and stop, the server's refusals
 * show dialogs, and the parental lock blocks a station. The start helper launches the app, logs in
 * and registers five tracks with their lengths in seconds, and it sets the main field that every
 * key press and screen read relies on, so it must run first. openStation routes to the radio
 * section and presses a tile. playing and listenUntilAsked then read the current track and the
 * play state from RadioHolder.
 */
package com.prinorix;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.prinorix.app.App;
import com.prinorix.entity.RadioTrack;
import com.prinorix.manager.RoutingManager;
import com.prinorix.radio.RadioHolder;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.nowplaying.NowPlayingTrackFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class RadioTest {

    /**
     * This is the limit dialog's text; listenUntilAsked loops until it appears.
     */
    private static final String STILL_LISTENING = "Are you still listening?";
    /**
     * Set by start and used by every helper that presses keys or reads the screen.
     */
    private CODESMainActivity main;

    @Test
    public void aStationTilePlaysTheServersTrackThenNextAndLike() {
        start(UserSteps.newUser());
        openStation(0);
        AppHost.waitUntil(() -> playing("t1"));
        List<String> texts = UserSteps.screen(main);
        // The screen texts are the failure message, so a miss shows what was on screen. "00 : 20"
        // matches the 20 seconds that start gives t1.
        assertTrue(texts.toString(), texts.containsAll(List.of("Morning Song", "by The Dots", "Sunrise", "00 : 20")));

        // Controls are reached by D-pad position: one step right and a press skips to the next
        // track, and from there two steps left and a press likes the song.
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> playing("t2") && UserSteps.screen(main).contains("Clap Your Hands"));

        AppHost.press(main, KeyEvent.KEYCODE_DPAD_LEFT);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_LEFT);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("You liked this song!"));
    }

    @Test
    public void autoplayStopsAtTheConfiguredPlaysAndAtTheConfiguredTime() {
        start(UserSteps.newUser());
        openStation(0);
        // services.radio.max_autoplays is 5: the fifth track that ends asks instead of playing on.
        assertEquals(List.of("t1", "t2", "t3", "t4", "t1"), listenUntilAsked());
        // Fifty idle rounds give a queued next track every chance to start before the player is
        // checked to have stopped.
        for (int i = 0; i < 50; i++) AppHost.idle();
        assertFalse(RadioHolder.getStreamManager().isPlaying());

        // max_autotime is 1800 seconds: one track of half an hour reaches it.
        AppHost.addMedia("t2", 1800);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(() -> !UserSteps.dialogTexts().contains(STILL_LISTENING));
        // After resuming, only t2 plays before the dialog returns, because its half hour reaches
        // the time limit by itself.
        assertEquals(List.of("t2"), listenUntilAsked());
    }

    @Test
    public void theRadioNotificationShowsTheTrackAndItsActionsPauseAndStop() throws Exception {
        start(UserSteps.newUser());
        openStation(0);
        AppHost.waitUntil(() -> playing("t1"));
        // The first action is the pause/play toggle; its title reads "Pause" while the track
        // plays.
        Notification shown = radioNotification();
        assertEquals("The Dots", shadowOf(shown).getContentText());
        assertEquals("Pause", shown.actions[0].title);

        // After pausing, the same action's title must turn to "Play". The second action stops the
        // radio, and the notification with the track's title must then disappear.
        shown.actions[0].actionIntent.send();
        AppHost.waitUntil(() -> !RadioHolder.getStreamManager().isPlaying() && "Play".contentEquals(radioNotification().actions[0].title));
        radioNotification().actions[1].actionIntent.send();
        AppHost.waitUntil(() -> radioNotification() == null);
    }

    @Test
    public void theServersRefusalsShowTheirDialogs() {
        // The server refuses this account with the free-time message, and the now-playing screen
        // must not open.
        start("lapsed@example.com");
        openStation(0);
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("Your free listening time is over. Upgrade to Premium to keep listening.") && !nowPlayingShown());

        UserSteps.logIn(main, UserSteps.newUser());
        // Two other device ids take the radio under the same token, so the third request from this
        // device is refused as too many devices.
        listenElsewhere("tv-1");
        listenElsewhere("tv-2");
        openStation(0);
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("The radio is playing on too many devices.") && !nowPlayingShown());

        // A new account is logged in before each case, so the earlier refusal does not decide the
        // next one.
        UserSteps.logIn(main, UserSteps.newUser());
        openStation(0);
        AppHost.waitUntil(() -> playing("t1"));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        // From t1, six skips go t2, t3, t4, t1, t2, t3. The refused seventh skip therefore leaves
        // t3 playing.
        String[] skips = {"t2", "t3", "t4", "t1", "t2", "t3"};
        for (String next : skips) {
            AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
            // next is a fresh variable in each pass, which lets the lambda capture it.
            AppHost.waitUntil(() -> playing(next));
        }
        // radio.max_skips is 6 an hour: the seventh is refused and the song plays on.
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("Upgrade to Premium to skip songs."));
        AppHost.waitUntil(() -> playing("t3"));
        assertTrue(nowPlayingShown());
    }

    @Test
    public void theRadioLockOfParentalControlsBlocksAnAgeRestrictedStationUntilTurnedOff() {
        start(UserSteps.newUser());
        // The tile at place 1 is age-restricted, so pressing it shows the parental lock dialog
        // instead of playing.
        openStation(1);
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("The radio is locked by parental controls."));
        assertFalse(nowPlayingShown());
        // The dialog is dismissed before routing away.
        ShadowDialog.getLatestDialog().dismiss();

        RoutingManager.route(main, "nav://parentalcontrols");
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("Parental controls"));
        // One step down and one step right change the radio lock, turning it off as the test's
        // name says. Back then returns to the station screen, whose "Lullaby Lane" text is
        // awaited.
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("Lullaby Lane"));
        // Pressing the tile again now plays t5.
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> playing("t5"));
    }

    private void start(String user) {
        main = AppHost.launch(null);
        UserSteps.logIn(main, user);
        // Each entry is a track id and its length in seconds as text; the length is parsed before
        // being registered.
        String[][] media = {{"t1", "20"}, {"t2", "18"}, {"t3", "22"}, {"t4", "19"}, {"t5", "25"}};
        for (String[] t : media) AppHost.addMedia(t[0], Integer.parseInt(t[1]));
    }


    /** Opens the radio section and presses the station tile at the given place. */
    private void openStation(int place) {
        // The wait for "Sing-Along Radio" makes sure the tiles are on screen before the right
        // presses count places from the first tile.
        RoutingManager.route(main, "section://radio");
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("Sing-Along Radio"));
        for (int i = 0; i < place; i++) AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static boolean playing(String trackId) {
        RadioTrack track = RadioHolder.getCurrentTrack();
        // A missing track counts as not playing. Otherwise the id must match and the stream
        // manager must report playing.
        return track != null && track.trackId.equals(trackId) && RadioHolder.getStreamManager().isPlaying();
    }

    private Notification radioNotification() {
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // The notification for t1 is found by its title; contentEquals compares it against the
            // CharSequence the shadow returns.
            if ("Morning Song".contentEquals(shadowOf(n).getContentTitle())) return n;
        }
        return null;
    }

    private boolean nowPlayingShown() {
        // The now-playing screen counts as shown only when it is the fragment currently in
        // rootLayout.
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.rootLayout);
        return shown instanceof NowPlayingTrackFragment;
    }

    /**
     * Lets the radio play on, the clock jumping while a track plays, and returns the tracks that
     * started until the limit dialog shows.
     */
    private List<String> listenUntilAsked() {
        List<String> started = new ArrayList<>();
        // This deadline uses real time, separate from the looper clock that idleFor advances.
        // After 60 real seconds without the dialog, the test fails with the tracks seen so far.
        long end = System.currentTimeMillis() + 60000;
        while (!UserSteps.dialogTexts().contains(STILL_LISTENING)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not asked after " + started);
            RadioTrack track = RadioHolder.getCurrentTrack();
            if (track != null && RadioHolder.getStreamManager().isPlaying()) {
                // A track is recorded only when its id differs from the last one recorded, so a
                // track seen over several rounds counts once.
                if (started.isEmpty() || !started.get(started.size() - 1).equals(track.trackId)) started.add(track.trackId);
                // The looper clock jumps 30 seconds only while something plays. That carries a
                // 20-second track such as t1 past its end in one step.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            }
            // The idle runs in every round, including between tracks, so loading of the next track
            // can progress.
            AppHost.idle();
        }
        return started;
    }


    /** Another device of the signed-in account asks the server for the radio. */
    private static void listenElsewhere(String deviceId) {
        // The request asks for station r1 under the current token with a different device id,
        // which counts as one more device of the account.
        UserSteps.server("GET", "/api/radio/play?station_id=r1&device_id=" + deviceId + "&auth_token=" + App.getInstance().getToken());
    }
}
