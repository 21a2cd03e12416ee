package com.prinorix.ui.base;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinorix.R;
import com.prinorix.app.Common;
import com.prinorix.event.tv.RowsDataUpdatedEvent;
import com.prinorix.event.tv.UpdateFooterEvent;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Section;
import com.prinorix.ui.base.rows.CODESRowFragment;
import com.prinorix.ui.view.custom.tv.TVFooter;
import com.prinorix.ui.view.custom.tv.TVSectionLinearLayout;
import com.prinorix.ui.view.custom.tv.TVToolBar;
import com.prinorix.utils.Utils;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class CODESTvSectionFragment extends BaseFragment
		implements TVSectionLinearLayout.NavigationListener, ToolBarListener {

	/**
	 * A single shared handler lets each footer event cancel the update still pending from the
	 * previous one. It is bound to the looper of the thread that constructs the fragment.
	 */
	final Handler footerUpdateHandler = new Handler();
	private static final String PARAM_SECTION = "section";
	private Section section;
	private TVSectionLinearLayout rowsLayout;
	private TVToolBar toolBar;
	private TVFooter footerView;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param section some section.
	 * @return A new instance of fragment CODESTvSectionFragment.
	 */
	public static CODESTvSectionFragment newInstance(Section section) {
		CODESTvSectionFragment fragment = new CODESTvSectionFragment();
		Bundle args = new Bundle();
		args.putSerializable(PARAM_SECTION, section);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			section = (Section)getArguments().getSerializable(PARAM_SECTION);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_tv_section, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		toolBar = getView().findViewById(R.id.tvToolBar);
		footerView = view.findViewById(R.id.footerView);
		//Hiding footer view for the section screen, if enabled
		if (ConfigurationManager.getTheme().getGeneralShowDetails()) {
			footerView.setVisibility(View.GONE);
		}
		rowsLayout = view.findViewById(R.id.rows);
		rowsLayout.setNavigationListener(this);
		// The header height is given as a percentage of the screen height and converted here.
		rowsLayout.setHeaderItemHeight(Utils.percentFromScreenHeight(ConfigurationManager.getTheme().getTVHeaderHeight().intValue()));
		rowsLayout.setHeaderEnabled();
		rowsLayout.setSelectedItem(1);
		Handler handler = new Handler();
		// The row animations start one second after the view is created.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				rowsLayout.startAnimations();
			}
		}, 1000);
	}

	@Override
	public void openHeaderChild() {
		redirect(new Uri.Builder().scheme("nav").authority("tools").build());
	}

	@Override
	public void onResume() {
		super.onResume();
		updateRows();
		// Registration is paired with unregistering in onPause, which matters because EventBus
		// rejects a second registration of the same subscriber.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onUpdateToolBar() {
		if (getView() != null && toolBar != null) toolBar.updateData();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFooterUpdate(UpdateFooterEvent event){
	    // Example: events arriving at 0 ms and 60 ms lead to a single update, at about 160 ms,
	    // that uses the second event.
	    footerUpdateHandler.removeCallbacksAndMessages(null);
	    footerUpdateHandler.postDelayed(new Runnable() {
		    @Override
		    public void run() {
		        // getString requires the fragment to be attached, and the runnable may fire after
		        // it has been detached.
		        if (isAdded()){
		            // A favorites row is recognised by its description matching the
		            // add/remove-favorites text. For such a row the long-press indicator is
		            // hidden.
		            boolean isFavoritesRow = getString(R.string.tvos_addremovefavorites).equals(event.getDescription());
			        if (footerView != null) footerView.updateTexts(event.getTitle(), event.getDescription(), isFavoritesRow);
			        if (toolBar!=null) toolBar.updateLongPressIndicator(!isFavoritesRow);
                }
            }
	    }, 100);
    }

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUpdateRowsLayout(RowsDataUpdatedEvent event){
		// rowsLayout is null until the view has been created, so the call is skipped before that
		// point.
		Optional.ofNullable(rowsLayout).ifPresent(rowsLayout -> rowsLayout.updateSelectedItemPosition());
    }

	public void updateRows() {
		Timber.d("updateRows");
		if (section != null && section.getRows() != null) {
			Fragment fragment;
			int i = 0;
			for (Row row : section.getRows()) {
				fragment = null;
				// Unlike the phone screen, unstyled rows get no placeholder, although they still
				// count toward MAX_ROWS.
				if (row.getStyle() != null) fragment = CODESRowFragment.newInstance(row);
				// rowsLayout is dereferenced here, so this relies on onViewCreated having run;
				// onResume follows it in the lifecycle.
				if (fragment != null && getChildFragmentManager().findFragmentByTag(row.getParameters().toString()) == null)
					getChildFragmentManager().beginTransaction().add(rowsLayout.getId(), fragment, row.getParameters().toString()).commit();
				i++;
				if (i == Common.MAX_ROWS) break;
			}
		}
	}

	@Override
	public String toString() {
		return (section != null ? section.getTitle() : "?") + " @" + hashCode();
	}
}
