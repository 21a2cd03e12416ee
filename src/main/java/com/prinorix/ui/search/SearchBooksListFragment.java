/*
 * Book search row. newInstance packs the title and key into the arguments, and sendRequest calls
 * searchBook with that key from position 0, handing the response to onDataReceived.
 */
package com.prinorix.ui.search;

import android.os.Bundle;

import com.prinorix.app.App;

public class SearchBooksListFragment extends BaseSearchListFragment {

    public static SearchBooksListFragment newInstance(String title, String key) {
        SearchBooksListFragment fragment = new SearchBooksListFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_TITLE, title);
        args.putString(PARAM_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void sendRequest(int startPosition) {
        App.graph().apiClient().searchBook(key, 0, this::onDataReceived);
    }
}
