/*
 * Shows stored downloads as RecyclerView rows, each with a thumbnail carrying a progress overlay,
 * play and delete icons, a failure panel with a retry button, and a details text of duration, size
 * and remaining lifetime. The adapter owns a plain list of StoredContent that callers fill through
 * clear, addAllItems and setItem, none of which calls a notify method, so the caller has to tell
 * the RecyclerView about changes. Each holder gets the adapter's single OnClickListener when it is
 * created and styles itself from the configured Theme. On every bind it rewires its click handlers
 * to the bound item and forwards taps to that listener.
 */
package com.prinorix.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.storage.DownloadStatus;
import com.prinorix.storage.StoredContent;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.ui.view.custom.ProgressImageView;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class DownloadsItemsAdapter extends RecyclerView.Adapter<DownloadsItemsAdapter.EpisodeViewHolder> {

    /**
     * Display order is list order, and the list is changed only through the three public mutators
     * below.
     */
    private List<StoredContent> dataList = new ArrayList<>();
    /**
     * One listener shared by every holder; holders check it for null before each callback.
     */
    private OnClickListener onClickListener;

    public DownloadsItemsAdapter(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EpisodeViewHolder holder = new EpisodeViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_download_episode,
                        parent,
                        false));
        // Set once at creation because a holder keeps this listener across all the items it is
        // later bound to.
        holder.setOnClickListener(onClickListener);
        return holder;
    }

    @Override
    public void onBindViewHolder(EpisodeViewHolder holder, int position) {
        holder.update(getItem(position));
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Replaces in place; index must be in 0..size-1 or List.set throws IndexOutOfBoundsException.
     */
    public void setItem(int index, StoredContent content) {
        dataList.set(index, content);
    }

    public void clear() {
        dataList.clear();
    }

    public void addAllItems(Collection<StoredContent> episodes) {
        dataList.addAll(episodes);
    }

    /**
     * Returns null rather than throwing for a position outside 0..size-1.
     */
    private StoredContent getItem(int childPosition) {
        return childPosition >= 0 && childPosition < dataList.size() ? dataList.get(childPosition) : null;
    }

    /**
     * onClickObject fires from a finished download's thumbnail, onDeleteObject from the delete
     * icon and onRetryDownload from the failure panel's retry button.
     */
    public interface OnClickListener {
        void onClickObject(CODESObject content);

        void onDeleteObject(Video content);

        void onRetryDownload(Video content);
    }

    static class EpisodeViewHolder extends RecyclerView.ViewHolder {

        /**
         * Field initializers run before the constructor body, so theme is already set when the
         * constructor calls applyTheme.
         */
        Theme theme = App.graph().configurationManager().getConfig().getTheme();
        protected ImageManager imageManager = App.graph().imageManager();

        private TextView tvDetails;
        private View layoutFailed;
        private View retryButton;
        protected ProgressImageView image;
        private OnClickListener clickListener;
        private View thumbnailLayout;
        private TextView tvTitle;
        private ImageView ivDelete;
        private ImageView play;
        private ProgressBar progressBar;
        /**
         * Localized suffixes for getExpiredDateString, loaded by initStrings at the end of
         * construction.
         */
        private String lastDay = "";
        private String minutesLeft = "";


        EpisodeViewHolder(View v) {
            super(v);

            // Parsed once per holder and shared by the title and details text.
            int textColor = Utils.parseColor(theme.getTextColor());
            FontManager.Font bodyFont = App.graph().fontManager().getPrimaryFont();
            FontManager.Font titleFont = App.graph().fontManager().getSecondaryFont();

            thumbnailLayout = v.findViewById(R.id.thumbnailLayout);
            tvTitle = (TextView) v.findViewById(R.id.tv_title);
            tvTitle.setTextColor(textColor);
            tvTitle.setTextSize(bodyFont.getSize());
            tvTitle.setTypeface(bodyFont.getTypeFace());
            ConfigurationManager.setShadowLayer(tvTitle);

            tvDetails = (TextView) v.findViewById(R.id.tv_details);
            tvDetails.setTextColor(textColor);
            tvDetails.setTypeface(titleFont.getTypeFace());
            tvDetails.setTextSize(titleFont.getSize());
            // Details text is drawn at 75% opacity so it reads as secondary to the title.
            tvDetails.setAlpha(0.75f);

            layoutFailed = v.findViewById(R.id.layout_failed);
            retryButton = v.findViewById(R.id.retry_button);

            image = (ProgressImageView) v.findViewById(R.id.image);
            Timber.d("__init: " + image);

            // Must come after thumbnailLayout is looked up, since applyTheme replaces that view's
            // layout params.
            applyTheme();

            ivDelete = (ImageView) v.findViewById(R.id.iv_delete);
            play = (ImageView) v.findViewById(R.id.play);
            play.setImageDrawable(new PressedEffectStateListDrawable(v.getResources().getDrawable(R.drawable.button_play)));

            progressBar = (ProgressBar) v.findViewById(R.id.progress);
            if (progressBar != null) {
                // Renders the spinner white
                progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, 0x00FFFFFF));
            }
            // Resolves the strings here because the holder has the row's Context only during
            // construction.
            initStrings(v.getContext());
        }

        private void initStrings(Context context) {
            minutesLeft = context.getString(R.string.minutes_left);
            lastDay = context.getString(R.string.last_day);
        }

        /**
         * Every view state is reset on each bind because the holder is recycled between items. The
         * order matters: updateProgress runs after the thumbnail listener below is set and
         * replaces or clears it.
         */
        public void update(StoredContent content) {
            Video episode = content.getEpisode();
            // Recomputed per item because the aspect ratio depends on the episode's thumbnail
            // format.
            updateAspectRatio(episode);

            tvTitle.setText(episode.getName());
            imageManager.displayImageWithPlaceholder(
                    content.getEpisode().getThumbnailUrl(),
                    image,
                    R.drawable.cell_shadow_narrow_transparent);
            // Provisional: updateProgress overwrites this with null while downloading or with an
            // equivalent handler when complete.
            image.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onClickObject(content.getEpisode());
                }
            });
            ivDelete.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onDeleteObject(content.getEpisode());
                }
            });
            retryButton.setOnClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onRetryDownload(content.getEpisode());
                }
            });
            // Each argument of zero or less drops its line from the details text.
            updateDetails(content.getBytesTotal(),
                    episode.getDuration(),
                    content.getTimestampAdded());
            updateProgress(content);
            checkStatus(content);
        }

        private void checkStatus(StoredContent storedContent) {
            // Only FAILED shows the retry panel; every other status hides it, so a recycled row
            // never keeps an earlier item's failure state.
            if (storedContent.getStatus() == DownloadStatus.FAILED) {
                layoutFailed.setVisibility(View.VISIBLE);
            } else {
                layoutFailed.setVisibility(View.GONE);
            }
        }

        /**
         * Percent below 100 means still downloading: play and delete are hidden, the spinner shows
         * and thumbnail taps are disabled. At 100 or more it is the reverse. For example, 99 still
         * gives the downloading state.
         */
        private void updateProgress(StoredContent storedContent) {
            final int progress = storedContent.getPercentCompleted();
            image.setProgress(progress);
            image.invalidate();
            // The thumbnail listener is only re-enabled once progress reaches 100.
            if(progress < 100) {
                play.setVisibility(View.GONE);
                ivDelete.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                image.setOnClickListener(null);
            } else {
                play.setVisibility(View.VISIBLE);
                ivDelete.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                image.setOnClickListener(v -> {
                    if (clickListener != null) {
                        clickListener.onClickObject(storedContent.getEpisode());
                    }
                });
            }
        }

        void updateAspectRatio(Video video) {
            // Same height rule as applyTheme: landscape 1.5 times the row height, portrait 0.75
            // times, e.g. a row height of 200 gives 300 or 150.
            int cellHeight = ConfigurationManager.getRowHeight(null);

            int layoutHeight;
            if (Common.isLandscapeOrientation()) {
                layoutHeight = (int) (cellHeight * 1.5);
            } else {
                layoutHeight = (int) (cellHeight * 0.75);
            }
            // Mutates the params object that applyTheme installed rather than creating a new one.
            thumbnailLayout.getLayoutParams().height = layoutHeight;

            ((RoundRectLayout) thumbnailLayout).setAspectRatio(
                    ConfigurationManager.getCellAspectRatio(video.getThumbnailFormat()));
        }

        /**
         * Replaces the inflated layout params with WRAP_CONTENT width and an orientation-based
         * height. Margins are top, right and bottom only: the full edge margin in landscape, half
         * in portrait, with integer halving, so 5 dp becomes 2 dp.
         */
        void applyTheme() {
            int cellHeight = ConfigurationManager.getRowHeight(null);

            int layoutHeight;
            int padding;
            if (Common.isLandscapeOrientation()) {
                layoutHeight = (int) (cellHeight * 1.5);
                padding = Utils.convertDpToPixels(theme.getEdgeMargin().intValue());
            } else {
                layoutHeight = (int) (cellHeight * 0.75);
                padding = Utils.convertDpToPixels(theme.getEdgeMargin().intValue() / 2);
            }

            RelativeLayout.LayoutParams thumbLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, layoutHeight);
            thumbLayoutParams.setMargins(0, padding, padding, padding);
            thumbnailLayout.setLayoutParams(thumbLayoutParams);
            ((RoundRectLayout) thumbnailLayout).setAspectRatio(ConfigurationManager.getCellAspectRatio(null));

            // The corner radius is doubled in landscape, matching the larger thumbnail there.
            if (theme.getRoundCorners()) {
                int radius;
                if (Common.isLandscapeOrientation()) {
                    radius = theme.getContentThumbRadius().intValue() * 2;
                } else {
                    radius = theme.getContentThumbRadius().intValue();
                }
                ((RoundRectLayout) thumbnailLayout).setCornerRadius(radius);
            }

            // Border thickness is converted from dp to pixels before use.
            if (theme.getContentBorderEnabled()) {
                ((RoundRectLayout) thumbnailLayout).setBorder(
                        Utils.parseColor(theme.getContentBorderColor()),
                        Utils.convertDpToPixels(theme.getContentBorderThickness().intValue()));
            }

            ((RoundRectLayout) thumbnailLayout).setShadow(
                    Utils.parseColorWithAlpha(theme.getShadowColor(), theme.getShadowOpacity().floatValue()),
                    theme.getShadowRadius().intValue());
        }

        void setOnClickListener(OnClickListener onClickListener) {
            clickListener = onClickListener;
        }

        /**
         * Builds up to three newline-separated parts: duration, size and expiry. Each part is
         * skipped when its input is zero or less. Example: duration 125.7 truncates to 125 and
         * becomes "(02:05)", and with size and timestamp both 0 only that line remains.
         */
        void updateDetails(long sizeBytes, double duration, long timeStampAdded) {
            String strDetails = "";

            if (duration != 0) {
                strDetails += "(" + DateUtils.formatElapsedTime((long) duration) + ")\n";
            }

            if (sizeBytes > 0) {
                strDetails += Formatter.formatFileSize(tvDetails.getContext(), sizeBytes) + "\n";
            }

            if (timeStampAdded > 0) {
                strDetails += getExpiredDateString(timeStampAdded);
            }

            tvDetails.setText(strDetails);
        }

        /**
         * Picks the text by time left until expiry. One day or more gives the expiry date as
         * MM/dd/yy. From 3 hours up to one day gives lastDay. From 0 up to 3 hours gives whole
         * minutes plus minutesLeft, e.g. 90 minutes gives "90 " followed by that string. Below
         * zero it returns an empty string and only logs.
         */
        private String getExpiredDateString(long timeAdded) {
            String expiredDate = "";

            // Download life is configured in seconds
            long downloadLifeMilliseconds = ConfigurationManager.getConstants().getDownloadLife().intValue() * 1000L;
            // timeAdded is compared with System.currentTimeMillis, so it must be epoch
            // milliseconds; the 1000L multiplier keeps the product in long arithmetic.
            long timeLeft = (timeAdded + downloadLifeMilliseconds) - System.currentTimeMillis();

            if (timeLeft < TimeUnit.DAYS.toMillis(1)) {
                if (timeLeft < TimeUnit.HOURS.toMillis(3)) {
                    if (timeLeft < 0) {
                        Timber.d("refresh downloads");
                    } else {
                        expiredDate = String.format(Locale.getDefault(),
                                "%d %s",
                                TimeUnit.MILLISECONDS.toMinutes(timeLeft),
                                minutesLeft);
                    }
                } else {
                    expiredDate = lastDay;
                }
            } else {
                long timeOfExpiring = timeAdded + downloadLifeMilliseconds;
                // DateFormat.format returns a CharSequence, hence the cast.
                expiredDate = (String) DateFormat.format("MM/dd/yy", timeOfExpiring);
            }
            Timber.d("expiredDate: " + expiredDate);
            return expiredDate;
        }
    }
}
