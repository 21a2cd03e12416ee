/*
 * Adapts the assets list for remote-control use, where focus, footer text and long-press actions
 * all follow the adapter's selected item. After each load callback lets the parent fill the list,
 * it posts RowsDataUpdatedEvent and re-applies selection from the root view's current focus.
 * updateParentFooter formats the selected item into an UpdateAssetsFooterEvent. A long press
 * toggles a video's favorite state, or asks for login when no token is stored, and any other
 * selection routes to the profile screen.
 */
package com.prinorix.ui.assets.lists;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ExtendedPlaylist;
import com.prinorix.entity.Show;
import com.prinorix.entity.ShowAssets;
import com.prinorix.entity.Video;
import com.prinorix.event.tv.RowsDataUpdatedEvent;
import com.prinorix.event.tv.UpdateAssetsFooterEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.ResponseContainer;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.utils.DialogUtils;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class TVAssetsListFragment extends AssetsListFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With the list non-focusable, the root view takes focus, and its focus changes drive
        // updateSelectedView so the selection tracks whether this fragment holds remote focus.
        recyclerView.setFocusable(false);
        view.setOnFocusChangeListener((v, hasFocus) -> {
            updateSelectedView(hasFocus);
        });
    }

    /**
     * The parent fills the adapter before the event is posted, so listeners react to the new rows.
     */
    @Override
    protected void onShowAssetsLoaded(ResponseContainer<ShowAssets> result) {
        super.onShowAssetsLoaded(result);
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
        // getView() is null before the view exists or after it is destroyed, so a late response
        // skips the selection refresh.
        if (getView() != null) {
            updateSelectedView(getView().isFocused());
        }
    }

    @Override
    protected void onPlaylistLoaded(ResponseContainer<ExtendedPlaylist> result) {
        super.onPlaylistLoaded(result);
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
        if (getView() != null) {
            updateSelectedView(getView().isFocused());
        }
    }

    /**
     * Same sequence for generic content; this callback does not refresh the footer.
     */
    @Override
    protected void onContentLoaded(ContentResponseContainer<CODESObject> result) {
        super.onContentLoaded(result);
        EventBus.getDefault().post(new RowsDataUpdatedEvent());
        if (getView() != null) {
            updateSelectedView(getView().isFocused());
        }
    }

    /**
     * Posts nothing when the adapter is null or no item is selected. Example: with the theme flag
     * on, a 4K video "Pilot" with season 2, episode 5 yields "(4K) S2E5 - Pilot".
     */
    @Override
    public void updateParentFooter() {
        Timber.tag("Key").d("updateParentFooter " + (adapter != null));
        if (adapter != null) {
            Optional.ofNullable(((BaseItemsAdapter) adapter).getSelectedItem()).ifPresent(item -> {
                String title = item.getName();
                // The prefix needs the flag, a Video and both numbers non-null; otherwise the
                // plain name stays.
                if (ConfigurationManager.getTheme().getShowSeasonEpisodeNum() &&
                        item instanceof Video &&
                        ((Video) item).getSeasonNum() != null &&
                        ((Video) item).getEpisodeNum() != null) {
                    title = "S" + ((Video) item).getSeasonNum()
                            + "E" + ((Video) item).getEpisodeNum()
                            + " - " + title;
                }
                // The 4K tag is added last, so it sits left of any season prefix; a Show can get
                // the tag but never the prefix.
                if (item instanceof Video) {
                    if (((Video) item).isSupport4K()) {
                        title = "(4K) " + title;
                    }
                } else if (item instanceof Show) {
                    if (((Show) item).isSupport4K()) {
                        title = "(4K) " + title;
                    }
                }
                EventBus.getDefault().post(new UpdateAssetsFooterEvent(title, item.getDescription()));
            });
        }
    }

    /**
     * Always returns true to consume the press; a null selection falls into the profile branch.
     */
    @Override
    public boolean onElementActionLongPress(View view) {
        CODESContentObject item = ((BaseItemsAdapter) adapter).getSelectedItem();
        if (item != null && item.getType() == CODESObject.ObjectType.VIDEO) {
            addRemoveFavorites((Video) item);
        } else {
            redirect(new Uri.Builder().scheme("nav")
                    .authority("profile")
                    .build());
        }
        return true;
    }

    private void addRemoveFavorites(Video item) {

        Constants constants = App.graph().configurationManager().getConfig().getConstants();
        if (constants.getFavoritesEnabled(false)) {
            // A null token counts as empty, so a signed-out user gets the login prompt instead of
            // a local change, though "Selected Add Favorite" is still logged.
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                AnalyticsManager.logEvent("Selected Add Favorite", "User State",
                        App.getInstance().getUserState());
                showLoginAlert(getString(R.string.favorite_mark_description),
                        "Favorite");
            } else {
                Timber.d("position: " + ((BaseItemsAdapter) adapter).getSelectedItemPosition());
                // Removal uses only primaryId, while adding passes the whole Video.
                if (item.isFavorite()) {//user remove from favorite
                    AnalyticsManager.logEvent("Selected Remove Favorite", "User State",
                            App.getInstance().getUserState());
                    App.graph().localContentManager().deleteFavorite(item.primaryId);
                } else {
                    AnalyticsManager.logEvent("Selected Add Favorite", "User State",
                            App.getInstance().getUserState());
                    App.graph().localContentManager().addFavorite(item);
                }
                adapter.notifyItemChanged(((BaseItemsAdapter) adapter).getSelectedItemPosition()); //update the UI
            }
        }
    }

    /**
     * The listener logs the given event name under "Alert" and then routes to the login/register
     * screen.
     */
    private void showLoginAlert(final String description, final String eventName) {
        DialogUtils.showLoginAlert(getActivity(), description, eventName,
                (dialog, which) -> {
                    AnalyticsManager.logEvent(eventName, "Alert", "Login/Register");
                    RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav")
                            .authority("loginregister").build());
                });
    }
}
