/*
 * Adds the given pixel space above and below every RecyclerView item with no side space, so two
 * stacked items end up twice that value apart.
 */
package com.prinorix.ui.utils;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class CharacterItemDecoration extends RecyclerView.ItemDecoration {

    private final int spaceValue;

    public CharacterItemDecoration(int height) {
        spaceValue = height;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = spaceValue;
        outRect.left = 0;
        outRect.right = 0;
        outRect.bottom = spaceValue;
    }
}
