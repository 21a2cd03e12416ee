/*
 * Drives the feedback screen end to end on a television-sized Robolectric device. It opens the
 * screen from the menu and waits until the form holds a token. It then sends once empty, to see
 * the form's own message error, and once filled in, to see the thank-you toast. Last, it checks
 * that the form removes itself.
 */
package com.prinorix.account;

import com.prinorix.AppHost;
import com.prinorix.R;
import com.prinorix.UserSteps;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.tools.account.AbstractFormFragment;
import com.prinorix.ui.tools.account.TVFormFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class FeedbackTest {

    /**
     * Reads the private token field that AbstractFormFragment declares, since the form does not
     * expose it. Any reflection failure is rethrown as an AssertionError, so the test fails at
     * once and the lambdas that call this need no checked exception.
     */
    private static Object token(TVFormFragment form) {
        try {
            Field token = AbstractFormFragment.class.getDeclaredField("token");
            token.setAccessible(true);
            return token.get(form);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theFeedbackFormGetsItsTokenThenSendsAndThanks() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.chooseFromMenu(main, "Feedback");
        TVFormFragment form = UserSteps.waitForShown(main, TVFormFragment.class);
        assertTrue(UserSteps.screen(main).contains("Tell us what you think."));
        // Sending before the token is set would test the wait rather than the form, so the test
        // blocks until the token field is non-null.
        AppHost.waitUntil(() -> token(form) != null);
        UserSteps.pressButton(main, "Send");
        // With both fields empty, the second field (index 1, the message) shows its own error
        // text, and no request is expected.
        AppHost.waitUntil(() -> AppHost.texts(UserSteps.fields(form).get(1)).contains("Write your message."));
        UserSteps.type(form, "parent@example.com", "The rocket show is great");
        UserSteps.pressButton(main, "Send");
        // The toast is only checked after one exists, so a slow send cannot make
        // getTextOfLatestToast read a null toast.
        AppHost.waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.thank_you_feedback), ShadowToast.getTextOfLatestToast());
        AppHost.waitUntil(() -> !form.isAdded());
    }
}
