/*
 * Covers login, logout and the forgot-password link through the same menu and form helpers a user
 * would use. Successful logins are checked through the bus event, the App singleton, the stored
 * screen name and the menu rows that appear. Failures are checked by the alert dialog texts and by
 * the form staying resumed. One test builds the splash activity by hand from the next started
 * intent, to control when it resumes against when the user's configuration arrives.
 */
package com.prinorix.account;

import android.view.KeyEvent;

import com.prinorix.AppHost;
import com.prinorix.R;
import com.prinorix.UserSteps;
import com.prinorix.app.App;
import com.prinorix.event.UserAuthenticatedEvent;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.SplashActivity;
import com.prinorix.ui.dialog.ForgotPasswordDialog;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.utils.SharedPreffUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class LoginTest {

    /**
     * Collects every UserAuthenticatedEvent posted on the default EventBus while it is registered,
     * in arrival order.
     */
    public static class Events {
        final List<UserAuthenticatedEvent> seen = new ArrayList<>();

        @Subscribe
        public void on(UserAuthenticatedEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void theRightPasswordLogsInAndReloadsWithTheUsersMenuAndRows() {
        CODESMainActivity main = AppHost.launch(null);
        assertFalse(UserSteps.screen(main).contains("My Favorites"));
        Events events = new Events();
        // Registration brackets only the login, and unregistering in finally keeps a failed login
        // from leaving this subscriber on the shared default bus for later tests.
        EventBus.getDefault().register(events);
        try {
            UserSteps.logIn(main, "parent@example.com");
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // get(0) throws if no event was posted, so this also asserts that at least one
        // authentication event fired.
        assertEquals("parent@example.com", events.seen.get(0).getUsername());
        assertEquals("parent@example.com", App.getInstance().getUserName());
        assertNotNull(App.getInstance().getToken());
        assertEquals("sunny", SharedPreffUtils.getScreenName());
        List<String> screen = UserSteps.screen(main);
        // The trailing space in "Sunny " matches how the menu shows the screen name; the stored
        // value is the lowercase "sunny" asserted above.
        assertTrue(screen.toString(), screen.containsAll(List.of("Sunny ", "My Favorites", "My Playlists")));
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(UserSteps.screen(main).contains(main.getString(R.string.logout)));
    }

    @Test
    public void theSplashAfterALoginFinishesWhenTheConfigurationArrivesBeforeItResumes() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.chooseFromMenu(main, main.getString(R.string.login_register));
        UserSteps.type(UserSteps.waitForShown(main, TVFormFragment.class), "parent@example.com", UserSteps.PASSWORD);
        UserSteps.pressButton(main, "Log In");
        // The splash is started but not yet resumed when the configuration for the user arrives.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, AppHost.nextStarted()).create().start();
        // One hundred idle passes give the configuration time to arrive; the splash must not
        // finish while it is still unresumed.
        for (int i = 0; i < 100; i++) AppHost.idle();
        assertFalse(splash.get().isFinishing());
        // Only after resume is the splash expected to notice the configuration that already
        // arrived and finish.
        splash.resume();
        AppHost.waitUntil(splash.get()::isFinishing);
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorInTheFormsAlert() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.chooseFromMenu(main, main.getString(R.string.login_register));
        TVFormFragment form = UserSteps.waitForShown(main, TVFormFragment.class);
        UserSteps.type(form, "parent@example.com", "wrong");
        UserSteps.pressButton(main, "Log In");
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains(main.getString(R.string.whoops)));
        assertTrue(UserSteps.dialogTexts().contains(main.getString(R.string.login_invalid_description)));
        assertFalse(App.getInstance().isLoggedIn());
        // The form stays resumed after the error, so the user can retry in place.
        assertTrue(form.isResumed());
    }

    @Test
    public void aPasswordWithAnAmpersandAndAPlusLogsInAsTyped() {
        CODESMainActivity main = AppHost.launch(null);
        // A nanoTime suffix gives each run a fresh user name, so the registration below never
        // collides with an earlier run.
        String user = "u" + System.nanoTime() + "@example.com";
        // The password is URL-encoded for this request, so "salt&pepper+1" is sent as
        // "salt%26pepper%2B1"; unencoded, the "&" would split off a new parameter and the "+"
        // would read as a space.
        UserSteps.server("POST", "/api/register?username=" + user + "&password=" + URLEncoder.encode("salt&pepper+1", UTF_8));
        UserSteps.chooseFromMenu(main, main.getString(R.string.login_register));
        UserSteps.type(UserSteps.waitForShown(main, TVFormFragment.class), user, "salt&pepper+1");
        UserSteps.pressButton(main, "Log In");
        // The wait also stops on the whoops dialog, so a login that fails ends the wait, and the
        // next assert reports it.
        AppHost.waitUntil(() -> App.getInstance().isLoggedIn() || UserSteps.dialogTexts().contains(main.getString(R.string.whoops)));
        assertEquals(user, App.getInstance().getUserName());
    }

    @Test
    public void anEmptyRequiredFieldIsRefusedByTheFormsOwnCheck() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.chooseFromMenu(main, main.getString(R.string.login_register));
        TVFormFragment form = UserSteps.waitForShown(main, TVFormFragment.class);
        // Only the first field is typed, which leaves the password empty.
        UserSteps.type(form, "parent@example.com");
        UserSteps.pressButton(main, "Log In");
        // Fifty idle passes give any request time to run; the asserts after it then show that none
        // was made.
        for (int i = 0; i < 50; i++) AppHost.idle();
        assertEquals(List.of("Enter your password."), AppHost.texts(UserSteps.fields(form).get(1)));
        assertFalse(UserSteps.dialogTexts().contains(main.getString(R.string.whoops)));
        assertFalse(App.getInstance().isLoggedIn());
    }

    @Test
    public void logoutClearsTheUserAndReturnsToTheAnonymousMenu() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.logIn(main, "parent@example.com");
        UserSteps.chooseFromMenu(main, main.getString(R.string.logout));
        AppHost.throughSplash();
        assertFalse(App.getInstance().isLoggedIn());
        assertNull(App.getInstance().getToken());
        assertEquals("", SharedPreffUtils.getScreenName());
        assertFalse(UserSteps.screen(main).toString(), UserSteps.screen(main).contains("My Favorites"));
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(UserSteps.screen(main).contains(main.getString(R.string.login_register)));
    }

    @Test
    public void theForgotPasswordLinkOpensItsDialog() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.chooseFromMenu(main, main.getString(R.string.login_register));
        UserSteps.waitForShown(main, TVFormFragment.class);
        UserSteps.pressButton(main, "Forgot password?");
        for (int i = 0; i < 5; i++) AppHost.idle();
        // The tag string must match the one the dialog is shown under exactly, or this lookup
        // returns null.
        ForgotPasswordDialog dialog = (ForgotPasswordDialog) main.getSupportFragmentManager().findFragmentByTag("fragment_forgot_passowrd");
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(AppHost.texts(dialog.getDialog().getWindow().getDecorView()).contains(main.getString(R.string.forgot_password_text)));
    }
}
