/*
 * TV variant of the parental controls screen, which hides the volume seek bars and keeps two lock
 * toggles usable with a remote. onCreateView builds the parent's view, colors both toggles by
 * focus and hands them to a KeyNavigator whose callback flips a toggle on left or right. onResume
 * uses that navigator, so onCreateView must have run first.
 */
package com.prinorix.ui.tools;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.prinorix.R;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.tv.util.KeyNavigator;
import com.prinorix.utils.Utils;

import java.util.Arrays;
import java.util.List;

import java8.util.stream.RefStreams;
import java8.util.stream.StreamSupport;

public class TVParentControlsFragment extends AbstractParentControlsFragment {

    private KeyNavigator keyNavigator;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // List order is the navigator's index order, so index 0 in onResume is the preschool
        // toggle.
        List<ToggleButton> buttons = Arrays.asList(preschoolLockButton, radioLockButton);
        StreamSupport.stream(buttons)
                .forEach(this::setupToggleButton);

        keyNavigator = new KeyNavigator(buttons);
        keyNavigator.setKeyNavigationCallback(new KeyNavigationCallbackImpl(keyNavigator));
        return view;
    }

    final void setupToggleButton(ToggleButton toggleButton) {
        // The first matching state wins: a focused toggle uses the theme's app color, and the
        // empty state set matches everything else, giving black.
        ColorStateList textColor = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_focused},
                        new int[]{}
                },
                new int[]{Utils.parseColor(ConfigurationManager.getTheme().getAppColor()),
                        Color.BLACK});
        toggleButton.setTextColor(textColor);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tv_parent_controls;
    }

    @Override
    public void onResume() {
        super.onResume();
        keyNavigator.setFocusToView(0);
    }

    private class KeyNavigationCallbackImpl extends KeyNavigator.KeyNavigatorDefaultCallback {

        public KeyNavigationCallbackImpl(KeyNavigator navigator) {
            super(navigator);
        }

        /**
         * Left and right both flip the focused toggle and return true to consume the key; other
         * directions keep the default behaviour.
         */
        @Override
        public boolean onNavigationLeft(View view) {
            ((ToggleButton) view).toggle();
            return true;
        }

        @Override
        public boolean onNavigationRight(View view) {
            ((ToggleButton) view).toggle();
            return true;
        }
    }

    @Override
    protected void setupSeekbars(View root) {
        // Instead of configuring the seek bars and their titles, the TV screen hides all four with
        // GONE so they take no space.
        RefStreams.of(effectVolumeSeekBar, effectsVolumeTitle, musicVolumeSeekBar, musicVolumeTitle)
                .forEach(view -> view.setVisibility(View.GONE));
    }
}
