/*
 * Builds the shared parental-controls settings screen: each toggle is loaded from SharedPreffUtils
 * and writes its new state back there when changed. newInstance() returns the TV or the phone
 * subclass, which supplies the layout and wires the volume seek bars. onCreateView() finds every
 * view before it calls setupSeekbars(), so a subclass can use the protected seek bar and title
 * fields there. On TV the external-link and narration controls are hidden and get no listener, so
 * those preferences are left alone. onResume() shows or hides the radio lock each time the screen
 * returns, because radio availability can change while it is paused.
 */
package com.prinorix.ui.tools;

import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.ui.base.rows.BaseToolsFragment;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.SharedPreffUtils;

public abstract class AbstractParentControlsFragment extends BaseToolsFragment {

    protected ToggleButton preschoolLockButton;

    protected ToggleButton externalLockButton;

    protected ToggleButton radioLockButton;

    protected ToggleButton narrationButton;

    private TextView radioLockTitle;

    protected SeekBar effectVolumeSeekBar;
    protected TextView effectsVolumeTitle;
    protected SeekBar musicVolumeSeekBar;
    protected TextView musicVolumeTitle;


    /**
     * The choice is made once, when the fragment is created, through Common.isTV().
     */
    public static AbstractParentControlsFragment newInstance() {
        if (Common.isTV()) {
            return new TVParentControlsFragment();
        }
        return new ParentControlsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        // The inherited title is set before updateToolBar(view) is called.
        title = getString(R.string.parental_controls);
        updateToolBar(view);

        setUpFonts((TextView) view.findViewById(R.id.text_parent_control));
        setUpFonts((TextView) view.findViewById(R.id.disableNarration));
        // Kept in a field because onResume() changes its visibility.
        radioLockTitle = view.findViewById(R.id.text_parent_control_radio);
        setUpFonts(radioLockTitle);

        preschoolLockButton = view.findViewById(R.id.toggleButtonParentControl);
        // The state is loaded before the listener is attached, because setChecked() on a button
        // that has a listener would fire it and write the loaded value straight back.
        preschoolLockButton.setChecked(SharedPreffUtils.isEnabledParentalControl());

        preschoolLockButton.setOnCheckedChangeListener((buttonView, isChecked) -> SharedPreffUtils.setEnabledParentControl(isChecked));

        externalLockButton = view.findViewById(R.id.toggle_disable_external_links);
        TextView externalLockTitle = view.findViewById(R.id.txt_disable_external_links);
        if (Common.isTV()) {
            externalLockButton.setVisibility(View.GONE);
            externalLockTitle.setVisibility(View.GONE);
        } else {
            setUpFonts(externalLockTitle);
            externalLockButton.setChecked(SharedPreffUtils.isDisabledExternalLink());
            externalLockButton.setOnCheckedChangeListener((buttonView, isChecked) -> SharedPreffUtils.setDisableExternalLink(isChecked));
        }

        radioLockButton = view.findViewById(R.id.toggleButtonParentControlRadio);
        radioLockButton.setChecked(SharedPreffUtils.isRadioDisabled());

        radioLockButton.setOnCheckedChangeListener((buttonView, isChecked) -> SharedPreffUtils.setDisableRadio(isChecked));

        narrationButton = view.findViewById(R.id.toggleNarration);
        if (Common.isTV()) {
            view.findViewById(R.id.disableNarration).setVisibility(View.GONE);
            narrationButton.setVisibility(View.GONE);
        } else {
            narrationButton.setChecked(SharedPreffUtils.isDisabledNarration());
            narrationButton.setOnCheckedChangeListener((buttonView, isChecked) -> SharedPreffUtils.setDisableNarration(isChecked));
        }

        effectVolumeSeekBar = (SeekBar) view.findViewById(R.id.effect_volume_seek_bar);

        effectsVolumeTitle = (TextView) view.findViewById(R.id.tvEffectsVolume);

        musicVolumeTitle = (TextView) view.findViewById(R.id.tvMusicVolume);

        musicVolumeSeekBar = (SeekBar) view.findViewById(R.id.music_volume_seek_bar);

        // Must stay last: subclasses read the four seek bar and title fields assigned just above.
        setupSeekbars(view);

        return view;
    }

    /**
     * Accepts null, so a layout that lacks one of these text views is skipped instead of failing.
     */
    protected void setUpFonts(@Nullable TextView textView) {
        if (textView != null) {
            CODESViewUtils.setDefaultShadowLayer(textView);
            textView.setTypeface(App.graph().fontManager().getPrimaryFont().getTypeFace());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hide the radio lock when radio is not enabled.
        if (!App.getInstance().isRadioEnabled()) {
            // The title and its toggle are changed together, so neither is left showing alone.
            radioLockTitle.setVisibility(View.GONE);
            radioLockButton.setVisibility(View.GONE);
        } else {
            radioLockTitle.setVisibility(View.VISIBLE);
            radioLockButton.setVisibility(View.VISIBLE);
        }
    }

    @LayoutRes
    protected abstract int getLayoutId();

    /**
     * Called once per onCreateView() with the inflated root, after all protected view fields are
     * set.
     */
    protected abstract void setupSeekbars(View view);
}
