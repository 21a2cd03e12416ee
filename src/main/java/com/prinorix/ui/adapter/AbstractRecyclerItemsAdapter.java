/*
 * Holds the list of content objects behind a RecyclerView and can add one extra footer slot after
 * them when load-more is enabled. getItemCount adds that slot, and getItemViewType marks the
 * position just past the last item as the footer. Subclasses create and bind the views. Items are
 * added and cleared here without any change notification, so callers must refresh the view
 * themselves.
 */
package com.prinorix.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.prinorix.entity.CODESContentObject;
import com.prinorix.manager.configuration.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class AbstractRecyclerItemsAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	protected static final int VIEW_TYPE_ITEM = 1;
	protected static final int VIEW_TYPE_FOOTER = 2;
	public Row row;
	public CODESContentObject object;
	protected boolean isLoadMoreNeeded = false;
	protected View.OnClickListener listener;
	protected OnLoadMoreListener onLoadMoreListener;
	private List<CODESContentObject> mDataset = new ArrayList<>();

	protected int getDataSetSize() {
		return mDataset.size();
	}

	@Override
	public int getItemCount() {
		// The footer slot is counted only while load-more is on: 5 items give 6 positions.
		return isLoadMoreNeeded ? mDataset.size() + 1 : mDataset.size();
	}

	@Override
	public int getItemViewType(int position) {
		// With 5 items, position 5 is the footer. With an empty list and load-more on, position 0
		// is the footer.
		return position == mDataset.size() ? VIEW_TYPE_FOOTER : VIEW_TYPE_ITEM;
	}

	public void clear() {
		mDataset.clear();
	}

	public void addItem(CODESContentObject obj) {
		mDataset.add(obj);
	}

	public void addAllItems(Collection<CODESContentObject> obj) {
		mDataset.addAll(obj);
	}

	public CODESContentObject getItem(int childPosition) {
		// The footer position and any out-of-range index return null.
		if (childPosition >= 0 && childPosition < mDataset.size()) {
			return mDataset.get(childPosition);
		}
		return null;
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public void setLoadMoreNeeded(boolean isLoadMoreNeeded, OnLoadMoreListener onLoadMoreListener) {
		this.isLoadMoreNeeded = isLoadMoreNeeded;
		this.onLoadMoreListener = onLoadMoreListener;
	}

	public int size() {
		return mDataset.size();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

}
