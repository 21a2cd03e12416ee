package com.prinorix.event;

/**
 * Posted when the rows' data must be reloaded in full.
 */
public class RowsUpdatedEvent {
}
