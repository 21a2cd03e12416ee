package com.connectsdk.device;

import com.connectsdk.core.Util;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the casting library's device: its services, their capabilities, and the
 * listeners told when every service is connected (ready) or one disconnects.
 */
public class ConnectableDevice implements DeviceService.DeviceServiceListener {

    private final ServiceDescription description;
    private final List<DeviceService> services = new CopyOnWriteArrayList<>();
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();

    public ConnectableDevice(ServiceDescription description) {
        this.description = description;
    }

    public void addService(DeviceService service) {
        services.add(service);
        service.setListener(this);
    }

    public Collection<DeviceService> getServices() {
        return services;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    public void connect() {
        boolean pending = false;
        for (DeviceService service : services) {
            if (service.isConnectable() && !service.isConnected()) {
                pending = true;
                service.connect();
            }
        }
        if (!pending) {
            Util.runOnUI(() -> onConnectionSuccess(null));
        }
    }

    public void disconnect() {
        for (DeviceService service : services) {
            service.disconnect();
        }
    }

    /**
     * With no services this stub reports false, unlike the library, which counts the connected and
     * unconnectable services and returns true when that count reaches the number of services, so
     * an empty device counts as connected there.
     */
    public boolean isConnected() {
        for (DeviceService service : services) {
            if (service.isConnectable() && !service.isConnected()) {
                return false;
            }
        }
        return !services.isEmpty();
    }

    /** Services on this machine never ask to pair. */
    public void sendPairingKey(String pairingKey) {
    }

    /** Services on this machine never ask to pair. */
    public void cancelPairing() {
    }

    public String getFriendlyName() {
        return description.getFriendlyName();
    }

    public String getModelName() {
        return description.getModelName();
    }

    public String getIpAddress() {
        return description.getIpAddress();
    }

    public boolean hasCapability(String capability) {
        for (DeviceService service : services) {
            if (service.hasCapability(capability)) {
                return true;
            }
        }
        return false;
    }

    public MediaPlayer getMediaPlayer() {
        return find(MediaPlayer.class);
    }

    public MediaControl getMediaControl() {
        return find(MediaControl.class);
    }

    public VolumeControl getVolumeControl() {
        return find(VolumeControl.class);
    }

    private <T> T find(Class<T> capability) {
        for (DeviceService service : services) {
            if (capability.isInstance(service)) {
                return capability.cast(service);
            }
        }
        return null;
    }

    @Override
    public void onConnectionSuccess(DeviceService service) {
        if (isConnected()) {
            for (ConnectableDeviceListener listener : listeners) {
                listener.onDeviceReady(this);
            }
        }
    }

    @Override
    public void onDisconnect(DeviceService service, ServiceCommandError error) {
        for (ConnectableDeviceListener listener : listeners) {
            listener.onDeviceDisconnected(this);
        }
    }

    @Override
    public String toString() {
        return getFriendlyName();
    }
}
