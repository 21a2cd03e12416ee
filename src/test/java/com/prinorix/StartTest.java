/*
 * Checks the app's start. A launch in a landscape TV configuration reaches the main screen with
 * the server's rows. PlistHelper also throws when the default plist cannot be found among the
 * context's assets.
 */
package com.prinorix;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import com.prinorix.manager.configuration.AppConfiguration;
import com.prinorix.manager.configuration.PlistHelper;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.app.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class StartTest {

    @Test
    public void launcherShowsTheMainScreenWithTheServersRows() {
        // The @Config qualifiers give a landscape television, and the rest of the test relies on
        // Common seeing that orientation.
        assertTrue(Common.isLandscapeOrientation());
        CODESMainActivity main = AppHost.launch(null);
        // Waiting for an item name the server supplies makes sure content has loaded before the
        // row titles are checked.
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("Rocket Pals"));
        List<String> texts = UserSteps.screen(main);
        assertTrue(texts.toString(), texts.containsAll(List.of("Shows", "New Episodes", "Collections")));
    }

    @Test
    public void aMissingPlistStopsTheStartWithPlistHelpersError() {
        // getAssets answers with the system AssetManager, which holds none of the app's assets, so
        // default_settings.plist cannot be found while every other call still reaches the
        // application.
        ContextWrapper noAssets = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        try {
            new PlistHelper().loadDefaultPlist(noAssets, new AppConfiguration());
            // Reaching fail means loadDefaultPlist returned normally instead of throwing.
            fail();
        } catch (IllegalStateException e) {
            assertEquals("config file default_settings.plist is missing", e.getMessage());
        }
    }
}
