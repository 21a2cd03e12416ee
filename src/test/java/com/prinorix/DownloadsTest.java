/*
 * Tests that losing the network opens the downloads screen as an offline screen with an empty list
 * and an offline dialog, and that getting the network back removes it and returns home. Network
 * changes are simulated by setting the shadow ConnectivityManager's active network and then
 * sending the connectivity broadcast, which is the order the app's receiver relies on.
 */
package com.prinorix;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.DownloadsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The TV build starts no downloads (Constants.getDownloadsEnabled() is false on TV, so every
 * download button stays hidden): it reaches the downloads screen only as the offline screen, and
 * there the list is empty.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television", shadows = ParcelingInstrumentation.class)
public class DownloadsTest {

    @Test
    public void losingTheConnectionShowsTheOfflineDownloadsScreenAndRegainingItReturnsToHome() {
        CODESMainActivity main = AppHost.launch(null);
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("Rocket Pals"));
        // Downloads are disabled in this build, so the offline list cannot hold anything.
        assertFalse(ConfigurationManager.getConstants().getDownloadsEnabled());
        // The starting network is saved so that it can be restored later.
        NetworkInfo network = connectivity().getActiveNetworkInfo();

        setNetwork(null);
        // The offline screen is added under the tag "offline".
        DownloadsFragment offline = (DownloadsFragment) main.getSupportFragmentManager().findFragmentByTag("offline");
        assertTrue(offline.isVisible());
        assertTrue(AppHost.texts(offline.getView()).contains("Downloads"));
        // The list has no items.
        assertEquals(0, offline.getView().<android.support.v7.widget.RecyclerView>findViewById(R.id.itemsRecyclerView).getAdapter().getItemCount());
        assertTrue(UserSteps.dialogTexts().contains("Whoops, you are offline"));

        setNetwork(network);
        // One more idle lets the removal of the offline screen finish before the null check.
        AppHost.idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("offline"));
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("Rocket Pals"));
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** As the system does when the network changes: the new state, then the broadcast. */
    private static void setNetwork(NetworkInfo network) {
        // The state is set before the broadcast, so a receiver that queries the manager already
        // sees the new network.
        shadowOf(connectivity()).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
    }
}
