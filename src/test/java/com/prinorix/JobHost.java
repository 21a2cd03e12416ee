package com.prinorix;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prinorix.ui.CODESMainActivity;


import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/** Host steps the job tests share: a fresh process per launch, remote keys, results, and a second client of the server. */
final class JobHost {

    private JobHost() {
    }

    /** Waits for the child to finish and hands its result to the activity that started it, as the system does. */
    static int result(Activity child, Activity parent) {
        AppHost.waitUntil(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.idle();
        return shadowOf(child).getResultCode();
    }

    /** Counts one view of the item on the server and answers its views so far, this one included. */
    static int views(String id) {
        return call("POST", "api/views?id=" + id).get("views").getAsInt();
    }

    /**
     * Waits until the app has counted views of the item since views(id) answered before, then
     * answers how many (each probe counts one view itself, which is counted out).
     */
    static int waitForAppViews(String id, int before) {
        int[] seen = {before, 0};
        AppHost.waitUntil(() -> {
            int now = views(id);
            seen[1] += now - seen[0] - 1;
            seen[0] = now;
            return seen[1] > 0;
        });
        for (int i = 0; i < 50; i++) AppHost.idle();
        return seen[1] + views(id) - seen[0] - 1;
    }

    static JsonObject call(String method, String path) {
        AppHost.startServer();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.PORT + "/" + path).openConnection();
            c.setRequestMethod(method);
            try (InputStreamReader in = new InputStreamReader(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream(), UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
