package com.prinorix.ui.utils.update;

/**
 * Answer of UpdateManager.checkUpdate: true when a newer version is available.
 */
public interface UpdateManagerListener {
    void receiveUpdate(boolean isNewUpdate);
}
