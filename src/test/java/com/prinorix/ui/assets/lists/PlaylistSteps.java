package com.prinorix.ui.assets.lists;

import com.prinorix.ui.adapter.BaseItemsAdapter;

/** The playlist screen's remove button, which the TV build hides (Constants.getPlayListsEnabled). */
public final class PlaylistSteps {

    private PlaylistSteps() {
    }

    /** Removes the selected item of an open playlist, as the button's listener does. */
    public static void removeSelected(AssetsListFragment playlist) {
        playlist.removeFromPlayList(((BaseItemsAdapter) playlist.adapter).getSelectedItem());
    }
}
