/*
 * Turns VideoCreationService's result codes into listener calls on the handler's thread. Reports
 * that arrive while no listener is set are queued, except progress, and setListener replays them
 * in order to the new listener. clear drops both the listener and the queue.
 */
package com.prinorix.videorecording;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes VideoCreationService's reports on the handler's thread and passes them to the listener.
 * Starts, errors and finishes that arrive while no listener is set wait for the next one.
 */
public class VideoCreationReceiver extends ResultReceiver {

    /**
     * The service sends these codes through ResultReceiver.send. Only PROGRESS and FINISHED carry
     * a Bundle; the others come with null.
     */
    static final int RESULT_STARTED = 1;
    static final int RESULT_PROGRESS = 2;
    static final int RESULT_ERROR = 3;
    static final int RESULT_FINISHED = 4;
    static final String KEY_PROGRESS = "progress";
    static final String KEY_VIDEO_PATH = "video_path";
    static final String KEY_THUMB_PATH = "thumb_path";

    public interface OnVideoCreationListener {
        void onVideoCreationStarted();

        void onVideoCreationProgress(int progress);

        void onVideoCreationError();

        void onVideoCreationFinished(String videoPath, String thumbPath);
    }

    /**
     * Non-progress results in arrival order, kept while listener is null.
     */
    private final List<Pair<Integer, Bundle>> pendingResults = new ArrayList<>();
    private OnVideoCreationListener listener;

    public VideoCreationReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(OnVideoCreationListener listener) {
        this.listener = listener;
        if (listener != null) {
            // Replaying from a copy keeps the loop safe if a callback sets a listener or clears.
            // If a callback sets null, the remaining results go back into pendingResults instead
            // of being lost.
            List<Pair<Integer, Bundle>> results = new ArrayList<>(pendingResults);
            pendingResults.clear();
            for (Pair<Integer, Bundle> result : results) {
                onReceiveResult(result.first, result.second);
            }
        }
    }

    /**
     * Drops the listener and any report waiting for one.
     */
    public void clear() {
        listener = null;
        pendingResults.clear();
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener == null) {
            // Progress is not kept: a later progress or the finish result supersedes it, so a
            // listener set later only misses intermediate values.
            if (resultCode != RESULT_PROGRESS) {
                pendingResults.add(new Pair<>(resultCode, resultData));
            }
            return;
        }
        switch (resultCode) {
            case RESULT_STARTED:
                listener.onVideoCreationStarted();
                break;
            case RESULT_PROGRESS:
                // The service's percentage, 0 to 100 after each part.
                listener.onVideoCreationProgress(resultData.getInt(KEY_PROGRESS));
                break;
            case RESULT_ERROR:
                listener.onVideoCreationError();
                break;
            case RESULT_FINISHED:
                // The thumbnail path is null when the service could not save a frame.
                listener.onVideoCreationFinished(resultData.getString(KEY_VIDEO_PATH), resultData.getString(KEY_THUMB_PATH));
                break;
        }
    }
}
