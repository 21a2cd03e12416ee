/*
 * Common contract for the views that show video frames, so playback code can attach to a flat or a
 * 360 view through the same surface and touch callbacks, while also receiving the inherited sensor
 * orientation calls. Builder picks the implementation from the Video.
 */
package com.prinorix.video.gles;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.Surface;
import android.view.View;

import com.prinorix.entity.Video;
import com.prinorix.video.VRSensor;

public interface RenderView extends VRSensor.VRDeviceListener {

    boolean isFixedSizeChangeSupported();

    View getView();

    @Nullable
    Surface getSurface();

    void setSurfaceListener(SurfaceListener surfaceListener);

    void setSingleTouchListener(SingleTouchListener listener);

    final class Builder {
        private Builder() {
        }

        /**
         * Returns VRSurfaceView when the episode is a 360 video and FlatSurfaceView otherwise; the
         * episode must not be null.
         */
        public static RenderView build(Context context, Video episode) {
            if (episode.is360Video()) {
                return new VRSurfaceView(context);
            } else {
                return new FlatSurfaceView(context);
            }
        }
    }

    interface SurfaceListener {
        void onSurfaceCreated(Surface surface, boolean fixedSizeChangeSupported);

        void onSurfaceChanged(int width, int height, boolean fixedSizeChangeSupported);

        void onSurfaceDestroyed();
    }

    interface SingleTouchListener {
        void onSingleTouch();
    }
}
