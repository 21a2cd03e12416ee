package com.prinorix;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prinorix.app.App;
import com.prinorix.entity.Video;
import com.prinorix.network.parser.GsonFactory;
import com.prinorix.storage.DatabaseHelper;
import com.prinorix.storage.ObjectStorage;
import com.prinorix.storage.PersistentList;
import com.prinorix.storage.StoredCodesObject;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.assets.lists.BaseListFragment;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.ui.tools.tv.TVMainMenuAdapter;
import com.prinorix.ui.tools.tv.TVMenuFragment;
import com.prinorix.ui.view.custom.CodesFieldLayout;
import com.prinorix.video.PlaybackActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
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
import static org.junit.Assert.assertTrue;

/** A user's steps on the TV app with the remote, and what the user sees, for the job tests. */
public final class UserSteps {

    public static final String PASSWORD = "secret123";

    private UserSteps() {
    }

    /** Registers a new user with the server, who has sent the given requests from elsewhere, and returns the name. */
    public static String newUser(String... done) {
        String name = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        String token = server("POST", "/api/register?username=" + URLEncoder.encode(name, UTF_8) + "&password=" + PASSWORD).get("authToken").getAsString();
        for (String request : done) server("POST", request + (request.contains("?") ? "&" : "?") + "auth_token=" + token);
        return name;
    }

    /**
     * Logs in through the shown login form, else the TV menu's (after logging out a user who is logged
     * in), waits for the app to start again for the user and closes a welcome message.
     */
    public static void logIn(FragmentActivity main, String user) {
        if (App.getInstance().isLoggedIn()) {
            chooseFromMenu(main, main.getString(R.string.logout));
            AppHost.throughSplash();
        }
        if (shown(main, TVFormFragment.class) == null) chooseFromMenu(main, main.getString(R.string.login_register));
        type(waitForShown(main, TVFormFragment.class), user, PASSWORD);
        pressButton(main, "Log In");
        AppHost.throughSplash();
        Fragment message = main.getSupportFragmentManager().findFragmentByTag("message");
        if (message != null && message.getView() != null) message.getView().performClick();
        AppHost.idle();
    }

    /** Opens the TV menu (back at the top level), moves to the item with this title and selects it. */
    public static void chooseFromMenu(FragmentActivity main, String title) {
        if (shown(main, TVMenuFragment.class) == null) main.onBackPressed();
        AppHost.waitUntil(() -> shown(main, TVMenuFragment.class) != null && shown(main, TVMenuFragment.class).getView().hasFocus());
        RecyclerView items = shown(main, TVMenuFragment.class).getView().findViewById(R.id.recycler_view);
        TVMainMenuAdapter menu = (TVMainMenuAdapter) items.getAdapter();
        while (menu.getSelectedPosition() > 0) AppHost.press(main, KeyEvent.KEYCODE_DPAD_LEFT);
        while (!title.equals(menu.getSelectedItem().getTitle())) {
            if (menu.getSelectedPosition() == menu.getItemCount() - 1) throw new AssertionError("no menu item " + title);
            AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Types each value into the form's fields in order, as the on-screen keyboard would. */
    public static void type(Fragment form, String... values) {
        List<CodesFieldLayout> fields = fields(form);
        for (int i = 0; i < values.length; i++) fields.get(i).getEditText().setText(values[i]);
    }

    public static List<CodesFieldLayout> fields(Fragment form) {
        return find(form.getView(), CodesFieldLayout.class);
    }

    /** Moves down through the form until the button with the label has focus, then presses center. */
    public static void pressButton(Activity activity, String label) {
        for (int i = 0; i < 12 && !isFocused(activity, label); i++) AppHost.press(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(label, isFocused(activity, label));
        AppHost.press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static boolean isFocused(Activity activity, String label) {
        View focus = activity.getWindow().getDecorView().findFocus();
        return focus instanceof TextView && label.contentEquals(((TextView) focus).getText());
    }

    /** Presses down, then up, until the row with this title has the focus, and returns the row. */
    public static Fragment focusRow(FragmentActivity main, String title) {
        Fragment section = main.getSupportFragmentManager().findFragmentById(R.id.content_layout);
        for (int i = 0; i < 16; i++) {
            for (Fragment row : section.getChildFragmentManager().getFragments()) {
                TextView rowTitle = row.getView() == null ? null : row.getView().findViewById(R.id.row_title);
                if (row.getView().hasFocus() && rowTitle != null && title.contentEquals(rowTitle.getText())) return row;
            }
            AppHost.press(main, i < 8 ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
        }
        throw new AssertionError("no row " + title);
    }

    /** Moves to the tile of a row of the main screen and presses OK on it. */
    public static void pressTile(FragmentActivity main, String rowTitle, String name) {
        BaseItemsAdapter adapter = (BaseItemsAdapter) field(BaseListFragment.class, focusRow(main, rowTitle), "adapter");
        AppHost.waitUntil(() -> adapter.getSelectedItem() != null);
        for (int i = 0; i < 10 && !name.equals(adapter.getSelectedItem().getName()); i++) AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Holds the centre key down until the system reports a long press. */
    public static void longPress(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        activity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1), KeyEvent.FLAG_LONG_PRESS));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        for (int i = 0; i < 30; i++) AppHost.idle();
    }

    /** The texts on the screen. */
    public static List<String> screen(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    /** The texts of every dialog that shows, so that a message arriving late hides none of them. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) texts.addAll(AppHost.texts(dialog.getWindow().getDecorView()));
        }
        return texts;
    }

    /** The shown fragment of a type, searched through the child fragments too; null while there is none. */
    public static <T extends Fragment> T shown(FragmentActivity main, Class<T> type) {
        return shown(main.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
            T child = f.isAdded() ? shown(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    public static <T extends Fragment> T waitForShown(FragmentActivity main, Class<T> type) {
        AppHost.waitUntil(() -> shown(main, type) != null);
        return shown(main, type);
    }

    /** The shown rows under a screen fragment: title to item names. */
    public static Map<String, List<String>> rows(Fragment screen) {
        Map<String, List<String>> rows = new LinkedHashMap<>();
        for (Fragment row : screen == null ? List.<Fragment>of() : screen.getChildFragmentManager().getFragments()) {
            TextView title = row.getView() == null ? null : row.getView().findViewById(R.id.row_title);
            if (title != null && row.getView().isShown()) rows.put(title.getText().toString(), items(row.getView()));
        }
        return rows;
    }

    /** The home section's shown rows. */
    public static Map<String, List<String>> homeRows(FragmentActivity main) {
        return rows(main.getSupportFragmentManager().findFragmentById(R.id.content_layout));
    }

    public static List<String> items(View row) {
        List<String> names = new ArrayList<>();
        for (RecyclerView list : find(row, RecyclerView.class)) {
            AbstractRecyclerItemsAdapter<?> adapter = (AbstractRecyclerItemsAdapter<?>) list.getAdapter();
            for (int i = 0; i < adapter.size(); i++) names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    public static <T extends View> List<T> find(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(find(((ViewGroup) view).getChildAt(i), type));
        }
        return out;
    }

    /** Waits until the value is the expected one, and then asserts it. */
    public static <T> void expect(T expected, Supplier<T> actual) {
        for (int i = 0; i < 500 && !Objects.equals(expected, actual.get()); i++) AppHost.idle();
        assertEquals(expected, actual.get());
    }

    /** The playback screen's player, null while none is prepared. */
    public static SimpleExoPlayer player(PlaybackActivity activity) {
        return (SimpleExoPlayer) field(PlaybackActivity.class, activity, "player");
    }

    /** The episode a started playback plays. */
    public static Video episode(Intent playback) {
        if (!PlaybackActivity.class.getName().equals(playback.getComponent().getClassName())) throw new AssertionError("started " + playback);
        return (Video) playback.getSerializableExtra("param_episode");
    }

    /** An item as the app parses it from the server's JSON. */
    public static Video video(String json) {
        return GsonFactory.createGson().fromJson(json, Video.class);
    }

    public static Object field(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The ids the app keeps in its local database under a list. */
    public static List<String> stored(PersistentList list) {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        List<String> ids = new ArrayList<>();
        for (StoredCodesObject o : new ObjectStorage(helper).getStoredList(list)) ids.add(o.getObjectId());
        helper.close();
        return ids;
    }

    /** The ids of the objects of a server answer for the logged-in user, e.g. of /api/favorites; none for an error. */
    public static List<String> serverIds(String path) {
        List<String> ids = new ArrayList<>();
        JsonObject answer = server("GET", path + (path.contains("?") ? "&" : "?") + "auth_token=" + App.getInstance().getToken());
        if (answer.has("objects")) answer.getAsJsonArray("objects").forEach(o -> ids.add(o.getAsJsonObject().get("id").getAsString()));
        return ids;
    }

    /** Sends a request to the server stand-in as another client would, and returns its answer. */
    public static JsonObject server(String method, String path) {
        AppHost.startServer();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.PORT + path).openConnection();
            connection.setRequestMethod(method);
            boolean ok = connection.getResponseCode() < 400;
            try (InputStreamReader in = new InputStreamReader(ok ? connection.getInputStream() : connection.getErrorStream(), UTF_8)) {
                return JsonParser.parseReader(in).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
