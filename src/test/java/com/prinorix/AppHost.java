package com.prinorix;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;
import com.prinorix.app.AppInitializer;
import com.prinorix.init.InitializationService;
import com.prinorix.manager.RoutingManager;
import com.prinorix.radio.RadioHolder;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.SplashActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

import static org.robolectric.Shadows.shadowOf;

/** What the Android system does around the app, for tests and the launcher under Robolectric. */
public final class AppHost {

    /** The port of network.host in the settings plists. */
    public static final int PORT = 8090;
    private static final long TIMEOUT_MS = 60000;
    private static ContentServer server;

    private AppHost() {
    }

    /** Starts the content server stand-in once; a server already bound by this JVM is kept. */
    public static synchronized void startServer() {
        if (server != null) return;
        try {
            server = ContentServer.start(PORT);
        } catch (IOException alreadyRunning) {
            server = null;
        }
    }

    /** Launches SplashActivity as the launcher does, in a new process, and returns the main screen once it shows. */
    public static CODESMainActivity launch(Uri data) {
        newProcess();
        startServer();
        // Set by Android's runtime on a device; Robolectric leaves it out.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        if (Boolean.getBoolean("host.log")) timber.log.Timber.plant(new timber.log.Timber.DebugTree() {
            @Override protected void log(int priority, String tag, String message, Throwable t) { System.out.println("LOG " + tag + ": " + message); }
        });
        Application app = RuntimeEnvironment.getApplication();
        InitializationService service = Robolectric.setupService(InitializationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, InitializationService.class), service.onBind(null));
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class).setData(data);
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return waitForActivity(CODESMainActivity.class);
    }

    /**
     * Robolectric keeps static state between the tests of a JVM, where a device starts a new process:
     * this clears what a second start trips over (AppInitializer's once-a-process flag, the default
     * EventBus and LocalBroadcastManager with the last run's subscribers, queued routes, the radio's
     * holder, the casting library's discovery).
     */
    public static void newProcess() {
        RoutingManager.clear();
        RadioHolder.setStreamManager(null);
        RadioHolder.setCurrentTrack(null);
        RadioHolder.setCurrentEpisode(null);
        try {
            Field discovery = DiscoveryManager.class.getDeclaredField("instance");
            discovery.setAccessible(true);
            discovery.set(null, null);
            Field initialized = AppInitializer.class.getDeclaredField("APP_INITIALIZED");
            initialized.setAccessible(true);
            ((AtomicBoolean) initialized.get(null)).set(false);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper and starts each activity the app starts, until one of the given class shows. */
    public static <T extends Activity> T waitForActivity(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Activity activity = start(next);
                if (type.isInstance(activity)) return type.cast(activity);
            }
        }
        throw new AssertionError("timed out waiting for " + type.getSimpleName());
    }

    /** Creates, starts and resumes the activity an intent names. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases keys of the remote, running the looper after each. */
    public static void press(Activity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            idle();
        }
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
        }
    }

    /** Runs the main looper for 10 ms of its clock, as much as real time passes meanwhile. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
