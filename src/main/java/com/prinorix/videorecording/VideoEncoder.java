/*
 * Wraps a surface-input H.264 MediaCodec for one recording. The constructor configures and starts
 * the codec, and start launches a thread that drains encoded buffers. On the output format change,
 * drain adds the track to the shared muxer and tells Recorder, then blocks each buffer until
 * onMuxerReady has been called. stop signals end of input, and drain ends on the end-of-stream
 * flag, a one-second timeout or interrupt, then reports to Recorder and releases the codec and
 * surface.
 */
package com.prinorix.videorecording;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import timber.log.Timber;

/**
 * H.264 encoder fed through its input surface, onto which FilterProcessor draws the filtered
 * frames. Like AudioEncoder, a background thread drains the output into the shared muxer once the
 * muxer has started.
 */
public class VideoEncoder {

    private static final String MIME_TYPE = "video/avc";
    /**
     * 4 × 1024 × 1024 = 4,194,304 bits per second.
     */
    private static final int BIT_RATE = 4 * 1024 * 1024;
    private static final int FRAME_RATE = 30;
    /**
     * One key frame every second, that is every 30 frames.
     */
    private static final int I_FRAME_INTERVAL_S = 1;
    /**
     * A 10 ms poll lets the loop notice the stop timeout while no output is ready.
     */
    private static final long TIMEOUT_US = 10000;
    /**
     * Draining also ends this long after stop for encoders that never signal the end of stream.
     */
    private static final long END_OF_STREAM_WAIT_MS = 1000;

    private final MediaCodec mediaCodec;
    private final Surface inputSurface;
    private final MediaMuxer muxer;
    private final Recorder.OnEncoderStateListener listener;
    /**
     * Written under the muxer lock by Recorder and read there by drain.
     */
    private volatile boolean muxerStarted;
    /**
     * Stays 0 until stop is called, which is how drain tells whether the timeout applies.
     */
    private volatile long stopTimeMs;
    private Thread thread;

    VideoEncoder(MediaMuxer muxer, int width, int height, Recorder.OnEncoderStateListener listener) throws IOException {
        this.muxer = muxer;
        this.listener = listener;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_S);
        mediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires the input surface to be created after configure and before start.
        inputSurface = mediaCodec.createInputSurface();
        mediaCodec.start();
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    void start() {
        thread = new Thread(this::drain, "VideoEncoder thread");
        thread.start();
    }

    /**
     * Called with the muxer's lock held, before the waiting threads are notified.
     */
    void onMuxerReady() {
        muxerStarted = true;
    }

    void stop() {
        stopTimeMs = SystemClock.elapsedRealtime();
        // With surface input, the end of stream is signalled on the codec instead of being queued
        // as a buffer.
        mediaCodec.signalEndOfInputStream();
    }

    void interrupt() {
        // Only muxer.wait reacts to this: it throws InterruptedException, at once or at its next
        // call, which ends drain.
        thread.interrupt();
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int trackIndex = -1;
        try {
            while (true) {
                int index = mediaCodec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    synchronized (muxer) {
                        // addTrack must come before muxer.start, which Recorder calls only after
                        // both encoders have added their tracks.
                        trackIndex = muxer.addTrack(mediaCodec.getOutputFormat());
                    }
                    // This is called outside the block because the listener takes the muxer lock
                    // itself, and it may start the muxer and notify waiters.
                    listener.onEncodingStarted();
                } else if (index >= 0) {
                    synchronized (muxer) {
                        // The loop guards against spurious wakeups, and the output buffer stays
                        // held until the muxer has started.
                        while (!muxerStarted) {
                            muxer.wait();
                        }
                    }
                    // Codec config data is already in the track format.
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        ByteBuffer data = mediaCodec.getOutputBuffer(index);
                        data.position(info.offset);
                        data.limit(info.offset + info.size);
                        muxer.writeSampleData(trackIndex, data, info);
                    }
                    mediaCodec.releaseOutputBuffer(index, false);
                    // The end-of-stream buffer is written and released before the loop ends.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (stopTimeMs > 0 && SystemClock.elapsedRealtime() - stopTimeMs > END_OF_STREAM_WAIT_MS) {
                    break;
                }
            }
        } catch (InterruptedException e) {
            Timber.i("Video encoding thread was interrupted");
        }
        // This is reported even after a timeout or interrupt, so Recorder's count always reaches
        // both encoders. If this thread is the second to finish, finishRecording runs on it before
        // the codec is released.
        listener.onEncodingFinished();
        mediaCodec.stop();
        mediaCodec.release();
        if (inputSurface != null) {
            inputSurface.release();
        }
    }
}
