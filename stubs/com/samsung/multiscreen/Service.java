package com.samsung.multiscreen;

import android.content.Context;
import android.net.Uri;

/**
 * Stands in for a multiscreen TV service. There is one, the TV of this machine (in-process), which
 * Search finds and which runs one TV app at a time (TvApp).
 */
public class Service {

    static final Service LOCAL = new Service("local-tv", "TV (this machine)", Uri.parse("http://127.0.0.1/multiscreen/"));

    private final String id;
    private final String name;
    private final Uri uri;
    private TvApp runningApp;

    private Service(String id, String name, Uri uri) {
        this.id = id;
        this.name = name;
        this.uri = uri;
    }

    public static Search search(Context context) {
        return new Search();
    }

    public Application createApplication(String appId, String channelId) {
        return new Application(this, appId);
    }

    /** Starts the app unless it is the one already running, whose state then carries on. */
    TvApp launch(String appId) {
        if (runningApp == null || !runningApp.id.equals(appId)) {
            runningApp = new TvApp(appId);
        }
        return runningApp;
    }

    void stopApp() {
        runningApp = null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return name + " " + uri;
    }
}
