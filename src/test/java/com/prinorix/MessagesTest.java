package com.prinorix;

import android.os.Looper;
import android.widget.TextView;

import com.google.gson.Gson;
import com.prinorix.entity.InitialConfiguration;
import com.prinorix.entity.Message;
import com.prinorix.entity.Message.Frequency;
import com.prinorix.entity.Message.MessageConfiguration;
import com.prinorix.event.InitialConfigurationLoadedEvent;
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
    public void theLaunchMessageShowsAtEveryStartAndTheRadioSectionsOnlyAtTheFirst() {
        CODESMainActivity main = AppHost.launch(null);
        MessageFragment message = UserSteps.waitForShown(main, MessageFragment.class);
        assertEquals("m1", shownId(message));
        assertEquals("Learn more", ((TextView) message.getDialog().findViewById(R.id.link)).getText().toString());
        countDown(message);
        RoutingManager.route(main, "section://radio");
        assertEquals("m3", shownId(UserSteps.waitForShown(main, MessageFragment.class)));

        main = AppHost.launch(null);
        message = UserSteps.waitForShown(main, MessageFragment.class);
        assertEquals("m1", shownId(message));
        countDown(message);
        RoutingManager.route(main, "section://radio");
        for (int i = 0; i < 50; i++) AppHost.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("message"));
    }

    @Test
    public void aContextTheServerNoLongerNamesIsDroppedAndMessagesStayOn() {
        AppHost.newProcess();
        MessageManager messages = MessageManager.getInstance();
        messages.onInitialConfigLoaded(configuration("{\"radio\": \"once\", \"launch\": \"session\"}"));
        messages.onInitialConfigLoaded(configuration("{\"launch\": \"session\"}"));
        assertTrue(messages.isEnabled());
        assertFalse(messages.getContextConfiguration("radio").isPresent());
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

    /** Lets a message count from 8, once its picture has loaded, until it closes itself. */
    private static void countDown(MessageFragment message) {
        TextView countdown = message.getDialog().findViewById(R.id.countdown);
        AppHost.waitUntil(() -> "7".contentEquals(countdown.getText()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(message.isAdded());
    }

    private static String shownId(MessageFragment message) {
        return message.getArguments().<Message>getParcelable("msg").getId();
    }

    private static InitialConfigurationLoadedEvent configuration(String messagesOn) {
        return new InitialConfigurationLoadedEvent(new Gson().fromJson("{\"messagesOn\": " + messagesOn + "}", InitialConfiguration.class));
    }

    private static boolean fires(String frequency, long lastExecuted) {
        return Frequency.shouldFire(new MessageConfiguration(frequency, lastExecuted));
    }
}
