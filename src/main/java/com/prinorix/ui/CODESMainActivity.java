/*
 * Acts as the app's root screen: it builds the navigation UI from a navigation strategy, switches
 * section fragments when that navigation reports a selection, and serves as the routing target
 * that opens content, forms, web pages and players. Lifecycle callbacks keep the outside hooks in
 * step: onStart and onStop manage analytics sessions and the message broadcast receiver, and
 * onResume and onPause manage the event bus, the smart-watch receiver and the connectivity check.
 * Content requests go through openObject, openEpisode, openStation and the asset openers, which
 * apply parental-control checks before adding fragments or starting activities. The fields
 * connType and offlineMode hold the last known connection, and goToOnline and goToOffline use them
 * so each switch between online and offline is handled once. The messageDialog field is shared
 * with MessagesBroadcastReceiver.
 */
package com.prinorix.ui;

import android.Manifest.permission;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.entity.Book;
import com.prinorix.entity.CODESContentObject;
import com.prinorix.entity.CODESObject;
import com.prinorix.entity.Game;
import com.prinorix.entity.RadioStation;
import com.prinorix.entity.RadioTrack;
import com.prinorix.entity.Show;
import com.prinorix.entity.Video;
import com.prinorix.event.ConnectivityTypeChangedEvent;
import com.prinorix.event.ErrorNotificationEvent;
import com.prinorix.event.GlobalRadioButtonEvent;
import com.prinorix.event.ResetRowsEvent;
import com.prinorix.event.tv.UpdateToolBarEvent;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.RoutingManager;
import com.prinorix.manager.configuration.Constants;
import com.prinorix.manager.configuration.Section;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.manager.routing.IRouting;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.UriBuilder;
import com.prinorix.network.connection.ConnectionType;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.radio.RadioHolder;
import com.prinorix.radio.RadioManager;
import com.prinorix.tv.TVManager;
import com.prinorix.ui.assets.episode.EpisodeAssetsFragment;
import com.prinorix.ui.assets.episode.EpisodeAssetsTabletFragment;
import com.prinorix.ui.assets.episode.EpisodeAssetsWithDetailsFragment;
import com.prinorix.ui.assets.show.BaseShowAssetsFragment;
import com.prinorix.ui.assets.show.ShowAssetsFragment;
import com.prinorix.ui.assets.show.ShowAssetsTabletFragment;
import com.prinorix.ui.assets.show.ShowAssetsWithDetailsFragment;
import com.prinorix.ui.base.CODESBaseRootActivity;
import com.prinorix.ui.base.CODESSectionFragment;
import com.prinorix.ui.base.CODESTvSectionFragment;
import com.prinorix.ui.base.ToolBarListener;
import com.prinorix.ui.books.BookActivity;
import com.prinorix.ui.game.GameActivity;
import com.prinorix.ui.navigation.CODESAppNavigation;
import com.prinorix.ui.navigation.DrawerNavStrategy;
import com.prinorix.ui.navigation.INavigationStrategy;
import com.prinorix.ui.navigation.SingleNavStrategy;
import com.prinorix.ui.navigation.TabNavStrategy;
import com.prinorix.ui.navigation.TvNavStrategy;
import com.prinorix.ui.nowplaying.NowPlayingEpisodeFragment;
import com.prinorix.ui.nowplaying.NowPlayingTrackFragment;
import com.prinorix.ui.playlist.AddToPlaylistFragment;
import com.prinorix.ui.record.RecordingActivity;
import com.prinorix.ui.search.SearchFragment;
import com.prinorix.ui.tools.AbstractParentControlsFragment;
import com.prinorix.ui.tools.PremiumWebViewFragment;
import com.prinorix.ui.tools.UpgradeToPremiumWebView;
import com.prinorix.ui.tools.WebViewFragment;
import com.prinorix.ui.tools.account.AbstractFormFragment;
import com.prinorix.ui.tools.account.ProfileFragment;
import com.prinorix.ui.tools.tv.TVMenuFragment;
import com.prinorix.ui.utils.animate.AnimateBgHelper;
import com.prinorix.utils.CODESViewUtils;
import com.prinorix.utils.DialogUtils;
import com.prinorix.utils.IntentUtils;
import com.prinorix.utils.SharedPreffUtils;
import com.prinorix.utils.Utils;
import com.prinorix.video.PlaybackActivity;
import com.prinorix.video.SmartWatchReceiver;
import com.prinorix.web.RequestHelper;
import com.facebook.appevents.AppEventsLogger;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

/**
 * Serves as the target for three callback sets: section changes from the navigation strategy,
 * routing requests through IRouting, and smart-watch actions, of which only the jump action does
 * anything here.
 */
public class CODESMainActivity extends CODESBaseRootActivity implements INavigationStrategy.OnSectionChangeListener,
                                                                        IRouting,
                                                                        SmartWatchReceiver.ActionListener
{
    /**
     * These action names are handled by MessagesBroadcastReceiver, which is registered with
     * LocalBroadcastManager in onStart and removed in onStop.
     */
    public static final String ACTION_SHOW_MESSAGE_EVENT = "ShowMessageEvent";
    public static final String ACTION_HIDE_MESSAGE_EVENT = "HideMessageEvent";
    public static final String ACTION_CHECK_MESSAGES_EVENT = "CheckMessagesEvent";
    /**
     * Matched in onRequestPermissionsResult to tell the recording permission request apart from
     * other requests.
     */
    private static final int REQUEST_CODE_RECORDING_PERMISSIONS = 12;

    private CODESAppNavigation appNavigation;
    private Section currentSection;
    private AnimateBgHelper animBgHelper;
    /**
     * Holds the last connection seen. checkConnectivity updates it after handling a change, and
     * onPause also updates it, so the check in onResume reacts only when the connection changed
     * while the screen was paused.
     */
    private ConnectionType connType;
    private SmartWatchReceiver smartWatchReceiver;
    private MobileAppTracker mobileAppTracker = null;
    /**
     * Starts as true so that the first online result goes through goToOnline and opens section 0.
     */
    private boolean offlineMode = true;
    /**
     * Set by onResetAllSections so that the next reselection of a section rebuilds it through
     * onSectionSelected instead of popping the back stack.
     */
    private boolean forceSelection = false;
    /**
     * Package-private so MessagesBroadcastReceiver can dismiss and replace it. It holds the
     * message dialog currently shown, or null.
     */
    DialogFragment messageDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the refresh timer so that checkIsNeedRefreshData in onResume counts from this
        // start.
        SharedPreffUtils.resetLastRefreshTime();

        // An app that is not initialized is sent back to the splash screen. None of the setup in
        // the else branch runs, so appNavigation and smartWatchReceiver stay null for this
        // instance.
        if(!App.getInstance().isInitialized()){
            Timber.w("preventing start of un-initialized app");
            SplashActivity.startSplashActivity(this);
            finish();
        }else {

            // The navigation is created first because setContentView needs the layout id that the
            // strategy supplies.
            this.appNavigation = new CODESAppNavigation(getNavStrategy());
            // Locks rotation to sensor landscape or sensor portrait, following the same Common
            // flag that later picks the tablet or phone asset fragments.
            this.setRequestedOrientation(Common.isLandscapeOrientation() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            this.setContentView(this.appNavigation.getMainLayoutResId());
            this.appNavigation.setUpUI(this, this);
            // Must run after setContentView, because it looks up the background, toolbar and tab
            // bar views in the inflated layout.
            initAnimHelper();
            initMobileAppTracker();
            // UNDEFINED makes the first checkConnectivity in onResume always treat the connection
            // as changed, and lets goToOnline or goToOffline run no matter what offlineMode holds.
            connType = ConnectionType.UNDEFINED;
            offlineMode = true;
            checkUpdate();

            findViewById(R.id.global_radio_icon).setOnClickListener(v -> openNowPlaying());
            smartWatchReceiver = new SmartWatchReceiver();
        }
    }

    /**
     * Runs only when a non-empty HasOffers id is configured, so mobileAppTracker stays null
     * otherwise. On any launch other than the first, the user is marked as existing.
     */
    private void initMobileAppTracker(){

        if(ConfigurationManager.getConstants().getHasOffersId() != null && ConfigurationManager.getConstants().getHasOffersId().length()>0){
            Timber.tag("MAT").d("ENABLE MAT FOR BUNDLE ID: "+getPackageName());
            mobileAppTracker = MobileAppTracker.init(getApplicationContext(), ConfigurationManager.getConstants().getHasOffersId(), ConfigurationManager.getConstants().getHasOffersKey());
            if(!SharedPreffUtils.isFirstLaunch()){
                mobileAppTracker.setExistingUser(true);
            }
        }

    }

    /**
     * Sets the icon from the stream manager when showing. Registration of the radio service
     * receiver follows isShow, not the visibility, so on TV the receiver is still registered while
     * the button stays hidden.
     */
    private void showGlobalRadioButton(boolean isShow){

        Timber.d("showGlobalRadioButton: "+isShow);

        if(isShow && RadioHolder.getStreamManager()!=null){
            CODESViewUtils.setImage(((ImageView)findViewById(R.id.global_radio_icon)), RadioHolder.getStreamManager().getGlobalRadioIconImage());
        }

        // On TV the button is always GONE, even when isShow is true.
        CODESViewUtils.setVisibility(findViewById(R.id.global_radio_icon), isShow && !Common.isTV() ? View.VISIBLE : View.GONE);

        if(RadioHolder.getStreamManager()!=null && RadioHolder.getStreamManager() instanceof RadioManager){
            if(isShow){
                ((RadioManager) RadioHolder.getStreamManager()).registerServiceReceiver(this);
            }else{
                ((RadioManager) RadioHolder.getStreamManager()).unregisterServiceReceiver(this);
            }
        }
    }

    /**
     * Event bus handlers get events only between the register call in onResume and the unregister
     * call in onPause. MAIN mode delivers them on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGlobalRadioButtonRefresh(GlobalRadioButtonEvent event){
        showGlobalRadioButton(event.isShow());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onShowErrorDialog(ErrorNotificationEvent event){
        DialogUtils.showAlert(this, event.getTitle(), event.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateToolBar(UpdateToolBarEvent event){
        updateSectionToolbar();
    }



    /**
     * appStructure is a fixed constant, so the switch always returns TvNavStrategy. The other
     * cases map structure names to tab, drawer and single-screen strategies, and any unknown name
     * falls back to tabs.
     */
    private static INavigationStrategy getNavStrategy() {
        // app structure of this build
        final String appStructure = "APP_STRUCTURE_TV";
        final INavigationStrategy newInstance;
        switch (appStructure) {
            case "APP_STRUCTURE_TABBED":
                newInstance = new TabNavStrategy();
                break;
            case "APP_STRUCTURE_MENU":
                newInstance = new DrawerNavStrategy();
                break;
            case "APP_STRUCTURE_SINGLE":
                newInstance = new SingleNavStrategy();
                break;
            case "APP_STRUCTURE_TV":
                newInstance = new TvNavStrategy();
                break;
            default:
                newInstance = new TabNavStrategy();
                break;
        }
        return (newInstance);
    }

    /**
     * Collects the backgrounds that AnimateBgHelper cross-fades, later used by easterEgg. Each
     * background is cast to TransitionDrawable, so a layout or theme that gives a different
     * drawable type throws ClassCastException here.
     */
    private void initAnimHelper() {

        View bgView = findViewById(R.id.background_first_layer);
        animBgHelper = new AnimateBgHelper();
        List<TransitionDrawable> transitionDrawables = new LinkedList<>();
        String background = ConfigurationManager.getTheme().getAppBackground(getApplicationContext());
        if (!TextUtils.isEmpty(background)){
            Utils.setBackground(this, bgView, background);
            // The background layer is added only when the theme gave a non-empty background and
            // Utils.setBackground therefore replaced its drawable.
            transitionDrawables.add((TransitionDrawable)bgView.getBackground());
        }
        if(findViewById(R.id.codes_tool_bar) != null) {
            transitionDrawables.add((TransitionDrawable)findViewById(R.id.codes_tool_bar).getBackground());
        }

        if(findViewById(R.id.tabBarBg) != null) {
            transitionDrawables.add((TransitionDrawable)findViewById(R.id.tabBarBg).getBackground());
        }
        animBgHelper.setDrawables(transitionDrawables);
    }

    /**
     * Releases resources shared across the app: it disposes the stream manager, disconnects the
     * connect SDK when the manager is a TVManager, stops network requests and image loading, and
     * clears any pending routes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(RadioHolder.getStreamManager()!=null) {
            RadioHolder.getStreamManager().dispose(false);
            if(RadioHolder.getStreamManager() instanceof TVManager){
                App.graph().connectSDKManager().disconnect();
            }
        }
        RequestHelper.stop();
        App.graph().imageManager().stop();
        RoutingManager.clear();
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Every content change, including the setContentView call in onCreate, is logged as a page
        // view.
        AnalyticsManager.onPageView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.onStartSession(this);

        // Each session start is logged with the user's state and a fixed "Android" partner value.
        HashMap<String,String> analyticsHashMap = new HashMap<>();
        analyticsHashMap.put("User State", App.getInstance().getUserState());
        analyticsHashMap.put("Partner","Android");
        AnalyticsManager.logEvent("Session Start", analyticsHashMap);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CHECK_MESSAGES_EVENT);
        intentFilter.addAction(ACTION_HIDE_MESSAGE_EVENT);
        intentFilter.addAction(ACTION_SHOW_MESSAGE_EVENT);
        // Registering here and unregistering in onStop means message broadcasts reach this
        // activity only while it is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(messagesBroadcastReceiver, intentFilter);

        //check for notifications and launch messages once during app session
        if(App.getInstance().appWasOpened && RequestHelper.isOnline()){
            setupNotifications();
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_CHECK_MESSAGES_EVENT));
        }
        App.getInstance().appWasOpened = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnalyticsManager.onEndSession(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messagesBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the menu and toolbars first so they reflect login or premium changes made on
        // other screens.
        refreshMenu();
        updateSectionToolbar();

        resumeMobileAppTrackerSession();

        AppEventsLogger.activateApp(this);

        // Paired with unregister in onPause.
        smartWatchReceiver.register(this, this);

        App.getInstance().setShouldJumpAll(true);
        checkConnectivity();

        // Queued routes, such as those added by goToOffline or the login prompts, are performed
        // only when online.
        if(RequestHelper.isOnline()) {
            RoutingManager.performRoute(this);
        }

        // The guard avoids registering twice. onPause always unregisters, so every resume
        // registers again.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        // When the refresh interval has passed, the timer is reset and the splash screen is
        // started again to reload data.
        if(SharedPreffUtils.checkIsNeedRefreshData()){
            SharedPreffUtils.resetLastRefreshTime();
            SplashActivity.startSplashActivity(this);
        }
    }

    /**
     * Repeats the configuration check from initMobileAppTracker. The null check covers the case
     * where the tracker was never created.
     */
    private void resumeMobileAppTrackerSession() {

        if(ConfigurationManager.getConstants().getHasOffersId() != null && ConfigurationManager.getConstants().getHasOffersId().length()>0 && mobileAppTracker!=null){
            mobileAppTracker.setReferralSources(this);
            mobileAppTracker.measureSession();
        }
    }

    /**
     * Compares the live connection with connType and handles only a change. The old value is kept
     * until after handling because goToOnline and goToOffline test for UNDEFINED. For example, on
     * the first resume after onCreate with WIFI, UNDEFINED differs from WIFI, goToOnline runs with
     * offlineMode true and opens section 0, and then connType becomes WIFI.
     */
    private void checkConnectivity() {
        Timber.i("checking connectivity...");
        ConnectionType curConn = App.graph().connectivityMonitor().getCurrentConnection();
        if(curConn != connType) {
            onConnectivityChanged(curConn);
            connType = curConn;
        }
    }

    /**
     * Takes the first item of the jump response, casts it to Video and starts playback on the
     * device. An empty result does nothing, and a DataRequestException from getData is only
     * logged.
     */
    final void onJumpContentLoaded(final ContentResponseContainer<CODESContentObject> dataResponseContainer) {
        try {
            final Optional<CODESContentObject> optionalContentObject = dataResponseContainer.getData().getFirstItem();
            if (optionalContentObject.isPresent()) {
                final CODESContentObject list = optionalContentObject.get();
                PlaybackActivity.startActivity(this, (Video) list);
            }
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    public void jumpVideo(boolean isWatchTriggered) {
        AnalyticsManager.logEvent("Selected Jump!");
        // All four filter arguments are null. The result arrives through the callback, not as a
        // return value.
        App.graph().apiClient().getContentForJump(null, null, null, null, (dataResponseContainer) -> onJumpContentLoaded(dataResponseContainer));
    }

    @Override
    public void jump(String userId) {
        jumpVideo(false);
    }

    /**
     * Any show-assets fragment in section_content is removed first so that it does not stay over
     * the new section.
     */
    public void goToSection(@NonNull final Section section) {
        removeAssetsIsNeed();
        appNavigation.goToSection(section);
    }

    @Override
    public void goToSection(int index) {
        // Does nothing when the configuration is missing or when index is not below the number of
        // sections.
        if (App.graph().configurationManager().getConfig() != null && App.graph().configurationManager().getConfig().getConfiguration()!=null) {
            final List<Section> sectionList = App.graph().configurationManager().getConfig().getConfiguration().getSections();
            if (sectionList != null && sectionList.size() > index)
                goToSection(sectionList.get(index));
        }
    }

    /**
     * Clears the session, returns to the splash screen and posts ResetRowsEvent so the section
     * fragments built for the old user are dropped.
     */
    @Override
    public void logout() {
        AnalyticsManager.logEvent("Selected Logout");
        App.getInstance().logout();
        SplashActivity.startSplashActivity(this);
            EventBus.getDefault().post(new ResetRowsEvent());
    }

    /**
     * The "offline" tag is what goToOnline looks up to remove this fragment when the connection
     * returns. commitAllowingStateLoss lets the change apply even after the state has been saved.
     */
    @Override
    public void openOfflineMode() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction mainTransaction = fragmentManager.beginTransaction();
        mainTransaction.replace(R.id.rootLayout, new DownloadsFragment(), "offline");
        mainTransaction.commitAllowingStateLoss();
    }

    @Override
    public void openApp(String packageName) {
        IntentUtils.openApp(this, packageName);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // These unregister calls undo the registrations made in onResume.
        smartWatchReceiver.unregister(this);
        App.getInstance().setShouldJumpAll(false);

        AppEventsLogger.deactivateApp(this);

        EventBus.getDefault().unregister(this);
        // Recording the connection here means checkConnectivity on resume reacts only to a change
        // that happened while the screen was paused.
        connType = App.graph().connectivityMonitor().getCurrentConnection();
    }

    @Override
    public void closeApp() {
        finish();
    }



    /**
     * Tries the store app through the market scheme first. If no activity handles it, the web
     * store page for the same package opens instead.
     */
    @Override
    public void rate() {
        final Uri uri = Uri.parse("market://details?id=" + getPackageName());
        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(goToMarket);
        } catch (final ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    @Override
    public void openDrawer() {
        // On TV the menu is a fragment tagged "TVMenuFragment". On first use it replaces the
        // section content and gets a back stack entry, a hidden instance is shown again, and a
        // visible instance is replaced into section_content once more.
        if(Common.isTV()){
                Fragment tvMenuFragment = getSupportFragmentManager().findFragmentByTag("TVMenuFragment");
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if(tvMenuFragment == null) {
                    tvMenuFragment = new TVMenuFragment();
                    transaction.replace(R.id.section_content, tvMenuFragment, "TVMenuFragment");
                    transaction.addToBackStack(null);
                }else if(tvMenuFragment.isHidden()){
                    transaction.show(tvMenuFragment);
                }else {
                    transaction.replace(R.id.section_content, tvMenuFragment);
                }
            transaction.commit();
        }else {
            // Guarded because appNavigation is null when onCreate went back to the splash screen.
            if (appNavigation != null) {
                appNavigation.openDrawer();
            }
        }
    }

    @Override
    public void openForgotPassword() {

        // Does nothing when the constants or the forgot-password path are missing. Otherwise the
        // path opens through an app chooser with an empty title.
        final Constants constants = App.graph().configurationManager().getConfig().getConstants();
        if(constants != null){
            String forgotPasswordPath = constants.getForgotPasswordPath();
            if (!TextUtils.isEmpty(forgotPasswordPath))
            {
                Uri uri = Uri.parse(forgotPasswordPath);
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, uri), ""));
            }
        }
    }

    @Override
    public void openForm(final String action) {
        openFragment(AbstractFormFragment.newInstance(action, null, true), true, null);
    }

    @Override
    public void refreshMenu() {
        if (appNavigation != null)
            appNavigation.refreshMenu();
    }

    @Override
    public void lockDrawer() {
        if (appNavigation != null) {
            appNavigation.lockDrawer();
        }
    }

    @Override
    public void unlockDrawer() {
        if (appNavigation != null) {
            appNavigation.unLockDrawer();
        }
    }

    /**
     * Dispatches on the concrete type of the object. Book and Game are checked against parental
     * controls here, while Video and RadioStation hand off to openEpisode and openStation, which
     * do their own checks. Null and any other type are ignored.
     */
    @Override
    public void openObject(final CODESObject obj) {
        Timber.d("openObject");
        if (obj != null) {

            if (obj instanceof Book) {
                if (!Common.isAllowedByParentControl((CODESContentObject)obj)) {
                    DialogUtils.showParentalControlsAlert(this, 0);
                } else {
                    AnalyticsManager.logSelectContentEvent("Play Book", (CODESContentObject)obj);
                    // This single id gets a toast in place of the book screen.
                    if (obj.getId().equalsIgnoreCase("225818")){
                        Toast.makeText(this,"Sorry, but this book is not available on your device.  Sorry for the inconvenience.", Toast.LENGTH_SHORT).show();
                    } else {
                        BookActivity.startActivity(this, (Book) obj, null);
                    }
                }
            } else if (obj instanceof Game) {
                if (!Common.isAllowedByParentControl((CODESContentObject)obj)) {
                    DialogUtils.showParentalControlsAlert(this, 0);
                } else {
                    AnalyticsManager.logSelectContentEvent("Play Game", (CODESContentObject)obj);
                    GameActivity.startActivity(this, (Game) obj);
                }
            } else if (obj instanceof Video) {
                AnalyticsManager.logSelectContentEvent("Play Video", (CODESContentObject)obj);
                openEpisode((Video) obj);
            }else if(obj instanceof RadioStation){
                AnalyticsManager.logSelectContentEvent("Play Station", (CODESContentObject)obj);
                openStation((RadioStation)obj);
            }
        }
    }

    /**
     * Blocked content shows the parental alert. Otherwise the radio button is hidden and a
     * RadioManager stream is disposed before video starts, so audio and video do not play
     * together.
     */
    @Override
    public void openEpisode(final Video video) {

        if (!Common.isAllowedByParentControl(video)) {
            DialogUtils.showParentalControlsAlert(this, 0);
        } else {

                showGlobalRadioButton(false);
                if(RadioHolder.getStreamManager()!=null && RadioHolder.getStreamManager() instanceof RadioManager){
                    RadioHolder.getStreamManager().dispose(true);
                }
                // With a connected external device the episode plays there through
                // NowPlayingEpisodeFragment. Otherwise it plays locally in PlaybackActivity.
                if(App.graph().connectSDKManager().isConnected()) {
                    Timber.d("connect sdk connected");
                    openFragment(NowPlayingEpisodeFragment.newInstance(video), true, null);
                }else {
                    PlaybackActivity.startActivity(this, video);
                }
        }
    }

    /**
     * Needs a non-empty token. Age-restricted stations are blocked when radio is disabled in the
     * parental settings. A station that is already playing opens the now-playing screen instead of
     * starting again, and any other station opens a track screen for it.
     */
    @Override
    public void openStation(@NonNull RadioStation station) {

        if ( !TextUtils.isEmpty(App.getInstance().getToken()))
        {
            if (station.getAgeRestricted() && SharedPreffUtils.isRadioDisabled()) {
                DialogUtils.showParentalControlsAlert(this, R.string.radio_locked);
            }else if(RadioHolder.getCurrentTrack()!=null && RadioHolder.getCurrentTrack().stationId.equals(station.getId())){
                    openNowPlaying();
            }else {
                openFragment(NowPlayingTrackFragment.newInstance(station), true, null);
            }
        } else {
            DialogUtils.showAlert(this,
                    getString(R.string.hey),
                    getResources().getString(R.string.radio_anonymous),
                    (d, w) -> {
                        RoutingManager.addRoute(new Uri.Builder().scheme("nav").authority("loginregister").build());
                        RoutingManager.performRoute(this);
                    },
                    (d, w) -> d.cancel());
        }
    }

    /**
     * Looks up an object by id and passes the first result, if any, to openObject. Errors reading
     * the response are logged.
     */
    private void findObject(String objectId){
        App.graph().apiClient().findObjectById(objectId, (container) -> onObjectFound(container));
    }

    final void onObjectFound(final ContentResponseContainer<CODESObject> dataResponseContainer) {
        try {
            dataResponseContainer.getData().getFirstItem().ifPresent((obj) -> openObject(obj));
        } catch (DataRequestException e) {
            Timber.e(e);
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void updateSectionToolbar() {
        // Notifies every attached fragment that implements ToolBarListener. Null entries in the
        // fragment list are skipped.
        if(getSupportFragmentManager().getFragments()!=null) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if ((fragment != null && fragment instanceof ToolBarListener))
                    ((ToolBarListener)fragment).onUpdateToolBar();
            }
        }
    }

    @Override
    public void easterEgg() {
        if (animBgHelper != null) {
            animBgHelper.easterEgg();
        }
    }
    @Override
    public void openAssetFragment(final CODESContentObject object) {

        // The current show is stored, and the TV command is sent, before the parental check below,
        // so both happen even when opening is then blocked.
        if(object instanceof Show){
            App.getInstance().setCurrentShow((Show)object);
            if(App.graph().connectSDKManager().isConnected()) {
                App.graph().connectSDKManager().sendTVCommand("show://" + App.getInstance().getCurrentShow().getId());
            }
        }

        if (!Common.isAllowedByParentControl(object)){
            DialogUtils.showParentalControlsAlert(this, 0);
        }else {

            Fragment fragment;
            // Landscape always uses the tablet layout. In portrait the theme flag picks the layout
            // with details or the plain one.
            if (Common.isLandscapeOrientation()) {
                fragment = ShowAssetsTabletFragment.newInstance(object, true, false);
            }else {
                if(App.graph().configurationManager().getConfig().getTheme().getAssetsShowDetails()){
                    fragment = ShowAssetsWithDetailsFragment.newInstance(object, true, false);
                } else {
                    fragment = ShowAssetsFragment.newInstance(object, true, false);
                }
            }

            // Removes an existing show-assets fragment first, then replaces section_content with a
            // back stack entry, both using the tag "BaseAssetsFragment".
            removeAssetsIsNeed();
            CODESMainActivity.this.show(fragment, getSupportFragmentManager(), "BaseAssetsFragment");

        }
    }

    /**
     * Mirrors openAssetFragment for a single video, choosing the tablet, detailed or plain episode
     * layout. A null video is ignored.
     */
    @Override
    public void openEpisodeAssetFragment(Video video) {
        if(video!=null) {
            Timber.d("openEpisodeAssetFragment");

            if (!Common.isAllowedByParentControl(video)) {
                DialogUtils.showParentalControlsAlert(this, 0);
            } else {

                Fragment fragment;
                if(Common.isLandscapeOrientation()){
                    fragment = EpisodeAssetsTabletFragment.newInstance(video);
                } else {
                    if(App.graph().configurationManager().getConfig().getTheme().getAssetsShowDetails()) {
                        fragment = EpisodeAssetsWithDetailsFragment.newInstance(video);
                    } else {
                        fragment = EpisodeAssetsFragment.newInstance(video);
                    }
                }
                removeAssetsIsNeed();
                CODESMainActivity.this.show(fragment, getSupportFragmentManager(), "BaseAssetsFragment");

                // a post-video redirect also opens the episode itself
                if (video.getIsPostVideoRedirect() != null && video.getIsPostVideoRedirect()) {
                    video.setIsPostVideoRedirect(false);// reset so the episode is not opened again on return
                    openEpisode(video);
                }
            }
        }
    }

    /**
     * The playlist picker replaces the whole rootLayout, not only section_content, with a fade.
     * Its named back stack entry lets back return to the previous screen.
     */
    @Override
    public void openAddToPlayListScreen(CODESObject obj) {
        final AddToPlaylistFragment fragment = AddToPlaylistFragment.newInstance(obj);
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
        ft.replace(R.id.rootLayout, fragment, "addToPlayList");
        ft.addToBackStack("addToPlayList");
        ft.commit();
    }

    @Override
    public void openContactUs() {
        openFragment(AbstractFormFragment.newInstance("feedback", null, true), true, null);
    }

    @Override
    public void openDownloads() {
        removeAssetsIsNeed();
        openFragment(new DownloadsFragment(), true, null);
    }

    /**
     * Removes the fragment in section_content only when it is a BaseShowAssetsFragment, and
     * returns whether it did so. Callers ignore the result. The removal is committed
     * asynchronously, before the caller's own transaction.
     */
    private boolean removeAssetsIsNeed(){

        boolean result = false;
        final Fragment assetOptional = getSupportFragmentManager().findFragmentById(R.id.section_content);
        if(assetOptional != null) {
            if (assetOptional instanceof BaseShowAssetsFragment) {
                getSupportFragmentManager().beginTransaction().remove(assetOptional).commit();
                result = true;
            }
        }
        return result;
    }

    /**
     * Logs a warning and does nothing when the current layout has no section_content. A commit
     * after the state has been saved throws IllegalStateException, which is caught and logged.
     */
    private void show(Fragment f, final FragmentManager fm, String tag) {
        if (findViewById(R.id.section_content) != null) {
            try {
                final FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
                ft.replace(R.id.section_content, f, tag);
                ft.addToBackStack(tag);
                ft.commit();
            } catch (IllegalStateException e) {
                Timber.e("Unable to show CODESMainActivity");
            }
        } else {
            Timber.w("R.id.section_content is null");
        }
    }

    /**
     * No thread mode is given, so the event bus calls this on the thread that posted the event.
     * connType is not updated here, and offlineMode alone stops repeated switches.
     */
    @Subscribe
    public void onConnectivityChanged(ConnectivityTypeChangedEvent e) {
        onConnectivityChanged(e.getCurrentConnection());
    }

    /**
     * Any type other than OFFLINE counts as online, UNDEFINED included.
     */
    private void onConnectivityChanged(final ConnectionType connectionType) {
        if (connectionType != ConnectionType.OFFLINE) {
            goToOnline();
        } else {
            goToOffline();
        }
    }

    private void goToOnline() {

        // Acts only when leaving offline mode or when the connection was never known, so repeated
        // online reports between networks do not jump back to the first section.
        if (offlineMode || connType == ConnectionType.UNDEFINED) {
            Timber.d("Online");
            offlineMode = false;
            // If we're shifting from offline to online
            // we need to remove DownloadsFragment and
            // return back to the section screen.
            final Fragment offline = getSupportFragmentManager().findFragmentByTag("offline");
            if (offline != null) {
                getSupportFragmentManager().beginTransaction().remove(offline).commitAllowingStateLoss();
            }
            // Returns to the first configured section after the offline downloads screen is
            // removed.
            goToSection(0);
        }
    }

    private void goToOffline() {
        // Acts only when entering offline mode or when the connection was never known. On a first
        // start without network, offlineMode is already true, but UNDEFINED still lets the offline
        // route and the alert run.
        if (!offlineMode || connType == ConnectionType.UNDEFINED) {
            Timber.d("Offline");
            offlineMode = true;
            RoutingManager.addRoute(new Uri.Builder().scheme("nav").authority("offline").build());
            RoutingManager.performRoute(this);
            DialogUtils.showAlert(this, R.string.whoops_offline, R.string.check_connection);
        }
    }

    /**
     * A null fragment is ignored. The fragment replaces the whole rootLayout, with a tag only when
     * one is given. When a back stack entry is requested it has no name, and a commit after the
     * state has been saved is caught and logged.
     */
    @Override
    public void openFragment(@Nullable Fragment fragment, boolean addToBackStack, String tagForReplace) {

        if (fragment != null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction mainTransaction = fragmentManager.beginTransaction();
            if(tagForReplace != null){
                mainTransaction.replace(R.id.rootLayout, fragment, tagForReplace);
            }else {
                mainTransaction.replace(R.id.rootLayout, fragment);
            }
            if (addToBackStack) {
                mainTransaction.addToBackStack(null);
            }
            try {
                mainTransaction.commit();
            } catch (IllegalStateException e) {
                Timber.e("Can't open fragment, illegal state");
            }
        }
    }

    @Override
    public void openLogin() {
        // Logged-in users are not shown the login form, and no event is logged for them.
        if (!App.getInstance().isLoggedIn()) {
            AnalyticsManager.logEvent("Selected Login/Register");
            openFragment(AbstractFormFragment.newInstance("login", null, false), true, null);
        }
    }

    @Override
    public void openNowPlaying() {

        Timber.d("openNowPlaying");
        // Priority is an active radio track, then an active episode. With neither, it falls back
        // to the radio section.
        final RadioTrack radioTrack = RadioHolder.getCurrentTrack();
        final Video episode = RadioHolder.getCurrentEpisode();
        if(radioTrack!=null){
            Timber.d("open track");
            openFragment(NowPlayingTrackFragment.newInstance(), true, null);
        }else if(episode!=null){
            Timber.d("open episode");
            openFragment(NowPlayingEpisodeFragment.newInstance(), true, null);
        }else {
            openRadio();
        }

    }

    @Override
    public void openParentalControls() {
        AnalyticsManager.logEvent("Selected Parental Controls");
        openFragment(AbstractParentControlsFragment.newInstance(), true, null);
    }

    @Override
    public void openPremium() {
        // Requires premium to be enabled and either a video or a radio subscription. When the
        // static root path is empty nothing opens.
        if (ConfigurationManager.getConstants().getPremiumEnabled() && (App.getInstance().getVideoSubscriptionEnabled() || App.getInstance().getRadioSubscriptionEnabled())) {
            AnalyticsManager.logEvent("Selected Premium");
            final Constants constants = App.graph().configurationManager().getConfig().getConstants();
            if (constants != null && !TextUtils.isEmpty(constants.getStaticRootPath())) {
                // The page URL is the static root followed by "premium.html". A root of /static/
                // gives /static/premium.html.
                final String url = String.format("%s%s.html", constants.getStaticRootPath(), "premium");
                openFragment(PremiumWebViewFragment.newInstance(url, Utils.getStringByName(this, "::premium::")), true, null);
            }
        }
    }

    @Override
    public void openProfile() {
        AnalyticsManager.logEvent("Selected Profile");
        // The profile form gets true for anonymous users and false for logged-in users.
        if (App.getInstance().isLoggedIn()) {
            openFragment(ProfileFragment.newInstance(false),true, null);
        } else {
            openFragment(ProfileFragment.newInstance(true), true, null);
        }
    }

    @Override
    public void openRadio() {
        Timber.d("openRadio");
        // Opens the first section whose section name matches "radio" ignoring case. If none
        // matches or the configuration is missing, nothing happens.
        if(App.graph().configurationManager().getConfig()!=null && App.graph().configurationManager().getConfig().getConfiguration()!=null && App.graph().configurationManager().getConfig().getConfiguration().getSections()!=null) {
            for (Section section : App.graph().configurationManager().getConfig().getConfiguration().getSections()) {
                if (section != null && section.getSection().equalsIgnoreCase("radio")) {
                    goToSection(section);
                    break;
                }
            }
        }
    }

    @Override
    public void openRecordingActivity() {
        // Hides the radio button and stops any stream before recording so the camera and
        // microphone are not shared with playback.
        showGlobalRadioButton(false);
        if(RadioHolder.getStreamManager()!=null) {
            RadioHolder.getStreamManager().dispose(true);
        }
        checkRecordingPermissions();
    }

    @RequiresPermission(allOf = {permission.CAMERA, permission.RECORD_AUDIO})
    private void openRecordScreen(){
        AnalyticsManager.logEvent("Launch Record");
        startActivity(new Intent(this, RecordingActivity.class));
    }

    /**
     * Asks only for the permissions not yet granted. When both are already held, the recorder
     * opens at once without a request.
     */
    private void checkRecordingPermissions(){

        List<String> permissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(this, permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
        {
            permissions.add(permission.RECORD_AUDIO);
        }

        if(!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), REQUEST_CODE_RECORDING_PERMISSIONS);
        }else {
            openRecordScreen();
        }

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_CODE_RECORDING_PERMISSIONS: {
                // Starts false for an empty results array, which is what a cancelled request
                // gives, so only a non-empty result with no denial counts as granted.
                boolean granted = grantResults.length > 0;
                for(int result : grantResults){
                    if(result == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }

                if (granted) {
                    Timber.d("permissions granted");
                    openRecordScreen();
                } else {
                    // The action button opens the system settings page for this package, where the
                    // user can grant the permissions by hand.
                    final Snackbar snackbar = Snackbar.make(findViewById(R.id.rootLayout), R.string.snack_bar_permission_camera, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.settings, view -> {

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    });

                    snackbar.setActionTextColor(Color.WHITE);
                    // Replaces the LENGTH_LONG given to make with a fixed 3000 ms duration.
                    snackbar.setDuration(3000);
                    snackbar.show();
                    Timber.w("Permission denied");
                }
            }
        }

    }

    @Override
    public void openRegister() {
        if (!App.getInstance().isLoggedIn()) {
            AnalyticsManager.logEvent("Selected Register");
            openFragment(AbstractFormFragment.newInstance("register", null, false), true, null);
        }
    }

    @Override
    public void openUpgradeToPremium(final String checkoutProduct){
        // Anonymous users get two queued routes, upgrade first and then loginregister, performed
        // at once. Premium users only get their toolbars refreshed.
        if (ConfigurationManager.getConstants().getPremiumEnabled() && (App.getInstance().getVideoSubscriptionEnabled() || App.getInstance().getRadioSubscriptionEnabled())) {
            if(!App.getInstance().isLoggedIn()){
                RoutingManager.addRoute(new Uri.Builder().scheme("nav").authority("upgrade").build());
                RoutingManager.addRoute(new Uri.Builder().scheme("nav").authority("loginregister").build());
                RoutingManager.performRoute(this);
            }else{
                if(App.getInstance().isPremiumUser()){
                    updateSectionToolbar();
                }else{

                    // An existing checkoutProducts value is kept over the argument. It is cleared
                    // only after the upgrade page opens, so when the URL is null the value stays
                    // for a later call.
                    if (App.getInstance().checkoutProducts == null) {
                        App.getInstance().checkoutProducts = checkoutProduct;
                    }

                    String upgradeUrl = generateUpgradeUrl();
                    if(upgradeUrl!=null) {
                        openFragment(UpgradeToPremiumWebView.newInstance(upgradeUrl, getString(R.string.upgrade_to_premium)), true, null);
                        App.getInstance().checkoutProducts = null;
                    }
                }
            }
        }
    }

    /**
     * Can return null, which openUpgradeToPremium checks before opening the page.
     */
    private String generateUpgradeUrl(){
        return new UriBuilder(App.graph().apiClient().getNetworkRequestProvider(),
                App.graph().requestExecutor()).buildUpgradeToPremiumUrl();
    }

    /**
     * Created with the activity and holds a reference to it. It is registered in onStart and
     * unregistered in onStop.
     */
    private BroadcastReceiver messagesBroadcastReceiver = new MessagesBroadcastReceiver(this);

    @Override
    public void openSearch(String searchStr, String apiType) {
        // Search goes into content_layout, where the section fragments live, and not into
        // rootLayout, and it gets an unnamed back stack entry.
        getSupportFragmentManager().beginTransaction()
                              .replace(R.id.content_layout, SearchFragment.newInstance(searchStr, apiType))
                              .addToBackStack(null)
                              .commit();
    }

    @Override
    public void openShareWithFriendsDialog() {
        AnalyticsManager.logEvent("Selected Share with a Friend");
        DialogUtils.showShareAppDialog(this, R.string.share_with_a_friend, R.string.friends_email_address, new DialogUtils.OnETDialogClickListener() {
            @Override
            public void onClickOk(String editText) {
                // Empty input is ignored silently, a valid email address is sent to shareApp, and
                // any other input shows a toast asking for a valid address.
                if(!TextUtils.isEmpty(editText)){
                    if(Patterns.EMAIL_ADDRESS.matcher(editText).matches()) {
                        App.graph().apiClient().shareApp(editText);
                    }else{
                        DialogUtils.showShortToast(CODESMainActivity.this.getApplicationContext(), R.string.register_valid_email);
                    }
                }
            }

            @Override
            public void onClickCancel() {

            }
        });
    }

    @Override
    public void openUrl(String url) {
        IntentUtils.openUrl(this, url);
    }

    @Override
    public void openWebViewByRoute(String route) {
        AnalyticsManager.logEvent("Selected "+route);
        final Constants constants = App.graph().configurationManager().getConfig().getConstants();
        // On TV the website link is shown in an alert in place of a web view.
        if (Common.isTV()){
                String website = App.graph().configurationManager().getConfig().getConstants().getWebsiteLink();
                DialogUtils.showAlert(this, null, website);
        }else {
            if (constants != null && !TextUtils.isEmpty(constants.getStaticRootPath())) {
                String page = route;
                if ("faq".equals(route) && "Android".equalsIgnoreCase("fingerprintplay")) {
                    page = "faq_samsungkids";
                }
                // The page URL is the static root, then the page name, then ".html". A route of
                // "about" gives root + "about.html", with the title looked up by the key
                // "::about::".
                final String url = String.format("%s%s.html", constants.getStaticRootPath(), page);
                openFragment(WebViewFragment.newInstance(url, Utils.getStringByName(this, "::" + route + "::")), true, null);
            }
        }

    }

    @Override
    public void openWebSite() {
        AnalyticsManager.logEvent("Selected Web Site Link");
        // When external links are disabled, the parental-controls alert is shown instead.
        // Otherwise the configured website opens in a web view with no tag, so onBackPressed does
        // not pass back presses to it.
        if(!SharedPreffUtils.isDisabledExternalLink()) {
            if (App.graph().configurationManager().getConfig() != null && App.graph().configurationManager().getConfig().getConstants() != null) {
                final String websiteLink = App.graph().configurationManager().getConfig().getConstants().getWebsiteLink();
                if (!TextUtils.isEmpty(websiteLink)) {
                    openFragment(WebViewFragment.newInstance(websiteLink, R.drawable.title), true, null);
                }
            }
        }else{
            DialogUtils.showParentalControlsAlert(this, R.string.external_disabled_alert);
        }
    }

    @Override
    public void openWebLink(String webLink) {
        AnalyticsManager.logEvent("Selected Web Link");
        if(!SharedPreffUtils.isDisabledExternalLink()) {
            if (App.graph().configurationManager().getConfig() != null && App.graph().configurationManager().getConfig().getConstants() != null) {
                if (!TextUtils.isEmpty(webLink)) {
                    // The "WebViewFragment" tag is what onBackPressed uses to find this fragment
                    // and let it handle back presses first.
                    openFragment(WebViewFragment.newInstance(webLink, R.drawable.title), true, "WebViewFragment");
                }
            }
        }else{
            DialogUtils.showParentalControlsAlert(this, R.string.external_disabled_alert);
        }

    }

    /**
     * Removes every section fragment found by its title tag, so each section is built fresh on its
     * next selection. forceSelection then makes a reselection of section 0 rebuild it too.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResetAllSections(final ResetRowsEvent event) {

        if (App.graph().configurationManager().getConfig() != null && App.graph().configurationManager().getConfig().getConfiguration() != null) {
            final List<Section> sections = App.graph().configurationManager().getConfig().getConfiguration().getSections();
            if (sections != null) {
                for (Section section : sections) {
                    Fragment sectionFragment = getSupportFragmentManager().findFragmentByTag(section.getTitle());
                    if(sectionFragment != null) {
                        Timber.d("RemoveFragment: "+sectionFragment);
                        getSupportFragmentManager().beginTransaction().remove(sectionFragment).commit();
                    }
                }
            }
        }
        forceSelection = true;
        goToSection(0);
    }

    @Override
    public void onSectionSelected(@NonNull Section section) {

        // A section can have its own messages, checked with the section name as the context.
        if(MessageManager.getInstance().shouldShowMessageForContext(section.getSection())) {
            MessageManager.getInstance().loadMessages(section.getSection());
        }

        String oldTag;
        if(currentSection != null){
            oldTag = currentSection.getTitle();
        }else {
            // Gives the lookup a non-null tag on the first selection, when currentSection is still
            // null. Normally nothing matches it and nothing is hidden.
            oldTag = "-";
        }

        // Sections without a link are fragments inside this activity. Sections with a link are
        // handed to the router, and currentSection stays unchanged.
        if (TextUtils.isEmpty(section.getLink())) {

            // Pops every back stack entry synchronously, so any assets, web or search fragments
            // are gone before the section fragments are hidden and shown.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            final Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(oldTag);
            final Fragment newFragment = getSupportFragmentManager().findFragmentByTag(section.getTitle());

            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            Timber.i("new section fragment loading: "+section.getTitle());
            if(oldFragment != null){
                Timber.i("hiding "+oldFragment);
                transaction.hide(oldFragment);
            }

            // Section fragments already built are only shown or hidden, not replaced, so they keep
            // their state between switches.
            if(newFragment != null){
                Timber.i("showing "+newFragment);
                transaction.show(newFragment);
            }else {

                final Fragment fragmentToCreate;
                if(Common.isTV())
                {
                    fragmentToCreate = CODESTvSectionFragment.newInstance(section);
                } else {
                    fragmentToCreate = CODESSectionFragment.newInstance(section);
                }
                Timber.i("creating and adding new fragment for section %1$s: %2$s", section.getTitle(), fragmentToCreate);
                // The section title is the tag, and every later lookup in this class depends on
                // it. Two sections with the same title would share one fragment.
                transaction.add(R.id.content_layout, fragmentToCreate, section.getTitle());
            }
            transaction.commit();
            currentSection = section;
        }else{
            RoutingManager.addRoute(Uri.parse(section.getLink()));
            RoutingManager.performRoute(this);
        }
    }

    @Override
    public void onSectionUnSelected(@NonNull Section section) {

    }

    /**
     * A forced reselection runs the full selection once and clears the flag. Otherwise reselecting
     * a section pops one back stack level, if there is one.
     */
    @Override
    public void onSectionReSelected(@NonNull Section section) {
        if(forceSelection){
            forceSelection = false;
            onSectionSelected(section);
        }else if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            this.getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onBackPressed() {

        // On TV with an empty back stack, back opens the menu instead of leaving the activity.
        if(Common.isTV() && getSupportFragmentManager().getBackStackEntryCount() == 0){
            openDrawer();
        }else {
            Fragment webViewFragment = getSupportFragmentManager().findFragmentByTag("WebViewFragment");;
            // A visible web view tagged "WebViewFragment" takes the back press so it can handle
            // it.
            if(webViewFragment != null && webViewFragment.isVisible()){
                ((WebViewFragment)webViewFragment).onBackPressed();
            }else {

                try {
                    // The default handling can throw IllegalStateException when the state has
                    // already been saved. The exception is swallowed so back does nothing in that
                    // case.
                    super.onBackPressed();
                }catch(IllegalStateException e){
                    // ignored
                }

                // On TV, when one back stack entry is left after popping, a hidden menu fragment
                // is shown again.
                if(Common.isTV() && getSupportFragmentManager().getBackStackEntryCount() == 1) {

                    Fragment tvMenuFragment = getSupportFragmentManager().findFragmentByTag("TVMenuFragment");
                    if(tvMenuFragment !=null && tvMenuFragment.isHidden()) {
                        getSupportFragmentManager().beginTransaction().show(tvMenuFragment).commit();
                    }
                }

            }
        }
    }

    /**
     * Most smart-watch callbacks have empty bodies. Only the jump action does anything here.
     */
    @Override
    public void onUpdateWatchVideoState() {

    }

    @Override
    public void onWatchActionPlay() {

    }

    @Override
    public void onWatchActionPause() {

    }

    @Override
    public void onWatchActionExit() {

    }
    @Override
    public void onWatchActionForward() {

    }

    @Override
    public void onWatchActionBackward() {

    }

    @Override
    public void onWatchActionRewind() {

    }

    @Override
    public void onWatchActionJump() {
        // The watch jump starts the same jump playback as jump().
        jumpVideo(false);
    }

}
