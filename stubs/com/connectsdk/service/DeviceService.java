package com.connectsdk.service;

import com.connectsdk.core.Util;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the casting library's base of a device service: connection state, capabilities
 * and the listener (the device) told of connects and disconnects on the main thread.
 */
public class DeviceService {

    public enum PairingType {
        FIRST_SCREEN, PIN_CODE
    }

    public interface DeviceServiceListener {
        void onConnectionSuccess(DeviceService service);

        void onDisconnect(DeviceService service, ServiceCommandError error);
    }

    public interface Reachability {
        void stop();
    }

    protected boolean connected;
    protected DeviceServiceListener listener;
    /** Services on this machine are always reachable, so the stand-ins set none. */
    protected Reachability mServiceReachability;
    private List<String> capabilities = new ArrayList<>();

    /**
     * Both arguments are dropped here, while the library's service keeps them for its description
     * and config getters; only updateCapabilities runs.
     */
    public DeviceService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        updateCapabilities();
    }

    protected void updateCapabilities() {
    }

    protected void setCapabilities(List<String> capabilities) {
        this.capabilities = capabilities;
    }

    public boolean hasCapability(String capability) {
        return capabilities.contains(capability);
    }

    public DeviceServiceListener getListener() {
        return listener;
    }

    public void setListener(DeviceServiceListener listener) {
        this.listener = listener;
    }

    public boolean isConnectable() {
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void connect() {
        connected = true;
        reportConnected(true);
    }

    public void disconnect() {
        connected = false;
        Util.runOnUI(() -> {
            if (listener != null) {
                listener.onDisconnect(this, null);
            }
        });
    }

    protected void reportConnected(final boolean ready) {
        Util.runOnUI(() -> {
            if (ready && listener != null) {
                listener.onConnectionSuccess(this);
            }
        });
    }
}
