/*
 * Handles navigation with no tab bar or drawer UI of its own. setUpUI keeps the activity and
 * listener, and goToSection passes the section straight to that listener. The drawer and menu
 * calls do nothing.
 */
package com.prinorix.ui.navigation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;

import com.prinorix.R;
import com.prinorix.manager.configuration.Section;

public class TvNavStrategy implements INavigationStrategy {
    protected FragmentActivity activity;
    OnSectionChangeListener mChangedSectionListener;

    @Override
    public void setUpUI(@NonNull AppCompatActivity context, @Nullable OnSectionChangeListener l) {
        activity = context;
        mChangedSectionListener = l;
    }

    @Override
    public void goToSection(@NonNull Section section) {
        // The listener can be null, since setUpUI accepts null and goToSection may run before
        // setUpUI.
        if(mChangedSectionListener != null) {
            mChangedSectionListener.onSectionSelected(section);
        }
    }

    /**
     * No drawer is managed here, so the drawer calls have no effect.
     */
    @Override
    public void openDrawer() {
    }

    @Override
    public void lockDrawer() {
    }

    @Override
    public void unLockDrawer() {
    }

    /**
     * No menu is built, so a refresh has nothing to update.
     */
    @Override
    public void refreshMenu() {
    }

    @Override
    public int getMainLayoutResId() {
        return R.layout.codes_main_tv_activity;
    }

}
