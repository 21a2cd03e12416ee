/*
 * Checks how the TV app opens, times and deletes books, with the engine and storage answered by
 * the shadows below. They write each call into the shared engine list and answer downloads from
 * the shared downloaded set, and the @Before method clears both and sets the device's free
 * storage. A test launches the app, often routes to the play section, presses keys on the remote,
 * hands BookActivity its window focus by hand and then idles. It then checks the engine log, the
 * toasts, the activities started and the API requests recorded since launch.
 */
package com.prinorix;

import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.bookengine.BookEngineActivity;
import com.prinorix.bookengine.BookManager;
import com.prinorix.entity.Book;
import com.prinorix.manager.RoutingManager;
import com.prinorix.network.parser.GsonFactory;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.books.BookActivity;
import com.prinorix.ui.video.AdsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Books open on the engine stand-in. The engine's native library can't be had here: its methods
 * (BookEngineActivity's launch and close, BookManager's storage) are answered by the shadows
 * below, which record what the app asks of them. BookActivity is instrumented so that its wall
 * clock (System.currentTimeMillis, which times a reading session) is the host's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television", instrumentedPackages = {"com.prinorix.bookengine", "com.prinorix.ui.books"},
        shadows = {BooksTest.ShadowBookEngine.class, BooksTest.ShadowBookManager.class, ParcelingInstrumentation.class})
public class BooksTest {

    // Every call the shadows receive, in order, as one string each; deleteAllBooks leaves no
    // entry.
    static final List<String> engine = new ArrayList<>();
    // The book ids that ShadowBookManager reports as downloaded; deleteBook and deleteAllBooks
    // remove ids from it.
    static final Set<String> downloaded = new HashSet<>();

    @Before
    public void clear() {
        engine.clear();
        downloaded.clear();
        // The device's free internal storage: 50000 blocks of 4 kB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
    }

    @Test
    public void aBookTileOpensTheBookOnTheEngineAndCountsAViewAfterMoreThan15Seconds() {
        CODESMainActivity main = openPlaySection();
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(UserSteps.screen(main).contains("The Sleepy Moon"));
        // The first pass reads for 15 seconds and the second for 16, and clearing the log each
        // pass keeps launch at index 0 and close at index 1.
        for (int seconds : new int[]{15, 16}) {
            engine.clear();
            AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
            BookActivity book = AppHost.waitForActivity(BookActivity.class);
            // The window focus is handed over before the launch is checked, and the idle lets the
            // launch run.
            book.onWindowFocusChanged(true);
            AppHost.idle();
            // The zip and splash paths point at the content server on PORT 8090, followed by
            // assets version 1, both volumes at 1.0 and narration on.
            assertEquals(List.of("launch b1 The Sleepy Moon http://127.0.0.1:8090/books/b1.zip 1 http://127.0.0.1:8090/media/b1-splash.png 1.0 1.0 true"), engine);
            // Advancing the looper clock moves the time BookActivity reads, so the session lasts
            // exactly these seconds.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            AppHost.press(book, KeyEvent.KEYCODE_BACK);
            assertEquals("close", engine.get(1));
            assertTrue(book.isFinishing());
        }
        // One view, of the second opening.
        AppHost.waitUntil(() -> AppHost.requests("increment_book_views").size() == 1);
        // 50 more idles give a late second request time to arrive before the count is checked
        // again.
        for (int i = 0; i < 50; i++) AppHost.idle();
        assertEquals(1, AppHost.requests("increment_book_views").size());
        assertEquals("b1", AppHost.requests("increment_book_views").get(0).get("id"));
    }

    @Test
    public void aBookWithAdsShowsItsPreRollFirstAndCancellingTheAdLeavesTheBook() {
        CODESMainActivity main = openPlaySection();
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(UserSteps.screen(main).contains("Ten Little Boats"));
        BookActivity book = null;
        // The cancel pass runs first, then the complete pass; book keeps the second pass's
        // activity.
        for (int result : new int[]{AdsActivity.RESULT_CANCEL, AdsActivity.RESULT_COMPLETE}) {
            AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
            // BookActivity is taken first because it is the one that starts the ad.
            book = AppHost.waitForActivity(BookActivity.class);
            AdsActivity ads = AppHost.waitForActivity(AdsActivity.class);
            assertEquals("b2", ads.getIntent().getStringExtra("id"));
            if (result == AdsActivity.RESULT_CANCEL) ads.onBackPressed();
            // In the complete pass no key is sent, and the wait relies on the ad finishing by
            // itself.
            AppHost.waitUntil(ads::isFinishing);
            // Closing the ad hands its result code to the book, which finishes on a cancel and
            // stays on a complete.
            AppHost.close(ads, book, ads.getIntent());
            assertEquals(result, shadowOf(ads).getResultCode());
            assertEquals(result == AdsActivity.RESULT_CANCEL, book.isFinishing());
        }
        // Back from a completed ad, the book's window has the focus again and the engine opens it.
        book.onWindowFocusChanged(true);
        AppHost.idle();
        // The book of the cancelled ad never reached the engine, so only one launch is logged.
        assertEquals(1, engine.size());
        assertTrue(engine.get(0), engine.get(0).startsWith("launch b2 "));
    }

    @Test
    public void theBlockedBookIsRefusedWithAToast() {
        CODESMainActivity main = AppHost.launch(null);
        // The book is built from JSON and opened directly; the toast is the only answer, and no
        // activity starts.
        main.openObject(GsonFactory.createGson().fromJson("{\"type\":\"book\",\"id\":\"225818\",\"name\":\"Blocked\"}", Book.class));
        assertEquals("Sorry, but this book is not available on your device.  Sorry for the inconvenience.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDownloadedBooksDeleteButtonDeletesItThroughBookManager() {
        // Marking b1 as downloaded before launch gives its tile the only delete button on screen.
        downloaded.add("b1");
        CODESMainActivity main = openPlaySection();
        List<View> buttons = UserSteps.find(main.getWindow().getDecorView(), View.class).stream().filter(v -> v.getId() == R.id.delete).collect(Collectors.toList());
        assertEquals(1, buttons.size());
        buttons.get(0).performClick();
        assertEquals(List.of("delete b1"), engine);
        // The click logs deleteBook through the shadow and hides the button.
        assertEquals(View.GONE, buttons.get(0).getVisibility());
    }

    @Test
    public void shortOfStorageABookNotDownloadedDeletesAllBooksAndDoesNotLaunch() {
        // Free storage drops from 50000 to 4000 blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 4000, 4000);
        downloaded.add("b1");
        CODESMainActivity main = openPlaySection();
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        BookActivity book = AppHost.waitForActivity(BookActivity.class);
        book.onWindowFocusChanged(true);
        AppHost.idle();
        // The downloaded book still launches and stays downloaded.
        assertTrue(engine.get(0), engine.get(0).startsWith("launch b1 "));
        assertEquals(Set.of("b1"), downloaded);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        BookActivity other = AppHost.waitForActivity(BookActivity.class);
        other.onWindowFocusChanged(true);
        AppHost.idle();
        // The book next to it is not downloaded, so it does not launch, and deleteAllBooks empties
        // the set without adding to the log.
        assertEquals(1, engine.size());
        assertTrue(downloaded.isEmpty());
    }

    private static CODESMainActivity openPlaySection() {
        CODESMainActivity main = AppHost.launch(null);
        // Routing to the play section replaces the home rows; the wait then needs exactly two item
        // rows with tiles.
        RoutingManager.route(main, "section://play");
        // Both rows, games and books, show their tiles.
        AppHost.waitUntil(() -> UserSteps.find(main.getWindow().getDecorView(), ViewGroup.class).stream()
                .filter(row -> row.getId() == R.id.itemsRecyclerView && row.getChildCount() > 0).count() == 2);
        return main;
    }

    // Extending ShadowActivity keeps the usual activity shadow for the engine activity, whose
    // launchBookWithID logs every argument except the accelerometer flag.
    @Implements(value = BookEngineActivity.class, isInAndroidSdk = false)
    public static class ShadowBookEngine extends ShadowActivity {
        @Implementation
        public void launchBookWithID(String bookId, String bookName, String bookZipPath, String bookAssetsVersion, String splashPath,
                                     float globalEffectsVolume, float backgroundMusicVolume, boolean narrationEnabled, boolean hasAcceleroSensor) {
            engine.add(String.join(" ", "launch", bookId, bookName, bookZipPath, bookAssetsVersion, splashPath,
                    String.valueOf(globalEffectsVolume), String.valueOf(backgroundMusicVolume), String.valueOf(narrationEnabled)));
        }

        @Implementation
        public void closeBook() {
            engine.add("close");
        }
    }

    @Implements(value = BookManager.class, isInAndroidSdk = false)
    public static class ShadowBookManager {
        @Implementation
        public boolean isBookDownloaded(String bookID) {
            return downloaded.contains(bookID);
        }

        @Implementation
        public void deleteBook(String bookID) {
            engine.add("delete " + bookID);
            downloaded.remove(bookID);
        }

        @Implementation
        public void deleteAllBooks() {
            downloaded.clear();
        }
    }
}
