/*
 * Builds the default search screen. It inflates the search layout, lets the listener adjust the
 * toolbar, styles the SearchViewLayout and registers itself for its queries, which onSearch passes
 * on to the listener. The keyboard opens at once except on TV.
 */
package com.prinorix.ui.search;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.utils.Utils;

public class DefaultSearchStrategy implements SearchStrategy, SearchViewLayout.SearchListener {

    /**
     * May be null, so every call through it is guarded.
     */
    private SearchStrategyListener listener;
    private SearchViewLayout searchView;

    public DefaultSearchStrategy(SearchStrategyListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.search_fragment, container, false);

        if (listener != null) {
            // The listener gets the root before the search view is looked up and styled.
            listener.onUpdateToolbar(root);
        }

        searchView = (SearchViewLayout) root.findViewById(R.id.searchView);
        // A theme flag picks between a fixed background colour and white.
        if (ConfigurationManager.getTheme().getSearchDisableStaticBack()) {
            searchView.setBackgroundColor(0xFFEFEFEF);
        } else {
            searchView.setBackgroundColor(Color.WHITE);
        }
        searchView.setOnSearchListener(this);

        // The keyboard is opened as the view is created only on non-TV devices.
        if (!Common.isTV()) {
            // Open the keyboard
            Utils.showKeyboard(searchView);
        }

        return root;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onSearch(String text) {
        if (listener != null) {
            listener.onSearch(text);
        }
    }

    public interface SearchStrategyListener {

        void onUpdateToolbar(View root);

        void onSearch(String text);
    }
}
