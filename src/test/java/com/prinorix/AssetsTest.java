/*
 * Drives the TV app under Robolectric, from a launch through remote key presses, to check that
 * home tiles open the right assets screens and that an episode's details start playback. Each test
 * launches through AppHost, waits for the home section's footer to name the expected tile, presses
 * D-pad keys, and asserts on the texts the shown fragments hold. The groups helper polls the
 * assets screen's child fragments until the wanted number of group lists have loaded, so no
 * assertion runs on an empty list.
 */
package com.prinorix;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.assets.episode.EpisodeAssetsTabletFragment;
import com.prinorix.ui.assets.lists.TVAssetsListFragment;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;
import com.prinorix.ui.base.CODESTvSectionFragment;
import com.prinorix.video.PlaybackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static com.prinorix.BrowseTest.names;
import static com.prinorix.BrowseTest.waitForFooter;
import static com.prinorix.AppHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class AssetsTest {

    @Test
    public void showAndCollectionTilesOpenTheirGroupsOfEpisodes() {
        CODESMainActivity main = AppHost.launch(null);
        CODESTvSectionFragment home = UserSteps.waitForShown(main, CODESTvSectionFragment.class);
        waitForFooter(home, "Rocket Pals");
        // The footer must name Rocket Pals before any key goes out, since keys sent while the rows
        // still load could land on another tile.
        press(main, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER);
        ShowAssetsTabletFragment show = UserSteps.waitForShown(main, ShowAssetsTabletFragment.class);
        // A show gives one group list per season, two here, each with a visible title.
        List<Fragment> seasons = groups(show, 2);
        assertEquals(List.of("Season 1", "Season 2"), List.of(title(seasons.get(0)), title(seasons.get(1))));
        assertEquals(List.of("Blast Off", "Moon Picnic", "Comet Chase"), names(seasons.get(0)));
        assertEquals(List.of("Ring Planet", "Star Map"), names(seasons.get(1)));
        assertTrue(AppHost.texts(show.getView()).contains("5 episodes / 2016"));
        // Right moves within the first season, and down moves to the second season's first
        // episode; the footer names episodes as S<season>E<episode> - name.
        press(main, KEYCODE_DPAD_RIGHT);
        waitForFooter(show, "S1E2 - Moon Picnic");
        press(main, KEYCODE_DPAD_DOWN);
        waitForFooter(show, "S2E1 - Ring Planet");

        press(main, KEYCODE_BACK);
        // Waiting for the show screen to leave keeps the next keys from reaching the closing
        // screen instead of home.
        AppHost.waitUntil(() -> UserSteps.shown(main, ShowAssetsTabletFragment.class) == null);
        press(main, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT);
        waitForFooter(home, "Space Week");
        press(main, KEYCODE_DPAD_CENTER);
        ShowAssetsTabletFragment collection = UserSteps.waitForShown(main, ShowAssetsTabletFragment.class);
        // A collection gives a single group whose items mix episodes of both seasons and another
        // show, with "4 items" in place of an episode count and year.
        List<Fragment> items = groups(collection, 1);
        assertEquals(List.of("Blast Off", "Ring Planet", "Star Map", "Star Match"), names(items.get(0)));
        assertTrue(AppHost.texts(collection.getView()).contains("4 items"));
    }

    @Test
    public void anEpisodeTileOpensItsDetailsAndTheDetailsPlayIt() {
        CODESMainActivity main = AppHost.launch(null);
        CODESTvSectionFragment home = UserSteps.waitForShown(main, CODESTvSectionFragment.class);
        waitForFooter(home, "Rocket Pals");
        press(main, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN);
        waitForFooter(home, "Blast Off");
        press(main, KEYCODE_DPAD_CENTER);
        EpisodeAssetsTabletFragment details = UserSteps.waitForShown(main, EpisodeAssetsTabletFragment.class);
        assertTrue(AppHost.texts(details.getView()).containsAll(List.of("Blast Off", "0:30 / 2016")));
        // Opening the details starts no activity; only the second centre press starts one, which
        // getNextStartedActivity then takes off the queue.
        assertNull(shadowOf(main.getApplication()).peekNextStartedActivity());

        press(main, KEYCODE_DPAD_CENTER);
        Intent playback = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), playback.getComponent().getClassName());
    }

    /** The assets screen's group lists, once each has loaded. */
    static List<Fragment> groups(ShowAssetsTabletFragment screen, int count) {
        // The list is cleared on every poll, so a fragment counted on an earlier pass is not
        // counted twice.
        List<Fragment> groups = new ArrayList<>();
        AppHost.waitUntil(() -> {
            groups.clear();
            for (Fragment f : screen.getChildFragmentManager().getFragments()) {
                // Fragments without a view, or whose list shows no names yet, don't count; the
                // wait ends only at exactly count groups, and more groups time it out.
                if (f instanceof TVAssetsListFragment && f.getView() != null && !names(f).isEmpty()) groups.add(f);
            }
            return groups.size() == count;
        });
        return groups;
    }

    private static String title(Fragment group) {
        TextView title = group.getView().findViewById(R.id.row_title);
        // A hidden row title reads as null, so a group without a header compares as null.
        return title.getVisibility() == View.VISIBLE ? title.getText().toString() : null;
    }
}
