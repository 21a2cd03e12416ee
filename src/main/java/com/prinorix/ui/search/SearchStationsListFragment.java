/*
 * Lists station results on the search screen by sending the key to the API client's searchStation
 * and handing the reply to onDataReceived.
 */
package com.prinorix.ui.search;

import android.os.Bundle;

import com.prinorix.app.App;

public class SearchStationsListFragment extends BaseSearchListFragment {

    static public SearchStationsListFragment newInstance(String title, String key) {
        SearchStationsListFragment fragment = new SearchStationsListFragment();
        Bundle args = new Bundle();
        args.putString("param_title", title);
        args.putString("param_key", key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void sendRequest(int page) {
        // The page argument goes unused, and the third argument is 0 on every call.
        App.graph().apiClient().searchStation(key, 0, this::onDataReceived);
    }
}
