package com.prinorix;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prinorix.app.App;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.base.CODESTvSectionFragment;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.ui.tools.tv.TVMainMenuAdapter;
import com.prinorix.ui.tools.tv.TVMenuFragment;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** A TV session for the job tests: a fresh start of the app in this JVM, D-pad presses and screen lookups. */
final class TvSession {

    private TvSession() {
    }

    /** Launches the app and waits for its section screen. */
    static CODESMainActivity launch(Uri data) {
        CODESMainActivity main = AppHost.launch(data);
        AppHost.waitUntil(() -> shown(main.getSupportFragmentManager(), CODESTvSectionFragment.class) != null);
        return main;
    }

    /** Presses and releases a key on the remote, then lets the app and the server answer. */
    static void press(Activity activity, int... keyCodes) {
        for (int keyCode : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
            for (int i = 0; i < 10; i++) AppHost.idle();
        }
    }

    /** The shown fragment of a type, searched through the child fragments too. */
    static <T extends Fragment> T shown(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return type.cast(f);
            T child = f.isAdded() ? shown(f.getChildFragmentManager(), type) : null;
            if (child != null) return child;
        }
        return null;
    }

    static <T extends Fragment> T waitForShown(CODESMainActivity main, Class<T> type) {
        AppHost.waitUntil(() -> shown(main.getSupportFragmentManager(), type) != null);
        return shown(main.getSupportFragmentManager(), type);
    }

    /** The shown, clickable view with this text under a view. */
    static View clickable(View view, String text) {
        if (view.isShown() && view.isClickable() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = clickable(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The texts of the latest dialog while it shows, else an empty list. */
    static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? AppHost.texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    /** Opens the TV menu (back at the top level), moves to the item with this title and selects it. */
    static void chooseFromMenu(CODESMainActivity main, String title) {
        if (shown(main.getSupportFragmentManager(), TVMenuFragment.class) == null) main.onBackPressed();
        AppHost.waitUntil(() -> shown(main.getSupportFragmentManager(), TVMenuFragment.class) != null
                && shown(main.getSupportFragmentManager(), TVMenuFragment.class).getView().hasFocus());
        RecyclerView items = shown(main.getSupportFragmentManager(), TVMenuFragment.class).getView().findViewById(R.id.recycler_view);
        TVMainMenuAdapter menu = (TVMainMenuAdapter) items.getAdapter();
        while (menu.getSelectedPosition() > 0) press(main, KeyEvent.KEYCODE_DPAD_LEFT);
        while (!title.equals(menu.getSelectedItem().getTitle())) {
            if (menu.getSelectedPosition() == menu.getItemCount() - 1) throw new AssertionError("no menu item " + title);
            press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        press(main, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Logs in through the shown login form, else the TV menu's first item, as a user does with the remote and keyboard. */
    static void logIn(CODESMainActivity main, String username, String password) {
        if (shown(main.getSupportFragmentManager(), TVFormFragment.class) == null) chooseFromMenu(main, "Log in / Sign up");
        List<EditText> fields = new ArrayList<>();
        AppHost.waitUntil(() -> collectFields(main.getWindow().getDecorView(), fields).size() == 2);
        fields.get(0).setText(username);
        fields.get(1).setText(password);
        clickable(main.getWindow().getDecorView(), "Log In").performClick();
        AppHost.waitUntil(() -> App.getInstance().getToken() != null);
    }

    private static List<EditText> collectFields(View view, List<EditText> out) {
        if (view instanceof EditText && view.isShown()) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectFields(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }
}
