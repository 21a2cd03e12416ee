/*
 * Extends the plain drawer menu with sections from the configuration and remembers the selected
 * section id in currentSection. The menu is rebuilt from scratch on each refresh and after each
 * section click, so the selection indicator follows currentSection. Both row clicks and
 * goToSection go through onClickSection. onClickSection tells the listener whether a section is
 * new or reselected, then closes the drawer.
 */
package com.prinorix.ui.navigation;

import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.configuration.Section;
import com.prinorix.utils.Utils;

import java.util.List;

import timber.log.Timber;

public class DrawerNavStrategy extends SingleNavStrategy implements INavigationStrategy {
  /**
   * Section id of the last handled section; null until the first selection, so no row is
   * highlighted at first.
   */
  private String currentSection = null;

  @Override
  public void refreshMenu() {
    // Same order as the parent's refreshMenu, with section rows inserted after downloads and
    // before the plain menu items; clearing first keeps repeated refreshes from duplicating rows.
    rootLinearLayout.removeAllViews();
    initLoginView();
    initDownloadsView();
    initListSectionsItems();
    initListItems();
    initLogoutView();
    initVersionView();
  }

  private void initListSectionsItems() {
    if (App.graph().configurationManager().getConfig().getConfiguration() != null) {
      final List<Section> list = App.graph().configurationManager().getConfig().getConfiguration().getSections();
      if (list != null) {
        for (final Section item : list) {
          // A section with null or empty children becomes one clickable row; a section with
          // children becomes an inert title followed by its child rows.
          if (item.getChildren() == null || item.getChildren().size() == 0) {
            final View itemView = createSectionMenuItem(item.getTitle(), Utils.getDrawableResId(activity, item.getIcon()), null, currentSection != null && currentSection.equals(item.getSection()));
            itemView.setOnClickListener(view -> onClickSection(item));
            rootLinearLayout.addView(itemView);
          } else {
            rootLinearLayout.addView(createSectionListView(item));
          }
          // A divider follows each top-level section, whether it is a single row or a group.
          rootLinearLayout.addView(createDivider());
        }
      }
    }
  }

  /**
   * Only one level of children is rendered; children of a child section are not iterated.
   */
  private View createSectionListView(@NonNull final Section section) {
    final LinearLayout llSection = new LinearLayout(activity);
    llSection.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    llSection.setOrientation(LinearLayout.VERTICAL);
    llSection.addView(createTitleMenuItem(section.getTitle(), Utils.getDrawableResId(activity, section.getIcon())));

    if (section.getChildren() != null) {
      for (final Section item : section.getChildren()) {
        final View itemView = createSectionMenuItem(item.getTitle(), Utils.getDrawableResId(activity, item.getIcon()), null, currentSection != null && currentSection.equals(item.getSection()));
        itemView.setOnClickListener(view -> onClickSection(item));
        llSection.addView(itemView);
      }
    }
    return llSection;
  }

  private View createTitleMenuItem(@Nullable final String title, @DrawableRes int iconResId) {
    Timber.d("createTitleMenuItem: title %s, iconResId %s", title, iconResId);
    final View itemView = activity.getLayoutInflater().inflate(R.layout.item_drawer, null);
    itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // The icon is shown only when mSectionIconsEnabled is true; passing 0 makes fillMenuItem leave
    // the image view untouched.
    fillMenuItem(itemView, title, mSectionIconsEnabled != null && mSectionIconsEnabled ? iconResId : 0, null);
    // fillMenuItem installs a link click handler, and clearing it here makes the group title
    // non-clickable.
    itemView.setOnClickListener(null);
    final TextView tv = (TextView) itemView.findViewById(R.id.tvTitle);
    tv.setTypeface(App.graph().fontManager().getSecondaryFont().getTypeFace());
    // The single-argument setTextSize uses scaled pixels, unlike the dip unit used in
    // fillMenuItem.
    tv.setTextSize(App.graph().fontManager().getSecondaryFont().getSize());
    tv.setTextColor(menuSectionTitleColor);
    return itemView;
  }

  private View createSectionMenuItem(@Nullable final String title, @DrawableRes int iconResId, @Nullable final String link, boolean isSelected) {
    Timber.d("createSectionMenuItem: title %s, iconResId %s, link %s", title, iconResId, link);
    final View itemView = activity.getLayoutInflater().inflate(R.layout.item_section_drawer, null);
    itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultMenuRowHeight));

    fillMenuItem(itemView, title, iconResId, link);

    final View indicator = itemView.findViewById(R.id.indicator);
    if (isSelected) {
      // The themed colour is applied only when a non-empty indicator colour is configured; the
      // width is the converted divider height doubled by the shift, e.g. a conversion giving 4px
      // yields an 8px-wide indicator.
      if (mTheme != null && !TextUtils.isEmpty(mTheme.getMenuIndicatorColor())) {
        indicator.setBackgroundColor(Utils.parseColor(mTheme.getMenuIndicatorColor()));
        if (mTheme.getDividerHeight() != null) {
          indicator.setLayoutParams(new LinearLayout.LayoutParams(Utils.convertDpToPixels(mTheme.getDividerHeight()) << 1, defaultMenuRowHeight));
        }
      }
      indicator.setVisibility(View.VISIBLE);
    } else {
      // INVISIBLE rather than GONE keeps the indicator's space, so unselected rows keep the same
      // layout as the selected one.
      indicator.setVisibility(View.INVISIBLE);
    }

    return itemView;
  }

  @Override
  public void goToSection(@NonNull final Section section) {
    // Unlike the parent, navigation requested from outside also updates currentSection, closes the
    // drawer and refreshes the menu.
    onClickSection(section);
  }

  private void onClickSection(@NonNull final Section section) {
    Timber.d("onClick section: " + section);
    // With no listener nothing happens at all: currentSection is left unchanged and the menu is
    // not rebuilt.
    if (mChangedSectionListener != null) {

      // Sections are compared by section id, so tapping the highlighted row again reports a
      // reselection instead of a new selection.
      if (currentSection != null && currentSection.equals(section.getSection())) {
        mChangedSectionListener.onSectionReSelected(section);
      } else {
        mChangedSectionListener.onSectionSelected(section);
      }
      currentSection = section.getSection();
      if (drawerLayout.isDrawerOpen(Gravity.START)) {
        drawerLayout.closeDrawer(Gravity.START);
      }
      // Rebuilding the menu moves the indicator to the row of the new current section.
      refreshMenu();
    }
  }

  @Override
  public int getMainLayoutResId() {
    return R.layout.codes_main_drawer_activity;
  }
}
