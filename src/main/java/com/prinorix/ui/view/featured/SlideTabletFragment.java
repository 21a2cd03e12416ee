/*
 * Tablet slide that reuses SlideFragment but styles the 16:9 card with theme corner radius and
 * border instead of a shadow.
 */
package com.prinorix.ui.view.featured;

import android.os.Bundle;
import android.view.View;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.Utils;

public class SlideTabletFragment extends SlideFragment {

    /**
     * Builds the same arguments as the base factory, so the base onCreate reads the item back
     * unchanged.
     */
    public static SlideTabletFragment newInstance(CODESContentObject object) {
        SlideTabletFragment slideFragment = new SlideTabletFragment();
        Bundle args = new Bundle();
        args.putSerializable(PARAM_OBJECT, object);
        slideFragment.setArguments(args);

        return slideFragment;
    }

    @Override
    protected void setUpMainLayout(View rootView) {
        if (theme != null) {
            RoundRectLayout mainLayout = (RoundRectLayout) rootView.findViewById(R.id.aspect_layout);
            mainLayout.setAspectRatio(16f / 9f);

            // getRoundCorners is a Boolean, so it is checked for null before unboxing; the radius
            // is applied only when it is also set.
            if (theme.getRoundCorners() != null && theme.getRoundCorners()) {
                if (theme.getContentThumbSliderRadius() != null) {
                    mainLayout.setCornerRadius(theme.getContentThumbSliderRadius().intValue());
                }
            }

            // A border is drawn only when both its color and its thickness are present.
            if (theme.getContentBorderEnabled()) {
                if (theme.getContentBorderColor() != null
                        && theme.getContentBorderThickness() != null) {
                    mainLayout.setBorder(Utils.parseColor(theme.getContentBorderColor()), theme.getContentBorderThickness());
                }
            }
        }
    }
}
