/*
 * Walks the TV main menu with the remote. titles reads the item titles by moving right from the
 * selected item, chooseFromMenu selects an item, and opens waits for the chosen screen, collects
 * its texts and presses back until the screen is gone. The first test, logged out, checks the full
 * list and opens the items in turn, ending with About's dialog and Exit finishing the activity.
 * The second logs in and checks that the first item becomes Log out, which starts SplashActivity.
 * Each step starts from the menu the previous step left behind.
 */
package com.prinorix;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.prinorix.app.App;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.SplashActivity;
import com.prinorix.ui.base.CODESTvSectionFragment;
import com.prinorix.ui.search.SearchFragment;
import com.prinorix.ui.tools.PremiumWebViewFragment;
import com.prinorix.ui.tools.TVParentControlsFragment;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.ui.tools.account.TvProfileFragment;
import com.prinorix.ui.tools.tv.TVMainMenuAdapter;
import com.prinorix.ui.tools.tv.TVMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static com.prinorix.UserSteps.chooseFromMenu;
import static com.prinorix.AppHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class TvMenuTest {

    @Test
    public void theMenuListsLoginFirstThenTheConfiguredItemsAndEachOpensItsScreen() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.waitForShown(main, CODESTvSectionFragment.class);
        press(main, KEYCODE_DPAD_UP);
        // Logged out, the login item comes first; comparing the whole list also fixes the order of
        // the configured items.
        assertEquals(List.of("Log in / Sign up", "Home", "Play", "Radio", "Search", "Profile", "Parental Controls", "Premium",
                "Feedback", "About", "Exit"), titles(main));

        chooseFromMenu(main, "Log in / Sign up");
        assertTrue(AppHost.texts(UserSteps.waitForShown(main, TVFormFragment.class).getView()).contains("Forgot password?"));
        chooseFromMenu(main, "Radio");
        // Radio and Home both show a CODESTvSectionFragment, so the shown section's tag, not its
        // class, tells which one opened.
        AppHost.waitUntil(() -> "Radio".equals(UserSteps.shown(main, CODESTvSectionFragment.class).getTag()));
        chooseFromMenu(main, "Home");
        AppHost.waitUntil(() -> "Home".equals(UserSteps.shown(main, CODESTvSectionFragment.class).getTag()));
        opens(main, "Search", SearchFragment.class);
        opens(main, "Profile", TvProfileFragment.class);
        opens(main, "Parental Controls", TVParentControlsFragment.class);
        opens(main, "Premium", PremiumWebViewFragment.class);
        // The texts were read before back closed the feedback form, so its prompt can be checked
        // afterwards.
        assertTrue(opens(main, "Feedback", TVFormFragment.class).contains("Tell us what you think."));
        chooseFromMenu(main, "About");
        // About opens a dialog rather than a fragment, so its texts come from the shown dialogs.
        // Back only dismisses the dialog and leaves the activity running, as the next assert
        // checks.
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("http://127.0.0.1:8090/static/website.html"));
        press(main, KEYCODE_BACK);
        assertFalse(main.isFinishing());
        chooseFromMenu(main, "Exit");
        assertTrue(main.isFinishing());
    }

    @Test
    public void loggedInTheMenuStartsWithLogoutWhichLogsOut() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.logIn(main, "parent@example.com");
        // Clearing the recorded starts drops those made while logging in, so
        // getNextStartedActivity later returns the start caused by logging out.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        // Back at the top level brings up the TV menu, the same way chooseFromMenu opens it.
        main.onBackPressed();
        AppHost.waitUntil(() -> UserSteps.shown(main, TVMenuFragment.class) != null);
        assertEquals("Log out", titles(main).get(0));

        chooseFromMenu(main, "Log out");
        assertFalse(App.getInstance().isLoggedIn());
        Intent splash = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
    }

    /** Chooses a menu item, waits for its screen and goes back; returns the screen's texts. */
    private static List<String> opens(CODESMainActivity main, String title, Class<? extends Fragment> screen) {
        chooseFromMenu(main, title);
        List<String> texts = AppHost.texts(UserSteps.waitForShown(main, screen).getView());
        press(main, KEYCODE_BACK);
        // Waiting until the screen is gone makes the next chooseFromMenu start from the menu
        // rather than from the screen just shown.
        AppHost.waitUntil(() -> UserSteps.shown(main, screen) == null);
        return texts;
    }

    /** The menu's titles, read by moving right through it. */
    private static List<String> titles(CODESMainActivity main) {
        TVMenuFragment menu = UserSteps.waitForShown(main, TVMenuFragment.class);
        TVMainMenuAdapter items = (TVMainMenuAdapter) ((RecyclerView) menu.getView().findViewById(R.id.recycler_view)).getAdapter();
        // Reading starts at the selected item, so any items left of it are missed; the method
        // expects the selection at the first item, as when the menu has just opened.
        List<String> titles = new ArrayList<>(List.of(items.getSelectedItem().getTitle()));
        // The loop stops at the last position, so each title is read once. A menu with a single
        // item yields just that title without any key press.
        while (items.getSelectedPosition() < items.getItemCount() - 1) {
            press(main, KEYCODE_DPAD_RIGHT);
            titles.add(items.getSelectedItem().getTitle());
        }
        return titles;
    }
}
