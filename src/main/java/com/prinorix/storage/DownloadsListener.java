package com.prinorix.storage;

/**
 * Told when downloads changed: progress, status, or a removal that completed.
 */
@java8.lang.FunctionalInterface
public interface DownloadsListener {

    void onDownloadsUpdated();
}
