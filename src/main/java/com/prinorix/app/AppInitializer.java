/*
 * Performs the one-time heavy startup that App.onCreate leaves out, filling App's GraphImpl and
 * starting the native and third-party libraries. initializeApplication runs its steps in a fixed
 * order: casting discovery, storage, global listeners, networking, initial configuration, the
 * native game library, analytics, the social SDK, images and the video directory. Networking reads
 * the configuration App.onCreate loaded, and loadInitialConfiguration runs only after the API
 * client is in the graph. A static flag stops later runs, and App.markInitialization is called
 * last, so isInitialized() turns true only after every step has returned.
 */
package com.prinorix.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.annotation.WorkerThread;

import com.prinorix.BuildConfig;
import com.prinorix.R;
import com.prinorix.app.di.GraphImpl;
import com.prinorix.device.DeviceInfo;
import com.prinorix.event.listener.AuthenticationEventListener;
import com.prinorix.manager.AnalyticsManager;
import com.prinorix.manager.ConfigurationManager;
import com.prinorix.manager.configuration.AppConfiguration;
import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.messages.MessageManager;
import com.prinorix.network.ApiClientImpl;
import com.prinorix.network.RequestExecutor;
import com.prinorix.network.connection.ConnectivityMonitorImpl;
import com.prinorix.network.request.DefaultRequestProvider;
import com.prinorix.network.request.modifier.RequestModifierFactory;
import com.prinorix.storage.DatabaseHelper;
import com.prinorix.storage.DownloadsManagerImpl;
import com.prinorix.storage.LocalContentManager;
import com.prinorix.storage.LocalContentManagerImpl;
import com.prinorix.storage.ObjectStorage;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DIALService;
import com.facebook.FacebookSdk;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import java8.util.Optional;
import java8.util.stream.RefStreams;

import org.cocos2dx.lib.Cocos2dxHelper;

import timber.log.Timber;

public class AppInitializer {

    private final static AtomicBoolean APP_INITIALIZED = new AtomicBoolean();

    private final App application;
    private final GraphImpl diGraph;

    public AppInitializer(App application) {
        this.application = application;
        this.diGraph = application.getInternalGraph();
    }

    @WorkerThread
    public void initializeApplication() {
        // The flag is checked here but set only at the end, so a run that throws partway leaves it
        // false and another call would run every step again.
        if (APP_INITIALIZED.get()) {
            Timber.i("prevented attempt to initialize the app more than one time");
            return;
        }

        initConnectSdk();

        initStorage();

        initGlobalListeners();

        initNetworking();

        diGraph.configurationManager().loadInitialConfiguration();

        initCocosLibrary();

        AnalyticsManager.setPulseEnabled(true);
        AnalyticsManager.init(application, ConfigurationManager.getConstants().getFlurryApiKeyAndroid());

        FacebookSdk.sdkInitialize(application);

        diGraph.imageManager().init(application);

        initVideoFileUtils();

        APP_INITIALIZED.set(true);
        App.getInstance().markInitialization();

    }

    private void initVideoFileUtils() {
        // Reset first, so a null value afterwards means neither directory was available.
        VideoFileUtils.sAppDir = null;
        String state = Environment.getExternalStorageState();
        File appStorageDir = application.getExternalFilesDir(null);

        // External app storage is used only when it is mounted and its directory is returned;
        // otherwise the internal files directory is used.
        if (Environment.MEDIA_MOUNTED.equals(state) && appStorageDir != null) {
            VideoFileUtils.sAppDir = appStorageDir.getAbsolutePath();
        } else if (application.getFilesDir() != null){
            VideoFileUtils.sAppDir = application.getFilesDir().getAbsolutePath();
        }
    }

    private void initConnectSdk() {
        DIALService.registerApp(application.getString(R.string.connect_sdk_app_name));
        DiscoveryManager.init(application);
    }

    private void initCocosLibrary() {
        try {
            // The native library name comes from this package's android.app.lib_name metadata. Any
            // failure, including missing metadata, is printed, and Cocos2dxHelper.init still runs.
            ApplicationInfo ai = application.getPackageManager().getApplicationInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_META_DATA);
            String libName = ai.metaData.getString("android.app.lib_name");
            System.loadLibrary(libName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        Cocos2dxHelper.init(application);
    }

    private void initStorage() {
        // One DatabaseHelper is shared by the downloads manager and by the object storage behind
        // LocalContentManager.
        DatabaseHelper dbHelper = new DatabaseHelper(application);
        application.getInternalGraph().setDownloadsManager(new DownloadsManagerImpl(application, dbHelper));

        ObjectStorage objectStorage = new ObjectStorage(dbHelper);
        LocalContentManager contentManager = new LocalContentManagerImpl(objectStorage);
        diGraph.setContentManager(contentManager);
    }

    private void initNetworking() {
        ConnectivityMonitorImpl connMonitor = new ConnectivityMonitorImpl(application);
        // The monitor is started before it is placed in the graph.
        connMonitor.start();
        diGraph.setConnectivityMonitor(connMonitor);

        AppConfiguration configuration = App.graph().configurationManager().getConfig();
        final Network networkParams = configuration.getNetwork();

        // A null refresh interval in the configuration becomes 0.
        int refreshInterval = Optional.ofNullable(App.graph().configurationManager().getConfig().getConfiguration().getRefreshInterval()).orElse(0);
        diGraph.setRequestExecutor(new RequestExecutor(application,
                networkParams,
                refreshInterval));
        // The cache is cleared as soon as the executor exists, so each launch starts without
        // cached responses.
        diGraph.requestExecutor().clearNetworkCache();

        ApiClientImpl apiClient = new ApiClientImpl(diGraph.requestExecutor(), new DefaultRequestProvider(
                configuration.getConfiguration().getRequests()), new DeviceInfo(application));

        // Every known request modifier is registered before the client is published to the graph,
        // so no request goes out without them.
        RefStreams.of(RequestModifierFactory.createKnownRequestModifiers())
                .forEach(apiClient::registerRequestModifier);

        diGraph.setApiClient(apiClient);
    }

    private void initGlobalListeners() {
        diGraph.addGlobalListener(new AuthenticationEventListener());
        diGraph.addGlobalListener(MessageManager.getInstance());
    }

}
