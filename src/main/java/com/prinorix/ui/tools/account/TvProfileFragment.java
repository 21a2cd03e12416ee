/*
 * Key-driven profile screen for TV: a random button, three horizontal name lists, an avatar list
 * and a continue button form a ring that the remote walks through. The dispatcher sends each key
 * press from these views to the onNavigation callbacks. Up and Down move focus around the ring and
 * wrap at both ends. Left and Right step the selection inside a focused list's NavigableAdapter
 * and smooth-scroll to it. requestFocusForView makes the one view at focusableViewPosition
 * focusable, turns focus off on the view it leaves, and tells list adapters when they gain or lose
 * focus. The base class supplies name data and selections by slot index 0, 1 or 2.
 */
package com.prinorix.ui.tools.account;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.tv.util.KeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.view.custom.tv.TvSmoothScroller;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java8.util.stream.StreamSupport;

public class TvProfileFragment extends BaseProfileFragment implements KeyNavigationCallback
{
	/**
	 * Focus ring in Up/Down order; focusableViewPosition indexes into it.
	 */
	private final List<View> focusableViews = new ArrayList<>();

	/**
	 * Starts at 0, so the first requestFocusForView call clears and then re-focuses the random
	 * button, which is harmless.
	 */
	private int focusableViewPosition = 0;
	private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(this);

	private RecyclerView firstNamesRecyclerView;
	private RecyclerView.LayoutManager firstNamesManager;
	private NamesAdapter firstNamesAdapter;
	private RecyclerView middleNamesRecyclerView;
	private RecyclerView.LayoutManager middleNamesManager;
	private NamesAdapter middleNamesAdapter;
	private RecyclerView lastNamesRecyclerView;
	private RecyclerView.LayoutManager lastNamesManager;
	private NamesAdapter lastNamesAdapter;
	private TextView chooseProfileTextView;


	@Override
	protected void viewCreated(View view, @Nullable Bundle savedInstanceState)
	{
		firstNamesRecyclerView = (RecyclerView) view.findViewById(R.id.rv_first_names);
		middleNamesRecyclerView = (RecyclerView) view.findViewById(R.id.rv_middle_names);
		lastNamesRecyclerView = (RecyclerView) view.findViewById(R.id.rv_last_names);
		chooseProfileTextView = (TextView) view.findViewById(R.id.txt_choose_profile);

		// The list is a final field that outlives the view, so it is cleared to avoid duplicate
		// entries when the view is created again.
		focusableViews.clear();
		// order is important
		focusableViews.add(randomButton);
		focusableViews.add(firstNamesRecyclerView);
		focusableViews.add(middleNamesRecyclerView);
		focusableViews.add(lastNamesRecyclerView);
		focusableViews.add(avatarsRecyclerView);
		focusableViews.add(continueButton);

		firstNamesManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		middleNamesManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		lastNamesManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		firstNamesAdapter = new NamesAdapter(getContext());
		// Each adapter reports changes with its slot number (0 first, 1 middle, 2 last), the same
		// numbering used by getRecyclerView and setNamePickerData.
		firstNamesAdapter.setPositionChangedListener(value -> changeName(0, value));
		middleNamesAdapter = new NamesAdapter(getContext());
		middleNamesAdapter.setPositionChangedListener(value -> changeName(1, value));
		lastNamesAdapter = new NamesAdapter(getContext());
		lastNamesAdapter.setPositionChangedListener(value -> changeName(2, value));

		initNamesRecyclerView(firstNamesRecyclerView, firstNamesManager, firstNamesAdapter);
		initNamesRecyclerView(middleNamesRecyclerView, middleNamesManager, middleNamesAdapter);
		initNamesRecyclerView(lastNamesRecyclerView, lastNamesManager, lastNamesAdapter);

		// Every ring view starts non-focusable and sends its keys through the dispatcher; only
		// requestFocusForView turns focus on, one view at a time.
		StreamSupport.stream(focusableViews).forEach(v ->
		{
			v.setOnKeyListener(navigationDispatcher);
			v.setFocusable(false);
			v.setFocusableInTouchMode(false);
		});

		ViewGroup.LayoutParams layoutParams = currentAvatarRectLayout.getLayoutParams();
		// The theme width is parsed as an integer dp value, so a non-numeric string throws
		// NumberFormatException; the same size is used for height to keep the frame square.
		int avatarThumbSize = Utils.convertDpToPixels(Integer.parseInt(theme.getAvatarThumbWidth()));
		layoutParams.width = avatarThumbSize;
		layoutParams.height = avatarThumbSize;

		currentAvatarRectLayout.setBorder(ContextCompat.getColor(getContext(), R.color.profile_avatar_border), 4);

		Utils.applyFont(chooseProfileTextView, App.graph().fontManager().getSecondaryFont());

		// The screen opens with the random button focused.
		requestFocusForView(0);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	protected RecyclerView.LayoutManager getAvatarLayoutManager()
	{
		return new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
	}

	private void initNamesRecyclerView(RecyclerView recyclerView, RecyclerView.LayoutManager layoutManager, NamesAdapter namesAdapter)
	{
		recyclerView.setHasFixedSize(true);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(namesAdapter);
	}

	@Override
	protected View createView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_tv_profile, container, false);
	}

	@Override
	protected void setNamePickerData(int nameIndex, String[] names)
	{
		// Copied into an ArrayList because Arrays.asList returns a fixed-size view; a slot index
		// outside 0..2 updates nothing.
		List<String> nameList = new ArrayList<>(Arrays.asList(names));

		if (nameIndex == 0) firstNamesAdapter.update(nameList);
		else if (nameIndex == 1) middleNamesAdapter.update(nameList);
		else if (nameIndex == 2) lastNamesAdapter.update(nameList);
	}

	@Override
	protected void setNamePickerPosition(int nameIndex, String searchValue, String[] data)
	{
		// binarySearch is only meaningful if data is sorted in natural String order; a value that
		// is not found gives a negative result and the selection is left as it is.
		int position = Arrays.binarySearch(data, searchValue);
		if (position >= 0) setNamePosition(nameIndex, position);
	}

	@Override
	protected void setNamePosition(int nameIndex, int position)
	{
		RecyclerView recyclerView = getRecyclerView(nameIndex);

		if (recyclerView != null)
		{
			NamesAdapter namesAdapter = (NamesAdapter) recyclerView.getAdapter();
			boolean successful = namesAdapter.setSelectedItemPosition(position);
			// Scrolls only when the adapter accepted the new position.
			if (successful) scrollToPosition(recyclerView, namesAdapter.getCurrentPosition());
		}
	}

	@Override
	protected ProfileAvatarsAdapter createAvatarsAdapter()
	{
		return new TvProfileAvatarsAdapter(this);
	}

	@Override
	public boolean onElementAction(View view)
	{
		// Reports the action as not handled here.
		return false;
	}

	@Override
	public boolean onNavigationDown(View view)
	{
		// Moves one entry forward, so Down on the continue button wraps to the random button.
		int newPosition = focusableViewPosition + 1;
		newPosition = handleNewPosition(newPosition);
		requestFocusForView(newPosition);
		return true;
	}

	@Override
	public boolean onNavigationUp(View view)
	{
		int newPosition = focusableViewPosition - 1;
		newPosition = handleNewPosition(newPosition);
		requestFocusForView(newPosition);
		return true;
	}

	@Override
	public boolean onNavigationBack(View view)
	{
		return false;
	}

	private int handleNewPosition(int newPosition)
	{
		// With six entries, 6 % 6 gives 0, which wraps to the top; Java's -1 % 6 is -1, which maps
		// to 5, the last entry. Only inputs from -1 to size are expected.
		newPosition = newPosition % focusableViews.size();
		if (newPosition < 0) newPosition = focusableViews.size() - 1;

		return newPosition;
	}

	@Override
	public boolean onNavigationLeft(View view)
	{
		// On a button, Left does nothing but is still consumed by returning true; the cast assumes
		// every list in the ring has a NavigableAdapter.
		if (view instanceof RecyclerView)
		{
			RecyclerView recyclerView = (RecyclerView) view;
			NavigableAdapter adapter = (NavigableAdapter) recyclerView.getAdapter();
			boolean successful = adapter.moveLeft();
			if (successful) scrollToPosition(recyclerView, adapter.getCurrentPosition());
		}

		return true;
	}

	private void scrollToPosition(RecyclerView recyclerView, int position)
	{
		// A new scroller is built for each call and pointed at the target item.
		LinearSmoothScroller smoothScroller = new TvSmoothScroller(getContext());
		RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

		smoothScroller.setTargetPosition(position);

		try
		{
			// Posting defers the scroll to the looper of the calling thread, so it starts after
			// the current key event finishes.
			new Handler().post(() -> layoutManager.startSmoothScroll(smoothScroller));
		}
		catch (IllegalArgumentException ignored) {}
	}

	private RecyclerView getRecyclerView(int nameIndex)
	{
		// Returns null for any slot other than 0..2, which setNamePosition checks for.
		RecyclerView recyclerView = null;

		if (nameIndex == 0) recyclerView = firstNamesRecyclerView;
		else if (nameIndex == 1) recyclerView = middleNamesRecyclerView;
		else if (nameIndex == 2) recyclerView = lastNamesRecyclerView;

		return recyclerView;
	}

	@Override
	public boolean onNavigationRight(View view)
	{
		// Same as Left, but steps the selection forward.
		if (view instanceof RecyclerView)
		{
			RecyclerView recyclerView = (RecyclerView) view;
			NavigableAdapter adapter = (NavigableAdapter) recyclerView.getAdapter();
			boolean successful = adapter.moveRight();
			if (successful) scrollToPosition(recyclerView, adapter.getCurrentPosition());
		}

		return true;
	}

	@Override
	public boolean onElementActionLongPress(View view)
	{
		return false;
	}

	private void requestFocusForView(int newPosition)
	{
		// The old view must be cleared before the index changes; otherwise two ring views could
		// stay focusable.
		View focusedView = focusableViews.get(focusableViewPosition);
		focusedView.setFocusable(false);
		focusedView.setFocusableInTouchMode(false);

		if (focusedView instanceof RecyclerView)
		{
			RecyclerView focusedRecyclerView = (RecyclerView) focusedView;
			NavigableAdapter navigableAdapter = (NavigableAdapter) focusedRecyclerView.getAdapter();
			// Lets the list adapter drop its focus state.
			navigableAdapter.onFocusChanged(false);
		}

		focusableViewPosition = newPosition;
		View newFocusedView = focusableViews.get(focusableViewPosition);

		newFocusedView.setFocusable(true);
		newFocusedView.setFocusableInTouchMode(true);
		newFocusedView.requestFocus();

		if (newFocusedView instanceof RecyclerView)
		{
			RecyclerView recyclerView = (RecyclerView) newFocusedView;
			NavigableAdapter navigableAdapter = (NavigableAdapter) recyclerView.getAdapter();
			navigableAdapter.onFocusChanged(true);
			// A list that gains focus gets a default selection if it has none, and it scrolls only
			// if the adapter reports that it set one.
			boolean successful = navigableAdapter.setFirstSelectedItemIfNecessary();
			if (successful) scrollToPosition(recyclerView, navigableAdapter.getCurrentPosition());
		}
	}
}
