/*
 * Pads every RecyclerView item by the same pixel amount on all four sides, so adjacent items are
 * separated by twice that value; for example, 8 gives 16.
 */
package com.prinorix.ui.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DefaultSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int spaceValue;

    public DefaultSpaceItemDecoration(int height) {
        spaceValue = height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = spaceValue;
        outRect.left = spaceValue;
        outRect.right = spaceValue;
        outRect.bottom = spaceValue;
    }
}
