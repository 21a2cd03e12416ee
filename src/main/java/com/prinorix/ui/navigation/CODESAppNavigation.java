/*
 * Wraps one INavigationStrategy and forwards each navigation call to it, so callers work with one
 * object whichever drawer implementation was chosen. getMainLayoutResId throws when no strategy is
 * set, while every other method quietly does nothing in that case.
 */
package com.prinorix.ui.navigation;

import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.prinorix.manager.configuration.Section;

public class CODESAppNavigation {
  private INavigationStrategy mStrategy;

  /**
   * The private no-argument constructor leaves mStrategy null, the state that the null checks
   * below guard against.
   */
  private CODESAppNavigation() {
  }

  /**
   * A null strategy is accepted here; it leads to the NullPointerException in getMainLayoutResId
   * and to no-ops elsewhere.
   */
  public CODESAppNavigation(INavigationStrategy strategy) {
    mStrategy = strategy;
  }

  @LayoutRes
  public int getMainLayoutResId() {
    if (null == mStrategy) {
      throw new NullPointerException("CODESAppNavigation not inited");
    }
    return mStrategy.getMainLayoutResId();
  }

  /**
   * The shown strategies look up drawer views by id in the activity, so the layout from
   * getMainLayoutResId must already be set as the content view.
   */
  public void setUpUI(@NonNull final AppCompatActivity activity, @Nullable INavigationStrategy.OnSectionChangeListener listener) {
    if (null != mStrategy) {
      mStrategy.setUpUI(activity, listener);
    }
  }

  public void goToSection(@NonNull Section section) {
    if (null != mStrategy) {
      mStrategy.goToSection(section);
    }
  }

  public void openDrawer() {
    if (null != mStrategy) {
      mStrategy.openDrawer();
    }
  }

  public void lockDrawer() {
    if (null != mStrategy) {
      mStrategy.lockDrawer();
    }
  }

  public void unLockDrawer() {
    if (null != mStrategy) {
      mStrategy.unLockDrawer();
    }
  }

  public void refreshMenu() {
    if (null != mStrategy) {
      mStrategy.refreshMenu();
    }
  }
}
