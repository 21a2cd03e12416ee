package com.prinorix;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.connectsdk.discovery.DiscoveryManager;
import com.prinorix.app.App;
import com.prinorix.app.AppInitializer;
import com.prinorix.init.InitializationService;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.network.request.RequestModifier;
import com.prinorix.network.request.RequestPrototype;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.RadioService;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.SplashActivity;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
    /** The app's services that run, by class name, and the app's API requests since the main screen showed. */
    private static final Map<String, Service> services = new HashMap<>();
    private static final List<Map<String, String>> requests = new ArrayList<>();
    private static int startId;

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

    /**
     * Launches SplashActivity as the launcher does, in a new process, and returns the main screen once
     * a row of its section has items; the app's API requests are recorded from then on.
     */
    public static CODESMainActivity launch(Uri data) {
        newProcess();
        startServer();
        // Set by Android's runtime on a device; Robolectric leaves it out.
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        Application app = RuntimeEnvironment.getApplication();
        runService(InitializationService.class);
        runService(RadioService.class);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class).setData(data);
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        CODESMainActivity main = waitForActivity(CODESMainActivity.class);
        waitUntil(() -> hasItems(main.findViewById(R.id.content_layout)));
        recordRequests();
        return main;
    }

    private static boolean hasItems(View view) {
        if (view instanceof RecyclerView) return ((RecyclerView) view).getAdapter() != null && ((RecyclerView) view).getAdapter().getItemCount() > 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasItems(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    /** Creates the service as Android does on its first bind or start: binds to it get its binder, and the intents started for it reach it. */
    public static void runService(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Service service = Robolectric.setupService(type);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        services.put(type.getName(), service);
    }

    /** Hands each started intent to its running service. */
    private static void deliver() {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Service service = next.getComponent() == null ? null : services.get(next.getComponent().getClassName());
            if (service != null) service.onStartCommand(next, 0, ++startId);
        }
    }

    /** Records every API request the app sends from now on, with its request id under "requestId". */
    private static void recordRequests() {
        requests.clear();
        App.graph().apiClient().registerRequestModifier(new RequestModifier() {
            private final ThreadLocal<String> id = new ThreadLocal<>();

            @Override
            public boolean shouldBeApplied(String requestId) {
                id.set(requestId);
                return true;
            }

            @Override
            public void modifyRequest(RequestPrototype request) {
                Map<String, String> sent = new HashMap<>(request.getParams());
                sent.put("requestId", id.get());
                synchronized (requests) {
                    requests.add(sent);
                }
            }
        });
    }

    /** The app's API requests of this request id since launch, with their parameters. */
    public static List<Map<String, String>> requests(String requestId) {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (requests) {
            for (Map<String, String> r : requests) if (requestId.equals(r.get("requestId"))) out.add(r);
        }
        return out;
    }

    /** The server's media of the given id, as long as the device's player would play it. */
    public static void addMedia(String id, int seconds) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:" + PORT + "/media/" + id + ".wav"),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    /**
     * Robolectric keeps static state between the tests of a JVM, where a device starts a new process:
     * this clears what a second start trips over (the app's and AppInitializer's once-a-process flags,
     * the default EventBus and LocalBroadcastManager with the last run's subscribers, queued routes, the
     * radio's holder, the casting library's discovery), and MessageManager reads the saved preferences again.
     */
    public static void newProcess() {
        services.clear();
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
            Field appInitialized = App.class.getDeclaredField("mInitialized");
            appInitialized.setAccessible(true);
            ((AtomicBoolean) appInitialized.get(App.getInstance())).set(false);
            Constructor<MessageManager> messages = MessageManager.class.getDeclaredConstructor();
            messages.setAccessible(true);
            MessageManager fresh = messages.newInstance();
            for (Field field : MessageManager.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                field.setAccessible(true);
                field.set(MessageManager.getInstance(), field.get(fresh));
            }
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

    /** Waits for the splash the app starts (after a login or logout), and for it to finish. */
    public static void throughSplash() {
        Activity splash = waitForActivity(SplashActivity.class);
        waitUntil(splash::isFinishing);
        for (int i = 0; i < 30; i++) idle();
    }

    /** Plays on until the app starts an activity, for at most a minute of the looper clock, and returns its intent. */
    public static Intent nextStarted() {
        for (int i = 0; i < 600; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            step();
        }
        throw new AssertionError("no activity started");
    }

    /** Opens the activity the intent names over the given one, as the system does. */
    public static <T extends Activity> T open(Activity below, Intent intent, Class<T> type) {
        if (!type.getName().equals(intent.getComponent().getClassName())) throw new AssertionError("started " + intent);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(below);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        system.callActivityOnStop(below);
        return activity;
    }

    /** Closes a finished activity and brings back the one below it, with the result it was started for. */
    public static void close(Activity finished, Activity below, Intent startedFor) {
        if (!finished.isFinishing()) throw new AssertionError(finished + " is not finishing");
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(finished);
        system.callActivityOnRestart(below);
        system.callActivityOnStart(below);
        if (startedFor != null) {
            shadowOf(below).receiveResult(startedFor, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        system.callActivityOnResume(below);
        system.callActivityOnStop(finished);
        system.callActivityOnDestroy(finished);
    }

    /** Presses and releases keys of the remote, letting the app answer for 100 ms after each. */
    public static void press(Activity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            for (int i = 0; i < 10; i++) idle();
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

    /** Runs the main looper for 10 ms of its clock, as much real time passing meanwhile, and hands started intents to their services. */
    public static void idle() {
        deliver();
        run(1, 10);
    }

    /** Runs the main looper for 100 ms of its clock, letting the players' threads catch up every 10 ms. */
    public static void step() {
        run(10, 1);
    }

    /** Steps until the condition holds, for at most the given seconds of the looper clock. */
    public static void playUntil(int seconds, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > seconds * 10) throw new AssertionError("not within " + seconds + " s");
            step();
        }
    }

    /** Runs the main looper and the players' threads for the given times 10 ms of the clock, then sleeps. */
    private static void run(int times, long sleepMs) {
        for (int i = 0; i < times; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive() && "ExoPlayer:Playback".equals(looper.getThread().getName())) shadowOf(looper).idle();
            }
        }
        try {
            Thread.sleep(sleepMs);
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
