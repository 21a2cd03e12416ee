package com.prinorix;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device does around the app under Robolectric, beyond AppHost: creates, binds and starts
 * the app's own services, plays the server's media, takes keys and shows dialogs.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> running = new HashMap<>();
    private int startId;

    /** Creates the service as Android does on its first bind or start, and answers binds to it with its binder. */
    <T extends Service> T create(Class<T> type) {
        T service = Robolectric.setupService(type);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        running.put(type.getName(), service);
        return service;
    }

    /** Runs the main looper until the condition holds, handing each started intent to its running service meanwhile. */
    void waitUntil(BooleanSupplier condition) {
        AppHost.waitUntil(() -> {
            deliver();
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper for a step, as AppHost.idle does, handing started intents on. */
    void idle() {
        deliver();
        AppHost.idle();
        deliver();
    }

    void deliver() {
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = next.getComponent() == null ? null : running.get(next.getComponent().getClassName());
            if (service != null) service.onStartCommand(next, 0, ++startId);
        }
    }

    /** The server's media of the given id, as long as the device's player would play it. */
    static void addMedia(String id, int seconds) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + AppHost.PORT + "/media/" + id + ".wav"),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /** A key of the remote control, pressed and released. */
    void key(Activity activity, int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    /** The texts of the dialog shown last, or an empty list. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? List.of() : AppHost.texts(dialog.getWindow().getDecorView());
    }
}
