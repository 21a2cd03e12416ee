/*
 * Shows three wheel pickers for the first, middle and last parts of a name, and a grid of avatars
 * above a full-width footer. The inherited hooks reach a picker by index: 0 is the first-name
 * picker, 1 the middle and 2 the last. Unknown indexes are silently ignored. Selecting a wheel
 * item reports its index and text through changeName.
 */
package com.prinorix.ui.tools.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aigestudio.wheelpicker.WheelPicker;
import com.prinorix.R;
import com.prinorix.app.Common;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileFragment extends BaseProfileFragment {

    private WheelPicker firstNamePicker;
    private WheelPicker middleNamePicker;
    private WheelPicker lastNamePicker;

    @Override
    protected void viewCreated(View root, @Nullable Bundle savedInstanceState) {
        firstNamePicker = root.findViewById(R.id.wheel_view1);
        setUpPicker(firstNamePicker);
        middleNamePicker = root.findViewById(R.id.wheel_view2);
        setUpPicker(middleNamePicker);
        lastNamePicker = root.findViewById(R.id.wheel_view3);
        setUpPicker(lastNamePicker);
    }

    @Override
    protected void setNamePosition(int namePositionIx, int position) {
        WheelPicker picker = getPicker(namePositionIx);

        if (picker != null) {
            picker.setSelectedItemPosition(position);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    protected ProfileAvatarsAdapter createAvatarsAdapter() {
        // Passes this fragment as the avatar click listener, which may be null.
        return new ProfileAvatarsAdapter(this);
    }

    private void setUpPicker(WheelPicker picker) {
        // Starts each picker empty until setNamePickerData gives it values.
        picker.setData(new ArrayList<>());
        picker.setAtmospheric(true);
        picker.setCurved(true);
        picker.setItemTextSize((int) (getResources().getDimension(R.dimen.whellPikerItemSize)));
        picker.setItemSpace(getResources().getDimensionPixelSize(R.dimen.WheelItemSpace));
        picker.setSelectedItemTextColor(-3);
    }

    /**
     * binarySearch needs valuesArray sorted in ascending order. When the value is missing it
     * returns a negative number, and the picker is left where it was.
     */
    private void setWheelPickerPosition(WheelPicker picker, String valueToSearch, String[] valuesArray) {
        int position = Arrays.binarySearch(valuesArray, valueToSearch);

        if (position >= 0) {
            picker.setSelectedItemPosition(position);
        }
    }

    @Override
    protected void setNamePickerData(final int idx, String[] vals) {
        WheelPicker picker = getPicker(idx);

        if (picker != null) {
            // Copies the values into a new list. It also replaces the selection listener so that
            // it reports this picker's index.
            picker.setData(new ArrayList<String>(Arrays.asList(vals)));
            picker.setOnItemSelectedListener(new WheelPickerItemSelectedListener(idx));
        }
    }

    @Override
    protected void setNamePickerPosition(int namePositionIx, String valueToSearch, String[] valuesArray) {
        WheelPicker picker = getPicker(namePositionIx);

        if (picker != null) {
            setWheelPickerPosition(picker, valueToSearch, valuesArray);
        }
    }

    @Override
    protected RecyclerView.LayoutManager getAvatarLayoutManager() {
        // The footer position, equal to the avatar count, spans every column so that it takes a
        // full row. Every avatar takes one column.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), Common.AVATAR_SPAN_COUNT);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == avatarAdapter.size() ? Common.AVATAR_SPAN_COUNT : 1;
            }
        });

        return layoutManager;
    }

    private WheelPicker getPicker(int namePositionIx) {
        WheelPicker picker = null;
        if (namePositionIx == 0) {
            picker = firstNamePicker;
        } else if (namePositionIx == 1) {
            picker = middleNamePicker;
        } else if (namePositionIx == 2) {
            picker = lastNamePicker;
        }

        return picker;
    }

    private class WheelPickerItemSelectedListener implements WheelPicker.OnItemSelectedListener {

        private final int namePartIndex;

        WheelPickerItemSelectedListener(int namePartIndex) {
            this.namePartIndex = namePartIndex;
        }

        @Override
        public void onItemSelected(WheelPicker picker, Object value, int position) {
            // Passes on the item's text, not its position.
            changeName(namePartIndex, value.toString());
        }
    }
}
