package com.prinorix.account;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.AppHost;
import com.prinorix.R;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.SplashActivity;
import com.prinorix.ui.tools.account.TVFormFragment;
import com.prinorix.ui.tools.tv.TVMainMenuAdapter;
import com.prinorix.ui.tools.tv.TVMenuFragment;
import com.prinorix.ui.view.custom.CodesFieldLayout;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** A user's remote control and eyes on the TV app, for the account tests. */
final class Remote {

    private Remote() {
    }

    /** Launches the app and waits for the home rows. */
    static CODESMainActivity start() {
        CODESMainActivity main = AppHost.launch(null);
        AppHost.waitUntil(() -> screen(main).contains("Rocket Pals"));
        return main;
    }

    static List<String> screen(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    /** Back opens the TV menu; right moves to the item with the title; center opens it. */
    static void openMenu(CODESMainActivity main, String title) {
        AppHost.press(main, KeyEvent.KEYCODE_BACK);
        TVMenuFragment menu = (TVMenuFragment) main.getSupportFragmentManager().findFragmentByTag(TVMenuFragment.FRAGMENT_TAG);
        TVMainMenuAdapter items = (TVMainMenuAdapter) ((RecyclerView) menu.getView().findViewById(R.id.recycler_view)).getAdapter();
        for (int i = 0; i < items.getItemCount() && !title.equals(items.getSelectedItem().getTitle()); i++) {
            AppHost.press(main, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        assertTrue(title, title.equals(items.getSelectedItem().getTitle()));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
        idle(20);
    }

    /** The shown fragment of a type, waiting for it. */
    static <T extends Fragment> T shown(CODESMainActivity main, Class<T> type) {
        AppHost.waitUntil(() -> find(main, type) != null);
        return find(main, type);
    }

    private static <T extends Fragment> T find(CODESMainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isResumed() && !f.isHidden()) return type.cast(f);
        }
        return null;
    }

    static List<CodesFieldLayout> fields(Fragment form) {
        List<CodesFieldLayout> out = new ArrayList<>();
        collect(form.getView(), out);
        return out;
    }

    private static void collect(View view, List<CodesFieldLayout> out) {
        if (view instanceof CodesFieldLayout) {
            out.add((CodesFieldLayout) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Types each value into the form's fields in order, as the on-screen keyboard would. */
    static void type(Fragment form, String... values) {
        List<CodesFieldLayout> fields = fields(form);
        for (int i = 0; i < values.length; i++) fields.get(i).getEditText().setText(values[i]);
    }

    /** Moves down through the form until the button with the label has focus, then presses center. */
    static void pressButton(CODESMainActivity main, String label) {
        for (int i = 0; i < 12 && !isFocused(main, label); i++) AppHost.press(main, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(label, isFocused(main, label));
        AppHost.press(main, KeyEvent.KEYCODE_DPAD_CENTER);
    }

    private static boolean isFocused(Activity activity, String label) {
        View focus = activity.getWindow().getDecorView().findFocus();
        return focus instanceof TextView && label.contentEquals(((TextView) focus).getText());
    }

    /** Waits for the splash the app starts, and for it to finish. */
    static void throughSplash() {
        Activity splash = AppHost.waitForActivity(SplashActivity.class);
        AppHost.waitUntil(splash::isFinishing);
        idle(30);
    }

    /** Logs in through the menu's login form. */
    static void logIn(CODESMainActivity main, String user, String password) {
        openMenu(main, main.getString(R.string.login_register));
        type(shown(main, TVFormFragment.class), user, password);
        pressButton(main, "Log In");
        throughSplash();
    }

    /** The texts of the latest dialog while it shows, else an empty list. */
    static List<String> dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? AppHost.texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    static void idle(int times) {
        for (int i = 0; i < times; i++) AppHost.idle();
    }
}
