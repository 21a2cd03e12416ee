/*
 * Tests links passed as the launch data of the main activity, and RoutingManager.route with each
 * scheme it accepts. Each test checks the section, screen or dialog that results. The route helper
 * asserts that a link is accepted and that no link is left pending, then idles twenty rounds.
 * section reads the tag of the shown section fragment, which is its name, such as "Home" or
 * "Radio".
 */
package com.prinorix;

import android.net.Uri;

import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;
import com.prinorix.ui.base.CODESTvSectionFragment;
import com.prinorix.ui.search.SearchFragment;
import com.prinorix.ui.tools.account.TVFormFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

import static android.view.KeyEvent.KEYCODE_BACK;
import static com.prinorix.AppHost.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class DeepLinkTest {

    @Test
    public void aSectionLinkInTheSplashsDataOpensThatSection() {
        CODESMainActivity main = AppHost.launch(Uri.parse("prinorix://section://radio"));
        AppHost.waitUntil(() -> "Radio".equals(section(main)));
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("Sing-Along Radio"));
        // Once the section is shown, no link is left waiting in RoutingManager.
        assertTrue(RoutingManager.isEmpty());
    }

    @Test
    public void anEncodedShowLinkInTheSplashsDataOpensTheShowFoundByItsId() {
        // The inner link is percent-encoded, with %3A%2F%2F standing for "://", and still resolves
        // to the show s1.
        CODESMainActivity main = AppHost.launch(Uri.parse("prinorix://show%3A%2F%2Fs1"));
        ShowAssetsTabletFragment show = UserSteps.waitForShown(main, ShowAssetsTabletFragment.class);
        AppHost.waitUntil(() -> AppHost.texts(show.getView()).containsAll(List.of("Rocket Pals", "Season 1", "Season 2")));
        // The seasons' episodes arrive too, so that no answer of this test reaches the next one.
        AssetsTest.groups(show, 2);
    }

    @Test
    public void aFormLinkInTheSplashsDataKeepsTheFocusWhenTheRowsBelowArrive() {
        CODESMainActivity main = AppHost.launch(Uri.parse("prinorix://form://feedback"));
        TVFormFragment form = UserSteps.waitForShown(main, TVFormFragment.class);
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("Collections"));
        // Twenty idle rounds let the rows below the form load before the focus check.
        for (int i = 0; i < 20; i++) AppHost.idle();
        assertTrue(form.getView().hasFocus());
    }

    @Test
    public void routingManagerParsesEachScheme() {
        CODESMainActivity main = AppHost.launch(null);
        AppHost.waitUntil(() -> "Home".equals(section(main)));
        // The section name matches regardless of case.
        route(main, "section://RADIO");
        assertEquals("Radio", section(main));
        // A number picks a section by index, and index 0 is Home.
        route(main, "section://0");
        assertEquals("Home", section(main));
        // The nav form with index 2 reaches the same Radio section.
        route(main, "nav://section/2");
        assertEquals("Radio", section(main));
        // Unknown targets are still accepted by route, but they leave the section unchanged and
        // push no back stack entry.
        route(main, "section://nowhere");
        route(main, "nav://nowhere");
        assertEquals("Radio", section(main));
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        route(main, "search://rocket");
        SearchFragment search = UserSteps.waitForShown(main, SearchFragment.class);
        UserSteps.expect(Map.of("Shows", List.of("Rocket Pals"), "episodes", List.of("Blast Off")), () -> UserSteps.rows(search));
        assertTrue(AppHost.texts(search.getView()).contains("rocket"));
        // BACK closes the search screen before the next link opens.
        press(main, KEYCODE_BACK);
        route(main, "form://feedback");
        AppHost.waitUntil(() -> AppHost.texts(UserSteps.waitForShown(main, TVFormFragment.class).getView()).contains("Tell us what you think."));
        press(main, KEYCODE_BACK);
        route(main, "collection://c2");
        ShowAssetsTabletFragment collection = UserSteps.waitForShown(main, ShowAssetsTabletFragment.class);
        AppHost.waitUntil(() -> AppHost.texts(collection.getView()).contains("Space Week"));
        // A web link opens a dialog that shows its address.
        route(main, "web://example.org");
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("example.org"));

        assertTrue(RoutingManager.isExternalLink("http://example.org") && RoutingManager.isExternalLink("webs://example.org"));
        // Matching is case-sensitive: "HTTP" in capitals does not count as external, while "webs"
        // does.
        assertFalse(RoutingManager.isExternalLink("nav://premium") || RoutingManager.isExternalLink("HTTP://example.org"));
    }

    private static void route(CODESMainActivity main, String link) {
        assertTrue(RoutingManager.route(main, link));
        assertTrue(link, RoutingManager.isEmpty());
        // Twenty idle rounds give the routed screen time to be added before the caller checks it.
        for (int i = 0; i < 20; i++) AppHost.idle();
    }

    private static String section(CODESMainActivity main) {
        CODESTvSectionFragment shown = UserSteps.shown(main, CODESTvSectionFragment.class);
        return shown == null ? null : shown.getTag();
    }
}
