/*
 * Extends the asset list with a second, horizontal row of suggested items. A factory picks either
 * a TV subclass or this class and stores the parent object and an optional group map as arguments.
 * After the base view setup, it builds the suggestion adapter, binds it to its own recycler view
 * and styles a title. For shows and collections it replaces the base request with one that also
 * asks for up to a configured number of suggestions. When that response arrives, the base handler
 * runs first, and then any non-empty suggestion list replaces the row's contents.
 */
package com.prinorix.ui.assets.lists;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ShowAssets;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;
import com.prinorix.ui.adapter.DetailedItemsAdapter;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.utils.DefaultSpaceItemDecoration;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

public class AssetsWithSuggestedListFragment extends AssetsListFragment {

    /**
     * Built in setUpSuggestAdapter before the suggestion recycler view is bound to it, and
     * refilled from each loaded response by fillSuggestAdapter.
     */
    protected AbstractRecyclerItemsAdapter suggestAdapter;

    /**
     * A null group is left out of the arguments, so the "param_group" key is absent rather than
     * set to null.
     */
    public static AssetsWithSuggestedListFragment newInstance(CODESContentObject parentObject, HashMap<String, String> group) {
        AssetsWithSuggestedListFragment fragment;
        if (Common.isTV())
            fragment = new TVAssetsWithSuggestedListFragment();
        else
            fragment = new AssetsWithSuggestedListFragment();
        Bundle extras = new Bundle();
        extras.putSerializable("param_object", parentObject);
        if (group != null)
            extras.putSerializable("param_group", group);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must hold both the base list's itemsRecyclerView and suggestedRecyclerView,
        // because the suggestion setup calls methods on the found view without a null check.
        return inflater.inflate(R.layout.fragment_list_with_suggested, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The base call builds the main list and starts the first request through the overridden
        // sendRequest. The adapter must then be created before setUpSuggestRecyclerView binds it.
        super.onViewCreated(view, savedInstanceState);
        setUpSuggestAdapter();
        setUpSuggestRecyclerView(view);
        setUpSuggestedTitle(view);
    }

    private void setUpSuggestedTitle(View rootView) {
        FontManager.Font font = App.graph().fontManager().getNavTitleFont();
        TextView tvTitle = rootView.findViewById(R.id.suggestedTitle);
        // Playlists get an empty title, but the font, padding and shadow below are still applied.
        if (tvTitle != null && parentObjType == CODESObject.ObjectType.PLAYLIST)
            tvTitle.setText("");
        if (tvTitle != null) {
            tvTitle.setTypeface(font.getTypeFace());
            tvTitle.setTextSize(font.getSize());
            tvTitle.setTextColor(font.getColor());
            // A missing theme or edge margin falls back to 0 dp, which gives no padding.
            int margin = (theme != null && theme.getEdgeMargin() != null) ? theme.getEdgeMargin() : 0;
            int padding = Utils.convertDpToPixels(margin);
            // Horizontal padding is twice the vertical padding. For example, an 8 dp margin gives
            // 8 dp top and bottom and 16 dp left and right, all converted to pixels.
            tvTitle.setPadding(padding * 2, padding, padding * 2, padding);
            ConfigurationManager.setShadowLayer(tvTitle);
        }
    }

    protected void setUpSuggestAdapter() {
        // Either the assets-level or the general show-details flag selects the detailed adapter.
        // Otherwise a general adapter is used whose clicks only route to the object.
        if ((theme != null && theme.getAssetsShowDetails() != null && theme.getAssetsShowDetails()) ||
                (theme.getGeneralShowDetails() != null && theme.getGeneralShowDetails()))
            suggestAdapter = new DetailedItemsAdapter(new DetailedItemsAdapter.OnEventListener() {
                @Override
                public void onClickObject(View view, CODESObject object) {
                    Timber.d("OnClick");
                    RoutingManager.route(getActivity(), object);
                }
                @Override
                public void onCheckedChangedObject(CompoundButton view, boolean checked, CODESObject object) {}

                @Override
                public void showLoginAlert(String message, String eventName) {
                    // Qualified this is needed because plain this here would refer to the
                    // anonymous listener.
                    AssetsWithSuggestedListFragment.this.showLoginAlertDialog(message, eventName);
                }
            });
        else
            suggestAdapter = GeneralRecyclerItemsAdapter.newInstance((view, object) -> RoutingManager.route(getActivity(), object));
    }

    private void setUpSuggestRecyclerView(View rootView) {
        RecyclerView rvSuggestedAssets = rootView.findViewById(R.id.suggestedRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        rvSuggestedAssets.setLayoutManager(layoutManager);
        rvSuggestedAssets.setItemAnimator(new DefaultItemAnimator());
        // The edge margin, converted to pixels, sets the spacing between suggestion items.
        int margin = Utils.convertDpToPixels(theme.getEdgeMargin().intValue());
        rvSuggestedAssets.addItemDecoration(new DefaultSpaceItemDecoration(margin));
        rvSuggestedAssets.setAdapter(suggestAdapter);
    }

    @Override
    protected void sendRequest(int startPosition) {
        // A null configured maximum is sent as 0 in both requests below.
        Integer suggestionMaxCount = ConfigurationManager.getConstants().getAssetsSuggestionMax();
        if (App.graph().apiClient() != null) {
            // Only SHOW and COLLECTION use the endpoints that return suggestions; other types use
            // the base list request. Without an API client, nothing is sent.
            switch (parentObjType) {
                case SHOW:
                    // The request carries the type string, group, paging offset, category and
                    // suggestion count. Its response goes to onShowAssetsLoaded, the same handler
                    // the collection case uses.
                    App.graph().apiClient().getEpisodesForShow(parentId, "show", group,
                            startPosition, parentCategory, (suggestionMaxCount != null) ? suggestionMaxCount : 0,
                            container -> onShowAssetsLoaded(container));
                    break;
                case COLLECTION:
                    App.graph().apiClient().getCollectionAssets(parentId, "collection",
                            group, startPosition, parentCategory, (suggestionMaxCount != null) ? suggestionMaxCount : 0,
                            container -> onShowAssetsLoaded(container));
                    break;
                default:
                    super.sendRequest(startPosition);
                    break;
            }
        }
    }

    @Override
    protected void onShowAssetsLoaded(ResponseContainer<ShowAssets> assetsResponse) {
        // The main list is handled first, so the suggestion row updates only after the base
        // processing of the same response.
        super.onShowAssetsLoaded(assetsResponse);
        try {
            ShowAssets assets = assetsResponse.getData();
            List<CODESContentObject> suggestionList = assets.getSuggested();
            fillSuggestAdapter(suggestionList);
        } catch (DataRequestException e) {
            // A failed getData is logged and the suggestion row is left as it was.
            Timber.e(e);
        }
    }

    private void fillSuggestAdapter(List<CODESContentObject> suggestionList){
        // An empty list leaves the current suggestions in place, so later responses without
        // suggestions do not blank the row.
        if (suggestionList.size() > 0){
            suggestAdapter.clear();
            suggestAdapter.addAllItems(suggestionList);
            suggestAdapter.notifyDataSetChanged();
        }
    }
}
