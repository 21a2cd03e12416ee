/*
 * Loads TrueType fonts from the "fonts" assets folder and wraps each with a color and pixel size
 * in an immutable Font. A raw name is first normalized by getSimpleName, then loadFont builds the
 * asset path and falls back to Typeface.DEFAULT on failure. getFont caches one Font per simplified
 * name, and the six role setters each load a fresh Font, keep it in a field and also store it
 * under a name+color+size key. A role getter returns null until its setter has been called with a
 * usable context.
 */
package com.prinorix.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.prinorix.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FontManager {
    private static final String FONT_DIR = "fonts";
    private static final String FONT_EXT = "ttf";
    /**
     * Cache of loaded fonts with two key forms: getFont uses the bare simplified name, and
     * registerFont uses the name with color and size appended, so the two never overwrite each
     * other.
     */
    private final Map<String, Font> loadedFonts = new HashMap<>();
    private final Context appContext;
    /**
     * Role fonts: each stays null until its setter succeeds and is replaced on every later call.
     */
    private Font primaryFont;
    private Font primaryItalicFont;
    private Font secondaryFont;
    private Font secondaryItalicFont;
    private Font errorFont;
    private Font navFont;

    public FontManager(@NonNull final Context appContext) {
        this.appContext = appContext;
    }

    private Font getFont(@NonNull String fontName, @Nullable String fontColor,
                         @Nullable Integer fontSize) {
        // getSimpleName always returns a String, so the fallback branch below is reached only when
        // appContext is null.
        String simplifiedFontName = getSimpleName(fontName);
        final Font font;

        if (simplifiedFontName != null &&
                appContext != null) {
            // Color and size matter only on the first load of a name. Later calls return the
            // cached Font unchanged, even if they ask for a different color or size.
            if (!loadedFonts.containsKey(simplifiedFontName)) {
                loadedFonts.put(simplifiedFontName, loadFont(simplifiedFontName, fontColor, fontSize));
            }
            font = loadedFonts.get(simplifiedFontName);
        } else {
            // load fallback font
            font = getFont("ubuntu-r", null, null);
        }

        return font;
    }

    public Font getFont(@NonNull String fontName) {
        // Greek always uses the fallback font
        if (Locale.getDefault().getDisplayLanguage(Locale.ENGLISH).equalsIgnoreCase("Greek")) {
            return getFont("ubuntu-r", null, null);
        } else {
            // The public lookup always passes null color and size, so a first load here gives
            // black text at the default_text_size dimension.
            return getFont(fontName, null, null);
        }
    }

    public void setPrimaryFont(@NonNull String fontName, @Nullable String fontColor,
                               @Nullable Integer fontSize) {
        String simplifiedFontName = getSimpleName(fontName);
        if (simplifiedFontName != null &&
                appContext != null) {
            // Setters skip the getFont cache and always build a new Font, so the requested color
            // and size are always applied.
            primaryFont = loadFont(simplifiedFontName, fontColor, fontSize);
            registerFont(primaryFont);
        }
    }

    public void setPrimaryItalicFont(@NonNull String fontName, @Nullable String fontColor,
                                     @Nullable Integer fontSize) {
        String simplifiedFontName = getSimpleName(fontName);
        if (simplifiedFontName != null &&
                appContext != null) {
            primaryItalicFont = loadFont(simplifiedFontName, fontColor, fontSize);
            registerFont(primaryItalicFont);
        }
    }

    public void setSecondaryFont(@NonNull String fontName, @Nullable String fontColor,
                                 @Nullable Integer fontSize) {
        String simplifiedFontName = getSimpleName(fontName);
        if (simplifiedFontName != null &&
                appContext != null) {
            secondaryFont = loadFont(simplifiedFontName, fontColor, fontSize);
            registerFont(secondaryFont);
        }
    }

    public void setSecondaryItalicFont(@NonNull String fontName, @Nullable String fontColor,
                                       @Nullable Integer fontSize) {
        String simplifiedFontName = getSimpleName(fontName);
        if (simplifiedFontName != null &&
                appContext != null) {
            secondaryItalicFont = loadFont(simplifiedFontName, fontColor, fontSize);
            registerFont(secondaryItalicFont);
        }
    }

    public void setErrorFont(@NonNull String fontName, @Nullable String fontColor,
                                       @Nullable Integer fontSize) {
        String simplifiedFontName = getSimpleName(fontName);
        if (simplifiedFontName != null &&
                appContext != null) {
            errorFont = loadFont(simplifiedFontName, fontColor, fontSize);
            registerFont(errorFont);
        }
    }

    public void setNavTitleFont(@NonNull String fontName, @Nullable String fontColor,
                                       @Nullable Integer fontSize) {
        String simplifiedFontName = getSimpleName(fontName);
        if (simplifiedFontName != null &&
                appContext != null) {
            navFont = loadFont(simplifiedFontName, fontColor, fontSize);
            registerFont(navFont);
        }
    }

    private void registerFont(Font font) {
        // Key example: "ubuntur" in black (Color.BLACK is -16777216) at size 14 gives
        // "ubuntur-1677721614".
        loadedFonts.put(font.getSimplifiedFileName() + font.getColor() + font.getSize() , font);
    }

    public Font getPrimaryFont() {
        return primaryFont;
    }

    public Font getPrimaryItalicFont() {
        return primaryItalicFont;
    }

    public Font getSecondaryFont() {
        return secondaryFont;
    }

    public Font getSecondaryItalicFont() {
        return secondaryItalicFont;
    }

    public Font getErrorFont() {
        return errorFont;
    }

    public Font getNavTitleFont() {
        return navFont;
    }

    private Font loadFont(@NonNull String simplifiedFontName, @Nullable String fontColor,
                          @Nullable Integer fontSize) {
        Typeface typeFace;
        try {
            // Example: "ubuntur" resolves to the asset "fonts/ubuntur.ttf", so asset files must be
            // named in simplified form with a lowercase .ttf extension.
            typeFace = Typeface.createFromAsset(
                    appContext.getAssets(),
                    FONT_DIR + File.separator + simplifiedFontName + "." + FONT_EXT);
        } catch (RuntimeException e) {
            // could not load font
            typeFace = Typeface.DEFAULT;
        }

        return new Font(simplifiedFontName,
                typeFace,
                !TextUtils.isEmpty(fontColor) ? Utils.parseColor(fontColor) : Color.BLACK,
                fontSize != null ? fontSize : appContext.getResources().getDimensionPixelSize(R.dimen.default_text_size));
    }

    private String getSimpleName(@NonNull String fontName) {
        // Example: " Ubuntu_Bold.TTF " is trimmed, lowercased to "ubuntu_bold.ttf", loses the
        // underscore and then ".ttf", giving "ubuntubold"; "ubuntu-r" becomes "ubuntur". The
        // ".ttf" and ".otf" patterns match anywhere in the name, not only at the end.
        return fontName.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll(" ", "")
                .replace("_", "")
                .replaceAll("\\." + "ttf", "") // removing the "."
                .replaceAll("\\." + "otf", "")
                .replace("-", "");
    }

    /**
     * Immutable value holding a typeface, its simplified name, a packed ARGB color and a size in
     * pixels; only FontManager's package can construct one.
     */
    public static class Font {

        private final Typeface typeface;
        private final String name;
        @ColorInt
        private final int color;
        private final int size;

        Font(String fontName, Typeface typeface, int color, int size) {
            this.name = fontName;
            this.typeface = typeface;
            this.color = color;
            this.size = size;
        }

        public Typeface getTypeFace() {
            return typeface;
        }

        @ColorInt
        public int getColor() {
            return color;
        }

        public int getSize() {
            return size;
        }

        public String getSimplifiedFileName() {
            return name;
        }
    }
}
