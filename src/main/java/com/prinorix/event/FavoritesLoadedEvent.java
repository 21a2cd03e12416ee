/*
 * Event carrying loaded favorite ids, copied into its own HashSet so duplicates collapse and later
 * changes to the source list don't show.
 */
package com.prinorix.event;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FavoritesLoadedEvent {
    private final Set<String> favoriteIds = new HashSet<>();

    public FavoritesLoadedEvent(List<String> favoriteIds) {
        this.favoriteIds.addAll(favoriteIds);
    }

    public Set<String> getFavoriteIds() {
        return favoriteIds;
    }
}
