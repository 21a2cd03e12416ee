/*
 * Shows search results of one video type as a list inside the search screen, with favorite
 * toggling on long press. sendRequest passes the key and videoType fields to the API client's
 * searchEpisode and hands the reply to onDataReceived. setUpAdapter picks a detailed adapter, a
 * general one or the inherited one from theme and constants settings, and clicks from each adapter
 * go through onAdapterItemClicked. openInfo shows the episode description in the child layout row.
 * A long press adds or removes the selected video as a favorite, or shows a login prompt when the
 * app holds no token.
 */
package com.prinorix.ui.search;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.adapter.DetailedItemsAdapter;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.base.rows.EpisodeDescriptionFragment;
import com.prinorix.utils.DialogUtils;

import timber.log.Timber;

public class SearchEpisodeListFragment extends BaseSearchListFragment {

    /**
     * SearchFragment calls this with "episode" or "non_episode" as videoType, and the arguments
     * bundle is kept when Android recreates the fragment.
     */
    static public SearchEpisodeListFragment newInstance(String title, String key, String videoType) {
        SearchEpisodeListFragment fragment = new SearchEpisodeListFragment();
        Bundle args = new Bundle();
        args.putString("param_title", title);
        args.putString("param_key", key);
        args.putString("param_video_type", videoType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void openInfo(CODESObject item) {
        // Replacing layoutRow and adding the step to the back stack lets Back remove the
        // description and bring the row back; item is cast to Video, so any other item type throws
        // ClassCastException here.
        getChildFragmentManager().beginTransaction().
                replace(R.id.layoutRow, EpisodeDescriptionFragment.newInstance((Video) item)).
                addToBackStack(null
                ).commit();
    }

    @Override
    protected void sendRequest(int page) {
        // Returns without a request while the API client is not available, so the list keeps
        // whatever it shows.
        if (App.graph().apiClient() == null) return;
        // The page argument is not forwarded: the third argument is 0 on every call.
        App.graph().apiClient().searchEpisode(key, videoType, 0, this::onDataReceived);
    }

    @Override
    public void onAdapterItemClicked(View v, CODESObject item) {
        super.onAdapterItemClicked(v,item);
    }

    @Override
    protected void setUpAdapter() {
        // With general details enabled by the theme, a DetailedItemsAdapter is used; its checkbox
        // callback does nothing and its login alert opens the same dialog as showLoginAlert below.
        if (ConfigurationManager.getTheme().getGeneralShowDetails()) {
            adapter = new DetailedItemsAdapter(new DetailedItemsAdapter.OnEventListener() {
                @Override
                public void onClickObject(View v, CODESObject item) { onAdapterItemClicked(v, item);
                }

                @Override
                public void onCheckedChangedObject(CompoundButton buttonView, boolean isChecked, CODESObject item) {}

                @Override
                public void showLoginAlert(String msg, String analyticsId) {
                    DialogUtils.showLoginAlert(getActivity(), msg, analyticsId,
                            (dialog, which) -> {
                                AnalyticsManager.logEvent(analyticsId, "Alert", "Login/Register");
                                RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("loginregister").build());
                            });
                }
            });
        } else {
            // A missing episode-details constant counts as false, which falls through to the base
            // adapter.
            boolean episodeDetailsViewEnabled = ConfigurationManager.
                    getConstants().getEpisodeDetailsViewEnabled().orElse(false);
            // episodeDetailsViewEnabled is always true when it reaches this call.
            if (episodeDetailsViewEnabled) adapter = GeneralRecyclerItemsAdapter.newInstance(
                    (v, item) -> onAdapterItemClicked(v, item),
                    episodeDetailsViewEnabled, false);
            else super.setUpAdapter();
        }
    }

    /**
     * Returns true whenever favorites are enabled, whether a login prompt or a toggle followed,
     * and false otherwise.
     */
    @Override
    public boolean onElementActionLongPress(View view) {
        super.onElementActionLongPress(view);
        boolean result = false;

        Constants constants = App.graph().configurationManager().getConfig().getConstants();
        if (constants.getFavoritesEnabled(false)) {
            Video item = (Video) ((BaseItemsAdapter) adapter).getSelectedItem();
            // TextUtils.isEmpty treats a null token like an empty one, so either case shows the
            // login prompt and leaves favorites unchanged.
            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                AnalyticsManager.logEvent( "Selected Add Favorite", "User State", App.getInstance().getUserState());
                showLoginAlert(getString(R.string.favorite_mark_description), "Favorite");
            } else {
                Timber.d("position: " + ((BaseItemsAdapter)adapter).getSelectedItemPosition());
                // A favorite is removed by its primaryId, while a new one is stored as the whole
                // Video item.
                if (item.isFavorite()) {
                    AnalyticsManager.logEvent( "Selected Remove Favorite", "User State", App.getInstance().getUserState());
                    App.graph().localContentManager().deleteFavorite(item.primaryId);
                } else {
                    AnalyticsManager.logEvent( "Selected Add Favorite", "User State", App.getInstance().getUserState());
                    App.graph().localContentManager().addFavorite(item);
                }
                // Only the selected row is redrawn, so its favorite mark shows the new state.
                adapter.notifyItemChanged(((BaseItemsAdapter)adapter).getSelectedItemPosition());
            }
            result = true;
        }
        return result;
    }

    private void showLoginAlert(String msg, String analyticsId) {
        DialogUtils.showLoginAlert(getActivity(), msg, analyticsId,
                (dialog, which) -> {
                    AnalyticsManager.logEvent(analyticsId, "Alert", "Login/Register");
                    RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("loginregister").build());
                });
    }

}
