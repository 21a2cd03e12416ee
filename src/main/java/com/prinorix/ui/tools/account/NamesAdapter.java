/*
 * Drives a RecyclerView row of names with one selected index that callers move left and right
 * through the NavigableAdapter methods. Each change of selection rebinds the old and new rows and
 * passes the newly selected name to an optional listener. A row shows as selected only while the
 * adapter has focus, so focus changes also rebind the current row. Calling update swaps in a new
 * list but leaves the selected index as it was.
 */
package com.prinorix.ui.tools.account;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.configuration.Theme;
import com.prinorix.utils.Utils;

import java.util.Collections;
import java.util.List;

public class NamesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements NavigableAdapter {

    /**
     * Used only to get a LayoutInflater when rows are created.
     */
    private Context context;
    /**
     * Starts as an empty list, so the count is zero until update is called.
     */
    private List<String> names;
    private boolean hasFocus = false;
    /**
     * Index of the selected name; it starts at 0 even when the list is empty.
     */
    private int currentPosition = 0;
    private OnPositionChangedListener positionChangedListener;

    public NamesAdapter(Context context) {
        this.context = context;
        this.names = Collections.emptyList();
    }

    public void setPositionChangedListener(OnPositionChangedListener positionChangedListener) {
        this.positionChangedListener = positionChangedListener;
    }

    public void update(List<String> names) {
        this.names = names;
        notifyDataSetChanged();
    }
    @Override
    public boolean setFirstSelectedItemIfNecessary() {
        boolean isMoved = false;

        if (currentPosition == 0) {
            isMoved = setSelectedItemPosition(1);
        }

        return isMoved;
    }

    /**
     * Out-of-range positions are ignored and return false. Otherwise both rows are rebound and the
     * listener gets the new name. Selecting the current position again still rebinds and notifies.
     */
    public boolean setSelectedItemPosition(int position) {
        boolean isPositionChanged = false;

        if (position >= 0 && position < getItemCount()) {
            int previousPosition = currentPosition;
            currentPosition = position;

            // The previous row must be rebound as well as the new one, or its highlight would stay
            // on screen.
            notifyItemChanged(previousPosition);
            notifyItemChanged(currentPosition);

            if (positionChangedListener != null) {
                positionChangedListener.onPositionChanged(getName(currentPosition));
            }

            isPositionChanged = true;
        }

        return isPositionChanged;
    }
    @Override
    public boolean moveRight() {
        boolean hasMoved = false;

        if (isRightMovePossible()) {
            setSelectedItemPosition(currentPosition + 1);
            hasMoved = true;
        }

        return hasMoved;
    }
    @Override
    public boolean moveLeft() {
        boolean hasMoved = false;

        if (isLeftMovePossible()) {
            setSelectedItemPosition(currentPosition - 1);
            hasMoved = true;
        }

        return hasMoved;
    }
    @Override
    public void onFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;
        notifyItemChanged(currentPosition);
    }
    @Override
    public int getCurrentPosition() {
        return currentPosition;
    }

    private boolean isLeftMovePossible() {
        return ((currentPosition - 1) >= 0);
    }

    private boolean isRightMovePossible() {
        return ((currentPosition + 1) < getItemCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View view = layoutInflater.inflate(R.layout.item_row_name, parent, false);

        return new NameHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NameHolder nameHolder = (NameHolder) holder;
        nameHolder.bind(getName(position), isSelectedItem(position), hasFocus);
    }

    private boolean isSelectedItem(int position) {
        return currentPosition == position;
    }

    private String getName(int position) {
        return names.get(position);
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    /**
     * Builds its colours and width once per holder. bind only toggles the selected state and the
     * text.
     */
    private class NameHolder extends RecyclerView.ViewHolder {

        private TextView tvName;

        private NameHolder(View itemView) {
            super(itemView);

            tvName = (TextView) itemView.findViewById(R.id.txt_name);
            Utils.applyFont(tvName, App.graph().fontManager().getSecondaryFont());

            Theme theme = App.graph().configurationManager().getConfig().getTheme();

            String appSecondaryColor = theme.getAppSecondaryColor();
            // ColorStateList uses the first matching entry, and the empty set matches every state.
            // The selected entry must therefore come first, or the secondary colour would never
            // show.
            int[][] states = new int[][] {
                    new int[] { android.R.attr.state_selected},
                    new int[] { }
            };
            int[] colors = new int[] {
                    Utils.parseColor(appSecondaryColor),
                    Utils.parseColor(theme.getTextColor())
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            tvName.setTextColor(colorStateList);

            ViewGroup.LayoutParams layoutParams = tvName.getLayoutParams();
            // Uses the system display metrics, not the context's. The width is 15% of the screen,
            // so a 1080-pixel-wide screen gives 162 pixels.
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            layoutParams.width = (int) (dm.widthPixels * 0.15);
        }

        private void bind(String name, boolean isSelected, boolean hasFocus) {
            // A row is highlighted only when it is both selected and focused.
            tvName.setSelected(isSelected && hasFocus);
            tvName.setText(name);
        }
    }

    public interface OnPositionChangedListener {
        void onPositionChanged(String name);
    }
}
