/*
 * Shows a row of content thumbnails at one fixed pixel size and forwards a tap on any of them to a
 * single listener. Width and height are static constants, computed once from the full display
 * width and the default cell aspect ratio. updateData replaces the whole list and triggers a full
 * refresh. Each holder mirrors focus into the selected state, so selected-state styling follows
 * focus.
 */
package com.prinorix.ui.adapter;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FinishVideoItemsAdapter extends RecyclerView.Adapter<FinishVideoItemsAdapter.ShowsViewHolder> {

    /**
     * Static, so the theme margin and display metrics are read once when the class loads and do
     * not follow later configuration changes.
     */
    public static final int ITEM_PADDING = Utils.convertDpToPixels(ConfigurationManager.getTheme().getEdgeMargin().intValue());
    /**
     * A quarter of the display width minus padding on both sides, e.g. 1920 px wide with 20 px
     * padding gives 480 - 40 = 440.
     */
    private static final int ITEM_WIDTH = Resources.getSystem().getDisplayMetrics().widthPixels / 4 - ITEM_PADDING * 2;
    /**
     * Height follows the default cell aspect ratio, truncated to an int; e.g. a width of 440 and a
     * ratio of 1.6 give 275.
     */
    public static final int ITEM_HEIGHT = (int) (ITEM_WIDTH / ConfigurationManager.getCellAspectRatio(null));

    private List<CODESContentObject> dataList = new ArrayList<>();
    private OnClickListener onClickListener;

    public FinishVideoItemsAdapter(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public ShowsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ShowsViewHolder holder = new ShowsViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_row_simple_focusable, parent, false));
        holder.setOnClickListener(onClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(ShowsViewHolder holder, int position) {
        holder.update(getItem(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Clears before adding, so the adapter shows exactly the given collection, and then calls
     * notifyDataSetChanged.
     */
    public void updateData(Collection<CODESContentObject> shows) {
        dataList.clear();
        dataList.addAll(shows);
        notifyDataSetChanged();
    }

    /**
     * Returns null rather than throwing for a position outside 0..size-1.
     */
    private CODESContentObject getItem(int childPosition) {
        return childPosition >= 0 && childPosition < dataList.size() ? dataList.get(childPosition) : null;
    }

    public interface OnClickListener {
        void onClickObject(CODESContentObject content);
    }

    static class ShowsViewHolder extends RecyclerView.ViewHolder {
        Theme theme = App.graph().configurationManager().getConfig().getTheme();

        protected ImageManager imageManager = App.graph().imageManager();
        private RoundRectLayout thumbnailLayout;
        protected ImageView image;

        private OnClickListener clickListener;

        ShowsViewHolder(View v) {
            super(v);

            thumbnailLayout = (RoundRectLayout) v.findViewById(R.id.item_layout);
            // Selected always equals focused, so selected-state drawables light up only on the
            // focused cell.
            thumbnailLayout.setOnFocusChangeListener((v1, hasFocus) -> {
                if (hasFocus) {
                    v1.setSelected(true);
                } else {
                    v1.setSelected(false);
                }
            });

            image = (ImageView) v.findViewById(R.id.image);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);

            applyTheme();
        }

        /**
         * The tap handler is rebound per item because the holder is recycled.
         */
        public void update(CODESContentObject contentObject) {
            imageManager.displayImageWithPlaceholder(contentObject.getThumbnailUrl(), image, R.drawable.empty);
            thumbnailLayout.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onClickObject(contentObject);
                }
            });
        }

        void applyTheme() {
            // Every cell gets the same pixel size from the static constants, whatever its content.
            RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(ITEM_WIDTH, ITEM_HEIGHT);
            thumbnailLayout.setLayoutParams(thumbLayoutParams);
            thumbnailLayout.setAspectRatio(ConfigurationManager.getCellAspectRatio(null));

            if (theme.getRoundCorners()) {
                thumbnailLayout.setCornerRadius(theme.getContentThumbRadius().intValue());
            }

            // Color and thickness are null-checked before use; the thickness value is doubled and
            // passed without dp conversion.
            if (theme.getContentBorderEnabled() && theme.getContentBorderColor() != null && theme.getContentBorderThickness() != null) {
                thumbnailLayout.setBorder(Utils.parseColor(theme.getContentBorderColor()), theme.getContentBorderThickness().intValue() * 2);
            }
        }

        void setOnClickListener(OnClickListener onClickListener) {
            clickListener = onClickListener;
        }
    }
}
