/*
 * Adds a press-style bounce to views. On click, or when a check box becomes checked, the view
 * shrinks to 80% over 300 ms with deceleration. It then returns to full size over 100 ms with
 * acceleration, and only after that calls the optional listener. Both interpolators are shared
 * static instances.
 */
package com.prinorix.ui.utils;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import timber.log.Timber;

public class AnimationUtils {
    private static final DecelerateInterpolator sDecelerator = new DecelerateInterpolator();
    private static final AccelerateInterpolator sAccelerator = new AccelerateInterpolator();

    public static void animateView(View view, OnAnimationEndListener listener) {
        // Replaces any click listener already on the view; the end listener fires about 400 ms
        // after the click.
        view.setOnClickListener(v -> {
            ViewPropertyAnimator animator = v.animate().setDuration(300)
                    .scaleX(0.8f).scaleY(0.8f).setInterpolator(sDecelerator);
            animator.withEndAction(() -> v.animate().setDuration(100).scaleX(1f)
                    .scaleY(1f).setInterpolator(sAccelerator).withEndAction(() -> {
                        if (listener != null) {
                            listener.onAnimationEnd(v);
                        }
                    }));
        });
    }

    public static void setAnimationAtCheckedChangeListener(CheckBox view, OnAnimationEndListener listener) {
        view.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only the transition to checked plays the animation.
            if (isChecked) {
                Timber.d("like checked true");
                ViewPropertyAnimator animator = buttonView.animate().setDuration(300)
                        .scaleX(0.8f).scaleY(0.8f).setInterpolator(sDecelerator);
                animator.withEndAction(() -> buttonView.animate().setDuration(100).scaleX(1f)
                        .scaleY(1f).setInterpolator(sAccelerator).withEndAction(() -> {
                            if (listener != null) {
                                listener.onAnimationEnd(buttonView);
                            }
                        }));
            } else {
                // Unchecking is reverted at once, so the user cannot clear this check box; the end
                // listener is not called on this path.
                view.setChecked(true);
            }
        });
    }

    public interface OnAnimationEndListener {
        void onAnimationEnd(View view);
    }

}
