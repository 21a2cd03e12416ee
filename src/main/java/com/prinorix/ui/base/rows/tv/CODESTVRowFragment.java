/*
 * Shows a row of content items on a TV screen and connects the selected item to the rest of the
 * screen through EventBus. When new data arrives, it posts a rows-updated event and refreshes the
 * highlight of the selected view. The footer gets the selected item's title and a description. A
 * long press either toggles the selected video in favorites or navigates to another screen.
 * Favorite changes need favorites enabled in the configuration and a stored user token; otherwise
 * a login prompt offers a route to login or registration.
 */
package com.prinorix.ui.base.rows.tv;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.event.tv.RowsDataUpdatedEvent;
import com.prinorix.event.tv.UpdateFooterEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.radio.RadioHolder;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.base.rows.CODESRowFragment;
import com.prinorix.utils.DialogUtils;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class CODESTVRowFragment extends CODESRowFragment {

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Only the RecyclerView container stops taking focus here; focus is left to the views
        // inside it.
        recyclerView.setFocusable(false);
    }

    @Override
    protected void onDataReceived(ContentResponseContainer<CODESObject> responseContainer) {
        // The event is posted only after the base class has handled the response, so listeners see
        // the updated rows.
        super.onDataReceived(responseContainer);
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
        // getView() is null once the fragment's view is gone, so the highlight refresh is skipped
        // then.
        if (getView() != null)
            updateSelectedView(getView().isFocused());
    }

    @Override
    public void updateParentFooter() {
        // Nothing is posted when there is no adapter or no selected item.
        Timber.tag("Key").d("updateParentFooter " + (adapter != null));
        if (adapter != null)
            Optional.ofNullable(((BaseItemsAdapter)adapter).getSelectedItem())
                    .ifPresent(object -> {
                        String title = object.getName();
                        // Videos and shows that support 4K get a prefix, so a 4K video named
                        // "Ocean" shows as "(4K) Ocean".
                        if (object instanceof Video && ((Video) object).isSupport4K())
                            title = "(4K) " + title;
                        else if (object instanceof Show && ((Show) object).isSupport4K())
                            title = "(4K) " + title;

                        // In a favorites row the footer shows the add/remove favorites hint
                        // instead of the item's own description.
                        EventBus.getDefault().post(new UpdateFooterEvent(title,
                                row.containsFavorites() ? getString(R.string.tvos_addremovefavorites) : object.getDescription()));
                    });
    }


    @Override
    public boolean onElementActionLongPress(View v) {
        // The cast to Video below depends on getType() returning VIDEO. A null selection goes to
        // the navigation branch.
        CODESContentObject codesObject = ((BaseItemsAdapter)adapter).getSelectedItem();
        if (codesObject != null && codesObject.getType() == CODESObject.ObjectType.VIDEO)
            addRemoveFavorites((Video) codesObject);
        else
            redirect(new Uri.Builder().scheme("nav")
                    .authority(RadioHolder.getCurrentTrack() == null ? "profile" : "nowplaying").build());
        // Returns true even when no favorite change happened, so the long press always counts as
        // handled.
        return true;
    }

    private void addRemoveFavorites(Video video) {
        Constants settings = App.graph().configurationManager().getConfig().getConstants();
        // Does nothing at all when favorites are disabled in the configuration, with false as the
        // default.
        if (settings.getFavoritesEnabled(false)) {
            // An empty or null token means the user is not logged in, so the favorite is not
            // changed.
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                AnalyticsManager.logEvent("Selected Add Favorite", "User State", App.getInstance().getUserState());
                showLoginAlert(getString(R.string.favorite_mark_description), "Favorite");
            } else {
                Timber.d("position: " + ((BaseItemsAdapter)adapter).getSelectedItemPosition());
                if (video.isFavorite()) {
                    AnalyticsManager.logEvent("Selected Remove Favorite", "User State", App.getInstance().getUserState());
                    App.graph().localContentManager().deleteFavorite(video.primaryId);
                } else {
                    AnalyticsManager.logEvent("Selected Add Favorite", "User State", App.getInstance().getUserState());
                    App.graph().localContentManager().addFavorite(video);
                }
                // Redraws only the selected item so its favorite state is shown again after the
                // local change.
                adapter.notifyItemChanged(((BaseItemsAdapter)adapter).getSelectedItemPosition());
            }
        }
    }

    private void showLoginAlert(final String message, final String category) {
        DialogUtils.showLoginAlert(getActivity(),
                message,
                category,
                (dialog, id) -> {
                    // Runs only when the dialog's login button is pressed; the category doubles as
                    // the analytics event name.
                    AnalyticsManager.logEvent(category, "Alert", "Login/Register");
                    RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("loginregister").build());
                });
    }

}
