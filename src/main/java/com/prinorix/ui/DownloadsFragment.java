/*
 * Shows the downloaded episodes in a vertical list and keeps it current. The adapter is rebuilt
 * from the downloads manager on each resume and whenever the manager reports a status change. The
 * fragment listens for those changes only between onResume and onPause. Taps route to the object.
 * Delete removes the download, and retry removes it and then restarts it; both refresh once
 * removal completes.
 */
package com.prinorix.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.RoutingManager;
import com.prinorix.storage.DownloadsListener;
import com.prinorix.ui.adapter.DownloadsItemsAdapter;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.ui.utils.DownloadsItemDecoration;
import com.prinorix.utils.Utils;

public class DownloadsFragment extends BaseToolsFragment implements DownloadsListener {

    /**
     * Created in onViewCreated and null before it, which onDownloadsUpdated checks.
     */
    protected DownloadsItemsAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_downloads, container, false);
        title = getString(R.string.downloads);
        updateToolBar(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new DownloadsItemsAdapter(new DownloadsItemsAdapter.OnClickListener() {
            @Override
            public void onClickObject(CODESObject object) {
                // A tap hands the object to RoutingManager together with the hosting activity.
                RoutingManager.route(getActivity(), object);
            }

            @Override
            public void onDeleteObject(Video episode) {
                App.graph().downloadsManager().removeDownload(episode, () -> refreshListItems());
            }

            @Override
            public void onRetryDownload(Video episode) {
                App.graph().downloadsManager().removeDownload(episode, () -> {
                    // The new download starts only in the removal callback, after the old entry is
                    // gone.
                    App.graph().downloadsManager().startEpisodeDownload(episode);
                    refreshListItems();
                });
            }

        });

        setUpRecyclerView(view);
    }

    final void refreshListItems() {
        // Rebuilds the whole list and notifies a full data change instead of per-item updates.
        adapter.clear();
        adapter.addAllItems(App.graph().downloadsManager().getDownloadedEpisodes());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes before registering, since changes made while unregistered were not reported.
        refreshListItems();
        App.graph().downloadsManager().registerStatusListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        App.graph().downloadsManager().unregisterStatusListener(this);
    }

    private void setUpRecyclerView(View rootView) {
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.itemsRecyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // No item animator, so full refreshes redraw without change animations.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(getItemDecoration());
        recyclerView.setAdapter(adapter);
        // Top padding uses the same dp-converted edge margin that is passed to the item
        // decoration.
        recyclerView.setPadding(0, Utils.convertDpToPixels(theme.getEdgeMargin()), 0, 0);
    }

    protected RecyclerView.ItemDecoration getItemDecoration() {
        return new DownloadsItemDecoration(Utils.convertDpToPixels(theme.getEdgeMargin()));
    }

    @Override
    public void onDownloadsUpdated() {
        if (adapter != null) {
            refreshListItems();
        }
    }
}
