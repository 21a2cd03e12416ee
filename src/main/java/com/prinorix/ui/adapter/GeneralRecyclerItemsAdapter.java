/*
 * Turns a list of content objects into rows of differently shaped item views. Each item gets a
 * view type, and one extra footer position follows the data. getItemViewType maps each item's type
 * to a ViewHolderType ordinal. onCreateViewHolder maps that ordinal back to the enum constant,
 * whose creator inflates the matching holder and gives it the shared click listener.
 * onBindViewHolder either runs the footer's one-shot load-more trigger or sets selection and then
 * binds the item, and that order matters to holders that read selection in update.
 */
package com.prinorix.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.bookengine.BookManager;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.News;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;

public class GeneralRecyclerItemsAdapter extends BaseItemsAdapter {

    /**
     * Given to every holder at creation; it is set only through a newInstance factory, because the
     * constructor is private.
     */
    private OnClickListener onClickListener;
    private boolean useScaleFactor = false;
    /**
     * Stays false with the one-argument factory, so videos then use the episode layout.
     */
    private boolean isEpisodeDetailsEnabled;

    /**
     * The ordinal of each constant is used as the view type id, and onCreateViewHolder indexes
     * values() with it, so getItemViewType and onCreateViewHolder must agree on this enum's order.
     */
    enum ViewHolderType {
        BOOK((parent, useScaleFactor) -> new BookViewHolder(parent, useScaleFactor)),
        VIDEO((parent, useScaleFactor) -> new EpisodeViewHolder(parent, useScaleFactor)),
        SIMPLE((parent, useScaleFactor) -> new SimpleViewHolder(parent, useScaleFactor)),
        CHARACTER((parent, useScaleFactor) -> new CharacterViewHolder(parent, useScaleFactor)),
        GAME((parent, useScaleFactor) -> new GameViewHolder(parent, useScaleFactor)),
        NEWS((parent, useScaleFactor) -> new NewsViewHolder(parent, useScaleFactor)),
        FOOTER((parent, useScaleFactor) -> new FooterViewHolder(parent, useScaleFactor));

        private final ViewHolderCreator viewHolderCreator;

        ViewHolderType(ViewHolderCreator viewHolderCreator) {
            this.viewHolderCreator = viewHolderCreator;
        }

        BaseItemViewHolder createViewHolder(ViewGroup viewGroup, boolean useScaleFactor) {
            return viewHolderCreator.create(viewGroup, useScaleFactor);
        }

        @FunctionalInterface
        interface ViewHolderCreator {
            BaseItemViewHolder create(ViewGroup viewGroup, boolean useScaleFactor);
        }
    }

    private GeneralRecyclerItemsAdapter() {
    }

    @Override
    public int getItemViewType(int position) {
        // The footer is the position just past the data: with 10 items, position 10 is FOOTER.
        // This check runs before getItem, so that position is never read from the data.
        if (position == getDataSetSize()) {
            return ViewHolderType.FOOTER.ordinal();
        }

        CODESObject object = getItem(position);

        switch (object.getType()) {
            case PLAYLIST:
            case COLLECTION:
            case SHOW:
            case RADIO_STATION:
                return ViewHolderType.SIMPLE.ordinal();
            case VIDEO:
                // With episode details enabled, a video uses the plain simple layout instead of
                // the episode layout with its play, info and favorite controls.
                if(!isEpisodeDetailsEnabled) {
                    return ViewHolderType.VIDEO.ordinal();
                } else {
                    return ViewHolderType.SIMPLE.ordinal();
                }
            case BOOK:
                return ViewHolderType.BOOK.ordinal();
            case GAME:
                return ViewHolderType.GAME.ordinal();
            case NEWS:
                return ViewHolderType.NEWS.ordinal();
            case CHARACTER:
                return ViewHolderType.CHARACTER.ordinal();
        }
        // An item type not handled by the switch fails at once instead of falling back to a
        // layout.
        throw new IllegalArgumentException("Unknown type " + object.getType());
    }

    public static GeneralRecyclerItemsAdapter newInstance(OnClickListener onClickListener) {
        GeneralRecyclerItemsAdapter adapter = new GeneralRecyclerItemsAdapter();
        adapter.onClickListener = onClickListener;
        return adapter;
    }

    /**
     * Like the one-argument factory, but it also sets the video layout choice and the scale flag
     * that is passed to every holder this adapter creates.
     */
    public static GeneralRecyclerItemsAdapter newInstance(OnClickListener onClickListener, boolean isEpisodeDetailsEnabled, boolean useScaleFactor) {
        GeneralRecyclerItemsAdapter adapter = new GeneralRecyclerItemsAdapter();
        adapter.onClickListener = onClickListener;
        adapter.isEpisodeDetailsEnabled =isEpisodeDetailsEnabled;
        adapter.useScaleFactor = useScaleFactor;
        return adapter;
    }

    @Override
    public BaseItemViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // viewType is always an ordinal produced by getItemViewType, so values()[viewType]
        // recovers the same constant; a value outside the enum would throw
        // ArrayIndexOutOfBoundsException.
        BaseItemViewHolder baseItemViewHolder = ViewHolderType.values()[viewType].createViewHolder(parent, useScaleFactor);
        // The listener is attached once per holder here, not on every bind.
        baseItemViewHolder.setOnClickListener(onClickListener);
        return baseItemViewHolder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder baseItemViewHolder, int position) {
        // The view type is recomputed to tell the footer apart from data rows at the same holder
        // level.
        if (getItemViewType(position) == ViewHolderType.FOOTER.ordinal()) {
            FooterViewHolder footerViewHolder = (FooterViewHolder) baseItemViewHolder;
            // position != 0 stops a list with no items, whose footer sits at 0, from asking for
            // more. The listener is cleared after one call, so binding the footer again does not
            // fire a second load until a new listener is set.
            if (isLoadMoreNeeded && onLoadMoreListener != null && position != 0) {
                onLoadMoreListener.onLoadMore();
                onLoadMoreListener = null;
            }

            // INVISIBLE rather than GONE keeps the footer's space in the layout when nothing more
            // is to load.
            footerViewHolder.itemView.setVisibility(isLoadMoreNeeded ? View.VISIBLE : View.INVISIBLE);
        } else {
            // The game and episode holders read itemView.isSelected() inside update, so selection
            // is applied before update is called; only the selected position of a focused row
            // counts as selected.
            if (selectedPosition == position && isFocusedRow) {
                baseItemViewHolder.setSelected(true);
            } else {
                baseItemViewHolder.setSelected(false);
            }

            // Passes the adapter's current row to the holder along with the item.
            baseItemViewHolder.update(position, getItem(position), this.row);
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }


    /**
     * A game tile whose play button, on TV, appears only while the tile is selected; on other
     * devices the button keeps the visibility given by the layout.
     */
    static class GameViewHolder extends BaseItemViewHolder {

        private ImageView play;

        GameViewHolder(ViewGroup parent, boolean useScaleFactor) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_game, parent, false), useScaleFactor);

            applyTheme();

            play = (ImageView) itemView.findViewById(R.id.play);
            // The play image is wrapped in a drawable that adds a pressed look.
            play.setImageDrawable(new PressedEffectStateListDrawable(parent.getResources().getDrawable(R.drawable.button_play)));
        }

        @Override
        public void update(int position, final CODESContentObject object, Row row) {
            super.update(position, object, row);
            if (Common.isTV()) {
                play.setVisibility(itemView.isSelected() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * The footer shows no item, and onBindViewHolder never calls update for it, so update is left
     * empty.
     */
    static class FooterViewHolder extends BaseItemViewHolder {

        FooterViewHolder(ViewGroup parent, boolean useScaleFactor) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_footer, parent, false), useScaleFactor);
        }

        @Override
        public void update(int position, CODESContentObject object, Row row) {

        }
    }

    /**
     * Holds a video row: play, info and a favorite checkbox, shown differently on TV than on other
     * devices.
     */
    static class EpisodeViewHolder extends BaseItemViewHolder {

        private ImageView info, play;

        private CheckBox favoriteCheckBox;

        EpisodeViewHolder(ViewGroup parent, boolean useScaleFactor) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_episode, parent, false), useScaleFactor);
            applyTheme();

            info = (ImageView) itemView.findViewById(R.id.info);
            play = (ImageView) itemView.findViewById(R.id.play);
            favoriteCheckBox = (CheckBox)itemView.findViewById(R.id.checkFaveBtn);

            play.setImageDrawable(new PressedEffectStateListDrawable(parent.getResources().getDrawable(R.drawable.button_play)));
        }

        @Override
        public void update(int position, final CODESContentObject object, Row row) {
            super.update(position, object, row);
            // The cast holds because only VIDEO items are given this holder type.
            Video video = (Video) object;
            // On TV, info is hidden, and play and the favorite box show only on the selected row;
            // the favorite box also needs favorites to be enabled.
            if (Common.isTV()) {
                info.setVisibility(View.GONE);
                play.setVisibility(itemView.isSelected() ? View.VISIBLE : View.GONE);
                if(constants.getFavoritesEnabled(false) && itemView.isSelected()) {
                    favoriteCheckBox.setVisibility(View.VISIBLE);
                    favoriteCheckBox.setChecked(video.isFavorite());
                } else {
                    favoriteCheckBox.setVisibility(View.GONE);
                }
            } else {
                updatePlayIcon(video, play);
                favoriteCheckBox.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
                // The listener is set again on every bind, so a recycled holder reports the object
                // it now shows, not an earlier one.
                info.setOnClickListener(v -> onClickObject(v, object));
            }
        }
    }

    /**
     * typeIcon marks the kind of package item shown in place of a news entry; it is cleared
     * whenever the news entry itself is bound.
     */
    static class NewsViewHolder extends BaseItemViewHolder {

        private ImageView typeIcon;


        NewsViewHolder(ViewGroup parent, boolean useScaleFactor) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_news, parent, false), useScaleFactor);
            applyTheme();

            typeIcon = (ImageView) itemView.findViewById(R.id.type_icon);
        }

        @Override
        public void update(int position, CODESContentObject object, Row row) {
            // When the thumbnail is empty or a single space, the first package item, if any, is
            // bound; otherwise the news object itself is bound.
            News news = (News) object;
            //Without a thumbnail, the news item is shown through its first package item
            if (TextUtils.isEmpty(news.getThumbnailUrl()) || " ".equals(news.getThumbnailUrl())) {
                //check for an item in the Packages list. When first item found, bind its stats.
                if(news.packages != null && !news.packages.isEmpty()){
                    // Example: a news entry with a blank thumbnail whose first package is a BOOK
                    // shows the news_type_book icon and binds the book, not the news.
                    CODESContentObject object1 = news.packages.get(0);
                    switch (object1.getType()) {
                        case VIDEO:
                            typeIcon.setImageResource(R.drawable.news_type_episode);
                            break;
                        case BOOK:
                            typeIcon.setImageResource(R.drawable.news_type_book);
                            break;
                        case GAME:
                            typeIcon.setImageResource(R.drawable.news_type_game);
                            break;
                        case SHOW:
                            typeIcon.setImageResource(R.drawable.news_type_show);
                            break;
                        case COLLECTION:
                            typeIcon.setImageResource(R.drawable.news_type_collection);
                            break;
                        // Package types other than these five bind the news entry without a type icon.
                        default:
                            typeIcon.setImageDrawable(null);
                            super.update(position, news, row);
                            return;
                    }
                    super.update(position, object1, row);
                } else {
                    typeIcon.setImageDrawable(null);
                    super.update(position, news, row);
                }
            } else {
                // A real thumbnail always shows the news entry itself, without a type icon.
                typeIcon.setImageDrawable(null);
                super.update(position, news, row);
            }
        }
    }

    /**
     * A book tile whose delete button appears only while that book is downloaded.
     */
    static class BookViewHolder extends BaseItemViewHolder {

        private ImageView playBtn;
        private ImageView deleteButton;


        BookViewHolder(ViewGroup parent, boolean useScaleFactor) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_book, parent, false), useScaleFactor);
            applyTheme();

            playBtn = (ImageView) itemView.findViewById(R.id.play);
            playBtn.setImageDrawable(new PressedEffectStateListDrawable(parent.getResources().getDrawable(R.drawable.button_play)));
            deleteButton = (ImageView)itemView.findViewById(R.id.delete);
        }

        @Override
        public void update(int position, final CODESContentObject object, Row row) {
            super.update(position, object, row);
            updateDeleteButton(object.getId());
            // After deletion the download state is checked again, so the button hides once the
            // book is no longer downloaded; the lambda captures the object bound at this bind.
            deleteButton.setOnClickListener(v -> {
                BookManager.getInstance().deleteBook(object.getId());
                updateDeleteButton(object.getId());
            });
        }

        /**
         * Visibility is read from BookManager on each call instead of being stored in the holder.
         */
        private void updateDeleteButton(String id) {
            boolean isDownloaded = BookManager.getInstance().isBookDownloaded(id);
            deleteButton.setVisibility(isDownloaded? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Uses the simple layout but forces a square of getRowSquareHeight on both sides, and unlike
     * the other holders it does not call applyTheme.
     */
    static class CharacterViewHolder extends BaseItemViewHolder {

        CharacterViewHolder(ViewGroup parent, boolean useScaleFactor) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_simple, parent, false),useScaleFactor);

            final int layoutSize = ConfigurationManager.getRowSquareHeight();
            itemView.setLayoutParams(new FrameLayout.LayoutParams(layoutSize, layoutSize));
        }
    }


    static class SimpleViewHolder extends BaseItemViewHolder {

        SimpleViewHolder(ViewGroup parent, boolean useScaleFactor) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_simple, parent, false), useScaleFactor);
            applyTheme();
        }
    }

    /**
     * Called with the clicked view and the object it stands for; the episode info button calls it
     * too.
     */
    public interface OnClickListener {
        void onClickObject(View view, CODESObject codesObject);
    }

}
