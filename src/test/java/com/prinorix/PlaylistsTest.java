package com.prinorix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.prinorix.app.App;
import com.prinorix.entity.Video;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.assets.lists.AssetsListFragment;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.assets.lists.BaseListFragment;
import com.prinorix.entity.CODESContentObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The TV build hides the episode's add-to-playlist and remove buttons (Constants.getPlayListsEnabled
 * is false on TV), so these tests make the calls those buttons make.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class PlaylistsTest {

    @Test
    public void createAddOpenAndRemoveReachTheServerAndRefreshThePlaylistRow() throws Exception {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.logIn(main, UserSteps.newUser("/api/playlists/add?parent_name=Road&id=v4"));
        UserSteps.expect(List.of("Road"), () -> UserSteps.homeRows(main).get("My Playlists"));

        Fragment add = openAddToPlaylist(main, 0);
        UserSteps.expect(List.of("Road"), () -> UserSteps.items(add.getView()));
        main.findViewById(R.id.button_create).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText)).setText("Bedtime");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserSteps.expect(Map.of("Road", List.of("v4"), "Bedtime", List.of("v1")), PlaylistsTest::serverPlaylists);
        UserSteps.expect(List.of("Road", "Bedtime"), () -> UserSteps.homeRows(main).get("My Playlists"));

        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        Fragment addAgain = openAddToPlaylist(main, 1);
        UserSteps.expect(List.of("Road", "Bedtime"), () -> UserSteps.items(addAgain.getView()));
        RecyclerView tiles = UserSteps.find(addAgain.getView(), RecyclerView.class).get(0);
        tiles.findViewHolderForAdapterPosition(0).itemView.performClick();
        UserSteps.expect(Map.of("Road", List.of("v4", "v2"), "Bedtime", List.of("v1")), PlaylistsTest::serverPlaylists);
        UserSteps.expect(null, () -> main.getSupportFragmentManager().findFragmentByTag("addToPlayList"));

        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        UserSteps.focusRow(main, "My Playlists");
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        AssetsListFragment road = (AssetsListFragment) main.getSupportFragmentManager().findFragmentByTag("BaseAssetsFragment").getChildFragmentManager().getFragments().get(0);
        UserSteps.expect(List.of("Ring Planet", "Moon Picnic"), () -> UserSteps.items(road.getView()));

        removeSelected(road);
        UserSteps.expect(Map.of("Road", List.of("v2"), "Bedtime", List.of("v1")), PlaylistsTest::serverPlaylists);
        UserSteps.expect(List.of("Moon Picnic"), () -> UserSteps.items(road.getView()));
        removeSelected(road);
        UserSteps.expect(Map.of("Bedtime", List.of("v1")), PlaylistsTest::serverPlaylists);
        UserSteps.expect(null, () -> main.getSupportFragmentManager().findFragmentByTag("BaseAssetsFragment"));
        UserSteps.expect(List.of("Bedtime"), () -> UserSteps.homeRows(main).get("My Playlists"));
    }

    @Test
    public void aPlaylistGoneFromTheServerShowsItsMessageAndKeepsTheScreenOpen() {
        CODESMainActivity main = AppHost.launch(null);
        UserSteps.logIn(main, UserSteps.newUser("/api/playlists/add?parent_name=Road&id=v4"));
        Fragment add = openAddToPlaylist(main, 0);
        UserSteps.expect(List.of("Road"), () -> UserSteps.items(add.getView()));
        String road = UserSteps.serverIds("/api/playlists").get(0);
        UserSteps.server("POST", "/api/playlists/delete?parent_id=" + road + "&id=v4&auth_token=" + App.getInstance().getToken());

        UserSteps.find(add.getView(), RecyclerView.class).get(0).findViewHolderForAdapterPosition(0).itemView.performClick();
        UserSteps.expect("Unknown playlist " + road, ShadowToast::getTextOfLatestToast);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("addToPlayList"));
        assertEquals(Map.of(), serverPlaylists());
    }

    /** Removes the open playlist's selected item, as its remove button does (the TV build hides it). */
    private static void removeSelected(AssetsListFragment playlist) throws ReflectiveOperationException {
        Method remove = AssetsListFragment.class.getDeclaredMethod("removeFromPlayList", CODESContentObject.class);
        remove.setAccessible(true);
        remove.invoke(playlist, ((BaseItemsAdapter) UserSteps.field(BaseListFragment.class, playlist, "adapter")).getSelectedItem());
    }

    /** Opens an episode of the New Episodes row and, on it, the add-to-playlist screen. */
    private static Fragment openAddToPlaylist(CODESMainActivity main, int position) {
        UserSteps.focusRow(main, "New Episodes");
        for (int i = 0; i < position; i++) AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        Fragment episode = main.getSupportFragmentManager().findFragmentByTag("BaseAssetsFragment");
        main.openAddToPlayListScreen((Video) episode.getArguments().getSerializable("param_episode"));
        for (int i = 0; i < 20; i++) AppHost.idle();
        return main.getSupportFragmentManager().findFragmentByTag("addToPlayList");
    }

    /** The user's playlists on the server: name to item ids. */
    private static Map<String, List<String>> serverPlaylists() {
        Map<String, List<String>> playlists = new LinkedHashMap<>();
        for (JsonElement p : UserSteps.server("GET", "/api/playlists?auth_token=" + App.getInstance().getToken()).getAsJsonArray("objects")) {
            String id = p.getAsJsonObject().get("id").getAsString();
            playlists.put(p.getAsJsonObject().get("name").getAsString(), UserSteps.serverIds("/api/assets?parent_id=" + id));
        }
        return playlists;
    }
}
