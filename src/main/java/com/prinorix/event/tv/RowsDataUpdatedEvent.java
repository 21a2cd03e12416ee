package com.prinorix.event.tv;

/**
 * Posted when a TV list got new data, so the rows layout updates its selected position.
 */
public class RowsDataUpdatedEvent {
}
