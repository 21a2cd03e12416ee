package com.prinorix.video;

import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.DebugTextViewHelper;

/**
 * Keeps the debug text view showing the video URL above the player's state, video and audio
 * details while started.
 */
public class VideoDebugTextHelper extends DebugTextViewHelper {

    private final String videoUrl;

    public VideoDebugTextHelper(SimpleExoPlayer player, TextView textView, String videoUrl) {
        super(player, textView);
        this.videoUrl = videoUrl;
    }

    @Override
    protected String getDebugString() {
        return videoUrl + "\n" + super.getDebugString();
    }
}
