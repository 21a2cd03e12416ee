/*
 * Keeps resume positions in memory in a static map keyed by episode primary id. A position close
 * to the episode's end is stored as 0 so playback restarts. Reads return 0 unless the user is
 * logged in or the configuration allows anonymous resume.
 */
package com.prinorix.video;

import com.prinorix.app.App;
import com.prinorix.entity.Video;

import java.util.HashMap;
import java.util.Map;

import java8.util.Optional;

public final class PlaybackProgressTracker {
  private static final long MIN_REMAINING_PROGRESS_MS = 30_000;// 30 sec

  private static final Map<String, Long> PLAYBACK_PROGRESS = new HashMap<>();

  private PlaybackProgressTracker() {}

  public static void storePlaybackProgress(Video episode, long progress) {
    if (episode == null) return;
    // Duration is in seconds and progress in milliseconds. For example, a 600-second episode
    // stopped at 580000 ms has 20000 ms left. That is within the 30-second limit, so 0 is stored.
    final long remainingTime = ((long)episode.getDuration() * 1000L) - progress;
    final long newProgress = remainingTime <= MIN_REMAINING_PROGRESS_MS ? 0 : progress;
    PLAYBACK_PROGRESS.put(episode.primaryId, newProgress);
  }

  public static long getPlaybackProgress(Video episode) {
    if (episode == null || !(App.getInstance().isLoggedIn() ||
                             App.graph().configurationManager()
                                             .getConfig()
                                             .getConstants()
                                             .getAnonymousResumeEnabled())) return 0;
    else
      return Optional.ofNullable(PLAYBACK_PROGRESS.get(episode.primaryId))
                     .orElse(episode.getLastAccessedMs());
  }
}
