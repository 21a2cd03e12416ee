/*
 * Shows one configured content row as a sized horizontal list. newInstance picks the TV or
 * standard class and stores the Row in the arguments, and onCreate reads it back and starts an
 * update listener. sendRequest sends the load to local playlists, local favorites or the remote
 * executor, and each route calls back into onDataReceived. onDataReceived appends items, enables
 * load-more and sizes the RecyclerView from the first item's type. Between onResume and onPause
 * the fragment is registered on EventBus, and it refreshes when favorites, recents or playlist
 * events concern its row.
 */
package com.prinorix.ui.base.rows;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Video;
import com.prinorix.event.FavoritesUpdatedEvent;
import com.prinorix.event.PlaylistUpdatedEvent;
import com.prinorix.event.RecentsUpdatedEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.adapter.DetailedItemsAdapter;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.base.CODESSectionFragment;
import com.prinorix.ui.base.TvListFragment;
import com.prinorix.ui.base.rows.tv.CODESTVRowFragment;
import com.prinorix.ui.utils.CharacterItemDecoration;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class CODESRowFragment extends TvListFragment {

  /**
   * Bundle key under which the Row is stored as a Serializable.
   */
  protected static final String PARAM_ROW = "param_row";

  /**
   * Null when no arguments were set; onViewCreated and sendRequest check for that before using it.
   */
  protected Row row;
  /**
   * Created and started in onCreate and stopped in onDestroy, so it spans the fragment's whole
   * lifetime; its onResume/onPause follow the fragment's own.
   */
  private UpdateEventListener updateEventListener;

  public static CODESRowFragment newInstance(Row rowItem) {
    // Callers get the TV subclass on TV devices without choosing it themselves.
    CODESRowFragment fragment = Common.isTV() ? new CODESTVRowFragment() : new CODESRowFragment();

    Bundle bundle = new Bundle();
    bundle.putSerializable(PARAM_ROW, rowItem);
    fragment.setArguments(bundle);

    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      row = (Row) getArguments().getSerializable(PARAM_ROW);
    }
    updateEventListener = new UpdateEventListener(row);
    updateEventListener.start();
  }


  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater,
                           @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_row_list, container, false);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    if (row != null) {
      setUpTitle(view);
    }
  }

  private void setUpTitle(View rootView) {
    FontManager.Font font = App.graph().fontManager().getNavTitleFont();
    TextView tvTitle = rootView.findViewById(R.id.row_title);
    if (tvTitle != null) {
      // Slider rows and rows without a title show no title view at all.
      if (TextUtils.isEmpty(row.getTitle()) || row.isStyleSlider()) {
        tvTitle.setVisibility(View.GONE);
      } else {
        String titleText = row.getTitle();
        int margin = 0;
        // Forced uppercase also pulls the text up with a negative 5dp bottom padding.
        if (ConfigurationManager.getTheme().getForceUppercaseRowTitles()) {
          titleText = titleText.toUpperCase();
          margin = Utils.convertDpToPixels(-5);
        }
        tvTitle.setText(titleText);
        Theme theme = App.graph().configurationManager().getConfig().getTheme();
        if (theme != null && font != null) {
          tvTitle.setTypeface(font.getTypeFace());
          tvTitle.setTextSize(font.getSize());
          tvTitle.setTextColor(Utils.parseColor(theme.getHomeRowTitleColor()));
          // Half the theme edge margin in pixels, with 1dp when it is unset; if the margin
          // converts to 32 px, edge is 16 and the padding is 32 left, 16 top, 16 right.
          int edge = Utils.convertDpToPixels((theme != null) && (theme.getEdgeMargin() != null) ? theme.getEdgeMargin() : 1) / 2;
          tvTitle.setPadding(edge * 2, edge, edge, margin);
          ConfigurationManager.setShadowLayer(tvTitle);
        }

        // Only non-TV rows with a detail target get the arrow, and both the arrow and the title
        // open that detail.
        if (row.getDetail() != null
            && !Common.isTV()) {

          View arrow = rootView.findViewById(R.id.arrowBtn);

          if (font != null) {
            // Arrow is 60% of the font size in pixels; a font converting to 40 px gives a 24 px
            // square with 13 px top padding.
            int arrowSize = (int) (Utils.convertDpToPixels(font.getSize()) * 0.6);
            arrow.getLayoutParams().width = arrowSize;
            arrow.getLayoutParams().height = arrowSize;

            arrow.setPadding(0, Utils.convertDpToPixels(font.getSize()) / 3, 0, 0);
          }
          arrow.setVisibility(View.VISIBLE);

          arrow.setOnClickListener(view -> openChild());

          tvTitle.setOnClickListener(view -> openChild());
        }
      }
    }
  }

  private void openChild() {
    // Replaces the activity's whole content area, not just this row, and adds to the back stack so
    // back returns to the list.
    getActivity().getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.content_layout, CODESSectionFragment.newInstance(row.getDetail()))
        .addToBackStack(null)
        .commit();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The listener is resumed before refreshRequired is asked, so a change noted while paused
    // triggers one refresh here.
    updateEventListener.onResume();
    EventBus.getDefault().register(this);
    if (updateEventListener.refreshRequired()) {
      onRefresh();
    }
  }

  @Override
  public void updateParentFooter() {
    // do nothing
  }

  @Override
  public void onPause() {
    super.onPause();
    updateEventListener.onPause();
    // Unregistering here pairs with the register in onResume, so events only arrive while resumed.
    EventBus.getDefault().unregister(this);
  }

  /**
   * Handlers run on the main thread because onRefresh touches the adapter and views.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onFavoritesRefresh(FavoritesUpdatedEvent event) {
    if (row.containsFavorites()) {
      onRefresh();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRecentsRefresh(RecentsUpdatedEvent event) {
    if (row.containsRecents()) {
      onRefresh();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onPlaylistUpdated(PlaylistUpdatedEvent event) {
    // Playlist changes refresh only when the event itself asks for a UI refresh.
    if (row.containsPlaylists() && event.uiRefreshRequired()) {
      onRefresh();
    }
  }

  @Override
  protected void openInfo(CODESObject object) {
    // The child fragment manager places the description inside this row's layoutRow;
    // onDataReceived pops it when new data arrives.
    getChildFragmentManager()
        .beginTransaction()
        .replace(R.id.layoutRow, EpisodeDescriptionFragment.newInstance((Video) object))
        .addToBackStack(null)
        .commit();
  }

  @Override
  protected RecyclerView.ItemDecoration getItemDecoration() {
    // Any row whose type string contains "characters" gets character spacing based on the edge
    // margin.
    if (row.getType() != null && row.getType().contains("characters")) {
      return new CharacterItemDecoration(Utils.convertDpToPixels(theme.getEdgeMargin()));
    }

    return super.getItemDecoration();
  }

  @Override
  protected void sendRequest(int startPosition) {
    // Hiding the view makes an unusable row take no space, both without a row and for login-only
    // rows while logged out.
    if (row == null) {
      CODESViewUtils.setVisibility(getView(), View.GONE);
      return;
    }


    if (row.forAuthenticatedUser() && !App.getInstance().isLoggedIn()) {
      CODESViewUtils.setVisibility(getView(), View.GONE);
      return;
    }

    RequestExecutor.DataRequestParameters params = new RequestExecutor.DataRequestParameters().setStartIndex(startPosition);
    if (params == null) {
      CODESViewUtils.setVisibility(getView(), View.GONE);
      return;
    }

    boolean playlistsRow = row.containsPlaylists();
    boolean favoritesRow = row.containsFavorites();
    // These rows change with the user's own actions, so their loads bypass the cache.
    if (playlistsRow || favoritesRow) {
      params.setAllowCaching(false);
    }

    // Playlists take precedence over favorites if a row contains both; every branch delivers to
    // onDataReceived.
    if (App.graph() != null
        && App.graph().localContentManager() != null) {
      if (playlistsRow) {
        App.graph().localContentManager().loadPlaylists(row, params, this::onDataReceived);
      } else if (favoritesRow) {
        App.graph().localContentManager().loadFavorites(row, params, this::onDataReceived);
      } else {
        if (App.graph().requestExecutor() != null) {
          App.graph().requestExecutor().loadDataAsync(row, params, this::onDataReceived);
        }
      }
    }
  }

  /**
   * Subclasses overriding this must call through, since this method fills the adapter and sets
   * visibility.
   */
  @CallSuper
  protected void onDataReceived(ContentResponseContainer<CODESObject> result) {
    try {
      hideProgress();

      // Closes any description pane opened by openInfo so it doesn't stay over refreshed data.
      FragmentManager fragmentManager = getChildFragmentManager();
      if (null != fragmentManager && 0 < fragmentManager.getBackStackEntryCount()) {
        fragmentManager.popBackStack();
      }

      // Can throw DataRequestException, which is logged and leads to the row being hidden below.
      List<CODESObject> list = getProcessedItems(result);

      Timber.d("onDataReceived: " + list.size());
      if (list.isEmpty()) {
        Timber.w("list objects for '%s' is empty", row.getEndpoint());
      } else {

        CODESViewUtils.setVisibility(getView(), View.VISIBLE);
        // Items are appended, so paging adds to earlier pages; with 20 items and 45 total results
        // load-more stays on, and at 45 it turns off.
        adapter.addAllItems(list);
        adapter.setLoadMoreNeeded(adapter.size() < result.getData().getTotalResults(), this);
        // notifyDataSetChanged throws IllegalStateException while the RecyclerView is computing
        // layout or scrolling; that case is logged and ignored.
        try {
          adapter.notifyDataSetChanged();
        } catch (IllegalStateException e) {
          Timber.w("Can't notifiy when Recycler View Scrolling");
        }


        if (!list.isEmpty()) {
          // Row height is derived from the first item's type only.
          setUpRecyclerViewParams(list.get(0).getType());
        }
        return;
      }
    } catch (DataRequestException e) {
      Timber.e(e);
    }
    // Reached for an empty list or a failed request; either hides the row.
    CODESViewUtils.setVisibility(getView(), View.GONE);
  }

  private List<CODESObject> getProcessedItems(ContentResponseContainer<CODESObject> container) throws DataRequestException {
    List<CODESObject> result;
    // Recents rows merge the server list with locally stored recents instead of showing the
    // response as is.
    if (row.containsRecents()) {
      result = prepareRecentsData(container);
    } else {
      result = container.getData().getObjects();
    }

    return result;
  }

  private List<CODESObject> prepareRecentsData(ContentResponseContainer<CODESObject> container) {
    List<CODESObject> serverData;
    try {
      serverData = container.getData().getObjects();
    } catch (DataRequestException e) {
      Timber.e(e);
      serverData = Collections.emptyList();
    }

    return App.graph().localContentManager().mergeWithLocalRecents(serverData);
  }

  @Override
  public void onDestroy() {
    // The listener is stopped before the fragment's own teardown.
    updateEventListener.stop();
    super.onDestroy();
  }

  @Override
  public void onAdapterItemClicked(View view, CODESObject object) {
    // In favorites rows a Video click, except on the info button, records the show id as recently
    // watched. Elsewhere the episode itself is recorded only when the episode details view is off.
    // Every click then goes to the superclass.
    if (row.containsFavorites() && object != null && object instanceof Video
        && view.getId() != R.id.info) {
      Video episode = (Video) object;
      App.graph().localContentManager().addShowToRecentlyWatched(episode.getId());
    } else if (object != null && object instanceof Video) {
      if (!App.graph().configurationManager().getConfig().getConstants().getEpisodeDetailsViewEnabled().orElse(false)) {
        Video episode = (Video) object;
        App.graph().localContentManager().addToRecentlyWatched(episode);
      }

    }

    super.onAdapterItemClicked(view, object);
  }

  @Override
  protected void setUpAdapter() {
    // Passed on to the general adapter only; the detailed adapter does not take it.
    boolean detailedAdapterEnabled = ConfigurationManager.getConstants().getEpisodeDetailsViewEnabled().orElse(false);

    // Same condition as in setUpRecyclerViewParams, so the computed height matches the adapter's
    // item layout.
    if (ConfigurationManager.getTheme().getGeneralShowDetails() && !row.isStyleSlider()) {
      adapter = new DetailedItemsAdapter(new DetailedItemsAdapter.OnEventListener() {
        @Override
        public void onClickObject(View view, CODESObject object) {
          CODESRowFragment.this.onAdapterItemClicked(view, object);
        }

        @Override
        public void onCheckedChangedObject(CompoundButton buttonView, boolean isChecked, CODESObject object) {

        }

        @Override
        public void showLoginAlert(String title, String eventName) {
          // Confirming the alert logs the event and routes to the internal "nav" scheme with
          // authority loginregister.
          DialogUtils.showLoginAlert(getActivity(), title, eventName, (dialog, which) -> {
            AnalyticsManager.logEvent(eventName, "Alert", "Login/Register");
            RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("loginregister").build());
          });
        }
      });
    } else {
      adapter = GeneralRecyclerItemsAdapter.newInstance((view, object) -> onAdapterItemClicked(view, object), detailedAdapterEnabled, Common.isTV() && row.isStyleSlider());
    }
    // Both adapter kinds get the row so items can use its settings.
    adapter.row = row;

  }

  @Override
  protected void setUpRecyclerViewParams(CODESObject.ObjectType type) {
    Theme theme = App.graph().configurationManager().getConfig().getTheme();
    int height;
    switch (type) {
      case CHARACTER:
        // Character rows are a square height plus an edge margin on each side.
        height = ConfigurationManager.getRowSquareHeight() + Utils.convertDpToPixels(theme.getEdgeMargin()) * 2;
        break;
      default:
        if (ConfigurationManager.getTheme().getGeneralShowDetails() && !row.isStyleSlider()) {
          // Four description lines by default and one in minimal mode; a disabled subtitle is
          // checked last, so it wins with zero lines and one margin fewer.
          int lines = 4;
          if (theme.getGeneralShowMinimalDetails()) {
            lines = 1;
          }

          int marginsCnt = 5;
          if (theme.getContentDetailsDisableSubtitle()) {
            lines = 0;
            marginsCnt = 4;
          }
          float fontH = ConfigurationManager.getTheme().getAppPrimaryFontSize().get();
          float fontDescH = ConfigurationManager.getTheme().getAppPrimaryFontSize().get();

          // Example: row height 200 px, edge margin 16 px and both fonts 28 px give 200 + 5·16 +
          // 28·2 + 28·4 = 448 px.
          height = ConfigurationManager.getRowSize(row.getFormat(), Common.isTV() && row.isStyleSlider()).get("height")
              + marginsCnt * Utils.convertDpToPixels(theme.getEdgeMargin())
              + (int) Utils.spToPixels(fontH) * 2
              + (int) Utils.spToPixels(fontDescH) * lines;
        } else {
          // Without details, the height is the row size plus top and bottom edge margins.
          height = ConfigurationManager.getRowSize(row.getFormat(), Common.isTV() && row.isStyleSlider()).get("height")
              + Utils.convertDpToPixels(theme.getEdgeMargin()) * 2;
        }
        break;
    }
    // Width fills the parent and height is fixed, using FrameLayout parameters for the list's
    // container.
    recyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height));
  }
}
