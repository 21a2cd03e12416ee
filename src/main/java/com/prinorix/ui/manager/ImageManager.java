/*
 * Declares the image-loading contract the app's screens call: an init and stop lifecycle, calls
 * that show a URI or drawable resource in an ImageView (optionally with a placeholder, blur or
 * listener), a view-less loadImage, and removal of a cached file.
 */
package com.prinorix.ui.manager;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ImageView;

public interface ImageManager {

    /**
     * Integer keys 0 to 6 for the int options argument; the implementation maps each to one shared
     * preset, and any other value matches no preset.
     */
    int NO_BORDER_OPTION_IMAGES = 0;
    int WHITE_BORDER_OPTION_IMAGES = 1;
    int CHOICE_ADS_OPTION_IMAGES = 2;
    int NOW_OPTION_IMAGES = 3;
    int HOME_AVATAR_OPTIONS = 4;
    int PROFILE_OPTIONS = 5;
    int NO_PLACEHOLDER_RECT_OPTION_IMAGES = 6;

    /**
     * Initialises the loader; the shown implementation ignores every other call until this has
     * run.
     */
    void init(@NonNull Context applicationContext);
    void stop();

    void loadImage(@Nullable String uri, @Nullable ImageLoadingListener listener);

    void displayImage(@Nullable String uri, @NonNull ImageView imageView);
    void displayImage(@DrawableRes int drawableId, @NonNull ImageView imageView, int options);
    void displayImage(@Nullable String uri, @NonNull ImageView imageView, int options);
    void displayImage(@Nullable String uri, @NonNull ImageView imageView, int options, @Nullable ImageLoadingListener listener);
    void displayImage(@Nullable String uri, @NonNull ImageView imageView, @Nullable ImageLoadingListener listener);
    void displayImageWithPlaceholder(@Nullable String uri, @NonNull ImageView imageView, @DrawableRes int placeholderResId);
    void displayBlurImageWithPlaceholder(@Nullable String uri, @NonNull ImageView imageView, @DrawableRes int placeholderResId);
    void displayBlurImage(@DrawableRes int drawableId, @NonNull ImageView imageView);

    void removeFromCache(@Nullable String url);
}
