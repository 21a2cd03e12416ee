package com.connectsdk.service.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stands in for the casting library's subscription: the listeners a device notifies of changes. */
public class ServiceSubscription<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void addListener(T listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }

    public List<T> getListeners() {
        return listeners;
    }
}
