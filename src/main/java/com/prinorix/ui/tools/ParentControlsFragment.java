/*
 * Is the phone version of the parental controls. It supplies the phone layout and connects the
 * effects and music seek bars to their stored volumes in SharedPreffUtils. Each bar shows the
 * saved value and saves every change right away.
 */
package com.prinorix.ui.tools;

import android.view.View;
import android.widget.SeekBar;

import com.prinorix.R;
import com.prinorix.utils.SharedPreffUtils;

public class ParentControlsFragment extends AbstractParentControlsFragment {

    /**
     * Kept public and empty, because Android recreates fragments through their no-argument
     * constructor.
     */
    public ParentControlsFragment() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_parent_controls;
    }

    @Override
    protected void setupSeekbars(View view) {
        // Progress is restored before the listener is attached, so loading the saved value does
        // not trigger a write.
        effectVolumeSeekBar.setProgress(SharedPreffUtils.getEffectVolume());
        effectVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves on every progress change, whether from the user or from code, because
                // fromUser is not checked.
                SharedPreffUtils.setEffectVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setUpFonts(effectsVolumeTitle);

        setUpFonts(musicVolumeTitle);
        musicVolumeSeekBar.setProgress(SharedPreffUtils.getMusicVolume());

        musicVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Like the effects bar, each step is saved at once, so no separate commit is
                // needed when tracking stops.
                SharedPreffUtils.setMusicVolume(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
