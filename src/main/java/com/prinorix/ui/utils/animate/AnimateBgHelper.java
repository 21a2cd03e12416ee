/*
 * Tints a set of two-layer transition backgrounds for each app section and cross-fades between
 * tints. A section name is lowercased and looked up in a static table of three-number colour
 * adjustments, and each adjustment is turned into a ColorFilter. Each registered
 * TransitionDrawable gets the previous filter on its first layer and the new one on its second,
 * then runs a one-second transition. The last applied filter is kept so the next change fades from
 * it. A Handler-driven loop can instead rotate the hue every second until it is toggled off.
 */
package com.prinorix.ui.utils.animate;

import android.graphics.ColorFilter;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.prinorix.ui.utils.ColorFilterGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class AnimateBgHelper {
    /**
     * Transition length in milliseconds, also used as the repost interval of the hue loop so each
     * fade ends as the next begins.
     */
    public static final int ANIMATION_DURATION = 1000;

    /**
     * Keys must be lowercase, because lookups lowercase the section name first.
     */
    public static final HashMap<String, float[]> backgroundsMap = new HashMap<String, float[]>();

    static {
        //TODO проверить все фоны!!!
        //HUE=(x,y,z) :
        //x - hue
        //y - contrast/saturation
        //z - brightness
        //(if saturation==0 - no color!)
        backgroundsMap.put("home", new float[] { 0, 1, 0.0f });

        backgroundsMap.put("shows",                 new float[] { 20,    1.1f, -0.1f});
        backgroundsMap.put("games",                 new float[] { 0,     1.25f, 0.1f});
        backgroundsMap.put("radio",                 new float[] { 40,    1.25f, -0.1f});
        backgroundsMap.put("books",                 new float[] { -60,  1.25f, -0.3f});
        backgroundsMap.put("tools",                 new float[] { -160, 0.25f, -0.75f});
        backgroundsMap.put("search",                new float[] { 0, 1, 0});
        backgroundsMap.put("shows_all",             new float[] { 20, 1.25f, -0.2f});
        backgroundsMap.put("shows_boys",            new float[] { 20, 1.25f, -0.2f});
        backgroundsMap.put("shows_girls",           new float[] { 100, 1f, 0.5f});
        backgroundsMap.put("shows_action",          new float[] { 150, 1.25f, -0.8f});
        backgroundsMap.put("shows_comedy",          new float[] { -150, 1.5f, 0.1f});
        backgroundsMap.put("shows_preschool",       new float[] { 54, 2.1f, -0.3f});
        backgroundsMap.put("shows_educational",     new float[] { -60,  1.25f, -0.3f});
        backgroundsMap.put("shows_tg_ae",           new float[] { -30, 1.25f, -0.1f});
        backgroundsMap.put("shows_news",            new float[] { 150, 1.25f, -0.8f});
        backgroundsMap.put("shows_boomgoggles",     new float[] { 0, 1.25f, -0.1f});
        backgroundsMap.put("collections_null",      new float[] { 20,    1.1f, -0.1f});
        // Games
        backgroundsMap.put("games_all",             new float[] { 54, 1.75f, -0.2f});
        backgroundsMap.put("games_arcade",          new float[] { 53,  1.25f, 0.1f});
        backgroundsMap.put("games_puzzle",          new float[] { -100,  1f, -0.3f});
        backgroundsMap.put("games_strategy",        new float[] { 20, 1.5f, -0.9f});
        backgroundsMap.put("games_adventure",       new float[] { -150,  1f, -0.4f});
        backgroundsMap.put("games_sports",          new float[] { 190,  1f, -1.2f});

        //TODO Добавить недостающие значения!!!
    }

    /**
     * Starts as the neutral adjustment (no hue shift, contrast 1, no brightness change), the same
     * as the "home" entry, so the first fade begins from an untinted background.
     */
    private ColorFilter lastFilter = ColorFilterGenerator.adjustColor(0f, 1f, 0f);

    public void animateBackground(@NonNull String section) {
        Timber.d("animateBackground: %s", section);

        // Only a non-null result replaces the stored filter, so an unknown section leaves both the
        // background and the stored state unchanged.
        ColorFilter colorFilter = animateBackground(lastFilter, section);
        if (colorFilter != null)
            lastFilter = colorFilter;
    }

    private ColorFilter animateBackground(@NonNull ColorFilter lastFilter, @NonNull String section) {
        ColorFilter colorFilter = null;
        // Lowercasing with Locale.ENGLISH keeps the match independent of the device locale; for
        // example "Shows_All" finds "shows_all".
        float[] hsv = backgroundsMap.get(section.toLowerCase(Locale.ENGLISH));
        if (hsv == null)
            Timber.tag("RTA").e("Unknown section %s", section);
        else
            colorFilter = animateBackground(lastFilter, hsv);
        return colorFilter;
    }

    /**
     * While this is null, animation calls change nothing, so setDrawables must run before any tint
     * becomes visible.
     */
    private List<TransitionDrawable> mListDrawables;

    public void setDrawables(List<TransitionDrawable> mListDrawables) {
        this.mListDrawables = mListDrawables;
    }

    /**
     * Returns the new filter after applying it, or the passed filter unchanged when no drawables
     * are set; the assignment below changes only the parameter, so callers must store the result
     * themselves.
     */
    public ColorFilter animateBackground(@NonNull ColorFilter lastFilter, float[] hsv) {
        if (mListDrawables != null) {
            ColorFilter newColorFilter = ColorFilterGenerator.adjustColor(hsv[0], hsv[1], hsv[2]);
            for (TransitionDrawable td : mListDrawables) {
                // Layer 0 shows the old tint and layer 1 the new one, so the transition fades from
                // the current look to the new one.
                td.getDrawable(0).setColorFilter(lastFilter); // set previous filter
                td.getDrawable(1).setColorFilter(newColorFilter); // set new filter and animate
                td.startTransition(ANIMATION_DURATION);
            }
            lastFilter = newColorFilter;
        }
        return lastFilter;
    }

    /**
     * Created with no Looper argument, so it posts to the looper of the thread that builds this
     * helper.
     */
    private final Handler easterEggHandler = new Handler();
    /**
     * Held in seconds, not milliseconds, because the runnable subtracts it from a seconds count.
     */
    private long easterEggStartTimestamp = 0;
    private boolean cycleAnimStarted = false;

    private Runnable easterEggRunnable = new Runnable() {
        @Override
        public void run() {
            // Hue grows by 75 for each whole second since the loop began: two seconds in gives hue
            // 150, with contrast 1 and no brightness change.
            float[] hsv = new float[] { 75 * (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - easterEggStartTimestamp), 1, 0};

            Timber.tag("EasterEgg").d("Hue: %s", hsv[0]);

            ColorFilter colorFilter = animateBackground(lastFilter, hsv);
            if (colorFilter != null)
                lastFilter = colorFilter;

            // Reposts itself, so the loop keeps running until stopBackgroundAnimation removes the
            // callback.
            easterEggHandler.postDelayed(this, ANIMATION_DURATION);
        }
    };

    /**
     * Toggles the hue loop: the first call starts it and the next call stops it.
     */
    public void easterEgg() {
        if (!cycleAnimStarted) {
            // Clearing any pending run first keeps only one copy of the runnable queued.
            easterEggHandler.removeCallbacks(easterEggRunnable);
            easterEggStartTimestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            easterEggHandler.post(easterEggRunnable);
            cycleAnimStarted = true;
        } else {
            stopBackgroundAnimation();
        }
    }

    public void stopBackgroundAnimation() {
        easterEggHandler.removeCallbacks(easterEggRunnable);
        cycleAnimStarted = false;
    }
}
