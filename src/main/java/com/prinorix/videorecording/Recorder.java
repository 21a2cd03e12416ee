package com.prinorix.videorecording;

import android.graphics.Rect;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;

import timber.log.Timber;

/**
 * Records one part: the video encoder (fed by FilterProcessor) and the audio encoder (fed by
 * MicrophoneProvider) write into one MP4 muxer, started once both tracks are known. The state and
 * duration listeners are called on the main thread.
 */
public class Recorder {

    public interface OnRecordingStateListener {
        void onRecordingStarted();

        /**
         * duration is in milliseconds, 0 when nothing was recorded.
         */
        void onRecordingComplete(String path, long duration);
    }

    public interface OnDurationLimitListener {
        void onDurationLimitReached();
    }

    /**
     * Called by each encoder on its own thread.
     */
    public interface OnEncoderStateListener {
        void onEncodingStarted();

        void onEncodingFinished();
    }

    private static final int ENCODER_COUNT = 2;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnDurationLimitListener onDurationLimitListener;
    private OnRecordingStateListener onRecordingStateListener;
    private MediaMuxer muxer;
    private AudioEncoder audioEncoder;
    private VideoEncoder videoEncoder;
    private String path;
    private int maxDurationMs;
    private int startedEncoders;
    private int finishedEncoders;
    private boolean muxerStarted;
    private long startTimeMs;
    private volatile long stopTimeMs;

    private final Runnable durationLimitAction = () -> {
        if (onDurationLimitListener != null) {
            onDurationLimitListener.onDurationLimitReached();
        }
    };
    private final OnEncoderStateListener encoderStateListener = new OnEncoderStateListener() {
        @Override
        public void onEncodingStarted() {
            synchronized (muxer) {
                if (++startedEncoders == ENCODER_COUNT) {
                    muxer.start();
                    muxerStarted = true;
                    startTimeMs = SystemClock.elapsedRealtime();
                    audioEncoder.onMuxerReady();
                    videoEncoder.onMuxerReady();
                    muxer.notifyAll();
                    handler.postDelayed(durationLimitAction, maxDurationMs);
                }
            }
        }

        @Override
        public void onEncodingFinished() {
            synchronized (muxer) {
                if (++finishedEncoders < ENCODER_COUNT) {
                    return;
                }
            }
            finishRecording();
        }
    };

    public void setOnDurationLimitListener(OnDurationLimitListener listener) {
        onDurationLimitListener = listener;
    }

    public AudioEncoder getAudioEncoder() {
        return audioEncoder;
    }

    public VideoEncoder getVideoEncoder() {
        return videoEncoder;
    }

    /**
     * Records frames of the given size into path. The duration listener hears once maxDurationMs
     * have been recorded; the state listener hears when the encoders are ready for input.
     */
    public void startRecording(String path, Rect frame, int maxDurationMs, OnRecordingStateListener listener) {
        this.path = path;
        this.maxDurationMs = maxDurationMs;
        onRecordingStateListener = listener;
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoEncoder = new VideoEncoder(muxer, frame.width(), frame.height(), encoderStateListener);
        } catch (IOException e) {
            Timber.e(e, "Can't record to %s", path);
            if (muxer != null) {
                muxer.release();
            }
            handler.post(() -> listener.onRecordingComplete(path, 0));
            return;
        }
        audioEncoder = new AudioEncoder(muxer, encoderStateListener);
        audioEncoder.prepareEncoder();
        audioEncoder.start();
        videoEncoder.start();
        handler.post(listener::onRecordingStarted);
    }

    /**
     * Ends both streams; onRecordingComplete follows once the encoders have drained.
     */
    public void stopRecording() {
        if (videoEncoder == null) {
            return;
        }
        handler.removeCallbacks(durationLimitAction);
        stopTimeMs = SystemClock.elapsedRealtime();
        audioEncoder.sendEndOfStream();
        videoEncoder.stop();
        synchronized (muxer) {
            // Encoders still waiting for the other track would wait for ever.
            if (!muxerStarted) {
                Thread audioThread = audioEncoder.mAudioEncodeTread;
                if (audioThread != null) {
                    audioThread.interrupt();
                }
                videoEncoder.interrupt();
            }
        }
    }

    private void finishRecording() {
        long duration = muxerStarted ? stopTimeMs - startTimeMs : 0;
        try {
            if (muxerStarted) {
                muxer.stop();
            }
        } catch (IllegalStateException e) {
            Timber.e(e, "Can't finish %s", path);
            duration = 0;
        }
        muxer.release();
        Timber.d("Recorded %s, %d ms", path, duration);
        final long recordedDuration = duration;
        handler.post(() -> onRecordingStateListener.onRecordingComplete(path, recordedDuration));
    }
}
