/*
 * Implements the image manager on top of the Universal Image Loader singleton. init builds the
 * loader configuration and must run first: every other public method checks isInited and does
 * nothing until then. The display methods either pick one of the shared static presets through
 * getOptions, using the interface's integer keys, or build options per call. The listener-taking
 * methods wrap the caller's listener in a loader listener that forwards each callback. Several
 * display methods clear the loader's whole memory cache before loading, and removeFromCache
 * deletes only the disk copy.
 */
package com.prinorix.ui.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.memory.impl.LargestLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public final class UILImageManagerImpl implements ImageManager {

    /**
     * Pixel sizes read from dimension resources when the class loads, so App.getInstance() must
     * already return a live instance then; they sit above the presets because static initializers
     * run in textual order and the presets read them.
     */
    private static int pxRadiusRectShadow = App.getInstance().getResources().getDimensionPixelSize(R.dimen.radius_rect_shadow);
    private static int pxRadiusFeaturedShadow = App.getInstance().getResources().getDimensionPixelSize(R.dimen.radius_featured_shadow);
    private static int pxRadiusRectAvatarSmall = App.getInstance().getResources().getDimensionPixelSize(R.dimen.radius_rect_avatar_small);

    /**
     * The profile placeholder covers loading, empty URI and failure; images are cached in memory
     * and on disk, decoded as RGB_565 (2 bytes per pixel, no alpha) and drawn by the rounded
     * displayer with the rect-shadow radius.
     */
    private static final DisplayImageOptions PROFILE_OPTIONS = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.profile_placeholder)
            .showImageForEmptyUri(R.drawable.profile_placeholder)
            .showImageOnFail(R.drawable.profile_placeholder)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(pxRadiusRectShadow, 0, 0))
            .build();

    /**
     * Same shape as the profile preset, with the square placeholder and the small-avatar radius.
     */
    private static final DisplayImageOptions HOME_AVATAR_OPTIONS = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.square_placeholder)
            .showImageForEmptyUri(R.drawable.square_placeholder)
            .showImageOnFail(R.drawable.square_placeholder)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(pxRadiusRectAvatarSmall, 0, 0))
            .build();

    /**
     * Generic placeholder for all three states, cached in both tiers, RGB_565, with no displayer
     * set.
     */
    private static final DisplayImageOptions NO_BORDER_OPTION_IMAGES = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.placeholder)
            .showImageForEmptyUri(R.drawable.placeholder)
            .showImageOnFail(R.drawable.placeholder)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

    /**
     * Sets only caching: no placeholders, bitmap config or displayer.
     */
    private static final DisplayImageOptions NO_PLACEHOLDER_RECT_OPTION_IMAGES = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    /**
     * Caching is off in both tiers, so every display with this preset fetches from the URI source
     * again; the empty drawable fills loading, empty and failed states.
     */
    private static final DisplayImageOptions WHITE_BORDER_OPTION_IMAGES = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.empty)
            .showImageForEmptyUri(R.drawable.empty)
            .showImageOnFail(R.drawable.empty)
            .cacheInMemory(false)
            .cacheOnDisc(false)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(0, 7, Color.WHITE))
            .build();

    /**
     * Like the white-border preset but with the avatar placeholder, displayer arguments 0, 6 and
     * white, and caching on in both tiers.
     */
    private static final DisplayImageOptions CHOICE_ADS_OPTION_IMAGES = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.avatar_placeholder)
            .showImageForEmptyUri(R.drawable.avatar_placeholder)
            .showImageOnFail(R.drawable.avatar_placeholder)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .displayer(new RoundedBitmapDisplayer(0, 6, Color.WHITE))
            .build();

    /**
     * IN_SAMPLE_INT shrinks the decode by a whole-number factor; the result is framed in white,
     * cached in memory only, with the square placeholder on failure and no stub.
     */
    private static final DisplayImageOptions NOW_OPTION_IMAGES = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .displayer(
                    new BitmapDisplayer() {
                        @Override
                        public Bitmap display(Bitmap bitmap, ImageView imageView, LoadedFrom loadedFrom) {

                            // A ShapeDrawable with no shape fills its bounds as a rectangle in its
                            // paint colour, giving a white backdrop.
                            ShapeDrawable border = new ShapeDrawable();
                            border.getPaint().setColor(Color.WHITE);

                            BitmapDrawable bitmapDrawable = new BitmapDrawable(App.getInstance().getResources(), bitmap);
                            Drawable[] layers = {border, bitmapDrawable};

                            // Layer 0 (white) covers the full bounds while layer 1 (the bitmap) is
                            // inset 10 px on every side, so a 10 px white frame shows; a 200 x 200
                            // drawable draws the bitmap into 180 x 180.
                            LayerDrawable layerDrawable = new LayerDrawable(layers);
                            layerDrawable.setLayerInset(0, 0, 0, 0, 0);
                            layerDrawable.setLayerInset(1, 10, 10, 10, 10);

                            // The layered drawable is set on the view directly and the bitmap is
                            // returned unchanged.
                            imageView.setImageDrawable(layerDrawable);
                            return bitmap;
                        }
                    }
            )
            .cacheInMemory(true)
            .cacheOnDisc(false)
            .showImageOnFail(R.drawable.square_placeholder)
            .build();

    /**
     * Must run before any other call, with the application context; the disk cache lives in the
     * app's cache directory.
     */
    @Override
    public void init(@NonNull Context applicationContext) {
        final File cacheDir = StorageUtils.getCacheDirectory(applicationContext);

        final ImageLoader imageLoader = ImageLoader.getInstance();
        // Decoded images kept in memory are capped at 480 x 320 and disk copies are resized to the
        // same cap as PNG, which ignores the quality 75. Memory keeps one size per URI, three
        // threads load, and the memory cache holds at most 3 * 1024 * 1024 = 3,145,728 bytes,
        // evicting the largest bitmap first; the disk cache has no limit. The default options
        // serve calls that pass none, such as loadImage and the uri-with-listener displayImage.
        final ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(applicationContext)
                .memoryCacheExtraOptions(480, 320) // max width, max height
                .discCacheExtraOptions(480, 320, Bitmap.CompressFormat.PNG, 75, null)
                .denyCacheImageMultipleSizesInMemory()
                .threadPoolSize(3)
                .memoryCache(new LargestLimitedMemoryCache(3 * 1024 * 1024))
                .discCache(new UnlimitedDiscCache(cacheDir))
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .cacheInMemory(true)
                                .cacheOnDisc(true)
                                .showStubImage(R.drawable.empty)
                                .showImageForEmptyUri(R.drawable.empty)
                                .showImageOnFail(R.drawable.empty)
                                .build()
                ).build();

        imageLoader.init(config);
    }

    /**
     * The guard makes stop before init a no-op.
     */
    @Override
    public void stop() {
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().stop();
        }
    }

    @Override
    public void displayImage(@Nullable String uri, @NonNull ImageView imageView) {

        // Clears the loader's entire memory cache, not just this URI, on every call; the image
        // itself is not kept in memory, so it comes from disk or network each time.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            // ARGB_8888 (4 bytes per pixel, with alpha) is chosen when the theme has round
            // corners, otherwise RGB_565; a null theme counts as no round corners.
            Bitmap.Config imageConfig = Bitmap.Config.RGB_565;
            if (ConfigurationManager.getTheme() != null && ConfigurationManager.getTheme().getRoundCorners()) {
                imageConfig = Bitmap.Config.ARGB_8888;
            }

            ImageLoader.getInstance().displayImage(uri, imageView, new DisplayImageOptions.Builder()
                    .bitmapConfig(imageConfig)
                    .cacheInMemory(false)
                    .cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.EXACTLY).build());
        }
    }

    /**
     * Same flow as displayImage(uri, view), with the given drawable shown while loading, for a
     * null or empty URI and on failure.
     */
    @Override
    public void displayImageWithPlaceholder(@Nullable String uri, @NonNull ImageView imageView, @DrawableRes int placeholderResId) {

        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            Bitmap.Config imageConfig = Bitmap.Config.RGB_565;
            if (ConfigurationManager.getTheme() != null && ConfigurationManager.getTheme().getRoundCorners()) {
                imageConfig = Bitmap.Config.ARGB_8888;
            }

            ImageLoader.getInstance().displayImage(uri, imageView, new DisplayImageOptions.Builder()
                    .showStubImage(placeholderResId)
                    .showImageForEmptyUri(placeholderResId)
                    .showImageOnFail(placeholderResId)
                    .bitmapConfig(imageConfig)
                    .cacheInMemory(false)
                    .cacheOnDisc(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build());
        }
    }

    @Override
    public void displayBlurImageWithPlaceholder(@Nullable String uri, @NonNull ImageView imageView, @DrawableRes int placeholderResId) {

        // Unlike the two methods above, leaves the memory cache alone, caches this image in both
        // tiers and passes it through BlurDisplayer.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(uri, imageView, new DisplayImageOptions.Builder()
                    .showStubImage(placeholderResId)
                    .showImageForEmptyUri(placeholderResId)
                    .showImageOnFail(placeholderResId)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new BlurDisplayer())
                    .build());
        }
    }

    @Override
    public void displayBlurImage(@DrawableRes int drawableId, @NonNull ImageView imageView) {

        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage("drawable://" + drawableId, imageView, new DisplayImageOptions.Builder()
                    .showStubImage(drawableId)
                    .cacheInMemory(true)
                    .cacheOnDisc(true)
                    .displayer(new BlurDisplayer())
                    .build());
        }
    }

    @Override
    public void displayImage(@Nullable String uri, @NonNull ImageView imageView, final int options) {

        // Clears all of the memory cache, then displays with the preset for the key; an unknown
        // key gets null options from getOptions.
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().clearMemoryCache();
            ImageLoader.getInstance().displayImage(uri, imageView, getOptions(options));
        }
    }

    @Override
    public void displayImage(@DrawableRes int drawableId, @NonNull ImageView imageView, final int options) {

        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage("drawable://" + drawableId, imageView, getOptions(options));
        }
    }

    @Override
    public void displayImage(@Nullable String uri, @NonNull ImageView imageView, int options, @Nullable final ImageLoadingListener listener) {

        if (ImageLoader.getInstance().isInited()) {
            // The adapter is installed even when listener is null and checks it on each callback;
            // failures reach the caller only as FailReason.toString().
            ImageLoader.getInstance().displayImage(uri, imageView, getOptions(options), new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                    if (listener != null) {
                        listener.onLoadingStarted(s, view);
                    }
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                    if (listener != null) {
                        listener.onLoadingFailed(s, view, failReason.toString());
                    }

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    if (listener != null) {
                        listener.onLoadingComplete(s, view, bitmap);
                    }

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                    if (listener != null) {
                        listener.onLoadingCancelled(s, view);
                    }

                }
            });
        }
    }

    @Override
    public void displayImage(@Nullable String uri, @NonNull ImageView imageView, @Nullable final ImageLoadingListener listener) {

        if (ImageLoader.getInstance().isInited()) {
            // Passes no options, so the init defaults apply; callbacks are forwarded as in the
            // overload above.
            ImageLoader.getInstance().displayImage(uri, imageView, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                    if (listener != null) {
                        listener.onLoadingStarted(s, view);
                    }
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                    if (listener != null) {
                        listener.onLoadingFailed(s, view, failReason.toString());
                    }

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    if (listener != null) {
                        listener.onLoadingComplete(s, view, bitmap);
                    }

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                    if (listener != null) {
                        listener.onLoadingCancelled(s, view);
                    }

                }
            });
        }
    }

    @Override
    public void removeFromCache(@Nullable String url) {

        // Deletes only the disk-cached file; any memory copy stays and the delete result is
        // ignored. A null or empty URL does nothing.
        if (!TextUtils.isEmpty(url) && ImageLoader.getInstance().isInited()) {
            File imgFile = ImageLoader.getInstance().getDiscCache().get(url);
            if (imgFile != null && imgFile.exists()) {
                imgFile.delete();
            }
        }
    }

    @Override
    public void loadImage(@Nullable String uri, @Nullable final ImageLoadingListener listener) {

        if (ImageLoader.getInstance().isInited()) {
            // Loads a bitmap with no target view through the same forwarding adapter; no options
            // are passed, so the init defaults apply.
            ImageLoader.getInstance().loadImage(uri, new com.nostra13.universalimageloader.core.assist.ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                    if (listener != null) {
                        listener.onLoadingStarted(s, view);
                    }
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                    if (listener != null) {
                        listener.onLoadingFailed(s, view, failReason.toString());
                    }

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    if (listener != null) {
                        listener.onLoadingComplete(s, view, bitmap);
                    }

                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                    if (listener != null) {
                        listener.onLoadingCancelled(s, view);
                    }

                }
            });
        }
    }

    /**
     * Maps an interface key to a shared static preset, e.g. 3 returns the white-frame NOW preset;
     * the same instances are reused on every call, and a key outside 0 to 6 matches no case and
     * returns null.
     */
    private DisplayImageOptions getOptions(int options) {

        DisplayImageOptions displayImageOptions = null;

        // The option fields shadow the interface constants, so the keys are qualified
        switch (options) {
            case ImageManager.NO_BORDER_OPTION_IMAGES:
                displayImageOptions = NO_BORDER_OPTION_IMAGES;
                break;
            case ImageManager.WHITE_BORDER_OPTION_IMAGES:
                displayImageOptions = WHITE_BORDER_OPTION_IMAGES;
                break;
            case ImageManager.CHOICE_ADS_OPTION_IMAGES:
                displayImageOptions = CHOICE_ADS_OPTION_IMAGES;
                break;
            case ImageManager.NOW_OPTION_IMAGES:
                displayImageOptions = NOW_OPTION_IMAGES;
                break;
            case ImageManager.HOME_AVATAR_OPTIONS:
                displayImageOptions = HOME_AVATAR_OPTIONS;
                break;
            case ImageManager.PROFILE_OPTIONS:
                displayImageOptions = PROFILE_OPTIONS;
                break;
            case ImageManager.NO_PLACEHOLDER_RECT_OPTION_IMAGES:
                displayImageOptions = NO_PLACEHOLDER_RECT_OPTION_IMAGES;
                break;
        }

        return displayImageOptions;
    }

}
