/*
 * Base for a search result row. It reads the title, query key and optional video type from the
 * arguments, and it tags a Row with the "search" section for the adapter. Subclasses supply
 * sendRequest and pass its response to onDataReceived. That method appends the results, keeps
 * paging on while more remain, and reveals the title and the view; an empty or failed response
 * hides the whole view, which is why setUpTitle starts the title hidden. updateParentFooter
 * publishes the selected item's name and description on the EventBus.
 */
package com.prinorix.ui.search;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.event.tv.UpdateFooterEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.adapter.DetailedItemsAdapter;
import com.prinorix.ui.base.TvListFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.List;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public abstract class BaseSearchListFragment extends TvListFragment {

    protected static final String PARAM_TITLE = "param_title";
    protected static final String PARAM_KEY = "param_key";
    protected static final String PARAM_VIDEO_TYPE = "param_video_type";

    /**
     * Query value read from PARAM_KEY and passed by subclasses to their search call.
     */
    protected String key;
    protected Row row;

    /**
     * Left null unless PARAM_VIDEO_TYPE was supplied.
     */
    protected String videoType;
    private String title;
    private TextView tvTitle;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            title = getArguments().getString(PARAM_TITLE);
            key = getArguments().getString(PARAM_KEY);

            if (getArguments().getString(PARAM_VIDEO_TYPE) != null) {
                videoType = getArguments().getString(PARAM_VIDEO_TYPE);
            }

        }

        // Created here, then attached to the adapter in setUpAdapter and again in onDataReceived.
        row = new Row();
        row.setSection("search");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_row_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setUpTitle(view);
    }

    @Override
    public void updateParentFooter() {
        if (adapter != null) {
            // With no selection the Optional is empty and no footer event is posted.
            Optional tempObject = Optional.ofNullable(((BaseItemsAdapter) adapter).getSelectedItem());

            if (tempObject.isPresent()) {
                CODESContentObject object = (CODESContentObject) tempObject.get();

                String name = object.getName();

                // Videos and shows that support 4K get a prefix, so "Ocean" becomes "(4K) Ocean".
                // Other types keep the plain name.
                if (object instanceof Video) {
                    Video video = (Video) object;
                    if (video.isSupport4K()) {
                        name = "(4K) " + name;
                    }
                }
                else if (object instanceof Show) {
                    Show show = (Show) object;
                    if (show.isSupport4K()) {
                        name = "(4K) " + name;
                    }
                }

                EventBus.getDefault().post(new UpdateFooterEvent(name, object.getDescription()));
            }
        }
    }

    private void setUpTitle(View rootView) {
        FontManager.Font font = App.graph().fontManager().getNavTitleFont();
        tvTitle = (TextView) rootView.findViewById(R.id.row_title);

        if (tvTitle != null) {
            tvTitle.setText(title);
            tvTitle.setTypeface(font.getTypeFace());
            tvTitle.setTextSize(font.getSize());
            // The colour is the theme's home-row title colour when a theme is set, otherwise
            // white.
            if (theme != null) {
                tvTitle.setTextColor(Utils.parseColor(theme.getHomeRowTitleColor()));
            } else {
                tvTitle.setTextColor(Color.WHITE);
            }

            Theme theme = App.graph().configurationManager().getConfig().getTheme();
            // The same edge margin is used on all four sides, converted from dp. It is 0 when
            // there is no theme or no margin set.
            int px = 0;
            if (theme != null) {
                px = Utils.convertDpToPixels(theme != null && theme.getEdgeMargin() != null ?
                        theme.getEdgeMargin() : 0);
            }
            tvTitle.setPadding(px, px, px, px);
            ConfigurationManager.setShadowLayer(tvTitle);
            // Kept hidden until onDataReceived receives a non-empty list.
            tvTitle.setVisibility(View.GONE);
        }
    }

    @Override
    protected void openInfo(CODESObject object) {

    }

    @Override
    protected void setUpAdapter() {
        // The theme's show-details flag picks the detailed adapter; otherwise the superclass
        // builds its own.
        if (ConfigurationManager.getTheme().getGeneralShowDetails()) {
            adapter = new DetailedItemsAdapter(new DetailedItemsAdapter.OnEventListener() {
                @Override
                public void onClickObject(View view, CODESObject object) {
                    BaseSearchListFragment.this.onAdapterItemClicked(view, object);
                }

                @Override
                public void onCheckedChangedObject(CompoundButton view, boolean isChecked, CODESObject object) {
                }

                @Override
                public void showLoginAlert(String message, String eventName) {
                    // Confirming the login alert logs the event under the "Alert" category and
                    // routes to the login/register screen.
                    DialogUtils.showLoginAlert(getActivity(), message, eventName, (dialog, which) -> {
                        AnalyticsManager.logEvent(eventName, "Alert", "Login/Register");
                        RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("loginregister").build());
                    });
                }
            });
        } else {
            super.setUpAdapter();
        }
        // Set after both branches so that either adapter carries the search row.
        adapter.row = row;
    }

    protected void onDataReceived(ContentResponseContainer<? extends CODESObject> result) {
        try {
            // Hidden first so that every outcome, errors included, removes the progress.
            hideProgress();
            List<? extends CODESObject> list = result.getData().getObjects();
            if (list.size() > 0) {
                CODESViewUtils.setVisibility(getView(), View.VISIBLE);
                CODESViewUtils.setVisibility(tvTitle, View.VISIBLE);
                adapter.row = row;
                adapter.addAllItems(list);
                // Paging stays on while the adapter holds fewer items than the total. For example,
                // 20 of 45 turns it on and 45 of 45 turns it off. The count includes earlier pages
                // because items are appended, never cleared.
                adapter.setLoadMoreNeeded(adapter.size() < result.getData().getTotalResults(), this);
                adapter.notifyDataSetChanged();
                // The row's layout is chosen from the first item's type.
                setUpRecyclerViewParams(list.get(0).getType());
                // Returning here skips the hide below.
                return;
            } else {
                Timber.w("list objects for search show is empty");
            }
        } catch (DataRequestException e) {
            e.printStackTrace();
        }
        // Reached for an empty list or a DataRequestException, and hides the whole fragment view.
        CODESViewUtils.setVisibility(getView(), View.GONE);
    }
}
