package com.prinorix.event.tv;

/**
 * Posted when the toolbar must redraw, e.g. when radio playback starts.
 */
public class UpdateToolBarEvent {
}
