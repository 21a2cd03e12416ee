/*
 * Downloads an image from a URL on a background thread, decodes it and scales it to 128×128
 * pixels. The result goes to a callback on the main thread. Failed downloads and undecodable data
 * both deliver null. The callback is held weakly, so its owner can be garbage-collected while the
 * download runs, and the result is then dropped.
 */
package com.prinorix.video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

final class LoadMiniCoverTask extends AsyncTask<Void, Void, Bitmap> {

  private WeakReference<LoadCoverCallback> reference;
  private String imageUrl;

  LoadMiniCoverTask(String imageUrl, LoadCoverCallback callback) {
    this.reference = new WeakReference<>(callback);
    this.imageUrl = imageUrl;
  }

  @Override protected Bitmap doInBackground(Void... params) {
    Bitmap bitmap;
    HttpURLConnection connection = null;
    try {
      URL url = new URL(imageUrl);
      connection = (HttpURLConnection) url.openConnection();
      connection.setDoInput(true);
      connection.connect();
      InputStream inputStream = connection.getInputStream();
      final Bitmap originBitmap;
      try {
        originBitmap = BitmapFactory.decodeStream(inputStream);
      } finally {
        inputStream.close();
      }
      if (originBitmap != null) {
        // createScaledBitmap may return the same bitmap when its size already matches. The
        // original is recycled only when it is a separate object.
        bitmap = Bitmap.createScaledBitmap(originBitmap, 128, 128, true);
        if (bitmap != originBitmap) {
          originBitmap.recycle();
        }
      } else {
        bitmap = null;
      }
    } catch (IOException e) {
      // Covers network errors and malformed URLs, since MalformedURLException is an IOException.
      bitmap = null;
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return bitmap;
  }

  @Override protected void onPostExecute(Bitmap bitmap) {
    // Runs on the main thread. If the callback has been collected, the result is dropped silently.
    if (reference != null && reference.get() != null) {
      reference.get().onEpisodeMiniCoverLoaded(bitmap);
    }
  }

  interface LoadCoverCallback {
    void onEpisodeMiniCoverLoaded(@Nullable final Bitmap bitmap);
  }
}
