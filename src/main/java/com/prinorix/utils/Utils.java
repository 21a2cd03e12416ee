/*
 * Static helpers shared across the app: time-text formatting, unit and screen-percent conversions,
 * lookup of drawables and strings by resource name, colour parsing, theme-coloured backgrounds and
 * progress drawables, font styling, keyboard control and activity launching. The class holds no
 * fields. Screen-percent sizes read the device size from App. parseColor checks a flag in Common
 * to pick the channel order, so setBackground and generateProgressEpisodeDrawable both follow that
 * flag.
 */
package com.prinorix.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.Locale;

public class Utils {
    /**
     * The input is split as a count of seconds. For example, 3725 gives 1 hour, 2 minutes and 5
     * seconds, shown as "1:02:05". The value 125 has no hours, so it gives "2:05". Numbers use the
     * default locale.
     */
    public static String stringForTime(int timeMs) {
        StringBuilder formatBuilder = new StringBuilder();
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
        int totalSeconds = timeMs;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%d:%02d", minutes, seconds).toString();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        // Reads the global airplane-mode setting. A missing value counts as 0 (off), and any
        // non-zero value means on.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static float pixelsToSp(float px) {
        // Uses the system display metrics rather than a context's, so the user's font scale is
        // included. For example, 30 px at a scaled density of 1.5 gives 20 sp.
        float scaledDensity = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return px / scaledDensity;
    }

    public static int spToPixels(float sp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    public static int convertDpToPixels(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
    }

    public static int getFocusBorderThickness() {
        // The theme gives the border thickness as a percent of screen width, not in pixels.
        return percentFromScreenWidth(ConfigurationManager.getTheme().getFocusBorderThickness());
    }

    public static int percentFromScreenWidth(float percentValue) {
        // The fraction is cut off, not rounded. For example, a 1920-pixel width at 0.5 percent
        // gives 9.6, which becomes 9.
        return (int) (App.getInstance().getDeviceSize().x * percentValue / 100);
    }

    public static int percentFromScreenHeight(float percentValue) {
        return (int) (App.getInstance().getDeviceSize().y * percentValue / 100);
    }

    public static int pointToPixels(float point) {
        // first convert point to dp
        float dp = point / 2;
        // than convert dp to pixels
        dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().getDisplayMetrics());
        return (int) dp;
    }

    @DrawableRes
    public static int getDrawableResId(@Nullable final Context context,
                                       @Nullable final String drawableName) {
        // Returns 0 for a null context, a null or empty name, or a name with no matching drawable,
        // because getIdentifier also returns 0 when nothing matches.
        if (context == null || TextUtils.isEmpty(drawableName)) {
            return 0;
        }
        return context.getResources().getIdentifier(drawableName,
                "drawable",
                context.getPackageName());
    }

    public static Drawable getDrawableByName(@Nullable final Context context,
                                             @Nullable final String drawableName) {

        if (context == null || TextUtils.isEmpty(drawableName)) {
            return null;
        }

        int res = context.getResources().getIdentifier(drawableName,
                "drawable",
                context.getPackageName());
        // A name with no matching drawable gives null. From Lollipop on, the context's themed
        // getDrawable is used; older versions fall back to the Resources method.
        if (res != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return context.getDrawable(res);
            } else {
                return context.getResources().getDrawable(res);
            }
        } else {
            return null;
        }
    }

    @StringRes
    public static int getStringResId(@Nullable final Context context,
                                     @Nullable final String stringName) {
        if (context == null || TextUtils.isEmpty(stringName)) {
            return 0;
        }
        return context.getResources().getIdentifier(stringName,
                "string",
                context.getPackageName());
    }

    public static String getStringByName(@Nullable final Context context,
                                         @Nullable final String stringName) {
        // A null context or empty name gives an empty string, never null.
        if (context == null || TextUtils.isEmpty(stringName)) {
            return "";
        }

        String result;

        // A name containing "::" is treated as a key. Every "::" is removed and the rest is looked
        // up as a string resource, so "::welcome" returns the text for "welcome". If no such
        // resource exists, the stripped name itself is returned.
        if (!TextUtils.isEmpty(stringName) && stringName.contains("::")) {
            String localizedStringName = stringName.replaceAll("::", "");
            int resId = getStringResId(context, localizedStringName);
            if (resId != 0) {
                result = context.getString(resId);
            } else {
                result = stringName.replaceAll("::", "");
            }
        } else if(!TextUtils.isEmpty(stringName)){
            // A name without "::" has nothing to strip, so it comes back unchanged.
            result = stringName.replaceAll("::", "");
        } else {
            result = "";
        }

        return result;
    }

    public static void setBackground(@NonNull Context context, @NonNull View view, @NonNull String background) {
        final Drawable bgDrawables[];

        // A value starting with "#" is parsed as a colour. Any other value must name an existing
        // drawable, because its constant state is read right away.
        if (background.startsWith("#")) {
            bgDrawables = new ColorDrawable[]{new ColorDrawable(parseColor(background)), new ColorDrawable(parseColor(background))};
        } else {
            Drawable drawable = getDrawableByName(context, background);
            // The second layer is a mutated copy made from the constant state, so changing one
            // layer's state does not change the other.
            bgDrawables = new Drawable[]{drawable, drawable.getConstantState().newDrawable().mutate()};
        }

        // Both layers look the same, so the view shows the same background at either end of the
        // transition.
        TransitionDrawable transitionDrawable = new TransitionDrawable(bgDrawables);

        //noinspection deprecation
        view.setBackgroundDrawable(transitionDrawable);
    }

    @ColorInt
    public static int parseColor(@NonNull String color) {
        // With the flag set, 8-digit values put alpha last (RRGGBBAA). Otherwise the platform
        // parser is used, which puts alpha first (AARRGGBB) and also accepts colour names.
        return Common.IS_USE_RRGGBBAA_COLOR_SCHEME ? parseRGBAColor(color) : Color.parseColor(color);
    }

    @ColorInt
    public static int parseRGBAColor(@NonNull String color) {
        // Every "#" is removed. Non-hex text makes Long.parseLong throw NumberFormatException
        // before the length check runs.
        String s = color.trim().replaceAll("#", "");
        long col = Long.parseLong(s, 16);
        int alpha, red, green, blue;

        switch (s.length()) {
            case 3:
                // In the short form each digit is doubled by multiplying by 0x11. For example,
                // "F80" gives red 0xFF, green 0x88 and blue 0x00, fully opaque.
                red = (int) (((col & 0xF00) >> 8) * 0x11);
                green = (int) (((col & 0x0F0) >> 4) * 0x11);
                blue = (int) ((col & 0x00F) * 0x11);
                return Color.rgb(red, green, blue);
            case 6:
                red = (int) ((col >> 16) & 0xFF);
                green = (int) ((col >> 8) & 0xFF);
                blue = (int) (col & 0xFF);
                return Color.rgb(red, green, blue);
            case 8:
                // In the 8-digit form alpha is the last byte. For example, "FF000080" gives red
                // 255 at alpha 128.
                red = (int) ((col >> 24) & 0xFF);
                green = (int) ((col >> 16) & 0xFF);
                blue = (int) ((col >> 8) & 0xFF);
                alpha = (int) (col & 0xFF);
                return Color.argb(alpha, red, green, blue);
            default:
                throw new IllegalArgumentException("Unknown color");
        }
    }

    @ColorInt
    public static int parseColorWithAlpha(@NonNull String color, float alpha) {
        String s = color.trim().replaceAll("#", "");
        // Only six hex digits are accepted. The alpha comes entirely from the float argument.
        if (s.length() != 6) {
            throw new IllegalArgumentException("Unknown color: " + color + "." +
                    " Supported format are: #RRGGBB");
        }

        // Alpha is a fraction from 0 to 1, scaled and rounded. For example, 0.5 gives 127.5, which
        // rounds to 128.
        int alphaColor = Math.round(alpha * 255);
        int colorWithoutAlpha = Color.parseColor(color);
        return Color.argb(alphaColor, Color.red(colorWithoutAlpha), Color.green(colorWithoutAlpha), Color.blue(colorWithoutAlpha));
    }

    public static boolean isEnabledBlur() {
        // Blur stays disabled whatever the RenderScript support check returns.
        if (isSupportRenderScript()) {
        }
        return false;
    }

    private static boolean isSupportRenderScript() {

        ArrayList<String> abiList = new ArrayList<>();

        // Before Lollipop only the primary ABI is known. From Lollipop on, every supported ABI is
        // checked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            abiList.add(Build.CPU_ABI);
        } else {
            Collections.addAll(abiList, Build.SUPPORTED_ABIS);
        }

        return abiList.contains("x86") ||
                abiList.contains("x86_64") ||
                abiList.contains("mips") ||
                abiList.contains("arm64-v8a") ||
                abiList.contains("armeabi-v7a");
    }

    public static void startActivity(@NonNull Context context, Intent intent) {
        // Launching from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or the
        // platform throws. setFlags replaces any flags the intent already had.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static int getStatusBarHeight() {
        int result = 0;
        // Reads the platform's own status-bar height dimension. Returns 0 if the platform does not
        // define it.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * This variant does not check for null and uses the given colour instead of the font's colour.
     * setTextSize takes the font size in sp.
     */
    public static void applyFont(final TextView tv, final FontManager.Font font, @ColorInt final int textColor) {
        tv.setTypeface(font.getTypeFace());
        tv.setTextSize(font.getSize());
        tv.setTextColor(textColor);
    }

    public static void applyFont(final TextView tv, final FontManager.Font font) {
        // If either argument is null, nothing is changed.
        if (tv != null && font != null) {
            tv.setTypeface(font.getTypeFace());
            tv.setTextSize(font.getSize());
            tv.setTextColor(font.getColor());
        }
    }

    public static Drawable generateProgressEpisodeDrawable(final Theme theme) {
        ShapeDrawable backgroundDrawable = new ShapeDrawable();
        backgroundDrawable.getPaint().setColor(parseColor(theme.getAppSecondaryColor()));

        ShapeDrawable progressDrawable = new ShapeDrawable();
        progressDrawable.getPaint().setColor(parseColor(theme.getAppColor()));

        // The progress layer is clipped horizontally from the start edge, so its drawable level (0
        // to 10000) sets how much of the app colour covers the secondary-colour background.
        ClipDrawable progressClip = new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        final LayerDrawable layer = new LayerDrawable(new Drawable[]{backgroundDrawable, progressClip});
        // The standard background and progress ids let a ProgressBar find the layers and set the
        // level of the progress layer.
        layer.setId(0, android.R.id.background);
        layer.setId(1, android.R.id.progress);

        return layer;
    }


    @NonNull
    public static String convertAllWordsToUpperCase(String source) {
        // Splitting on single spaces leaves empty pieces where spaces repeat, and those are
        // skipped. Each word keeps a trailing space, so "hello  world" becomes "Hello World ".
        // Capitals use the default locale.
        final String[] names = source.split(" ");

        final StringBuilder destName = new StringBuilder();
        for (String name : names) {
            if (name != null && name.length() > 0) {
                destName.append((String.valueOf(name.charAt(0))).toUpperCase());
                destName.append(name.substring(1));
                destName.append(" ");
            }
        }

        return destName.toString();
    }


    /**
     * @param v view
     */
    public static void showKeyboard(View v) {
        final InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput switches the keyboard's state using the forced-show flag, rather than
        // only showing it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm =
                (InputMethodManager) view.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard for the window holding this view, so the view must be attached to get
        // a window token.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
