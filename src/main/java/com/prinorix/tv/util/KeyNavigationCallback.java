/*
 * Declares one handler per navigation key or element action; the dispatcher returns each handler's
 * result from onKey, so true marks the key event consumed.
 */
package com.prinorix.tv.util;

import android.view.View;

public interface KeyNavigationCallback {
    boolean onElementActionLongPress(View view);
    boolean onElementAction(View view);
    boolean onNavigationDown(View view);
    boolean onNavigationUp(View view);
    boolean onNavigationLeft(View view);
    boolean onNavigationRight(View view);
    boolean onNavigationBack(View view);
}
