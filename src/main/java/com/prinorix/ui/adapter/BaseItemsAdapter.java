/*
 * Adds a selection cursor that steps through the adapter's positions, and a themed view holder.
 * The holder sizes a rounded layout from the row or thumbnail format, loads the thumbnail and
 * forwards clicks to a listener. update re-applies the theme only when the resolved format
 * changes. updatePlayIcon picks a lock, resume or play icon for a video.
 */
package com.prinorix.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Video;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.Utils;
import com.prinorix.video.PlaybackProgressTracker;

import java.util.HashMap;

public abstract class BaseItemsAdapter extends AbstractRecyclerItemsAdapter<BaseItemsAdapter.BaseItemViewHolder> {

	protected int selectedPosition = 0;
	protected boolean isFocusedRow = false;

	/**
	 * Checks run in order: a locked premium video shows the lock even if it has progress. Resume
	 * needs nonzero progress and either a logged-in user or anonymous resume enabled in the
	 * config.
	 */
	static void updatePlayIcon(Video video, ImageView playBtn) {
		if (video.isPremium() && !App.getInstance().isPremiumUser()) {
			playBtn.setImageDrawable(new PressedEffectStateListDrawable(playBtn.getResources().getDrawable(R.drawable.button_lock)));
		} else if (PlaybackProgressTracker.getPlaybackProgress(video) != 0 && (App.getInstance().isLoggedIn() || App.graph().configurationManager().getConfig().getConstants().getAnonymousResumeEnabled())) {
			playBtn.setImageDrawable(new PressedEffectStateListDrawable(playBtn.getResources().getDrawable(R.drawable.button_resume)));
		} else {
			playBtn.setImageDrawable(new PressedEffectStateListDrawable(playBtn.getResources().getDrawable(R.drawable.button_play)));
		}
	}

	public void nextSelectedPosition() {
		// The bound uses getItemCount, which includes the footer, so selection can reach the
		// footer, where getSelectedItem returns null.
		if (selectedPosition < getItemCount() - 1) {
			selectedPosition++;
			// Both the new and the old position are redrawn so their selected states update.
			notifyItemChanged(selectedPosition);
			notifyItemChanged(selectedPosition - 1);
		}
	}

	public void prevSelectedPosition() {
		if (selectedPosition > 0) {
			selectedPosition--;
			notifyItemChanged(selectedPosition);
			notifyItemChanged(selectedPosition + 1);
		}
	}

	public CODESContentObject getSelectedItem() {
		return getItem(selectedPosition);
	}

	public void setFocusedRow(boolean focusedRow) {
		isFocusedRow = focusedRow;
	}


	public int getSelectedItemPosition() {
		return selectedPosition;
	}

	abstract static class BaseItemViewHolder extends RecyclerView.ViewHolder {

		private ImageView image;

		/**
		 * The theme and constants are read once, when each holder is created.
		 */
		Theme theme = App.graph().configurationManager().getConfig().getTheme();
		Constants constants = App.graph().configurationManager().getConfig().getConstants();
		protected ImageManager imageManager = App.graph().imageManager();

		private GeneralRecyclerItemsAdapter.OnClickListener clickListener;

		/**
		 * Starts as null, so the first non-null format forces applyTheme.
		 */
		private String format = null;
		private String rowType = null;

		private boolean useScaleFactor = false;

		BaseItemViewHolder(View itemView, boolean useScaleFactor) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.image);
			this.useScaleFactor = useScaleFactor;
		}

		void applyTheme() {
			HashMap<String, Integer> layoutSize = ConfigurationManager.getRowSize(format, useScaleFactor);
			if (itemView instanceof RoundRectLayout) {
				RoundRectLayout baseLayout = (RoundRectLayout) itemView;
				// Layout params
				baseLayout.setLayoutParams(new FrameLayout.LayoutParams(layoutSize.get("width"), layoutSize.get("height")));
				// The cast avoids integer division: width 300 and height 200 give 1.5, not 1.
				baseLayout.setAspectRatio((double) layoutSize.get("width") / layoutSize.get("height"));

				// Theme parameters
				if (theme.getRoundCorners()) {
					baseLayout.setCornerRadius(theme.getContentThumbRadius().intValue());
				}
				if (theme.getContentBorderEnabled()) {
					int borderSize = Utils.convertDpToPixels(theme.getContentBorderThickness().intValue());
					baseLayout.setBorder(Utils.parseColor(theme.getContentBorderColor()), borderSize);
				}
				// Image padding is the shadow radius converted from dp to pixels, while setShadow
				// receives the raw radius.
				Integer padding = 0;
				Integer shadowSize = theme.getShadowRadius();
				padding += shadowSize;
				padding = Utils.convertDpToPixels(padding);

				// Set image padding to compensate shadow size
				image.setPadding(padding, padding, padding, padding);
				baseLayout.setShadow(Utils.parseColorWithAlpha(theme.getShadowColor(), theme.getShadowOpacity().floatValue()), shadowSize);
			}
		}

		public void update(int position, final CODESContentObject object, Row row) {
			boolean formatChanged = false;
			// Formats are compared ignoring case. The row's format is taken first, then the
			// object's thumbnail format overrides it when they differ.
			if (row != null && row.getFormat() != null && !row.getFormat().equalsIgnoreCase(format)) {
				format = row.getFormat();
				formatChanged = true;
			}
			// When the row has no type, the type from a previous bind is kept.
			if (row != null && row.getType() != null) {
				rowType = row.getType();
			}
			if (object != null && object.getThumbnailFormat() != null && !object.getThumbnailFormat().equalsIgnoreCase(format)) {
				format = object.getThumbnailFormat();
				formatChanged = true;
			}
			if (formatChanged) {
				applyTheme();
			}

			//For the recent, favorites and playlists rows we show the widescreen image
			String thumbnail = object.getThumbnailUrl();
			// The widescreen image is used only for these three row types, and only when the
			// object has one. Otherwise the regular thumbnail stays.
			if (rowType != null && (rowType.equalsIgnoreCase("favorites") || rowType.equalsIgnoreCase("recent") || rowType.equalsIgnoreCase("playlists")) && object.getWidescreenThumbnailUrl() != null) {
				thumbnail = object.getWidescreenThumbnailUrl();
			}

			// image is null when the item layout has no view with the image id.
			if(image != null) {
				imageManager.displayImageWithPlaceholder(thumbnail, image, R.drawable.empty);
			}

			// A new listener is set on each bind so that a recycled holder reports the object it
			// currently shows.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickObject(itemView, object);
				}
			});
		}

		public void setOnClickListener(GeneralRecyclerItemsAdapter.OnClickListener listener) {
			clickListener = listener;
		}

		/**
		 * No-op here; a subclass can override it.
		 */
		public void showDetails(boolean show) {
		}

		public void setSelected(boolean selected) {
			itemView.setSelected(selected);
		}

		/**
		 * Clicks are dropped when no listener has been set.
		 */
		void onClickObject(View itemView, CODESObject object) {
			if (clickListener != null) {
				clickListener.onClickObject(itemView, object);
			}
		}

	}

}
