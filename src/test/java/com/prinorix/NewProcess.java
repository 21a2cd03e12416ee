package com.prinorix;

import com.prinorix.app.AppInitializer;
import com.prinorix.ui.CODESMainActivity;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Robolectric keeps static state between the tests of a JVM, where a device starts a new process:
 * this clears what a second start trips over (AppInitializer's once-a-process flag, the default
 * EventBus with the last run's subscribers).
 */
final class NewProcess {

    private NewProcess() {
    }

    static CODESMainActivity launch() {
        reset();
        return AppHost.launch(null);
    }

    static void reset() {
        try {
            Field initialized = AppInitializer.class.getDeclaredField("APP_INITIALIZED");
            initialized.setAccessible(true);
            ((AtomicBoolean) initialized.get(null)).set(false);
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
