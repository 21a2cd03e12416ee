/*
 * Robolectric tests on a landscape TV configuration that drive the main activity with D-pad key
 * presses and check which rows show, which row has focus and which title the footer shows. A row
 * is found in a section fragment's child fragment manager by its parameter string, which is its
 * tag. names reads item names from the row's RecyclerView adapter. waitForFooter polls until the
 * footer's start text equals a title. AppHost launches the activity, sends keys and pumps work,
 * and UserSteps waits for a fragment of a given class to show.
 */
package com.prinorix;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.prinorix.app.App;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;
import com.prinorix.ui.base.CODESTvSectionFragment;
import com.prinorix.ui.tools.tv.TVMenuFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static com.prinorix.AppHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class BrowseTest {

    @Test
    public void dpadMovesThroughRowsPagesAndSectionsWithTheFooterFollowing() {
        // A null argument launches with no link data, so the app opens on its home section.
        CODESMainActivity main = AppHost.launch(null);
        CODESTvSectionFragment home = UserSteps.waitForShown(main, CODESTvSectionFragment.class);
        // The footer follows the focused tile, and the first tile of the home section is the show
        // Rocket Pals.
        waitForFooter(home, "Rocket Pals");
        // Logged out, the toolbar holds no text at all.
        assertEquals(List.of(), AppHost.texts(home.getView().findViewById(R.id.tvToolBar)));
        // The three user rows exist as fragments even when logged out, but they stay hidden.
        for (String userRow : new String[]{"{list=recent}", "{list=favorites}", "{list=playlists}"}) {
            assertEquals(userRow, View.GONE, row(home, userRow).getView().getVisibility());
        }
        // One step right moves focus to the second tile, and the footer changes with it.
        press(main, KEYCODE_DPAD_RIGHT);
        waitForFooter(home, "Counting Castle");
        press(main, KEYCODE_DPAD_DOWN);
        assertTrue(row(home, "{type=show}").getView().hasFocus());
        press(main, KEYCODE_DPAD_DOWN);
        waitForFooter(home, "Blast Off");
        // The video row asks for at most 4 items, so it starts with one page of four.
        assertEquals(List.of("Blast Off", "Moon Picnic", "Comet Chase", "Ring Planet"), names(row(home, "{max=4, type=video}")));
        // Four steps right move past the fourth item, which makes the row load its next page.
        press(main, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT);
        waitForFooter(home, "Star Map");
        // One page of four plus the page loaded by the move gives 8.
        assertEquals(8, names(row(home, "{max=4, type=video}")).size());

        // Three steps up leave the video row, the show row and the top row, and focus reaches the
        // TV menu.
        press(main, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP, KEYCODE_DPAD_UP);
        UserSteps.waitForShown(main, TVMenuFragment.class);
        // Three steps right and then center pick a menu entry, which replaces the home section
        // with the radio section.
        press(main, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> !home.isVisible());
        // The home section is hidden by now, so the section fragment shown here is the radio
        // section.
        CODESTvSectionFragment radio = UserSteps.waitForShown(main, CODESTvSectionFragment.class);
        waitForFooter(radio, "Sing-Along Radio");
    }

    @Test
    public void theUsersRowsShowOnceLoggedInAndAPlaylistTileOpensItsItems() {
        CODESMainActivity main = AppHost.launch(null);
        // After login the favorites and playlists rows gain content, and their titles appear on
        // screen.
        UserSteps.logIn(main, "parent@example.com");
        AppHost.waitUntil(() -> UserSteps.screen(main).containsAll(List.of("My Favorites", "My Playlists")));
        CODESTvSectionFragment home = UserSteps.waitForShown(main, CODESTvSectionFragment.class);
        // The new user's favorites come back in this order.
        assertEquals(List.of("Blast Off", "The Busy Bee"), names(row(home, "{list=favorites}")));
        // Logged in, the toolbar holds one text, and it is compared exactly, including its
        // trailing space.
        assertEquals(List.of("Sunny "), AppHost.texts(home.getView().findViewById(R.id.tvToolBar)));
        // Recent stays hidden until something has been played.
        assertEquals(View.GONE, row(home, "{list=recent}").getView().getVisibility());

        // Four steps down reach the playlists row, and its first tile is the playlist Road Trip.
        press(main, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        waitForFooter(home, "Road Trip");
        press(main, KEYCODE_DPAD_CENTER);
        ShowAssetsTabletFragment playlist = UserSteps.waitForShown(main, ShowAssetsTabletFragment.class);
        // The wait covers both the item count and the child fragment, because get(0) on the next
        // line would throw on an empty list.
        AppHost.waitUntil(() -> AppHost.texts(playlist.getView()).contains("3 items") && !playlist.getChildFragmentManager().getFragments().isEmpty());
        Fragment items = playlist.getChildFragmentManager().getFragments().get(0);
        // The items list fills in after the fragment exists, so the test waits for all three
        // names.
        AppHost.waitUntil(() -> names(items).size() == 3);
        assertEquals(List.of("Blast Off", "Comet Chase", "The Busy Bee"), names(items));

        // Center on the playlist screen plays from it, which adds the playlist to the recent row
        // and makes that row visible.
        press(main, KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> row(home, "{list=recent}").getView().getVisibility() == View.VISIBLE);
        assertEquals(List.of("Road Trip"), names(row(home, "{list=recent}")));
        // Playing must not drop the login session.
        assertTrue(App.getInstance().isLoggedIn());
    }

    /**
     * The assert message is the tag, so a missing row names itself in the failure.
     */
    private static Fragment row(CODESTvSectionFragment section, String parameters) {
        Fragment row = section.getChildFragmentManager().findFragmentByTag(parameters);
        assertNotNull(parameters, row);
        return row;
    }

    /** The names of the items a row or list holds. */
    static List<String> names(Fragment list) {
        // The view must hold R.id.itemsRecyclerView with an AbstractRecyclerItemsAdapter,
        // otherwise the cast throws. The names come from all of the adapter's items, not only from
        // the ones laid out on screen.
        AbstractRecyclerItemsAdapter<?> adapter = (AbstractRecyclerItemsAdapter<?>) ((RecyclerView) list.getView().findViewById(R.id.itemsRecyclerView)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.size(); i++) names.add(adapter.getItem(i).getName());
        return names;
    }

    /**
     * The footer's start text is searched for inside the given fragment's own view.
     */
    static void waitForFooter(Fragment screen, String title) {
        TextView start = screen.getView().findViewById(R.id.footerView).findViewById(R.id.startText);
        // contentEquals compares characters, so this works even when getText returns a
        // CharSequence that is not a String.
        AppHost.waitUntil(() -> title.contentEquals(start.getText()));
    }
}
