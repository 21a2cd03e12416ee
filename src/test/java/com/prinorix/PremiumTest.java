/*
 * Drives the premium page of the TV layout under Robolectric, using the UserSteps and AppHost
 * helpers. The first test follows a guest: the page's bottom button sends them to the login form,
 * and after logging in the same button opens a checkout page for the video product, without the
 * user becoming premium. The second test sets both premium flags and checks two things: the bottom
 * button container is hidden, and routing to the upgrade page shows nothing. Both tests start
 * through launch, so the update check has answered before any page is read.
 */
package com.prinorix;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.prinorix.app.App;
import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.tools.PremiumWebViewFragment;
import com.prinorix.ui.tools.UpgradeToPremiumWebView;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.ui.utils.update.UpdateAvailable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The television qualifiers pick the large, landscape TV resources, so every view looked up by id
 * here comes from that layout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class PremiumTest {

    @Test
    public void thePremiumPagesButtonAsksAGuestToLogInFirstAndOpensTheUnpaidCheckoutOnceLoggedIn() {
        CODESMainActivity main = launch();
        UserSteps.chooseFromMenu(main, "Premium");
        PremiumWebViewFragment premium = UserSteps.waitForShown(main, PremiumWebViewFragment.class);
        // The page is identified by the URL its WebView last loaded, as Robolectric's shadow
        // records it, not by anything rendered.
        assertEquals("http://127.0.0.1:8090/static/premium.html", loadedUrl(premium.getView()));
        premium.getView().findViewById(R.id.btnBottom).performClick();
        UserSteps.waitForShown(main, TVFormFragment.class);
        assertEquals(Uri.parse("nav://upgrade"), RoutingManager.getCurrentRouting());

        UserSteps.logIn(main, "parent@example.com");
        // The menu is used again after logging in, so the same button now runs its logged-in path.
        UserSteps.chooseFromMenu(main, "Premium");
        premium = UserSteps.waitForShown(main, PremiumWebViewFragment.class);
        premium.getView().findViewById(R.id.btnBottom).performClick();
        UpgradeToPremiumWebView checkout = UserSteps.waitForShown(main, UpgradeToPremiumWebView.class);
        // The checkout URL is parsed so that its path and its products parameter are checked on
        // their own; host and any other parameters are left unchecked.
        Uri url = Uri.parse(loadedUrl(checkout.getView()));
        assertEquals("/static/checkout", url.getPath());
        assertEquals("video", url.getQueryParameter("products"));
        // Reaching checkout does not by itself set the premium flag.
        assertFalse(App.getInstance().isPremiumUser());
    }

    @Test
    public void aPremiumUserGetsNoUpgradeButtonAndNoCheckout() {
        CODESMainActivity main = launch();
        UserSteps.logIn(main, "parent@example.com");
        // The video flag and the radio flag are both set before the page opens.
        App.getInstance().setPremiumUser(true);
        App.getInstance().setPremiumRadioUser(true);
        RoutingManager.route(main, "nav://premium");
        PremiumWebViewFragment premium = UserSteps.waitForShown(main, PremiumWebViewFragment.class);
        assertEquals(View.GONE, premium.getView().findViewById(R.id.bottom_button_container).getVisibility());
        RoutingManager.route(main, "nav://upgrade");
        // Twenty idle rounds give any work queued by the upgrade route the chance to run. A null
        // from UserSteps.shown then means the checkout screen never appeared.
        for (int i = 0; i < 20; i++) AppHost.idle();
        assertNull(UserSteps.shown(main, UpgradeToPremiumWebView.class));
    }

    /** Launches and waits for the start's update check, whose answer the premium page reads. */
    private static CODESMainActivity launch() {
        CODESMainActivity main = AppHost.launch(null);
        // The condition holds once the update's version is no higher than the app's version name
        // read as a float. For example, an update of 2.4 against a name of "2.5" passes at once.
        AppHost.waitUntil(() -> UpdateAvailable.getInstance().getVersionUpdate() <= Float.valueOf(App.getAppVersionName()));
        return main;
    }

    private static String loadedUrl(View screen) {
        // The view is cast to WebView so that Robolectric's shadow can report the last URL it was
        // asked to load.
        return shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
    }
}
