/*
 * Turns key events from the views it listens to into calls on a replaceable navigation callback,
 * and returns the callback's answer as whether the event was consumed. Direction and back keys act
 * on key-down. Center or enter acts either on release as a short press or on a long-press down,
 * with one flag carried between the two events.
 */
package com.prinorix.tv.util;

import android.view.KeyEvent;
import android.view.View;

import timber.log.Timber;

public class KeyNavigationDispatcher implements View.OnKeyListener {
    private KeyNavigationCallback callback;
    /**
     * Set by a center or enter long press so that its release is not also taken as a short press.
     */
    private boolean isLongDpadPressed = false;

    public KeyNavigationDispatcher(KeyNavigationCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        Timber.d("key event: "+event);
        boolean eventConsumed;

        if (event.getAction() == KeyEvent.ACTION_UP && isDpadCenterPressed(keyCode)) {
            // Cleared on every such release; after a long press the release skips the callback and
            // is consumed below.
            final boolean prevIsLongDpadPressed = isLongDpadPressed;
            isLongDpadPressed = false;
            if (!prevIsLongDpadPressed) {
                return callback.onElementAction(v);
            }
        }

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            eventConsumed = event.getAction() == KeyEvent.ACTION_UP && isDpadCenterPressed(keyCode);
        } else {
            if(isDpadCenterPressed(keyCode)) {
                if(event.isLongPress()) {
                    isLongDpadPressed = true;
                    return callback.onElementActionLongPress(v);
                } else {
                    // Tracking the first down lets the framework flag a later repeat of this key
                    // as a long press.
                    event.startTracking();
                }
            }

            // A short center or enter down also reaches here and falls to default, so it is not
            // consumed.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_UP:
                case KeyEvent.KEYCODE_NAVIGATE_PREVIOUS:
                    eventConsumed = callback.onNavigationUp(v);
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_SYSTEM_NAVIGATION_DOWN:
                case KeyEvent.KEYCODE_TAB:
                case KeyEvent.KEYCODE_NAVIGATE_NEXT:
                    // Shift+Tab moves up; plain Tab moves down.
                    eventConsumed = keyCode == KeyEvent.KEYCODE_TAB && event.isShiftPressed()
                            ? callback.onNavigationUp(v) : callback.onNavigationDown(v);
                    break;

                case KeyEvent.KEYCODE_DPAD_LEFT:
                    eventConsumed = callback.onNavigationLeft(v);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    eventConsumed = callback.onNavigationRight(v);
                    break;
                case KeyEvent.KEYCODE_BACK:
                    eventConsumed = callback.onNavigationBack(v);
                    break;

                default:
                    eventConsumed = false;
            }
        }

        return eventConsumed;
    }

    public void setCallback(KeyNavigationCallback callback) {
        this.callback = callback;
    }

    private boolean isDpadCenterPressed(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
    }
}
