/*
 * Encodes raw PCM audio to AAC with MediaCodec and writes the encoded samples into a shared
 * MediaMuxer as one track. The expected order is prepareEncoder, start to launch the drain thread,
 * write for each chunk, then sendEndOfStream and waitStop; the drain loop uses mMediaCodec
 * directly, so prepareEncoder has to run before start. The drain thread adds the track when the
 * codec reports its output format, notifies the listener, and waits on the muxer's monitor while
 * mIsMuxerStarted is false before writing samples. When the stream ends it notifies the listener,
 * stops and releases the codec and clears its references.
 */
package com.prinorix.videorecording;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

@SuppressLint("NewApi")
public class AudioEncoder {

    public static final String TAG = "AudioEncoder";

    private static final String MIME_TYPE = "audio/mp4a-latm";
    /**
     * Microseconds, as MediaCodec takes its dequeue timeouts; write waits this long for a free
     * input buffer.
     */
    private static final int TIMEOUT = 1000;

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 2;
    /**
     * 256 * 1024 = 262144 bits per second.
     */
    private static final int BIT_RATE = 256 * 1024;
    private static final int CODEC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
    /**
     * Requested input size of 16384 bytes; write rejects any chunk larger than the buffer the
     * codec actually hands out.
     */
    private static final int MAX_INPUT_SIZE = 16 * 1024;

    /**
     * Muxer track index, -1 until the output format is known; while negative, encoded data is only
     * logged and not written.
     */
    protected int mSoundIndex = -1;
    protected MediaCodec mMediaCodec;
    protected MediaMuxer mMuxer;
    /**
     * Gate for the drain thread: encoded output is held back until this becomes true.
     */
    protected boolean mIsMuxerStarted = false;

    /**
     * Non-null while the drain thread runs; start refuses to create a second one and the thread
     * clears it on exit.
     */
    protected Thread mAudioEncodeTread = null;

    private Recorder.OnEncoderStateListener mEncoderStateListener;

    public AudioEncoder(MediaMuxer mediaMuxer, Recorder.OnEncoderStateListener listener) {
        mMuxer = mediaMuxer;
        mEncoderStateListener = listener;
    }

    protected void prepareEncoder() {

        // AAC-LC at 44100 Hz, stereo, 262144 bit/s; the codec is started at once so write can be
        // used as soon as this returns.
        MediaFormat audioFormat = new MediaFormat();
        audioFormat.setString(MediaFormat.KEY_MIME, MIME_TYPE);
        audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, CODEC_PROFILE);
        audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, SAMPLE_RATE);
        audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, CHANNEL_COUNT);
        audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        audioFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);

        try {
            mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            mMediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();
            // audio already prepared!
        } catch (IOException e) {
            // If the encoder cannot be created mMediaCodec stays null, so write and
            // sendEndOfStream only log a warning.
            e.printStackTrace();
        }
    }

    public void onMuxerReady() {
        mIsMuxerStarted = true;
    }

    public void write(ByteBuffer buffer, long presentationTimeNs) {
        if (mMediaCodec == null) {
            Log.w(TAG, "Encoder is not ready yet. You should wait onEncoderPrepared");
            return;
        }

        // Waits up to TIMEOUT; if no input buffer frees up in time the chunk is dropped with a
        // warning, not retried.
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(TIMEOUT);
        if (inputBufferIndex >= 0) {
            // fill inputBuffers[inputBufferIndex] with valid data
            ByteBuffer encodeInputBuffer = mMediaCodec.getInputBuffers()[inputBufferIndex];

            // A chunk larger than the input buffer throws rather than being split across buffers.
            if (encodeInputBuffer.capacity() < buffer.remaining()) {
                throw new IllegalArgumentException("Too big chunk: capacity " + encodeInputBuffer.capacity()
                        + " size " + buffer.remaining());
            }

            // mark and reset restore the caller's position after put consumes the data, so
            // remaining() again gives the copied length; a chunk at position 0 with limit 4096 is
            // queued with size 4096.
            buffer.mark();
            encodeInputBuffer.clear();
            encodeInputBuffer.put(buffer);
            buffer.reset();
            Log.d("Encoder", "write to encoder " + buffer.position() + " " + buffer.remaining());

            // the data was copied to the start of the input buffer
            mMediaCodec.queueInputBuffer(inputBufferIndex,
                    0,
                    buffer.remaining(),
                    presentationTimeNs,
                    0);
        } else {
            Log.w(TAG, "Unknown error");
        }
    }

    public void sendEndOfStream() {
        if (mMediaCodec == null) {
            Log.w(TAG, "Encoder is not ready yet. You should wait onEncoderPrepared");
            return;
        }

        // Blocks with no timeout until an input buffer is free, so the end-of-stream flag is never
        // dropped the way a chunk can be in write.
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } else {
            Log.w(TAG, "Unknown error");
        }
    }

    /**
     * The drain thread exits only after it sees end of stream or is interrupted, so this join
     * waits until sendEndOfStream has been processed.
     */
    public void waitStop() {
        if (mAudioEncodeTread != null) {
            try {
                mAudioEncodeTread.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public void start() {
        Log.d(TAG, "Start encoder");

        if (mAudioEncodeTread != null) {
            Log.w(TAG, "Encoder already started");
        } else {
            mAudioEncodeTread = new Thread(mEncodingRunnable, "AudioEncoder thread");
            mAudioEncodeTread.start();
        }
    }

    protected void onOutputFormatChanged() {
        Log.d(TAG, "New format " + mMediaCodec.getOutputFormat());
        if (mMuxer != null) {
            MediaFormat newFormat = mMediaCodec.getOutputFormat();
            // The listener is notified only when a muxer exists and right after the track index is
            // known.
            mSoundIndex = mMuxer.addTrack(newFormat);
            mEncoderStateListener.onEncodingStarted();
        }
    }

    private Runnable mEncodingRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (!Thread.interrupted()) {
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // Blocks without timeout until output or a status code arrives; a fresh
                    // BufferInfo each pass keeps an earlier pass's flags from ending the loop.
                    int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, -1);

                    if (outputBufferIndex >= 0) {
                        // Holds the output buffer while mIsMuxerStarted is false by waiting on the
                        // muxer's monitor; an interrupt during this wait ends the thread through
                        // the catch below.
                        if (mMuxer != null && !mIsMuxerStarted) {
                            synchronized (mMuxer) {
                                while (!mIsMuxerStarted) mMuxer.wait();
                            }
                        }

                        ByteBuffer encodedData = mMediaCodec.getOutputBuffers()[outputBufferIndex];
                        // Narrows the buffer to the valid bytes, offset to offset + size, before
                        // it goes to the muxer.
                        encodedData.position(bufferInfo.offset);
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);

                        // Only plain data buffers are written: codec-config and end-of-stream
                        // buffers carry nonzero flags and are skipped. Each written audio sample
                        // is then flagged as a key frame.
                        if (bufferInfo.size > 0 && bufferInfo.flags == 0) {
                            bufferInfo.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            if (mMuxer != null && mSoundIndex >= 0) {
                                Log.i(TAG, "Write audio to muxer: " + bufferInfo.size + " bytes with "
                                        + bufferInfo.presentationTimeUs + " presentation time");
                                mMuxer.writeSampleData(mSoundIndex, encodedData, bufferInfo);
                            } else {
                                Log.i(TAG, "Write to muxer: " + bufferInfo.size + " bytes with "
                                        + bufferInfo.presentationTimeUs + " presentation time");
                            }
                        }

                        // Every dequeued buffer is returned to the codec here, including skipped
                        // ones.
                        mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
                    } else {
                        switch (outputBufferIndex) {
                            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                                Log.d(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
                                break;
                            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                                Log.d(TAG, "New format " + mMediaCodec.getOutputFormat());
                                onOutputFormatChanged();
                                break;
                            case MediaCodec.INFO_TRY_AGAIN_LATER:
                                Log.d(TAG, "dequeueOutputBuffer timed out!");
                                break;
                            default:
                                Log.w(TAG, "Unknown error");
                                break;
                        }
                    }

                    // Checked after the buffer is released, so the end-of-stream buffer goes back
                    // to the codec before the loop exits.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.d(TAG, "OutputBuffer BUFFER_FLAG_END_OF_STREAM");
                        break;      // out of while
                    }
                }
            } catch (InterruptedException e) {
                Log.i(TAG, "Encoding thread was interrupted! It's normal");
                e.printStackTrace();
            }

            Log.i(TAG, "Close encoder");
            // The listener hears of the finish before the codec is stopped; clearing mMediaCodec
            // afterwards makes later write and sendEndOfStream calls log instead of using the
            // released codec.
            mEncoderStateListener.onEncodingFinished();
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
            mMuxer = null;
            mAudioEncodeTread = null;
        }
    };
}
