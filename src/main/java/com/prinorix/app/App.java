/*
 * Process-wide application object that other code reaches through the static getInstance() and
 * graph(). It holds session state for login, premium flags, autoplay limits, display size and the
 * last player error. onCreate measures the screen, registers itself as the singleton, builds the
 * GraphImpl dependency graph and loads configuration, then starts an asynchronous advertising-ID
 * lookup. Heavier setup is left to AppInitializer, which fills the same graph and finally calls
 * markInitialization. Login state is split between in-memory fields and SharedPreffUtils, and the
 * getters fall back to the stored values when memory is empty.
 */
package com.prinorix.app;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.prinorix.AppUtil;
import com.prinorix.BuildConfig;
import com.prinorix.R;
import com.prinorix.app.di.Graph;
import com.prinorix.app.di.GraphImpl;
import com.prinorix.device.DeviceInfo;
import com.prinorix.entity.Show;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.network.ApiClientImpl;
import com.prinorix.network.request.DefaultRequestProvider;
import com.prinorix.network.request.modifier.RequestModifierFactory;
import com.prinorix.utils.SharedPreffUtils;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import java8.util.stream.RefStreams;

import org.cocos2dx.lib.Cocos2dxHelper;

import timber.log.Timber;

public class App extends MultiDexApplication implements Cocos2dxHelper.Cocos2dxHelperListener{


	public String userState;
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Reference count of callers that want the ongoing loading notification: the notification is
	 * posted when the count goes from 0 to 1 and cancelled when it goes from 1 to 0.
	 */
	private int countNotification;

	public final static int NOTIFICATION_ID = 10001;

    /**
     * Radio autoplay limits default to 20 plays and 3600 seconds (60 × 60), and the setters can
     * replace them.
     */
    private int mMaxRadioAutoplays = 20;
	private int mMaxRadioAutotime = 60 * 60;
	private boolean radioEnabled = false;
	private boolean mRadioSubscriptionEnabled = false;

	/**
	 * Video autoplay caps checked by shouldAutoPlayVideo default to 3 plays and 14400 seconds (240
	 * × 60), and whichever is reached first stops autoplay.
	 */
	private int mMaxVideoAutoplays = 3;
	private int mMaxVideoAutotime = 240 * 60;
	private boolean mVideoSubscriptionEnabled = false;

	/**
	 * Running totals since the last resetAutoPlays; each incrementAutoPlays call adds one play and
	 * that play's seconds.
	 */
	private int numAutoVideoPlays;
	private int secAutoVideoTime;

	private boolean premiumUser;
	private boolean premiumRadioUser;

	private boolean jumpAllEnabled;

    private GraphImpl diGraph;
	private Point deviceSize;
	private Point screenSize;

	/**
	 * Filled in asynchronously by requestDeviceIDFA; it stays null until that finishes, and also
	 * stays null if the lookup fails.
	 */
	private String deviceIDFA;

	public static final String ACTION_LOGIN_STATUS_CHANGED = "com.prinorix.app.action.action_login_status_changed";

	public String loginPromptFrom;

	private Show currentShow;

	/**
	 * Assigned in onCreate, so getInstance() returns null before then, and graph() would
	 * dereference that null.
	 */
	private static App sInstance;

	public static App getInstance() {
		return sInstance;
    }

	public static String getAppVersionName() {
		return BuildConfig.VERSION_NAME;
	}

	private String authToken;
	/**
	 * Absolute expiry in Unix seconds as compared in getToken; 0 means there is no valid token.
	 */
	private int expires;

	public String checkoutProducts = null;
	public boolean appWasOpened=false;

	/**
	 * The advertising-ID call blocks, so it runs on a background thread. Each failure is printed
	 * and yields null, and onPostExecute stores the result back on the main thread.
	 */
	public void requestDeviceIDFA(){
		AsyncTask<Void, Void, String> task;
		task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String advertId = null;
				try {
					advertId = idInfo != null ? idInfo.getId() : null;
				} catch (NullPointerException e) {
					e.printStackTrace();
				}

				return advertId;
			}

			@Override
			protected void onPostExecute(String advertId) {
				deviceIDFA = advertId;
			}
		};

		task.execute();
	}

	/**
	 * Returns an empty string instead of null while the lookup is pending or after it failed.
	 */
	public String getDeviceIDFA(){
		return (deviceIDFA!=null)?deviceIDFA:"";
	}

	public Point getDeviceSize(){
		return deviceSize;
	}

	public static Graph graph(){
		return getInstance().diGraph;
	}

	/**
	 * Set through markInitialization once AppInitializer has run every step, and read through
	 * isInitialized.
	 */
	private final AtomicBoolean mInitialized = new AtomicBoolean();

	@Override public void onCreate() {
		super.onCreate();

		//Registering DeviceSize
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// deviceSize comes from DisplayMetrics, which can exclude system decoration areas.
		// screenSize below comes from getDisplaySize, which applies its per-device overrides.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		deviceSize = new Point();
		deviceSize.x = displayMetrics.widthPixels;
		deviceSize.y = displayMetrics.heightPixels;

		Display display = wm.getDefaultDisplay();
		screenSize = getDisplaySize(display);

        // Runs before sInstance is assigned, so getInstance() still returns null during this call.
        AppUtil.onCreate(this);

		sInstance = this;

		// The graph is created after sInstance is set, so graph() can return it from here on.
		diGraph = new GraphImpl();

		diGraph.configurationManager().loadConfiguration(this);

		// If building the player user agent throws a RuntimeException, a fixed fallback string
		// keeps userAgent non-null for the HTTP data sources built later.
		try {
			userAgent = Util.getUserAgent(this, "CODESVideoPlayer");
		} catch( RuntimeException rte ){
			userAgent = "Dalvik/1.4.0 (Linux; U; Android Unknown Version; Unknown Device)";
		}

		premiumUser = false;
		premiumRadioUser = false;

		userState = "Anonymous";

		jumpAllEnabled = true;
		loginPromptFrom = "Lock";


		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// One ongoing notification is built here and reused by every addDefaultNotification.
		// FLAG_ONGOING_EVENT keeps it from being dismissed by the user.
		notification = new Notification(R.anim.android_anim, getResources().getString(R.string.loading) , System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;

		requestDeviceIDFA();
	}

	public Point getScreenSize() {
		return screenSize;
	}

	public boolean isInitialized() {
		return mInitialized.get();
	}

	public void markInitialization() {
		mInitialized.set(true);
	}

	GraphImpl getInternalGraph() {
		return diGraph;
	}

	/////////////////////////////////////////// PlaybackControl methods

	public Show getCurrentShow() {
		return currentShow;
	}

	public void setCurrentShow(Show show) {
		currentShow = show;
	}

	private String userAgent;
	/**
	 * Wraps the HTTP factory so that local URIs such as files and assets are also handled, with
	 * transfers reported to the same bandwidth meter.
	 */
	public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
		return new DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
	}

	public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
		return new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter);
	}

	/////////////////////////////////////////// User Login methods

	private String userName;

	/**
	 * The token is cleared before setUserName(null), so that call's own TV push is skipped
	 * whenever getToken() then returns null. The explicit anonymous command at the end is what
	 * informs a connected TV app.
	 */
	public void logout() {
		setToken(null, 0);
		setUserName(null);
        SharedPreffUtils.setUserPassword(null);
        SharedPreffUtils.setScreenName(null);
        SharedPreffUtils.setAvatarUrl(null);
        SharedPreffUtils.setAvatarId(null);

		premiumUser = false;
		premiumRadioUser = false;

		AnalyticsManager.setUserId(null);
		AnalyticsManager.logEvent("Logged Out");

		App.graph().downloadsManager().removeAllDownloads();
		App.graph().localContentManager().clearLocalRecentlyWatched();
		App.graph().localContentManager().clearFavorites();
		App.graph().requestExecutor().clearNetworkCache();
		// Sent with the global sendBroadcast rather than LocalBroadcastManager, so only receivers
		// registered with the system for this action receive it.
		sendBroadcast(new Intent("com.prinorix.radio.RadioSettings.LOGOUT"));
		if (graph().connectSDKManager().isPlayingOnTVApp())
			graph().connectSDKManager().sendTVCommand("token://anonymous/Android");
    }

	public void refreshApp()
	{
		// Local broadcast only, so receivers must be registered with LocalBroadcastManager for
		// ACTION_LOGIN_STATUS_CHANGED.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_LOGIN_STATUS_CHANGED));
	}

	public String getToken(){
		// Example: with now at 1000 and expires at 0, the stored expiry string is read, say 1500,
		// and kept because it is not past, so the token is returned if one exists. A stored 900
		// would become 0, and the result would be null.
		final int currentTime = (int) (System.currentTimeMillis() / 1000L);
		// if it was emptied or expired, try looking to the saved prefs
		if (expires < currentTime) {
			String expString = SharedPreffUtils.getTokenExpire();
			if (TextUtils.isEmpty(expString))
				expires = 0;
			else
				expires = Integer.valueOf(expString);

			if (expires < currentTime)
				expires = 0;
		}

		// An empty in-memory token is reloaded from prefs, so a saved token is picked up again
		// after a process restart.
		if (TextUtils.isEmpty(authToken)) {
			authToken = SharedPreffUtils.getToken();
		}

		//noinspection ConstantConditions
		return (expires > 0 && !TextUtils.isEmpty(authToken)) ?  authToken : null;
	}

	/**
	 * Login is decided by a non-empty user name, not by whether the token is still valid.
	 */
	public boolean isLoggedIn(){
		return !TextUtils.isEmpty(getUserName());
	}

	public String getUserState() {
		return isLoggedIn() ?
				isPremiumUser() ?
						"Premium" : "Non-Premium" :
				"Anonymous";
	}

	/**
	 * Uses the in-memory name first and falls back to the stored name when memory is empty.
	 */
	public String getUserName(){
		return TextUtils.isEmpty(userName) ? SharedPreffUtils.getUserName(): userName;
	}

	/**
	 * Prefs and memory are both updated before the two local broadcasts, so receivers read the new
	 * name. The TV push happens only when getToken() is non-null, so setToken must come first if
	 * the TV should receive the token.
	 */
	public void setUserName(String valuePrefs){
		SharedPreffUtils.setUserName(valuePrefs);
		userName = valuePrefs;
		refreshApp();
		sendBroadcastForUpdateLoginBtn();
		if (graph().connectSDKManager().isPlayingOnTVApp() && getToken() != null) {
			String sendMessage = "token://" + getToken() + "/Android";
				graph().connectSDKManager().sendTVCommand(sendMessage);
		}
	}

	public void sendBroadcastForUpdateLoginBtn() {
		Intent intent = new Intent("update-login-btn");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	public void setToken(String authToken, int expires){
		// The expires argument is a duration in seconds that is turned into an absolute Unix time:
		// 3600 at second 1,000,000 stores 1,003,600. The cached expires field is left as is, and
		// getToken reloads it from prefs once the cached value is past.
		final int expirationTime = (int) (System.currentTimeMillis() / 1000L + expires);
		this.authToken = authToken;
		SharedPreffUtils.setToken(authToken);
		SharedPreffUtils.setTokenExpire(expirationTime);
	}

	public void addDefaultNotification(){
		// Example: the first call moves the count from 0 to 1 and posts the notification. A second
		// call moves it to 2 and posts nothing.
		if(++countNotification == 1) {
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	public void removDefaultNotification(){
		// The count > 0 check ignores a remove at 0, so the count never goes negative. With a
		// count of 2, the first remove leaves the notification up and the second cancels it.
		if(countNotification > 0 && --countNotification == 0) {
			notificationManager.cancel(NOTIFICATION_ID);
		}
	}

	public int getMaxRadioAutoplays() {
		return mMaxRadioAutoplays;
	}

	public void setMaxRadioAutoplays(int mMaxRadioAutoplays) {
		this.mMaxRadioAutoplays = mMaxRadioAutoplays;
	}

	public int getMaxRadioAutotime() {
		return mMaxRadioAutotime;
	}

	public void setMaxRadioAutotime(int mMaxRadioAutotime) {
		this.mMaxRadioAutotime = mMaxRadioAutotime;
	}

	public void setRadioSubscriptionEnabled(boolean radioSubscriptionEnabled) {
		mRadioSubscriptionEnabled = radioSubscriptionEnabled;
	}

	public boolean getRadioSubscriptionEnabled() {
		return mRadioSubscriptionEnabled;
	}

	public boolean isRadioEnabled() {
		return radioEnabled;
	}

	public void setRadioEnabled(boolean enabled) {
		radioEnabled = enabled;
	}

	public void setMaxVideoAutoplays(int maxVideoAutoplays) {
		mMaxVideoAutoplays = maxVideoAutoplays;
	}

	public void setMaxVideoAutotime(int maxVideoAutotime) {
		mMaxVideoAutotime = maxVideoAutotime;
	}

	public void setVideoSubscriptionEnabled(boolean videoSubscriptionEnabled) {
		mVideoSubscriptionEnabled = videoSubscriptionEnabled;
	}

	public boolean getVideoSubscriptionEnabled() {
		return mVideoSubscriptionEnabled;
	}

	public void setMaxVideoResolution(int mMaxVideoResolution) {
		// The method only compares the value with the device's maximum supported resolution and
		// logs whether the configuration restricts it.
		DeviceInfo deviceInfo = new DeviceInfo(this);

		if(mMaxVideoResolution < deviceInfo.getMaxSupportedResolution()) {
			Timber.tag("Device").d("Restricted to " + mMaxVideoResolution + "p by Configuration");
		}else{
			Timber.tag("Device").d("Approved to " + mMaxVideoResolution + "p by Configuration");
		}
	}

	public void resetAutoPlays()
	{
		numAutoVideoPlays = 0;
		secAutoVideoTime = 0;
	}

	public void incrementAutoPlays(Integer time)
	{
		numAutoVideoPlays++;
		// The time is counted in seconds toward mMaxVideoAutotime, and a null Integer throws when
		// unboxed.
		secAutoVideoTime += time;
	}

	public boolean shouldAutoPlayVideo()
	{
		// Both limits must hold. With the defaults, a fourth autoplay is refused after three plays
		// even when the total time is still under 14400 seconds.
		return numAutoVideoPlays < mMaxVideoAutoplays
				&& secAutoVideoTime < mMaxVideoAutotime;
	}

	@Override
	public void showDialog(String pTitle, String pMessage) {

	}

	@Override
	public void runOnGLThread(Runnable pRunnable) {

	}

	public boolean isPremiumRadioUser() {
		return premiumRadioUser;
	}

	public void setPremiumRadioUser(boolean premiumRadioUser) {
		this.premiumRadioUser = premiumRadioUser;
	}

	public boolean isPremiumUser() {
		return premiumUser;
	}

	public void setPremiumUser(boolean premiumUser) {
		this.premiumUser = premiumUser;
	}

	public boolean shouldJumpAll() {
		return jumpAllEnabled;
	}

	public void setShouldJumpAll(boolean shouldJumpAll) {
		jumpAllEnabled = shouldJumpAll;
	}

	public void updateAPIClient()
	{
		// Rebuilds the API client from the current configuration's request definitions, the same
		// way AppInitializer.initNetworking does. Every known request modifier is registered
		// before the new client replaces the old one in the graph.
		ApiClientImpl apiClient = new ApiClientImpl(diGraph.requestExecutor(), new DefaultRequestProvider(
				graph().configurationManager().getConfig().getConfiguration().getRequests()), new DeviceInfo(this));

		RefStreams.of(RequestModifierFactory.createKnownRequestModifiers())
				.forEach(apiClient::registerRequestModifier);

		diGraph.setApiClient(apiClient);
	}

	public boolean isUHD() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		Point size = getDisplaySize(display);

		Timber.tag("DEVICE").d("WIDTH: "+ size.x +" HEIGHT: "+ size.y);

		// UHD means at least 3840 × 2160 as reported by getDisplaySize, so the per-device
		// overrides count; 1920 × 1080 gives false.
		return (size.x >= 3840) && (size.y >= 2160);
	}

	public Point getDisplaySize(Display display){
		Point size = new Point();
		// Tries three sources in order: a system property on models whose name contains this text,
		// then fixed 3840 × 2160 for two model-name patterns, then the query for the current API
		// level.
		if(Build.MODEL.toLowerCase(Locale.ROOT).contains("shield"))
		{
			String displaySize = getPropValueString("sys.display-size");

			if(!displaySize.isEmpty())
			{
				// A value such as 3840x2160 splits into two parts and becomes Point(3840, 2160).
				// Any other count of parts falls through, while a non-numeric part throws from
				// parseInt.
				String[] res = displaySize.split("x");

				if(res.length == 2)
				{
					size = new Point(Integer.parseInt(res[0]), Integer.parseInt(res[1]));
					return size;
				}
			}
		}
		// The vendor panel feature marks 4K panels whose model name does not say 4K.
		if(Build.MODEL!=null && Build.MODEL.startsWith("BRAVIA") && getPackageManager().hasSystemFeature("com.sony.dtv.hardware.panel.qfhd")) {
			size = new Point(3840, 2160);
		}
		else if (Build.MODEL != null && Build.MODEL.contains("BRAVIA") && Build.MODEL.contains("4K")){
			size = new Point(3840, 2160);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			getDisplaySizeV23(display, size);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			getDisplaySizeV17(display, size);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			getDisplaySizeV16(display, size);
		}
		else
		{
			getDisplaySizeV9(display, size);
		}

		return size;
	}

	@TargetApi(23)
	private void getDisplaySizeV23(Display display, Point size) {
		// Takes the physical size of the first supported mode, which need not be the active mode.
		// If there are no modes, size stays 0 × 0.
		Display.Mode[] modes = display.getSupportedModes();

		if(modes.length > 0) {
			Display.Mode bestMode = modes[0];
			size.x = bestMode.getPhysicalWidth();
			size.y = bestMode.getPhysicalHeight();
		}

	}

	@TargetApi(17)
	private void getDisplaySizeV17(Display display, Point size) {
		// getRealSize includes system decoration areas, unlike the getSize used on API 16.
		display.getRealSize(size);
	}

	@TargetApi(16)
	private void getDisplaySizeV16(Display display, Point size) {
		display.getSize(size);
	}

	private void getDisplaySizeV9(Display display, Point size) {
		size.x = display.getWidth();
		size.y = display.getHeight();
	}

	/**
	 * SystemProperties is not in the public SDK, so its get(String) is found by reflection. Any
	 * failure is logged and yields an empty string, which getDisplaySize treats as no value.
	 */
	protected String getPropValueString(String propname) {
		String retVal = "";
		try {
			Class<?> sp = Class.forName("android.os.SystemProperties");
			Method get = sp.getMethod("get", new Class[]{String.class});
			retVal = (String) get.invoke(sp, new Object[]{propname});
		} catch (Exception e) {
			Timber.e("NvGetProp", e.getMessage());
		}
		return retVal;
	}

	private String playerErrorUrl=null;
	public void setPlayerErrorUrl(String url){
		playerErrorUrl = url;
	}
	public String getPlayerErrorUrl(){
		// These defaults, "Unknown URL" here and "-1" for the timing string, let error reporting
		// format the values without null checks when nothing was set.
		return playerErrorUrl == null ? "Unknown URL" : playerErrorUrl;
	}

	private String playerErrorTimingString=null;
	public void setPlayerErrorTimingString(String timingString){
		playerErrorTimingString = timingString;
	}
	public String getPlayerErrorTimingString(){
		return playerErrorTimingString == null ? "-1" : playerErrorTimingString;
	}

	private ExoPlaybackException playerErrorPlaybackException=null;
	public void setPlayerErrorPlaybackException(ExoPlaybackException playbackException){
		playerErrorPlaybackException = playbackException;
	}
	public ExoPlaybackException getPlayerErrorPlaybackException(){
		return playerErrorPlaybackException;
	}

	public boolean analyticsInitialized = false;
}
