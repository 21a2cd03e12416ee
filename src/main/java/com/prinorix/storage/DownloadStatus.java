package com.prinorix.storage;

import android.app.DownloadManager;

import java8.util.stream.RefStreams;

/**
 * Status of the download task
 */
public enum DownloadStatus {
    // status for undefined cases
    UNKNOWN(-1),
    FAILED(DownloadManager.STATUS_FAILED),
    PAUSED(DownloadManager.STATUS_PAUSED),
    PENDING(DownloadManager.STATUS_PENDING),
    RUNNING(DownloadManager.STATUS_RUNNING),
    SUCCESSFUL(DownloadManager.STATUS_SUCCESSFUL);

    private final int androidStatus;

    DownloadStatus(int status) {

        this.androidStatus = status;
    }

    /**
     * Retrieves status by Android DownloadManager status field
     * @param androidStatus download status
     * @return internal status
     */
    public static DownloadStatus fromAndroidStatus(int androidStatus) {

        // A value with no matching constant, including -1, returns UNKNOWN.
        return RefStreams.of(values())
                .filter(downloadStatus -> downloadStatus.androidStatus == androidStatus)
                .findFirst()
                .orElse(UNKNOWN);
    }
}
