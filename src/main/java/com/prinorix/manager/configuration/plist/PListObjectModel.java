package com.prinorix.manager.configuration.plist;

/**
 * Marks a class loaded from a plist dictionary as a nested model.
 */
public interface PListObjectModel {
}
