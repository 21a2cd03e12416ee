package com.prinorix;

import android.os.Looper;
import android.widget.TextView;

import com.prinorix.entity.Message.Frequency;
import com.prinorix.entity.Message.MessageConfiguration;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.dialog.MessageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class MessagesTest {

    private static final long HOUR = 3600 * 1000L;

    @Test
    public void theHomeSectionsMessageShowsItsCountdownAndComesBackOnlyInANewSession() {
        CODESMainActivity main = AppHost.launch(null);
        MessageFragment message = UserSteps.waitForShown(main, MessageFragment.class);
        TextView countdown = message.getDialog().findViewById(R.id.countdown);
        AppHost.waitUntil(() -> "8".contentEquals(countdown.getText()));
        assertEquals("Learn more", ((TextView) message.getDialog().findViewById(R.id.link)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(message.isAdded());

        RoutingManager.route(main, "section://radio");
        RoutingManager.route(main, "section://home");
        for (int i = 0; i < 50; i++) AppHost.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("message"));

        MessageManager.getInstance().markSessionStart();
        RoutingManager.route(main, "section://radio");
        RoutingManager.route(main, "section://home");
        UserSteps.waitForShown(main, MessageFragment.class);
    }

    @Test
    public void frequencyRulesDecideWhetherAMessageFiresAgain() {
        long now = System.currentTimeMillis();
        assertTrue(fires("once", MessageConfiguration.NEVER_EXECUTED));
        assertFalse(fires("once", now - HOUR));
        MessageManager.getInstance().markSessionStart();
        assertTrue(fires("session", now - HOUR));
        assertFalse(fires("session", System.currentTimeMillis() + 1));
        assertTrue(fires("all", now));
        assertFalse(fires("none", MessageConfiguration.NEVER_EXECUTED));
        assertFalse(fires("daily", now - 2 * HOUR));
        assertTrue(fires("daily", now - 25 * HOUR));
        assertFalse(fires("weekly", now - 48 * HOUR));
        assertTrue(fires("weekly", now - 8 * 24 * HOUR));
        assertFalse(fires("monthly", now - 10 * 24 * HOUR));
        assertTrue(fires("monthly", now - 31 * 24 * HOUR));
        assertTrue(fires("60000", now - 2 * 60000));
        assertFalse(fires("60000", now - 30000));
        assertFalse(fires("Daily", now - 25 * HOUR));
    }

    private static boolean fires(String frequency, long lastExecuted) {
        return Frequency.shouldFire(new MessageConfiguration(frequency, lastExecuted));
    }
}
