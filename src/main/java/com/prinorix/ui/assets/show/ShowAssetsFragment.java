/*
 * Concrete show detail screen: the factory packs the object and flags into arguments, onCreateView
 * picks the TV or phone layout, and the header image is sized to 16:9 of the screen width. Tapping
 * the image, the info button or the open info panel toggles the panel together with its blur view
 * and the button.
 */
package com.prinorix.ui.assets.show;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.utils.CODESViewUtils;

public class ShowAssetsFragment extends BaseShowAssetsFragment {
    private View showBlurView;
    private View showInfoButton;
    private View showInfoLayout;

    public static ShowAssetsFragment newInstance(CODESContentObject object, boolean fromRoute, boolean forUser) {
        ShowAssetsFragment fragment = new ShowAssetsFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_OBJECT, object);
        bundle.putBoolean(PARAM_FROM_ROUTE, fromRoute);
        bundle.putBoolean(PARAM_IS_FOR_USER, forUser);

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate has already read the arguments; without an object the screen removes
        // itself from the back stack.
        if (object == null) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(Common.isTV() ? R.layout.fragment_tv_assets : R.layout.fragment_assets, container, false);

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        showInfoLayout = view.findViewById(R.id.showsInfoLayout);
        setBackgroundShadow(showInfoLayout);

        showInfoButton = view.findViewById(R.id.info);
        showBlurView = view.findViewById(R.id.blurViewShow);

        showImageView.setOnClickListener(v -> infoClick());

        CODESViewUtils.setOnClickListener(showInfoButton, v -> infoClick());

        // The info panel starts hidden with the info button visible.
        hideInfoLayout();
    }

    @Override
    protected void setUpShowImage(View view) {
        // Integer division runs before the multiply, so a 1000 px width gives 62 * 9 = 558, not
        // 562; 1080 px gives exactly 607.
        int height = (Resources.getSystem().getDisplayMetrics().widthPixels / 16) * 9;
        showImageView.getLayoutParams().height = height;
    }

    private void infoClick() {
        if (showInfoLayout != null) {
            if (showInfoLayout.getVisibility() == View.VISIBLE) {
                hideInfoLayout();
            } else {
                showInfoLayout();
            }
        }
    }

    private void hideInfoLayout() {
        CODESViewUtils.setVisibility(showInfoLayout, View.GONE);
        CODESViewUtils.setVisibility(showInfoButton, View.VISIBLE);
        CODESViewUtils.setVisibility(showBlurView, View.GONE);
    }

    private void showInfoLayout() {
        CODESViewUtils.setVisibility(showInfoButton, View.GONE);
        // The panel's own click listener is set each time it opens, so tapping the open panel
        // closes it again.
        CODESViewUtils.setOnClickListener(showInfoLayout, v -> infoClick());
        CODESViewUtils.setVisibility(showInfoLayout, View.VISIBLE);
        CODESViewUtils.setVisibility(showBlurView, View.VISIBLE);
    }
}
