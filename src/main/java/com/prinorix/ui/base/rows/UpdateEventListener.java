/*
 * Records update events that arrive while a row is paused, so that the row can ask once, after
 * resuming, whether it must reload. The recents, favorites and playlist flags are static and
 * shared by all listeners. The first listener whose row contains that kind of content consumes the
 * flag, while the full-refresh flag belongs to each listener. Flags are set only between onPause
 * and onResume, and events are received only between start and stop.
 */
package com.prinorix.ui.base.rows;

import com.prinorix.event.FavoritesUpdatedEvent;
import com.prinorix.event.PlaylistUpdatedEvent;
import com.prinorix.event.RecentsUpdatedEvent;
import com.prinorix.event.RowsUpdatedEvent;
import com.prinorix.manager.configuration.Row;

import java.util.concurrent.atomic.AtomicBoolean;

import java8.util.Optional;
import java8.util.function.Function;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles update events to help a row take decisions of when refreshing is required.
 */
public class UpdateEventListener {

    /**
     * Static: one recents update is consumed by a single row, not by every row that shows recents.
     */
    private static final AtomicBoolean RECENTS_REQUIRE_REFRESH = new AtomicBoolean();
    private static final AtomicBoolean FAVORITES_REQUIRE_REFRESH = new AtomicBoolean();
    private static final AtomicBoolean PLAYLISTS_REQUIRE_REFRESH = new AtomicBoolean();

    /**
     * Per instance, unlike the three static flags, so each listener consumes its own full-refresh
     * signal.
     */
    private final AtomicBoolean fullRefreshRequired = new AtomicBoolean();
    private final Optional<Row> row;

    private boolean paused = false;

    /**
     * Constructor
     *
     * @param row that responds to update events
     */
    UpdateEventListener(final Row row) {
        this.row = java8.util.Optional.ofNullable(row);
    }

    /**
     * Check that condition is true and reset flag
     *
     * @param flag {@link AtomicBoolean} flag
     * @param checker {@link Row} condition
     * @return true if refresh required
     */
    private boolean checkAndResetFlag(final AtomicBoolean flag, final Function<Row, Boolean> checker) {
        // The && short-circuit reads and clears the flag only when a row is present and it
        // contains that kind of content. A row without favorites therefore leaves the favorites
        // flag set for a row that has them.
        return row.map(checker).orElse(false) && flag.getAndSet(false);
    }

    private boolean favoritesNeedRefreshing() {
        return checkAndResetFlag(FAVORITES_REQUIRE_REFRESH, r -> r.containsFavorites());
    }

    private boolean recentsNeedRefreshing() {
        return checkAndResetFlag(RECENTS_REQUIRE_REFRESH, r -> r.containsRecents());
    }

    private boolean playlistsRequireRefreshing() {
        return checkAndResetFlag(PLAYLISTS_REQUIRE_REFRESH, r -> r.containsPlaylists());
    }

    private boolean allRowsRequireRefreshing() {
        return fullRefreshRequired.getAndSet(false);
    }

    public boolean refreshRequired() {
        // The || stops at the first true result, so later flags stay set. If favorites and recents
        // were both flagged for a row that holds both, the first call clears favorites and returns
        // true, and the next call clears recents and returns true again.
        return favoritesNeedRefreshing() ||
                recentsNeedRefreshing() ||
                playlistsRequireRefreshing() ||
                allRowsRequireRefreshing();
    }

    public void start() {
        EventBus.getDefault().register(this);
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRecentsUpdated(final RecentsUpdatedEvent event) {
        // Updates received while the row is visible are ignored; only those missed while paused
        // mark a refresh.
        if (paused) {
            RECENTS_REQUIRE_REFRESH.set(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFavoritesUpdated(final FavoritesUpdatedEvent event) {
        if (paused) {
            FAVORITES_REQUIRE_REFRESH.set(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistUpdated(final PlaylistUpdatedEvent event) {
        // A playlist update counts only when the event itself asks for a UI refresh.
        if (paused && event.uiRefreshRequired()) {
            PLAYLISTS_REQUIRE_REFRESH.set(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFullRefreshRequired(final RowsUpdatedEvent event) {
        if (paused) {
            fullRefreshRequired.set(true);
        }
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
    }
}
