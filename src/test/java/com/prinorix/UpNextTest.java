/*
 * Plays episodes to their end and exercises the TV up-next screen. ExoPlayer's package is
 * instrumented, and audio and instrumentation are shadowed. A finished playback starts
 * TVVideoSuggestionActivity, which shows the next episode and suggestions and counts down. The
 * tests read its views, let time pass with playUntil or step, and then check the next started
 * activity or RoutingManager to see what was chosen. autoplays repeats the countdown for one
 * episode to find where autoplay stops. The last test drives the lifecycle by hand to show the
 * countdown holds while the screen is stopped.
 */
package com.prinorix;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prinorix.entity.Video;
import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.video.AbstractVideoSuggestionActivity;
import com.prinorix.ui.video.tv.TVVideoSuggestionActivity;
import com.prinorix.video.PlaybackActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static com.prinorix.AppHost.close;
import static com.prinorix.UserSteps.episode;
import static com.prinorix.AppHost.nextStarted;
import static com.prinorix.AppHost.open;
import static com.prinorix.AppHost.playUntil;
import static com.prinorix.AppHost.press;
import static com.prinorix.UserSteps.pressTile;
import static com.prinorix.AppHost.requests;
import static com.prinorix.UserSteps.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television", shadows = {RealTimeAudioTrack.class, ParcelingInstrumentation.class},
        instrumentedPackages = "com.google.android.exoplayer2")
public class UpNextTest {

    @Test
    public void theEndOfAnEpisodeCountsDownToTheNextOneOrTheUsersChoice() throws Exception {
        CODESMainActivity main = AppHost.launch(null);
        // pressTile presses OK on the tile; the centre press that follows starts playback, whose
        // intent open turns into a running PlaybackActivity.
        pressTile(main, "New Episodes", "Moon Picnic");
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        PlaybackActivity play = open(main, nextStarted(), PlaybackActivity.class);
        // By the time open returns, playback has reached the end. The next started activity is the
        // up-next screen, and the playback activity is finishing.
        Intent end = nextStarted();
        assertTrue(play.isFinishing());
        TVVideoSuggestionActivity upNext = open(play, end, TVVideoSuggestionActivity.class);
        // The finish_view request is read after the playback activity is destroyed. Its id v2 and
        // its 25 seconds watched are those of the episode that just ended.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(play);
        List<Map<String, String>> finished = requests("finish_view");
        assertEquals("v2", finished.get(0).get("id"));
        assertEquals(25, new JSONObject(finished.get(0).get("event_parameters")).getInt("seconds_watched"));

        // The next episode and the suggestions show; the countdown then plays the next episode.
        playUntil(3, () -> "Comet Chase".equals(text(upNext, R.id.tvNameEpisode)));
        assertEquals("Hope you enjoyed\nMoon Picnic", text(upNext, R.id.tvTitle));
        assertEquals(2, ((RecyclerView) upNext.findViewById(R.id.rvSuggested)).getAdapter().getItemCount());
        // Once the countdown shows 8, the screen must finish within ten more seconds of playUntil
        // time.
        playUntil(3, () -> "8".equals(text(upNext, R.id.txtTime)));
        playUntil(10, upNext::isFinishing);
        // afterward returns the playback the countdown started; its episode is the one that
        // follows Moon Picnic.
        assertEquals("Comet Chase", episode(afterward(upNext, main)).getName());

        // The user continues at once, picks a suggested show or returns to the menu.
        TVVideoSuggestionActivity again = open(main, end, TVVideoSuggestionActivity.class);
        playUntil(3, () -> "Comet Chase".equals(text(again, R.id.tvNameEpisode)));
        again.findViewById(R.id.btnContinueWatching).performClick();
        assertEquals("Comet Chase", episode(afterward(again, main)).getName());

        TVVideoSuggestionActivity pick = open(main, end, TVVideoSuggestionActivity.class);
        RecyclerView suggested = pick.findViewById(R.id.rvSuggested);
        playUntil(3, () -> suggested.getChildCount() == 2);
        suggested.getChildAt(0).findViewById(R.id.item_layout).performClick();
        // Picking a suggestion starts no playback; instead the main screen goes on to show the
        // suggested show.
        assertNull(afterward(pick, main));
        playUntil(3, () -> UserSteps.screen(main).contains("Garden Friends"));

        TVVideoSuggestionActivity back = open(main, end, TVVideoSuggestionActivity.class);
        back.findViewById(R.id.btnReturnToMenu).performClick();
        assertNull(afterward(back, main));
        // Return to menu leaves RoutingManager with no route, so nothing is queued to open.
        assertTrue(RoutingManager.isEmpty());
    }

    @Test
    public void autoplayStopsAtItsLimitsAndBeforeAPremiumEpisode() {
        CODESMainActivity main = AppHost.launch(null);
        String moonPicnic = "{\"type\":\"video\",\"id\":\"v2\",\"parent_id\":\"s1\",\"parent_type\":\"show\",\"duration\":";
        // Worked cases: with a 25-second duration, three countdowns in a row play v3, v3 and then
        // nothing. With a 1000-second duration, only the first of two plays v3. Episode v10 of
        // show s3 is never followed automatically.
        assertEquals(Arrays.asList("v3", "v3", null), autoplays(main, video(moonPicnic + "25}"), 3));
        assertEquals(Arrays.asList("v3", null), autoplays(main, video(moonPicnic + "1000}"), 2));
        Video fiveKnights = video("{\"type\":\"video\",\"id\":\"v10\",\"parent_id\":\"s3\",\"parent_type\":\"show\",\"duration\":19}");
        assertEquals(Collections.singletonList(null), autoplays(main, fiveKnights, 1));
    }

    @Test
    public void theCountdownWaitsWhileTheUpNextScreenIsLeft() {
        CODESMainActivity main = AppHost.launch(null);
        Video moonPicnic = video("{\"type\":\"video\",\"id\":\"v2\",\"parent_id\":\"s1\",\"parent_type\":\"show\",\"duration\":25}");
        // Starts the up-next screen directly, without any playback, using the same arguments
        // autoplays passes.
        AbstractVideoSuggestionActivity.startActivity(main, moonPicnic, "mp4", "h264", "20", "20", "s1");
        TVVideoSuggestionActivity upNext = open(main, nextStarted(), TVVideoSuggestionActivity.class);
        playUntil(3, () -> "8".equals(text(upNext, R.id.txtTime)));
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(upNext);
        system.callActivityOnStop(upNext);
        // A paused and stopped screen gets 150 steps, yet it must neither finish nor route, so the
        // countdown does not run while the screen is left.
        for (int i = 0; i < 150; i++) AppHost.step();
        assertFalse(upNext.isFinishing());
        assertTrue(RoutingManager.isEmpty());

        system.callActivityOnRestart(upNext);
        system.callActivityOnStart(upNext);
        system.callActivityOnResume(upNext);
        // After restart, start and resume, the countdown carries on and routes to v3 within 12
        // seconds.
        playUntil(12, upNext::isFinishing);
        assertEquals("v3", ((Video) RoutingManager.getCurrentRouting()).getId());
    }

    /** Lets the up-next screen of an episode count down the given times in a row; returns what each played. */
    private static List<String> autoplays(CODESMainActivity main, Video episode, int times) {
        List<String> played = new ArrayList<>();
        for (int i = 0; i < times; i++) {
            AbstractVideoSuggestionActivity.startActivity(main, episode, "mp4", "h264", "20", "20", episode.getParentId());
            TVVideoSuggestionActivity upNext = open(main, nextStarted(), TVVideoSuggestionActivity.class);
            playUntil(15, upNext::isFinishing);
            // null records a countdown that ended without routing anywhere.
            played.add(RoutingManager.isEmpty() ? null : ((Video) RoutingManager.getCurrentRouting()).getId());
            // Popping the route the countdown pushed leaves RoutingManager empty, so the next
            // round's isEmpty check sees only its own result.
            if (!RoutingManager.isEmpty()) RoutingManager.popRoute();
            close(upNext, main, null);
        }
        return played;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Closes the finished up-next screen onto the main screen and returns the playback it started, if any. */
    private static Intent afterward(TVVideoSuggestionActivity upNext, CODESMainActivity main) {
        // Five steps let the start of a playback be recorded; with none recorded the method
        // returns null.
        close(upNext, main, null);
        for (int i = 0; i < 5; i++) AppHost.step();
        // getNextStartedActivity removes the start it returns, so each call sees only starts
        // recorded since the previous one.
        return org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
