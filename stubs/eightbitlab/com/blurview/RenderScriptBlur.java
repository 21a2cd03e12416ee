package eightbitlab.com.blurview;

import android.content.Context;

/** Stands in for the blur algorithm handed to BlurView; the stand-in BlurView blurs by scaling down itself. */
public class RenderScriptBlur {

    public RenderScriptBlur(Context context, boolean canModifyBitmap) {
    }
}
