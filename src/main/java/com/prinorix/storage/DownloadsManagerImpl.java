/*
 * Downloads episode files through the system DownloadManager and keeps a StoredContent row for
 * each download, tied to it by the download id that enqueue returns. Reading the list first
 * deletes outdated rows and their downloads, then copies status and byte counts from a
 * DownloadManager query into each row not yet marked completed. The instance is also the
 * DownloadsMonitor's listener: the monitor runs only while at least one status listener is
 * registered, and each monitor callback is passed on to every registered listener.
 */
package com.prinorix.storage;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.prinorix.entity.Video;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

/**
 * Downloads episode videos into the app's movies folder through the system DownloadManager and
 * keeps one StoredContent row per download. Progress is copied from the DownloadManager into the
 * rows whenever the list is read.
 */
public class DownloadsManagerImpl implements DownloadsManager, DownloadsListener {

    /**
     * Keyed by download_id, so each DownloadManager cursor row updates only its own row; completed
     * is written as "1" or "0".
     */
    private static final String UPDATE_PROGRESS_SQL = "UPDATE stored_content SET bytes_downloaded = ?, bytes_total = ?, "
            + "status = ?, reason = ?, completed = ? WHERE download_id = ?";

    private final Context context;
    private final DownloadManager downloadManager;
    private final RuntimeExceptionDao<StoredContent, Integer> contentDao;
    private final DownloadsMonitor monitor;
    /**
     * A set, so registering the same listener twice counts once; linked so listeners are told in
     * the order they registered.
     */
    private final Set<DownloadsListener> listeners = new LinkedHashSet<>();

    public DownloadsManagerImpl(Context context, DatabaseHelper dbHelper) {
        // Keeps the application context so the manager does not keep the passed context, such as
        // an activity, alive.
        this.context = context.getApplicationContext();
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        contentDao = dbHelper.getStoredContentDao();
        monitor = new DownloadsMonitor(context, this);
    }

    @Override
    public void startEpisodeDownload(Video episode) {
        // Nothing is enqueued and no row is written, so isEpisodeDownloadedOrLoading stays false
        // for this episode.
        if (episode.downloadURL == null) {
            Timber.w("episode %s has no download url", episode.getId());
            return;
        }
        // The file is named by primaryId in the app's external movies folder, so a repeated
        // download of one episode targets the same name.
        File target = new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), episode.primaryId + ".mp4");
        Uri location = Uri.fromFile(target);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(episode.downloadURL))
                .setTitle(episode.getName())
                .setDestinationUri(location);
        long downloadId = downloadManager.enqueue(request);
        // The row is written right after enqueue, so the episode counts as loading before any
        // progress is known.
        contentDao.create(new StoredContent(episode, downloadId, location.toString()));
        Timber.d("download %d started for %s", downloadId, episode.primaryId);
    }

    @Override
    public boolean isEpisodeDownloadedOrLoading(String contentId) {
        // Any row counts, whether finished or running, and several rows for one content id still
        // give just true.
        return !contentDao.queryForEq("content_id", contentId).isEmpty();
    }

    @Override
    public List<StoredContent> getDownloadedEpisodes() {
        // Rows removed in the loop stay in this list but are not queried, because the else branch
        // skips them.
        List<StoredContent> contents = contentDao.queryForAll();
        List<Long> running = new ArrayList<>();
        for (StoredContent content : contents) {
            if (content.isOutdated()) {
                remove(content);
            } else if (!content.isMarkedAsCompleted()) {
                running.add(content.getDownloadId());
            }
        }
        // With every row completed or none left, the DownloadManager is not queried at all.
        if (!running.isEmpty()) {
            updateProgress(running);
        }
        // Read again so the result has the progress updateProgress wrote and leaves out the
        // removed rows.
        return contentDao.queryForAll();
    }

    private void updateProgress(List<Long> downloadIds) {
        // Unboxed because setFilterById takes long values.
        long[] ids = new long[downloadIds.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = downloadIds.get(i);
        }
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(ids));
        try {
            // Ids the DownloadManager no longer knows give no cursor row, so their StoredContent
            // keeps its last values.
            while (cursor.moveToNext()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Only STATUS_SUCCESSFUL sets completed to "1"; a failed or paused download stays
                // "0" and is queried again on the next read.
                contentDao.updateRaw(UPDATE_PROGRESS_SQL,
                        String.valueOf(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))),
                        String.valueOf(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))),
                        String.valueOf(status),
                        String.valueOf(cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))),
                        status == DownloadManager.STATUS_SUCCESSFUL ? "1" : "0",
                        String.valueOf(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID))));
            }
        } finally {
            // Closed in finally so the cursor is released even when an update throws.
            cursor.close();
        }
    }

    @Override
    public void removeDownload(Video episode, DownloadsListener listener) {
        // Removes every row with this primaryId; the listener is called right after, even when no
        // row matched.
        for (StoredContent content : contentDao.queryForEq("content_id", episode.primaryId)) {
            remove(content);
        }
        listener.onDownloadsUpdated();
    }

    @Override
    public void removeAllDownloads() {
        for (StoredContent content : contentDao.queryForAll()) {
            remove(content);
        }
    }

    /**
     * The DownloadManager also deletes the downloaded file.
     */
    private void remove(StoredContent content) {
        // The system download is removed before the row is deleted.
        downloadManager.remove(content.getDownloadId());
        contentDao.delete(content);
    }

    @Override
    public void registerStatusListener(DownloadsListener listener) {
        // add returns false for a duplicate, so only a genuine first listener starts the monitor.
        if (listeners.add(listener) && listeners.size() == 1) {
            monitor.start();
        }
    }

    @Override
    public void unregisterStatusListener(DownloadsListener listener) {
        // Removing an unknown listener changes nothing; the monitor stops only when the last one
        // leaves.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            monitor.stop();
        }
    }

    /**
     * Called by the monitor on the main thread when the system downloads changed.
     */
    @Override
    public void onDownloadsUpdated() {
        // Iterates a copy so a listener may unregister itself during its callback without breaking
        // the loop.
        for (DownloadsListener listener : new ArrayList<>(listeners)) {
            listener.onDownloadsUpdated();
        }
    }
}
