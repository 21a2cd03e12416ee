/*
 * Records a video as a series of parts. The camera feeds a FilterProcessor, which draws into the
 * on-screen SurfaceView and, while a part is recording, into the Recorder's video encoder input
 * surface; a MicrophoneProvider feeds the Recorder's audio encoder. The camera is opened in
 * onStart and closed in onStop, and the wait dialog stays up until the provider reports that it
 * started or failed. Each finished part with a positive duration is appended to videoList, and
 * DurationLooper drives the time label and progress bar against a 180000 ms cap. Finishing hands
 * the parts to VideoCreationService, whose receiver callbacks show progress and then open the
 * preview.
 */
package com.prinorix.ui.record;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.camera2.CameraCharacteristics;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.VideoFileUtils;
import com.prinorix.entity.VideoPart;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.ui.utils.adapter.FilterRecyclerAdapter;
import com.prinorix.videorecording.FilterProcessor;
import com.prinorix.videorecording.MicrophoneProvider;
import com.prinorix.videorecording.ProviderStateListener;
import com.prinorix.videorecording.Recorder;
import com.prinorix.videorecording.VideoCreationReceiver;
import com.prinorix.videorecording.VideoCreationService;
import com.prinorix.videorecording.camera.CameraProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class RecordingActivity extends Activity implements View.OnClickListener, VideoCreationReceiver.OnVideoCreationListener,
        FilterRecyclerAdapter.OnFilterApplied, Recorder.OnDurationLimitListener {

    /**
     * Request code for the preview activity; onActivityResult acts only on an OK result that
     * carries this code.
     */
    private static final int CODE_PREVIEW = 1;

    /**
     * How long, in ms, the applied filter's name stays visible before filterNameRunnable hides it.
     */
    private static final long
            FILTER_NAME_TIMEOUT = 3000;

    /**
     * Durations in ms. MAX_VIDEO_DURATION caps the total of all parts and is also the progress
     * bar's max. ADDITIONAL_DURATION is added to the per-part limit given to Recorder, so a first
     * part gets 180000 + 900 - 0 = 180900 ms.
     */
    private static final int
            ADDITIONAL_DURATION = 900,
            MAX_VIDEO_DURATION = 180000;
    
    /**
     * MIN_VIDEO_DURATION is the summed part length needed before finishing is allowed;
     * BACK_PRESS_DELAY is the window in ms for a second back press to leave while parts exist.
     */
    private static final long
            MIN_VIDEO_DURATION = 15000,
            BACK_PRESS_DELAY = 2000;

    private static final String TAG = "recordingActivity";

    private FilterProcessor filterProcessor;
    /**
     * Parts in recording order. The list is cleared by the clean button, summed for the length
     * limits, and handed to the creation service and to the part-deletion task.
     */
    private ArrayList<VideoPart> videoList = new ArrayList<>();
    private DurationLooper timeLooper = new DurationLooper();
    /**
     * Created anew for each part once the microphone has started; it is not reset to null when a
     * part stops.
     */
    private Recorder recorder;
    private MicrophoneProvider microphoneProvider;
    private CameraProvider cameraProvider;
    private View startBtn;
    private View stopBtn;
    private View finishBtn;
    private View cleanBtn;
    private ImageView backBtn;
    private TextView tvDuration;
    private ProgressBar progressBar;

    private CheckBox cameraSwitch;
    /**
     * Set when startRecording commits to a part and cleared in stopRecording; while true, back
     * navigation is refused.
     */
    private boolean isRecording;

    private TextView tvFilterName;

    /**
     * Shared buffer for getDurationString; it is emptied before each format so that the Formatter
     * does not append to the previous text.
     */
    private StringBuilder formatBuilder;
    private Formatter formatter;

    /**
     * Time of the previous back press while parts exist, in System.currentTimeMillis units; 0
     * until the first press.
     */
    private long lastBackPressed = 0;
    private VideoCreationReceiver videoCreationReceiver;
    private ProgressDialog progressDialog, waitDialog;

    private Handler filterNameHandler = new Handler();
    /**
     * Hides the filter name label; onFilterApplied posts it after FILTER_NAME_TIMEOUT, and onStop
     * cancels it.
     */
    private Runnable filterNameRunnable = new Runnable() {
        @Override
        public void run() {
            if (tvFilterName != null) {
                tvFilterName.setVisibility(View.INVISIBLE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recording_acitivity);

        filterProcessor = new FilterProcessor();

        formatBuilder = new StringBuilder();
        formatter = new Formatter(formatBuilder, Locale.getDefault());

        // Built with a Handler bound to the thread running onCreate; its listener is attached in
        // onStart and detached in onStop.
        videoCreationReceiver = new VideoCreationReceiver(new Handler());

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.filters_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter works on filterProcessor and receives this activity as its OnFilterApplied
        // callback.
        recyclerView.setAdapter(new FilterRecyclerAdapter(filterProcessor, this));

        startBtn = findViewById(R.id.btn_start);
        stopBtn = findViewById(R.id.btn_stop);
        backBtn = (ImageView) findViewById(R.id.btn_back);
        backBtn.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.exit_button_left)));
        finishBtn = findViewById(R.id.btn_finish);
        cleanBtn = findViewById(R.id.btn_clean);
        tvDuration = (TextView) findViewById(R.id.tv_duration);
        cameraSwitch = (CheckBox) findViewById(R.id.camera_switch);
        tvFilterName = (TextView) findViewById(R.id.tv_filter_name);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Typeface typeface = App.graph().fontManager().getPrimaryFont().getTypeFace();
        tvDuration.setTypeface(typeface);
        tvFilterName.setTypeface(typeface);

        startBtn.setOnClickListener(this);
        stopBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        finishBtn.setOnClickListener(this);
        cleanBtn.setOnClickListener(this);

        waitDialog = new ProgressDialog(this);
        waitDialog.setTitle(R.string.hey);
        waitDialog.setMessage(getString(R.string.creating_video_wait_dialog_message));
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.setCancelable(false);

        // Progress is measured in ms of total recorded time, so the bar is full at the 180000 ms
        // cap.
        progressBar.setMax(MAX_VIDEO_DURATION);
        progressBar.setProgress(0);

        // Reopens only when a camera is already running with a different lens facing; the switch
        // stays disabled until onProviderStarted re-enables it, so it cannot be toggled again
        // before the new camera is up.
        cameraSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            int cameraId = isChecked ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
            if (cameraProvider != null && cameraProvider.getCurrentCameraParams() != null && cameraProvider.getCurrentCameraParams().id != cameraId) {
                cameraProvider.openCamera(new CameraProvider.CameraParams(
                        cameraId, 1280, 720
                ));
                waitDialog.show();
                cameraSwitch.setEnabled(false);
            }
        });

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surface_view);

        // The preview surface is registered with the filter pipeline only for as long as the
        // surface exists.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                filterProcessor.addFullFrameSurface(holder.getSurface());
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            filterProcessor.removeFullFrameSurface(holder.getSurface());
            }
        });

        // Receives the device's natural orientation, worked out by getDeviceDefaultOrientation.
        cameraProvider = new CameraProvider(getDeviceDefaultOrientation(), 2);
        // On a camera failure the user can retry or leave. Retry reopens the front lens on devices
        // with one camera or fewer, otherwise the back lens; the android "yes" label is on the
        // retry button and "no" finishes the activity.
        cameraProvider.addOnCameraFailListener(params -> {
            if (waitDialog != null && waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(RecordingActivity.this);
            builder.setTitle(R.string.hey)
                    .setMessage(R.string.creating_video_camera_fail_massage)
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.yes, (dialog, id) -> {
                        dialog.cancel();
                        if (cameraProvider.getNumberOfCameras() <= 1) {
                            waitDialog.show();
                            cameraProvider.openCamera(new CameraProvider.CameraParams(
                                    CameraCharacteristics.LENS_FACING_FRONT,
                                    1280, 720
                            ));
                        } else {
                            waitDialog.show();
                            cameraProvider.openCamera(new CameraProvider.CameraParams(
                                    CameraCharacteristics.LENS_FACING_BACK,
                                    1280, 720
                            ));
                        }
                    })
                    .setPositiveButton(android.R.string.no, (dialog, id) -> {
                        dialog.cancel();
                        finish();
                    });
            AlertDialog alert = builder.create();
            alert.show();
        });
        // Once the camera runs, the wait dialog goes away, the camera is connected to
        // filterProcessor with a rect of the preview size, and the switch is either hidden (one
        // camera or fewer) or re-enabled.
        cameraProvider.addCameraStateListener(new ProviderStateListener<CameraProvider.CameraParams>() {
            @Override
            public void onProviderStarted(CameraProvider.CameraParams params) {
                waitDialog.dismiss();
                filterProcessor.setCameraProvider(cameraProvider, new Rect(0, 0, params.previewWidth, params.previewHeight));
                if (cameraProvider.getNumberOfCameras() <= 1) {
                    cameraSwitch.setVisibility(View.GONE);
                } else {
                    cameraSwitch.setEnabled(true);
                }
            }

            @Override
            public void onProviderStopped(CameraProvider.CameraParams value) {

            }
        });
    }

    /**
     * Works out the natural orientation of the display. A landscape configuration at rotation 0 or
     * 180, or a portrait configuration at 90 or 270, means the unrotated display is landscape;
     * every other combination gives portrait. Example: rotation 90 with a portrait configuration
     * returns ORIENTATION_LANDSCAPE.
     */
    private int getDeviceDefaultOrientation() {

        WindowManager windowManager =  (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        return ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                && config.orientation == Configuration.ORIENTATION_PORTRAIT) ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the screen on while the activity is started; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Opens the front lens when the device reports one camera or fewer, otherwise the lens
        // the switch selects. The wait dialog stays up until the camera starts or fails.
        if (cameraProvider.getNumberOfCameras() <= 1) {
            waitDialog.show();
            cameraProvider.openCamera(new CameraProvider.CameraParams(CameraCharacteristics.LENS_FACING_FRONT, 1280, 720));
        } else {
            waitDialog.show();
            cameraProvider.openCamera(new CameraProvider.CameraParams(cameraSwitch.isChecked() ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK, 1280, 720));
        }

        // Creation callbacks reach this activity only between onStart and onStop.
        videoCreationReceiver.setListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A part in progress is stopped before the camera closes, which detaches the encoder
        // surface and stops the microphone and recorder.
        if (isRecording && recorder != null) {
            stopRecording();
        }
        waitDialog.dismiss();
        cameraProvider.closeCamera();
        videoCreationReceiver.setListener(null);

        // Hides the label now and cancels the pending hide, so the label is not left showing when
        // the activity returns.
        tvFilterName.setVisibility(View.INVISIBLE);
        filterNameHandler.removeCallbacks(filterNameRunnable);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from preview means the parts are no longer needed. Their paths are copied
        // now, the files are deleted in the background, and the activity closes.
        if (resultCode == RESULT_OK && requestCode == CODE_PREVIEW) {
            new RemovePartsAsync(videoList).execute();
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                // Recording requires a non-empty login token; without one, the user is offered
                // login instead.
                if (TextUtils.isEmpty(App.getInstance().getToken())){
                    showAlertWithLoginPrompt(getString(R.string.hey), getResources().getString(R.string.record_login));
                } else
                    startRecording();
                break;
            case R.id.btn_stop:
                stopRecording();
                break;
            case R.id.btn_finish:

                // The summed part durations must reach MIN_VIDEO_DURATION. For example, parts of
                // 8000 and 6000 ms sum to 14000 < 15000, so the minimum-length alert is shown and
                // the service is not started.
                if (videoList.size() > 0) {

                    long d = 0;
                    for(VideoPart part : videoList){
                        d = d + part.getDuration();
                    }
                    if (d >= MIN_VIDEO_DURATION) {
                        // The service gets the receiver for its callbacks, the part list, and a
                        // newly created output path for the joined video.
                        startService(VideoCreationService.getStartIntent(this, videoCreationReceiver, videoList, VideoFileUtils.createFullVideoPath()));
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(RecordingActivity.this);
                        builder.setTitle(R.string.hey)
                                .setMessage(R.string.record_minimum)
                                .setCancelable(false)
                                .setNegativeButton(R.string.ok, (dialog, id) -> {
                                    dialog.cancel();
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RecordingActivity.this);
                    builder.setTitle(R.string.hey);
                    builder.setMessage(R.string.creating_video_record_video_first);
                    builder.setCancelable(false);
                    builder.setNegativeButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
                    builder.create().show();
                }
                break;
            case R.id.btn_clean:
                // Only the in-memory parts and the counters are reset; this branch does not delete
                // the part files.
                tvDuration.setText(getDurationString(0));
                progressBar.setProgress(0);
                videoList.clear();
                break;
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is refused while recording and behaves normally when there are no parts. With
        // parts, two presses within BACK_PRESS_DELAY are needed: presses at t=1000 and t=2500
        // finish (2500 <= 3000), while t=1000 then t=3500 only repeat the warning.
        if (isRecording) {
            Toast.makeText(this, getString(R.string.creating_video_back_while_recording), Toast.LENGTH_SHORT).show();
        } else if (videoList.size() == 0) {
            super.onBackPressed();
        } else {

            long current = System.currentTimeMillis();
            if (current <= lastBackPressed + BACK_PRESS_DELAY) {
                finish();
            } else {
                Toast.makeText(this, getString(R.string.creating_video_back_press_message), Toast.LENGTH_SHORT).show();
            }
            lastBackPressed = current;
        }

    }

    // VideoCreationReceiver.OnVideoCreationListener methods
    @Override
    public void onVideoCreationStarted() {
        // A new horizontal dialog from 0 to 100 is built for each creation run; the progress and
        // finish callbacks reach it through the field.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(R.string.creating_video);
        progressDialog.show();
    }

    @Override
    public void onVideoCreationProgress(int progress) {
        Timber.d("progress " + progress);
        if (progressDialog != null) {
            progressDialog.setProgress(progress);
        }
    }

    @Override
    public void onVideoCreationError() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordingActivity.this);
        builder.setTitle(R.string.creating_video_error_title).setMessage(R.string.creating_video_error_message)
                .setCancelable(false)
                .setNegativeButton(R.string.ok, (dialog, id) -> {
                    dialog.cancel();
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onVideoCreationFinished(String videoPath, String thumbPath) {
        // Expects onVideoCreationStarted to have run first, since progressDialog is used here
        // without a null check.
        progressDialog.dismiss();
        Timber.d("finished video: " + videoPath);
        Timber.d("finished thumbnail: " + thumbPath);
        Intent intent = new Intent(this, VideoPreviewActivity.class);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("thumb_path", thumbPath);
        // The preview's result comes back to onActivityResult under CODE_PREVIEW.
        startActivityForResult(intent, CODE_PREVIEW);
    }

    // end VideoCreationReceiver.OnVideoCreationListener methods

    @Override
    public void finish() {
        // Every route that calls finish, including super.onBackPressed, clears the receiver first.
        videoCreationReceiver.clear();
        super.finish();
    }

    /**
     * Tears down in this order: detach the recorder and its encoder surface from filterProcessor,
     * stop and drop the microphone, then stop the recorder. The part is added later in
     * onRecordingComplete. Nothing happens if no recorder has been created yet.
     */
    private void stopRecording() {
        if (recorder != null) {
            Timber.d("Stop recording");
            filterProcessor.setRecorder(null);
            if (recorder.getVideoEncoder() != null) {
                filterProcessor.removeFullFrameSurface(recorder.getVideoEncoder().getInputSurface());
            }
            if (microphoneProvider != null) {
                microphoneProvider.stop();
                microphoneProvider.setAudioEncoder(null);
                microphoneProvider = null;
            }
            if (recorder != null) {
                recorder.stopRecording();
            }
            isRecording = false;

            hideViews(false);
        }
    }

    /**
     * Sum of all part durations in ms; DurationLooper starts its count from this value.
     */
    private long getTotalDuration(){
        long l = 0;
        for (VideoPart v : videoList) {
            l += v.getDuration();
        }
        return l;
    }

    private void startRecording() {


        int duration = 0;
        for (VideoPart v : videoList) {
            duration += v.getDuration();
        }

        // refuse to start when less than 300 ms of the limit remain
        if (duration >= (MAX_VIDEO_DURATION - 300)){
            Toast.makeText(RecordingActivity.this, R.string.max_record_duration, Toast.LENGTH_SHORT).show();
        } else {

            // Snapshot of the recorded time, so the per-part limit is the remaining budget plus
            // ADDITIONAL_DURATION. With 60000 ms already recorded, the Recorder gets 180000 + 900
            // - 60000 = 120900 ms.
            int maxDuration = duration;
            // Set before the microphone starts, so the back guard applies at once even though
            // recorder is still unset until onProviderStarted.
            isRecording = true;
            microphoneProvider = new MicrophoneProvider();
            microphoneProvider.start(new ProviderStateListener<Void>() {
                @Override
                public void onProviderStarted(Void value) {
                    // Each part is written to its own newly created path.
                    File output = new File(VideoFileUtils.createVideoPartPath());

                    recorder = new Recorder();
                    recorder.setOnDurationLimitListener(RecordingActivity.this);
                    recorder.startRecording(output.getAbsolutePath(), new Rect(0, 0, 1280, 720),
                            MAX_VIDEO_DURATION + (ADDITIONAL_DURATION ) - maxDuration,
                        new Recorder.OnRecordingStateListener() {
                            @Override
                            public void onRecordingStarted() {

                                // Wiring waits until both encoders exist. Then the looper starts
                                // counting, microphone audio goes to the audio encoder, and the
                                // encoder's input surface joins the filter outputs.
                                if (recorder != null && recorder.getAudioEncoder() != null && recorder.getVideoEncoder() != null
                                        && microphoneProvider != null && timeLooper != null && filterProcessor != null) {
                                    timeLooper.start();

                                    microphoneProvider.setAudioEncoder(recorder.getAudioEncoder());
                                    filterProcessor.addFullFrameSurface(recorder.getVideoEncoder().getInputSurface());
                                    filterProcessor.setRecorder(recorder);
                                }
                            }

                            @Override
                            public void onRecordingComplete(String path, long duration) {
                                Timber.d("onRecordingComplete " + path + " duration " + duration);

                                timeLooper.stop();
                                // Parts of zero or negative duration are not added to videoList.
                                if (duration > 0) {
                                    videoList.add(new VideoPart(path, duration));
                                }
                            }
                        });
                }

                @Override
                public void onProviderStopped(Void value) {

                }
            });

            // The controls are swapped immediately, before the microphone and recorder have
            // started.
            hideViews(true);
        }
    }

    /**
     * Swaps the idle controls for the stop button and back again; a camera switch that is already
     * GONE (single-camera device) stays gone.
     */
    private void hideViews(boolean hide) {
        startBtn.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        finishBtn.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        cleanBtn.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        backBtn.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        stopBtn.setVisibility(hide ? View.VISIBLE : View.INVISIBLE);
        if (cameraSwitch.getVisibility() != View.GONE) {
            cameraSwitch.setVisibility(hide ? View.INVISIBLE : View.VISIBLE);
        }
        if (!hide) {
            Timber.d("Views shown");
        } else {
            Timber.d("Views hidden");
        }
    }

    /**
     * Formats ms as minutes:seconds and drops any hours. For example, 75500 ms gives 75 s, which
     * is shown as "1:15", and 180000 ms is shown as "3:00".
     */
    private String getDurationString(long durationMs) {
        long totalSeconds = durationMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;

        formatBuilder.setLength(0);
        return formatter.format("%01d:%02d", minutes, seconds).toString();
    }

    @Override
    public void onFilterApplied(int nameRes) {
        tvFilterName.setText(nameRes);
        tvFilterName.setVisibility(View.VISIBLE);
        filterNameHandler.removeCallbacks(filterNameRunnable);
        // Reposting restarts the timeout, so quick successive filter choices keep the label
        // visible until 3000 ms after the last one.
        filterNameHandler.postDelayed(filterNameRunnable, FILTER_NAME_TIMEOUT);
    }

    /**
     * Ticks about every 100 ms on the handler's thread, adding the real time elapsed since the
     * previous tick to start, which begins at the total already recorded. With 30000 ms of parts,
     * two ticks show roughly 30200.
     */
    class DurationLooper {
        private long start = 0, sysLast;

        Handler mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Measuring from sysLast instead of adding a fixed 100 ms means late ticks still
                // count the time that actually passed.
                start += System.currentTimeMillis() - sysLast;
                tvDuration.setText(getDurationString(start));
                progressBar.setProgress((int) start);
                sysLast = System.currentTimeMillis();

                mHandler.postDelayed(mRunnable, 100);
                return true;
            }
        });

        /**
         * The runnable only sends a message, and handleMessage does the work and reposts the
         * runnable; stop removes both kinds of pending item.
         */
        private Runnable mRunnable = () -> mHandler.sendEmptyMessage(1);

        public void start() {
            start = getTotalDuration();
            mHandler.removeCallbacks(mRunnable);
            sysLast = System.currentTimeMillis();
            mHandler.postDelayed(mRunnable, 100);
        }

        public void stop() {
            // A null token removes every pending callback and message of this handler, which ends
            // the tick chain.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onDurationLimitReached() {
        // Run through runOnUiThread so that the teardown and view updates happen on the UI thread
        // whichever thread reports the limit; the label and bar are then pinned to the 180000 ms
        // cap.
        runOnUiThread(() -> {
            stopRecording();
            Toast.makeText(RecordingActivity.this, R.string.max_record_duration, Toast.LENGTH_SHORT).show();
            timeLooper.stop();

            tvDuration.setText(getDurationString(MAX_VIDEO_DURATION));
            progressBar.setProgress(MAX_VIDEO_DURATION);
        });
    }

    /**
     * Deletes part files on a background thread. Paths are copied in the constructor, so later
     * changes to videoList do not affect it, and files that no longer exist are skipped.
     */
    private static class RemovePartsAsync extends AsyncTask<Void, Void, Void> {
        private List<File> mFilesToRemove = new ArrayList<>();

        RemovePartsAsync(List<VideoPart> videoParts) {
            for (VideoPart part :
                    videoParts) {
                mFilesToRemove.add(new File(part.getPath()));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (File f : mFilesToRemove) {
                if (f.exists()) {
                    try {
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
    }
    
    /**
     * Offers login. The positive button logs the choice, adds nav routes for record and then
     * loginregister to RoutingManager, and closes this activity; cancel only logs and dismisses. A
     * null title or message shows nothing.
     */
    private void showAlertWithLoginPrompt(String title, String message){
    
    if (title != null && message != null) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(RecordingActivity.this);
        builder.setMessage(message);
        builder.setTitle(title);
        
        builder.setPositiveButton(
                getString(R.string.login_register),
                (dialog, id) -> {
                    HashMap<String, String> analyticsHashMap = new HashMap<>();
                    analyticsHashMap.put("User State", App.getInstance().getUserState());
                    analyticsHashMap.put("Alert", "Login/Register");
                    AnalyticsManager.logEvent("Recording alert", analyticsHashMap);
                    RoutingManager.addRoute(new Uri.Builder().scheme("nav").authority("record").build());
                    RoutingManager.addRoute(new Uri.Builder().scheme("nav").authority("loginregister").build());
                    RecordingActivity.this.finish();
                });

        builder.setNegativeButton(R.string.cancel,
                (dialog, id) -> {
                    HashMap<String, String> analyticsHashMap = new HashMap<>();
                    analyticsHashMap.put("User State", App.getInstance().getUserState());
                    analyticsHashMap.put("Alert", "Cancel");
                    AnalyticsManager.logEvent("Recording alert", analyticsHashMap);
                    dialog.cancel();
                });
        
        builder.setCancelable(false);
        
        builder.create().show();
    }
    }
}
