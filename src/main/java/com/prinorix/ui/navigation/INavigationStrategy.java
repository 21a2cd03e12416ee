/*
 * Contract between the navigation wrapper and a drawer implementation: setUpUI binds an activity
 * and a selection listener, and the remaining calls drive the drawer and rebuild its menu.
 * Listener callbacks tell a new selection apart from reselecting the current section.
 */
package com.prinorix.ui.navigation;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.prinorix.manager.configuration.Section;

public interface INavigationStrategy {
  void setUpUI(@NonNull AppCompatActivity activity, @Nullable final OnSectionChangeListener listener);

  @LayoutRes int getMainLayoutResId();

  void goToSection(@NonNull final Section section);

  void openDrawer();

  void lockDrawer();

  void unLockDrawer();

  void refreshMenu();

  interface OnSectionChangeListener {
    void onSectionSelected(@NonNull final Section section);

    void onSectionUnSelected(@NonNull final Section section);

    void onSectionReSelected(@NonNull final Section section);
  }
}
