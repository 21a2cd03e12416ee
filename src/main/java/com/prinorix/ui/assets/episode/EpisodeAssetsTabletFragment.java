package com.prinorix.ui.assets.episode;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.Video;
import com.prinorix.tv.util.KeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

/**
 * The episode assets fragment. Designed to be used in tablets / leanback mode for episode details.
 */
public class EpisodeAssetsTabletFragment extends BaseEpisodeAssetsFragment implements KeyNavigationCallback {
	
	/**
	 * The navigation dispatcher (auto-handles normal keys)
	 */
	private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(this);
	
	/**
	 * Creates a new instance of the fragment with the provided episode info in the bundle.
	 *
	 * @param episode The episode to show assets for.
	 * @return The episode assets fragment for the episode.
	 */
	public static EpisodeAssetsTabletFragment newInstance(Video episode) {
		EpisodeAssetsTabletFragment f = new EpisodeAssetsTabletFragment();
		Bundle args = new Bundle();
		args.putSerializable("param_episode", episode);
		f.setArguments(args);
		return f;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.prinorix.ui.assets.BaseAssetsFragment#setUpShowImage(android.view.View)
	 */
	@Override
	protected void setUpShowImage(View view) {
		if (theme != null) {
			int margin = Utils.convertDpToPixels(theme.getEdgeMargin().intValue());

			RoundRectLayout mainLayout = (RoundRectLayout) view.findViewById(R.id.ivShowLayout);
			// The image takes 35% of the display width with a 16:9 height. For example 1920 gives
			// 672 wide and 672 / 16 * 9 = 378 high.
			int width = (int)(0.35 * Resources.getSystem().getDisplayMetrics().widthPixels);
			int height = (width / 16 * 9);
			// These params only apply if ivShowLayout sits in a RelativeLayout.
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
			layoutParams.setMargins(margin, margin, margin, margin);
			if (mainLayout != null) {
				mainLayout.setLayoutParams(layoutParams);
				mainLayout.setAspectRatio(16f / 9f);

				// getRoundCorners is a Boolean, so it is null-checked before unboxing.
				if (theme.getRoundCorners() != null && theme.getRoundCorners() && theme.getContentThumbRadius() != null) {
					mainLayout.setCornerRadius(theme.getContentThumbRadius().intValue());
				}

				if (theme.getContentBorderEnabled() && theme.getContentBorderColor() != null && theme.getContentBorderThickness() != null) {
					mainLayout.setBorder(Utils.parseColor(theme.getContentBorderColor()), theme.getContentBorderThickness());
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_episode_assets, container, false);
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after super, so the light style overrides the dark overlay and the description
		// colour set there.
		if (theme.getAssetUseLightStyle()) {
			CODESViewUtils.setBackgroundColor(view.findViewById(R.id.showFrameLayout), 0x88FFFFFF);
			tvDescription.setTextColor(Utils.parseColor(theme.getTextColorLightStyle()));
		}
		// Remote key navigation is only wired up on TV.
		if (Common.isTV()) {
			setUpNavigation(view);
		}
	}

	/**
	 * Sets up remote navigation for the layout.
	 *
	 * @param view The assets layout.
	 */
	private void setUpNavigation(View view) {
		// The root must be focusable and hold focus for its key listener to receive remote keys.
		view.setFocusable(true);
		view.requestFocus();
		view.setOnKeyListener(navigationDispatcher);
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see com.prinorix.tv.util.KeyNavigationCallback#onElementAction(android.view.View)
	 */
	@Override
	public boolean onElementAction(View item) {
		// Select on the remote opens the episode.
		openEpisode();
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see com.prinorix.tv.util.KeyNavigationCallback#onNavigationDown(android.view.View)
	 */
	@Override
	public boolean onNavigationDown(View item) {
		// All four direction callbacks return true and do nothing. Only onNavigationBack returns
		// false.
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see com.prinorix.tv.util.KeyNavigationCallback#onNavigationUp(android.view.View)
	 */
	@Override
	public boolean onNavigationUp(View item) {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see com.prinorix.tv.util.KeyNavigationCallback#onNavigationLeft(android.view.View)
	 */
	@Override
	public boolean onNavigationLeft(View item) {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see com.prinorix.tv.util.KeyNavigationCallback#onNavigationRight(android.view.View)
	 */
	@Override
	public boolean onNavigationRight(View item) {
		return true;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see com.prinorix.tv.util.KeyNavigationCallback#onNavigationBack(android.view.View)
	 */
	@Override
	public boolean onNavigationBack(View item) {
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see com.prinorix.tv.util.KeyNavigationCallback#onElementActionLongPress(android.view.View)
	 */
	@Override
	public boolean onElementActionLongPress(View item) {
		// A long press acts as a tap on the favorites button.
		favoritesButton.performClick();
		return true;
	}
}
