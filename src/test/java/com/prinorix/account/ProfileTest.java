package com.prinorix.account;

import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.TextView;

import com.prinorix.AppHost;
import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.ui.tools.account.TvProfileFragment;
import com.prinorix.utils.SharedPreffUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class ProfileTest {

    private static String nameShown(TvProfileFragment profile) {
        return ((TextView) profile.getView().findViewById(R.id.textAvatar)).getText().toString();
    }

    private static TvProfileFragment openProfile(CODESMainActivity main) {
        Remote.openMenu(main, "Profile");
        TvProfileFragment profile = Remote.shown(main, TvProfileFragment.class);
        RecyclerView avatars = profile.getView().findViewById(R.id.rvAvatars);
        RecyclerView lastNames = profile.getView().findViewById(R.id.rv_last_names);
        AppHost.waitUntil(() -> avatars.getAdapter().getItemCount() == 5 && lastNames.getAdapter().getItemCount() == 6);
        return profile;
    }

    /** A user of the server stand-in, made for one test, so the shared test account stays as it is. */
    private static String newUser(String screenName) throws Exception {
        String user = "profile" + System.nanoTime() + "@example.com";
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + AppHost.PORT + "/api/register").openConnection();
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write(("username=" + user + "&password=pass1&screenname=" + screenName.replace(" ", "+")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
        return user;
    }

    @Test
    public void aNewProfileCarriesItsNameAndAvatarIntoRegistration() {
        CODESMainActivity main = Remote.start();
        TvProfileFragment profile = openProfile(main);
        assertTrue(Remote.screen(main).containsAll(List.of(main.getString(R.string.choose_profile), "Happy", "Golden", "Pickle")));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        String name = nameShown(profile);
        assertEquals(3, name.split(" ").length);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        String user = "new" + System.nanoTime() + "@example.com";
        Remote.type(Remote.shown(main, TVFormFragment.class), "", user, "pass1", "pass1");
        Remote.pressButton(main, "Create Account");
        Remote.throughSplash();
        assertEquals(user, App.getInstance().getUserName());
        assertEquals(name.toLowerCase(), SharedPreffUtils.getScreenName());
        assertEquals("a3", SharedPreffUtils.getAvatarId());
        assertTrue(Remote.screen(main).contains(name + " "));
    }

    @Test
    public void aChosenNameAndAvatarAreSavedAndShowInTheToolbar() throws Exception {
        CODESMainActivity main = Remote.start();
        Remote.logIn(main, newUser("happy golden rocket"), "pass1");
        TvProfileFragment profile = openProfile(main);
        assertTrue(Remote.screen(main).contains(main.getString(R.string.my_profile)));
        assertEquals("Happy Golden Rocket", nameShown(profile));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Silly Golden Rocket", nameShown(profile));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        AppHost.waitUntil(() -> !profile.isAdded());
        assertEquals("silly golden rocket", SharedPreffUtils.getScreenName());
        assertTrue(SharedPreffUtils.getAvatarUrl().endsWith("/a4.png"));
        Remote.idle(10);
        assertTrue(Remote.screen(main).toString(), Remote.screen(main).contains("Silly Golden Rocket "));
    }

    @Test
    public void aStoredNameOfFewerOrBlankWordsFillsTheSlotsInOrder() throws Exception {
        CODESMainActivity main = Remote.start();
        Remote.logIn(main, newUser("sunny"), "pass1");
        assertEquals("Sunny  ", nameShown(openProfile(main)));
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        SharedPreffUtils.setScreenName("happy  rocket");
        assertEquals("Happy  Rocket", nameShown(openProfile(main)));
    }
}
