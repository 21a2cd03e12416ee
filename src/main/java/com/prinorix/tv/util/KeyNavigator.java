/*
 * Keeps focus on one view at a time from a fixed ordered list and moves it by index. The
 * constructor makes each listed view unfocusable and routes its focus changes and key events here.
 * setFocusToView makes the previous view unfocusable and the target focusable, then requests focus
 * on it. If a listed view gains focus some other way, onFocusChanged moves the index to it. Keys
 * reach the shared dispatcher, whose default callback steps the index up or down with wrap-around.
 */
package com.prinorix.tv.util;

import android.view.View;
import android.widget.TextView;

import com.prinorix.ui.view.custom.CodesFieldLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

import timber.log.Timber;

public class KeyNavigator {
    /**
     * Built with a callback bound to this instance; setKeyNavigationCallback replaces it for every
     * attached view at once, since they all share this dispatcher.
     */
    private final KeyNavigationDispatcher dispatcher = new KeyNavigationDispatcher(new KeyNavigatorDefaultCallback(this));
    private final List<View> focusableViews = new ArrayList<>();
    /**
     * Starts at 0, though no view is made focusable until setFocusToView runs.
     */
    private int focusIndex = 0;

    public KeyNavigator(Collection<? extends View> focusableViews) {
        this.focusableViews.addAll(focusableViews);
        for(View view : this.focusableViews) {
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);
            view.setOnFocusChangeListener((v, focused) -> onFocusChanged(v, focused));
            view.setOnKeyListener(dispatcher);
        }
    }

    public KeyNavigationDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setKeyNavigationCallback(KeyNavigationCallback keyNavigationCallback) {
        dispatcher.setCallback(keyNavigationCallback);
    }

    public void setAsFocusHandler(View view) {
        view.setOnFocusChangeListener((v, focused) -> onFocusChanged(v, focused));
    }

    public void setAsKeyListener(View view) {
        view.setOnKeyListener(dispatcher);
    }

    final void onFocusChanged(View view, boolean focused) {
        // Focus events on the tracked view are ignored; another listed view that gains focus
        // becomes the tracked one, and loss of focus changes nothing.
        if(view != focusableViews.get(focusIndex)) {
            final String viewTitle = getViewText(view);
            Timber.i("onFocusChanged: "+viewTitle);
            if(focused) { // keep the tracked focus index in sync with the view that actually got focus
                int realFocusIndex = getFocusIndexByView(view);
                // -1 for views outside the list, such as ones attached only through
                // setAsFocusHandler.
                if(realFocusIndex >= 0) {
                    Timber.i("updated real focus to %1$d", realFocusIndex);
                    setFocusToView(realFocusIndex);
                }
            }
        }
    }

    private int getFocusIndexByView(View view) {
        return focusableViews.indexOf(view);
    }

    public static String getViewText(View view) {
        // Log label: the TextView text, else a CodesFieldLayout's edit text hint, else the class
        // name.
        return view instanceof TextView ? ((TextView)view).getText().toString() :
                view instanceof CodesFieldLayout? ((CodesFieldLayout)view).getEditText().getHint().toString() :
                        view.getClass().getSimpleName();
    }

    public void setFocusToView(View view) {
        int newIndex = getFocusIndexByView(view);
        // Unlike the index overload, an unknown view throws instead of logging a warning.
        if(newIndex < 0) throw new NoSuchElementException("view "+view+" was not found in focusable views list");
        setFocusToView(newIndex);
    }

    public void setFocusToView(int newIndex) {
        // The old view loses focusability before the range check, so an out-of-range index leaves
        // focusIndex unchanged but that view unfocusable.
        if(newIndex != focusIndex) {
            focusableViews.get(focusIndex).setFocusable(false);
        }

        if (newIndex >= 0 && newIndex < focusableViews.size()) {
            focusIndex = newIndex;
            final View view = focusableViews.get(focusIndex);
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);

            Timber.i("setting focus to '%1$s'[%2$d]", getViewText(view), newIndex);
            if (view instanceof CodesFieldLayout) {
                ((CodesFieldLayout) view).requestEditTextFocus();
            }
            else {
                view.requestFocus();
            }
        }
        else {
            Timber.w("requested focus to invalid view newIndex " + newIndex);
        }
    }

    public int getFocusIndex() {
        return focusIndex;
    }

    public List<View> getFocusableViews() {
        return focusableViews;
    }

    public void switchToPreviousFocusableView() {
        // Wraps around: with four views, index 0 moves to 3.
        setFocusToView(focusIndex > 0 ? focusIndex-1 : focusableViews.size()-1);
    }

    public void switchToNextFocusableView() {
        // Wraps around: with four views, index 3 moves to 0.
        setFocusToView(focusIndex+1 < focusableViews.size() ? focusIndex+1 : 0);
    }

    /**
     * Up and down step through the list and always report consumed; other keys stay unhandled
     * through the base class.
     */
    public static class KeyNavigatorDefaultCallback extends DefaultKeyNavigationCallback {
        private final KeyNavigator navigator;

        public KeyNavigatorDefaultCallback(KeyNavigator navigator) {
            this.navigator = navigator;
        }

        @Override
        public boolean onNavigationDown(View view) {
            navigator.switchToNextFocusableView();
            return true;
        }

        @Override
        public boolean onNavigationUp(View view) {
            navigator.switchToPreviousFocusableView();
            return true;
        }
    }
}
