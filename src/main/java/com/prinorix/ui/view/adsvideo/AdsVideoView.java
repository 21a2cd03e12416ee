package com.prinorix.ui.view.adsvideo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view for ads. The ad's container already keeps the ad's aspect ratio, so the video fills
 * the space it is given instead of being letterboxed.
 */
public class AdsVideoView extends VideoView {

    public AdsVideoView(Context context) {
        super(context);
    }

    public AdsVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdsVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }
}
