package com.prinorix.storage;

/**
 * Local lists that stored objects belong to.
 */
public enum PersistentList {
    FAVORITES,
    PLAYLISTS,
    RECENTS
}
