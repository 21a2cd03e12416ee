/*
 * Shows a full-screen overlay where the user puts a video into one of their playlists or creates a
 * new playlist for it. The video travels serialized in the arguments from newInstance, is read
 * back in onCreate, and is handed to a child PlaylistListFragment placed in listGroups.
 * onViewCreated styles the title, description, create button and dividers from the configured
 * theme and primary font, and sets up the background blur. The create button opens an input
 * dialog. Its OK button sends a create request with the typed title and the video's id, closes the
 * overlay, and passes the reply to onPlaylistCreated, which stores the playlist locally and posts
 * a PLAYLIST_CREATED event.
 */
package com.prinorix.ui.playlist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.CODESPlaylist;
import com.prinorix.entity.ExtendedPlaylist;
import com.prinorix.entity.Video;
import com.prinorix.event.PlaylistUpdatedEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.network.DataReceiver;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.view.custom.CodesButton;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.FontManager;
import com.prinorix.utils.Utils;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class AddToPlaylistFragment extends Fragment {

    private static final String
            PARAM_OBJECT = "param_object";
    /**
     * Video read from the arguments; its id goes with a new-playlist request and it is handed to
     * the child list fragment.
     */
    private CODESContentObject object;

    protected Theme theme;
    private FontManager.Font primaryFont;
    /**
     * Theme edge margin converted from dp to pixels in onCreate; the description uses it for all
     * four of its paddings.
     */
    private int padding = 0;

    /**
     * The argument must be a Video, because it is cast before being stored as a Serializable; any
     * other CODESObject subtype makes that cast throw.
     */
    public static AddToPlaylistFragment newInstance(CODESObject codesObject) {
        AddToPlaylistFragment fragment = new AddToPlaylistFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_OBJECT, (Video) codesObject);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        primaryFont = App.graph().fontManager().getPrimaryFont();
        theme = App.graph().configurationManager().getConfig().getTheme();
        padding = Utils.convertDpToPixels(theme.getEdgeMargin().intValue());

        // A missing argument pops this fragment off the back stack instead of setting the object.
        CODESObject _object = (CODESObject) getArguments().getSerializable(PARAM_OBJECT);
        if (_object != null) {
            object = (Video) _object;
        } else {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_to_play_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setUpBlur reads getView(), which only returns the root once onCreateView has returned,
        // so it can find the blur view from here.
        setUpBlur();

        setUpTitle(view);
        setUpDescription(view);
        setUpAddButton(view);

        setUpDivider(view.findViewById(R.id.topDivider));

        // Landscape styles the middle divider and portrait the bottom one, while the top divider
        // is styled in both orientations.
        if (Common.isLandscapeOrientation()) {
            setUpDivider(view.findViewById(R.id.middleDivider));
        } else {
            setUpDivider(view.findViewById(R.id.bottomDivider));
        }

        // After a recreation the child manager restores the list fragment by itself, so adding one
        // only when the slot is empty avoids stacking a second copy.
        if (getChildFragmentManager().findFragmentById(R.id.listGroups) == null) {
            setUpList(object);
        }

        // A tap on the root that no child consumes dismisses the overlay.
        view.setOnClickListener(v -> getFragmentManager().popBackStack());
    }

    private void setUpTitle(View view) {
        final TextView tvTitle = (TextView) view.findViewById(R.id.title);
        applyFont(tvTitle, primaryFont);
        ConfigurationManager.setShadowLayer(tvTitle);

        ViewGroup.LayoutParams layoutParams = tvTitle.getLayoutParams();
        // The title row takes the theme's nav background height, converted from dp to pixels.
        layoutParams.height = Utils.convertDpToPixels(theme.getNavBackgroundHeight().intValue());
        tvTitle.setText(getString(R.string.add_to_playlist));
    }

    private void setUpDescription(View root) {
        TextView tvDescription = (TextView) root.findViewById(R.id.tvDescription);
        applyFont(tvDescription, primaryFont);
        tvDescription.setPadding(padding, padding, padding, padding);
        tvDescription.setText(getString(R.string.select_playlist));
    }

    private void setUpAddButton(View root) {
        final CodesButton button = (CodesButton) root.findViewById(R.id.button_create);

        button.setTypeface(primaryFont.getTypeFace());
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, primaryFont.getSize());
        button.setTextColor(Utils.parseColor(theme.getTextColor()));
        // Landscape caps the button at 350 dp, and portrait stretches it to the parent's width.
        button.getLayoutParams().width = Common.isLandscapeOrientation() ? Utils.convertDpToPixels(350) : ViewGroup.LayoutParams.MATCH_PARENT;
        button.setBackgroundGradient(
                Utils.parseColor(theme.getButtonEnabledUpperGradient()),
                Utils.parseColor(theme.getButtonEnabledLowerGradient()),
                Utils.parseColor(theme.getButtonDisabledUpperGradient()),
                Utils.parseColor(theme.getButtonDisabledLowerGradient()),
                Utils.convertDpToPixels(40)
        );
        ConfigurationManager.setShadowLayer(button);

        button.setOnClickListener(v ->
                showCreatePlaylistDialog()
        );

        button.setText(R.string.create_new_playlist);
    }

    private void applyFont(TextView tv, FontManager.Font font) {
        tv.setTypeface(font.getTypeFace());
        // The one-argument setTextSize takes scaled pixels, whereas the button passes
        // COMPLEX_UNIT_DIP explicitly.
        tv.setTextSize(font.getSize());
        tv.setTextColor(Utils.parseColor(theme.getTextColor()));
        ConfigurationManager.setShadowLayer(tv);
    }

    private void setUpDivider(View dividerView) {
        // A layout may lack some divider ids, so a missing view is skipped.
        if(dividerView != null) {
            dividerView.getLayoutParams().height = Utils.convertDpToPixels(theme.getDividerHeight().intValue());
            dividerView.setBackgroundColor(Utils.parseColor(theme.getAppColor()));
            dividerView.setVisibility(View.VISIBLE);
        }
    }

    public void setUpList(CODESContentObject contentObject) {
        PlaylistListFragment fragment = PlaylistListFragment.newInstance(contentObject);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // commitAllowingStateLoss lets the add go through even after the state has been saved,
        // though such an add is then lost if that saved state is restored.
        ft.add(R.id.listGroups, fragment).commitAllowingStateLoss();
    }

    private void setUpBlur() {
        if (getActivity() == null || getView() == null) return;

        BlurView blurView = (BlurView) getView().findViewById(R.id.blurView);
        // With blur enabled, the view blurs the activity's content view over the window background
        // at radius 20. Otherwise it only gets a flat shadow color from resources.
        if (Utils.isEnabledBlur()) {
            final View decorView = getActivity().getWindow().getDecorView();
            final ViewGroup rootView = (ViewGroup) decorView.findViewById(android.R.id.content);
            final Drawable windowBackground = decorView.getBackground();
            if (blurView != null) {
                blurView.setOverlayColor(0x88000000);
                blurView.setupWith(rootView)
                        .windowBackground(windowBackground)
                        .blurAlgorithm(new RenderScriptBlur(getActivity(), true))
                        .blurRadius(20);
            }
        } else {
            blurView.setOverlayColor(getResources().getColor(R.color.black_non_blur_shadow));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The blur view is shown only while the fragment is resumed and is removed from layout in
        // onPause.
        if (getView() != null) {
            CODESViewUtils.setVisibility(getView().findViewById(R.id.blurView), View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getView() != null) {
            CODESViewUtils.setVisibility(getView().findViewById(R.id.blurView), View.GONE);
        }
    }

    private void showCreatePlaylistDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        View root = getActivity().getLayoutInflater().inflate(R.layout.alert_with_input, null);
        TextView title = (TextView) root.findViewById(R.id.title);
        CODESViewUtils.setText(title, R.string.create_new_playlist);

        TextView message = (TextView) root.findViewById(R.id.message);
        CODESViewUtils.setText(message, R.string.choose_name);

        final EditText input = (EditText) root.findViewById(R.id.editText);
        input.setHint(R.string.addToPlayListDiaolgHint);

        alert.setView(root);
        // The title is sent exactly as typed, with no check for empty text, and the overlay closes
        // as soon as the request is sent rather than when its reply arrives.
        alert.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
            String newPlaylistTitle = input.getText().toString();
            App.graph().apiClient().createPlaylist(newPlaylistTitle, object.getId(), new DataReceiver() {
                @Override
                public void onDataReceived(ResponseContainer responseContainer) {
                    onPlaylistCreated(responseContainer);
                }
            });
            // By the time OK is pressed the fragment may be detached, and then there is no manager
            // to pop.
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        });

        alert.setNegativeButton(R.string.cancel, null);

        alert.show();
    }

    /**
     * A DataRequestException raised inside the try block is logged, and it is shown as a toast
     * only if the fragment is still attached.
     */
    final void onPlaylistCreated(ResponseContainer<ExtendedPlaylist> responseContainer) {
        try {
            ExtendedPlaylist responsePlaylist = responseContainer.getData();

            final CODESPlaylist playlist = responsePlaylist.getPlaylist();
            if (playlist != null) {
                // A widescreen thumbnail, when present, replaces the regular thumbnail URL before
                // the playlist is stored locally.
                if (playlist.getWidescreenThumbnailUrl() != null) {
                    playlist.setThumbnailUrl(playlist.getWidescreenThumbnailUrl());
                }
                App.graph().localContentManager().addPlaylist(playlist);
            }
            // The event is posted even when the reply carries no playlist, so listeners refresh in
            // either case.
            EventBus.getDefault().post(new PlaylistUpdatedEvent(PlaylistUpdatedEvent.PlaylistEventType.PLAYLIST_CREATED));
        } catch (DataRequestException e) {
            Timber.e(e);
            final Context context = getActivity();
            if (context != null) {
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
