/*
 * Provides a show-assets screen with a subtitle line and a full-width 16:9 image on top of
 * BaseShowAssetsFragment. onCreateView inflates the detail layout, then caches and styles the
 * subtitle view. onViewCreated runs the base setup, applies the light style and fills the
 * subtitle. setUpShowImage sets the height of the inherited image view.
 */
package com.prinorix.ui.assets.show;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.Show;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.Utils;

/**
 * The fragment for show episode + details for show.
 */
public class ShowAssetsWithDetailsFragment extends BaseShowAssetsFragment {
    private TextView tvSubTitle;

    /**
     * Factory method to get a fragment.
     *
     * @return A new fragment instance.
     */
    public static ShowAssetsWithDetailsFragment newInstance(CODESContentObject object,
                                                            boolean formRoute,
                                                            boolean isForUser) {
        // Arguments use the same keys as the tablet variant, so either fragment can be built from
        // the same content object and flags.
        final ShowAssetsWithDetailsFragment fragment = new ShowAssetsWithDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("param_object", object);
        bundle.putBoolean("param_form_route", formRoute);
        bundle.putBoolean("param_is_for_user", isForUser);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_assets_with_detail, container, false);
        // Cached here because onViewCreated runs after onCreateView and writes the subtitle into
        // this view.
        tvSubTitle = (TextView) view.findViewById(R.id.tvSubTitle);
        Utils.applyFont(tvSubTitle, secondaryFont);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (theme.getAssetUseLightStyle()) {
            CODESViewUtils.setBackgroundColor(view.findViewById(R.id.showFrameLayout), 0x88ffffff);
            tvDescription.setTextColor(Utils.parseColor(theme.getTextColorLightStyle()));
        }
        // Only a Show gets a subtitle from getSubtitle. Any other content gets an empty string, so
        // no earlier text is left behind.
        if (object instanceof Show) {
            tvSubTitle.setText(getSubtitle());
        } else {
            tvSubTitle.setText("");
        }
    }

    @Override
    protected void setUpShowImage(View view) {
        // Only the height is changed. With a 1080 px screen: 1080 / 16 = 67, times 9 is 603,
        // slightly under the exact 607.5 because of integer division.
        showImageView.getLayoutParams().height = (Resources.getSystem().getDisplayMetrics().widthPixels / 16) * 9;
    }
}
