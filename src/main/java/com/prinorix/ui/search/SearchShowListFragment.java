/*
 * Lists show results on the search screen by sending the key to the API client's searchShow and
 * handing the reply to onDataReceived.
 */
package com.prinorix.ui.search;

import android.os.Bundle;

import com.prinorix.app.App;

public class SearchShowListFragment extends BaseSearchListFragment {

    public static SearchShowListFragment newInstance(String title, String key) {
        SearchShowListFragment fragment = new SearchShowListFragment();
        Bundle args = new Bundle();
        args.putString("param_title", title);
        args.putString("param_key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void sendRequest(int page) {
        // Returns without a request while the API client is unavailable; page goes unused and 0 is
        // always sent.
        if (App.graph().apiClient() == null) return;
        App.graph().apiClient().searchShow(key, 0, this::onDataReceived);
    }

}
