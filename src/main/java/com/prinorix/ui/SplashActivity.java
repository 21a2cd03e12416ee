/*
 * Shows a splash screen while app initialization and initial configuration loading finish, then
 * either opens the main activity or simply finishes. Two flags gate the hand-off.
 * initializationCompleted is set when the bound initialization service reports finished, or at
 * once when the app is already initialized. configurationLoaded is set by the sticky configuration
 * event. Whichever of the two arrives second calls openMainActivity. onDestroy and
 * onInitializationFinished both claim initializationCompleted with getAndSet, so the service is
 * unbound at most once.
 */
package com.prinorix.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.prinorix.R;
import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.event.InitialConfigurationLoadedEvent;
import com.prinorix.event.RowsUpdatedEvent;
import com.prinorix.init.InitializationService;
import com.prinorix.manager.RoutingManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class SplashActivity extends AppCompatActivity implements ServiceConnection, InitializationService.InitializationListener {
    private ProgressBar progressBar;
    /**
     * Guards against a second launch of the main activity; reset on every resume.
     */
    private boolean mainActivityLaunched;
    /**
     * Touched by the service callback, the event handler and onDestroy; onInitializationFinished
     * moves to the UI thread before launching.
     */
    private final AtomicBoolean initializationCompleted = new AtomicBoolean();
    private final AtomicBoolean configurationLoaded = new AtomicBoolean();

    public static boolean startSplashActivity(Activity sourceActivity) {
        // Without a source activity, nothing starts and false is returned.
        if (sourceActivity == null) {
            return false;
        }

        final Intent intent = new Intent(sourceActivity, SplashActivity.class);
        sourceActivity.startActivity(intent);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(Common.isLandscapeOrientation() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.activity_splash);
        ImageView iv = findViewById(R.id.iv_splash);
        iv.setImageResource(R.drawable.splash);
        progressBar = findViewById(R.id.progress);
        if (progressBar != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(Color.BLACK, 0x00FFFFFF));
        }
        startAppInitialization();
    }

    private void startAppInitialization() {
        // On first run the initialization service is bound. Otherwise caches are cleared and
        // configuration is reloaded directly, with initialization already marked complete. A
        // configuration event kept from a load before this splash is dropped first.
        EventBus.getDefault().removeStickyEvent(InitialConfigurationLoadedEvent.class);
        if (!App.getInstance().isInitialized()) {
            Intent intent = new Intent(this, InitializationService.class);
            initializationCompleted.set(false);
            bindService(intent, this, Context.BIND_AUTO_CREATE);
        } else {
            performLocalCleanup();
            // Marked complete before loading, so the configuration event alone triggers
            // openMainActivity.
            initializationCompleted.set(true);
            App.graph().configurationManager().loadInitialConfiguration();
        }
    }

    private void performLocalCleanup() {
        App.graph().requestExecutor().clearNetworkCache();
        App.graph().localContentManager().cleanupLocalContent();
    }

    /**
     * Called from openMainActivity after configuration has loaded, because it reads the routing
     * protocol. Every occurrence of that prefix is removed, and the rest is URL-decoded as UTF-8,
     * reparsed and queued with RoutingManager. A failed decode queues an empty URI.
     */
    private void checkRoutingLink() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            String input = uri.toString();
            if (App.graph().configurationManager().getConfig().getConfiguration().getRoutingProtocol() != null) {
                input = input.replace(App.graph().configurationManager().getConfig().getConfiguration().getRoutingProtocol(), "");
            }
            try {
                input = URLDecoder.decode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                input = "";
            }
            uri = Uri.parse(input);
            RoutingManager.addRoute(uri);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because EventBus rejects registering a subscriber twice; registering delivers a
        // retained sticky configuration event at once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        mainActivityLaunched = false;
        progressBar.animate();
        App.getInstance().appWasOpened = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A configuration event posted while paused is kept, and delivered once this resumes.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed before initialization finished: the service is unbound here, not by the callback.
        if (!initializationCompleted.getAndSet(true)) unbindService(this);
    }

    private void openMainActivity() {
        checkRoutingLink();
        // Only a launcher start or a deep link opens the main activity; any other start posts a
        // rows update and just finishes.
        if ((getIntent().getCategories() != null && (getIntent().getCategories().contains("android.intent.category.LAUNCHER") || getIntent().getCategories().contains("android.intent.category.LEANBACK_LAUNCHER"))) || getIntent().getData() != null) {
            // The configuration event can arrive before initialization reports finished; then
            // onInitializationFinished launches it.
            if (!mainActivityLaunched && initializationCompleted.get()) {
                final Intent startIntent = new Intent(getApplicationContext(), CODESMainActivity.class);
                // NEW_TASK is required because the start goes through the application context, not
                // an activity.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getApplicationContext().startActivity(startIntent);
                mainActivityLaunched = true;
                finish();
            }
        } else {
            EventBus.getDefault().post(new RowsUpdatedEvent());
            finish();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Timber.i("connected to initialization service");
        // The binder is cast to the service's local binder, so initialization is started
        // in-process and reports back to this activity as listener.
        final InitializationService.LocalBinder binder = (InitializationService.LocalBinder) service;
        binder.startInitialization(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Timber.e("lost connection to initialization service");
    }

    @Override
    public void onInitializationFinished() {
        Timber.i("initialization finished");
        // Already set when this activity was destroyed first and unbound there.
        if (initializationCompleted.getAndSet(true)) return;
        unbindService(this);
        // Launches only if configuration already arrived; otherwise onInitialConfigLoaded launches
        // once it does.
        if (configurationLoaded.get()) runOnUiThread(() -> {
            if (!mainActivityLaunched) openMainActivity();
        });
    }

    @Subscribe(sticky = true)
    public void onInitialConfigLoaded(InitialConfigurationLoadedEvent event) {
        configurationLoaded.set(true);
        // Runs on EventBus's default posting thread. When initialization has already completed, as
        // on a start where the app was initialized, the main activity is opened here.
        if (initializationCompleted.get()) openMainActivity();
    }
}
