package com.prinorix.ui.search;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.prinorix.R;
import com.prinorix.event.tv.UpdateFooterEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.view.custom.tv.TVFooter;
import com.prinorix.ui.view.custom.tv.TVSectionLinearLayout;
import com.prinorix.utils.Utils;

import timber.log.Timber;

/**
 * Tv Strategy Search's Implementation.
 */

public class TvSearchStrategy implements SearchStrategy, TVSectionLinearLayout.NavigationListener {

    /**
     * May be null; the search action is then still consumed, but nothing is reported and the
     * keyboard is not hidden.
     */
    private TvSearchStrategyListener listener;
    /**
     * The search field
     */
    private EditText searchEditText;

    /**
     * The top category's menu view
     */
    private TVSectionLinearLayout rowsLayout;

    /**
     * Footer's view
     */
    private TVFooter footerView;

    private FrameLayout searchContainer;

    public TvSearchStrategy(TvSearchStrategyListener listener){
        this.listener = listener;
    }

    /**
     * Must run before onResume and openHeaderChild, which use the views set here without null
     * checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_tv_search, container, false);
        searchContainer = (FrameLayout) root.findViewById(R.id.fl_search);

        searchEditText = (EditText) root.findViewById(R.id.et_search);
        searchEditText.setOnEditorActionListener((view, actionId, event) -> {
            boolean handled=false;
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (listener != null) {
                    listener.onSearch(view.getText().toString());
                    Utils.hideKeyboard(view);
                }
                handled=true;
            }
            else if (actionId == EditorInfo.IME_ACTION_PREVIOUS) {
                Utils.hideKeyboard(view);
                handled=true;
            }
            return handled;
        });


        // footerView is assigned further down in this method. It is set by the time a focus change
        // arrives. Gaining focus hides the footer until updateFooter shows it again.
        searchEditText.setOnFocusChangeListener((view, hasFocus) -> {
            if(hasFocus){
                Utils.showKeyboard(view);

                footerView.setVisibility(View.GONE);
            }

            // Set the correct background color if it has the focus or not.
            searchContainer.setSelected(hasFocus);
        });

        // A StateListDrawable uses the first state set that matches. The empty set matches every
        // state, so it must stay last or the focused color is never shown.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_selected},new ColorDrawable(ContextCompat.getColor(root.getContext(), R.color.search_field_focused)));
        stateListDrawable.addState(new int[0],new ColorDrawable(ContextCompat.getColor(root.getContext(), R.color.search_field)));

        searchContainer.setBackground(stateListDrawable);


        // We need to resize the heights of the menu view so it fits nicely.
        View header = root.findViewById(R.id.menuView);
        ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
        // The header and the rows' header item both use getSearchBarHeight, so they line up.
        layoutParams.height = getSearchBarHeight(header.getContext());
        header.setLayoutParams(layoutParams);

        // Footer
        footerView = root.findViewById(R.id.footerView);
        rowsLayout = root.findViewById(R.id.rows);

        // Row's menu view
        rowsLayout.setNavigationListener(this);
        rowsLayout.setSelectedItem(1);
        rowsLayout.setHeaderItemHeight(getSearchBarHeight(rowsLayout.getContext()));
        rowsLayout.setFirstItem(1);

        // we check the UI settings to not show the footer if it has to be closed
        if (ConfigurationManager.getTheme().getGeneralShowDetails()) {
            footerView.setVisibility(View.GONE);
        }

        return root;
    }

    @Override
    public void onResume() {
        // If the first menu item is selected, then give focus to the search bar.
        if(rowsLayout.isFirstItemSelected()){
            // Gaining focus also runs the focus listener, which shows the keyboard as well.
            boolean result = searchEditText.requestFocus();
            Timber.d("search focus: "+result);
            Utils.showKeyboard(searchEditText);
        }
    }

    /**
     * Method to trigger update on the footer view with new texts.
     * @param event UpdateFooterEvent
     */
    public void updateFooter(UpdateFooterEvent event){
        // Events can come before onCreateView has set the footer; they are ignored.
        if (footerView == null) {
            return;
        }
        if (!ConfigurationManager.getTheme().getGeneralShowDetails()) {
            footerView.updateTexts(event.getTitle(), event.getDescription(), false);
            footerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void openHeaderChild() {
        // If there is a child in the header what we have to do is give focus to the header.
        searchContainer.requestFocus();
    }

    /**
     * Sum of the two dimensions in pixels, truncated: 40.5 + 6.25 gives 46.
     */
    public int getSearchBarHeight(Context context){
        return (int) (context.getResources().getDimension(R.dimen.tv_search_height)
                + context.getResources().getDimension(R.dimen.tv_search_margin_top));
    }

    public interface TvSearchStrategyListener{
        void onSearch(String search);
    }
}
