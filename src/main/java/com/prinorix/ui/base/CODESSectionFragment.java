/*
 * Shows one configured Section as a phone or tablet screen. The Section arrives serialized in the
 * fragment arguments, its title and logo names are resolved to resources in onCreate, and toolbar
 * button sizes are derived from the theme. Once the view exists, each toolbar side gets one button
 * per non-null NavItem in the section's nav, and onUpdateToolBar repeats that rebuild. Every
 * onResume adds row fragments to the rows container, tagged by row parameters so a row already
 * added is not added again. Button taps are routed through RoutingManager using either the
 * logged-in link or the plain link.
 */
package com.prinorix.ui.base;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Authenticated;
import com.prinorix.manager.configuration.Nav;
import com.prinorix.manager.configuration.NavItem;
import com.prinorix.manager.configuration.Row;
import com.prinorix.manager.configuration.Section;
import com.prinorix.ui.base.rows.CODESRowFragment;
import com.prinorix.ui.base.rows.SliderRowFragment;
import com.prinorix.ui.base.rows.SliderRowTabletFragment;
import com.prinorix.ui.view.custom.CodesFeaturedButton;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;

import java.util.List;

import timber.log.Timber;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class CODESSectionFragment extends CODESBaseScreenFragment implements ToolBarListener {

	private static final String PARAM_SECTION = "section";

	/**
	 * Pixel width and height of every toolbar button; it stays WRAP_CONTENT unless the theme
	 * supplies both the button ratio and the nav height.
	 */
	private int toolBarButtonSize = WRAP_CONTENT;
	/**
	 * Pixel margin used on both ends of each button group and before each button; it stays 0
	 * without a theme edge margin.
	 */
	private int toolBarPadding = 0;

	/**
	 * Read from the arguments in onCreate; it must be non-null by the time the view is created,
	 * because onViewCreated and onUpdateToolBar call section.getNav() on it directly.
	 */
	private Section section;


	/**
	 * Android recreates fragments through this constructor, and the Section is then restored from
	 * the saved arguments.
	 */
	public CODESSectionFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param section some section.
	 * @return A new instance of fragment CODESSectionFragment.
	 */
	public static CODESSectionFragment newInstance(Section section) {
		CODESSectionFragment fragment = new CODESSectionFragment();
		Bundle args = new Bundle();
		// Storing the Section as Serializable in the arguments lets it survive fragment
		// recreation.
		args.putSerializable(PARAM_SECTION, section);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			section = (Section) getArguments().getSerializable(PARAM_SECTION);
			if (section != null) {
				// The section holds resource names, not ids, so both the title and the logo are
				// looked up by name at runtime.
				title = Utils.getStringByName(getContext(), section.getTitle());
				logoResId = Utils.getDrawableResId(getContext(), section.getLogo());
			}
		}
		// Runs even when no section was supplied, because the sizes depend only on the theme.
		initToolbarSizes();
	}

	/**
	 * Example, assuming 2 pixels per dp: a ratio of 0.5 and a nav height of 60dp give 0.5 × (120 −
	 * 40) = 40 px. The edge margin is halved in whole dp before conversion, so 15dp becomes 7dp.
	 */
	private void initToolbarSizes() {
		if (theme != null) {
			if (theme.getFeatureButtonRatio() != null && theme.getNavBackgroundHeight() != null)
				toolBarButtonSize = (int)(theme.getFeatureButtonRatio() * (Utils.convertDpToPixels(theme.getNavBackgroundHeight().intValue()) - Utils.convertDpToPixels(20.0F)));
			if (theme.getEdgeMargin() != null)
				toolBarPadding = Utils.convertDpToPixels(theme.getEdgeMargin().intValue()/2);
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so the root element's layout attributes are not resolved
		// against the container.
		return inflater.inflate(R.layout.fragment_section, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The toolbar can only be filled after inflation, because the left and right button
		// containers live in this view.
		updateToolBar(view, section.getNav());
	}

	@Override
	public void onResume() {
		super.onResume();
		Timber.d("onResume");
		updateRows();
	}

	@Override
	public void onUpdateToolBar() {
		if (getView() != null) updateToolBar(getView(), section.getNav());
	}

	/**
	 * The base toolbar is updated first. A side whose list is null is left as it was, and is not
	 * cleared.
	 */
	protected void updateToolBar(@NonNull View view, @Nullable Nav nav) {
		updateToolBar(view);
		if (nav != null) {
			if (nav.getLeft() != null) {
				LinearLayout llLeftButtons = view.findViewById(R.id.leftToolBarButtons);
				setUpToolBarButtons(llLeftButtons, nav.getLeft());
			}
			if (nav.getRight() != null) {
				LinearLayout llRightButtons = view.findViewById(R.id.rightToolBarButtons);
				setUpToolBarButtons(llRightButtons, nav.getRight());
			}
		}
	}

	private void setUpToolBarButtons(LinearLayout llButtons, List<NavItem> listItems) {
		// Clearing first makes repeated calls replace the buttons rather than append to them.
		llButtons.removeAllViews();
		// Clipping is disabled so that children may draw beyond their own bounds.
		llButtons.setClipChildren(false);
		llButtons.setClipToPadding(false);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
		params.setMarginEnd(toolBarPadding);
		params.setMarginStart(toolBarPadding);
		params.gravity = Gravity.CENTER_VERTICAL;
		llButtons.setLayoutParams(params);
		// Order follows the list, and null entries are skipped.
		for (NavItem item : listItems) {
			if (item != null) llButtons.addView(initFeaturedButton(item));
		}
	}

	private CodesFeaturedButton initFeaturedButton(NavItem item) {
		CodesFeaturedButton button = new CodesFeaturedButton(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(toolBarButtonSize, toolBarButtonSize);
		params.setMarginStart(toolBarPadding);
		button.setLayoutParams(params);
		if (item.getTitle() != null) button.setTitle(item.getTitle(), App.graph().fontManager().getPrimaryFont());
		// The authenticated variant is used only when the user is logged in and the item defines
		// one; otherwise the plain icon and indicator apply.
		if (App.getInstance().isLoggedIn() && item.getAuthenticated() != null) {
			Authenticated authenticated = item.getAuthenticated();
			button.setStyling(authenticated.getCornerRadius(), authenticated.getBorderColor(), authenticated.getBorderWidth());
			boolean profileEnabled = false;
			// Profile support counts as disabled when the constants are missing or the flag is
			// absent.
			if (ConfigurationManager.getConstants() != null)
				profileEnabled = ConfigurationManager.getConstants().getProfileEnabled().orElse(false);
			// The avatar URL replaces the icon only when profiles are enabled, isAvatar is present
			// (its value is not checked), and a non-empty avatar URL is stored.
			if (profileEnabled && authenticated.getIsAvatar() != null && !TextUtils.isEmpty(SharedPreffUtils.getAvatarUrl()))
				button.setIcon(SharedPreffUtils.getAvatarUrl());
			else button.setIcon(authenticated.getIcon());
			if (authenticated.getIndicator() != null)
				button.setIndicator(authenticated.getIndicator(), toolBarButtonSize, toolBarPadding);
		} else {
			button.setIcon(item.getIcon());
			if (item.getIndicator() != null)
				button.setIndicator(item.getIndicator(), toolBarButtonSize, toolBarPadding);
		}
		// Login state is checked again at tap time, so the link chosen follows the current state
		// even if it changed after the button was styled.
		button.setOnClickListener(v -> {
			if (App.getInstance().isLoggedIn() && item.getAuthenticated() != null)
				RoutingManager.route(getActivity(), item.getAuthenticated().getLink());
			else RoutingManager.route(getActivity(), item.getLink());
		});
		return button;
	}

	/**
	 * Adds the row fragments of the section, at most Common.MAX_ROWS of them.
	 */
	public void updateRows() {
		Timber.d("updateRows");
		// Nothing is added before the view exists or when the section has no rows.
		if (getView() != null && section != null && section.getRows() != null) {
			Fragment fragment;
			int i = 0;
			for (Row row : section.getRows()) {
				row.setSection(section.getSection()); // Pass section name to row
				// Example: with DEBUG_FEATURED_SLIDER_ROW true, a table-style first row still
				// becomes a slider, while a table-style second row becomes a CODESRowFragment. An
				// unstyled row gets a blank Fragment.
				if (row.getStyle() == null) {
					fragment = new Fragment(); // empty placeholder for rows without a style
				} else if (row.isStyleTable() && (i!=0 || !Common.DEBUG_FEATURED_SLIDER_ROW)) {
					fragment = CODESRowFragment.newInstance(row);
				} else if (Common.isLandscapeOrientation()) {
					fragment = SliderRowTabletFragment.newInstance(row);
				} else {
					fragment = SliderRowFragment.newInstance(row);
				}
				// Rows are keyed by the text of their parameters. A row whose tag is already
				// attached is skipped, and a later row with identical parameter text is never
				// added.
				if (fragment != null && getChildFragmentManager().findFragmentByTag(row.getParameters().toString()) == null)
					getChildFragmentManager().beginTransaction().add(R.id.rows, fragment, row.getParameters().toString()).commit();
				i++;
				// The count includes skipped and placeholder rows, so the loop stops after
				// MAX_ROWS rows have been examined, however many were added.
				if (i == Common.MAX_ROWS) break;
			}
		}
	}

	@Override
	public String toString() {
		// Uses the raw title name plus the hash code, so that instances can be told apart in logs.
		return (section != null ? section.getTitle() : "?") + " @" + hashCode();
	}
}
