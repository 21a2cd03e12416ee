/*
 * Feeds a RecyclerView with avatar thumbnails and, when more data can be loaded, one extra footer
 * row with a progress indicator. Binding that footer is what fires the load-more callback, and it
 * fires only once for each setLoadMoreNeeded call. Item holders are themed from the app
 * configuration when they are built, and clicks are passed to the listener given to the
 * constructor. Subclasses can supply their own holder through createViewHolder.
 */
package com.prinorix.ui.tools.account;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.Avatar;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ProfileAvatarsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    private boolean isLoadMoreNeeded = false;
    private OnLoadMoreListener onLoadMoreListener;

    protected OnAvatarItemClickListener listener;
    protected List<Avatar> dataSet = new ArrayList<>();

    public ProfileAvatarsAdapter(@Nullable OnAvatarItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // Any view type other than VIEW_TYPE_ITEM gets a footer holder.
        if (viewType == VIEW_TYPE_ITEM) {
            BaseAvatarViewHolder holder = createViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.avatar_list_item, parent, false)
            );

            // Each new holder gets the adapter's listener, which may be null.
            holder.setOnClickListener(listener);
            viewHolder = holder;
        } else {
            viewHolder = new FooterViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_footer, parent, false)
            );
        }

        return viewHolder;
    }

    /**
     * Hook for subclasses to replace the item holder; the default adds corner and border theming.
     */
    protected BaseAvatarViewHolder createViewHolder(View view) {
        return new AvatarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_FOOTER) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) holder;
            // The listener is cleared after it fires, so rebinding the footer does not start a
            // second load. Another setLoadMoreNeeded call is needed to arm it again.
            if (isLoadMoreNeeded && onLoadMoreListener != null) {
                onLoadMoreListener.onLoadMore();
                onLoadMoreListener = null;
            }
            // INVISIBLE keeps the footer's space in the layout while hiding it.
            footerViewHolder.itemView.setVisibility(isLoadMoreNeeded ? View.VISIBLE : View.INVISIBLE);
        } else if (getItemViewType(position) == VIEW_TYPE_ITEM) {
            BaseAvatarViewHolder contentVH = (BaseAvatarViewHolder) holder;
            contentVH.update(getItem(position));
        }
    }

    @Override
    public int getItemCount() {
        // The footer adds one item. For example, 12 avatars with loading on gives 13 items, and
        // position 12 is the footer.
        return isLoadMoreNeeded ? dataSet.size() + 1 : dataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the data is the footer. That position is counted only while
        // isLoadMoreNeeded is true.
        return (position == dataSet.size()) ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
    }

    /**
     * Neither clear nor addAllItems notifies observers, so the list on screen changes only after a
     * notify call.
     */
    public void clear() {
        dataSet.clear();
    }

    public void addAllItems(Collection<Avatar> items) {
        dataSet.addAll(items);
    }

    /**
     * Returns null for positions outside the data, including the footer position.
     */
    public Avatar getItem(int position) {
        Avatar avatar = null;
        if (position >= 0 && position < dataSet.size()) {
            avatar = dataSet.get(position);
        }
        return avatar;
    }

    /**
     * Stores both values but does not notify. The footer appears or disappears only after the
     * count is refreshed.
     */
    public void setLoadMoreNeeded(boolean isLoadMoreNeeded, OnLoadMoreListener onLoadMoreListener) {
        this.isLoadMoreNeeded = isLoadMoreNeeded;
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public int size() {
        return dataSet.size();
    }

    private static class FooterViewHolder extends RecyclerView.ViewHolder {

        FooterViewHolder(View itemView) {
            super(itemView);

            ProgressBar progress = (ProgressBar) itemView.findViewById(R.id.progress);
            if (progress != null) {
                // A black multiplier clears the colour channels, and the white addition then makes
                // the spinner draw in white.
                progress.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, 0xFFFFFF));
                progress.setVisibility(View.VISIBLE);
            }
        }
    }

    protected static abstract class BaseAvatarViewHolder extends RecyclerView.ViewHolder {

        /**
         * Field initialisers run before the constructor body, so theme and imageManager are
         * already set when the constructor calls applyTheme.
         */
        Theme theme = App.graph().configurationManager().getConfig().getTheme();

        protected ImageManager imageManager = App.graph().imageManager();
        protected RoundRectLayout roundRectLayout;
        protected ImageView image;
        protected OnAvatarItemClickListener clickListener;

        BaseAvatarViewHolder(View itemView) {
            super(itemView);

            // The item layout's root view must be a RoundRectLayout, or this cast throws.
            roundRectLayout = (RoundRectLayout) itemView;
            image = (ImageView) itemView.findViewById(R.id.ivAvatar);

            applyTheme();
        }

        void applyTheme() {
            // Each side gets half the theme's edge margin. Neighbouring items therefore sit one
            // full edge margin apart.
            int margin = Utils.convertDpToPixels(theme.getEdgeMargin() / 2);

            // The margins and the square aspect ratio are applied only when the inflated view has
            // RecyclerView layout params.
            if ((itemView.getLayoutParams() instanceof RecyclerView.LayoutParams)) {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                layoutParams.setMargins(margin, margin, margin, margin);

                RoundRectLayout contentLayout = (RoundRectLayout) itemView;
                contentLayout.setAspectRatio(1.d);
            }
        }

        public void update(Avatar avatar) {
            if (image != null) {
                // Only displays an image; update assumes the avatar is not null.
                imageManager.displayImageWithPlaceholder(avatar.getThumbnailUrl(), image, R.drawable.avatar_list_placeholder);
            }
        }

        public void setOnClickListener(OnAvatarItemClickListener listener) {
            this.clickListener = listener;
        }
    }

    private static class AvatarViewHolder extends BaseAvatarViewHolder {
        public AvatarViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void update(Avatar avatar) {
            super.update(avatar);
            // The click listener is set again on every bind because holders are recycled. The
            // lambda then captures the avatar now shown, not an earlier one.
            itemView.setOnClickListener((view) -> {
                if (clickListener != null) {
                    clickListener.onAvatarClick(avatar);
                }
            });
        }

        @Override
        void applyTheme() {
            super.applyTheme();

            if (theme.getRoundCorners()) {
                RoundRectLayout contentLayout = (RoundRectLayout) itemView;
                contentLayout.setCornerRadius(theme.getContentThumbRadius());
            }
            if (theme.getContentBorderEnabled()) {
                RoundRectLayout contentLayout = (RoundRectLayout) itemView;
                contentLayout.setBorder(Utils.parseColor(theme.getContentBorderColor()), Utils.convertDpToPixels(theme.getContentBorderThickness()));
            }
        }
    }

    interface OnAvatarItemClickListener {
        void onAvatarClick(Avatar avatar);
    }

    interface OnLoadMoreListener {
        void onLoadMore();
    }
}
