/*
 * Shows a list of content objects as detailed cards, choosing one of several holder layouts for
 * each item and adding a load-more footer after the last item. The adapter maps each position to a
 * ViewHolderType ordinal in getItemViewType. onCreateViewHolder uses that ordinal to index the
 * enum, builds the holder and gives it the adapter's OnEventListener. onBindViewHolder sets
 * selection and detail visibility, then calls the holder's update, or for the footer fires the
 * load-more callback once. Holders that call setUpTitle and setUpDescription in their constructors
 * get themed title and description views, and taps or toggles inside any holder reach the host
 * through OnEventListener.
 */
package com.prinorix.ui.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.bookengine.BookManager;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.News;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.routing.IRouting;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

/**
 * Load-more flags, the selected position, focus and the current row are inherited state that this
 * adapter reads but never declares.
 */
public class DetailedItemsAdapter extends BaseItemsAdapter {

    /**
     * Callbacks from the holders to the host screen: item taps and playlist removals, login
     * prompts with an analytics event name, and download toggles.
     */
    public interface OnEventListener {

        void onClickObject(View container, CODESObject codesObject);

        void showLoginAlert(String message, String eventName);

        void onCheckedChangedObject(CompoundButton view, boolean isChecked, CODESObject codesObject);
    }

    /**
     * Each constant's ordinal is the int view type passed between getItemViewType and
     * onCreateViewHolder, so both sides stay consistent if the order changes. A new content type
     * needs a constant here and a case in getItemViewType.
     */
    enum ViewHolderType {
        BOOK(BookViewHolder::new),
        VIDEO(EpisodeViewHolder::new),
        SIMPLE(SimpleViewHolder::new),
        CHARACTER(CharacterViewHolder::new),
        GAME(GameViewHolder::new),
        NEWS(NewsViewHolder::new),
        FOOTER(DetailedItemsAdapter.FooterViewHolder::new);

        private final ViewHolderCreator viewHolderCreator;

        ViewHolderType(ViewHolderCreator viewHolderCreator) {
            this.viewHolderCreator = viewHolderCreator;
        }

        /**
         * Forwards the parent and view type unchanged to the constructor reference stored for this
         * constant.
         */
        DetailsBaseItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
            return viewHolderCreator.create(parent, viewType);
        }

        @FunctionalInterface
        interface ViewHolderCreator {
            DetailsBaseItemViewHolder create(ViewGroup parent, int viewType);
        }
    }

    /**
     * Given to every holder at creation; it may be null, and each holder checks it before calling.
     */
    private OnEventListener eventListener;

    public DetailedItemsAdapter(OnEventListener listener) {
        this.eventListener = listener;
    }

    @Override
    public DetailsBaseItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType must be an ordinal produced by getItemViewType; any other value falls outside
        // values() and throws ArrayIndexOutOfBoundsException.
        DetailsBaseItemViewHolder viewHolder = ViewHolderType.values()[viewType].createViewHolder(parent, viewType);
        // Attached here, before the holder is returned, so taps and toggles in any holder reach
        // the host.
        viewHolder.setOnEventListener(eventListener);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseItemViewHolder vh, int position) {
        if (getItemViewType(position) == ViewHolderType.FOOTER.ordinal()) {
            FooterViewHolder holder = (FooterViewHolder) vh;
            // The listener is cleared after one call, so rebinding the footer while it stays on
            // screen does not request another page until the field is assigned again.
            if (isLoadMoreNeeded && onLoadMoreListener != null) {
                onLoadMoreListener.onLoadMore();
                onLoadMoreListener = null;
            }
            // INVISIBLE rather than GONE keeps the footer's space in the list when no more pages
            // are expected.
            holder.itemView.setVisibility(isLoadMoreNeeded ? View.VISIBLE : View.INVISIBLE);
        } else {
            // Details show only on the selected position, and only while this row has focus; every
            // other item is reset so a recycled holder drops earlier expanded state.
            if (selectedPosition == position && isFocusedRow) {
                vh.setSelected(true);
                vh.showDetails(true);
            } else {
                vh.setSelected(false);
                vh.showDetails(false);
            }
            // update runs after showDetails, so its check for disabled subtitles can hide the
            // description even when showDetails(true) has just made it visible.
            vh.update(position, getItem(position), row);
        }
    }

    @Override
    public int getItemCount() {
        // The footer is bound only if this count is one more than getDataSetSize(), because
        // getItemViewType treats position getDataSetSize() as the footer.
        return super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        ViewHolderType viewHolderType;
        // With five items, positions 0 to 4 map by content type and position 5 is the footer.
        if (position == getDataSetSize()) {
            viewHolderType = ViewHolderType.FOOTER;
        } else {
            CODESObject item = getItem(position);
            switch (item.getType()) {
                case VIDEO:
                    viewHolderType = ViewHolderType.VIDEO;
                    break;
                case NEWS:
                    viewHolderType = ViewHolderType.NEWS;
                    break;
                case BOOK:
                    viewHolderType = ViewHolderType.BOOK;
                    break;
                case CHARACTER:
                    viewHolderType = ViewHolderType.CHARACTER;
                    break;
                case GAME:
                    viewHolderType = ViewHolderType.GAME;
                    break;
                // These four types share the simple layout and have no type-specific controls.
                case SHOW:
                case COLLECTION:
                case PLAYLIST:
                case RADIO_STATION:
                    viewHolderType = ViewHolderType.SIMPLE;
                    break;
                default:
                    // Any other object type stops binding with an exception rather than using a
                    // fallback layout.
                    throw new IllegalArgumentException("Unknown type " + item.getType());
            }
        }
        return viewHolderType.ordinal();
    }

    /**
     * Base holder for every card type. It keeps the listener, fonts and edge margin read at
     * construction, and the optional title and description views that subclasses set up.
     */
    static abstract class DetailsBaseItemViewHolder extends BaseItemViewHolder {
        private TextView detailsTitle, detailsDescription;
        OnEventListener eventListener;

        FontManager.Font primaryFont = App.graph().fontManager().getPrimaryFont();
        FontManager.Font secondaryFont = App.graph().fontManager().getSecondaryFont();
        /**
         * Edge margin in pixels; subclasses use half of it for the title's top padding and the
         * progress bar's spacing, and a quarter for the bar's height.
         */
        int margin = Utils.convertDpToPixels(theme.getEdgeMargin().intValue());

        DetailsBaseItemViewHolder(View itemView) {
            super(itemView, false);
        }

        /**
         * Must be called from a subclass constructor. Without it detailsTitle stays null and
         * update and showDetails skip the title. The italic font, when the theme enables it,
         * replaces primaryFont for this holder.
         */
        void setUpTitle() {
            if (ConfigurationManager.getTheme().getItalicContentFontsEnabled()) {
                primaryFont = App.graph().fontManager().getPrimaryItalicFont();
            }
            detailsTitle = itemView.findViewById(R.id.detailsTitle);
            Utils.applyFont(detailsTitle, primaryFont, Utils.parseColor(theme.getTextColor()));
            // Top padding is half the edge margin; a 16 px margin gives 8 px above the title.
            detailsTitle.setPadding(0, margin / 2, 0, 0);
        }

        /**
         * Same contract as setUpTitle: call it from the constructor or detailsDescription stays
         * null. The italic setting swaps secondaryFont.
         */
        void setUpDescription() {
            if (ConfigurationManager.getTheme().getItalicContentFontsEnabled()) {
                secondaryFont = App.graph().fontManager().getSecondaryItalicFont();
            }
            detailsDescription = itemView.findViewById(R.id.detailsDescription);
            Utils.applyFont(detailsDescription, secondaryFont, Utils.parseColor(theme.getTextColor()));
            if (ConfigurationManager.getTheme().getGeneralShowMinimalDetails()) {
                // In minimal-details mode the description is capped at three lines to fit the
                // short summaries that update writes in that mode.
                detailsDescription.setLines(3);
            }
            detailsDescription.setPadding(0, 0, 0, 0);
        }

        /**
         * Fixes the thumbnail frame to 16:9 from the configured wide-row height, then applies
         * optional rounded corners and border and an unconditional shadow.
         */
        void applyThemeForImageLayout(RoundRectLayout layout) {
            int height = ConfigurationManager.getRowWideHeight(false);
            // Division comes first in integer math, so width drops slightly below exact 16:9:
            // height 200 gives 200 / 9 = 22, then 22 * 16 = 352 instead of 355.
            int width = height / 9 * 16;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
            layout.setLayoutParams(layoutParams);

            layout.setAspectRatio(16.0f / 9);

            if (theme.getRoundCorners()) {
                layout.setCornerRadius(theme.getContentThumbRadius());
            }

            if (theme.getContentBorderEnabled()) {
                layout.setBorder(Utils.parseColor(theme.getContentBorderColor()), Utils.convertDpToPixels(theme.getContentBorderThickness().intValue()));
            }
            layout.setShadow(Utils.parseColorWithAlpha(theme.getShadowColor(), theme.getShadowOpacity()), theme.getShadowRadius());
        }

        @Override
        public void update(int position, CODESContentObject codesObject, Row row) {
            super.update(position, codesObject, row);
            if (detailsTitle != null) {
                String titleValue = codesObject.getName();

                // Only Video and Show carry the 4K flag; a 4K title named "Pilot" shows as "(4K)
                // Pilot".
                if (codesObject instanceof Video) {
                    Video video = (Video) codesObject;
                    if (video.isSupport4K()) {
                        titleValue = "(4K) " + titleValue;
                    }
                } else if (codesObject instanceof Show) {
                    Show show = (Show) codesObject;
                    if (show.isSupport4K()) {
                        titleValue = "(4K) " + titleValue;
                    }
                }
                detailsTitle.setText(titleValue);
                // The details colour overrides the theme text colour only when the row has a
                // non-empty section other than "assets", compared without regard to case.
                if (row != null && row.getSection() != null && row.getSection().length() > 0 && !row.getSection().equalsIgnoreCase("assets")) {
                    detailsTitle.setTextColor(Utils.parseColor(ConfigurationManager.getTheme().getHomeItemDetailsColor()));
                }
            }
            if (detailsDescription != null) {
                String subtitleValue = codesObject.getDescription();
                // For a video with season 2 and episode 5 the subtitle becomes "S2E5 - " followed
                // by the description; either number missing leaves the description alone.
                if (ConfigurationManager.getTheme().getShowSeasonEpisodeNum()) {
                    if (codesObject instanceof Video && ((Video) codesObject).getSeasonNum() != null && ((Video) codesObject).getEpisodeNum() != null) {
                        subtitleValue = "S" + ((Video) codesObject).getSeasonNum() + "E" + ((Video) codesObject).getEpisodeNum() + " - " + subtitleValue;
                    }
                }
                // Minimal mode replaces the whole subtitle, dropping the description and any
                // season prefix. The casts hold as long as each object's type matches its class. A
                // show with one child reads as the count plus the singular episode string, and any
                // other count uses the plural string.
                if (ConfigurationManager.getTheme().getGeneralShowMinimalDetails()) {
                    if (codesObject.getType() == CODESObject.ObjectType.VIDEO) {
                        subtitleValue = "(" + Utils.stringForTime((int) ((Video) codesObject).getDuration()) + ")\n";
                    } else if (codesObject.getType() == CODESObject.ObjectType.SHOW) {
                        subtitleValue = ((Show) codesObject).getChildren() +
                                " " +
                                (((Show) codesObject).getChildren() == 1 ?
                                        App.getInstance().getApplicationContext().getString(R.string.episode) :
                                        App.getInstance().getApplicationContext().getString(R.string.episodes));
                    } else if (codesObject.getType() == CODESObject.ObjectType.COLLECTION) {
                        subtitleValue = ((Collection) codesObject).getChildren() +
                                " " +
                                (((Collection) codesObject).getChildren() == 1 ?
                                        App.getInstance().getApplicationContext().getString(R.string.item) :
                                        App.getInstance().getApplicationContext().getString(R.string.items));
                    } else if (codesObject.getType() == CODESObject.ObjectType.PLAYLIST) {
                        subtitleValue = ((CODESPlaylist) codesObject).getChildren() +
                                " " +
                                (((CODESPlaylist) codesObject).getChildren() == 1 ?
                                        App.getInstance().getApplicationContext().getString(R.string.item) :
                                        App.getInstance().getApplicationContext().getString(R.string.items));
                    }
                }
                detailsDescription.setText(subtitleValue);
                if (row != null && row.getSection() != null && row.getSection().length() > 0 && !row.getSection().equalsIgnoreCase("assets")) {
                    detailsDescription.setTextColor(Utils.parseColor(ConfigurationManager.getTheme().getHomeItemDetailsColor()));
                }
            }
            // Runs on every bind, after the text is set, so a theme that disables subtitles keeps
            // the description hidden whatever showDetails did before.
            if (theme.getContentDetailsDisableSubtitle() && detailsDescription != null) {
                detailsDescription.setVisibility(View.GONE);
            }
        }

        /**
         * Called once by the adapter right after construction.
         */
        void setOnEventListener(OnEventListener listener) {
            this.eventListener = listener;
        }

        @Override
        void onClickObject(View container, CODESObject codesObject) {
            if (eventListener != null) {
                eventListener.onClickObject(container, codesObject);
            }
        }

        /**
         * Forwards checkbox changes to the host; used here by the download toggle.
         */
        void onCheckedChangedObject(CompoundButton view, boolean isChecked, CODESObject codesObject) {
            if (eventListener != null) {
                eventListener.onCheckedChangedObject(view, isChecked, codesObject);
            }
        }

        @Override
        public void showDetails(boolean show) {
            super.showDetails(show);

            // Holders that skip setUpTitle/setUpDescription have no detail views
            if (Common.isTV() && detailsTitle != null && detailsDescription != null) {
                if (show) {
                    detailsTitle.setVisibility(View.VISIBLE);
                    detailsDescription.setVisibility(View.VISIBLE);
                } else {
                    detailsTitle.setVisibility(View.GONE);
                    detailsDescription.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Card for VIDEO items, with playlist, download and favourite controls, a watch-progress bar
     * and a play icon. Each control is shown only when its feature flag is on.
     */
    static class EpisodeViewHolder extends DetailsBaseItemViewHolder {
        private ProgressBar progressBar;
        private ImageView btnAddToPlayList, play;
        private CheckBox chFavorites, chDownload;

        public EpisodeViewHolder(ViewGroup parent, int viewType) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_detailed_episode, parent, false));

            applyThemeForImageLayout(itemView.findViewById(R.id.item_layout));
            setUpTitle();
            setUpDescription();

            btnAddToPlayList = itemView.findViewById(R.id.addToPlayListBtn);
            // Visibility is fixed once here from the feature flags, and update refreshes each
            // control's state only under the same flags.
            CODESViewUtils.setVisibility(btnAddToPlayList, constants.getPlayListsEnabled() ? View.VISIBLE : View.GONE);

            chDownload = itemView.findViewById(R.id.downloadBtn);
            CODESViewUtils.setVisibility(chDownload, constants.getDownloadsEnabled() ? View.VISIBLE : View.GONE);

            chFavorites = itemView.findViewById(R.id.checkFaveBtn);
            CODESViewUtils.setVisibility(chFavorites, constants.getFavoritesEnabled(false) ? View.VISIBLE : View.GONE);

            progressBar = itemView.findViewById(R.id.progressBar);
            progressBar.setProgressDrawable(Utils.generateProgressEpisodeDrawable(theme));
            // The bar is a quarter of the edge margin tall and sits half a margin below the text;
            // a 16 px margin gives a 4 px bar with 8 px above it.
            LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, margin / 4);
            llParams.setMargins(0, margin / 2, 0, 0);
            progressBar.setLayoutParams(llParams);

            play = itemView.findViewById(R.id.play);
            play.setImageDrawable(new PressedEffectStateListDrawable(parent.getResources().getDrawable(R.drawable.button_play)));

            // The theme can hide the progress bar for good; showDetails applies the same check so
            // it never brings the bar back.
            if (ConfigurationManager.getTheme().getContentDetailsDisableProgressBar()) {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void update(int position, CODESContentObject codesObject, Row row) {
            super.update(position, codesObject, row);
            // The cast holds because getItemViewType sends only VIDEO items to this holder.
            Video video = (Video) codesObject;
            if (constants.getPlayListsEnabled()) {
                updateAddToPlayList(video);
            }
            if (constants.getDownloadsEnabled()) {
                updateDownloadBtn(video);
            }
            if (constants.getFavoritesEnabled(false)) {
                updateFavorites(video);
            }
            updateProgressBar(video);
            BaseItemsAdapter.updatePlayIcon(video, play);
        }

        private void updateProgressBar(Video video) {
            // A zero duration becomes 100 so the bar never has a max of 0; with lastAccessed 30
            // the bar then shows 30 of 100.
            int duration = (int) video.getDuration();
            if (duration == 0) {
                duration = 100;
            }
            progressBar.setMax(duration);
            progressBar.setProgress((int) video.getLastAccessed());
        }

        private void updateAddToPlayList(final Video video) {
            // The icon shows the current playlist state, and a new click listener bound to this
            // video replaces the one from any earlier bind of the recycled holder.
            btnAddToPlayList.setImageResource(video.isAddedToPlaylist() ? R.drawable.button_unlist : R.drawable.button_list);
            btnAddToPlayList.setOnClickListener(v -> {
                // An empty token means no signed-in user, so a login prompt is shown instead of
                // changing the playlist.
                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    if (eventListener != null) {
                        eventListener.showLoginAlert(v.getContext().getString(R.string.need_login_playlists), "Locked Alert");
                    }
                } else {
                    // Adding opens the playlist picker only when the view's context implements
                    // IRouting; removal goes through the host's click handler.
                    if (!video.isAddedToPlaylist()) {
                        if (v.getContext() instanceof IRouting) {
                            ((IRouting) v.getContext()).openAddToPlayListScreen(video);
                        }
                    } else {
                        onClickObject(v, video);
                    }
                }
            });
        }

        private void updateDownloadBtn(Video video) {
            // The old listener is removed before setChecked so restoring state on rebind does not
            // report a toggle for this video or the one bound before it.
            chDownload.setOnCheckedChangeListener(null);
            chDownload.setChecked(App.graph().downloadsManager().isEpisodeDownloadedOrLoading(video.primaryId));
            chDownload.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckedChangedObject(buttonView, isChecked, video));
        }

        private void updateFavorites(Video video) {
            // Same detach-then-set order as the download checkbox, so setting the saved favourite
            // state is not treated as a user change.
            chFavorites.setOnCheckedChangeListener(null);
            chFavorites.setChecked(video.isFavorite());
            chFavorites.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // Signed-out users are asked to log in, and the box is unchecked again so the
                // favourite is not shown as set.
                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    AnalyticsManager.logEvent("Selected Add Favorite", "User State", App.getInstance().getUserState());
                    buttonView.setChecked(false);
                    if (eventListener != null) {
                        eventListener.showLoginAlert(buttonView.getContext().getString(R.string.favorite_mark_description), "Favorite");
                    }
                } else {
                    // Reads the button's current state to decide between adding the whole video
                    // and deleting by its primary id.
                    if (buttonView.isChecked()) {
                        AnalyticsManager.logEvent("Selected Add Favorite", "User State", App.getInstance().getUserState());
                        App.graph().localContentManager().addFavorite(video);
                    } else {
                        AnalyticsManager.logEvent("Selected Remove Favorite", "User State", App.getInstance().getUserState());
                        App.graph().localContentManager().deleteFavorite(video.primaryId);
                    }
                }
            });
        }

        @Override
        public void showDetails(boolean show) {
            super.showDetails(show);

            if (Common.isTV()) {
                boolean isProgressShown = ConfigurationManager.getTheme().getContentDetailsDisableProgressBar() ? false : show;
                if (isProgressShown) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Card for NEWS items. It never sets up title or description views, so only the base update
     * and a type icon apply.
     */
    static class NewsViewHolder extends DetailsBaseItemViewHolder {
        private ImageView mTypeIcon;

        /**
         * No image-frame theming is applied; the card keeps the size from its own layout.
         */
        NewsViewHolder(ViewGroup parent, int viewType) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_news, parent, false));

            mTypeIcon = itemView.findViewById(R.id.type_icon);
        }

        @Override
        public void update(int position, CODESContentObject codesObject, Row row) {
            // The cast holds because only NEWS items are sent to this holder.
            News news = (News) codesObject;

            // Without a thumbnail, the news item shows its first package instead
            if ((TextUtils.isEmpty(news.getThumbnailUrl()) || " ".equals(news.getThumbnailUrl())) && news.packages != null && !news.packages.isEmpty()) {
                // When the thumbnail is empty or a single space and packages exist, the card shows
                // the first package. For example, a first package of type BOOK sets the book icon
                // and binds the book's own data.
                CODESContentObject packagesItem = news.packages.get(0);

                switch(packagesItem.getType()) {
                    case VIDEO:
                        mTypeIcon.setImageResource(R.drawable.news_type_episode); break;
                    case BOOK:
                        mTypeIcon.setImageResource(R.drawable.news_type_book); break;
                    case GAME:
                        mTypeIcon.setImageResource(R.drawable.news_type_game); break;
                    case SHOW:
                        mTypeIcon.setImageResource(R.drawable.news_type_show); break;
                    case COLLECTION:
                        mTypeIcon.setImageResource(R.drawable.news_type_collection); break;
                    default:
                        // Unsupported package types bind the news entry without a type icon.
                        mTypeIcon.setImageDrawable(null);
                        super.update(position, news, row);
                        return;
                }
                // The package, not the news entry, is passed to the base update, so the card shows
                // the package's content.
                super.update(position, packagesItem, row);
            } else {
                // Clears any icon left from an earlier bind of this recycled holder.
                mTypeIcon.setImageDrawable(null);
                super.update(position, news, row);
            }
        }
    }

    /**
     * Card for GAME items, with the themed 16:9 frame, title, description and a play icon that has
     * a pressed effect; it adds no binding logic.
     */
    static class GameViewHolder extends DetailsBaseItemViewHolder {
        private ImageView mPlay;

        GameViewHolder(ViewGroup parent, int viewType) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_detailed_game, parent, false));

            applyThemeForImageLayout(itemView.findViewById(R.id.item_layout));
            setUpTitle();
            setUpDescription();

            mPlay = itemView.findViewById(R.id.play);
            mPlay.setImageDrawable(new PressedEffectStateListDrawable(parent.getResources().getDrawable(R.drawable.button_play)));
        }
    }

    /**
     * Card for BOOK items, with a play icon and a delete button that appears only while the book
     * is downloaded. No title or description views are set up.
     */
    static class BookViewHolder extends DetailsBaseItemViewHolder {
        private ImageView mPlayBtn;
        private ImageView mDeleteButton;

        BookViewHolder(ViewGroup parent, int viewType) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_book, parent, false));
            mPlayBtn = itemView.findViewById(R.id.play);
            mPlayBtn.setImageDrawable(new PressedEffectStateListDrawable(parent.getResources().getDrawable(R.drawable.button_play)));

            mDeleteButton = itemView.findViewById(R.id.delete);
        }

        @Override
        public void update(int position, CODESContentObject codesObject, Row row) {
            super.update(position, codesObject, row);

            // Checked again on every bind because download state can change while the holder is
            // off screen.
            updateDeleteButton(codesObject.getId());

            // The listener uses the object from this bind, and it checks again after deleting so
            // the button hides once the book is gone.
            mDeleteButton.setOnClickListener(
                    v -> {
                        BookManager.getInstance().deleteBook(codesObject.getId());
                        updateDeleteButton(codesObject.getId());
                    });
        }

        private void updateDeleteButton(String bookId) {
            // Visible only for downloaded books; otherwise GONE so it takes no space.
            boolean isDownloaded = BookManager.getInstance().isBookDownloaded(bookId);
            mDeleteButton.setVisibility(isDownloaded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Card for CHARACTER items. It uses the simple layout as a square and does not apply the 16:9
     * frame theming.
     */
    static class CharacterViewHolder extends DetailsBaseItemViewHolder {
        CharacterViewHolder(ViewGroup parent, int viewType) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_detailed_simple, parent, false));

            // Width and height both equal the configured square row height.
            int dim = ConfigurationManager.getRowSquareHeight();
            itemView.setLayoutParams(new FrameLayout.LayoutParams(dim, dim));

            setUpTitle();
            setUpDescription();
        }
    }

    /**
     * Card shared by shows, collections, playlists and radio stations, with the 16:9 frame and
     * themed title and description.
     */
    static class SimpleViewHolder extends DetailsBaseItemViewHolder {
        SimpleViewHolder(ViewGroup parent, int viewType) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_row_detailed_simple, parent, false));

            applyThemeForImageLayout(itemView.findViewById(R.id.item_layout));
            setUpTitle();
            setUpDescription();
        }
    }

    /**
     * Trailing load-more row; onBindViewHolder handles its visibility and callback directly.
     */
    static class FooterViewHolder extends DetailsBaseItemViewHolder {
        FooterViewHolder(ViewGroup parent, int viewType) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_footer, parent, false));
        }

        @Override
        public void update(int position, CODESContentObject codesObject, Row row) {
        }
    }
}
