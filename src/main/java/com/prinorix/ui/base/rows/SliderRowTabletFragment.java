/*
 * Sizes the slider for tablets from the theme, pads the pager and centres the current page with a
 * page transformer. It also loops using the tablet adapter's ghost positions instead of relying
 * only on the parent's padding. The block flag is set around each programmatic page jump, so the
 * onPageSelected callbacks those jumps fire skip the loop checks and cannot start further jumps.
 * The parent's data loading, timer and idle-state wrap still run unchanged.
 */
package com.prinorix.ui.base.rows;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.ui.utils.adapter.SlidePagerAdapter;
import com.prinorix.ui.utils.adapter.SlidePagerTabletAdapter;
import com.prinorix.ui.view.featured.CenteredPageTransformer;
import com.prinorix.utils.Utils;

import java.util.List;

/**
 * Tablet variant of {@link SliderRowFragment} that centers the current slide
 * and loops through ghost positions of the tablet adapter.
 */
public class SliderRowTabletFragment extends SliderRowFragment {

    private CenteredPageTransformer transformer;
    /**
     * True only while this class is moving the pager itself; it is checked in onPageSelected.
     */
    private boolean block;

    public static SliderRowTabletFragment newInstance(Row rowItem) {

        SliderRowTabletFragment fragment = new SliderRowTabletFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(SliderRowFragment.PARAM_ROW, rowItem);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getSliderWidth() {
        final Theme theme = ConfigurationManager.getTheme();
        if (theme != null && theme.getSliderWidthTablet() != null) {
            // The theme width is in dp, and four edge margins are added before conversion. For
            // example, a width of 600 and a margin of 10 give 640 dp, which is then converted to
            // pixels.
            return Utils.convertDpToPixels(theme.getSliderWidthTablet() + theme.getEdgeMargin() * 4);
        } else {
            // Used when there is no theme or the theme sets no tablet width.
            return SlidePagerTabletAdapter.DEFAULT_SLIDER_TABLET_WIDTH;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_featured, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The parent call has already found the pager and started loading, so pager is set when it
        // is padded below.
        super.onViewCreated(view, savedInstanceState);

        int offsetPixelsOriginal = (int) getActivity().getResources().getDimension(R.dimen.pager_padding);
        pager.setPadding(0, offsetPixelsOriginal, 0, offsetPixelsOriginal);
        pager.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        //setup your pageTransformer instance
        transformer = new CenteredPageTransformer();
        pager.setPageTransformer(false, transformer);

        // Each time the pager is laid out again, its new left and right edges are passed to the
        // transformer.
        pager.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {

            transformer.onLayoutChanged(left, right);

        });
    }

    @Override
    public void setScrollSpeed(int duration) {
        // Only the parent's drag speed of 100 ms is raised to 250 ms; the 1000 ms idle speed
        // passes through unchanged.
        if (duration == 100) duration = 250;
        super.setScrollSpeed(duration);
    }

    @Override
    public void swap(List<CODESContentObject> objects) {
        // The parent has just placed the pager on item 1 without animation; the animated move
        // below shifts it to the tablet adapter's starting position.
        super.swap(objects);
        if (isAdded()) {
            //explicitly set a fake position on first load
            block = true;
            pager.setCurrentItem(((SlidePagerTabletAdapter) adapter).getFirstPosition(), true);
            block = false;
        }
    }

    public void onPageScrollStateChanged(int state) {
        super.onPageScrollStateChanged(state);
    }

    public void onPageSelected(int position) {
        // With one item or none, nothing is done, so no loop jump happens and the auto-advance
        // timer is not rescheduled.
        final int length = adapter.getCount();
        if (length > 1) {
            //avoid double fake swipes
            if (!block) {
                //Trigger fake last
                if (position == ((SlidePagerTabletAdapter) adapter).getLastPosition()) {
                    //trigger rebound to start
                    block = true; //avoid double fake swipes
                    // Jumps without animation to the first ghost and then animates to the
                    // start-side position, so the end of the loop appears to continue forward.
                    pager.setCurrentItem(((SlidePagerTabletAdapter) adapter).getFirstGhostPosition(), false);
                    pager.setCurrentItem(((SlidePagerTabletAdapter) adapter).getLastPositionOnStart(), true);
                    block = false;
                }

                // trigger here the if is past the first 2 position
                if (position == ((SlidePagerTabletAdapter) adapter).getTriggerPositionOnStart()) {

                    //trigger back pager
                    block = true; //avoid double fake swipes
                    // Mirror of the case above: jumps to the last position, then animates to the
                    // last ghost.
                    pager.setCurrentItem(((SlidePagerTabletAdapter) adapter).getLastPosition(), false);
                    pager.setCurrentItem(((SlidePagerTabletAdapter) adapter).getLastGhostPosition(), true);
                    block = false;
                }
            }

            // Runs for programmatic jumps too; the restart cancels the pending tick first, so
            // repeated calls leave only one queued.
            super.onPageSelected(position);

        }
    }

    @Override
    protected SlidePagerAdapter getViewPagerAdapter(List<CODESContentObject> objects) {
        return new SlidePagerTabletAdapter(getChildFragmentManager(), objects);
    }
}
