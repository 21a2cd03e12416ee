package com.prinorix.ui.base;

/**
 * Implemented by fragments that rebuild the toolbar when the activity asks them to.
 */
public interface ToolBarListener {
    void onUpdateToolBar();
}
