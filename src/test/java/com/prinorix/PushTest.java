package com.prinorix;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television", shadows = PushTest.PlayServices.class, instrumentedPackages = "com.google.android.gms.common")
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void withPlayServicesTheAppRegistersAndAPushNotificationOpensItsDeepLink() throws Exception {
        PlayServices.installed = true;
        launch();
        AppHost.waitUntil(() -> !SharedPreffUtils.getGCMRegId().isEmpty());
        assertTrue(SharedPreffUtils.getGCMRegId(), SharedPreffUtils.getGCMRegId().startsWith("100000000001:"));

        push(new Intent().putExtra("message", "New episodes").putExtra("title", "Rocket Pals")
                .putExtra("subtitle", "Season 2").putExtra("body", "Two new trips").putExtra("redirect", "show://s1"));
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Rocket Pals", shadowOf(notification).getContentTitle());
        assertEquals("Season 2 - Two new trips", shadowOf(notification).getContentText());

        notification.contentIntent.send();
        CODESMainActivity main = AppHost.waitForActivity(CODESMainActivity.class);
        AppHost.waitUntil(() -> AppHost.texts(main.getWindow().getDecorView()).contains("5 episodes / 2016"));
    }

    @Test
    public void withoutPlayServicesNothingRegistersAndAPushWithoutTextsFallsBack() throws Exception {
        PlayServices.installed = false;
        launch();
        AppHost.waitUntil(() -> ShadowLog.getLogsForTag("GcmIntentService").stream().anyMatch(l -> l.msg.equals("Device doesn't support Google Play Services")));
        assertEquals("", SharedPreffUtils.getGCMRegId());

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
        AppHost.runService(GcmIntentService.class);
    }

    /** A push arrives as the push service delivers it, and the notification it makes is posted. */
    private void push(Intent extras) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        app.sendBroadcast(extras.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        AppHost.waitUntil(() -> shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
    }

    /** Play Services as installed on a device, when a test says so; otherwise the library's own check. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServices {

        static boolean installed;

        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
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
