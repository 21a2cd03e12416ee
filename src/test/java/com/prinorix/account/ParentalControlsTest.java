/*
 * Checks the two parental-control settings: how their toggles save and reload, and how each lock
 * stops its own kind of content that is opened by deep link. The toggle test moves focus with
 * D-pad keys and reads the stored flags after each press. The lock test routes links through
 * RoutingManager and waits for a new alert dialog with the expected text. It flips the stored
 * settings directly between steps.
 */
package com.prinorix.account;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.ToggleButton;

import com.prinorix.AppHost;
import com.prinorix.R;
import com.prinorix.UserSteps;
import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.tools.TVParentControlsFragment;
import com.prinorix.ui.tools.WebViewFragment;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class ParentalControlsTest {

    /**
     * Returns the checked state of the general parental-control toggle, then the radio toggle, in
     * that order, for comparison as a two-element string.
     */
    private static boolean[] toggles(TVParentControlsFragment screen) {
        return new boolean[]{((ToggleButton) screen.getView().findViewById(R.id.toggleButtonParentControl)).isChecked(),
                ((ToggleButton) screen.getView().findViewById(R.id.toggleButtonParentControlRadio)).isChecked()};
    }

    @Test
    public void eachToggleSavesItsOwnSettingAndShowsItAgain() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.chooseFromMenu(main, "Parental Controls");
        TVParentControlsFragment screen = UserSteps.waitForShown(main, TVParentControlsFragment.class);
        assertTrue(UserSteps.screen(main).contains(main.getString(R.string.parental_controls)));
        // Defaults: parental control off, radio lock on, as "[false, true]".
        assertEquals("[false, true]", Arrays.toString(toggles(screen)));
        // Focus starts on the first toggle, so RIGHT flips it on; the radio flag must stay as it
        // was.
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(SharedPreffUtils.isEnabledParentalControl());
        assertTrue(SharedPreffUtils.isRadioDisabled());
        // DOWN moves to the radio toggle and LEFT turns its lock off, which leaves the first
        // setting on.
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(SharedPreffUtils.isRadioDisabled());
        assertTrue(SharedPreffUtils.isEnabledParentalControl());
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        AppHost.waitUntil(() -> !screen.isAdded());
        UserSteps.chooseFromMenu(main, "Parental Controls");
        // A fresh fragment reads the saved settings back, so it shows "[true, false]", the reverse
        // of the defaults.
        assertEquals("[true, false]", Arrays.toString(toggles(UserSteps.waitForShown(main, TVParentControlsFragment.class))));
    }

    /** Routes a deep link and waits for the alert with the text that it raises. */
    private static void blocked(CODESMainActivity main, String link, String text) {
        // The dialog shown before routing is kept so the wait matches only a new dialog, not an
        // earlier one with the same text.
        Dialog before = ShadowDialog.getLatestDialog();
        RoutingManager.route(main, link);
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != before && UserSteps.dialogTexts().contains(text));
        // Dismissing the dialog lets the next call start with no alert covering the screen.
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void eachLockBlocksItsOwnKindOfAgeRestrictedContent() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.logIn(main, "parent@example.com");
        String locked = main.getString(R.string.parentalcontrols_lockedaccess);
        // With the locks off an age-restricted episode opens; the radio lock is on until a parent turns it off.
        RoutingManager.route(main, "video://v11");
        AppHost.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("BaseAssetsFragment") != null);
        blocked(main, "station://r2", main.getString(R.string.radio_locked));
        SharedPreffUtils.setEnabledParentControl(true);
        // With parental control on, the same episode and the restricted book and game each raise
        // the locked-access alert.
        for (String link : new String[]{"video://v11", "book://b2", "game://g2"}) blocked(main, link, locked);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();
        RoutingManager.route(main, "game://g1");
        AppHost.waitUntil(() -> app.peekNextStartedActivity() != null);
        RoutingManager.route(main, "nav://website");
        UserSteps.waitForShown(main, WebViewFragment.class);
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        // The external-link setting is separate from the parental-control flag: the website opened
        // above is now refused with its own alert.
        SharedPreffUtils.setDisableExternalLink(true);
        blocked(main, "nav://website", main.getString(R.string.external_disabled_alert));
    }
}
