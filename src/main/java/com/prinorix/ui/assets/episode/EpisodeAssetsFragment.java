package com.prinorix.ui.assets.episode;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.entity.Video;
import com.prinorix.utils.CODESViewUtils;

/**
 * The default fragment for showing episode assets at the top of the episode details.
 */
public class EpisodeAssetsFragment extends BaseEpisodeAssetsFragment {
	
	/**
	 * The info button.
	 */
	private View showInfoButton;
	
	/**
	 * The info layout.
	 */
	private View showInfoLayout;
	
	/**
	 * The blur background view.
	 */
	private View showBlurView;
	
	/**
	 * Creates a new assets instance.
	 *
	 * @param episode The episode to show assets for.
	 * @return The episode assets fragment.
	 */
	public static EpisodeAssetsFragment newInstance(Video episode) {
		// The episode is stored in the arguments under "param_episode", so it is kept when the
		// system recreates the fragment.
		EpisodeAssetsFragment f = new EpisodeAssetsFragment();
		Bundle args = new Bundle();
		args.putSerializable("param_episode", episode);
		f.setArguments(args);
		return f;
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
		showInfoLayout = view.findViewById(R.id.showsInfoLayout);
		// The info overlay gets the same light or dark shadow as the root view.
		setBackgroundShadow(showInfoLayout);
		showInfoButton = view.findViewById(R.id.info);
		showBlurView = view.findViewById(R.id.blurViewShow);
		CODESViewUtils.setOnClickListener(showInfoButton, v -> infoClick());
		// Initial state: overlay and blur hidden, info button shown.
		hideInfoLayout();
		// This runs after super, so it overrides the divider visibility the base set.
		CODESViewUtils.setVisibility(view.findViewById(R.id.bottomAssetsDivider), View.GONE);
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see com.prinorix.ui.assets.BaseAssetsFragment#setUpShowImage(android.view.View)
	 */
	@Override
	protected void setUpShowImage(View view) {
        // 16:9 height from the full display width. Integer division comes first, so 1080 gives
        // 1080 / 16 = 67, then 67 * 9 = 603 rather than 607.
        showImageView.getLayoutParams().height = (Resources.getSystem().getDisplayMetrics().widthPixels) / 16 * 9;
	}

	/**
	 * Click on info.
	 */
	private void infoClick() {
		// Toggles the overlay. Without an info layout, clicks do nothing.
		if (showInfoLayout != null) {
			if (showInfoLayout.getVisibility() == View.VISIBLE) {
				hideInfoLayout();
			} else {
				showInfoLayout();
			}
		}
	}
	
	/**
	 * Makes info layout hidden.
	 */
	private void hideInfoLayout() {
		CODESViewUtils.setVisibility(showInfoLayout, View.GONE);
		CODESViewUtils.setVisibility(showInfoButton, View.VISIBLE);
		CODESViewUtils.setVisibility(showBlurView, View.GONE);
	}
	
	/**
	 * Shows the info layout.
	 */
	private void showInfoLayout() {
		CODESViewUtils.setVisibility(showInfoButton, View.GONE);
		// The listener is set again on every show, so tapping the overlay itself hides it.
		CODESViewUtils.setOnClickListener(showInfoLayout, v -> infoClick());
		CODESViewUtils.setVisibility(showInfoLayout, View.VISIBLE);
		CODESViewUtils.setVisibility(showBlurView, View.VISIBLE);
	}
}
