package com.prinorix.event;

/**
 * Posted after a playlist was created or lost an element.
 */
public class PlaylistUpdatedEvent {

    public enum PlaylistEventType {
        PLAYLIST_CREATED,
        PLAYLIST_ELEMENT_DELETED
    }

    private final PlaylistEventType type;

    public PlaylistUpdatedEvent(PlaylistEventType type) {
        this.type = type;
    }

    /**
     * Both kinds change what a playlists row shows: a new playlist, or a playlist's items (the
     * last one removed deletes the playlist).
     */
    public boolean uiRefreshRequired() {
        return type == PlaylistEventType.PLAYLIST_CREATED || type == PlaylistEventType.PLAYLIST_ELEMENT_DELETED;
    }
}
