/*
 * Returns the TV control view when Common reports a TV device, otherwise the standard control
 * view.
 */
package com.prinorix.video;

import android.content.Context;

import com.prinorix.app.Common;

public class PlaybackControlViewFactory {

  public static PlaybackControlView createControlView(Context context) {

    return Common.isTV() ? new TvPlaybackControlView(context ) : new PlaybackControlView(context);

  }
}
