package com.prinorix.ui.assets.episode;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.entity.Video;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

/**
 * The episode assets without the "info" functionality. Displays episode assets at the top of episode details.
 */
public class EpisodeAssetsWithDetailsFragment extends BaseEpisodeAssetsFragment {
	
	/**
	 * The sub title of the episode.
	 */
	private TextView tvSubTitle;
	
	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// secondaryFont is already set, because onCreate runs before onCreateView.
		View view = inflater.inflate(R.layout.fragment_assets_episode_with_detail, container, false);
		tvSubTitle = (TextView) view.findViewById(R.id.tvSubTitle);
		Utils.applyFont(tvSubTitle, secondaryFont);
		return view;
	}
	
	/*
	 * (non-Javadoc)
	 *
	 * @see android.support.v4.app.Fragment#onViewCreated(android.view.View, android.os.Bundle)
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs after super, so the light overlay and text colour replace the defaults the base
		// applied.
		if (theme.getAssetUseLightStyle()) {
			CODESViewUtils.setBackgroundColor(view.findViewById(R.id.showFrameLayout), 0x88FFFFFF);
			tvDescription.setTextColor(Utils.parseColor(theme.getTextColorLightStyle()));
		}
		// The subtitle text is set only once the view exists, after the base setup.
		tvSubTitle.setText(getSubtitle());
	}
	
	/**
	 * Creates a new instance with episode info.
	 *
	 * @param episode The episode to show assets for.
	 * @return The episode assets fragment.
	 */
	public static EpisodeAssetsWithDetailsFragment newInstance(Video episode) {
		// Like the other variants, the episode is stored under "param_episode" in the arguments.
		EpisodeAssetsWithDetailsFragment f = new EpisodeAssetsWithDetailsFragment();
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
		// 16:9 height from the display width with integer division. For example 720 / 16 = 45, so
		// the height is 405.
		showImageView.getLayoutParams().height = (Resources.getSystem().getDisplayMetrics().widthPixels) / 16 * 9;
	}
}
