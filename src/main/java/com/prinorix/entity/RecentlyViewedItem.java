package com.prinorix.entity;

/**
 * Content that is kept in the local recents list once the user opens it.
 */
public interface RecentlyViewedItem extends CODESObject {
}
