/*
 * Drives D-pad up/down navigation through a vertical list of child views. It keeps a selected
 * child index, moves focus to that child and animates scrollY so the child sits one header height
 * below the top. Hidden (GONE) children are skipped in both directions, indices below firstItem
 * cannot be selected, and moving up from firstItem hands control to a NavigationListener.
 * setFirstItem or setHeaderEnabled, setHeaderItemHeight and setSelectedItem set the state that the
 * key handlers and onViewAdded read.
 */
package com.prinorix.ui.view.custom.tv;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import timber.log.Timber;

public class TVSectionLinearLayout extends LinearLayout {
    /**
     * Scroll animation length in milliseconds; 0 makes each scroll jump at once until
     * startAnimations() is called.
     */
    private int DURATION = 0;
    private int selectedItem = 0;
    /**
     * This offset is subtracted from a child's y when scrolling; for example, a child at y=500
     * with 120 here gives scrollY 380.
     */
    private int menuItemHeight;
    private int firstItem = 0;
    public TVSectionLinearLayout.NavigationListener navigationListener;

    public TVSectionLinearLayout(Context context) {
        super(context);
    }

    public TVSectionLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TVSectionLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TVSectionLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void startAnimations() {
        DURATION = 300;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Timber.tag("Key").d("dispatchKeyEvent: " + event.getAction() + " " + event.getKeyCode() + " " + event.getRepeatCount() + " " + event.isLongPress());
        int keyCode = event.getKeyCode();
        // Only key-down presses of up and down are handled. Both return true even when the
        // selection cannot move, so those presses never reach the default handling in super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    Timber.tag("Key").d("action: " + event.getAction());
                    scrollToPrevItem();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    Timber.tag("Key").d("action: " + event.getAction());
                    scrollToNextItem();
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void scrollToPrevItem() {
        View child;
        if (selectedItem > firstItem) {

            child = getChildAt(--selectedItem);

            // skip hidden items down to firstItem; if all are hidden, hand over as at the first item
            while (child.getVisibility() == GONE && selectedItem > firstItem) {
                child = getChildAt(--selectedItem);
            }
            if (child.getVisibility() == GONE) {
                if (navigationListener != null) navigationListener.openHeaderChild();
                return;
            }
            ObjectAnimator.ofInt(this, "scrollY", (int) child.getY() - menuItemHeight).setDuration(DURATION).start();
            // Focus is requested after the scroll animation starts, so focus lands on the newly
            // selected child.
            child.requestFocus();
        } else if (firstItem != firstItem - 1) {
            // This branch is reached at or below firstItem, and only an exact match with firstItem
            // hands over to the header.
            if (selectedItem == firstItem && navigationListener != null) {
                navigationListener.openHeaderChild();
            }
        }
    }

    /**
     * Scans every child after pos, so any visible child later in the list counts, not only the
     * next one.
     */
    private boolean hasNextVisibleItem(int pos) {
        boolean hasItem = false;
        for (int i = pos + 1; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != View.GONE) {
                hasItem = true;
            }
        }
        return hasItem;
    }

    public void scrollToNextItem() {
        View child;
        // The second check guarantees a visible child exists after selectedItem, so the skip loop
        // below stops before running past the last child.
        if (selectedItem < getChildCount() - 1 && hasNextVisibleItem(selectedItem)) {
            child = getChildAt(++selectedItem);
            // skip hidden items
            while (child.getVisibility() == View.GONE) {
                Timber.d("selected item: " + selectedItem + " count: " + getChildCount());
                child = getChildAt(++selectedItem);

            }
            ObjectAnimator.ofInt(this, "scrollY", (int) child.getY() - menuItemHeight).setDuration(DURATION).start();
            child.requestFocus();
        }
    }

    public void updateSelectedItemPosition() {
        Timber.tag("Key").d("updateSelectedItem");
        // Does nothing unless focus is inside this layout, so restoring the position never pulls
        // focus from another view.
        if (this.hasFocus()) {
            // Indices below firstItem or past the last child are logged and ignored, for example a
            // value given to setSelectedItem before enough children have been added.
            if (selectedItem >= firstItem && selectedItem < getChildCount()) {
                View child = getChildAt(selectedItem);
                ObjectAnimator.ofInt(this, "scrollY", (int) child.getY()
                        - menuItemHeight).setDuration(DURATION).start();
                child.requestFocus();
                Timber.tag("Key").d("selectedItem: %d", selectedItem);
            } else {
                Timber.tag("Key").w("wrong selected item: %d first item %d", selectedItem, firstItem);
            }
        }
    }

    public void setSelectedItem(int selectedItem) {
        // This only stores the index; it takes effect through updateSelectedItemPosition or when a
        // child is added at that index.
        this.selectedItem = selectedItem;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (indexOfChild(child) == selectedItem) {
            // Posted so the focus request runs after the add has finished, not during it. Taken only
            // when no view outside this layout and its containers holds focus, so a screen opened
            // on top (e.g. by a start link) keeps it.
            child.post(() -> {
                View focused = getRootView().findFocus();
                if (focused == null || hasFocus() || focused.findViewById(getId()) == this) child.requestFocus();
            });
        }
    }


    public void setNavigationListener(NavigationListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    public boolean isFirstItemSelected() {
        return firstItem == selectedItem;
    }

    public void setHeaderEnabled() {
        // Makes child 0 unreachable by the D-pad so it can act as a header; this has the same
        // effect as setFirstItem(1).
        firstItem = 1;
    }

    public void setFirstItem(int firstItem) {
        this.firstItem = firstItem;
    }

    public void setHeaderItemHeight(int headerItemHeight) {
        menuItemHeight = headerItemHeight;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared so a detached layout keeps no reference to its listener; setNavigationListener
        // must be called again after reattaching.
        navigationListener = null;
    }

    public interface NavigationListener {
        void openHeaderChild();
    }


}
