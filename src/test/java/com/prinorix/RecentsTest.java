/*
 * Tests the home screen's Keep Watching row. Local plays are merged ahead of the server's views,
 * with the newest first and no duplicates. Plays made while logged out are stored under
 * PersistentList.RECENTS but not shown, they appear after login, and logout clears them. The play
 * helper opens an episode of the New Episodes row by position, presses play and comes back.
 * UserSteps.expect checks each expected list against a supplier that reads the rows again.
 */
package com.prinorix;

import android.net.Uri;
import android.view.KeyEvent;

import com.prinorix.manager.RoutingManager;
import com.prinorix.storage.PersistentList;
import com.prinorix.ui.CODESMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class RecentsTest {

    @Test
    public void aPlayedVideoLeadsTheRecentRowMergedWithTheServersWithoutDuplicates() {
        CODESMainActivity main = AppHost.launch(null);
        // The new account has the server's view of v3, so right after login the row holds only
        // Comet Chase.
        UserSteps.logIn(main, UserSteps.newUser("/api/views?id=v3"));
        UserSteps.expect(List.of("Comet Chase"), () -> UserSteps.homeRows(main).get("Keep Watching"));

        play(main, 0);
        // The first play puts Blast Off ahead of the server's entry.
        UserSteps.expect(List.of("Blast Off", "Comet Chase"), () -> UserSteps.homeRows(main).get("Keep Watching"));
        play(main, 2);
        // Playing position 2 moves Comet Chase to the front rather than adding it twice, so the
        // row keeps two entries.
        UserSteps.expect(List.of("Comet Chase", "Blast Off"), () -> UserSteps.homeRows(main).get("Keep Watching"));
    }

    @Test
    public void playsLoggedOutStayOffTheRowUntilLoginAndLogoutClearsThem() {
        CODESMainActivity main = AppHost.launch(null);
        play(main, 1);
        // The logged-out play is stored as v2, but the home screen shows no Keep Watching row.
        assertEquals(List.of("v2"), UserSteps.stored(PersistentList.RECENTS));
        assertNull(UserSteps.homeRows(main).get("Keep Watching"));

        UserSteps.logIn(main, UserSteps.newUser());
        // After login, the stored play shows up in the row as Moon Picnic.
        UserSteps.expect(List.of("Moon Picnic"), () -> UserSteps.homeRows(main).get("Keep Watching"));
        RoutingManager.route(main, Uri.parse("nav://logout"));
        // After logout, the home rows are exactly these four in this order, with the first titled
        // with an empty string, and the stored list is empty.
        UserSteps.expect(List.of("", "Shows", "New Episodes", "Collections"), () -> List.copyOf(UserSteps.homeRows(main).keySet()));
        assertEquals(List.of(), UserSteps.stored(PersistentList.RECENTS));
    }


    /** Opens an episode of the New Episodes row and presses play on it, then comes back from the player. */
    private static void play(CODESMainActivity main, int position) {
        UserSteps.focusRow(main, "New Episodes");
        for (int i = 0; i < position; i++) AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The first press opens the episode, the second presses play, and back leaves the player.
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
    }
}
