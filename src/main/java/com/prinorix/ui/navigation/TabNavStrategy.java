/*
 * Builds a tab bar from the configured sections and turns tab selection events into section
 * callbacks. setUpUI finds the tab views and registers this object as the TabLayout listener. init
 * then loads the section list, sizes and styles the bar from the theme, and adds one custom tab
 * per section in list order, so a tab's position is its section's index. Selecting a tab whose
 * section has a link only reports that section. Any other selection becomes previousTab, and the
 * tab it replaces is animated or dimmed out and reported as unselected first.
 */
package com.prinorix.ui.navigation;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.configuration.AppConfiguration;
import com.prinorix.manager.configuration.Section;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class TabNavStrategy extends SingleNavStrategy
    implements TabLayout.OnTabSelectedListener {

    /**
     * Loaded once in initTabAnimations and shared by every tab.
     */
    private Animation activateAnim;
    private Animation deActivateAnim;
    private TabLayout tabLayout;
    private OnSectionChangeListener changedSectionListener;
    private View tabContainerView;
    private View tabBackgroundView;
    private View tabDivider;

    /**
     * Holds the last tab selected through the non-link path. Link tabs never replace it, so after
     * a link tab, the next normal selection still unselects the tab chosen before the link.
     */
    private TabLayout.Tab previousTab = null;

    /**
     * Stays empty unless init finds sections in the configuration, in which case no tabs are
     * added. Its indices match tab positions.
     */
    @NonNull
    private List<Section> sectionsList = new ArrayList<>();


    @Override
    public void setUpUI(@NonNull AppCompatActivity context, @Nullable OnSectionChangeListener l) {
        // Runs first because init reads activity and mTheme, which this class never assigns
        // itself.
        super.setUpUI(context, l);
        changedSectionListener = l;
        tabLayout = (TabLayout) context.findViewById(R.id.tabLayout);
        tabContainerView = context.findViewById(R.id.llTabBarBg);
        tabBackgroundView = context.findViewById(R.id.tabBarBg);
        tabDivider = context.findViewById(R.id.tabBarDivider);
        tabLayout.setOnTabSelectedListener(this);
        init();
    }

    private void init() {
        AppConfiguration config = App.graph().configurationManager().getConfig();
        // If any level of the configuration is null, the empty list is kept and the bar gets no
        // tabs.
        if(config != null && config.getConfiguration() != null && config.getConfiguration().getSections() != null) {
            sectionsList = config.getConfiguration().getSections();
        }
        initTabAnimations();
        // For a tab height of 50, the container is set to the pixel value of 50 dp and the
        // TabLayout below to that of 60 dp.
        if (tabContainerView != null && (mTheme != null && mTheme.getTabHeight() != null)) {
            tabContainerView.getLayoutParams().height = Utils.convertDpToPixels(mTheme.getTabHeight());
        }
        if (tabLayout != null && (mTheme != null && mTheme.getTabHeight() != null)) {
            tabLayout.getLayoutParams().height = Utils.convertDpToPixels(mTheme.getTabHeight() + 10);
        }

        // With the overlay, the theme's background and divider are applied. Without it, the
        // background is white and the divider is hidden.
        if (mTheme != null && mTheme.getTabUseOverlay()) {
            setUpTabBackground();
            setUpTabDivider();
        } else {
            Utils.setBackground(activity, tabBackgroundView, "#ffffff");
            CODESViewUtils.setVisibility(tabDivider, View.GONE);
        }
        initTabs();
    }

    private void initTabAnimations() {
        activateAnim = AnimationUtils.loadAnimation(activity, R.anim.tab_activate);
        // setFillAfter keeps the icon in the animation's end state after it finishes. The 200 ms
        // here replaces the duration given in the resource.
        activateAnim.setFillAfter(true);
        activateAnim.setDuration(200);
        deActivateAnim = AnimationUtils.loadAnimation(activity, R.anim.tab_deactivate);
        deActivateAnim.setFillAfter(true);
        deActivateAnim.setDuration(200);
    }

    private void initTabs() {
        for (Section section : sectionsList) {
            // addTab skips any image whose resolved id is 0.
            int iconId = Utils.getDrawableResId(activity, section.getIcon());
            int backgroundId = Utils.getDrawableResId(activity, section.getIconBack());
            // The default is opaque orange. A configured color replaces it. Color.parseColor
            // throws IllegalArgumentException on an unparseable string, which keeps the default.
            // Link sections always end up transparent, which is 0.
            int color = 0xFFF6951E;
            if (!TextUtils.isEmpty(section.getColor())) {
                try {
                    color = Color.parseColor(section.getColor());
                } catch (IllegalArgumentException e) {
                    // color keeps the default
                }
            }
            if (section.getLink() != null) {
                color = Color.TRANSPARENT;
            }
            addTab(color, backgroundId, iconId);
        }
    }

    /**
     * An empty or missing theme background leaves the view's existing background untouched.
     */
    private void setUpTabBackground() {
        if (mTheme != null && !TextUtils.isEmpty(mTheme.getTabBackground())) {
            if (tabBackgroundView == null) {
                return;
            }
            String background = mTheme.getTabBackground();
            if (!TextUtils.isEmpty(background)) {
                Utils.setBackground(activity, tabBackgroundView, background);
            }
        }
    }

    private void setUpTabDivider() {
        // If the stripe flag is null, the divider keeps the visibility and height from the layout.
        if (mTheme != null && mTheme.getTabStripeEnabled() != null && tabDivider != null) {
            if (!mTheme.getTabStripeEnabled()) {
                tabDivider.setVisibility(View.GONE);
            } else {
                tabDivider.setVisibility(View.VISIBLE);
                if (mTheme.getDividerHeight() != null) {
                    tabDivider.getLayoutParams().height = Utils.convertDpToPixels(mTheme.getDividerHeight());
                }
            }
        }
    }

    private void addTab(@ColorInt int backgroundColor, @DrawableRes int backgroundId, @DrawableRes int iconId) {
        // Inflated without a parent. The TabLayout attaches it through setCustomView below.
        View tabIndicator = LayoutInflater.from(activity).inflate(R.layout.layout_tab_indicator, null);
        if (backgroundId != 0) {
            ImageView background = (ImageView) tabIndicator.findViewById(R.id.ui_tab_background);
            background.setImageResource(backgroundId);
        }
        if (iconId != 0) {
            ImageView icon = (ImageView) tabIndicator.findViewById(R.id.ui_tab_icon);
            if (mTheme != null && mTheme.getTabHeight() != null) {
                // The icon is made a square 1.3 times the tab height. If the height converts to
                // 100 px, the icon is 130 by 130 px.
                int size = (int) (Utils.convertDpToPixels(mTheme.getTabHeight()) * 1.3);
                icon.getLayoutParams().width = size;
                icon.getLayoutParams().height = size;
            }
            icon.setImageResource(iconId);

            // Without the overlay, icons start dimmed. animateTab clears the filter when a tab is
            // selected and restores it when the tab is unselected.
            if (mTheme != null && !mTheme.getTabUseOverlay()) {
                applyColorFilter(icon, true);
            }
        }

        View view = tabIndicator.findViewById(R.id.ui_tab_bottom_color);

        // A nonzero color fills the bottom strip. A transparent color (0, as link sections get)
        // leaves the strip with its layout background and also shows the top color view.
        if (backgroundColor != 0) {
            view.setVisibility(View.VISIBLE);
            view.setBackgroundColor(backgroundColor);
        } else {
            view.setVisibility(View.VISIBLE);
            View top = tabIndicator.findViewById(R.id.ui_tab_top_color);
            CODESViewUtils.setVisibility(top, View.VISIBLE);
        }
        // Passing false adds the tab without selecting it, so building the bar fires no selection
        // callbacks.
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabIndicator), false);
    }

    @Override
    public void goToSection(@NonNull Section section) {

        // The section is matched by equals against the configured list. A section whose getSection
        // is null is ignored.
        if (section.getSection() == null || !(sectionsList.contains(section))) {
            return;
        }

        int indexSection = sectionsList.indexOf(section);
        if (indexSection >= 0
            && tabLayout != null
            && tabLayout.getTabCount() > indexSection && tabLayout.getTabAt(indexSection) != null) {
            // select() calls onTabSelected, or onTabReselected if this tab is already selected.
            tabLayout.getTabAt(indexSection).select();
        }
    }

    @Override
    @LayoutRes
    public int getMainLayoutResId() {
        return R.layout.content_tab_fragment;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Link tabs act as actions: the listener hears of them, but previousTab and the tab
        // visuals stay as they were.
        if (sectionsList.size() > tab.getPosition()
            && !TextUtils.isEmpty(sectionsList.get(tab.getPosition()).getLink())) {
            if (changedSectionListener != null && sectionsList.size() >= tab.getPosition()) {
                changedSectionListener.onSectionSelected(sectionsList.get(tab.getPosition()));
            }
        } else {
            // The listener receives onSectionUnSelected for the old tab before onSectionSelected
            // for the new one.
            if (previousTab != null) {
                unselectedTab(previousTab);
            }
            previousTab = tab;
            selectTab(tab);
        }
    }

    private void selectTab(TabLayout.Tab tab) {
        animateTab(tab, true);
        if (changedSectionListener != null && sectionsList.size() >= tab.getPosition()) {
            changedSectionListener.onSectionSelected(sectionsList.get(tab.getPosition()));
        }
    }

    private void unselectedTab(TabLayout.Tab tab) {
        animateTab(tab, false);
        if (changedSectionListener != null && sectionsList.size() >= tab.getPosition()) {
            changedSectionListener.onSectionUnSelected(sectionsList.get(tab.getPosition()));
        }
    }

    private void animateTab(TabLayout.Tab tab, boolean isSelected) {
        // The animation path needs an overlay theme and a section without a link. Otherwise the
        // selected icon has its filter cleared and the unselected one is dimmed.
        if (tab.getCustomView() != null && isShowAnimation(tab.getPosition())) {
            View icon = tab.getCustomView().findViewById(R.id.llTabIcon);
            if (icon != null) {
                icon.startAnimation(isSelected ? activateAnim : deActivateAnim);
            }
        } else {
            ImageView icon = (ImageView) tab.getCustomView().findViewById(R.id.ui_tab_icon);

            //Colorize icon
            applyColorFilter(icon, !isSelected);
        }
    }

    /**
     * Left empty because onTabSelected reports unselection through previousTab.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // Reselecting a link tab fires onSectionSelected again, while other sections get
        // onSectionReSelected.
        if (!TextUtils.isEmpty(sectionsList.get(tab.getPosition()).getLink())) {
            if (changedSectionListener != null && sectionsList.size() >= tab.getPosition()) {
                changedSectionListener.onSectionSelected(sectionsList.get(tab.getPosition()));
            }
        } else {
            if (changedSectionListener != null && sectionsList.size() >= tab.getPosition()) {
                changedSectionListener.onSectionReSelected(sectionsList.get(tab.getPosition()));
            }
        }
    }

    /**
     * A link is tested against null here. onTabSelected tests for empty, so an empty link string
     * takes the normal selection path but gets no animation.
     */
    private boolean isShowAnimation(int position) {
        return mTheme != null
            && mTheme.getTabUseOverlay()
            && sectionsList.size() > position
            && sectionsList.get(position).getLink() == null;
    }

    private void applyColorFilter(@Nullable ImageView view, boolean applyDarkColorFilter) {
        if (view != null) {
            if (applyDarkColorFilter) {
                // 0x33000000 is black at alpha 0x33 (51 of 255), which darkens the icon by about a
                // fifth.
                view.setColorFilter(0x33000000);
            } else {
                view.clearColorFilter();
            }
        }
    }

}
