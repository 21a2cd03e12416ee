/*
 * Turns the Samsung multiscreen search into the connect-SDK discovery contract: start lazily
 * builds a single Search, whose found and lost callbacks keep a map of ServiceDescription objects
 * keyed by service id. The first sighting of an id adds an entry and notifies every registered
 * listener on the UI thread, and a lost id removes it and notifies them too. The running flag
 * keeps start and stop idempotent. Stopping also empties the map, so a restart reports each device
 * as newly added again.
 */
package com.connectsdk.discovery.provider;

import android.content.Context;

import com.connectsdk.Utility;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.DiscoveryProviderListener;
import com.connectsdk.service.MultiScreenService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.samsung.multiscreen.Search;
import com.samsung.multiscreen.Service;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiScreenDiscoveryProvider implements DiscoveryProvider {

    /**
     * Created on the first start and reused afterwards, so its found and lost listeners are
     * attached only once.
     */
    private Search search = null;
    private Context context = null;
    private boolean isRunning;

    /**
     * Keyed by the multiscreen service id; both the found and lost callbacks and isEmpty read it.
     */
    ConcurrentHashMap<String, ServiceDescription> foundServices = new ConcurrentHashMap<String, ServiceDescription>();
    CopyOnWriteArrayList<DiscoveryProviderListener> serviceListeners;

    public MultiScreenDiscoveryProvider(Context context) {
        // Initial capacity 8, load factor 0.75 and concurrency level 2.
        foundServices = new ConcurrentHashMap<String, ServiceDescription>(8, 0.75f, 2);
        serviceListeners = new CopyOnWriteArrayList<DiscoveryProviderListener>();
        this.context = context;
    }

    /**
     * Returns false before the first start, because no Search exists yet.
     */
    public boolean isDiscovering() {
        return (search != null && search.isSearching()) ? true : false;
    }

    @Override
    public void start() {
        if (!isRunning) {
            Utility.d("startDiscovery");
            if (search == null) {
                search = Service.search(context);
                search.setOnServiceFoundListener(mOnServiceFoundListener);
                search.setOnServiceLostListener(mOnServiceLostListener);
            }

            // Skips calling start on a search that is already searching or starting, but still
            // marks the provider as running.
            if (!search.isSearching() && !search.isStarting()) {
                search.start();
            }
            isRunning = true;
        }
    }

    /**
     * Has no effect before the first start, since the Search is only created there.
     */
    public void setDiscoveryOnStopListener(Search.OnStopListener listener) {
        if (search != null) {
            search.setOnStopListener(listener);
        }
    }

    @Override
    public void stop() {
        if (isRunning) {
            Utility.d("stopDiscovery");
            if (search != null) {
                // The search is stopped only when it is searching and not already stopping, and
                // any exception from stop is swallowed.
                if (search.isSearching()) {
                    if (!search.isStopping()) {
                        try { search.stop(); } catch(Exception e){};
                    }
                }
            }
            isRunning = false;
        }

        // Runs even when the provider was not running, and clears the map without telling
        // listeners that the services were removed.
        foundServices.clear();
    }

    @Override
    public void restart() {
        stop();
        start();
    }

    @Override
    public void rescan() {
        restart();
    }

    @Override
    public void reset() {
        foundServices.clear();
        stop();
    }

    @Override
    public void addListener(DiscoveryProviderListener listener) {
        serviceListeners.add(listener);
    }

    @Override
    public void removeListener(DiscoveryProviderListener listener) {
        serviceListeners.remove(listener);
    }

    @Override
    public void addDeviceFilter(DiscoveryFilter filter) {
		// at this time the MultiScreenDiscovery doesn't support any filter
	}

    @Override
    public void removeDeviceFilter(DiscoveryFilter filter) {
		// at this time the MultiScreenDiscovery doesn't support any filter

	}

    @Override
    public void setFilters(List<DiscoveryFilter> filters) {
		// at this time the MultiScreenDiscovery doesn't support any filter
	}

    @Override
    public boolean isEmpty() {
        return foundServices.isEmpty();
    }

    private Search.OnServiceFoundListener mOnServiceFoundListener = new Search.OnServiceFoundListener() {
        @Override
        public void onFound(Service service) {
            Utility.d("Service onFound: " + service);
            String uid = service.getId();
            ServiceDescription serviceDescription = foundServices.get(uid);

            // Only the first sighting of an id notifies listeners; later sightings update the same
            // description object in place, which listeners already hold.
            if(serviceDescription == null) {
                serviceDescription = new ServiceDescription();

                updateServiceDescription(serviceDescription, service);

                foundServices.put(uid, serviceDescription);
                notifyListenersThatServiceAdded(serviceDescription);
            } else {
                updateServiceDescription(serviceDescription, service);
            }
        }
    };

    private Search.OnServiceLostListener mOnServiceLostListener = new Search.OnServiceLostListener() {
        @Override
        public void onLost(Service service) {
            String uid = service.getId();
            ServiceDescription serviceDescription = foundServices.get(uid);

            // Ids that were never recorded, or were cleared by stop, are ignored.
            if (serviceDescription != null) {
                foundServices.remove(uid);
                notifyListenersThatServiceLost(serviceDescription);
            }
        }
    };

    private void notifyListenersThatServiceAdded(final ServiceDescription serviceDescription) {
        // Delivery is posted to the UI thread; the copy-on-write list iterates over a snapshot, so
        // listeners added or removed during dispatch do not disturb the loop.
        Util.runOnUI(new Runnable() {

            @Override
            public void run() {
                for (DiscoveryProviderListener listener : serviceListeners) {
                    listener.onServiceAdded(MultiScreenDiscoveryProvider.this, serviceDescription);
                }
            }
        });
    }

    private void notifyListenersThatServiceLost(final ServiceDescription serviceDescription) {
        Util.runOnUI(new Runnable() {

            @Override
            public void run() {
                for(DiscoveryProviderListener listener : serviceListeners) {
                    listener.onServiceRemoved(MultiScreenDiscoveryProvider.this, serviceDescription);
                }
            }
        });
    }

    private void notifyListenersThatDiscoveryFailed(final ServiceCommandError error) {
        Util.runOnUI(new Runnable() {

            @Override
            public void run() {
                for(DiscoveryProviderListener listener : serviceListeners) {
                    listener.onServiceDiscoveryFailed(MultiScreenDiscoveryProvider.this, error);
                }
            }
        });
    }

    private void updateServiceDescription(ServiceDescription serviceDescription, Service service) {
        String uid = service.getId();

        // The raw Service is stored as the device; MultiScreenService.connect later casts
        // getDevice back to Service.
        serviceDescription.setDevice(service);
        serviceDescription.setFriendlyName(service.getName());
        // The whole service URI string is stored as the address, not just the host.
        serviceDescription.setIpAddress(service.getUri().toString());
        serviceDescription.setServiceID(MultiScreenService.ID);
        serviceDescription.setUUID(uid);
    }
}
