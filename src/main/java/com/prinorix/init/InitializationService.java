/*
 * Bound service that runs AppInitializer on one background thread. A client binds, takes the
 * LocalBinder and calls startInitialization with a listener. The listener is always notified once
 * the work ends, even if initialization threw.
 */
package com.prinorix.init;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.prinorix.app.App;
import com.prinorix.app.AppInitializer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import timber.log.Timber;

public class InitializationService extends Service {

    private ExecutorService executor;

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single thread makes repeated start requests run one after another rather than in
        // parallel.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets an already submitted initialization finish, but a startInitialization call
        // after this is rejected by the executor.
        executor.shutdown();
    }

    private void startInitialization(InitializationListener listener) {
        executor.submit(() -> {
            App application = (App) getApplication();
            try {
                AppInitializer appInitializer = new AppInitializer(application);
                appInitializer.initializeApplication();
            } catch (Exception e) {
                Timber.e(e);
            } finally {
                // The listener runs on the executor thread, not the main thread, so callers must
                // switch threads before touching UI.
                listener.onInitializationFinished();
            }
        });
    }

    public class LocalBinder extends Binder {
        public void startInitialization(InitializationListener listener) {
            InitializationService.this.startInitialization(listener);
        }
    }

    public interface InitializationListener {
        void onInitializationFinished();
    }
}
