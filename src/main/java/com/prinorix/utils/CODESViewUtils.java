/*
 * Static helpers that apply a single view property, each doing nothing when the view passed in is
 * null, so callers can pass views that may be missing from a layout.
 */
package com.prinorix.utils;

import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

@SuppressWarnings("WeakerAccess")
public class CODESViewUtils {
    /**
     * Provides a default drop shadow for a view. Each view may still tailor these settings as
     * otherwise needed.
     *
     * @param view Input to be modified.
     */
    public static void setDefaultShadowLayer(@Nullable final TextView view) {
        if (view != null) {
            // Uses a radius of 1, an offset of 2 on each axis, and opaque black.
            view.setShadowLayer(1.0f, 2, 2, 0xFF000000);
        }
    }

    public static void setText(@Nullable final TextView tv, @Nullable final String string) {
        if (tv != null) {
            tv.setText(string);
        }
    }

    /**
     * This overload takes a string resource id rather than text; the null check covers only the
     * view.
     */
    public static void setText(@Nullable final TextView tv, @StringRes int string) {
        if (tv != null) {
            tv.setText(string);
        }
    }

    public static void setBackground(@Nullable final View view, @ColorRes final int colorResource) {
        if (view != null) {
            view.setBackgroundResource(colorResource);
        }
    }

    public static void setImage(@Nullable final ImageView view, @DrawableRes final int imageResource) {
        if (view != null) {
            view.setImageResource(imageResource);
        }
    }

    public static void setBackgroundColor(@Nullable final View view, @ColorInt final int color) {
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    public static void setVisibility(@Nullable final View view, final int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * A null listener is passed on to the view as is.
     */
    public static void setOnClickListener(@Nullable final View view, @Nullable final View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Returns true only when both the view and the typeface are non-null and the typeface was
     * applied; otherwise it changes nothing and returns false.
     */
    public static boolean setTypeface(@Nullable final TextView tv, @Nullable final Typeface typeface) {
        boolean retval = false;

        if (tv != null && typeface != null) {
            tv.setTypeface(typeface);
            retval = true;
        }

        return retval;
    }
}
