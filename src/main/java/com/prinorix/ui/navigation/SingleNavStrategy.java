/*
 * Builds a themed navigation drawer menu from the app configuration. setUpUI reads theme colours
 * and sizes into fields, finds the drawer views in the activity, then calls refreshMenu.
 * refreshMenu clears the container and adds, top to bottom, the profile row, an optional downloads
 * row, configured menu items, a logout row when a user name exists and a version line, with
 * dividers between groups. Menu rows route their nav link through RoutingManager and close the
 * drawer. The package-private fields and helpers are shared with DrawerNavStrategy, which adds
 * section rows.
 */
package com.prinorix.ui.navigation;

import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.MenuItem;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java.util.List;

import timber.log.Timber;

public class SingleNavStrategy implements INavigationStrategy {
  /**
   * Theme-derived values; each stays 0 when there is no theme or no entry for it, giving
   * transparent colours and zero-height rows.
   */
  @ColorInt
  private int dividerColor = 0;
  @ColorInt
  private int menuBackgroundColor = 0;
  @ColorInt
  private int menuAccountCellBackgroundColor = 0;
  @ColorInt
  private int menuCellBackgroundColor = 0;
  @ColorInt
  private int menuCellTextColor = 0;
  @ColorInt
  int menuSectionTitleColor = 0;
  int defaultMenuRowHeight = 0;
  private int accountMenuRowHeight = 0;
  private int menuSectionDividerHeight = 0;
  private int edgeMargin = 0;

  /**
   * Set by setUpUI; most methods below dereference these views and the activity without null
   * checks, so setUpUI has to run first.
   */
  protected FragmentActivity activity;
  OnSectionChangeListener mChangedSectionListener;
  @Nullable
  Theme mTheme;
  DrawerLayout drawerLayout;
  LinearLayout rootLinearLayout;
  /**
   * Boxed; it stays null until initTheme finds a theme, which is why readers test it for null
   * before unboxing.
   */
  @Nullable
  Boolean mSectionIconsEnabled;
  /**
   * Platform name from the network configuration; a menu item that lists platforms is shown only
   * when this name is among them.
   */
  private String platform;
  private FontManager.Font primaryFont;

  @Override
  public void setUpUI(@NonNull final AppCompatActivity activity, @Nullable final OnSectionChangeListener listener) {
    this.activity = activity;
    this.primaryFont = App.graph().fontManager().getPrimaryFont();
    mChangedSectionListener = listener;
    // read colors and sizes from the theme
    initTheme();
    // start parse current config
    this.platform = App.graph().configurationManager().getConfig().getNetwork().getPlatform();
    // find root container
    drawerLayout = (DrawerLayout) this.activity.findViewById(R.id.drawer_layout);
    rootLinearLayout = (LinearLayout) this.activity.findViewById(R.id.llMainDrawer);
    // Uses the theme's menu background, or transparent 0 when none is configured.
    CODESViewUtils.setBackgroundColor(this.activity.findViewById(R.id.mainDrawer), menuBackgroundColor);
    // refreshMenu comes last because it needs the theme values and rootLinearLayout set above.
    refreshMenu();
  }

  @Override
  public int getMainLayoutResId() {
    return R.layout.codes_main_drawer_activity;
  }

  @Override
  public void goToSection(@NonNull final Section section) {
    // Only notifies the listener; unlike the drawer subclass, no selection state is kept and the
    // drawer is not closed.
    if (mChangedSectionListener != null) {
      mChangedSectionListener.onSectionSelected(section);
    }
  }

  @Override
  public void openDrawer() {
    // Does nothing when setUpUI has not found a drawer layout.
    if (drawerLayout != null) {
      drawerLayout.openDrawer(Gravity.START);
    }
  }

  @Override
  public void lockDrawer() {
    // LOCKED_CLOSED keeps the drawer shut and blocks opening it by swipe until unLockDrawer is
    // called.
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
  }

  @Override
  public void unLockDrawer() {
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
  }

  private void initTheme() {
    // Without a theme every field keeps its previous value, initially 0, with mSectionIconsEnabled
    // left null.
    mTheme = App.graph().configurationManager().getConfig().getTheme();
    if (mTheme != null) {
      dividerColor = mTheme.getMenuSectionDividerColor() != null ? Utils.parseColor(mTheme.getMenuSectionDividerColor()) : 0;
      // Dimension entries are converted from dp to pixels here, and colour entries are parsed into
      // ARGB ints.
      menuSectionDividerHeight = mTheme.getMenuSectionDividerHeight() != null ? Utils.convertDpToPixels(mTheme.getMenuSectionDividerHeight()) : 0;
      menuBackgroundColor = mTheme.getMenuBackgroundColor() != null ? Utils.parseColor(mTheme.getMenuBackgroundColor()) : 0;
      menuAccountCellBackgroundColor = mTheme.getMenuAccountCellBackGroundColor() != null ? Utils.parseColor(mTheme.getMenuAccountCellBackGroundColor()) : 0;
      menuCellBackgroundColor = mTheme.getMenuCellBackgroundColor() != null ? Utils.parseColor(mTheme.getMenuCellBackgroundColor()) : 0;
      menuCellTextColor = mTheme.getMenuCellTextColor() != null ? Utils.parseColor(mTheme.getMenuCellTextColor()) : 0;
      menuSectionTitleColor = mTheme.getMenuSectionTitleColor() != null ? Utils.parseColor(mTheme.getMenuSectionTitleColor()) : 0;

      defaultMenuRowHeight = mTheme.getMenuRowHeight() != null ? Utils.convertDpToPixels(mTheme.getMenuRowHeight()) : 0;
      accountMenuRowHeight = mTheme.getMenuAccountRowHeight() != null ? Utils.convertDpToPixels(mTheme.getMenuAccountRowHeight()) : 0;

      mSectionIconsEnabled = mTheme.getMenuSectionIconsEnabled() != null ? mTheme.getMenuSectionIconsEnabled() : false;
      // edgeMargin is stored in dp and converted only when used, in initVersionView.
      edgeMargin = mTheme.getEdgeMargin() != null ? mTheme.getEdgeMargin() : 0;
    }
  }

  @Override
  public void refreshMenu() {
    // Clearing first makes each call a full rebuild rather than an append; the order of the calls
    // below is the top-to-bottom order of the rows.
    rootLinearLayout.removeAllViews();
    initLoginView();
    initDownloadsView();
    initListItems();
    initLogoutView();
    initVersionView();
  }

  View createDivider() {
    final View v = new View(activity);
    // Height is 0 when the theme gives no divider height, so dividers then take no space.
    v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, menuSectionDividerHeight));
    v.setBackgroundColor(dividerColor);
    return v;
  }

  void initLoginView() {
    // The profile row is always the first row, whether or not a user is logged in.
    rootLinearLayout.addView(createProfileMenuItem());
    rootLinearLayout.addView(createDivider());
  }

  void initDownloadsView() {
    final Constants constants = App.graph().configurationManager().getConfig().getConstants();
    // getDownloadsEnabled is a boxed Boolean, so it is checked for null before it is unboxed.
    if (constants != null && constants.getDownloadsEnabled() != null && constants.getDownloadsEnabled()) {
      rootLinearLayout.addView(createMenuItem(activity.getString(R.string.downloads), ConfigurationManager.getTheme().getDownloadsIconEnabled() ? R.drawable.section_downloads : 0, new Uri.Builder().scheme("nav").authority("downloads").build().toString()));
      rootLinearLayout.addView(createDivider());
    }
  }

  void initListItems() {
    if (App.graph().configurationManager().getConfig().getConfiguration() != null) {
      final List<MenuItem> list = App.graph().configurationManager().getConfig().getConfiguration().getMenu();
      if (list != null) {
        for (final MenuItem item : list) {
          // Items with no platforms list are shown everywhere; the others only when the configured
          // platform is in their list.
          if (item.getPlatforms() == null || (item.getPlatforms().contains(platform))) {
            rootLinearLayout.addView(createMenuItem(item));
          }
        }
      }
      // This divider is added whenever a configuration exists, even if the list is null or every
      // item was filtered out.
      rootLinearLayout.addView(createDivider());
    }
  }

  private View createMenuItem(@NonNull final MenuItem item) {
    return createMenuItem(item.getTitle(), Utils.getDrawableResId(activity, item.getIcon()), item.getLink());
  }

  private View createMenuItem(@Nullable final String title, @DrawableRes int iconResId, @Nullable final String link) {
    Timber.d("createMenuItem: title %s, iconResId %s, link %s", title, iconResId, link);
    final View itemView = activity.getLayoutInflater().inflate(R.layout.item_drawer, null);
    // fillMenuItem sets the icon's width and height to this same row height, so icons are square
    // and as tall as the row.
    itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultMenuRowHeight));
    fillMenuItem(itemView, title, iconResId, link);
    return itemView;
  }

  View fillMenuItem(@NonNull final View rootView, @Nullable final String title, @DrawableRes int iconResId, @Nullable final String link) {
    Timber.d("fillMenuItem: title %s, iconResId %s, link %s", title, iconResId, link);
    // Shared filler for any inflated row that has itemImageView and tvTitle ids; the subclass also
    // passes its own section layout through here.
    rootView.setBackgroundColor(menuCellBackgroundColor);
    final ImageView imageView = (ImageView) rootView.findViewById(R.id.itemImageView);
    // A zero icon id leaves the image view as inflated instead of clearing it.
    if (iconResId != 0) {
      imageView.setImageResource(iconResId);
      imageView.getLayoutParams().width = defaultMenuRowHeight;
      imageView.getLayoutParams().height = defaultMenuRowHeight;
    }
    final TextView tv = (TextView) rootView.findViewById(R.id.tvTitle);
    tv.setText(Utils.getStringByName(activity, title));
    tv.setTypeface(primaryFont.getTypeFace());
    // The dip unit keeps this size independent of the user's font scale, unlike the
    // single-argument setTextSize used for the version line.
    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
    tv.setTextColor(menuCellTextColor);
    // A click routes a non-empty link and then always closes the drawer; rows with a null or empty
    // link only close it.
    rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Timber.d("onClick link: " + link);
        if (!TextUtils.isEmpty(link)) {
          RoutingManager.route(activity, link);
        }
        drawerLayout.closeDrawer(Gravity.START);
      }
    });
    return rootView;
  }

  private View createProfileMenuItem() {
    Timber.d("createProfileMenuItem");
    final View itemView = activity.getLayoutInflater().inflate(R.layout.item_profile_drawer, null);
    // Height is the account row height minus 7dp in pixels, e.g. 60px with 7dp converted to 14px
    // gives 46px.
    itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, accountMenuRowHeight - Utils.convertDpToPixels(7f)));
    itemView.setBackgroundColor(menuAccountCellBackgroundColor);
    final ImageView imageView = (ImageView) itemView.findViewById(R.id.itemImageView);
    final RoundRectLayout imageLayout = (RoundRectLayout) itemView.findViewById(R.id.image_layout);
    imageLayout.setCornerRadius(10f);
    final TextView tv = (TextView) itemView.findViewById(R.id.tvTitle);
    tv.setTypeface(primaryFont.getTypeFace());
    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
    tv.setTextColor(menuCellTextColor);
    final String link = new Uri.Builder().scheme("nav").authority(!App.getInstance().isLoggedIn() ? "loginregister" : "profile").build().toString();
    // Label and icon depend on whether a user name exists, separately from the isLoggedIn check
    // that chose the link.
    if (TextUtils.isEmpty(App.getInstance().getUserName())) {
      if (ConfigurationManager.getTheme().getLoginIconEnabled()) {
        itemView.setPadding(0, Utils.convertDpToPixels(3f), Utils.convertDpToPixels(10f), Utils.convertDpToPixels(3f));
        CODESViewUtils.setImage(imageView, R.drawable.feature_authenticate);
      }
      tv.setText(R.string.login_register);
    } else {
      if (ConfigurationManager.getTheme().getLoginIconEnabled()) {
        final String avatar = SharedPreffUtils.getAvatarUrl();
        if (TextUtils.isEmpty(avatar)) {
          CODESViewUtils.setImage(imageView, R.drawable.profile_placeholder);
        } else {
          App.graph().imageManager().displayImageWithPlaceholder(avatar, imageView, R.drawable.profile_placeholder);
        }
      }
      String name = SharedPreffUtils.getScreenName();
      // Fallback order: screen name when it is set and profiles are enabled, otherwise the stored
      // user name, otherwise the app name; e.g. an empty screen name with user name "x" shows "x".
      if (TextUtils.isEmpty(name) || !ConfigurationManager.getConstants().getProfileEnabled().get()) {
        name = SharedPreffUtils.getUserName();
      }
      if (TextUtils.isEmpty(name)) {
        name = activity.getString(R.string.app_name);
      }
      tv.setText(name);
    }
    itemView.setOnClickListener(view -> {
      if (!TextUtils.isEmpty(link)) {
        RoutingManager.route(activity, link);
      }
      drawerLayout.closeDrawer(Gravity.START);
    });

    return itemView;
  }

  void initLogoutView() {
    // The logout row appears only when a user name is set, the same test that picks the named
    // branch of the profile row.
    if (!TextUtils.isEmpty(App.getInstance().getUserName())) {
      rootLinearLayout.addView(createMenuItem(activity.getString(R.string.logout), 0, new Uri.Builder().scheme("nav").authority("logout").build().toString()));
      rootLinearLayout.addView(createDivider());
    }
  }

  void initVersionView() {
    final TextView textView = new TextView(activity);
    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultMenuRowHeight));
    textView.setTextColor(menuSectionTitleColor);
    textView.setTypeface(App.graph().fontManager().getSecondaryFont().getTypeFace());
    textView.setTextSize(App.graph().fontManager().getSecondaryFont().getSize());
    // The build number is a constant written into the code and formatted into the build_version
    // string.
    textView.setText(String.format(activity.getString(R.string.build_version), 10060));
    textView.setGravity(Gravity.CENTER_VERTICAL);
    // Horizontal padding on each side is edgeMargin converted to pixels and doubled; vertical
    // padding is 0 and the gravity centres the text vertically.
    textView.setPadding(Utils.convertDpToPixels(edgeMargin) * 2, 0, Utils.convertDpToPixels(edgeMargin) * 2, 0);
    rootLinearLayout.addView(textView);
  }
}
