package com.prinorix;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import com.prinorix.app.VideoFileUtils;
import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.CODESMainActivity;
import com.prinorix.ui.record.RecordingActivity;
import com.prinorix.ui.record.VideoPreviewActivity;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.videorecording.VideoCreationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording on the devices the host plays: no camera (CameraProvider runs its stand-in source), a
 * microphone that hears silence at its real rate, codecs that pass their input on, and a media
 * extractor that reads each recorded part as one video track of the bytes the muxer wrote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television", shadows = ParcelingInstrumentation.class)
public class RecordingTest {

    /**
     * One counter is shared by every Microphone. It is atomic because reads may come from recorder
     * threads, and start watches it to see that recording is under way.
     */
    private static final AtomicInteger microphoneReads = new AtomicInteger();

    @Before
    public void device() {
        // Input and output buffers are 16384 bytes each, and the lambda copies input to output
        // unchanged, so the encoded bytes are the raw ones.
        ShadowMediaCodec.CodecConfig passOn = new ShadowMediaCodec.CodecConfig(16384, 16384, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passOn);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, passOn);
        Map<Object, ShadowAudioRecord.AudioRecordSource> microphones = new ConcurrentHashMap<>();
        // computeIfAbsent keeps one Microphone per AudioRecord, so each record's timing carries on
        // across reads. The concurrent map lets several threads ask for sources at once.
        ShadowAudioRecord.setSourceProvider(record -> microphones.computeIfAbsent(record, r -> new Microphone()));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void recordPartsWithAFilterJoinThemPreviewSaveAndUpload() throws IOException {
        RecordingActivity recording = openRecording("parent@example.com");
        RecyclerView filters = recording.findViewById(R.id.filters_recycler_view);
        // Twelve filters are listed; clicking the surface of the child at index 3 selects the one
        // named "Sketch".
        assertEquals(12, filters.getAdapter().getItemCount());
        filters.getChildAt(3).findViewById(R.id.surface_view).performClick();
        assertEquals("Sketch", RecordingTest.<TextView>view(recording, R.id.tv_filter_name).getText().toString());

        // Two parts of 9 seconds give 18 seconds in total, above the 15-second minimum.
        record(recording, 9);
        record(recording, 9);
        List<String> parts = new ArrayList<>();
        VideoPreviewActivity preview = finishAndJoin(recording, parts);
        File video = new File(preview.getIntent().getStringExtra(VideoPreviewActivity.KEY_VIDEO_PATH));
        // The joined file's length must equal the two part files' lengths added together.
        assertEquals(new File(parts.get(0)).length() + new File(parts.get(1)).length(), video.length());

        VideoView player = view(preview, R.id.video_preview);
        assertEquals(video.getPath(), shadowOf(player).getVideoPath());
        // The prepared callback is called directly, with no media player, before play is pressed
        // and the state is expected to be START.
        shadowOf(player).getOnPreparedListener().onPrepared(null);
        view(preview, R.id.btn_play).performClick();
        assertEquals(ShadowVideoView.START, shadowOf(player).getCurrentVideoState());

        view(preview, R.id.btn_save).performClick();
        // Saving without a name is refused with a toast. After naming, the file at
        // createSaveVideoPath("Our clip") must match the joined video's length.
        assertEquals("Video name is not valid", ShadowToast.getTextOfLatestToast());
        RecordingTest.<EditText>view(preview, R.id.et_video_name).setText("Our clip");
        view(preview, R.id.btn_save).performClick();
        AppHost.waitUntil(() -> "Video saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(video.length(), new File(VideoFileUtils.createSaveVideoPath("Our clip")).length());

        view(preview, R.id.btn_send).performClick();
        // Confirming the upload dialog makes the preview finish.
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("Your video was uploaded."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitUntil(preview::isFinishing);
        // AppHost.close hands the preview's result and intent back to the recording screen, which
        // must then be finishing too.
        AppHost.close(preview, recording, preview.getIntent());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(recording.isFinishing());
    }

    @Test
    public void aVideoMustLastAtLeast15SecondsAndAtMost3Minutes() {
        RecordingActivity recording = openRecording("parent@example.com");
        // An 8-second part is under the minimum, so finishing shows the too-short dialog and
        // starts no service.
        record(recording, 8);
        view(recording, R.id.btn_finish).performClick();
        assertTrue(UserSteps.dialogTexts().contains("Your video is too short. Record a bit more!"));
        assertNull(startedService());

        // The second part is stopped by the recorder once the whole video reaches 3 minutes.
        start(recording);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertEquals("You reached the longest video you can record.", ShadowToast.getTextOfLatestToast());
        assertEquals("3:00", RecordingTest.<TextView>view(recording, R.id.tv_duration).getText().toString());
        AppHost.waitUntil(() -> parts(recording) == 2);
        // Toasts are reset so that the toast read next comes from this start click, which is
        // refused while the stop button stays invisible.
        ShadowToast.reset();
        view(recording, R.id.btn_start).performClick();
        assertEquals("You reached the longest video you can record.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, view(recording, R.id.btn_stop).getVisibility());
    }

    @Test
    public void aChildsAccountAsksAParentByEmailBeforeSending() {
        RecordingActivity recording = openRecording(UserSteps.newUser());
        record(recording, 9);
        record(recording, 9);
        VideoPreviewActivity preview = finishAndJoin(recording, new ArrayList<>());

        // Both addresses are sent through the same path: the neutral button leads to the email
        // request. The first address lacks an @ and is refused; the second is accepted.
        for (String email : new String[]{"parent.example.com", "parent@example.com"}) {
            view(preview, R.id.btn_send).performClick();
            AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("A parent must approve your video before it is sent."));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            AppHost.idle();
            AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(UserSteps.dialogTexts().contains("Enter a parent's email address."));
            ((EditText) shadowOf(ask).getView()).setText(email);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
        }
        // The latest toast is still the refusal from the first pass, so the accepted address
        // raised no toast.
        assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
        AppHost.waitUntil(() -> UserSteps.dialogTexts().contains("Your video was sent. A parent will get an email to approve it."));
        assertEquals("parent@example.com", SharedPreffUtils.getParentEmailAddress());
        // The parent address is stored, and the preview stays open.
        assertFalse(preview.isFinishing());
    }

    @Test
    public void recordingWithoutALoginOffersTheLoginAndLeaves() {
        RecordingActivity recording = openRecording(null);
        view(recording, R.id.btn_start).performClick();
        assertTrue(UserSteps.dialogTexts().contains("Log in to record your own videos."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(recording.isFinishing());
        assertEquals("nav://loginregister", RoutingManager.getCurrentRouting().toString());
    }

    /** Opens the recording screen from the start, the user (if any) logged in first. */
    private static RecordingActivity openRecording(String user) {
        CODESMainActivity main = AppHost.launch(null);
        // A null user means the screen is opened as a guest.
        if (user != null) UserSteps.logIn(main, user);
        RoutingManager.route(main, "nav://record");
        return AppHost.waitForActivity(RecordingActivity.class);
    }

    private static void start(RecordingActivity recording) {
        // The read count is taken before the click, and the wait requires more than four further
        // reads, so 10 reads before means waiting for 15. The five idle rounds then let the
        // recorder settle.
        int reads = microphoneReads.get();
        view(recording, R.id.btn_start).performClick();
        AppHost.waitUntil(() -> microphoneReads.get() > reads + 4);
        for (int i = 0; i < 5; i++) AppHost.idle();
    }

    /** Records a part of about the given seconds and waits until the recording has it. */
    private static void record(RecordingActivity recording, int seconds) {
        int before = parts(recording);
        start(recording);
        // idleFor moves the looper clock ahead by the part's seconds in one step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        view(recording, R.id.btn_stop).performClick();
        // The wait ends once the recording screen lists exactly one part more than before.
        AppHost.waitUntil(() -> parts(recording) == before + 1);
    }

    /** Finishes, runs the service the app starts (as the system does) and returns the preview. */
    private static VideoPreviewActivity finishAndJoin(RecordingActivity recording, List<String> parts) {
        view(recording, R.id.btn_finish).performClick();
        // The service is found among the started services; any others taken off the queue while
        // looking are dropped.
        Intent service = startedService();
        // The part paths go into the caller's list as well, so a test can compare file lengths
        // afterwards.
        parts.addAll(service.getStringArrayListExtra("part_paths"));
        for (String part : parts) {
            try {
                // Each part is registered as one 1280x720 AVC track whose sample data is the
                // file's own bytes.
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(part), MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720),
                        Files.readAllBytes(new File(part).toPath()));
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // The service is built with the captured intent and run once, with flags 0 and start id 1.
        Robolectric.buildIntentService(VideoCreationService.class, service).create().startCommand(0, 1);
        return AppHost.waitForActivity(VideoPreviewActivity.class);
    }

    private static Intent startedService() {
        Intent intent;
        // getNextStartedService removes each intent it returns, so a second call does not see
        // intents consumed by the first.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && VideoCreationService.class.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    /** The parts recorded so far, as the recording screen counts them. */
    private static int parts(RecordingActivity recording) {
        try {
            // The private videoList field is read by name, so renaming it in RecordingActivity
            // breaks this count.
            Field parts = RecordingActivity.class.getDeclaredField("videoList");
            parts.setAccessible(true);
            return ((List<?>) parts.get(recording)).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T view(android.app.Activity activity, int id) {
        // The cast is unchecked: asking for the wrong view type fails with a ClassCastException
        // where the result is used.
        return (T) activity.findViewById(id);
    }

    /**
     * Silence at 44.1 kHz, 16-bit stereo, delivered no faster than real time, as a microphone does.
     * MicrophoneProvider sleeps until its samples' time on System.nanoTime (the real clock here),
     * and Robolectric's SystemClock.sleep moves the looper's clock: a faster source would run it ahead.
     */
    private static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * The start time is taken on the real nanoTime clock, which is the same clock the wait
         * below uses.
         */
        private final long start = System.nanoTime();
        private long bytes;

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
            // A read waits until start plus bytes divided by 176400 seconds, that is 44100 frames
            // of 2 channels of 2 bytes each. After 176400 bytes, the next read returns one second
            // after start. A deadline already past gives a negative wait, and parkNanos returns at
            // once.
            LockSupport.parkNanos(start + bytes * 1000000000L / (44100 * 4) - System.nanoTime());
            // The buffer is filled with zeros for silence, and every read reports the full size
            // asked for.
            Arrays.fill(buffer, offset, offset + size, (byte) 0);
            bytes += size;
            microphoneReads.incrementAndGet();
            return size;
        }
    }
}
