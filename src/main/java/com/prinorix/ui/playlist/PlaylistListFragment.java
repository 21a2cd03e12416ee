/*
 * Lists playlists so that the content object given to newInstance can be added to one of them.
 * newInstance stores the object in the arguments, and onCreate keeps only its id in parentId.
 * sendRequest loads the playlists into the adapter through onPlaylistsLoaded. Tapping a row calls
 * addToPlayList with that playlist, and onEpisodeAddedToPlaylist leaves the screen once the server
 * reports success.
 */
package com.prinorix.ui.playlist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.DataContainer;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.assets.lists.BaseListFragment;

import java.util.List;

import timber.log.Timber;

public class PlaylistListFragment extends BaseListFragment {

    /**
     * Argument key that newInstance writes and onCreate reads back.
     */
    private static final String PARAM_OBJECT = "param_object";

    /**
     * Id of the content to add. It stays null when no arguments or no object were given, and is
     * then sent as null by addToPlayList.
     */
    private String parentId;

    public static PlaylistListFragment newInstance(CODESContentObject object) {
        PlaylistListFragment fragment = new PlaylistListFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_OBJECT, object);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            CODESContentObject obj = (CODESContentObject) getArguments().getSerializable(PARAM_OBJECT);
            if (obj != null) {
                parentId = obj.getId();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    protected void setUpAdapter() {
        // Rows are filled by onPlaylistsLoaded with CODESPlaylist objects, which addToPlayList
        // casts back to CODESPlaylist.
        adapter = new PlaylistItemsAdapter((view, object) -> {
            Timber.d("OnClick");

            addToPlayList((CODESContentObject) object);
        });
    }

    @Override
    protected void openInfo(CODESObject object) {

    }

    @Override
    protected void sendRequest(int startPosition) {
        // Requests from position 0, and onPlaylistsLoaded then replaces the whole list with the
        // result.
        App.graph().apiClient().getPlaylists(0, this::onPlaylistsLoaded);
    }

    /**
     * getData throws DataRequestException for a failed response; that case is logged, the progress
     * is hidden, the error message is shown and the current list is left as it was.
     */
    final void onPlaylistsLoaded(ContentResponseContainer<CODESPlaylist> responseContainer) {
        try {
            DataContainer<CODESPlaylist> data = responseContainer.getData();
            List<CODESPlaylist> playlists = data.getObjects();

            // Clearing first makes a repeated load replace the rows instead of appending
            // duplicates.
            adapter.clear();
            adapter.addAllItems(playlists);
            adapter.notifyDataSetChanged();
            hideProgress();
        } catch (DataRequestException e) {
            Timber.e(e);
            hideProgress();

            // The response can arrive after the fragment is detached, and then getActivity has no
            // context for the toast.
            if (isAdded()) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns to the previous screen only when the server answers true. A false answer keeps this
     * screen open without any message.
     */
    final void onEpisodeAddedToPlaylist(ResponseContainer<Boolean> container) {
        try {
            boolean result = container.getData();
            FragmentActivity activity = getActivity();
            if (result && activity != null && activity.getSupportFragmentManager() != null) {
                activity.getSupportFragmentManager().popBackStack();
            }
        } catch (DataRequestException e) {
            // A failed add is logged and, if the fragment is still attached, shown as a toast. The
            // screen stays open.
            Timber.e(e);

            if (isAdded()) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Adds current {@link CODESContentObject} to a {@link CODESObject} playlist.
     */
    private void addToPlayList(CODESContentObject object) {
        CODESPlaylist playlist = (CODESPlaylist) object;
        // Sends the chosen playlist's id, the fixed "playlist" argument and parentId, and the
        // reply goes to onEpisodeAddedToPlaylist.
        App.graph().apiClient().addContentToPlaylist(playlist.getId(), "playlist", parentId,
                                                     this::onEpisodeAddedToPlaylist);
    }
}
