package com.prinorix;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prinorix.app.App;
import com.prinorix.manager.RoutingManager;
import com.prinorix.storage.DatabaseHelper;
import com.prinorix.storage.ObjectStorage;
import com.prinorix.storage.PersistentList;
import com.prinorix.storage.StoredCodesObject;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

/** A user's steps and what they see, for the search, favorites, recents and playlists tests. */
final class UserSteps {

    private static final String PASSWORD = "secret123";

    private UserSteps() {
    }

    /** Registers a new user with the server, who has sent the given requests from elsewhere, and returns the name. */
    static String newUser(String... done) {
        String name = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String token = server("POST", "/api/register?username=" + URLEncoder.encode(name, UTF_8) + "&password=" + PASSWORD).get("authToken").getAsString();
        for (String request : done) server("POST", request + "&auth_token=" + token);
        return name;
    }

    /** Logs in through the login form, waits for the rows to load again and closes the welcome message. */
    static void logIn(FragmentActivity main, String user) {
        RoutingManager.route(main, Uri.parse("nav://login"));
        AppHost.waitUntil(() -> find(main.getWindow().getDecorView(), EditText.class).size() >= 2);
        for (EditText field : find(main.getWindow().getDecorView(), EditText.class)) {
            field.setText("Email".contentEquals(field.getHint()) ? user : PASSWORD);
        }
        for (TextView button : find(main.getWindow().getDecorView(), TextView.class)) {
            if ("Log In".contentEquals(button.getText()) && button.isClickable()) button.performClick();
        }
        AppHost.waitUntil(() -> App.getInstance().getToken() != null);
        idle(100);
        Fragment message = main.getSupportFragmentManager().findFragmentByTag("message");
        if (message != null && message.getView() != null) message.getView().performClick();
        idle(10);
    }

    /** The shown rows under a screen fragment: title to item names. */
    static Map<String, List<String>> rows(Fragment screen) {
        Map<String, List<String>> rows = new LinkedHashMap<>();
        for (Fragment row : screen == null ? List.<Fragment>of() : screen.getChildFragmentManager().getFragments()) {
            TextView title = row.getView() == null ? null : row.getView().findViewById(R.id.row_title);
            if (title != null && row.getView().isShown()) rows.put(title.getText().toString(), items(row.getView()));
        }
        return rows;
    }

    /** The home section's shown rows. */
    static Map<String, List<String>> homeRows(FragmentActivity main) {
        return rows(main.getSupportFragmentManager().findFragmentById(R.id.content_layout));
    }

    static List<String> items(View row) {
        List<String> names = new ArrayList<>();
        for (RecyclerView list : find(row, RecyclerView.class)) {
            AbstractRecyclerItemsAdapter<?> adapter = (AbstractRecyclerItemsAdapter<?>) list.getAdapter();
            for (int i = 0; i < adapter.size(); i++) names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    /** Presses down, then up, until the row with this title has the focus. */
    static void focusRow(FragmentActivity main, String title) {
        Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        for (int i = 0; i < 16; i++) {
            for (Fragment row : section.getChildFragmentManager().getFragments()) {
                TextView rowTitle = row.getView() == null ? null : row.getView().findViewById(R.id.row_title);
                if (row.getView().hasFocus() && rowTitle != null && title.contentEquals(rowTitle.getText())) return;
            }
            key(main, i < 8 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        throw new AssertionError("no row " + title);
    }

    static void key(Activity activity, int keyCode) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle(30);
    }

    /** Holds the centre key down until the system reports a long press. */
    static void longPress(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1), KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle(30);
    }

    static void idle(int times) {
        for (int i = 0; i < times; i++) AppHost.idle();
    }

    /** Waits until the value is the expected one, and then asserts it. */
    static <T> void expect(T expected, Supplier<T> actual) {
        for (int i = 0; i < 500 && !Objects.equals(expected, actual.get()); i++) AppHost.idle();
        assertEquals(expected, actual.get());
    }

    /** The ids the app keeps in its local database under a list. */
    static List<String> stored(PersistentList list) {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        List<String> ids = new ArrayList<>();
        for (StoredCodesObject o : new ObjectStorage(helper).getStoredList(list)) ids.add(o.getObjectId());
        helper.close();
        return ids;
    }

    /** The ids of the objects of a server answer for the logged-in user, e.g. of /api/favorites; none for an error. */
    static List<String> serverIds(String path) {
        List<String> ids = new ArrayList<>();
        JsonObject answer = server("GET", path);
        if (answer.has("objects")) answer.getAsJsonArray("objects").forEach(o -> ids.add(o.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    /** Sends a request to the server stand-in, with the logged-in user's token when there is one. */
    static JsonObject server(String method, String path) {
        try {
            String token = App.getInstance().getToken();
            URL url = new URL("http://127.0.0.1:" + AppHost.PORT + path + (token == null ? "" : (path.contains("?") ? "&" : "?") + "auth_token=" + token));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            boolean ok = connection.getResponseCode() < 400;
            try (InputStreamReader in = new InputStreamReader(ok ? connection.getInputStream() : connection.getErrorStream(), UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }
}
