/*
 * Tests push messaging in three parts: the prompt for a parent's email on a later start, the
 * registration of a push token with the server, and notifications built from received push intents
 * together with what they open. Play Services availability comes from the PlayServices shadow,
 * which reads the static installed flag a test sets before launching. Each launch starts the main
 * activity and then runs GcmIntentService, which writes the registration id and logs the Play
 * Services result. The push helper broadcasts an intent and returns once a notification with
 * GcmIntentService.NOTIFICATION_ID is posted.
 */
package com.prinorix;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.prinorix.app.GcmIntentService;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.SplashActivity;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television", shadows = PushTest.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theSecondStartAsksForAParentsEmailThatRegistersPushAndANotificationOpensItsDeepLink() throws Exception {
        // With Play Services reported present, the first start shows no opt-out prompt; only the
        // second launch below shows it.
        PlayServices.installed = true;
        launch();
        assertNull(shown(R.string.request_opt_out));

        launch();
        // The neutral button leads on to the email prompt, which answer then fills.
        click(shown(R.string.request_opt_out), DialogInterface.BUTTON_NEUTRAL);
        answer("a parent");
        // A text without an address form is refused with the email error toast. The prompt must
        // still be showing afterwards, because the next answer looks it up again.
        assertEquals(app.getString(R.string.txt_email_error), ShadowToast.getTextOfLatestToast());
        answer("parent@example.com");
        // A non-empty registration id means the service has finished registering.
        AppHost.waitUntil(() -> !SharedPreffUtils.getGCMRegId().isEmpty());
        // The server must have received a request carrying both this email and the stored token,
        // and the token must also begin with the prefix given here.
        assertTrue(received().stream().anyMatch(r -> "parent@example.com".equals(r.get("email"))
                && SharedPreffUtils.getGCMRegId().equals(r.get("token")) && r.get("token").startsWith("100000000001:")));

        // The extras form a push payload. The title becomes the notification title, and the
        // subtitle and body are joined with " - ", so "Season 2" and "Two new trips" give "Season
        // 2 - Two new trips".
        push(new Intent().putExtra("message", "New episodes").putExtra("title", "Rocket Pals")
                .putExtra("subtitle", "Season 2").putExtra("body", "Two new trips").putExtra("redirect", "show://s1"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Rocket Pals", shadowOf(notification).getContentTitle());
        assertEquals("Season 2 - Two new trips", shadowOf(notification).getContentText());

        notification.contentIntent.send();
        CODESMainActivity main = AppHost.waitForActivity(CODESMainActivity.class);
        AppHost.waitUntil(() -> UserSteps.screen(main).contains("5 episodes / 2016"));
    }

    @Test
    public void noThanksIsKeptAndNeverAskedAgain() {
        // With firstLaunch called first, the very next launch already shows the prompt, which in
        // the first test only the second launch did.
        SharedPreffUtils.firstLaunch();
        launch();
        click(shown(R.string.request_opt_out), DialogInterface.BUTTON_NEGATIVE);
        // Answering with the negative button stores no address, so the parent email stays empty.
        assertEquals("", SharedPreffUtils.getParentEmailAddress());
        launch();
        assertNull(shown(R.string.request_opt_out));
    }

    @Test
    public void withoutPlayServicesNothingRegistersAndAPushWithoutTextsFallsBack() throws Exception {
        // With installed false, the shadow defers to the library's own check. The log line awaited
        // below shows that the service took its unsupported-device path.
        PlayServices.installed = false;
        SharedPreffUtils.firstLaunch();
        // An email is stored beforehand, so this test looks at registration with an address
        // already in place.
        SharedPreffUtils.setParentEmailAddress("parent@example.com");
        launch();
        AppHost.waitUntil(() -> ShadowLog.getLogsForTag("GcmIntentService").stream().anyMatch(l -> l.msg.equals("Device doesn't support Google Play Services")));
        assertEquals("", SharedPreffUtils.getGCMRegId());

        // A push carrying only a message: the message becomes the title, and the text falls back
        // to the app name.
        push(new Intent().putExtra("message", "Hello"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Hello", shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("nav%3A%2F%2Fnoredirect", open.getDataString());
    }

    private void launch() {
        AppHost.launch(null);
        // The service runs after each activity launch; the registration id and the Play Services
        // log line both come from it.
        AppHost.runService(GcmIntentService.class);
    }

    /** The shown dialog that says this text, or null. */
    private Dialog shown(int text) {
        // getShownDialogs can still list dialogs that have since been dismissed, so isShowing
        // filters them out. The first showing dialog whose view texts contain the string wins.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && AppHost.texts(dialog.getWindow().getDecorView()).contains(app.getString(text))) return dialog;
        }
        return null;
    }

    private void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        AppHost.idle();
    }

    /** Types an address into the parent's email prompt and continues. */
    private void answer(String address) {
        Dialog prompt = shown(R.string.preview_send_email_message);
        // The address goes into the first EditText found in the prompt's view tree.
        UserSteps.find(prompt.getWindow().getDecorView(), EditText.class).get(0).setText(address);
        click(prompt, DialogInterface.BUTTON_POSITIVE);
    }

    /** The requests the server stand-in received that it keeps, with their parameters. */
    private static List<Map<String, String>> received() {
        // The response field "received" holds a JSON string, which Gson turns into a list of
        // string maps. The anonymous TypeToken subclass keeps the generic type that erasure would
        // otherwise drop.
        return new Gson().fromJson(UserSteps.server("GET", "/api/received").get("received"), new TypeToken<List<Map<String, String>>>() { }.getType());
    }

    /** A push arrives as the push service delivers it, and the notification it makes is posted. */
    private void push(Intent extras) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The action and category are set on the caller's own intent, which is then broadcast. The
        // wait that follows fails the test if the notification never appears.
        app.sendBroadcast(extras.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        AppHost.waitUntil(() -> shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
    }

    /** Play Services as installed on a device, when a test says so; otherwise the library's own check. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {

        /**
         * The flag is static and shared by every call to the shadow, so each test sets it before
         * launching.
         */
        static boolean installed;

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            // When the flag is off, the reflector's direct call runs the library's real method
            // instead of this shadow, so the result is whatever that check gives under
            // Robolectric.
            return installed ? ConnectionResult.SUCCESS : reflector(Check.class).isGooglePlayServicesAvailable(context);
        }

        @ForType(GooglePlayServicesUtil.class)
        interface Check {
            @Static
            @Direct
            int isGooglePlayServicesAvailable(Context context);
        }
    }
}
