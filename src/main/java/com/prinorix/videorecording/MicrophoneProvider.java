package com.prinorix.videorecording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Reads 44.1 kHz 16-bit stereo PCM from the microphone on its own thread and writes it to the
 * audio encoder while one is set. Where the device has no microphone, silence stands in for it.
 * The listener hears about start and stop on the main thread.
 */
public class MicrophoneProvider {

    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_STEREO;
    private static final int BYTES_PER_FRAME = 4;
    /**
     * 4096 bytes are 1024 stereo frames, about 23 ms.
     */
    private static final int CHUNK_SIZE = 4096;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile AudioEncoder audioEncoder;
    private volatile boolean running;
    private ProviderStateListener<Void> listener;
    private Thread thread;

    public void setAudioEncoder(AudioEncoder audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public void start(ProviderStateListener<Void> listener) {
        this.listener = listener;
        running = true;
        thread = new Thread(this::record, "Microphone thread");
        thread.start();
    }

    /**
     * Returns once the last chunk has been written.
     */
    public void stop() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        handler.post(() -> listener.onProviderStopped(null));
    }

    private void record() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AudioFormat.ENCODING_PCM_16BIT), 2 * CHUNK_SIZE);
        // AudioRecord takes whole frames only.
        bufferSize = (bufferSize + BYTES_PER_FRAME - 1) / BYTES_PER_FRAME * BYTES_PER_FRAME;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL_CONFIG,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        boolean hasMicrophone = audioRecord.getState() == AudioRecord.STATE_INITIALIZED;
        if (hasMicrophone) {
            audioRecord.startRecording();
        } else {
            Timber.w("No microphone; recording silence");
        }
        handler.post(() -> listener.onProviderStarted(null));

        byte[] chunk = new byte[CHUNK_SIZE];
        long startUs = System.nanoTime() / 1000;
        long frames = 0;
        while (running) {
            int read = hasMicrophone ? audioRecord.read(chunk, 0, CHUNK_SIZE) : CHUNK_SIZE;
            if (!hasMicrophone) {
                Arrays.fill(chunk, (byte) 0);
            }
            if (read <= 0) {
                continue;
            }
            // Timestamps follow the samples read, so a chunk never runs ahead of real time.
            long presentationTimeUs = startUs + frames * 1000000 / SAMPLE_RATE;
            frames += read / BYTES_PER_FRAME;
            SystemClock.sleep(Math.max(0, (presentationTimeUs - System.nanoTime() / 1000) / 1000));
            AudioEncoder encoder = audioEncoder;
            if (encoder != null) {
                encoder.write(ByteBuffer.wrap(chunk, 0, read), presentationTimeUs);
            }
        }
        if (hasMicrophone) {
            audioRecord.stop();
        }
        audioRecord.release();
    }
}
