package com.prinorix;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.prinorix.storage.PersistentList;
import com.prinorix.ui.CODESMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class FavoritesTest {

    @Test
    public void anEpisodesLongPressAddsAFavoriteAndItsButtonRemovesItOnTheDeviceAndTheServer() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.logIn(main, UserSteps.newUser());
        UserSteps.focusRow(main, "New Episodes");
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        CheckBox button = main.findViewById(R.id.checkFaveBtn);

        UserSteps.longPress(main);
        assertTrue(button.isChecked());
        assertEquals(List.of("v1"), UserSteps.stored(PersistentList.FAVORITES));
        UserSteps.expect(List.of("v1"), () -> UserSteps.serverIds("/api/favorites"));
        UserSteps.expect(List.of("Blast Off"), () -> UserSteps.homeRows(main).get("My Favorites"));

        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(List.of("v1"), UserSteps.stored(PersistentList.FAVORITES));
        UserSteps.expect(List.of("Blast Off"), () -> UserSteps.homeRows(main).get("Keep Watching"));
        UserSteps.expect(List.of("Blast Off"), () -> UserSteps.homeRows(main).get("My Favorites"));

        button.performClick();
        assertEquals(List.of(), UserSteps.stored(PersistentList.FAVORITES));
        assertEquals(List.of("v1"), UserSteps.stored(PersistentList.RECENTS));
        UserSteps.expect(List.of(), () -> UserSteps.serverIds("/api/favorites"));
        UserSteps.expect(null, () -> UserSteps.homeRows(main).get("My Favorites"));
        UserSteps.expect(List.of("Blast Off"), () -> UserSteps.homeRows(main).get("Keep Watching"));
    }

    @Test
    public void theServersFavoritesAreKnownAfterLoginSoALongPressOnTheirRowRemovesThem() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.logIn(main, UserSteps.newUser("/api/favorites/add?id=v6", "/api/favorites/add?id=v2"));
        UserSteps.expect(List.of("The Busy Bee", "Moon Picnic"), () -> UserSteps.homeRows(main).get("My Favorites"));

        UserSteps.focusRow(main, "My Favorites");
        UserSteps.longPress(main);
        UserSteps.expect(List.of("v2"), () -> UserSteps.serverIds("/api/favorites"));
        assertEquals(List.of("v2"), UserSteps.stored(PersistentList.FAVORITES));
        UserSteps.expect(List.of("Moon Picnic"), () -> UserSteps.homeRows(main).get("My Favorites"));
    }

    @Test
    public void loggedOutTheRowAndTheEpisodeShowTheLoginPromptAndKeepNothing() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.focusRow(main, "New Episodes");
        UserSteps.longPress(main);
        closeLoginPrompt(main);

        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        UserSteps.longPress(main);
        closeLoginPrompt(main);
        assertFalse(((CheckBox) main.findViewById(R.id.checkFaveBtn)).isChecked());
        assertEquals(List.of(), UserSteps.stored(PersistentList.FAVORITES));
        assertNull(UserSteps.homeRows(main).get("My Favorites"));
    }


    private static void closeLoginPrompt(CODESMainActivity main) {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.favorite_mark_description), ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        for (int i = 0; i < 10; i++) AppHost.idle();
    }
}
