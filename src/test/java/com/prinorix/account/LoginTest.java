package com.prinorix.account;

import android.view.KeyEvent;

import com.prinorix.AppHost;
import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.event.UserAuthenticatedEvent;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.dialog.ForgotPasswordDialog;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.utils.SharedPreffUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class LoginTest {

    public static class Events {
        final List<UserAuthenticatedEvent> seen = new ArrayList<>();

        @Subscribe
        public void on(UserAuthenticatedEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void theRightPasswordLogsInAndReloadsWithTheUsersMenuAndRows() {
        CODESMainActivity main = Remote.start();
        assertFalse(Remote.screen(main).contains("My Favorites"));
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            Remote.logIn(main, "parent@example.com", "secret123");
        } finally {
            EventBus.getDefault().unregister(events);
        }
        assertEquals("parent@example.com", events.seen.get(0).getUsername());
        assertEquals("parent@example.com", App.getInstance().getUserName());
        assertNotNull(App.getInstance().getToken());
        assertEquals("sunny", SharedPreffUtils.getScreenName());
        List<String> screen = Remote.screen(main);
        assertTrue(screen.toString(), screen.containsAll(List.of("Sunny ", "My Favorites", "My Playlists")));
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(Remote.screen(main).contains(main.getString(R.string.logout)));
    }

    @Test
    public void aWrongPasswordShowsTheServersErrorInTheFormsAlert() {
        CODESMainActivity main = Remote.start();
        Remote.openMenu(main, main.getString(R.string.login_register));
        TVFormFragment form = Remote.shown(main, TVFormFragment.class);
        Remote.type(form, "parent@example.com", "wrong");
        Remote.pressButton(main, "Log In");
        AppHost.waitUntil(() -> Remote.dialog().contains(main.getString(R.string.whoops)));
        assertTrue(Remote.dialog().contains(main.getString(R.string.login_invalid_description)));
        assertFalse(App.getInstance().isLoggedIn());
        assertTrue(form.isResumed());
    }

    @Test
    public void anEmptyRequiredFieldIsRefusedByTheFormsOwnCheck() {
        CODESMainActivity main = Remote.start();
        Remote.openMenu(main, main.getString(R.string.login_register));
        TVFormFragment form = Remote.shown(main, TVFormFragment.class);
        Remote.type(form, "parent@example.com");
        Remote.pressButton(main, "Log In");
        Remote.idle(50);
        assertEquals(List.of("Enter your password."), AppHost.texts(Remote.fields(form).get(1)));
        assertFalse(Remote.dialog().contains(main.getString(R.string.whoops)));
        assertFalse(App.getInstance().isLoggedIn());
    }

    @Test
    public void logoutClearsTheUserAndReturnsToTheAnonymousMenu() {
        CODESMainActivity main = Remote.start();
        Remote.logIn(main, "parent@example.com", "secret123");
        Remote.openMenu(main, main.getString(R.string.logout));
        Remote.throughSplash();
        assertFalse(App.getInstance().isLoggedIn());
        assertNull(App.getInstance().getToken());
        assertEquals("", SharedPreffUtils.getScreenName());
        assertFalse(Remote.screen(main).toString(), Remote.screen(main).contains("My Favorites"));
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(Remote.screen(main).contains(main.getString(R.string.login_register)));
    }

    @Test
    public void theForgotPasswordLinkOpensItsDialog() {
        CODESMainActivity main = Remote.start();
        Remote.openMenu(main, main.getString(R.string.login_register));
        Remote.shown(main, TVFormFragment.class);
        Remote.pressButton(main, "Forgot password?");
        Remote.idle(5);
        ForgotPasswordDialog dialog = (ForgotPasswordDialog) main.getSupportFragmentManager().findFragmentByTag("fragment_forgot_passowrd");
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(AppHost.texts(dialog.getDialog().getWindow().getDecorView()).contains(main.getString(R.string.forgot_password_text)));
    }
}
