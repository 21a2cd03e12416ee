/*
 * Provides a tablet and TV version of the show-assets screen on top of BaseShowAssetsFragment,
 * using the inherited object, theme and tvDescription fields. newInstance stores the content
 * object and two flags as arguments. onCreateView picks the TV or standard layout. onViewCreated
 * runs the base setup, then sets the TV frame height and the light style. setUpShowImage sizes a
 * 16:9 thumbnail from the screen width and applies the theme's margins, corner radius and border.
 */
package com.prinorix.ui.assets.show;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

/**
 * The fragment for show episode + image.
 */
public class ShowAssetsTabletFragment extends BaseShowAssetsFragment {

    /**
     * Factory method to get a fragment.
     *
     * @return A new fragment instance.
     */
    public static ShowAssetsTabletFragment newInstance(CODESContentObject object,
                                                       boolean formRoute,
                                                       boolean isForUser) {
        // Values go into the arguments Bundle rather than fields, so they survive when the system
        // recreates the fragment.
        final ShowAssetsTabletFragment fragment = new ShowAssetsTabletFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("param_object", object);
        bundle.putBoolean("param_form_route", formRoute);
        bundle.putBoolean("param_is_for_user", isForUser);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there is still no content object after the base onCreate, the top back-stack entry is
        // popped so the screen closes instead of showing empty.
        if (object == null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    protected void setUpShowImage(View view) {
        if (theme != null) {
            // The theme's edge margin is given in dp and converted to pixels, then used on all
            // four sides.
            int margin = Utils.convertDpToPixels(theme.getEdgeMargin().intValue());
            RoundRectLayout mainLayout = (RoundRectLayout) view.findViewById(R.id.ivShowLayout);
            // Sizes use the full device display from system resources, not this window. With 1920
            // px the width is 672 and the height is 672 / 16 * 9 = 378. Dividing first truncates:
            // a width of 700 gives 43 * 9 = 387, not 393.
            int width = (int) (0.35 * Resources.getSystem().getDisplayMetrics().widthPixels);
            int height = width / 16 * 9;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
            layoutParams.setMargins(margin, margin, margin, margin);

            if (mainLayout != null) {
                mainLayout.setLayoutParams(layoutParams);
                // 16 / 9f is float division (about 1.78); written as 16 / 9 it would be the
                // integer 1.
                mainLayout.setAspectRatio(16 / 9f);
                // getRoundCorners returns a boxed Boolean, so it is null-checked before unboxing.
                // The radius is only applied when it is also set.
                if (theme.getRoundCorners() != null && theme.getRoundCorners() && theme.getContentThumbRadius() != null) {
                    mainLayout.setCornerRadius(theme.getContentThumbRadius().intValue());
                }

                if (theme.getContentBorderEnabled() &&
                        theme.getContentBorderColor() != null &&
                        theme.getContentBorderThickness() != null) {
                    mainLayout.setBorder(Utils.parseColor(theme.getContentBorderColor()),
                            theme.getContentBorderThickness());
                }
            }

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(Common.isTV() ? R.layout.fragment_tv_assets : R.layout.fragment_assets, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (Common.isTV()) {
            // On TV the frame height is replaced by Utils.percentFromScreenHeight(50.0F),
            // overriding the height from the layout.
            view.findViewById(R.id.showFrameLayout).getLayoutParams().height = Utils.percentFromScreenHeight(50.0F);
        }

        if (theme.getAssetUseLightStyle()) {
            // 0x88ffffff is ARGB white with alpha 0x88, so the frame is partly see-through.
            CODESViewUtils.setBackgroundColor(view.findViewById(R.id.showFrameLayout), 0x88ffffff);
            tvDescription.setTextColor(Utils.parseColor(theme.getTextColorLightStyle()));
        }
    }
}
