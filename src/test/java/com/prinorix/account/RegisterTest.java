/*
 * Tests registration through the register form, reached from the login form. It covers a
 * successful sign-up that logs the user in and logs the registration analytics event, and a taken
 * user name that the server refuses. It also covers the email and password-match checks the form
 * makes before any request. Field errors are read from each field layout's second child, and
 * analytics from captured log lines.
 */
package com.prinorix.account;

import android.view.View;

import com.prinorix.AppHost;
import com.prinorix.R;
import com.prinorix.UserSteps;
import com.prinorix.app.App;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.ui.view.custom.CodesFieldLayout;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class RegisterTest {

    /** The register form, reached from the login form's "Create an account". */
    private static TVFormFragment openRegisterForm(CODESMainActivity main) {
        UserSteps.chooseFromMenu(main, main.getString(R.string.login_register));
        TVFormFragment login = UserSteps.waitForShown(main, TVFormFragment.class);
        UserSteps.pressButton(main, "Create an account");
        // Both forms are TVFormFragment, so the wait for the login form to leave the resumed state
        // keeps waitForShown from returning the old login form.
        AppHost.waitUntil(() -> !login.isResumed());
        return UserSteps.waitForShown(main, TVFormFragment.class);
    }

    /**
     * Collects the messages logged under the analytics tag, in order, to see which events fired.
     */
    private static List<String> analytics() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) out.add(item.msg);
        return out;
    }

    @Test
    public void aNewUserRegistersThroughTheFormAndIsLoggedIn() {
        CODESMainActivity main = AppHost.launch(null);
        String user = "kid" + System.nanoTime() + "@example.com";
        UserSteps.type(openRegisterForm(main), "Zippy Comet", user, "pass1", "pass1");
        UserSteps.pressButton(main, "Create Account");
        AppHost.throughSplash();
        assertEquals(user, App.getInstance().getUserName());
        // A typed display name is stored as typed, with its capitals, unlike a name built on the
        // profile screen.
        assertEquals("Zippy Comet", SharedPreffUtils.getScreenName());
        assertTrue(UserSteps.screen(main).toString(), UserSteps.screen(main).contains("Zippy Comet "));
        // UserRegisteredEvent reached AuthenticationEventListener, not the login subscriber.
        assertTrue(analytics().toString(), analytics().contains("event Registration Successful"));
        assertFalse(analytics().contains("event Login Successful"));
    }

    @Test
    public void aTakenUserNameShowsItsError() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.type(openRegisterForm(main), "", "parent@example.com", "pass1", "pass1");
        UserSteps.pressButton(main, "Create Account");
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains(main.getString(R.string.whoops)));
        assertTrue(UserSteps.dialogTexts().contains(main.getString(R.string.register_username_taken)));
        assertFalse(App.getInstance().isLoggedIn());
    }

    @Test
    public void theFormChecksTheEmailAndThatTheSecondPasswordMatches() {
        CODESMainActivity main = AppHost.launch(null);
        TVFormFragment form = openRegisterForm(main);
        List<CodesFieldLayout> fields = UserSteps.fields(form);
        UserSteps.type(form, "", "not-an-email", "pass1", "pass1");
        UserSteps.pressButton(main, "Create Account");
        for (int i = 0; i < 30; i++) AppHost.idle();
        // Errors come in field order: name, email, password, confirm. Only the email is flagged
        // here.
        assertEquals(List.of(false, true, false, false), errors(fields));
        UserSteps.type(form, "", "kid@example.com", "pass1", "pass2");
        UserSteps.pressButton(main, "Create Account");
        for (int i = 0; i < 30; i++) AppHost.idle();
        // A valid email with "pass1" and "pass2" flags only the confirm field.
        assertEquals(List.of(false, false, false, true), errors(fields));
        assertFalse(UserSteps.dialogTexts().contains(main.getString(R.string.whoops)));
        assertFalse(App.getInstance().isLoggedIn());
        assertTrue(form.isResumed());
    }

    /**
     * A field counts as showing an error when its child at index 1 is visible; this relies on that
     * child being the error view in every field.
     */
    private static List<Boolean> errors(List<CodesFieldLayout> fields) {
        List<Boolean> out = new ArrayList<>();
        for (CodesFieldLayout field : fields) out.add(field.getChildAt(1).getVisibility() == View.VISIBLE);
        return out;
    }
}
