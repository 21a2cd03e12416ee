/*
 * Checks the update prompt against the version the local ContentServer offers. serverOffers
 * rewrites the first app entry in the server's data by reflection. The main activity fetches that
 * entry at launch or on checkUpdate, and UpdateAvailable holds the version last received. Each
 * test waits for that version to arrive, idles further and then looks for the latest alert dialog.
 * The @After method resets the offer to 2.0, routine, so later tests start from the same answer.
 */
package com.prinorix;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.utils.update.UpdateAvailable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class UpdateCheckTest {

    @After
    public void restoreTheServersVersion() {
        serverOffers("2.0", "routine update");
    }

    @Test
    public void aRoutineUpdateIsOfferedFromTheSecondStartAndNotNowTellsWhereToUpdateLater() {
        serverOffers("11.0", "routine update");
        AppHost.launch(null);
        // Receiving the version is not enough on its own. settle keeps idling so that a dialog the
        // check would open has time to appear before the test asserts that none did.
        AppHost.waitUntil(() -> UpdateAvailable.getInstance().getVersionUpdate() == 11.0f);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only this second launch shows the routine offer; the first launch received 11.0 but
        // showed no dialog.
        AppHost.launch(null);
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available. Update now? (version 11.0)", shadowOf(offer).getMessage().toString());
        // The neutral button carries the "Not now" label, as the critical test shows; pressing it
        // leads to a message naming the Premium page.
        offer.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("You can update the app later from the Premium page."));
    }

    @Test
    public void aNewerCriticalVersionShowsTheUpdateDialogAtTheFirstStart() {
        serverOffers("11.0", "critical update");
        CODESMainActivity main = AppHost.launch(null);
        AppHost.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A new version is required. Please update the app. (version 11.0)",
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        assertEquals(List.of("Update", "Not now"), List.of(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString(),
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString()));
        assertFalse(main.isFinishing());
    }

    @Test
    public void anEqualVersionOrAnotherTypeShowsNothingAfterTheFirstStart() {
        // "10.060" arrives as 10.06f, which the test treats as equal to the app's own version, so
        // even a critical update shows nothing.
        serverOffers("10.060", "critical update");
        CODESMainActivity main = AppHost.launch(null);
        AppHost.waitUntil(() -> UpdateAvailable.getInstance().getVersionUpdate() == 10.06f);
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A higher version of type "initial release" also shows nothing, so a larger number alone
        // does not prompt.
        serverOffers("12.0", "initial release");
        check(main, 12.0f);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Reruns the update check on the running activity, then waits until the offered version has
     * been received and settles the looper.
     */
    private static void check(CODESMainActivity main, float offered) {
        main.checkUpdate();
        AppHost.waitUntil(() -> UpdateAvailable.getInstance().getVersionUpdate() == offered);
        settle();
    }

    private static void settle() {
        for (int i = 0; i < 20; i++) AppHost.idle();
    }

    /** Sets the app version the server stand-in answers to get_app_versions. */
    private static void serverOffers(String version, String type) {
        AppHost.startServer();
        try {
            // AppHost's server field and ContentServer's data field are private, so both are read
            // by reflection; startServer first makes sure a server is running to edit.
            Field server = AppHost.class.getDeclaredField("server");
            server.setAccessible(true);
            Field data = ContentServer.class.getDeclaredField("data");
            data.setAccessible(true);
            Object running = server.get(null);
            // The edit happens under the server object's monitor, so it cannot interleave with
            // code that holds the same lock.
            synchronized (running) {
                JsonObject app = ((JsonObject) data.get(running)).getAsJsonArray("apps").get(0).getAsJsonObject();
                app.addProperty("version", version);
                app.addProperty("type", type);
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field becomes a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
