package com.prinorix.ui.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Space at the sides and below each item. The list's top padding gives the space above the first.
 */
public class DownloadsItemDecoration extends RecyclerView.ItemDecoration {

    private final int spaceValue;

    public DownloadsItemDecoration(int space) {
        spaceValue = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = 0;
        outRect.left = spaceValue;
        outRect.right = spaceValue;
        outRect.bottom = spaceValue;
    }
}
