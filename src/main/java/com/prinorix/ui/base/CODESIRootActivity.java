package com.prinorix.ui.base;

import android.support.v4.app.Fragment;

/**
 * Interface for root activity and children screen communication.
 */
public interface CODESIRootActivity {
    /**
     * Method to update the toolbar.
     */
    void updateSectionToolbar();

    void refreshMenu();

    /**
     * Child screens reach these through getRootActivity, which is empty when the host activity
     * does not implement this interface.
     */
    void lockDrawer();
    void unlockDrawer();
    /**
     * Method to open fragment to put in the attached view.
     *
     * @param fragment the fragment to open in the viewed attached to the implementing activity.
     * @param addToBackStack boolean. When true we add the fragment to the back stack.
     * @param tag the tag to associate the fragment created in.
     */
    void openFragment(final Fragment fragment, final boolean addToBackStack, final String tag);
}
