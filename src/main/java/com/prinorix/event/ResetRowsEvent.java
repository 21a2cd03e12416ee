package com.prinorix.event;

/**
 * Posted when the user changed (login, logout), so the main screen resets all its sections.
 */
public class ResetRowsEvent {
}
