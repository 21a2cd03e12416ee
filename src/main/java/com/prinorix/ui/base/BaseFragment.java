/*
 * Gives every fragment shared helpers: a progress spinner found in onViewCreated, soft keyboard
 * show and hide, fragment-manager access that tolerates detachment, and routing through
 * RoutingManager. progressBar stays null until onViewCreated, and stays null for layouts with no
 * R.id.progress view. showProgress and hideProgress pass it unchecked to
 * CODESViewUtils.setVisibility.
 */
package com.prinorix.ui.base;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.prinorix.R;
import com.prinorix.manager.RoutingManager;
import com.prinorix.utils.CODESViewUtils;

import java8.util.Optional;

public class BaseFragment extends Fragment {

    /**
     * Null before onViewCreated and in layouts without a view with id progress.
     */
    protected ProgressBar progressBar;

    protected void showProgress() {
        CODESViewUtils.setVisibility(progressBar, View.VISIBLE);
    }

    protected void hideProgress() {
        CODESViewUtils.setVisibility(progressBar, View.GONE);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.progress);
        // Multiply Color.BLACK zeroes each RGB channel and add 0x00FFFFFF sets it to full, so the
        // spinner is drawn white.
        if (progressBar != null)
            progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, 0x00FFFFFF));
    }

    protected void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state, so calling this while the keyboard is already
        // up can hide it. It needs the fragment to be attached, since getActivity is used without
        // a check.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    protected void hideKeyboard() {
        // Does nothing when the fragment is detached or no view in the activity has focus, because
        // a window token is needed to hide the keyboard.
        if (getActivity() != null) {
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    protected Optional<FragmentManager> getFragmentManagerSafely() {
        // getFragmentManager is null while the fragment is not attached. The Optional lets
        // popBackStackSafely skip the pop in that case instead of failing.
        return Optional.ofNullable(getFragmentManager());
    }

    protected void popBackStackSafely() {
        getFragmentManagerSafely().ifPresent(FragmentManager::popBackStack);
    }

    public void redirect(Uri link) {
        // The route is always queued, but it only runs when an activity is attached to perform it.
        RoutingManager.addRoute(link);
        if (getActivity() != null)
            RoutingManager.performRoute(getActivity());
    }
}
