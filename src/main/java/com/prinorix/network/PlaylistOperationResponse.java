/*
 * Playlist operation result that says the playlist should be deleted when the server message
 * contains "last item", ignoring case.
 */
package com.prinorix.network;

import com.prinorix.entity.CODESPlaylist;

public class PlaylistOperationResponse extends DataContainer<CODESPlaylist>
{
    private static final String LAST_ITEM_MARKER = "last item";

    public boolean shouldDeletePlaylist()
    {
        final String message = getMessage();
        return message != null && message.toLowerCase().contains(LAST_ITEM_MARKER);
    }
}
