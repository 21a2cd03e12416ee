/*
 * Provides a single-line search field with a clear button, built in code and not from XML
 * attributes. Each constructor passes its arguments to FrameLayout and then runs init(), which
 * adds the field and then overlays the clear button at its end edge. Pressing the keyboard's
 * search action sends the current text to the registered SearchListener, and the clear button is
 * shown only while the field holds text. The soft keyboard is hidden after a search is delivered
 * and again when the view leaves its window.
 */
package com.prinorix.ui.search;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.annotation.StyleRes;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.utils.Utils;

/**
 * A search field with a button that clears it.
 */

public class SearchViewLayout extends FrameLayout {

    /**
     * The search field
     */
    private AppCompatEditText editText;

    /**
     * Can stay null; the editor-action handler then skips both the callback and hiding the
     * keyboard.
     */
    private SearchListener listener;
    /**
     * Created after the field's TextWatcher is registered, so it is null until init() has run that
     * far.
     */
    private ImageView closeButton;

    public void setOnSearchListener(SearchListener listener) {
        this.listener = listener;
    }

    public SearchViewLayout(@NonNull Context context) {
        super(context);
        init();
    }

    public SearchViewLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SearchViewLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SearchViewLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Must run once per instance: each call adds both children again and replaces the fields.
     */
    private void init() {
        editText = new AppCompatEditText(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        editText.setLayoutParams(params);
        editText.setSingleLine();
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setBackgroundColor(Color.TRANSPARENT);
        editText.setHint(R.string.search);
        editText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(android.R.drawable.ic_menu_search), null, null, null);
        // Returns true for the search action even with no listener, so the keyboard does not take
        // its default action; other action ids return false.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled=false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (listener != null) {
                    listener.onSearch(v.getText().toString());
                    // Runs only after a callback, so with no listener the keyboard stays open.
                    hideKeyboard();
                }
                handled=true;
            }
            return handled;
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Guards the window in init() where the watcher exists but the clear button has
                // not been created yet.
                if (closeButton != null) {
                    // GONE rather than INVISIBLE, so the hidden button takes no layout space; for
                    // example, typing "a" shows it and deleting it hides it again.
                    closeButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        addView(editText);

        closeButton = new ImageView(getContext());
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Both children are in the same FrameLayout, so this gravity places the button over the
        // right end of the full-size field, or the left end in right-to-left layouts.
        params.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        // This margin is 10 raw pixels, while the padding below is converted from dp.
        params.setMarginEnd(10);
        closeButton.setLayoutParams(params);
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setVisibility(GONE);
        closeButton.setOnClickListener(v -> {
            // Clearing the text also fires onTextChanged with length 0, which hides the button as
            // well.
            editText.setText("");
            v.setVisibility(GONE);
        });
        addView(closeButton);

        setBackgroundColor(Color.WHITE);
        int padding = Utils.convertDpToPixels(3.0F);
        setPadding(padding, padding, padding, padding);
    }


    public interface SearchListener {
        void onSearch(String search);
    }

    /**
     * Hide the keyboard
     */
    protected void hideKeyboard() {
        if (editText != null) {
            InputMethodManager imm = (InputMethodManager)
                    getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The window token is only available while the field is attached to a window.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Without this the soft keyboard could stay open after the search field is removed.
        hideKeyboard();
    }
}
