/*
 * Shows a detail panel for one episode: it reads a serialized Video from the fragment arguments,
 * fills the header (title, thumbnail, metadata line, description) and wires the favorite,
 * download, add-to-playlist and play controls. Each control is hidden or enabled through the
 * configuration constants loaded in onCreate, and actions that need an account first check the
 * app's login token. The view setup therefore relies on onCreate having already set episode and
 * constants. updateHeaderData uses a visitor to build the metadata line and description
 * differently for videos, shows, collections and playlists.
 */
package com.prinorix.ui.assets.episode;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.Collection;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.helpers.json.JSONArray;
import com.prinorix.helpers.json.JSONObject;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.routing.IRouting;
import com.prinorix.ui.assets.BaseAssetsFragment;
import com.prinorix.ui.assets.OnUpdateInfoListener;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.utils.PressedEffectStateListDrawable;
import com.prinorix.utils.CodesObjectVisitor;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.Utils;
import com.prinorix.video.PlaybackProgressTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import timber.log.Timber;

public abstract class BaseEpisodeAssetsFragment extends BaseAssetsFragment implements OnUpdateInfoListener {

	/**
	 * Argument key under which the caller stores the serialized Video this panel displays.
	 */
	static final String PARAM_EPISODE = "param_episode";

	CheckBox favoritesButton;
	/**
	 * Set only in onCreate from the arguments; every setup method and click handler reads this
	 * episode.
	 */
	Video episode;
	private Constants constants;
	private ProgressBar progressEpisodeBar;

	@Override public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loaded once here; the setUp methods below use it to hide disabled features, so they
		// depend on onCreate running first.
		constants = App.graph().configurationManager().getConfig().getConstants();
		if (getArguments() != null) {
			this.episode = (Video) getArguments().getSerializable(PARAM_EPISODE);
		}
		// Without an episode there is nothing to show, so the fragment removes itself from the
		// back stack.
		if (episode == null) {
			getFragmentManager().popBackStack();
		}
	}

	/**
	 * Field initializer, so it runs at construction, before onCreate.
	 */
	protected ImageManager imageManager = App.graph().imageManager();
	protected ImageView showImageView;

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setUpTitle(view, episode.getName());
		// initShowImage must run before updateHeaderData below, which loads the thumbnail into
		// showImageView.
		initShowImage(view);
		setUpShowImage(view);
		setUpPlayButton(view);
		favoritesButton = (CheckBox) view.findViewById(R.id.checkFaveBtn);
		setUpFavBtn(favoritesButton);
		setUpDownloadsBtn((CheckBox) view.findViewById(R.id.toonDownloadBtn));
		setUpAddToPlayListBtn((ImageView) view.findViewById(R.id.addToPlayListBtn));

		// The assets view, the close button and the root view all dismiss the panel.
		view.findViewById(R.id.assetsView).setOnClickListener(v -> closeFragment());
		view.findViewById(R.id.close_button).setOnClickListener(v -> closeFragment());
		view.setOnClickListener(v -> closeFragment());
		// On TV the close button is hidden, but taps on the other views still close the panel.
		if (Common.isTV()) {
			view.findViewById(R.id.close_button).setVisibility(View.GONE);
		}
		updateHeaderData(episode);

		progressEpisodeBar = (ProgressBar) view.findViewById(R.id.progressBar);
		progressEpisodeBar.setProgressDrawable(Utils.generateProgressEpisodeDrawable(theme));
		updateProgressBar(episode);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (favoritesButton != null && episode != null) {
			favoritesButton.setChecked(episode.isFavorite());
		}
	}

	private void closeFragment() {
		if(getActivity() != null && isAdded()) {
			try {
				getFragmentManager().popBackStack();
			} catch (IllegalStateException e) {
				Timber.d("BaseEpisodeAssetsFragment", "Can't Close Fragment");
			}
		}
	}

	/**
	 * The max falls back to 100 when the duration is 0, so the bar never has a zero max; for
	 * example, duration 0 and lastAccessed 30 shows 30 of 100. The long values are cast down to
	 * int.
	 */
	private void updateProgressBar(Video episode) {
		int duration = (int) episode.getDuration();
		int lastAccessed = (int) episode.getLastAccessed();
		progressEpisodeBar.setMax(duration == 0 ? 100 : duration);
		progressEpisodeBar.setProgress(lastAccessed);
	}

	private void setUpFavBtn(CheckBox chBox) {
		if (chBox != null) {
			if (!constants.getFavoritesEnabled(false)) {
				chBox.setVisibility(View.GONE);
			} else {
				// UI first
				chBox.setChecked(episode.isFavorite());
				chBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
					// Without a login token the box is forced back to unchecked and a login prompt
					// is shown instead of saving.
					if(TextUtils.isEmpty(App.getInstance().getToken())) {
						AnalyticsManager.logEvent("Selected Add Favorite", "User State", App.getInstance().getUserState());
						buttonView.setChecked(false);
						showLoginAlert(getString(R.string.favorite_mark_description), "Favorite");
					} else {
						if (App.graph().localContentManager() != null) {
							// Adding stores the whole Video, while removing uses only its
							// primaryId.
							if(buttonView.isChecked()) {
								AnalyticsManager.logEvent("Selected Add Favorite", "User State", App.getInstance().getUserState());
								App.graph().localContentManager().addFavorite(episode);
							} else {
								AnalyticsManager.logEvent("Selected Remove Favorite", "User State", App.getInstance().getUserState());
								App.graph().localContentManager().deleteFavorite(episode.primaryId);
							}
						}
					}
				});
			}
		}
	}

	private void setUpAddToPlayListBtn(ImageView view) {
		if (view != null) {
			if (!constants.getPlayListsEnabled()) {
				view.setVisibility(View.GONE);
			} else {
				// UI first
				view.setImageResource(episode.isAddedToPlaylist() ?
						R.drawable.button_unlist : R.drawable.button_list);
				// Funcs
				view.setOnClickListener(v -> {
					if(TextUtils.isEmpty(App.getInstance().getToken())) {
						showLoginAlert(getString(R.string.need_login_playlists), "Locked Alert");
					} else {
						// The playlist screen opens only when the episode isn't already added and
						// the host activity implements IRouting; otherwise the click does nothing.
						if (!episode.isAddedToPlaylist() && getActivity() instanceof IRouting)
							((IRouting) getActivity()).openAddToPlayListScreen(episode);
					}
				});
			}
		}
	}

	private void setUpDownloadsBtn(CheckBox chBox) {
		if (chBox != null) {
			if (!constants.getDownloadsEnabled()) {
				chBox.setVisibility(View.GONE);
			} else {
				// UI first
				boolean checked = App.graph().downloadsManager().isEpisodeDownloadedOrLoading(episode.primaryId);
				chBox.setChecked(checked);
				// Funcs
				chBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
					AnalyticsManager.logEvent("Selected Download", "User State", App.getInstance().getUserState());
					if (TextUtils.isEmpty(App.getInstance().getToken())) {
						// Restores the state from setup, so an episode that was already downloaded
						// stays checked when a logged-out user taps it.
						buttonView.setChecked(checked);
						showLoginAlert(getString(R.string.download_notloggedin_description), "Download");
					} else {
						if (buttonView.isChecked()) {
							// A null limit is treated as limit reached. For example, with a max of
							// 5, five downloaded episodes block the download, while four allow it.
							Integer downloadsMax = ConfigurationManager.getConstants().getDownloadMax();
							if ((downloadsMax == null)
									|| (downloadsMax <= App.graph().downloadsManager().getDownloadedEpisodes().size())) {
								buttonView.setChecked(false);
								AnalyticsManager.logEvent("Download Alert", "Alert", "Max Video Reached");
								DialogUtils.showAlert(getActivity(),
										R.string.download_maxtoons_title,
										R.string.download_maxtoons_description);
							} else {
								// The premium check comes only after the limit check passes.
								if(App.getInstance().isPremiumUser()) {
									App.graph().downloadsManager().startEpisodeDownload(episode);
									AnalyticsManager.logEvent("Download Alert", "Alert", "Ok");
									showOpenDownloadsDialog();
								} else {
									// We must clear the checkbox, otherwise it appears as "checked" on the UI but not actually checked
									buttonView.setChecked(false);
									DialogUtils.showAlert(getActivity(),
											R.string.not_premium_title,
											R.string.download_premiumonly_description);
								}
							}
						} else {
							// Unchecking removes the download and passes an empty completion
							// callback.
							App.graph().downloadsManager().removeDownload(episode, () -> {});
						}
					}
				});
			}
		}
	}

	/**
	 * Confirms that a download was queued; the second button routes to the downloads screen
	 * through a nav-scheme URI.
	 */
	public void showOpenDownloadsDialog() {
		DialogUtils.showAlert(
				getActivity(),
				R.string.download_adding_title,
				R.string.download_adding_description,
				R.string.ok,
				null,
				R.string.open_downloads,
				(dialog, which) -> RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("downloads").build()));
	}

	/**
	 * The dialog's login action logs under the caller's event name, then routes to the
	 * login/register screen.
	 */
	private void showLoginAlert(String message, String eventName) {
		DialogUtils.showLoginAlert(getActivity(), message, eventName, (dialog, which) -> {
			AnalyticsManager.logEvent(eventName, "Alert", "Login/Register");
			RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("loginregister").build());
		});
	}

	private void initShowImage(View view) {
		showImageView = (ImageView) view.findViewById(R.id.imViewShow);
		// Tapping the thumbnail behaves the same as the play button.
		showImageView.setOnClickListener(v -> openEpisode());
	}

	private void setUpPlayButton(View root) {
		ImageView play = (ImageView) root.findViewById(R.id.play);
		// This default drawable is replaced straight away by updatePlayIcon.
		play.setImageDrawable(new PressedEffectStateListDrawable(getResources().getDrawable(R.drawable.button_play)));
		updatePlayIcon(episode, play);
		play.setOnClickListener(v -> openEpisode());
	}

	/**
	 * Records the episode as recently watched before routing, and casts the host activity to
	 * IRouting, so the host must implement it.
	 */
	protected void openEpisode() {
		App.graph().localContentManager().addToRecentlyWatched(episode);
		((IRouting) getActivity()).openEpisode(episode);
	}

	/**
	 * The lock icon takes priority for a premium episode when the user isn't premium. Otherwise
	 * the resume icon shows when saved progress is nonzero and the user is logged in or anonymous
	 * resume is enabled, and the plain play icon shows in all other cases.
	 */
	private void updatePlayIcon(Video episode, ImageView playBtn) {
		if (episode.isPremium() && !App.getInstance().isPremiumUser()) {
			playBtn.setImageDrawable(new PressedEffectStateListDrawable(playBtn.getResources().getDrawable(R.drawable.button_lock)));
		} else {
			if (PlaybackProgressTracker.getPlaybackProgress(episode) != 0L
					&& (App.getInstance().isLoggedIn() || App.graph().configurationManager().getConfig().getConstants().getAnonymousResumeEnabled())) {
				playBtn.setImageDrawable(new PressedEffectStateListDrawable(playBtn.getResources().getDrawable(R.drawable.button_resume)));
			} else {
				playBtn.setImageDrawable(new PressedEffectStateListDrawable(playBtn.getResources().getDrawable(R.drawable.button_play)));
			}
		}
	}

	@Override
	public void updateHeaderData(CODESContentObject object) {
		// A non-empty widescreen thumbnail is preferred over the regular one.
		String thumbnailUrl = object.getThumbnailUrl();
		if (!TextUtils.isEmpty((object.getWidescreenThumbnailUrl()))) {
			thumbnailUrl = object.getWidescreenThumbnailUrl();
		}
		imageManager.displayImageWithPlaceholder(thumbnailUrl, showImageView, R.drawable.featured_placeholder);
		// The visitor dispatches on the object's concrete type. Its fields collect the parts of
		// the metadata line (suffix, originCountry, year), which updateTextCount joins.
		object.accept(new CodesObjectVisitor() {
			int totalResults = 0;
			String suffix = "";
			String originCountry = "";
			String year = "";
			@Override public void visit(Video episode) {
				// For a single video the suffix is its formatted duration.
				suffix = Utils.stringForTime((int) episode.getDuration());
				ArrayList<HashMap<String, Object>> originCountryObject = episode.getOriginCountry();
				if (originCountryObject != null) {
					JSONArray originCountries = new JSONArray(originCountryObject);
					if (originCountries != null && originCountries.length() > 0) {
						// Each extra part carries a " / " prefix so it joins onto the suffix, and
						// the country list is cut to 30 characters.
						originCountry = " / " + Common.truncateString(Common.nameArrayToCommaString(originCountries),30);
					}
				}
				if (episode.getYear() != null) {
					year = " / " + Common.truncateString(episode.getYear(),30);
				}
				updateTextCount();
				setDescription(episode.getDescription());
			}
			@Override public void visit(Show show) {
				ArrayList<HashMap<String, Object>> originCountryObject = show.getOriginCountry();
				if (originCountryObject != null) {
					JSONArray originCountries = new JSONArray(originCountryObject);
					if (originCountries != null && originCountries.length() > 0) {
						originCountry = " / " + Common.truncateString(Common.nameArrayToCommaString(originCountries),30);
					}
				}

				if (show.getYear() != null) {
					year = " / " + Common.truncateString(show.getYear(),30);
				}

				// Country and year are set before this call renders the line, so they appear after
				// the count word.
				updateTextCountDetails(show.getChildren(), R.string.episode, R.string.episodes);
				setDescription(show.getDescription());
			}
			@Override public void visit(Collection collection) {
				// Collections set no country or year, so their line is just the count word.
				updateTextCountDetails(collection.getChildren(), R.string.item, R.string.items);
				setDescription(collection.getDescription());
			}
			@Override public void visit(CODESPlaylist codesPlaylist) {
				updateTextCountDetails(codesPlaylist.getChildren(), R.string.item, R.string.items);
				// A playlist's description slot shows its total duration instead of text.
				setDescription(Utils.stringForTime((int) codesPlaylist.getTotalDuration()));
			}
			private void updateTextCountDetails(int totalResults, @StringRes int singleItem, @StringRes int multipleItem) {
				this.totalResults = totalResults;
				// A count of exactly 1 picks the singular string; 0 or 2 and more pick the plural
				// string.
				suffix = (totalResults == 1) ? getString(singleItem) : getString(multipleItem);
				updateTextCount();
			}
			private void updateTextCount() {
				// Joins the three parts; for a video this gives the duration, then " / countries",
				// then " / year", with an empty part adding nothing.
				tvTotalResult.setText(String.format(Locale.getDefault(), "%s%s%s", suffix, originCountry, year));
			}
			private void setDescription(String description) {
				// The description is cut to 255 characters. In landscape the subtitle follows
				// after a blank line, or stands alone when the description is empty.
				String s = Common.truncateString(description,255);
				if(Common.isLandscapeOrientation()) {
					if(s.length() > 0) {
						tvDescription.setText(s + "\n\n" + getSubtitle());
					} else {
						tvDescription.setText(getSubtitle());
					}
				} else {
					tvDescription.setText(s);
				}
			}
		});
	}

	/**
	 * Reads the meta of the episode field, not of the object being visited. It builds up to three
	 * lines (directors, actors, categories) and returns an empty string when meta is null or has
	 * none of them.
	 */
	protected String getSubtitle() {
		HashMap<String, Object> metaObject = episode.getMeta();
		String subTitle = "";
		if(metaObject != null) {
			JSONObject meta = new JSONObject(metaObject);
			if (meta.has("directors") && meta.getJSONArray("directors").length() > 0) {
				String directorString = "Director: ";
				// The label becomes plural when the array has more than one entry; the same rule
				// applies to genres.
				if (meta.getJSONArray("directors").length() > 1) {
					directorString = "Directors: ";
				}
				subTitle += directorString + Common.truncateString(Common.nameArrayToCommaString(meta.getJSONArray("directors")),50);
			}
			if (meta.has("actors") && meta.getJSONArray("actors").length() > 0) {
				// A newline is added only when an earlier line exists, so the text never starts
				// with a blank line.
				if(subTitle.length() > 0) {
					subTitle += "\n";
				}
				subTitle += "Starring: " + Common.truncateString(Common.nameArrayToCommaString(meta.getJSONArray("actors")),50);
			}
			if (meta.has("categories") && meta.getJSONArray("categories").length() > 0) {
				if(subTitle.length() > 0) {
					subTitle += "\n";
				}
				String genresString = "Genre: ";
				if (meta.getJSONArray("categories").length() > 1) {
					genresString = "Genres: ";
				}
				// Each name list is cut to 50 characters after it is joined with commas.
				subTitle += genresString + Common.truncateString(Common.nameArrayToCommaString(meta.getJSONArray("categories")),50);
			}
		}
		return subTitle;
	}
}
