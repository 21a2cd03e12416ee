/*
 * Implements every navigation callback as a no-op returning false, so each key is left unconsumed;
 * subclasses such as the navigator's default callback override only the keys they handle.
 */
package com.prinorix.tv.util;

import android.view.View;

public class DefaultKeyNavigationCallback implements KeyNavigationCallback {

    @Override
    public boolean onElementActionLongPress(View view) { return false; }

    @Override
    public boolean onElementAction(View view) {
        return false;
    }

    @Override
    public boolean onNavigationDown(View view) {
        return false;
    }

    @Override
    public boolean onNavigationUp(View view) {
        return false;
    }

    @Override
    public boolean onNavigationLeft(View view) {
        return false;
    }

    @Override
    public boolean onNavigationRight(View view) {
        return false;
    }

    @Override
    public boolean onNavigationBack(View view) {
        return false;
    }
}
