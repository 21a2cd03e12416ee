/*
 * Tests the profile screen, where a screen name is built from word lists and an avatar is chosen
 * with D-pad keys. A new profile is carried into registration and a saved one updates the stored
 * name, avatar and toolbar. Stored names with fewer or blank words are shown in their slots. Each
 * test opens the screen through openProfile, which waits for the lists to load, so that key
 * presses act on filled lists.
 */
package com.prinorix.account;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.prinorix.AppHost;
import com.prinorix.R;
import com.prinorix.UserSteps;
import com.prinorix.app.App;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.ui.tools.account.TvProfileFragment;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class ProfileTest {

    /**
     * Reads the assembled name shown over the avatar, the value each test compares.
     */
    private static String nameShown(TvProfileFragment profile) {
        return ((TextView) profile.getView().findViewById(R.id.textAvatar)).getText().toString();
    }

    private static TvProfileFragment openProfile(CODESMainActivity main) {
        UserSteps.chooseFromMenu(main, "Profile");
        TvProfileFragment profile = UserSteps.waitForShown(main, TvProfileFragment.class);
        RecyclerView avatars = profile.getView().findViewById(R.id.rvAvatars);
        RecyclerView lastNames = profile.getView().findViewById(R.id.rv_last_names);
        // Five avatars and six last names mark the lists as loaded; pressing keys earlier would
        // move focus through empty lists.
        AppHost.waitUntil(() -> avatars.getAdapter().getItemCount() == 5 && lastNames.getAdapter().getItemCount() == 6);
        return profile;
    }

    @Test
    public void aNewProfileCarriesItsNameAndAvatarIntoRegistration() {
        CODESMainActivity main = AppHost.launch(null);
        TvProfileFragment profile = openProfile(main);
        assertTrue(UserSteps.screen(main).containsAll(List.of(main.getString(R.string.choose_profile), "Happy", "Golden", "Pickle")));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        String name = nameShown(profile);
        // After the first centre press the shown name has three words, one from each name list.
        assertEquals(3, name.split(" ").length);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        String user = "new" + System.nanoTime() + "@example.com";
        // The first field is left empty; the asserts below show the screen name then comes from
        // the profile, lowercased, and the avatar from the profile choice.
        UserSteps.type(UserSteps.waitForShown(main, TVFormFragment.class), "", user, "pass1", "pass1");
        UserSteps.pressButton(main, "Create Account");
        AppHost.throughSplash();
        assertEquals(user, App.getInstance().getUserName());
        assertEquals(name.toLowerCase(), SharedPreffUtils.getScreenName());
        assertEquals("a3", SharedPreffUtils.getAvatarId());
        assertTrue(UserSteps.screen(main).contains(name + " "));
    }

    @Test
    public void backFromRegistrationTheProfileKeysMoveThroughItsOwnViews() {
        CODESMainActivity main = AppHost.launch(null);
        TvProfileFragment profile = openProfile(main);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        UserSteps.waitForShown(main, TVFormFragment.class);
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        // BACK from registration returns the same profile fragment instance, not a new one.
        assertEquals(profile, UserSteps.waitForShown(main, TvProfileFragment.class));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        // A single DOWN must land on the first-name list, which shows that focus stays within the
        // profile's own views.
        assertTrue(profile.getView().findViewById(R.id.rv_first_names).hasFocus());
    }

    @Test
    public void aChosenNameAndAvatarAreSavedAndShowInTheToolbar() {
        CODESMainActivity main = AppHost.launch(null);
        // The "+" signs in the query stand for spaces, so the stored name is "happy golden
        // rocket", shown capitalised below.
        UserSteps.logIn(main, UserSteps.newUser("/api/profile?screenname=happy+golden+rocket"));
        TvProfileFragment profile = openProfile(main);
        assertTrue(UserSteps.screen(main).contains(main.getString(R.string.my_profile)));
        assertEquals("Happy Golden Rocket", nameShown(profile));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // DOWN then RIGHT moves the first-name slot one step, which changes only the first word.
        assertEquals("Silly Golden Rocket", nameShown(profile));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> !profile.isAdded());
        // The name is saved in lowercase even though it is shown capitalised.
        assertEquals("silly golden rocket", SharedPreffUtils.getScreenName());
        assertTrue(SharedPreffUtils.getAvatarUrl().endsWith("/a4.png"));
        // Ten idle passes let the toolbar refresh after the profile closes.
        for (int i = 0; i < 10; i++) AppHost.idle();
        assertTrue(UserSteps.screen(main).toString(), UserSteps.screen(main).contains("Silly Golden Rocket "));
    }

    @Test
    public void aStoredNameOfFewerOrBlankWordsFillsTheSlotsInOrder() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.logIn(main, UserSteps.newUser("/api/profile?screenname=sunny"));
        // A one-word name fills the first slot and leaves two empty slots, so "Sunny" is followed
        // by two spaces from the joins.
        assertEquals("Sunny  ", nameShown(openProfile(main)));
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        SharedPreffUtils.setScreenName("happy  rocket");
        // "happy  rocket" splits into "happy", "" and "rocket", so the blank middle slot keeps its
        // place: "Happy  Rocket".
        assertEquals("Happy  Rocket", nameShown(openProfile(main)));
    }
}
