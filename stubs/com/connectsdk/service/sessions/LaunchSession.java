package com.connectsdk.service.sessions;

import com.connectsdk.core.Util;
import com.connectsdk.service.capability.listeners.ResponseListener;

/** Stands in for the casting library's handle of media launched on a device; close ends it there. */
public class LaunchSession {

    private final Runnable closer;

    public LaunchSession(Runnable closer) {
        this.closer = closer;
    }

    public void close(ResponseListener<Object> listener) {
        closer.run();
        Util.postSuccess(listener, null);
    }
}
