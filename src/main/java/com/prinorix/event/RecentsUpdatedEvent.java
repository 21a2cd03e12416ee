package com.prinorix.event;

/**
 * Posted when the local recents list changed.
 */
public class RecentsUpdatedEvent {
}
