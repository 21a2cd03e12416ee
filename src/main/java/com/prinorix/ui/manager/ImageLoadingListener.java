package com.prinorix.ui.manager;

import android.graphics.Bitmap;
import android.view.View;

/**
 * Loading callbacks of ImageManager. The failure reason is passed as text.
 */
public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);
    void onLoadingFailed(String imageUri, View view, String failReason);
    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);
    void onLoadingCancelled(String imageUri, View view);
}
