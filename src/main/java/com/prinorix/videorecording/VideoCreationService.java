/*
 * An IntentService that concatenates recorded MP4 parts into one file. onHandleIntent sends
 * STARTED, then joinParts copies every sample of each part through a single MediaMuxer and sends
 * PROGRESS after each part. It then saves a thumbnail of the result and sends FINISHED, or sends
 * ERROR if joining threw. Parts are passed as a list of paths in the intent, and all reports go
 * through the ResultReceiver parcelled in the same intent.
 */
package com.prinorix.videorecording;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.prinorix.app.VideoFileUtils;
import com.prinorix.entity.VideoPart;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Joins the recorded parts, in order, into one MP4 with MediaExtractor and MediaMuxer, saves a
 * thumbnail of its first frame, and reports start, progress per part (0-100), error or finish to
 * the VideoCreationReceiver.
 */
public class VideoCreationService extends IntentService {

    private static final String KEY_RECEIVER = "receiver";
    private static final String KEY_PART_PATHS = "part_paths";
    private static final String KEY_OUTPUT_PATH = "output_path";
    /**
     * Each sample is read whole into one buffer of this size (1 MiB), which is reused for every
     * sample.
     */
    private static final int SAMPLE_BUFFER_SIZE = 1024 * 1024;
    /**
     * Gap between the last sample of a part and the first of the next, one frame at 30 fps.
     */
    private static final long PART_GAP_US = 33333;

    /**
     * Only the parts' paths travel in the intent, in the list's order, which is the order of the
     * joined video.
     */
    public static Intent getStartIntent(Context context, VideoCreationReceiver receiver, ArrayList<VideoPart> parts, String outputPath) {
        ArrayList<String> partPaths = new ArrayList<>();
        for (VideoPart part : parts) {
            partPaths.add(part.getPath());
        }
        return new Intent(context, VideoCreationService.class)
                .putExtra(KEY_RECEIVER, receiver)
                .putStringArrayListExtra(KEY_PART_PATHS, partPaths)
                .putExtra(KEY_OUTPUT_PATH, outputPath);
    }

    public VideoCreationService() {
        super("VideoCreationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(KEY_RECEIVER);
        String outputPath = intent.getStringExtra(KEY_OUTPUT_PATH);
        // STARTED goes out before any file work, so the receiver hears it even when joining fails
        // at once.
        receiver.send(VideoCreationReceiver.RESULT_STARTED, null);
        try {
            joinParts(intent.getStringArrayListExtra(KEY_PART_PATHS), outputPath, receiver);
        } catch (IOException | RuntimeException e) {
            Timber.e(e, "Can't create video %s", outputPath);
            receiver.send(VideoCreationReceiver.RESULT_ERROR, null);
            return;
        }
        Bundle result = new Bundle();
        result.putString(VideoCreationReceiver.KEY_VIDEO_PATH, outputPath);
        // A null thumbnail path does not stop the FINISHED report.
        result.putString(VideoCreationReceiver.KEY_THUMB_PATH, saveThumbnail(outputPath));
        receiver.send(VideoCreationReceiver.RESULT_FINISHED, result);
    }

    /**
     * The tracks of the first part decide the output tracks; later parts add their samples to the
     * track of the same kind (audio or video), shifted to follow the previous part.
     */
    private void joinParts(List<String> partPaths, String outputPath, ResultReceiver receiver) throws IOException {
        MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Keys are the MIME type's top-level kind, for example "video" from "video/avc"; values
        // are muxer track indexes.
        Map<String, Integer> outputTracks = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.allocate(SAMPLE_BUFFER_SIZE);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        long offsetUs = 0;
        try {
            for (int part = 0; part < partPaths.size(); part++) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(partPaths.get(part));
                    // For each extractor track, the output track it feeds, or -1 when its samples
                    // are dropped.
                    int[] trackMap = new int[extractor.getTrackCount()];
                    for (int track = 0; track < trackMap.length; track++) {
                        MediaFormat format = extractor.getTrackFormat(track);
                        String kind = format.getString(MediaFormat.KEY_MIME).split("/")[0];
                        // Only the first part creates output tracks, and a second track of the
                        // same kind there shares the first one's output track. A later part's
                        // track of a kind absent from part 0 maps to -1.
                        if (part == 0 && !outputTracks.containsKey(kind)) {
                            outputTracks.put(kind, muxer.addTrack(format));
                        }
                        trackMap[track] = outputTracks.containsKey(kind) ? outputTracks.get(kind) : -1;
                        // All tracks are selected, so readSampleData returns the samples of every
                        // track interleaved by time.
                        extractor.selectTrack(track);
                    }
                    // Only part 0 can reach this with an empty map, since later parts never remove
                    // entries.
                    if (outputTracks.isEmpty()) {
                        throw new IOException("No tracks in " + partPaths.get(part));
                    }
                    if (part == 0) {
                        // MediaMuxer accepts no addTrack after start, so it starts only once part
                        // 0's tracks are all added.
                        muxer.start();
                    }
                    // firstUs is the part's earliest sample time over all tracks, so each part's
                    // timeline is rebased to begin at offsetUs.
                    long firstUs = -1;
                    long lastUs = 0;
                    int size;
                    while ((size = extractor.readSampleData(buffer, 0)) >= 0) {
                        int outputTrack = trackMap[extractor.getSampleTrackIndex()];
                        long timeUs = extractor.getSampleTime();
                        if (firstUs < 0) {
                            firstUs = timeUs;
                        }
                        lastUs = Math.max(lastUs, timeUs - firstUs);
                        if (outputTrack >= 0) {
                            // MediaExtractor's sync flag has the value of MediaCodec's key frame flag.
                            info.set(0, size, offsetUs + timeUs - firstUs, extractor.getSampleFlags() & MediaCodec.BUFFER_FLAG_KEY_FRAME);
                            muxer.writeSampleData(outputTrack, buffer, info);
                        }
                        extractor.advance();
                    }
                    // Example: part 0's last sample at 2,000,000 µs moves the offset to 2,033,333,
                    // so part 1's first sample lands one frame after it.
                    offsetUs += lastUs + PART_GAP_US;
                    Bundle progress = new Bundle();
                    // Integer percentage: with 3 parts this sends 33, 66, 100.
                    progress.putInt(VideoCreationReceiver.KEY_PROGRESS, (part + 1) * 100 / partPaths.size());
                    receiver.send(VideoCreationReceiver.RESULT_PROGRESS, progress);
                } finally {
                    extractor.release();
                }
            }
            // The muxer stops once, after every part, and is released even when a part throws.
            muxer.stop();
        } finally {
            muxer.release();
        }
    }

    /**
     * Returns the path of the saved PNG, or null when no frame could be read.
     */
    private String saveThumbnail(String videoPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // A frame at or near time 0; null means none could be decoded.
            Bitmap frame = retriever.getFrameAtTime(0);
            if (frame == null) {
                return null;
            }
            String thumbPath = VideoFileUtils.createThumbnailPath();
            try (FileOutputStream out = new FileOutputStream(thumbPath)) {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return thumbPath;
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "No thumbnail for %s", videoPath);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Timber.w(e, "Can't release the retriever");
            }
        }
    }
}
