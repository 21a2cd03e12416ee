/*
 * Drives a form for D-pad input, where keys rather than touch move between fields. The root view
 * and every focusable view share one KeyNavigationDispatcher, and its callback moves a single
 * tracked index, focusIndex, up or down with wrap-around. setFocusToView makes the view at that
 * index focusable and requests focus on it. Each field starts non-focusable, so focus goes only
 * where the index points; if another listed view gains focus anyway, onFormFocusChanged moves the
 * index to it. onStart sets the first focused field from the form's start positions.
 */
package com.prinorix.ui.tools.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.tv.util.DefaultKeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.view.custom.CodesFieldLayout;
import com.prinorix.ui.view.custom.TvCodesFieldLayout;
import com.prinorix.utils.Utils;

import java8.util.stream.StreamSupport;

import timber.log.Timber;

public class TVFormFragment extends AbstractFormFragment {

    /**
     * Shared by the root view and each focusable view, so key events reach the same callback
     * whichever of them receives them.
     */
    private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(new KeyNavigationCallbackImpl());

    // Index of currently focused view
    private int focusIndex = 0;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Timber.i("added %1$d focusable views", focusableViews.size());

        // Register key listener after super is called:
        view.setOnKeyListener(navigationDispatcher);
        // onFieldCreated strips focusability from each view, leaving setFocusToView to decide
        // which view may take focus.
        StreamSupport.stream(focusableViews).forEach(v -> {
            v.setOnKeyListener(navigationDispatcher);
            onFieldCreated(v);
        });
    }

    @Override
    protected CodesFieldLayout createFieldLayout() {
        final TvCodesFieldLayout field = new TvCodesFieldLayout(getActivity());
        field.setFocusParameters(Utils.parseColor("#fff"));
        return field;
    }

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_form_tv;
    }

    @Override
    protected boolean onEditorAction(TextView textView, int action, KeyEvent keyEvent) {
        boolean result;
        // Only IME "next" is consumed, moving focus the same way a D-pad down press does; any
        // other action returns false and stays unhandled.
        if (action == EditorInfo.IME_ACTION_NEXT) {
            switchToNextFocusableView();
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    final void onFormFocusChanged(View view, boolean hasFocus) {
        // Focus changes on the tracked view are already accounted for, so only a view other than
        // focusableViews[focusIndex] needs work.
        boolean skipFocusChange = view != focusableViews.get(focusIndex);
        if (skipFocusChange) {
            final String viewTitle = getViewText(view);
            Timber.i("onFocusChanged: " + viewTitle);
            if (hasFocus) {
                // indexOf gives -1 for views outside the list, and those are ignored; otherwise
                // focus moves there and focusIndex follows.
                int realFocusIndex = focusableViews.indexOf(view);
                if (realFocusIndex >= 0) {
                    Timber.i("updated real focus to %1$d" , realFocusIndex);
                    setFocusToView(realFocusIndex);
                }
            }
        }
    }

    @Override
    protected void onFieldCreated(final View view) {
        // Fields stay non-focusable until setFocusToView picks them, so default focus search does
        // not land on them and focusIndex decides the active field.
        view.setFocusable(false);
        view.setFocusableInTouchMode(false);
        view.setOnFocusChangeListener((fieldView, hasFocus) -> onFormFocusChanged(fieldView, hasFocus));
    }

    /**
     * Focus on next text view if there is one. Otherwise focus on the first view
     */
    private void switchToNextFocusableView() {
        // Wraps forward: with 3 views and focusIndex 2, the next index is 0.
        final int nextIndex = (focusIndex + 1 < focusableViews.size()) ?
            focusIndex + 1 : 0;
        Timber.i("updated focusIndex to %1$d" , nextIndex);
        setFocusToView(nextIndex);
    }

    private void setFocusToView(int newIndex) {
        // The outgoing view loses focusability before the switch; when newIndex equals focusIndex
        // it keeps it.
        if (newIndex != focusIndex) {
            focusableViews.get(focusIndex).setFocusable(false);
        }
        if (newIndex < 0 || newIndex >= focusableViews.size()) {
            Timber.w("requested focus to invalid view newIndex " + newIndex);
            return;
        }
        // Captured before focusIndex changes, so the keyboard of the field being left can be
        // hidden below.
        final View currentView = focusableViews.get(focusIndex);
        focusIndex = newIndex;
        final View view = focusableViews.get(focusIndex);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        Timber.i("setting focus to '%1$s'[%2$d]", getViewText(view), focusIndex);
        // Code fields pass focus to their inner EditText; when moving from a code field to another
        // kind of view, its soft keyboard is hidden first.
        if (view instanceof CodesFieldLayout) {
            ((CodesFieldLayout) view).requestEditTextFocus();
        } else {
            if (currentView instanceof CodesFieldLayout) {
                inputManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
            }
            view.requestFocus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setupFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupFocus() {
        if (fields != null) {
            CodesFieldLayout viewToFocus = null;
            // The authenticated start index wins over the plain start index, and each is used only
            // when non-null and below fields.size(); for example, start 2 with 2 fields sets no
            // initial focus.
            if (null != form.getStartAuthenticated() && fields.size() > form.getStartAuthenticated()) {
                viewToFocus = fields.get(form.getStartAuthenticated());
            } else if (null != form.getStart() && fields.size() > form.getStart()) {
                viewToFocus = fields.get(form.getStart());
            }
            if (viewToFocus != null) {
                // fields and focusableViews are separate lists, so the field is mapped to its
                // position among the focusable views.
                int newFocusIndex = getFocusIndexByView(viewToFocus);
                setFocusToView(newFocusIndex);
                // On TV the keyboard waits for the action key (onElementAction); elsewhere it
                // opens right away.
                if (!Common.isTV()) {
                    showKeyboard(viewToFocus.getEditText());
                }
            }
        }
    }

    class KeyNavigationCallbackImpl extends DefaultKeyNavigationCallback {

        private KeyNavigationCallbackImpl() {
        }

        @Override
        public boolean onElementAction(View v) {
            // The action key shows the soft keyboard only when the current view is a code field;
            // otherwise it returns false and the key stays unhandled.
            return getViewByIndex(focusIndex)
                      .filter(it -> it instanceof CodesFieldLayout)
                      .map(it -> {
                          final EditText editText = ((CodesFieldLayout) it).getEditText();
                          // Show soft keyboard
                          inputManager.showSoftInput(editText, 0);
                          return true;
                      }).orElse(false);
        }

        @Override
        public boolean onNavigationUp(View v) {
            // Wraps backward: from index 0 it goes to the last view, at size - 1.
            final int previousIndex = (focusIndex > 0) ?
                focusIndex - 1 : focusableViews.size() - 1;
            Timber.i("updated focusIndex to %1$d" , previousIndex);
            setFocusToView(previousIndex);
            return true;
        }

        @Override
        public boolean onNavigationDown(View v) {
            switchToNextFocusableView();
            return true;
        }

    }
}
