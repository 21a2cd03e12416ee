/*
 * Base fragment for a horizontally scrolling list of content objects that are loaded page by page.
 * The theme is read in onCreate. onViewCreated builds the adapter, sets up the recycler view,
 * shows progress and calls onRefresh, which clears the list and requests from offset 0. The
 * adapter's load-more callback requests again from the current item count, so a subclass
 * implementing sendRequest receives the offset to page from. A tap either opens info or passes
 * through a premium check, which may show a login or upgrade alert instead of routing.
 */
package com.prinorix.ui.assets.lists;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;
import com.prinorix.ui.adapter.GeneralRecyclerItemsAdapter;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.ui.utils.DefaultSpaceItemDecoration;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import timber.log.Timber;

public abstract class BaseListFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener, AbstractRecyclerItemsAdapter.OnLoadMoreListener {
    protected RecyclerView recyclerView;
    protected AbstractRecyclerItemsAdapter adapter;
    protected LinearLayoutManager layoutManager;
    /**
     * Captured in onCreate from the configuration and possibly null, which getItemDecoration
     * checks for.
     */
    protected Theme theme;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        theme = App.graph().configurationManager().getConfig().getTheme();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpAdapter();
        setUpRecyclerView(view);
        // Progress is shown before onRefresh sends the first request, so the initial load starts
        // with the indicator visible.
        showProgress();
        onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is null until onViewCreated has run, hence the check.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        // The offset equals the number of items already loaded. For example, with 20 items shown
        // the next request starts at 20.
        sendRequest(adapter.size());
    }

    protected void setUpAdapter() {
        adapter = GeneralRecyclerItemsAdapter.newInstance((view, object) -> onAdapterItemClicked(view, object));
    }

    public void onAdapterItemClicked(View view, CODESObject object) {
        Timber.d("OnClick");
        // A tap on the info view opens info. Any other tap is treated as a content open and casts
        // the object to CODESContentObject, so items must be of that type.
        if (view.getId() == R.id.info)
            openInfo(object);
        else
            checkIsPremiumAndOpen((CODESContentObject) object);
    }

    protected void checkIsPremiumAndOpen(CODESContentObject object) {
        if (object != null) {
            if (object.isPremium() && !App.getInstance().isPremiumUser()) {
                String userName = App.getInstance().getUserName();
                if (TextUtils.isEmpty(userName))
                    DialogUtils.showLoginAlert(getActivity(), getString(R.string.play_registered_only_description), "Locked Alert", (dialog, id) -> {
                        AnalyticsManager.logEvent("Locked Alert", "Alert", "Login/Register");
                        RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("loginregister").build());
                    });
                else
                    showAlertWithPremiumPrompt(getActivity(), object);
            } else {
                openObject(object);
            }
        }
    }

    private void showAlertWithPremiumPrompt(@Nullable Activity activity, CODESObject object) {
        DialogUtils.showAlert(activity, R.string.hey, R.string.play_premium_only_description, R.string.learn_more,
                ((dialog, id) -> {
                    AnalyticsManager.logEvent("Locked Alert", "Alert", "Learn More");
                    RoutingManager.route(getActivity(), "nav://premium");
                }), R.string.cancel,
                ((dialog, id) -> {
                    AnalyticsManager.logEvent("Locked Alert", "Alert", "Cancel");
                    dialog.cancel();
                }));
    }

    protected void openObject(CODESObject object) {
        Timber.d("openObject");
        RoutingManager.route(getActivity(), object);
    }

    private void setUpRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.itemsRecyclerView);
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(getItemDecoration());
        // A fixed size lets the list skip relayout of itself when adapter contents change. Up to
        // 40 off-screen item views are kept cached.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(40);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setAdapter(adapter);
        // The height is first sized as for SHOW rows; subclasses can call setUpRecyclerViewParams
        // again with another type.
        setUpRecyclerViewParams(CODESObject.ObjectType.SHOW);
    }

    @Nullable
    protected RecyclerView.ItemDecoration getItemDecoration() {
        // Items are spaced by half the edge margin. A null theme yields a null decoration.
        return (theme != null) ? new DefaultSpaceItemDecoration(Utils.convertDpToPixels(theme.getEdgeMargin() / 2)) : null;
    }

    @Override
    public void onRefresh() {
        Timber.d("onRefresh");
        // The stored last-refresh time is reset before the list is cleared and reloaded from
        // offset 0.
        SharedPreffUtils.resetLastRefreshTime();
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        sendRequest(0);
    }

    protected void setUpRecyclerViewParams(CODESObject.ObjectType item) {
        int size;
        // The theme is read again from the configuration here rather than taken from the field.
        Theme theme = App.graph().configurationManager().getConfig().getTheme();
        switch (item) {
            case CHARACTER:
                // A square row plus one edge margin above and below. For example, a 16 px margin
                // and a 200 px square row give 232 px.
                size = (Utils.convertDpToPixels(theme.getEdgeMargin()) * 2) + ConfigurationManager.getRowSquareHeight();
                break;
            default:
                // With details on, the height adds space for two primary text lines and up to four
                // secondary ones. With details off, it is the row height plus two edge margins.
                if (ConfigurationManager.getTheme().getGeneralShowDetails()) {
                    // Row height plus room for the title and detail text lines below each item
                    int secondaryTextLines = theme.getGeneralShowMinimalDetails() ? 1 : 4;
                    // Disabling the subtitle drops the padding from five margins to four and
                    // removes all secondary lines.
                    Integer detailsTextPadding = theme.getContentDetailsDisableSubtitle() ? 4 : 5;
                    if (theme.getContentDetailsDisableSubtitle())
                        secondaryTextLines = 0;
                    float primaryFontSize = ConfigurationManager.getTheme().getAppPrimaryFontSize().get();
                    float secondaryFontSize = ConfigurationManager.getTheme().getAppPrimaryFontSize().get();

                    // For example, a 300 px row, 16 px margin, padding factor 5, 28 px font sizes
                    // and 4 secondary lines give 300 + 80 + 56 + 112 = 548 px.
                    size = (Integer) ConfigurationManager.getRowSize(null, false).get("height")
                            + detailsTextPadding * Utils.convertDpToPixels(theme.getEdgeMargin()) + Utils.spToPixels(primaryFontSize) * 2
                            + Utils.spToPixels(secondaryFontSize) * secondaryTextLines;
                } else
                    size = (Integer) ConfigurationManager.getRowSize(null, false).get("height") +
                            Utils.convertDpToPixels(theme.getEdgeMargin()) * 2;
        }
        // The parent must be a FrameLayout, because these params replace the list's own. The width
        // fills the parent.
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, size));
    }

    protected abstract void openInfo(CODESObject object);
    /**
     * Receives the item offset to load from: 0 on refresh, or the current item count on load-more.
     */
    protected abstract void sendRequest(int startPosition);
}
