/*
 * Base screen for tool pages: the ivLeft view, if present, acts as a back button through the host
 * activity. While the fragment is resumed, the root activity's navigation drawer stays locked.
 */
package com.prinorix.ui.base.rows;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.prinorix.R;
import com.prinorix.ui.base.CODESBaseScreenFragment;
import com.prinorix.ui.base.CODESIRootActivity;
import com.prinorix.utils.CODESViewUtils;

public class BaseToolsFragment extends CODESBaseScreenFragment {

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        CODESViewUtils.setOnClickListener(view.findViewById(R.id.ivLeft), v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Locking on resume and unlocking on pause keeps the drawer usable again once this screen
        // leaves the foreground.
        getRootActivity().ifPresent(CODESIRootActivity::lockDrawer);
    }

    @Override
    public void onPause() {
        super.onPause();
        getRootActivity().ifPresent(CODESIRootActivity::unlockDrawer);
    }
}
