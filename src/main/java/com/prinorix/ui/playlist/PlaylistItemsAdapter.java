/*
 * Shows playlists as themed 16:9 thumbnail cards in a RecyclerView, followed by a footer row that
 * requests the next page. getItemViewType maps each position to a ViewHolderType ordinal.
 * onCreateViewHolder turns that ordinal back into the constant, whose creator builds the holder,
 * and then gives the holder the adapter's click listener. The data, row and load-more fields come
 * from AbstractRecyclerItemsAdapter.
 */
package com.prinorix.ui.playlist;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.adapter.AbstractRecyclerItemsAdapter;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.Utils;

public class PlaylistItemsAdapter extends AbstractRecyclerItemsAdapter<PlaylistItemsAdapter.BaseItemViewHolder> {

    private OnClickListener mOnClickListener;

    /**
     * Constant ordinals serve as RecyclerView view types, so reordering the constants changes the
     * type numbers; each constant carries the constructor for its holder.
     */
    enum ViewHolderType {
        SIMPLE((viewGroup, viewType) -> new SimpleViewHolder(viewGroup, viewType)),
        FOOTER((viewGroup, viewType) -> new FooterViewHolder(viewGroup, viewType));

        @FunctionalInterface
        interface ViewHolderCreator {

            BaseItemViewHolder create(ViewGroup viewGroup, int viewType);
        }

        private final ViewHolderCreator viewHolderCreator;

        ViewHolderType(ViewHolderCreator viewHolderCreator) {
            this.viewHolderCreator = viewHolderCreator;
        }

        BaseItemViewHolder createViewHolder(ViewGroup viewGroup, int viewType) {
            return viewHolderCreator.create(viewGroup, viewType);
        }
    }

    public interface OnClickListener {

        void onClickObject(View view, CODESObject codesObject);
    }

    /**
     * Each holder fetches the theme and image manager from the app graph when it is constructed.
     */
    abstract static class BaseItemViewHolder extends RecyclerView.ViewHolder {

        Theme theme = App.graph().configurationManager().getConfig().getTheme();
        private OnClickListener mClickListener;
        protected ImageManager imageManager = App.graph().imageManager();
        private ImageView image;

        BaseItemViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.image);
        }

        void applyTheme() {
            // Width is layoutSize / 9 * 16 in integer arithmetic: 180 gives 320, but 100 gives 11
            // * 16 = 176, so the width rounds down to a multiple of 16.
            int layoutSize = ConfigurationManager.getRowWideHeight(false);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(layoutSize / 9 * 16, layoutSize);
            layoutParams.setMarginStart(Utils.convertDpToPixels(theme.getEdgeMargin().intValue()));
            layoutParams.setMarginEnd(Utils.convertDpToPixels(theme.getEdgeMargin().intValue()));
            itemView.setLayoutParams(layoutParams);

            ((RoundRectLayout) itemView).setAspectRatio(1.7777777910232544);

            // Rounded corners and the border are optional per theme, while the shadow is always
            // applied.
            if (theme.getRoundCorners())
                ((RoundRectLayout) itemView).setCornerRadius(theme.getContentThumbRadius().intValue());

            if (theme.getContentBorderEnabled()) {
                ((RoundRectLayout) itemView).setBorder(Utils.parseColor(theme.getContentBorderColor()), Utils.convertDpToPixels(theme.getContentBorderThickness().intValue()));
            }
            ((RoundRectLayout) itemView).setShadow(Utils.parseColorWithAlpha(theme.getShadowColor(), theme.getShadowOpacity().floatValue()), theme.getShadowRadius().intValue());
        }

        public void update(int position, final CODESContentObject contentObject, Row row) {
            // Layouts without an image view skip image loading but still get the click handler; a
            // non-empty widescreen URL is preferred over the plain thumbnail URL.
            if (image != null) {
                String imgUrl = contentObject.getThumbnailUrl();
                if (!TextUtils.isEmpty(contentObject.getWidescreenThumbnailUrl()))
                    imgUrl = contentObject.getWidescreenThumbnailUrl();

                imageManager.displayImageWithPlaceholder(imgUrl, image, R.drawable.cell_shadow_narrow_transparent);
            }
            // The handler is replaced on every bind so a recycled view reports the object now
            // bound to it, not one from an earlier position.
            itemView.setOnClickListener(v -> {
                onClickObject(itemView, contentObject);
            });
        }

        public void setOnClickListener(OnClickListener listener) {
            mClickListener = listener;
        }

        /**
         * Without a listener, a click is ignored.
         */
        void onClickObject(View view, CODESObject codesObject) {
            if (mClickListener != null) {
                mClickListener.onClickObject(view, codesObject);
            }
        }
    }

    static class SimpleViewHolder extends BaseItemViewHolder {

        /**
         * Only simple holders apply the theme; the footer keeps the sizes from its layout.
         */
        SimpleViewHolder(ViewGroup parent, int viewType) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_simple, parent, false));
            applyTheme();
        }
    }

    static class FooterViewHolder extends BaseItemViewHolder {

        FooterViewHolder(ViewGroup parent, int viewType) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_footer, parent, false));
        }

        /**
         * Footer binding is done by the adapter in onBindViewHolder, so this does nothing.
         */
        @Override
        public void update(int position, final CODESContentObject contentObject, Row row) {
        }
    }

    public PlaylistItemsAdapter(OnClickListener onClickListener) {
        this.mOnClickListener = onClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last data item is the footer, e.g. position 5 when there are
        // 5 items.
        if (position == getDataSetSize()) return ViewHolderType.FOOTER.ordinal();

        CODESObject item = getItem(position);
	    // PLAYLIST is the only item type accepted; any other type throws.
	    switch (item.getType()) {
		    case PLAYLIST:
			    return ViewHolderType.SIMPLE.ordinal();
		    default:
			    throw new IllegalArgumentException("Unknown type " + item.getType());
	    }
    }

    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is an ordinal produced by getItemViewType, so indexing values() recovers the
        // matching constant.
        final ViewHolderType viewHolderType = ViewHolderType.values()[viewType];
        final BaseItemViewHolder viewHolder = viewHolderType.createViewHolder(parent, viewType);
        viewHolder.setOnClickListener(mOnClickListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder holder, int position) {
        if (getItemViewType(position) == ViewHolderType.FOOTER.ordinal()) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            // Binding the footer is the trigger for loading the next page.
            if (isLoadMoreNeeded && onLoadMoreListener != null) {
                onLoadMoreListener.onLoadMore();
                onLoadMoreListener = null; //not to call onLoadMore more than one time
            }

            // When no more pages are needed the footer is hidden but still takes space in the
            // list.
            holder.itemView.setVisibility(isLoadMoreNeeded ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.update(position, getItem(position), row);
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }
}
