/*
 * Base class for TV horizontal item lists. It makes the root view focusable and sends its key
 * events through a KeyNavigationDispatcher to the callbacks here. Left and right move the
 * selection in the BaseItemsAdapter and smooth-scroll to it; the action key opens the selected
 * item; up, down, back and long press return false, so other views handle them. Focus changes
 * redraw the selected item, and subclasses refresh the parent footer through updateParentFooter
 * whenever focus is gained or the selection moves. Every adapter use assumes the adapter is a
 * BaseItemsAdapter.
 */
package com.prinorix.ui.base;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearSmoothScroller;
import android.view.View;

import com.prinorix.tv.util.KeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.adapter.BaseItemsAdapter;
import com.prinorix.ui.assets.lists.BaseListFragment;
import com.prinorix.ui.view.custom.tv.TvSmoothScroller;

import timber.log.Timber;

public abstract class TvListFragment extends BaseListFragment implements KeyNavigationCallback {

    /**
     * Receives key events from the root view and calls the navigation callbacks of this fragment.
     */
    private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(this);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setUpNavigation(view);
    }

    /**
     * Called after each left or right move and whenever the list gains focus.
     */
    public abstract void updateParentFooter();

    private void setUpNavigation(View view) {
        // Making the view focusable lets it hold focus and so receive keys through the
        // OnKeyListener.
        view.setFocusable(true);
        view.setOnKeyListener(navigationDispatcher);
        view.setOnFocusChangeListener(((v, hasFocus) -> updateSelectedView(hasFocus)));
    }

    protected void updateSelectedView(boolean hasFocus){
        if (adapter != null) {
            Timber.d("++onFocusChanged: " + hasFocus + " " + this);
            ((BaseItemsAdapter)adapter).setFocusedRow(hasFocus);
            int currentItem = ((BaseItemsAdapter) adapter).getSelectedItemPosition();
            // RecyclerView throws IllegalStateException when it is notified during layout or
            // scrolling. Catching it lets the footer update below still run.
            try {
                adapter.notifyItemChanged(currentItem);
            } catch (IllegalStateException e) {
                Timber.d("++updateSelectedView", "Scrolling, don't update");
            }
            if (hasFocus) updateParentFooter();
        }
    }

    public void openSelectedItem(){
        // Nothing opens unless the selected position currently has a laid-out view holder, for
        // example when it has not been scrolled into view.
        if (recyclerView != null && adapter != null && recyclerView.findViewHolderForLayoutPosition(((BaseItemsAdapter)adapter).getSelectedItemPosition()) != null) {
            View view = recyclerView.findViewHolderForLayoutPosition(((BaseItemsAdapter)adapter).getSelectedItemPosition()).itemView;
            onAdapterItemClicked(view, ((BaseItemsAdapter)adapter).getSelectedItem());
        }
    }

    public void selectNextItem(){
        Timber.d("++dpadRight: " + this);
        ((BaseItemsAdapter)adapter).nextSelectedPosition();
        LinearSmoothScroller smoothScroller = new TvSmoothScroller(getContext());
        smoothScroller.setTargetPosition(((BaseItemsAdapter)adapter).getSelectedItemPosition());
        new Handler().post(() -> layoutManager.startSmoothScroll(smoothScroller));
        updateParentFooter();
    }

    public void selectPrevItem(){
        Timber.d("++dpadLeft: " + this);
        ((BaseItemsAdapter)adapter).prevSelectedPosition();
        Timber.d("currentITem: "+((BaseItemsAdapter) adapter).getSelectedItemPosition());
        LinearSmoothScroller smoothScroller = new TvSmoothScroller(getContext());
        smoothScroller.setTargetPosition(((BaseItemsAdapter)adapter).getSelectedItemPosition());
        new Handler().post(() -> layoutManager.startSmoothScroll(smoothScroller));
        updateParentFooter();
    }

    @Override
    public boolean onElementAction(View view) {
        openSelectedItem();
        return true;
    }

    /**
     * Returning false leaves vertical moves to the default focus search, so focus can move to
     * another row.
     */
    @Override
    public boolean onNavigationDown(View view) {
        // We want focus to be out of our control
        return false;
    }

    @Override
    public boolean onNavigationUp(View view) {
        // We want focus to be out of our control
        return false;
    }

    @Override
    public boolean onNavigationLeft(View view) {
        selectPrevItem();
        return true;
    }

    @Override
    public boolean onNavigationRight(View view) {
        selectNextItem();
        return true;
    }

    /**
     * Returning false lets back be handled by the activity or the parent.
     */
    @Override
    public boolean onNavigationBack(View view) {
        return false;
    }

    /**
     * Long press is not consumed here.
     */
    @Override
    public boolean onElementActionLongPress(View view) {
        return false;
    }
}
