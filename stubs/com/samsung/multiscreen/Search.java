package com.samsung.multiscreen;

import android.os.Handler;
import android.os.Looper;

/** Stands in for the multiscreen search: starting it finds the TV of this machine (on the main thread). */
public class Search {

    public interface OnServiceFoundListener {
        void onFound(Service service);
    }

    public interface OnServiceLostListener {
        void onLost(Service service);
    }

    public interface OnStopListener {
        void onStop();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean searching;
    private OnServiceFoundListener foundListener;
    private OnStopListener stopListener;

    Search() {
    }

    public void setOnServiceFoundListener(OnServiceFoundListener listener) {
        foundListener = listener;
    }

    /** The TV of this machine is never lost. */
    public void setOnServiceLostListener(OnServiceLostListener listener) {
    }

    public void setOnStopListener(OnStopListener listener) {
        stopListener = listener;
    }

    public boolean isSearching() {
        return searching;
    }

    /** Starting and stopping finish at once. */
    public boolean isStarting() {
        return false;
    }

    public boolean isStopping() {
        return false;
    }

    public void start() {
        searching = true;
        handler.post(() -> {
            if (searching && foundListener != null) {
                foundListener.onFound(Service.LOCAL);
            }
        });
    }

    public void stop() {
        searching = false;
        if (stopListener != null) {
            handler.post(stopListener::onStop);
        }
    }
}
