/*
 * Declares the local storage contract in three groups: recently watched items, favorites and
 * playlists. Favorites and playlists are loaded using a network request factory and request
 * parameters, and results go to a ContentReceiver instead of being returned. Recents can be read
 * back directly or combined with a supplied list.
 */
package com.prinorix.storage;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.RecentlyViewedItem;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.ContentReceiver;
import com.prinorix.network.RequestExecutor;

import java.util.List;

/**
 * Base storage interface to work with locally stored content
 * As of now it provides access to favorite (stored) content and recents
 */
public interface LocalContentManager {

    void cleanupLocalContent();

    // recents
    void addShowToRecentlyWatched(String id);

    void addToRecentlyWatched(RecentlyViewedItem item);

    public void clearLocalRecentlyWatched();

    List<CODESObject> getLocalRecentlyWatched();

    /**
     * Takes a list of objects and returns a list, leaving it to implementations how local recents
     * are combined into it.
     */
    List<CODESObject> mergeWithLocalRecents(List<CODESObject> codesObjects);

    // favorites
    void loadFavorites(NetworkRequest netRequestFactory, RequestExecutor.DataRequestParameters params, ContentReceiver<CODESObject> receiver);

    public void addFavorite(CODESContentObject videoObject);

    /**
     * Favorites are added as whole objects but removed and looked up by title, so implementations
     * must be able to match a stored favorite by its title.
     */
    public void deleteFavorite(String title);

    public boolean isFavorite(String title);

    public void clearFavorites();

    // playlists
    void loadPlaylists(NetworkRequest netRequestFactory, RequestExecutor.DataRequestParameters params, ContentReceiver<CODESObject> receiver);

    public void addPlaylist(CODESPlaylist playlist);

    /**
     * Playlists likewise go in as objects and are removed by name.
     */
    public void deletePlaylist(String playlistName);
}
