/*
 * Keeps favorites, recents and playlists in persistent lists in ObjectStorage, and mirrors
 * favorite ids in an in-memory set for quick lookups. Favorite changes are written locally first
 * and then sent to the API client, and FavoritesUpdatedEvent is posted when the server callback
 * arrives. Recents changes post RecentsUpdatedEvent right away. loadFavorites and loadPlaylists go
 * to the network the first time, store the result through replaceList, and set a flag so that
 * later calls are served from storage until cleanupLocalContent clears the flags.
 */
package com.prinorix.storage;

import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.RecentlyViewedItem;
import com.prinorix.entity.Video;
import com.prinorix.event.FavoritesUpdatedEvent;
import com.prinorix.event.RecentsUpdatedEvent;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.ContentReceiver;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.DataContainer;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.exception.DataRequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Manager of local content synced with favorites and/or recent content
 */
public final class LocalContentManagerImpl implements LocalContentManager {

    /**
     * Filled from the server response in onFavoritesLoaded and kept in step by addFavorite and
     * deleteFavorite. isFavorite reads only this set, so before the first successful favorites
     * load it knows only ids added during this session.
     */
    private final Set<String> favoriteIds = new HashSet<>();
    private final ObjectStorage objectStorage;
    /**
     * Each flag is set only after its list has been stored successfully; while it is true, loads
     * are answered from storage and make no network request.
     */
    private boolean favoritesLoaded, playlistsLoaded;

    public LocalContentManagerImpl(ObjectStorage objectStorage) {
        this.objectStorage = objectStorage;
    }

    //region Favorites

    @Override
    public void addFavorite(CODESContentObject content) {
        // prevents adding duplicated items
        if (!favoriteIds.contains(content.primaryId)) {
            // The id goes into the set before the server call, so a repeated addFavorite for the
            // same id is skipped even if the first callback has not arrived yet.
            favoriteIds.add(content.primaryId);
            // Stored under primaryId, the same key that deleteFavorite passes to deleteObject.
            objectStorage.addToList(PersistentList.FAVORITES, content, content.primaryId);
            Timber.d("added favorite: " + content.primaryId);

            // Listeners are notified once the server has answered, whatever the answer, so a row
            // that reloads favorites from the server already finds this one there.
            App.graph().apiClient().addContentToFavorites(content.primaryId,
                    response -> EventBus.getDefault().post(new FavoritesUpdatedEvent())
            );

        } else {
            Timber.d("content %1$s is already in favorites", content.primaryId);
        }
    }

    @Override
    public void deleteFavorite(String contentId) {
        // The stored object is deleted even when the id is missing from the set, for example
        // before favorites were loaded. The server call and the event happen only when the set
        // held the id.
        objectStorage.deleteObject(PersistentList.FAVORITES, contentId);
        if (favoriteIds.remove(contentId)) {
            Timber.d("removed favorite: " + contentId);
            App.graph().apiClient().removeContentFromFavorites(contentId,
                    response -> EventBus.getDefault().post(new FavoritesUpdatedEvent())
            );
        } else {
            Timber.d("episode %1$s is not in favorites", contentId);
        }
    }

    @Override
    public boolean isFavorite(String contentId) {
        return favoriteIds.contains(contentId);
    }

    @Override
    public void clearFavorites() {
        // Neither the server nor listeners are told. favoritesLoaded is left as it is, so if it
        // was true the next loadFavorites serves the now empty local list.
        favoriteIds.clear();
        objectStorage.clearList(PersistentList.FAVORITES);
    }

    //endregion

    //region Local recents

	/**
	 * Adds a RecentlyViewedItem to the local collection (and posts RecentsUpdatedEvent).
	 * @param recentlyViewedObject The {@link RecentlyViewedItem} object.
	 */
	@Override
    public void addToRecentlyWatched(RecentlyViewedItem recentlyViewedObject) {
        objectStorage.addToList(PersistentList.RECENTS, recentlyViewedObject);
        // Unlike favorites, the event is posted at once, without waiting for any server call.
        EventBus.getDefault().post(new RecentsUpdatedEvent());
    }

	/**
	 * Adds a show to recents by contentId.
	 * First it retrieves the CODESObject of the show via findObjectById(), and then downcasts
	 * it to RecentlyViewedItem and adds it to the local recents collection and posts RecentsUpdatedEvent.
	 * @param contentId The show's content ID.
	 */
	@Override
	public void addShowToRecentlyWatched(String contentId) {
		App.graph().apiClient().findObjectById(contentId,
				(ContentResponseContainer<CODESObject> response) -> {
					onShowFound(response);
				}
		);
	}

	final void onShowFound(ContentResponseContainer<CODESObject> response) {
		try {
			// Only the first item is used, and empty data adds nothing. If the found object is not
			// a RecentlyViewedItem, the cast throws ClassCastException, which is logged below, and
			// nothing is added.
			response.getData().getFirstItem().ifPresent(found -> {
				addToRecentlyWatched((RecentlyViewedItem)found);
			});
		} catch (DataRequestException|ClassCastException e) {
			Timber.e(e);
		}
	}

    @Override
    public List<CODESObject> getLocalRecentlyWatched() {
        return loadStoredList(PersistentList.RECENTS);
    }

    @Override
    public void deletePlaylist(String playlistId) {
        Timber.i("deleting playlist " + playlistId);
        objectStorage.deleteObject(PersistentList.PLAYLISTS, playlistId);
        // The id is also removed from recents, so a deleted playlist disappears from the recents
        // row too.
        objectStorage.deleteObject(PersistentList.RECENTS, playlistId);
        EventBus.getDefault().post(new RecentsUpdatedEvent());
    }

    @Override
    public void clearLocalRecentlyWatched() {
        // No RecentsUpdatedEvent is posted here, unlike deletePlaylist.
        objectStorage.clearList(PersistentList.RECENTS);
    }

    @Override
    public List<CODESObject> mergeWithLocalRecents(List<CODESObject> remoteContent) {
        List<CODESObject> localRecentlyWatched = getLocalRecentlyWatched();
        // Local items come first, in the order storage returns them.
        List<CODESObject> merged = new ArrayList<>(localRecentlyWatched);

        // Only local ids are filtered out. For example, local [A, B] and remote [B, C, C] give [A,
        // B, C, C]: duplicates inside the remote list itself stay.
        Set<String> localIds = new HashSet<>(StreamSupport.stream(localRecentlyWatched)
                .map(CODESObject::getId)
                .collect(Collectors.toList())
        );

        StreamSupport.stream(remoteContent)
                .filter(remoteObject -> !localIds.contains(remoteObject.getId()))
                .forEach(merged::add);

        return merged;
    }

    @Override
    public void addPlaylist(CODESPlaylist playlist) {
        Timber.i("adding playlist " + playlist.getId());
        objectStorage.addToList(PersistentList.PLAYLISTS, playlist);
    }

    //endregion

    //region Generic local content

    @Override
    public void loadPlaylists(NetworkRequest apiCall,
                              RequestExecutor.DataRequestParameters dataParams,
                              ContentReceiver<CODESObject> receiver) {
        // Unlike loadFavorites, this branch does not check for null arguments before the request.
        if (playlistsLoaded) {
            loadLocalContent(PersistentList.PLAYLISTS, receiver);
        } else {
            App.graph().requestExecutor().loadDataAsync(apiCall, dataParams,
                    response -> onPlaylistsLoaded(response, receiver)
            );
        }
    }

    @Override
    public void loadFavorites(NetworkRequest apiCall,
                              RequestExecutor.DataRequestParameters dataParams,
                              ContentReceiver<CODESObject> receiver) {
        if (favoritesLoaded) {
            loadLocalContent(PersistentList.FAVORITES, receiver);
        } else {
            // If any of these is null, no request is made and the receiver is never called.
            if (apiCall != null && dataParams != null && receiver != null && App.graph() != null && App.graph().requestExecutor() != null) {
                App.graph().requestExecutor().loadDataAsync(apiCall, dataParams,
                        response -> onFavoritesLoaded(response, receiver)
                );
            }
        }
    }

    private void loadLocalContent(PersistentList listType, ContentReceiver<CODESObject> receiver) {
        // Wrapped with forData so receivers handle local and network results through the same
        // callback.
        DataContainer<CODESObject> container = new DataContainer<>(loadStoredList(listType));
        Timber.i("serving %1$s from local content", listType);
        receiver.onResponseReceived(ContentResponseContainer.forData(container));
    }

    private void onPlaylistsLoaded(ContentResponseContainer<CODESObject> response,
                                   ContentReceiver<CODESObject> receiver) {
        // A failed store leaves the flag false so the next call retries the network. The receiver
        // gets the response whether or not it was stored.
        playlistsLoaded = storeContent(PersistentList.PLAYLISTS, response);
        // pass the response unchanged to the next receiver
        receiver.onResponseReceived(response);
    }

    private void onFavoritesLoaded(ContentResponseContainer<CODESObject> response,
                                   ContentReceiver<CODESObject> receiver) {
        // keep the success for the next load
        favoritesLoaded = storeContent(PersistentList.FAVORITES, response);

        // keep a copy of favorite ids in memory
        if (favoritesLoaded) {
            try {
                // The set is rebuilt only after a successful store, so a failed load keeps the
                // previous ids. Each object is read as a Video to take its primaryId.
                favoriteIds.clear();
                StreamSupport.stream(response.getData().getObjects())
                        .map(favorite -> ((Video) favorite).primaryId)
                        .forEach(favoriteIds::add);
            } catch (DataRequestException e) {
                Timber.e(e);
            }
        }

        // pass the response unchanged to the next receiver
        receiver.onResponseReceived(response);
    }

    private boolean storeContent(PersistentList listType, ContentResponseContainer<CODESObject> response) {
        try {
            // insertion order is reversed before storing
            List<CODESObject> dataList = new ArrayList<>(response.getData().getObjects());
            // For example, server objects [X, Y, Z] are stored as [Z, Y, X], replacing everything
            // previously held in that list.
            Collections.reverse(dataList);
            objectStorage.replaceList(listType, dataList);
            return true;
        } catch (DataRequestException e) {
            Timber.w("couldn't store playlists");
            return false;
        }
    }

    @Override
    public void cleanupLocalContent() {
        // Only the flags are reset. Stored lists and favoriteIds stay, and the next load of each
        // list goes to the network and replaces them.
        favoritesLoaded = false;
        playlistsLoaded = false;
    }

    private List<CODESObject> loadStoredList(PersistentList listType) {
        // Each stored wrapper is unwrapped to its serialized CODESObject, keeping the order that
        // getStoredListSortedByTimestamp returns with false passed.
        return StreamSupport
                .stream(objectStorage.getStoredListSortedByTimestamp(listType, false))
                .map(StoredCodesObject::getSerializedObject)
                .collect(Collectors.toList());
    }

    //endregion

}
