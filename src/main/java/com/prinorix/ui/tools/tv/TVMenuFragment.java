package com.prinorix.ui.tools.tv;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.MenuItem;
import com.prinorix.tv.util.KeyNavigationCallback;
import com.prinorix.tv.util.KeyNavigationDispatcher;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class TVMenuFragment extends BaseFragment implements KeyNavigationCallback {
    public static final String FRAGMENT_TAG = "TVMenuFragment";

    private TVMainMenuAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Forwards key events from the RecyclerView to this fragment's KeyNavigationCallback methods;
     * attached as the key listener in onViewCreated.
     */
    private final KeyNavigationDispatcher navigationDispatcher = new KeyNavigationDispatcher(this);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tv_main_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Utils.applyFont((TextView) view.findViewById(R.id.backAgain), App.graph().fontManager().getSecondaryFont());
        // Must run before the key listener is attached, because initRecyclerView is what assigns
        // recyclerView.
        initRecyclerView(view);
        recyclerView.setOnKeyListener(navigationDispatcher);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Focus is requested again when the fragment is shown, so the RecyclerView's key listener
        // receives keys. The null check covers a change before the view exists.
        if (!hidden && recyclerView != null) {
            recyclerView.requestFocus();
        }
    }

    private void initRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);

        recyclerView.setLayoutManager(layoutManager);

        // Every link in the configuration chain is checked. If any is null, no adapter is set, and
        // the navigation helpers return early because adapter stays null.
        if (App.graph() != null && App.graph().configurationManager() != null &&
                App.graph().configurationManager().getConfig() != null &&
                App.graph().configurationManager().getConfig().getConfiguration() != null &&
                App.graph().configurationManager().getConfig().getConfiguration().getMenu() != null) {

            // Copied, so prepending the session entry and the adapter's parental-controls removal
            // leave the configured list unchanged.
            List<MenuItem> items = new ArrayList<>(App.graph().configurationManager()
                    .getConfig().getConfiguration().getMenu());
            // Index 0 is always the login or logout entry, so the adapter's initial selection
            // lands on it.
            if (App.getInstance().isLoggedIn()) {
                items.add(0, createLogoutMenuItem());
            } else {
                items.add(0, createLoginMenuItem());
            }

            adapter = new TVMainMenuAdapter(items);
            recyclerView.setAdapter(adapter);
            recyclerView.setFocusable(true);
            recyclerView.requestFocus();
        }
    }

    private MenuItem createLoginMenuItem() {
        return new MenuItem("feature_authenticate_tvos", getString(R.string.login_register),
                new Uri.Builder().scheme("nav").authority("loginregister").build().toString(),
                null);
    }

    private MenuItem createLogoutMenuItem() {
        return new MenuItem("feature_logout_tvos", getString(R.string.logout),
                new Uri.Builder().scheme("nav").authority("logout").build().toString(),
                null);
    }

    private void selectNextItem() {
        if (adapter == null) return;
        adapter.goToNext();
        // Scrolls so the newly selected item is in view.
        recyclerView.scrollToPosition(adapter.getSelectedPosition());
    }

    private void selectPrevItem() {
        if (adapter == null) return;
        adapter.goToPrev();
        recyclerView.scrollToPosition(adapter.getSelectedPosition());
    }

    private void openSelectedItem() {
        if (adapter == null) return;
        Timber.d("openItem: " + adapter.getSelectedItem());

        // Logout and menuclose links pop the menu; every other link only hides it, and
        // onHiddenChanged refocuses it when it is shown again.
        if (isNeedCloseMenuBeforeRedirect(adapter.getSelectedItem().getLink())) {
            popBackStackSafely();
        } else {
            // commit throws IllegalStateException once the activity has saved its state; the error
            // is logged and the redirect below still runs.
            try {
                getFragmentManager().beginTransaction().hide(this).commit();
            } catch (IllegalStateException e) {
                Timber.d("TVMenuFramgment", "Can't openSelectedItem");
            }
        }
        redirect(Uri.parse(adapter.getSelectedItem().getLink()));
    }

    private boolean isNeedCloseMenuBeforeRedirect(String menuItemUrl) {
        Uri uri = Uri.parse(menuItemUrl);
        return uri == null || "logout".equalsIgnoreCase(uri.getAuthority())
                || "menuclose".equalsIgnoreCase(uri.getAuthority());
    }

    public void closeMenu() {
        popBackStackSafely();
    }

    @Override
    public boolean onElementAction(View view) {
        openSelectedItem();
        return true;
    }

    @Override
    public boolean onElementActionLongPress(View view) {
        return false;
    }

    @Override
    public boolean onNavigationDown(View view) {
        // Vertical keys do not move the selection in this horizontal list; both up and down call
        // popBackStackSafely.
        popBackStackSafely();
        return true;
    }

    @Override
    public boolean onNavigationUp(View view) {
        popBackStackSafely();
        return true;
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

    @Override
    public boolean onNavigationBack(View view) {
        RoutingManager.route(getActivity(), "nav://closeapp");
        return true;
    }
}
