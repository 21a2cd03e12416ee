/*
 * Hosts the search screen: a strategy picked by device type builds the view and reports queries,
 * and each query rebuilds up to six child result lists, one per content kind. onCreate picks
 * TvSearchStrategy on TV and DefaultSearchStrategy otherwise, then reads the first key and filter
 * from the arguments. search stores the key and calls updateLists, which looks up containers
 * through getView(), so the first search waits for onViewCreated. The fragment listens on EventBus
 * from onResume to onPause so footer updates can reach the TV strategy.
 */
package com.prinorix.ui.search;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.event.tv.UpdateFooterEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.ui.base.rows.BaseToolsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class SearchFragment extends BaseToolsFragment {

    /**
     * Pre-blurred background image, hidden when the theme disables the static back.
     */
    ImageView staticBack;

    private static final String PARAM_KEY = "param_key";
    private static final String PARAM_FILTER = "param_filter";

    private String key;
    private String filter;
    /**
     * Set in onCreate and used from onCreateView on, so it is in place before any view code runs.
     */
    private SearchStrategy searchStrategy;

    /**
     * filter is a comma-separated list of content kinds such as "show,episode"; null shows every
     * kind.
     */
    public static SearchFragment newInstance(String key, String filter) {
        Timber.d("open Search Fragment: key %s, %s", key, filter);
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_KEY, key);
        args.putString(PARAM_FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Common.isTV()) {
            // The TV strategy gets only the search callback, while the default one also reports
            // toolbar views.
            searchStrategy = new TvSearchStrategy(this::search);
        } else {
            searchStrategy = new DefaultSearchStrategy(new DefaultSearchStrategy.SearchStrategyListener() {
                @Override
                public void onUpdateToolbar(View view) {
                    SearchFragment.this.updateToolBar(view);
                }

                @Override
                public void onSearch(String searchKey) {
                    search(searchKey);
                }
            });
        }

        // With no arguments, key and filter stay null, so no search runs on start and every kind
        // is shown later.
        if (getArguments() != null) {
            key = getArguments().getString(PARAM_KEY);
            filter = getArguments().getString(PARAM_FILTER);
        }
    }

    /**
     * Each call replaces the child list in every shown container, so results for an older key are
     * dropped.
     */
    final void search(String searchKey) {
        key = searchKey;
        updateLists();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The strategy inflates the layout, so it must hold preBlurredBackground and each
        // container id that updateLists looks up.
        View view = searchStrategy.onCreateView(inflater, container, savedInstanceState);
        title = getString(R.string.search);
        staticBack = view.findViewById(R.id.preBlurredBackground);
        if (ConfigurationManager.getTheme().getSearchDisableStaticBack()) {
            staticBack.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A key given to newInstance (by a search:// link) is put in the TV field and searched once
        // the view exists.
        if (key != null && !key.isEmpty()) {
            // Only the TV strategy gets its et_search field filled in; the search itself runs for
            // either strategy.
            if (searchStrategy instanceof TvSearchStrategy) ((EditText) view.findViewById(R.id.et_search)).setText(key);
            search(key);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps the two calls paired, since EventBus
        // throws when an already registered subscriber registers again.
        EventBus.getDefault().register(this);
        searchStrategy.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread and ignored unless the TV strategy is active.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFooterUpdate(UpdateFooterEvent event) {
        if (searchStrategy instanceof TvSearchStrategy) {
            ((TvSearchStrategy) searchStrategy).updateFooter(event);
        }
    }


    private void updateLists() {
        // Case is lowered before splitting, so "Show,EPISODE" matches two kinds; entries are not
        // trimmed, so "show, episode" yields " episode", which matches nothing, and an empty
        // filter yields [""], which hides every container.
        List<String> filters = new ArrayList<>();
        if (filter != null) filters = Arrays.asList(filter.toLowerCase().split(","));

        View container_non_episodes = getView().findViewById(R.id.container_non_episodes);
        // An empty list means no filter, so every kind is shown; non-episode videos reuse
        // SearchEpisodeListFragment with a fixed "Videos" title.
        if (filters.isEmpty() || filters.contains("non_episode")) {
            container_non_episodes.setVisibility(View.VISIBLE);
            BaseSearchListFragment fragment = SearchEpisodeListFragment.newInstance("Videos", key, "non_episode");
            // replace removes the child already in this container, so repeated searches do not
            // stack lists.
            getChildFragmentManager().beginTransaction().replace(R.id.container_non_episodes, fragment).commit();
        } else {
            container_non_episodes.setVisibility(View.GONE);
        }

        View container_shows = getView().findViewById(R.id.container_shows);
        if (filters.isEmpty() || filters.contains("show")) {
            container_shows.setVisibility(View.VISIBLE);
            BaseSearchListFragment fragment = SearchShowListFragment.newInstance(getString(R.string.shows), key);
            getChildFragmentManager().beginTransaction().replace(R.id.container_shows, fragment).commit();
        } else {
            container_shows.setVisibility(View.GONE);
        }

        View container_episodes = getView().findViewById(R.id.container_episodes);
        if (filters.isEmpty() || filters.contains("episode")) {
            container_episodes.setVisibility(View.VISIBLE);
            // Episodes use the same class as non-episode videos, differing only in title and the
            // "episode" type.
            BaseSearchListFragment fragment = SearchEpisodeListFragment.newInstance(getString(R.string.episodes), key, "episode");
            getChildFragmentManager().beginTransaction().replace(R.id.container_episodes, fragment).commit();
        } else {
            container_episodes.setVisibility(View.GONE);
        }

        View container_games = getView().findViewById(R.id.container_games);
        if (filters.isEmpty() || filters.contains("game")) {
            container_games.setVisibility(View.VISIBLE);
            BaseSearchListFragment fragment = SearchGameListFragment.newInstance(getString(R.string.games), key);
            getChildFragmentManager().beginTransaction().replace(R.id.container_games, fragment).commit();
        } else {
            container_games.setVisibility(View.GONE);
        }

        View container_books = getView().findViewById(R.id.container_books);
        if (filters.isEmpty() || filters.contains("book")) {
            container_books.setVisibility(View.VISIBLE);
            BaseSearchListFragment fragment = SearchBooksListFragment.newInstance(getString(R.string.books), key);
            getChildFragmentManager().beginTransaction().replace(R.id.container_books, fragment).commit();
        } else {
            container_books.setVisibility(View.GONE);
        }

        View container_stations = getView().findViewById(R.id.container_stations);
        if (filters.isEmpty() || filters.contains("station")) {
            container_stations.setVisibility(View.VISIBLE);
            BaseSearchListFragment fragment = SearchStationsListFragment.newInstance(getString(R.string.stations), key);
            getChildFragmentManager().beginTransaction().replace(R.id.container_stations, fragment).commit();
        } else {
            container_stations.setVisibility(View.GONE);
        }
    }
}
