package com.prinorix.event;

public class FavoritesUpdatedEvent {
    // This event doesn't hold any data. It signals that favorites were updated.
}
