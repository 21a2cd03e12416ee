/*
 * Adds D-pad selection to the avatar list: one selected position moves left or right without
 * wrapping, and each change of selection is reported to the listener as an avatar click. The
 * highlight is drawn only on the selected item and only while the list has focus. Because of that,
 * both moves and focus changes re-bind the affected rows through notifyItemChanged, which calls
 * update in TvAvatarViewHolder.
 */
package com.prinorix.ui.tools.account;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.entity.Avatar;
import com.prinorix.ui.view.custom.RoundRectLayout;
import com.prinorix.utils.Utils;

/**
 * An adapter to represent list of avatars at profile choosing
 * screen at tv devices.
 */
@SuppressWarnings("WeakerAccess")
public class TvProfileAvatarsAdapter extends ProfileAvatarsAdapter implements NavigableAdapter {

    /**
     * NO_POSITION until something is selected; setFirstSelectedItemIfNecessary relies on it to
     * pick item 0 only once.
     */
    private int currentPosition = RecyclerView.NO_POSITION;

    private boolean hasFocus = false;

    public TvProfileAvatarsAdapter(@Nullable final OnAvatarItemClickListener listener) {
        super(listener);
    }

    /**
     * Selecting alone fires the click listener, so moving over avatars acts like choosing them.
     */
    public void onSelectedPositionChanged() {
        final Avatar item = getItem(currentPosition);
        listener.onAvatarClick(item);
    }

    public boolean setSelectedItemPosition(int selectedPosition) {
        // Out-of-range positions change nothing and return false. Both old and new rows are
        // re-bound so the highlight moves; for example, going from 1 to 2 redraws rows 1 and 2.
        if (selectedPosition >= 0 && selectedPosition < dataSet.size()) {
            final int oldPosition = currentPosition;
            currentPosition = selectedPosition;
            notifyItemChanged(oldPosition);
            notifyItemChanged(currentPosition);
            onSelectedPositionChanged();
            return true;
        }
        return false;
    }

    @Override
    public boolean moveRight() {
        if (isRightMovePossible()) {
            setSelectedItemPosition(currentPosition + 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean moveLeft() {
        if (isLeftMovePossible()) {
            setSelectedItemPosition(currentPosition - 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean setFirstSelectedItemIfNecessary() {
        if (currentPosition == RecyclerView.NO_POSITION) {
            setSelectedItemPosition(0);
            return true;
        }
        return false;
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        // Only the selected row's look depends on hasFocus, so only it is re-bound.
        this.hasFocus = hasFocus;
        notifyItemChanged(currentPosition);
    }

    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    private boolean isLeftMovePossible() {
        // Left stops at 0 and right at dataSet.size() - 1; a move past either end returns false
        // instead of wrapping.
        return currentPosition - 1 >= 0;
    }

    private boolean isRightMovePossible() {
        return currentPosition + 1 < dataSet.size();
    }

    @Override
    protected BaseAvatarViewHolder createViewHolder(View inflated) {
        return new TvAvatarViewHolder(inflated);
    }

    private class TvAvatarViewHolder extends BaseAvatarViewHolder {

        TvAvatarViewHolder(View view) {
            super(view);
            final ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            // Width comes from the theme's avatar thumb width, a numeric string in dp converted to
            // pixels; a non-numeric value throws NumberFormatException.
            layoutParams.width = Utils.convertDpToPixels(Integer.parseInt(theme.getAvatarThumbWidth()));
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        @Override
        public void update(Avatar object) {
            super.update(object);
            // Compares the holder's layout position with currentPosition and also requires
            // hasFocus, so the selected avatar looks plain while the list is unfocused.
            roundRectLayout.setSelected(getLayoutPosition() == currentPosition && hasFocus);
        }

        @Override
        void applyTheme() {
            super.applyTheme();
            ((RoundRectLayout) itemView).setCornerRadius(theme.getContentThumbRadius());
        }
    }
}
