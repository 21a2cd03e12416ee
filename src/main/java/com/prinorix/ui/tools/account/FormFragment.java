package com.prinorix.ui.tools.account;

import android.view.View;

import com.prinorix.R;
import com.prinorix.ui.view.custom.CodesFieldLayout;

/**
 * Form variant for touch devices, where fields keep their default focus handling.
 */
public class FormFragment extends AbstractFormFragment {

    @Override
    protected int getFragmentLayoutId() {
        return R.layout.fragment_form;
    }

    @Override
    protected CodesFieldLayout createFieldLayout() {
        return new CodesFieldLayout(getActivity());
    }

    @Override
    protected void onFieldCreated(View view) {
    }
}
