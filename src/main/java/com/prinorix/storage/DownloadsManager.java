package com.prinorix.storage;

import com.prinorix.entity.Video;

import java.util.List;

/**
 * Downloads of episodes for offline viewing.
 */
public interface DownloadsManager {

    void startEpisodeDownload(Video episode);

    /**
     * @param contentId the episode's primary id
     */
    boolean isEpisodeDownloadedOrLoading(String contentId);

    /**
     * Current downloads, finished or not, with fresh progress. Outdated ones are removed first.
     */
    List<StoredContent> getDownloadedEpisodes();

    /**
     * Cancels or deletes the episode's download; the listener is told once it is gone.
     */
    void removeDownload(Video episode, DownloadsListener listener);

    void removeAllDownloads();

    void registerStatusListener(DownloadsListener listener);

    void unregisterStatusListener(DownloadsListener listener);
}
