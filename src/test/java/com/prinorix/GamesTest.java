package com.prinorix;

import android.app.Instrumentation;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.game.GameActivity;
import com.prinorix.ui.video.AdsActivity;
import com.prinorix.ui.view.custom.GameWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Play section's book tiles need the book engine's native methods, no-ops once instrumented;
 * GameActivity is instrumented so that its wall clock (which times a game) is the host's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television", instrumentedPackages = {"com.prinorix.bookengine", "com.prinorix.ui.game"},
        shadows = ParcelingInstrumentation.class)
public class GamesTest {

    @Test
    public void aGameTileOpensTheGamesPageAtItsSizeAndOrientationAndCountsAViewAfter15Seconds() {
        CODESMainActivity main = openPlaySection();
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        GameActivity game = AppHost.waitForActivity(GameActivity.class);
        GameWebView web = game.findViewById(R.id.game_view);
        assertEquals("http://127.0.0.1:8090/games/g1.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        // The 960x720 screen less the 50 px top and the 24 px status bar leaves 960x646: the 800x480
        // game scales by 1.2 to 960x576, centred 35 px from the top and the bottom.
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) web.getLayoutParams();
        assertEquals(List.of(0, 35, 0, 35), List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        game.onBackPressed();
        assertTrue(game.isFinishing());
        AppHost.waitUntil(() -> AppHost.requests("increment_game_views").size() == 1);
        assertEquals("g1", AppHost.requests("increment_game_views").get(0).get("id"));
    }

    @Test
    public void aGameWithAdsLoadsItsPageOnlyAfterThePreRollAndCancellingTheAdLeavesTheGame() {
        CODESMainActivity main = openPlaySection();
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(UserSteps.screen(main).contains("Color Splash"));
        for (int result : new int[]{AdsActivity.RESULT_CANCEL, AdsActivity.RESULT_COMPLETE}) {
            AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
            GameActivity game = AppHost.waitForActivity(GameActivity.class);
            AdsActivity ads = AppHost.waitForActivity(AdsActivity.class);
            assertEquals("g2", ads.getIntent().getStringExtra("id"));
            GameWebView web = game.findViewById(R.id.game_view);
            assertNull(shadowOf(web).getLastLoadedUrl());
            if (result == AdsActivity.RESULT_CANCEL) ads.onBackPressed();
            AppHost.waitUntil(ads::isFinishing);
            AppHost.close(ads, game, ads.getIntent());
            assertEquals(result, shadowOf(ads).getResultCode());
            assertEquals(result == AdsActivity.RESULT_CANCEL, game.isFinishing());
            if (result == AdsActivity.RESULT_COMPLETE) {
                assertEquals("http://127.0.0.1:8090/games/g2.html", shadowOf(web).getLastLoadedUrl());
            }
        }
    }

    @Test
    public void aGameWithAdsLoadsItsPageAgainWhenTheUserComesBackAfterLeavingIt() {
        CODESMainActivity main = openPlaySection();
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        GameActivity game = AppHost.waitForActivity(GameActivity.class);
        AdsActivity ads = AppHost.waitForActivity(AdsActivity.class);
        AppHost.waitUntil(ads::isFinishing);
        AppHost.close(ads, game, ads.getIntent());
        GameWebView web = game.findViewById(R.id.game_view);
        assertEquals("http://127.0.0.1:8090/games/g2.html", shadowOf(web).getLastLoadedUrl());

        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(game);
        system.callActivityOnStop(game);
        system.callActivityOnRestart(game);
        system.callActivityOnStart(game);
        system.callActivityOnResume(game);
        assertEquals("http://127.0.0.1:8090/games/g2.html", shadowOf(web).getLastLoadedUrl());
    }

    private static CODESMainActivity openPlaySection() {
        CODESMainActivity main = AppHost.launch(null);
        RoutingManager.route(main, "section://play");
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("Star Match"));
        return main;
    }
}
