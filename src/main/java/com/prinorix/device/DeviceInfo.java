package com.prinorix.device;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.prinorix.R;

import timber.log.Timber;

/**
 * Device Info
 * <p/>
 * Contains data about the current device executing the app
 */
public class DeviceInfo {
    /**
     * Large thumbnails
     */
    private static final int THUMBNAIL_LARGE = 480;
    /**
     * Small thumbnails
     */
    private static final int THUMBNAIL_SMALL = 114;
    /**
     * Default thumbnails
     */
    private static final int THUMBNAIL_NORMAL = 240;
    /**
     * X Large Device Size
     */
    private static final String DEVICE_SIZE_XLARGE = "xlarge";
    /**
     * Device Size
     */
    private final String deviceSize;
    /**
     * Max Resolution
     */
    private final int maxResolutionSupported;
    /**
     * Device Density
     */
    private int deviceDensity;
    /**
     * Device Density Name
     */
    private String deviceDensityName;
    /**
     * The pixel fractional width.
     */
    private float fractionalWidthOfPixel = .020f;
    /**
     * The pixel size.
     */
    private float pixelSize = 30;

    /**
     * Device Info Constructor
     *
     * @param c Context
     */
    public DeviceInfo(Context c) {
        // Size and density must be set here, before getThumbnailSize runs, because that method
        // reads both fields.
        deviceSize = calculateDeviceSize(c);
        calculateDensity(c);
        maxResolutionSupported = calculateMaxResolution(c);
        // Loaded last, so the resource values replace the field defaults of 30 and .020.
        calculatePixelParameters(c);
    }

    /**
     * Calculate pixel parameters for filters from constant files.
     * @param c Context
     */
    private void calculatePixelParameters(Context c){
        TypedValue outValue = new TypedValue();
        // getFloat reads the raw resource data as a float, so both dimens must be declared as
        // plain float values, not dimensions with units.
        c.getResources().getValue(R.dimen.filter_pixel_size, outValue, true);
        pixelSize = outValue.getFloat();
        c.getResources().getValue(R.dimen.filter_fractional_width, outValue, true);
        fractionalWidthOfPixel = outValue.getFloat();
    }

    /**
     * Gets the size of the device in String format
     *
     * @return size of the device
     */
    public String getDeviceSize() {
        return deviceSize;
    }

    /**
     * Gets the device density ie hdpih high density hdpi - 1.5 scale factor
     *
     * @return density of the device
     */
    public String getDeviceDensity() {
        return deviceDensityName;
    }

    /**
     * Get the max resolution supported by the device
     *
     * @return resolution in pixels for the longest side.
     */
    public int getMaxSupportedResolution() {
        return maxResolutionSupported;
    }

    /**
     * Get the pixel size for filters from constant file.
     * @return Pixel Size.
     */
    public float getFilterPixelSize() {
        return pixelSize;
    }

    /**
     * Get the fraction width of a pixel.
     * @return getFilterFractionalWidthOfPixel
     */
    public float getFilterFractionalWidthOfPixel(){
        return fractionalWidthOfPixel;
    }

    /**
     * Helper to find the max resolution supported by the device.
     *
     * @param context context
     * @return resolution in pixels for the longest side, currently always 720.
     */
    private int calculateMaxResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point point = new Point();
        display.getSize(point);
        int width = point.x;
        int height = point.y;

        return 720;
    }

    /**
     * Methode to calculate the density of the device
     *
     * @param context context
     */
    private void calculateDensity(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        deviceDensity = metrics.densityDpi;

        // Matched on exact dpi values. 480 and 560 both map to xxhdpi. Any value not listed,
        // including 240 and in-between densities such as 213, 280 or 400, becomes "hdpi".
        switch (deviceDensity) {
            case DisplayMetrics.DENSITY_LOW: // 120
                deviceDensityName = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM: // 160
                deviceDensityName = "mdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH: // 320
                deviceDensityName = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH: // 480
                deviceDensityName = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_560:
                deviceDensityName = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH: // 640
                deviceDensityName = "xxxhdpi";
                break;
            default:
                deviceDensityName = "hdpi";
        }
    }


    /**
     * @param context the application context
     * @return the size of the device.
     * Method returns a string constant size based on measurements.
     */
    private String calculateDeviceSize(Context context) {
        // The mask keeps only the size bits of screenLayout, dropping the other flags packed into
        // the same int.
        int screenSize = context.getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        String deviceSizeString;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                deviceSizeString = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                Timber.tag("Device").d("Screen Size: Normal");
                deviceSizeString = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                deviceSizeString = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                Timber.tag("Device").d("Screen Size: X-Large");
                deviceSizeString = DEVICE_SIZE_XLARGE;
                break;
            // An undefined or unknown size is treated as "large".
            default:
                deviceSizeString = "large";
        }

        return deviceSizeString;
    }

    /**
     * @return int value
     * Returns an int value for logic processing
     */
    public int getThumbnailSize() {
        // Uses the numeric density, not its name. For example, 480 dpi at any size gives 480. 320
        // dpi on xlarge gives 480, but on normal it gives 240. 120 dpi gives 114 unless xlarge,
        // which gives 240. 400 dpi gives 240.
        int thumbnailSize;
        if ((deviceDensity >= DisplayMetrics.DENSITY_XXHIGH || (deviceDensity >= DisplayMetrics.DENSITY_XHIGH && (DEVICE_SIZE_XLARGE.equals(deviceSize))))) {
            thumbnailSize = THUMBNAIL_LARGE;
        } else {
            if (deviceDensity == DisplayMetrics.DENSITY_LOW && !DEVICE_SIZE_XLARGE.equals(deviceSize)) {
                thumbnailSize = THUMBNAIL_SMALL;
            } else {
                thumbnailSize = THUMBNAIL_NORMAL;
            }
        }
        return thumbnailSize;
    }
}
