/*
 * Drives the TV app's search screen through Robolectric the way a user would. Each test launches
 * the main activity and routes a search link to get a SearchFragment. It then types a key, fires
 * the keyboard's search action and reads the shown rows through UserSteps. Both helpers, open and
 * submit, idle the looper twenty times before returning, so rows and focus have settled before
 * anything is asserted. Focus moves by the framework's focus search and by remote key presses, so
 * the tests also check how rows pass focus up and down.
 */
package com.prinorix;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.search.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static java.util.Map.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Book tiles ask the book engine's native library whether a book is downloaded: instrumented, it answers no. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television", instrumentedPackages = "com.prinorix.bookengine")
public class SearchTest {

    @Test
    public void aKeyShowsEachTypeWithResultsInItsOwnRowAndAKeyWithoutResultsShowsNone() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.logIn(main, "parent@example.com");
        SearchFragment search = open(main, "nav://search");

        submit(search, "the");
        // expect polls up to 500 idle rounds until the rows match. Comparing a list of entries
        // rather than a map also fixes the order of the rows, which rows keeps in a LinkedHashMap.
        UserSteps.expect(List.of(
                entry("Videos", List.of("Garden Song")),
                entry("Shows", List.of("Garden Friends", "Counting Castle")),
                entry("episodes", List.of("Blast Off", "Moon Picnic", "Comet Chase", "Ring Planet", "The Busy Bee", "Snail Race", "Rainy Day")),
                entry("Games", List.of("Star Match", "Color Splash")),
                entry("Books", List.of("The Sleepy Moon")),
                entry("Stations", List.of("Sing-Along Radio"))), () -> List.copyOf(UserSteps.rows(search).entrySet()));

        // Down from the field moves the focus to the first row (the framework's focus search), then the rows take the keys.
        View field = search.getView().findViewById(R.id.et_search);
        field.focusSearch(View.FOCUS_DOWN).requestFocus();
        List<String> footers = new ArrayList<>();
        // Each round reads the footer before pressing down. The six texts therefore trace the
        // focus row by row: each is the first item of the row that holds the focus, from Videos
        // down to Stations.
        for (int i = 0; i < 6; i++) {
            footers.add(AppHost.texts(search.getView().findViewById(R.id.footerView)).get(0));
            AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        }
        assertEquals(List.of("Garden Song", "Garden Friends", "Blast Off", "Star Match", "The Sleepy Moon", "Sing-Along Radio"), footers);

        // A key with no match must clear the earlier rows; rows returns an empty map once no row
        // view is shown.
        submit(search, "zebra");
        UserSteps.expect(Map.of(), () -> UserSteps.rows(search));
    }

    @Test
    public void aFilterInTheLinkKeepsOnlyItsRowsCaseAsideButSpacesCount() {
        CODESMainActivity main = AppHost.launch(null);
        // Each case is a link followed by the row titles expected, in order. "Game,BOOK" keeps
        // Games and Books despite the case. "episode, show" keeps only episodes, because the
        // leading space makes " show" match no row.
        String[][] cases = {{"nav://search/Game,BOOK", "Games", "Books"}, {"nav://search/station", "Stations"}, {"nav://search/episode, show", "episodes"}};
        for (String[] c : cases) {
            SearchFragment search = open(main, c[0]);
            submit(search, "the");
            UserSteps.expect(List.of(c).subList(1, c.length), () -> List.copyOf(UserSteps.rows(search).keySet()));
            // Up from a row with only hidden rows above it goes back to the field.
            View field = search.getView().findViewById(R.id.et_search);
            field.focusSearch(View.FOCUS_DOWN).requestFocus();
            // Down enters the first visible row; up from it must pass over the hidden rows above
            // and land on the field. The link is the assertion message, so a failure names its
            // case.
            AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
            AppHost.press(main, KeyEvent.KEYCODE_DPAD_UP);
            assertTrue(c[0], field.hasFocus());
            // Back leaves the search screen before the next case routes to a new one.
            main.onBackPressed();
        }
    }

    /**
     * Routes the link, idles twenty rounds so the fragment transaction finishes, and casts
     * whatever fills the content layout; the cast throws if the route showed another screen.
     */
    private static SearchFragment open(CODESMainActivity main, String link) {
        RoutingManager.route(main, Uri.parse(link));
        for (int i = 0; i < 20; i++) AppHost.idle();
        return (SearchFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    /** Types the key and presses the keyboard's search key. */
    private static void submit(SearchFragment search, String key) {
        EditText field = search.getView().findViewById(R.id.et_search);
        field.setText(key);
        // onEditorAction hands IME_ACTION_SEARCH to the field's editor-action handling, as the
        // search key would. The idle rounds after it let the results be bound before callers read
        // the rows.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 20; i++) AppHost.idle();
    }
}
