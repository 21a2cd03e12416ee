/*
 * Holds one row of stored_content describing a download: its DownloadManager id, local location,
 * source URL, byte counts, raw status and a Gson copy of the Video. Progress, completion and age
 * are derived from these fields rather than stored. The completed column is stored separately from
 * the computed isCompleted check.
 */
package com.prinorix.storage;

import static android.app.DownloadManager.STATUS_SUCCESSFUL;

import com.prinorix.entity.Video;
import com.prinorix.network.parser.GsonFactory;
import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * This class holds all of the information related to content that either is being downloaded, or has been downloaded.
 */
@DatabaseTable(tableName = "stored_content")
public class StoredContent {

  // Once an Episode is downloaded, it is valid until a future time
  private static long VALIDITY_INTERVAL = 7 * 24 * 60 * 60 * 1000; // one week in milliseconds

  private static final Gson GSON = GsonFactory.createGson();

  @DatabaseField(columnName = "download_id")
  private long downloadId;

  @DatabaseField(columnName = "content_id")
  private String contentId;

  @DatabaseField(columnName = "timestamp")
  private long timestampAdded;

  @DatabaseField(columnName = "bytes_downloaded")
  private int bytesDownloaded;

  @DatabaseField(columnName = "bytes_total")
  private int bytesTotal;

  /**
   * Raw Android DownloadManager status code; getStatus maps it through
   * DownloadStatus.fromAndroidStatus and isCompleted compares it with STATUS_SUCCESSFUL.
   */
  @DatabaseField(columnName = "status")
  private int status;

  @DatabaseField(columnName = "reason")
  private int reason;

  @DatabaseField
  private String locationUri;

  @DatabaseField
  private String downloadUri;

  @DatabaseField
  private String serializedMetadata;

  @DatabaseField(generatedId = true)
  private int id;

  @DatabaseField(columnName = "completed")
  private boolean completed;

  StoredContent() {
    //Needed for ORMLite
  }

  /**
   * Stamps timestampAdded with the current time, which isOutdated measures from, and serializes
   * the whole Video so getEpisode can rebuild it.
   */
  public StoredContent(Video episode, long downloadId, String locationUri) {
    this.contentId = episode.primaryId;
    this.downloadId = downloadId;
    this.locationUri = locationUri;
    this.downloadUri = episode.downloadURL;
    this.timestampAdded = System.currentTimeMillis();
    this.serializedMetadata = GSON.toJson(episode);
  }

  public long getDownloadId() {
    return downloadId;
  }

  public String getContentId() {
    return contentId;
  }

  public long getBytesDownloaded() {
    return bytesDownloaded;
  }

  public long getBytesTotal() {
    return bytesTotal;
  }

  public long getTimestampAdded() {
    return timestampAdded;
  }

  public DownloadStatus getStatus() {
    return DownloadStatus.fromAndroidStatus(status);
  }

  public int getReason() {
    return reason;
  }

  public String getLocationUri() {
    return locationUri;
  }

  public String getDownloadUri() { return downloadUri; }

  /**
   * Rebuilds the Video from JSON and overwrites its videoURL with locationUri, so callers get the
   * local copy rather than the URL it was saved with.
   */
  public Video getEpisode() {
    Video episode = GSON.fromJson(serializedMetadata, Video.class);
    episode.videoURL = this.locationUri;
    return episode;
  }

  /**
   * Multiplying by 100L makes the product a long before dividing, so large byte counts cannot
   * overflow int. For example, 512 of 2048 bytes gives 51200 / 2048 = 25. A total of zero or less
   * returns 0.
   */
  public int getPercentCompleted() {
    return (int) ((bytesTotal > 0) ? ((bytesDownloaded * 100L) / bytesTotal) : 0L);
  }

  /**
   * Needs equal byte counts and a successful status at the same time. It does not read the
   * completed column, which only isMarkedAsCompleted returns.
   */
  public boolean isCompleted() {
    return bytesTotal == bytesDownloaded && status == STATUS_SUCCESSFUL;
  }

  public boolean isMarkedAsCompleted() {
    return completed;
  }

  /**
   * True once more than one week (604,800,000 ms) has passed since timestampAdded.
   */
  public boolean isOutdated() {
    return timestampAdded + VALIDITY_INTERVAL < System.currentTimeMillis();
  }
}
