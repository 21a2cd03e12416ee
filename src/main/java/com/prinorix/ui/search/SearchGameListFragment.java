/*
 * Lists game results on the search screen by sending the key to the API client's searchGame and
 * handing the reply to onDataReceived.
 */
package com.prinorix.ui.search;

import android.os.Bundle;

import com.prinorix.app.App;

public class SearchGameListFragment extends BaseSearchListFragment {

    public static SearchGameListFragment newInstance(String title, String key) {
        SearchGameListFragment fragment = new SearchGameListFragment();
        Bundle args = new Bundle();
        args.putString("param_title", title);
        args.putString("param_key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void sendRequest(int page) {
        // Nothing is requested when the app graph, API client or key is missing; page goes unused
        // and 0 is always sent.
        if (App.graph() == null || App.graph().apiClient() == null || key == null) return;
        App.graph().apiClient().searchGame(key, 0, this::onDataReceived);
    }
}
