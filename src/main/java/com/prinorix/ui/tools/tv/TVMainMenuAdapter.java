/*
 * Feeds a RecyclerView of main-menu entries and keeps a single selected position, which key
 * handlers move with goToNext and goToPrev. Each row shows an optional icon and a title. The
 * selected row is marked by setting the icon view's selected state and giving the title the
 * theme's app color. Other rows get white text. Callers read the choice back with
 * getSelectedPosition and getSelectedItem. Row height and selected text color are read from the
 * theme once, when the class is first loaded.
 */
package com.prinorix.ui.tools.tv;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.MenuItem;
import com.prinorix.ui.manager.ImageManager;
import com.prinorix.ui.utils.SelectedEffectStateListDrawable;
import com.prinorix.utils.Utils;

import java.util.List;

import java8.util.Optional;

public class TVMainMenuAdapter extends RecyclerView.Adapter<TVMainMenuAdapter.ViewHolder> {
    /**
     * Held in static constants, so these theme values are fixed from class loading onward and
     * later theme changes do not reach them.
     */
    private static final int SELECTED_TEXT_COLOR = Utils.parseColor(ConfigurationManager.getTheme().getAppColor());
    /**
     * Menu row height from the theme, converted from dp to pixels and applied to every row in
     * ViewHolder.
     */
    private static final int ITEM_SIZE = Utils.convertDpToPixels(ConfigurationManager.getTheme().getMenuRowHeight()
            .intValue());
    /**
     * Index into menuItems of the highlighted row; it starts at the first item and
     * goToNext/goToPrev keep it within 0..size-1.
     */
    private int selectedPosition = 0;

    private List<MenuItem> menuItems;

    private ImageManager imageManager;

    /**
     * Removes entries from the list passed in, not from a copy. Only the first entry whose link
     * contains "parentalcontrols" is removed, because the loop breaks after one removal.
     */
    TVMainMenuAdapter(List<MenuItem> menuItems) {
        // Without age restrictions the parental controls entry is not shown
        if (!ConfigurationManager.getConstants().getAgeRestrictionsEnabled()) {
            for (int i = 0; i < menuItems.size(); i++) {
                MenuItem item = menuItems.get(i);
                if (item.getLink().indexOf("parentalcontrols") > -1) {
                    menuItems.remove(i);
                    break;
                }
            }
        }
        this.menuItems = menuItems;
        imageManager = App.graph().imageManager();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tv_menu, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The selected state drives the icon's SelectedEffectStateListDrawable: full opacity when
        // selected, reduced alpha otherwise.
        holder.imageView.setSelected(position == selectedPosition);

        // Items whose icon path is null skip setting a drawable.
        Optional.ofNullable(menuItems.get(position).getIcon())
                .ifPresent(path -> holder.imageView.setImageDrawable(
                        new SelectedEffectStateListDrawable(Utils.getDrawableByName
                                (holder.itemView.getContext(), path)))
                );

        holder.textView.setText(menuItems.get(position).getTitle());

        if (position == selectedPosition) {
            holder.textView.setTextColor(SELECTED_TEXT_COLOR);
        } else {
            holder.textView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Re-binds both the new row and the previous one so the old highlight is cleared; at the last
     * item nothing happens. Example: with 4 items and selection 2, selection becomes 3 and rows 3
     * and 2 refresh.
     */
    void goToNext() {
        if (selectedPosition < getItemCount() - 1) {
            selectedPosition++;
            notifyItemChanged(selectedPosition);
            notifyItemChanged(selectedPosition - 1);
        }
    }

    /**
     * Mirror of goToNext: stops at 0 and refreshes the new row and the one after it.
     */
    void goToPrev() {
        if (selectedPosition > 0) {
            selectedPosition--;
            notifyItemChanged(selectedPosition);
            notifyItemChanged(selectedPosition + 1);
        }
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Throws IndexOutOfBoundsException if the list is empty.
     */
    public MenuItem getSelectedItem() {
        return menuItems.get(selectedPosition);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView textView;

        ViewHolder(View v) {
            super(v);
            // Relies on the inflated view already having layout params, which holds because
            // onCreateViewHolder inflates with the parent.
            itemView.getLayoutParams().height = ITEM_SIZE;
            imageView = (ImageView) v.findViewById(R.id.image);
            textView  = (TextView) v.findViewById(R.id.title);

            // With the icon disabled, the title's bottom alignment is swapped for centring inside
            // the row.
            if (!ConfigurationManager.getTheme().getLoginIconEnabled()) {
                imageView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)
                        textView.getLayoutParams();
                layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                textView.setLayoutParams(layoutParams);
            }

            Utils.applyFont(textView, App.graph().fontManager().getSecondaryFont());

        }
    }

}
