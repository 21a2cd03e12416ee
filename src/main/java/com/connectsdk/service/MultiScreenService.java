/*
 * Exposes a discovered Samsung multiscreen Service as a connect-SDK device service. connect takes
 * the Service that discovery stored in the ServiceDescription, creates an Application on it from
 * the static application and channel ids, and connects to it. The inherited connected flag is set
 * by the channel's connect callback and cleared by its disconnect and error callbacks, which tell
 * the device listener on the UI thread. Messages on the "command" channel are parsed as JSON and
 * handed, wrapped in an AppInfo, to the listener passed to the most recent sendTVCommand. The ids
 * must be set before connect, because launchApplication reads them when it creates the
 * Application.
 */
package com.connectsdk.service;

import android.util.Log;

import com.connectsdk.Utility;
import com.connectsdk.core.AppInfo;
import com.connectsdk.core.Util;
import com.connectsdk.discovery.DiscoveryFilter;
import com.connectsdk.service.capability.CapabilityMethods;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.service.sessions.LaunchSession;
import com.samsung.multiscreen.Application;
import com.samsung.multiscreen.Channel;
import com.samsung.multiscreen.Client;
import com.samsung.multiscreen.Message;
import com.samsung.multiscreen.Result;
import com.samsung.multiscreen.Service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiScreenService extends DeviceService implements Launcher
{
    public final static String ID = "MultiScreen";
    /**
     * Static, so every instance shares one application id and one channel id; both start out
     * empty.
     */
    static String applicationID = "";
    static String channelID = "";
    private boolean isExisting = false;
    /**
     * Kept so connect can read the device Service placed there by discovery.
     */
    private ServiceDescription serviceDescription = null;
    private Service service;
    private Application mMultiscreenApp;

    public MultiScreenService(ServiceDescription serviceDescription,
            ServiceConfig serviceConfig) throws InstantiationException {
        super(serviceDescription, serviceConfig);
        this.serviceDescription = serviceDescription;
    }
    
    /**
     * A null service is stored but nothing is launched.
     */
    private void updateServiceAndConnect(Service service) {
        this.service = service;
        if (this.service != null) {
            launchApplication();
        }
    }
    
    public static void setApplicationID (String appID) {
        applicationID = appID;
    }
    public static String getApplicationID () {
        return applicationID;
    }

    public static void setChannelID (String chID) {
        channelID = chID;
    }
    public static String getChannelID () {
        return channelID;
    }
    
    public void launchApplication () {
        if (service != null) {
            // Each call creates a new Application and registers fresh listeners on it, replacing
            // the previous one, which is first detached from its listeners and disconnected while
            // the TV app keeps running.
            if (mMultiscreenApp != null) {
                mMultiscreenApp.setOnDisconnectListener(null);
                mMultiscreenApp.setOnConnectListener(null);
                mMultiscreenApp.setOnErrorListener(null);
                mMultiscreenApp.removeOnMessageListener("command", onCommandListener);
                mMultiscreenApp.disconnect(false, null);
            }
            // Reads the static ids at this moment, so changing them later only affects the next
            // launch.
            mMultiscreenApp = service.createApplication(applicationID, channelID);
            // 20 * 1000 = 20000 ms.
            mMultiscreenApp.setConnectionTimeout(20 * 1000); // 20 second connection timeout
            mMultiscreenApp.setOnDisconnectListener(new Channel.OnDisconnectListener() {
    
                @Override
                public void onDisconnect(Client client) {
                    // The device listener is told only when a non-null client drops while the
                    // service counted as connected; the flag is cleared in either case.
                    if (client != null) {
                        if (connected) {
                            Util.runOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    if (getListener() != null) {
                                        getListener().onDisconnect(MultiScreenService.this, null);
                                    }
                                }
                            });
                        }
                        
                        connected = false;
                    }
                }
            });
            
            mMultiscreenApp.setOnConnectListener(new Channel.OnConnectListener() {
                
                @Override
                public void onConnect(com.samsung.multiscreen.Client client) {
                    // This callback, not the success result of connect, is what marks the service
                    // connected.
                    connected = true;
                    reportConnected(true);
                }
            });
    
            mMultiscreenApp.setOnErrorListener(new Channel.OnErrorListener() {
                
                @Override
                public void onError(com.samsung.multiscreen.Error error) {
                    Log.e("CONNECTSDK", "setOnErrorListener: " + error.toString());
                    // Same pattern as the disconnect callback: notify only if previously
                    // connected, then clear the flag.
                    if (connected) {
                        Util.runOnUI(new Runnable() {
                            @Override
                            public void run() {
                                if (getListener() != null) {
                                    getListener().onDisconnect(MultiScreenService.this, null);
                                }
                            }
                        });
                    }
                    
                    connected = false;
                }
            });
            mMultiscreenApp.addOnMessageListener("command", onCommandListener);
    
            // Connects with no attributes and a 30000 ms timeout. Success needs no work here
            // because onConnect already sets the flag, and a failure is only logged, leaving the
            // flag unchanged.
            mMultiscreenApp.connect(null, 30 * 1000, new Result<Client>() {
    
                @Override
                public void onSuccess(Client client) {
                }
    
                @Override
                public void onError(com.samsung.multiscreen.Error error) {
                    Log.e("CONNECTSDK", "connect onError: " + error.toString());
                }
            });
        }
    }
    
    public void sendTVCommand(Object obj, AppInfoListener appInfoListener) {
        // The "broadcast" target sends the object to all clients on the channel. When the app is
        // not connected, the object is dropped without any callback.
        if (mMultiscreenApp != null && mMultiscreenApp.isConnected()) {
            mMultiscreenApp.publish("command", obj, "broadcast");
        }
        // Stored whether or not anything was published, so replies are routed to the most recent
        // caller's listener.
        this.appInfoListener = appInfoListener;
    }
    
    public boolean isTVConnected () {
        // True only when a device Service is held and its Application reports connected.
        if (service != null) {
            if (mMultiscreenApp != null && mMultiscreenApp.isConnected()) {
                return true;
            } else {
            return false;
            }
        } else {
            return false;
        }
    }
    
    private Channel.OnMessageListener onCommandListener = new Channel.OnMessageListener() {
        @Override
        public void onMessage(Message msg) {
            if (msg != null && msg.getData() != null) {
                try {
                    // The data is converted to text before parsing; data that is not valid JSON
                    // prints a stack trace and the listener is not called.
                    final JSONObject jsonObject = new JSONObject(msg.getData().toString());
                    
                    AppInfo appInfo = new AppInfo () {
                        {
                            // The id and name are fixed literal strings; the message content is
                            // carried only in the raw data.
                            setId("id");
                            setName("name");
                            setRawData(jsonObject);
                        }
                    };
                    Util.postSuccess(appInfoListener, appInfo);
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }      
    };
 
    @Override
    public boolean isConnectable()
    {
        return true;
    }

    @Override
    public boolean isConnected()
    {
        return connected;
    }

    @Override
    public void connect()
    {
        final Service service = (Service)serviceDescription.getDevice();

        // With no previous service, the device is adopted and launched directly. For the same
        // device, the app is relaunched only if its channel is not connected. For a different
        // device, the old app is disconnected first, and the new device is adopted in the callback
        // whether that disconnect succeeds or fails.
        if (this.service != null) {
            if (this.service.equals(service)) { // same device as before
                if (!mMultiscreenApp.isConnected()) {
                    launchApplication();
                } else {
                    // don't relaunch as already connected to the same Multiscreen device
                }
            } else {
                if (mMultiscreenApp != null && mMultiscreenApp.isConnected()) {
                    mMultiscreenApp.disconnect(true, new Result<Client>() {
                        @Override
                        public void onSuccess(Client client) {
                            updateServiceAndConnect(service);
                        }
                        
                        @Override
                        public void onError(com.samsung.multiscreen.Error error) {
                            Utility.e("disconnect onError: " + error.getMessage());
                            updateServiceAndConnect(service);
                        }
                    });
                } else {
                    updateServiceAndConnect(service);
                }
            }
        } else {
            updateServiceAndConnect(service);
        }
    }

    @Override
    public void disconnect() {
        // Does nothing unless connected. Clearing the service makes the next connect take the
        // no-previous-service branch and launch afresh.
        if (connected) {
            if (isTVConnected()) {
                mMultiscreenApp.disconnect();
            }
            
            service = null;
            connected = false;

            if (mServiceReachability != null)
                mServiceReachability.stop();

            Util.runOnUI(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onDisconnect(MultiScreenService.this, null);
                }
            });
        }
    }

    public static DiscoveryFilter discoveryFilter()
    {
        // The DIAL multiscreen search target, paired with ID so that matching descriptions map to
        // this service class.
        return new DiscoveryFilter(ID, "urn:dial-multiscreen-org:service:dial:1");
    }

    public Service getDevice()
    {
        return service;
    }

    @Override
    protected void updateCapabilities()
    {
        List<String> capabilities = new ArrayList<String>();

        // Every media player capability plus two launcher entries is advertised, even though most
        // launcher methods below do nothing.
        for (String capability : MediaPlayer.Capabilities) {
            capabilities.add(capability);
        }
 
        capabilities.add("Launcher.App.Close");
        capabilities.add("Launcher.MSF");

        setCapabilities(capabilities);
    }

    @Override
    public Launcher getLauncher()
    {
        // Returns null, so callers asking for the launcher this way get none, despite the class
        // implementing Launcher.
        return null;
    }

    @Override
    public CapabilityMethods.CapabilityPriorityLevel getLauncherCapabilityLevel() {
        return null;
    }

    /**
     * These launcher operations have empty bodies and never invoke the listener they receive.
     */
    @Override
    public void launchAppWithInfo(AppInfo appInfo,
            AppLaunchListener listener) {
        
    }

    @Override
    public void launchAppWithInfo(AppInfo appInfo, Object params,
            AppLaunchListener listener) {
        
    }

    @Override
    public void launchApp(String appId, AppLaunchListener listener) {
        
    }

    @Override
    public void closeApp(LaunchSession launchSession,
            ResponseListener<Object> listener) {
        
    }

    @Override
    public void getAppList(AppListListener listener) {
        
    }

    @Override
    public void getRunningApp(AppInfoListener listener) {
        
    }

    @Override
    public ServiceSubscription<AppInfoListener> subscribeRunningApp(
            AppInfoListener listener) {
        return null;
    }

    @Override
    public void getAppState(LaunchSession launchSession, AppStateListener listener) {
        
    }

    @Override
    public ServiceSubscription<AppStateListener> subscribeAppState(
            LaunchSession launchSession, AppStateListener listener) {
        return null;
    }

    @Override
    public void launchBrowser(String url, AppLaunchListener listener) {
        
    }

    @Override
    public void launchYouTube(String contentId, AppLaunchListener listener) {
        
    }

    @Override
    public void launchYouTube(String contentId, float startTime,
            AppLaunchListener listener) {
        
    }

    @Override
    public void launchNetflix(String contentId, AppLaunchListener listener) {
        
    }

    @Override
    public void launchHulu(String contentId, AppLaunchListener listener) {
        
    }

    @Override
    public void launchAppStore(String appId, AppLaunchListener listener) {
        
    }
    
    /**
     * A single slot that each sendTVCommand overwrites and the command message listener reads.
     */
    private AppInfoListener appInfoListener;
}
