/*
 * Loads one content row, pads its items so a ViewPager can loop through them endlessly, and shows
 * them as a 16:9 slider. The data flows from loadData through the request executor's callback to
 * onDataReceived, which pads the list and passes it to swap; swap installs the adapter and jumps
 * to the first real item. A Handler on the main looper posts a runnable that advances one page.
 * onPageSelected reschedules that runnable and onResume and onPause start and cancel it, so each
 * page change waits one full interval. Clicks open the current item and may first show a login or
 * premium alert.
 */
package com.prinorix.ui.base.rows;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Row;
import com.prinorix.network.ContentReceiver;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.ui.base.BaseFragment;
import com.prinorix.ui.utils.adapter.SlidePagerAdapter;
import com.prinorix.ui.view.custom.FixedSpeedScroller;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.SharedPreffUtils;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Fragment that renders a slider for the row passed to it.
 *
 * The first and last items are duplicated at the opposite ends of the list
 * so that the pager can wrap around endlessly.
 */
public class SliderRowFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    protected static final String PARAM_ROW = "param_row";
    private static final int DEFAULT_AUTO_FLIP_TIMER = 5000;

    protected SlidePagerAdapter adapter;
    private Row row;

    protected ViewPager pager;

    /**
     * Created in onCreate, so onResume, onPause and every restart can rely on it being non-null.
     */
    private Handler mAutoFlipHandler;
    protected Runnable mAutoFlipRunnable;

    public static SliderRowFragment newInstance(Row rowItem) {
        SliderRowFragment fragment = new SliderRowFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(PARAM_ROW, rowItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            row = (Row) getArguments().getSerializable(PARAM_ROW);
        }
        setUpAutoFlipHandler();
    }

    private void setUpAutoFlipHandler() {
        mAutoFlipHandler = new Handler(Looper.getMainLooper());
        // Advances one page and animates the move; the wrap at the ends is handled by
        // onPageScrollStateChanged, and the resulting onPageSelected schedules the next tick.
        mAutoFlipRunnable = () -> {
            if (pager != null) {
                final int newPosition = pager.getCurrentItem() + 1;
                pager.setCurrentItem(newPosition, true);
            }
        };
    }

    /**
     * Cancels any pending tick before posting a new one, so at most one advance is ever queued.
     * The configured interval is in seconds, so a value of 3 gives a 3000 ms delay; a null
     * interval falls back to 5000 ms. Nothing is posted when the row is missing or auto-advance is
     * off.
     */
    private void restartAutoFlipHandler() {
        final Constants constants = App.graph().configurationManager().getConfig().getConstants();
        final Integer interval = constants.getSliderAutoAdvanceInterval();
        mAutoFlipHandler.removeCallbacks(mAutoFlipRunnable);
        if (row != null && row.getAutoAdvance()) {
            mAutoFlipHandler.postDelayed(mAutoFlipRunnable, interval != null ?
                    TimeUnit.SECONDS.toMillis(interval) : DEFAULT_AUTO_FLIP_TIMER);
        }
    }

    protected void loadData() {
        showProgress();
        // The progress indicator is shown and the refresh time reset even when no executor or row
        // is available, in which case no request is sent.
        SharedPreffUtils.resetLastRefreshTime();
        if (App.graph().requestExecutor() != null && row != null) {
            App.graph().requestExecutor()
                    .loadDataAsync(row, 0, (ContentReceiver<CODESContentObject>) data ->
                            onDataReceived(data));
        }
    }

    /**
     * Pads a list of n items to n+2 as [last, items..., first]. For A,B,C that gives C,A,B,C,A, so
     * the real items sit at positions 1 to n. An empty list, or a DataRequestException from
     * reading the response, hides the whole fragment view instead.
     */
    final void onDataReceived(ContentResponseContainer<CODESContentObject> data) {
        try {
            hideProgress();
            List<CODESContentObject> list = data.getData().getObjects();
            if (list.size() > 0) {
                CODESContentObject first = list.get(0);
                CODESContentObject last = list.get(list.size() - 1);

                // Insert at the front before appending, so the item taken from the end is not
                // shifted by the first insertion.
                list.add(0, last);
                list.add(first);
                swap(data.getData().getObjects());
                CODESViewUtils.setVisibility(getView(), View.VISIBLE);
                return;
            } else {
                Timber.w("list objects for '%s' is empty", row.getEndpoint());
            }
        } catch (DataRequestException ex) {
            ex.printStackTrace();
        }
        CODESViewUtils.setVisibility(getView(), View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_featured, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViewPager(getView());
        setScrollSpeed(1000);
        loadData();
    }

    private void initViewPager(View rootView) {
        pager = rootView.findViewById(R.id.horizontal_pager);
        if (pager != null) {
            // Height is computed by integer division before the multiplication. A width of 1080
            // gives 1080 / 16 = 67, then 67 * 9 = 603 pixels, not the exact 607.5.
            int newWidth = getSliderWidth();
            int newHeight = newWidth / 16 * 9;
            pager.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, newHeight));
        }
    }

    protected int getSliderWidth() {
        // Uses the full display width in pixels; the tablet subclass overrides this with a
        // theme-based width.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Before data arrives there is no adapter and nothing to advance; swap starts the timer
        // later if the fragment is resumed by then.
        if (adapter != null) {
            restartAutoFlipHandler();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mAutoFlipHandler.removeCallbacks(mAutoFlipRunnable);
    }

    /**
     * Replaces ViewPager's private mScroller field through reflection with a FixedSpeedScroller,
     * so page animations take duration milliseconds. If the field cannot be found or set, the
     * error is printed and the pager keeps its default scroller.
     */
    public void setScrollSpeed(int duration) {
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            AccelerateDecelerateInterpolator sInterpolator = new AccelerateDecelerateInterpolator();
            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(), sInterpolator);
            scroller.setFixedDuration(duration);
            mScroller.set(pager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // ------
    // Data loading & handling
    // ------

    public void swap(List<CODESContentObject> objects) {
        Timber.d("swap " + getActivity() + " " + isAdded() + " " + this);
        // Data can arrive after the fragment was detached; in that case the adapter is not created
        // at all.
        if (isAdded()) {
            Timber.d("swap1111");
            adapter = getViewPagerAdapter(objects);
            if (pager != null) {
                pager.setAdapter(adapter);
                // Position 1 is the first real item; position 0 holds the duplicate of the last
                // item.
                pager.setCurrentItem(1, false);
                // The listener is attached after the initial jump, so that jump does not trigger
                // onPageSelected. Data that arrives after onResume starts the first tick here.
                pager.setOnPageChangeListener(this);
                if (isResumed()) {
                    restartAutoFlipHandler();
                }
            }
        }
    }

    protected SlidePagerAdapter getViewPagerAdapter(List<CODESContentObject> objects) {
        return new SlidePagerAdapter(getChildFragmentManager(), objects);
    }

    // ------
    // ViewPager interface implementation
    // ------

    @Override
    public void onPageScrollStateChanged(int state) {
        // jump from the duplicated edge items to their real counterparts
        if(state == ViewPager.SCROLL_STATE_IDLE){
            // Restores the slow 1000 ms animation that dragging had switched to 100 ms.
            setScrollSpeed(1000);
            int iCurr = pager.getCurrentItem();
            // With the padding from onDataReceived, count - 2 is the index of the last real item.
            // For C,A,B,C,A the count is 5, so lastReal is 3. Resting on 0 jumps to 3, and resting
            // on 4 jumps to 1, both without animation, so the swap looks seamless.
            int lastReal = pager.getAdapter().getCount() - 2;
            if(iCurr == 0) {
                pager.setCurrentItem(lastReal, false);
            } else if(iCurr > lastReal){
                pager.setCurrentItem(1, false);
            }

        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            setScrollSpeed(100);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Fires for both user swipes and automatic advances, so any page change pushes the next
        // automatic advance a full interval away.
        restartAutoFlipHandler();
    }

    // ------
    // View.OnClickListener implementation
    // ------

    @Override
    public void onClick(View v) {
        // Padded positions point at duplicates of real items, so clicking a duplicate opens the
        // same content.
        int iCurr = pager.getCurrentItem();
        if (adapter != null) {
            CODESObject obj = adapter.getObject(iCurr);
            if (obj != null) {
                Timber.d("route");
                checkIsPremiumAndOpen((CODESContentObject) obj);
            }
        }
    }

    /**
     * Check if premium content and whether user is premium and open.
     *
     * @param object CODESContentObject
     */
    protected void checkIsPremiumAndOpen(CODESContentObject object) {
        // check whether premium
        if (object.isPremium() && !App.getInstance().isPremiumUser()) {
            // Reached only for premium content and a non-premium user; a user with no name is
            // asked to log in or register, while a named user gets the premium prompt.
            String username = App.getInstance().getUserName();
            if (TextUtils.isEmpty(username)) {
                DialogUtils.showLoginAlert(
                        getActivity(),
                        getString(R.string.play_registered_only_description),
                        "Locked Alert",
                        (dialog, which) -> {
                            AnalyticsManager.logEvent("Locked Alert", "Alert", "Login/Register");
                            // The dialog routes to the login/register screen and logs the choice
                            // first.
                            RoutingManager.route(getActivity(), new Uri.Builder().scheme("nav").authority("loginregister").build());
                        });
            } else {
                showAlertWithPremiumPrompt(getActivity(), object);
            }
        } else {
            openObject(object);
        }
    }

    private void showAlertWithPremiumPrompt(@Nullable final Activity activity, CODESObject object) {

        // Learn More logs the choice and routes to the premium screen; Cancel logs and only
        // dismisses the dialog.
        DialogUtils.showAlert(
                activity,
                R.string.hey,
                R.string.play_premium_only_description,
                R.string.learn_more,
                (dialog, which) -> {
                    AnalyticsManager.logEvent("Locked Alert", "Alert", "Learn More");
                    RoutingManager.route(getActivity(), "nav://premium");
                },
                R.string.cancel, (dialog, which) -> {
                    AnalyticsManager.logEvent("Locked Alert", "Alert", "Cancel");
                    dialog.cancel();
                });
    }

    protected void openObject(CODESObject object) {
        Timber.d("openObject");
        // Overridable hook; the default passes the object straight to the router.
        RoutingManager.route(getActivity(), object);
    }
}
