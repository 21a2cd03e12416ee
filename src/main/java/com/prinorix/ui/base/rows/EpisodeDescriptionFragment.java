/*
 * Shows a detail panel for one video episode: its title with formatted duration, its description,
 * a thumbnail behind a blurred or tinted overlay, two accent strips, and buttons for favorites,
 * downloads and playlists. The factory methods store the episode and an optional parent id in the
 * arguments, and onCreate reads them together with theme, constants and font before onCreateView
 * calls the setUp helpers that rely on those fields. Button actions need a user token, and without
 * one they show a login alert that routes to the login screen. Removing from a playlist is an API
 * call whose callback posts PlaylistUpdatedEvent and pops this panel, closing an enclosing level
 * too when the playlist should be deleted.
 */
package com.prinorix.ui.base.rows;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.Video;
import com.prinorix.event.PlaylistUpdatedEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.manager.routing.IRouting;
import com.prinorix.network.PlaylistOperationResponse;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.storage.DownloadsListener;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.ui.search.SearchEpisodeListFragment;
import com.prinorix.ui.view.custom.FadeOutImageView;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.TimeUtils;
import com.prinorix.utils.Utils;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.HashMap;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class EpisodeDescriptionFragment extends BaseFragment {
    private static final String PARAM_EPISODE = "param_episode";
    private static final String PARAM_PARENT_ID = "param_parent_id";

    private Video episode;
    /**
     * Used as the playlist id for removal and local playlist deletion; null when the one-argument
     * factory was used, which makes the playlist button open the add screen instead of removing.
     */
    private String parentId = null;
    private FontManager.Font font;
    private Theme theme;
    private Constants constants;

    /**
     * Leaves PARAM_PARENT_ID unset, so onCreate reads null for parentId.
     */
    public static EpisodeDescriptionFragment newInstance(Video episode) {
        EpisodeDescriptionFragment fragment = new EpisodeDescriptionFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_EPISODE, episode);
        fragment.setArguments(args);
        return fragment;
    }

    public static EpisodeDescriptionFragment newInstance(Video episode, String parentId) {
        EpisodeDescriptionFragment fragment = new EpisodeDescriptionFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_EPISODE, episode);
        args.putString(PARAM_PARENT_ID, parentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme, constants and font are cached here because every setUp helper in onCreateView
        // reads them.
        theme = App.graph().configurationManager().getConfig().getTheme();
        constants = App.graph().configurationManager().getConfig().getConstants();
        font = App.graph().fontManager().getPrimaryFont();
        // Episode and parent id come only from the arguments written by newInstance.
        if (getArguments() != null) {
            episode = (Video) getArguments().getSerializable(PARAM_EPISODE);
            parentId = getArguments().getString(PARAM_PARENT_ID);
        }
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.episode_description, container, false);
        int layoutHeight;
        // Inside a CODESRowFragment or SearchEpisodeListFragment the panel reserves room for the
        // nav title font size plus five edge margins; elsewhere only two margins are added. For
        // example, a 300 px row, a 20 px font and margins converting to 20 px give 300 + 20 + 100
        // = 420 px versus 300 + 40 = 340 px.
        if (getParentFragment() != null && (getParentFragment() instanceof CODESRowFragment || getParentFragment() instanceof SearchEpisodeListFragment)) {
            layoutHeight = ConfigurationManager.getRowWideHeight(false) + App.graph().fontManager().getNavTitleFont().getSize() + 5 * Utils.convertDpToPixels(theme.getEdgeMargin().intValue());
        } else {
            layoutHeight = ConfigurationManager.getRowWideHeight(false) + 2 * Utils.convertDpToPixels(theme.getEdgeMargin().intValue());
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight));
        // A tap anywhere on the panel that no child consumes dismisses it by popping the back
        // stack.
        view.setOnClickListener(v -> getFragmentManager().popBackStack());
        TextView tView;
        tView = view.findViewById(R.id.episodeTitle);
        // Each child view is looked up and configured only if the inflated layout contains it.
        if (tView != null) {
            setUpTitle(tView);
        }

        tView = view.findViewById(R.id.episodeDescr);
        if (tView != null) {
            setUpDescription(tView);
        }

        HashMap<String, String> analyticsHashMap = new HashMap<>();
        analyticsHashMap.put("User State", App.getInstance().getUserState());

        CheckBox chBox = view.findViewById(R.id.checkFaveBtn);
        if (chBox != null) {
            setUpFavBtn(chBox);
        }

        chBox = view.findViewById(R.id.toonDownloadBtn);
        if (chBox != null) {
            setUpDownloadsBtn(chBox);
        }

        ImageView imgBtn = view.findViewById(R.id.addToPlayListBtn);
        if (imgBtn != null){
            setUpAddToPlayListBtn(imgBtn);
        }

        FadeOutImageView ivEpisode = view.findViewById(R.id.episodeBlured_background);
        // The widescreen thumbnail is preferred whenever it is non-empty; otherwise the regular
        // thumbnail is loaded.
        String url = episode.getThumbnailUrl();
        if (!TextUtils.isEmpty(episode.getWidescreenThumbnailUrl())) {
            url = episode.getWidescreenThumbnailUrl();
        }
        App.graph().imageManager().displayImage(url, ivEpisode);
        setUpBlur(view);

        View strip = view.findViewById(R.id.descTopStrip);
        if (strip != null) {
            setUpStrip(strip);
        }
        strip = view.findViewById(R.id.descBottomStrip);
        if (strip != null) {
            setUpStrip(strip);
        }
        return view;
    }

    private void setUpTitle(TextView textView) {
        Utils.applyFont(textView, font, Utils.parseColor(theme.getTextColor()));
        // Title reads as the episode name, a dash, then the duration truncated to int and
        // formatted by TimeUtils.
        textView.setText(episode.getName() + " - " + TimeUtils.formatElapsedTime((int) episode.getDuration()));
    }

    private void setUpDescription(TextView textView) {
        Utils.applyFont(textView, font, Utils.parseColor(theme.getTextColor()));
        textView.setText(episode.getDescription());
        // The description takes its own click listener so tapping the text also dismisses the
        // panel.
        textView.setOnClickListener(v -> getFragmentManager().popBackStack());
    }

    private void setUpStrip(View strip) {
        strip.setBackgroundColor(Utils.parseColor(theme.getAppColor()));
        // Strip height is the theme's divider height converted from dp to pixels, so it scales
        // with screen density.
        strip.getLayoutParams().height = Utils.convertDpToPixels(theme.getDividerHeight().intValue());
    }

    private void setUpBlur(View rootView) {
        BlurView blurView = rootView.findViewById(R.id.blurView);
        // With blur enabled the BlurView blurs the episodeDescriptionBackground layout with radius
        // 5, drawing that layout's background behind it, and tints the result with a
        // half-transparent white for light style or black otherwise.
        if (Utils.isEnabledBlur()) {
            final ViewGroup topLayout = rootView.findViewById(R.id.episodeDescriptionBackground);
            Drawable windowBackground = topLayout.getBackground();
            if (theme.getAssetUseLightStyle()) {
                blurView.setOverlayColor(0x88ffffff);
            } else {
                blurView.setOverlayColor(0x88000000);
            }
            if (blurView != null) {
                blurView.setupWith(topLayout)
                        .windowBackground(windowBackground)
                        .blurAlgorithm(new RenderScriptBlur(getActivity(), true))
                        .blurRadius(5f);
            }
        } else {
            // A non-blurring implementation if blurring isn't supported
            Timber.w("Blur not supported");
            // Without blur the overlay uses fixed shadow color resources, chosen by the same
            // light-style flag.
            if (theme.getAssetUseLightStyle()) {
                blurView.setOverlayColor(getResources().getColor(R.color.white_non_blur_shadow));
            } else {
                blurView.setOverlayColor(getResources().getColor(R.color.black_non_blur_shadow));
            }
        }
    }

    private void setUpFavBtn(CheckBox chBox) {
        if (!constants.getFavoritesEnabled(false)) {
            chBox.setVisibility(View.GONE);
        } else {
            chBox.setChecked(episode.isFavorite());
            chBox.setOnCheckedChangeListener((view, checked) -> {
                // Without a token the add attempt is still logged, the box is unchecked again and
                // a login alert is shown instead of changing favorites.
                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    // Logging analytics for mark episode as favorite event for Locked users
                    AnalyticsManager.logEvent("Selected Add Favorite",
                            "User State", App.getInstance().getUserState());

                    view.setChecked(false);
                    showLoginAlert(getString(R.string.favorite_mark_description), "Favorite");
                } else {
                    // The new checked state picks the action: checked adds the whole episode,
                    // unchecked deletes by primaryId.
                    if (view.isChecked()) {
                        // Logging analytics for mark episode as favorite event
                        AnalyticsManager.logEvent("Selected Add Favorite",
                                "User State", App.getInstance().getUserState());

                        App.graph().localContentManager().addFavorite(episode);
                    } else {
                        // Logging analytics for remove episode from favorite event
                        AnalyticsManager.logEvent("Selected Remove Favorite",
                                "User State", App.getInstance().getUserState());

                        App.graph().localContentManager().deleteFavorite(episode.primaryId);
                    }
                }
            });
        }
    }

    private void setUpAddToPlayListBtn(ImageView imgBtn) {
        if (!constants.getPlayListsEnabled()) {
            imgBtn.setVisibility(View.GONE);
        } else {
            // The icon reflects playlist membership as read once when the view is built.
            imgBtn.setImageResource(episode.isAddedToPlaylist() ? R.drawable.button_unlist : R.drawable.button_list);
            imgBtn.setOnClickListener(v -> {
                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    showLoginAlert(getString(R.string.need_login_playlists), "Locked Alert");
                } else {
                    // Removal needs both membership and a known parentId; otherwise the
                    // add-to-playlist screen opens, but only if the host activity implements
                    // IRouting.
                    if (episode.isAddedToPlaylist() && parentId != null) {
                        removeFromPlayList();
                    } else {
                        if (getActivity() instanceof IRouting) {
                            ((IRouting) getActivity()).openAddToPlayListScreen(episode);
                        }
                    }
                }
            });
        }
    }

    private void setUpDownloadsBtn(CheckBox chBox) {
        if (!constants.getDownloadsEnabled()) {
            chBox.setVisibility(View.GONE);
        } else {
            // Captured once, this value is what the box is restored to when a logged-out user
            // toggles it.
            boolean checked = App.graph().downloadsManager().isEpisodeDownloadedOrLoading(episode.primaryId);
            chBox.setChecked(checked);
            chBox.setOnCheckedChangeListener((view, isChecked) -> {
                // Logging analytics for download episode event
                AnalyticsManager.logEvent("Selected Download",
                        "User State", App.getInstance().getUserState());

                if (TextUtils.isEmpty(App.getInstance().getToken())) {
                    view.setChecked(checked);
                    showLoginAlert(getString(R.string.download_notloggedin_description), "Download");
                } else {
                    if (view.isChecked()) {
                        Integer downloadLimit = ConfigurationManager.getConstants().getDownloadMax();
                        // A download starts only if the configured maximum is non-null and
                        // strictly greater than the current download count; for example, a maximum
                        // of 5 with 5 downloaded fails and shows the max-reached alert, and a null
                        // maximum fails the same way.
                        if (downloadLimit != null && downloadLimit > App.graph().downloadsManager().getDownloadedEpisodes().size()) {
                            // Non-premium users get the box unchecked and a premium-only alert
                            // instead of a download.
                            if (App.getInstance().isPremiumUser()) {
                                App.graph().downloadsManager().startEpisodeDownload(episode);

                                // Logging analytics for show ok alert event
                                AnalyticsManager.logEvent("Download Alert", "Alert", "Ok");

                                showOpenDownloadsDialog();
                            }
                            else{
                                view.setChecked(false);
                                DialogUtils.showAlert(getActivity(), R.string.not_premium_title, R.string.download_premiumonly_description);
                            }
                        } else {
                            view.setChecked(false);

                            // Logging analytics for show max video reached alert event
                            AnalyticsManager.logEvent("Download Alert", "Alert", "Max Video Reached");

                            DialogUtils.showAlert(getActivity(), R.string.download_maxtoons_title, R.string.download_maxtoons_description);
                        }
                    } else {
                        // Unchecking removes the download; the listener passed here does nothing
                        // when downloads update.
                        App.graph().downloadsManager().removeDownload(episode, new DownloadsListener() {
                            @Override
                            public void onDownloadsUpdated() {
                            }
                        });
                    }
                }
            });
        }
    }

    public void showOpenDownloadsDialog() {
        DialogUtils.showAlert(getActivity(),
                R.string.download_adding_title,
                R.string.download_adding_description,
                R.string.ok, null,
                R.string.open_downloads,
                (dialog, which) -> {
                    RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("downloads").build());
                });
    }

    /**
     * eventName labels the analytics event logged when the user picks login/register in the alert.
     */
    private void showLoginAlert(String message, String eventName) {
        DialogUtils.showLoginAlert(getActivity(), message, eventName, (dialog, which) -> {
            AnalyticsManager.logEvent(eventName, "Alert", "Login/Register");
            RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("loginregister").build());
        });
    }

    /**
     * The request runs through apiClient and reports back to onEpisodeRemovedFromPlaylist with the
     * response.
     */
    private void removeFromPlayList() {
        Timber.d("Remove %s from playList", episode.getName());
        App.graph()
                .apiClient()
                .removeContentFromPlaylist(
                        parentId,
                        episode.getParentType(),
                        episode.primaryId,
                        this::onEpisodeRemovedFromPlaylist);
    }

    /**
     * getData can throw DataRequestException; then the error is only logged, no event is posted
     * and the panel stays open.
     */
    final void onEpisodeRemovedFromPlaylist(ResponseContainer<PlaylistOperationResponse> response) {
        try {
            PlaylistOperationResponse operationResponse = response.getData();
            if(operationResponse.shouldDeletePlaylist()){
                // The local playlist is deleted before the event is posted, so subscribers handle
                // the event after the deletion.
                App.graph().localContentManager().deletePlaylist(parentId);
            }
            Timber.d("POST PlaylistUpdatedEvent");
            EventBus.getDefault().post(new PlaylistUpdatedEvent(PlaylistUpdatedEvent.PlaylistEventType.PLAYLIST_ELEMENT_DELETED));
            popBackStackSafely();
            if(operationResponse.shouldDeletePlaylist()){
                // Runs after this panel is popped, to pop one more level when the whole playlist
                // was deleted.
                closeParentFragment();
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    /**
     * Pops the back stack of the parent's parent fragment, used once the playlist is deleted.
     */
    private void closeParentFragment(){
        Fragment fragment = getParentFragment();
        if(fragment != null){
            // Nothing is popped unless both a parent and a grandparent fragment exist.
            if (fragment.getParentFragment() != null) {
                Fragment parentParentFragment = fragment.getParentFragment();
                // A grandparent that has no FragmentManager yields an empty Optional, and the pop
                // is skipped.
                Optional.ofNullable(parentParentFragment.getFragmentManager())
                        .ifPresent(fragmentManager -> {
                            fragmentManager.popBackStack();
                        });
            }
        }
    }
}
