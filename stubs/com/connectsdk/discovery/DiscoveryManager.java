package com.connectsdk.discovery;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;

import com.connectsdk.Utility;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.provider.MultiScreenDiscoveryProvider;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.MultiScreenService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the casting library's discovery manager. It runs MultiScreenDiscoveryProvider
 * (which finds the in-process TV of the multiscreen stand-in) and, on start, adds the cast
 * receiver of this machine. Devices are kept by UUID, one service each, until their service is lost.
 */
public class DiscoveryManager implements DiscoveryProviderListener {

    public enum PairingLevel {
        ON
    }

    private static DiscoveryManager instance;

    private final MultiScreenDiscoveryProvider multiScreen;
    private final Map<String, ConnectableDevice> devices = new LinkedHashMap<>();
    private final DataSetObservable deviceObservable = new DataSetObservable();

    private DiscoveryManager(Context context) {
        multiScreen = new MultiScreenDiscoveryProvider(context);
        multiScreen.addListener(this);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new DiscoveryManager(context.getApplicationContext());
        }
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            throw new Error("Call DiscoveryManager.init(Context) first");
        }
        return instance;
    }

    /** Services on this machine never ask to pair, so the level changes nothing. */
    public void setPairingLevel(PairingLevel pairingLevel) {
    }

    public void start() {
        multiScreen.start();
        ServiceDescription receiver = new ServiceDescription();
        receiver.setServiceID(CastService.ID);
        receiver.setUUID("cast-receiver-local");
        receiver.setFriendlyName("Cast receiver (this machine)");
        receiver.setModelName("In-process receiver");
        receiver.setIpAddress("127.0.0.1");
        onServiceAdded(null, receiver);
    }

    public void stop() {
        multiScreen.stop();
    }

    public List<ConnectableDevice> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public void registerDeviceObserver(DataSetObserver observer) {
        deviceObservable.registerObserver(observer);
    }

    public void unregisterDeviceObserver(DataSetObserver observer) {
        deviceObservable.unregisterObserver(observer);
    }

    @Override
    public void onServiceAdded(DiscoveryProvider provider, ServiceDescription description) {
        // A second description with a UUID already known is dropped here, so a device never gains
        // a second service, unlike the library, which adds the new service to the device it has
        // already found.
        if (devices.containsKey(description.getUUID())) {
            return;
        }
        DeviceService service;
        try {
            service = CastService.ID.equals(description.getServiceID())
                    ? new CastService(description, new ServiceConfig())
                    : new MultiScreenService(description, new ServiceConfig());
        } catch (InstantiationException e) {
            Utility.e("service not created: " + e);
            return;
        }
        ConnectableDevice device = new ConnectableDevice(description);
        device.addService(service);
        devices.put(description.getUUID(), device);
        deviceObservable.notifyChanged();
    }

    @Override
    public void onServiceRemoved(DiscoveryProvider provider, ServiceDescription description) {
        if (devices.remove(description.getUUID()) != null) {
            deviceObservable.notifyChanged();
        }
    }

    @Override
    public void onServiceDiscoveryFailed(DiscoveryProvider provider, ServiceCommandError error) {
        Utility.e("discovery failed: " + error.getMessage());
    }
}
