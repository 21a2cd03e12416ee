package com.prinorix;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.prinorix.app.App;
import com.prinorix.entity.Video;
import com.prinorix.network.parser.GsonFactory;
import com.prinorix.network.request.RequestModifier;
import com.prinorix.network.request.RequestPrototype;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.assets.lists.BaseListFragment;
import com.prinorix.ui.base.rows.tv.CODESTVRowFragment;
import com.prinorix.video.PlaybackActivity;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The user's remote and the system's activity switching around playback, for the video job tests. */
final class PlayerHost {

    /** The app's API requests since {@link #recordRequests}: request id and parameters. */
    static final List<Map<String, String>> REQUESTS = new ArrayList<>();

    private PlayerHost() {
    }

    /** Launches the app, waits for the main screen's rows and records the API requests from then on. */
    static CODESMainActivity launch() {
        CODESMainActivity main = AppHost.launch(null);
        AppHost.waitUntil(() -> AppHost.texts(main.getWindow().getDecorView()).contains("New Episodes"));
        recordRequests();
        return main;
    }

    /** Records every API request the app sends from now on, with its request id under "requestId". */
    private static void recordRequests() {
        REQUESTS.clear();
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
                synchronized (REQUESTS) {
                    REQUESTS.add(sent);
                }
            }
        });
    }

    static List<Map<String, String>> requests(String requestId) {
        List<Map<String, String>> out = new ArrayList<>();
        synchronized (REQUESTS) {
            for (Map<String, String> r : REQUESTS) if (requestId.equals(r.get("requestId"))) out.add(r);
        }
        return out;
    }

    /** The ad events and VAST tracking calls the server stand-in received, as it lists them. */
    static List<Map<String, String>> serverReceived() {
        try (InputStream in = new URL("http://127.0.0.1:" + AppHost.PORT + "/api/received").openStream()) {
            JsonObject answer = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            return new Gson().fromJson(answer.get("received"), new TypeToken<List<Map<String, String>>>() { }.getType());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Selects the tile of a row of the main screen with the D-pad and presses OK on it. */
    static void pressTile(CODESMainActivity main, String rowTitle, String name) {
        CODESTVRowFragment row = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            for (Fragment child : f.getChildFragmentManager().getFragments()) {
                if (child instanceof CODESTVRowFragment && AppHost.texts(child.getView()).contains(rowTitle)) row = (CODESTVRowFragment) child;
            }
        }
        if (row == null) throw new AssertionError("no row " + rowTitle);
        BaseItemsAdapter adapter = (BaseItemsAdapter) field(BaseListFragment.class, row, "adapter");
        AppHost.waitUntil(() -> adapter.getSelectedItem() != null);
        for (int i = 0; i < 10 && !row.getView().hasFocus(); i++) press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        for (int i = 0; i < 10 && !name.equals(adapter.getSelectedItem().getName()); i++) press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    static void press(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        step();
    }

    /** Runs the main looper for 100 ms of its clock, letting the players' threads catch up every 10 ms. */
    static void step() {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper.getThread().isAlive() && "ExoPlayer:Playback".equals(looper.getThread().getName())) shadowOf(looper).idle();
            }
        }
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Steps until the condition holds, for at most the given seconds of the looper clock. */
    static void playUntil(int seconds, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > seconds * 10) throw new AssertionError("not within " + seconds + " s");
            step();
        }
    }

    /** Plays on until the app starts an activity, for at most a minute of the looper clock. */
    static Intent nextStarted() {
        for (int i = 0; i < 600; i++) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) return next;
            step();
        }
        throw new AssertionError("no activity started");
    }

    /** Opens the activity the intent names over the given one, as the system does. */
    static <T extends Activity> T open(Activity below, Intent intent, Class<T> type) {
        if (!type.getName().equals(intent.getComponent().getClassName())) throw new AssertionError("started " + intent);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(below);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        system.callActivityOnStop(below);
        return activity;
    }

    /** Closes a finished activity and brings back the one below it, with the result it was started for. */
    static void close(Activity finished, Activity below, Intent startedFor) {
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

    /** An item as the app parses it from the server's JSON. */
    static Video video(String json) {
        return GsonFactory.createGson().fromJson(json, Video.class);
    }

    /** The episode a started playback plays. */
    static Video episode(Intent playback) {
        if (!PlaybackActivity.class.getName().equals(playback.getComponent().getClassName())) throw new AssertionError("started " + playback);
        return (Video) playback.getSerializableExtra("param_episode");
    }

    /** The playback screen's player, null while none is prepared. */
    static SimpleExoPlayer player(PlaybackActivity activity) {
        return (SimpleExoPlayer) field(PlaybackActivity.class, activity, "player");
    }

    static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
