package com.prinorix.ui.tools.account;

/**
 * An adapter whose selection is moved by D-pad left and right. The move methods return whether
 * the selection changed.
 */
public interface NavigableAdapter {
    boolean moveLeft();
    boolean moveRight();
    boolean setFirstSelectedItemIfNecessary();
    void onFocusChanged(boolean hasFocus);
    int getCurrentPosition();
}
