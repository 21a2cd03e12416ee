/*
 * Lists the children of a show, collection or playlist passed in its arguments, pages them in from
 * the API and feeds them into the list adapter. newInstance packs the parent object and an
 * optional group map into the arguments. onCreate unpacks them into the parent fields that
 * sendRequest, openInfo and the adapter callbacks read. sendRequest picks an API call by parent
 * type, and each load callback funnels into fillAdapter, which appends items and sets the
 * load-more flag. While resumed, the fragment listens on the EventBus for playlist updates and
 * calls onRefresh; removing an item from a playlist posts that same event.
 */
package com.prinorix.ui.assets.lists;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.ExtendedPlaylist;
import com.prinorix.entity.RecentlyViewedItem;
import com.prinorix.entity.ShowAssets;
import com.prinorix.entity.Video;
import com.prinorix.event.PlaylistUpdatedEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.IRouting;
import com.prinorix.network.ApiClient;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.DataContainer;
import com.prinorix.network.PlaylistOperationResponse;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.adapter.DetailedItemsAdapter;
import com.prinorix.ui.assets.OnUpdateInfoListener;
import com.prinorix.ui.base.TvListFragment;
import com.prinorix.ui.base.rows.EpisodeDescriptionFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import java8.util.Optional;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class AssetsListFragment extends TvListFragment {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    protected static final String PARAM_OBJECT = "param_object";
    protected static final String PARAM_GROUP = "param_group";

    protected String parentId;
    protected CODESObject.ObjectType parentObjType;
    /**
     * Keeps "All" until onCreate copies the parent's category, and is then forwarded to the show
     * and collection requests.
     */
    protected String parentCategory = "All";
    protected CODESContentObject parentObject;
    /**
     * Optional group map: its "group_title" entry drives the header in onViewCreated, and the
     * whole map is forwarded to every API request.
     */
    protected HashMap<String, String> group = null;

    @SuppressWarnings("MethodOverridesStaticMethodOfSuperclass")
    public static AssetsListFragment newInstance(CODESContentObject object, HashMap<String, String> group) {
        // On TV builds the TV subclass is returned, so all of this setup is inherited by it.
        AssetsListFragment fragment = Common.isTV() ? new TVAssetsListFragment() : new AssetsListFragment();

        Bundle args = new Bundle();
        args.putSerializable(PARAM_OBJECT, object);
        // The group key is left out when null, so onCreate reads null back and the title row is
        // hidden.
        if (group != null) {
            args.putSerializable(PARAM_GROUP, group);
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            parentObject = (CODESContentObject) getArguments().getSerializable(PARAM_OBJECT);
            group = (HashMap) getArguments().getSerializable(PARAM_GROUP);

            // Without a parent object, parentId and parentObjType stay null and parentCategory
            // keeps its default.
            if (parentObject != null) {
                parentId = parentObject.getId();
                parentObjType = parentObject.getType();
                parentCategory = parentObject.getCategory();
            }
        }
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_group_list, container, false);
    }

    @Override
    public void onViewCreated(View rootView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        TextView tvTitle = rootView.findViewById(R.id.row_title);

        if (tvTitle != null) {
            // If we have a title of a group to display
            if (group != null && !TextUtils.isEmpty(group.get("group_title"))) {
                // Styles the title from the configured nav font, theme text colour and shadow,
                // only when a non-empty group title exists.
                FontManager.Font font = App.graph().fontManager().getNavTitleFont();
                tvTitle.setText(group.get("group_title"));
                tvTitle.setTypeface(font.getTypeFace());

                tvTitle.setTextSize(font.getSize());
                tvTitle.setTextColor(Utils.parseColor(theme.getTextColor()));

                Theme t = App.graph().configurationManager().getConfig().getTheme();
                // Falls back to 1dp when the theme or its edge margin is missing. With an 8dp
                // margin at density 2, this gives 16px, halved to 8, so the padding is left 32,
                // top 12, right 8, bottom 0.
                int margin = Utils.convertDpToPixels(t != null && t.getEdgeMargin() != null ? t.getEdgeMargin() : 1);
                margin = margin / 2;
                // The top value is truncated by the int cast, so a halved margin of 5 yields a top
                // padding of 7.
                tvTitle.setPadding(margin * 4, (int) (margin * 1.5), margin, 0);

                ConfigurationManager.setShadowLayer(tvTitle);
            }
            // Just hide group holder
            else {
                tvTitle.setVisibility(View.GONE);
            }
        }

        // Shows and playlists use the group background colour; collections and any other type use
        // the plain assets background.
        if (parentObjType == CODESObject.ObjectType.SHOW || parentObjType == CODESObject.ObjectType.PLAYLIST) {
            rootView.setBackgroundColor(Utils.parseColor(theme.getAssetsGroupBackgroundColor()));
        } else {
            rootView.setBackgroundColor(Utils.parseColor(theme.getAssetsBackgroundColor()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the EventBus registration balanced
        // and limits delivery to the resumed state.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdatedPlaylist(PlaylistUpdatedEvent event) {
        Timber.d("onUpdatedPlaylist");
        // Any playlist change, including one this fragment posts after a removal, reloads the list
        // through onRefresh.
        onRefresh();
    }

    @Override
    protected void openObject(CODESObject object) {
        Timber.d("openObject");
        // Records the parent as recently watched before opening, but only when the parent is a
        // RecentlyViewedItem.
        addToRecentlyWatched();
        // Videos are routed through the host activity, which is cast to IRouting; other objects
        // use the base behaviour.
        if (object instanceof Video) {
            ((IRouting) getActivity()).openEpisode((Video) object);
        } else {
            super.openObject(object);
        }
    }

    private void addToRecentlyWatched() {
        Timber.d("add to recently watched");
        if (parentObject instanceof RecentlyViewedItem) {
            Timber.d("added to recently watched: " + parentObject);
            App.graph().localContentManager().addToRecentlyWatched((RecentlyViewedItem) parentObject);
        }
    }

    @Override
    protected void setUpAdapter() {
        // The detailed adapter is used when either the assets or the general show-details flag is
        // true; otherwise the base adapter is set up.
        if ((theme != null && theme.getAssetsShowDetails() != null && theme.getAssetsShowDetails()) || (theme.getGeneralShowDetails() != null && theme.getGeneralShowDetails())) {
            adapter = new DetailedItemsAdapter(new DetailedItemsAdapter.OnEventListener() {
                @Override
                public void onClickObject(View view, CODESObject object) {
                    // Click dispatch by view id. Info opens the description, the playlist button
                    // removes the item when the list is a playlist, and any other view runs the
                    // premium check and opens the item as a Video.
                    switch (view.getId()) {
                        case R.id.info:
                            Timber.d("OnClick");
                            openInfo(object);
                            break;
                        case R.id.addToPlayListBtn:
                            Timber.d("OnClick");
                            if (parentObjType == CODESObject.ObjectType.PLAYLIST) {
                                removeFromPlayList((Video) object);
                            } else {
                                // Calls the base openObject directly, skipping this class's
                                // override, so no recently-watched record is made on this path.
                                AssetsListFragment.super.openObject(object);
                            }
                            break;
                        default:
                            Timber.d("OnClick");
                            checkIsPremiumAndOpen((Video) object);
                    }
                }

                @Override
                public void onCheckedChangedObject(CompoundButton view, boolean isChecked, CODESObject object) {
                    Timber.d("OnChecked");
                    switch (view.getId()) {
                        case R.id.downloadBtn:
                            Video episode = (Video) object;
                            // Logged on every toggle, before the login, premium and limit checks.
                            AnalyticsManager.logEvent("Selected Download", "User State", App.getInstance().getUserState());
                            // User not logged in
                            if (TextUtils.isEmpty(App.getInstance().getToken())) {
                                // A logged-out user gets the checkbox reset to the real download
                                // state for the episode before the login prompt is shown.
                                view.setChecked(App.graph().downloadsManager().isEpisodeDownloadedOrLoading(episode.primaryId));
                                showLoginAlert(getString(R.string.download_notloggedin_description), "Download");
                            }
                            else {
                                if (view.isChecked()) {
                                    Integer maxDownloads = ConfigurationManager.getConstants().getDownloadMax();

                                    // Max not reached
                                    if (maxDownloads != null && maxDownloads > App.graph().downloadsManager().getDownloadedEpisodes().size()) {
                                        // User is premium
                                        if (App.getInstance().isPremiumUser()) {
                                            App.graph().downloadsManager().startEpisodeDownload(episode);
                                            AnalyticsManager.logEvent("Download Alert", "Alert", "Ok");
                                            showOpenDownloadsDialog();
                                        }
                                        // Not premium
                                        else {
                                            // Non-premium users get the checkbox unchecked again,
                                            // so it never shows a download that was not started.
                                            view.setChecked(false);
                                            DialogUtils.showAlert(getActivity(), R.string.not_premium_title, R.string.download_premiumonly_description);
                                        }
                                    }
                                    // We reached max downloads
                                    else {
                                        view.setChecked(false);
                                        AnalyticsManager.logEvent("Download Alert", "Alert", "Max Video Reached");
                                        DialogUtils.showAlert(getActivity(), R.string.download_maxtoons_title, R.string.download_maxtoons_description);
                                    }
                                } else {
                                    // Unchecking removes the download with an empty completion
                                    // callback.
                                    App.graph().downloadsManager().removeDownload(episode, () -> {});
                                }
                            }
                            break;
                    }
                }

                @Override
                public void showLoginAlert(String message, String eventName) {
                    showLoginAlertDialog(message, eventName);
                }
            });
        } else {
            super.setUpAdapter();
        }
    }

    public void showOpenDownloadsDialog() {
        DialogUtils.showAlert(getActivity(), R.string.download_adding_title, R.string.download_adding_description, R.string.ok, null,
                R.string.open_downloads, (dialog, which) -> {
            RoutingManager.route(getActivity(), new Uri.Builder()
                    .scheme("nav")
                    .authority("downloads")
                    .build());
        });
    }

    final void removeFromPlayList(CODESContentObject content) {
        Timber.d("Remove %s from playList", content.getName());
        // Uses parentId as the playlist id, plus the item's parent type and primary id. The
        // untyped response is cast before handling.
        App.graph().apiClient().removeContentFromPlaylist(parentId, content.getParentType(), content.primaryId, container -> onContentRemovedFromPlaylist((ResponseContainer<PlaylistOperationResponse>)container));
    }

    final void onContentRemovedFromPlaylist(ResponseContainer<PlaylistOperationResponse> container) {
        try {
            PlaylistOperationResponse response = container.getData();
            // When the response says the playlist should go, the local copy is deleted and the
            // parent fragment's back stack is popped.
            if (response.shouldDeletePlaylist()){
                App.graph().localContentManager().deletePlaylist(parentId);
                closeParentFragment();
            }
            Timber.d("POST PlaylistUpdatedEvent");
            // Posted whether or not the playlist was deleted, which triggers onUpdatedPlaylist in
            // resumed listeners, this one included.
            EventBus.getDefault().post(new PlaylistUpdatedEvent(PlaylistUpdatedEvent.PlaylistEventType.PLAYLIST_ELEMENT_DELETED));
        }
        catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    private void closeParentFragment(){
        Fragment parentFragment = getParentFragment();

        if (parentFragment != null) {
            // Pops the back stack of the manager that holds the parent fragment, and does nothing
            // if that manager is null.
            Optional.ofNullable(parentFragment.getFragmentManager()).ifPresent(FragmentManager::popBackStack);
        }
    }

    public void showLoginAlertDialog(String message, String eventName) {
        DialogUtils.showLoginAlert(getActivity(), message, eventName, (dialog, which) -> {
            AnalyticsManager.logEvent(eventName, "Alert", "Login/Register");
            RoutingManager.route(getActivity(), new Uri.Builder()
                    .scheme("nav")
                    .authority("loginregister")
                    .build());
        });
    }

    @Override
    protected void openInfo(CODESObject object) {
        Fragment f;
        // In a playlist the playlist id is passed along with the video; otherwise only the video
        // is passed. Either way the object is cast to Video.
        if (parentObjType == CODESObject.ObjectType.PLAYLIST) {
            f = EpisodeDescriptionFragment.newInstance((Video) object, parentId);
        } else {
            f = EpisodeDescriptionFragment.newInstance((Video) object);
        }

        // The description replaces the list container inside the child fragment manager and is
        // added to the back stack, so back returns to the list.
        getChildFragmentManager().beginTransaction().replace(R.id.layoutListContainer, f).addToBackStack(null).commit();
    }

    @Override
    protected void sendRequest(int from) {
        ApiClient api = App.graph().apiClient();

        if (api != null) {
            switch (parentObjType) {
                case SHOW:
                    api.getEpisodesForShow(parentId, "show", group, from, parentCategory, 0, container -> onShowAssetsLoaded((ResponseContainer<ShowAssets>) container));
                    break;
                case COLLECTION:
                    api.getCollectionAssets(parentId, "collection", group, from, parentCategory, 0, container -> onShowAssetsLoaded((ResponseContainer<ShowAssets>) container));
                    break;
                case PLAYLIST:
                    api.getPlaylistItems(parentId, "playlist", group, from, container -> onPlaylistLoaded((ResponseContainer<ExtendedPlaylist>) container));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On failure this path logs and also hides the progress indicator.
     */
    protected void onShowAssetsLoaded(ResponseContainer<ShowAssets> container) {
        try {
            ShowAssets content = container.getData();

            fillAdapter(content.getObjects(), content.getTotalResults());
        } catch (DataRequestException e) {
            Timber.e(e);
            hideProgress();
        }
    }

    protected void onPlaylistLoaded(ResponseContainer<ExtendedPlaylist> container) {
        try {
            ExtendedPlaylist content = container.getData();

            fillAdapter(content.getObjects(), content.getTotalResults());

            // After filling, hands the playlist header data to the parent fragment when it
            // implements OnUpdateInfoListener.
            if (getParentFragment() != null && getParentFragment() instanceof OnUpdateInfoListener) {
                ((OnUpdateInfoListener)getParentFragment()).updateHeaderData(content.getPlaylist());
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * Generic content loader that fills the adapter the same way from a DataContainer.
     */
    protected void onContentLoaded(ContentResponseContainer<CODESObject> container) {
        try {
            DataContainer<CODESObject> content = container.getData();

            fillAdapter(content.getObjects(), content.getTotalResults());
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    @Override
    public void updateParentFooter() {
    }

    private void fillAdapter(List<? extends CODESObject> objects, int totalResults) {
        // Progress is hidden first, so every successful load clears the spinner whatever the
        // result size.
        hideProgress();

        // An empty response hides the whole fragment view only when nothing is loaded yet; the
        // progress indicator was already hidden above, so it clears either way.
        if (objects.size() > 0) {
            CODESViewUtils.setVisibility(getView(), View.VISIBLE);

            if (parentObjType == CODESObject.ObjectType.SHOW) {
                // For shows only items of VIDEO type are added, one by one, as Videos.
                StreamSupport.stream(objects).filter(e -> e.getType() == CODESObject.ObjectType.VIDEO).map(o -> (Video) o).forEach(x -> adapter.addItem(x));
            } else if (parentObjType == CODESObject.ObjectType.PLAYLIST) {
                // Playlist items are each cast to Video and marked as added to the playlist before
                // the whole batch is appended.
                StreamSupport.stream(objects).forEach(o -> ((Video) o).setAddedToPlaylist(true));
                adapter.addAllItems((Collection) objects);
            } else {
                adapter.addAllItems((Collection) objects);
            }

            // Load-more stays on while fewer items are held than the server total. For example, 20
            // of 45 keeps it on and 45 of 45 turns it off.
            adapter.setLoadMoreNeeded(adapter.size() < totalResults, this);
            adapter.notifyDataSetChanged();
        } else if (adapter.size() == 0) {
            CODESViewUtils.setVisibility(getView(), View.GONE);
        }
    }

    @Override
    protected void setUpRecyclerViewParams(CODESObject.ObjectType type) {
        // The fixed row height is sized for detailed rows when either details flag is true;
        // otherwise the base layout is used.
        if (Boolean.TRUE.equals(theme.getAssetsShowDetails()) || Boolean.TRUE.equals(theme.getGeneralShowDetails())) {
            int lines = 4;

            // Subtitle lines default to 4, drop to 1 for general minimal details, and to 0 with
            // padding 4 instead of 5 when subtitles are disabled.
            if (Boolean.TRUE.equals(theme.getGeneralShowDetails()) && theme.getGeneralShowMinimalDetails()) {
                lines = 1;
            }

            Integer padding = 5;

            if (theme.getContentDetailsDisableSubtitle()) {
                lines = 0;
                padding = 4;
            }

            // Both font sizes are read from the theme's primary font size getter.
            float primaryFontSize = ConfigurationManager.getTheme().getAppPrimaryFontSize().get();
            float secondaryFontSize = ConfigurationManager.getTheme().getAppPrimaryFontSize().get();

            // Height is row height + edge margin px × padding + primary text px × 2 + secondary
            // text px × lines. With a 300px row, a 16px margin, padding 5 and 28px text for both
            // sizes, this gives 300 + 80 + 56 + 112 = 548.
            int height = ConfigurationManager.getRowWideHeight(false) + Utils.convertDpToPixels(theme.getEdgeMargin()) * padding + Utils.spToPixels(primaryFontSize) * 2 + Utils.spToPixels(secondaryFontSize) * lines;

            recyclerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            super.setUpRecyclerViewParams(type);
        }
    }
}
