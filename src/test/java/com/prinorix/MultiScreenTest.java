package com.prinorix;

import com.connectsdk.core.AppInfo;
import com.connectsdk.discovery.DiscoveryProvider;
import com.connectsdk.discovery.DiscoveryProviderListener;
import com.connectsdk.discovery.provider.MultiScreenDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.MultiScreenService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;
import com.samsung.multiscreen.Service;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The project's MultiScreenDiscoveryProvider and MultiScreenService against the stand-in TV. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land-television")
public class MultiScreenTest {

    private final List<String> events = new ArrayList<>();
    private final List<JSONObject> answers = new ArrayList<>();

    @Test
    public void theProviderFindsTheTvAndTheServiceConnectsCommandsAndDisconnects() throws Exception {
        MultiScreenDiscoveryProvider provider = new MultiScreenDiscoveryProvider(RuntimeEnvironment.getApplication());
        List<ServiceDescription> found = new ArrayList<>();
        provider.addListener(new DiscoveryProviderListener() {
            @Override public void onServiceAdded(DiscoveryProvider p, ServiceDescription d) { found.add(d); }
            @Override public void onServiceRemoved(DiscoveryProvider p, ServiceDescription d) { events.add("removed"); }
            @Override public void onServiceDiscoveryFailed(DiscoveryProvider p, ServiceCommandError e) { events.add("failed"); }
        });
        provider.start();
        provider.start();
        settle();
        assertEquals(1, found.size());
        ServiceDescription tv = found.get(0);
        assertEquals(MultiScreenService.ID, tv.getServiceID());
        assertEquals(((Service) tv.getDevice()).getId(), tv.getUUID());
        assertEquals(((Service) tv.getDevice()).getUri().toString(), tv.getIpAddress());
        assertTrue(provider.isDiscovering());
        provider.rescan();
        settle();
        assertEquals("a rescan clears the cache, so the TV is reported again", 2, found.size());
        provider.stop();
        assertTrue(provider.isEmpty());
        assertFalse(provider.isDiscovering());

        MultiScreenService.setApplicationID("local.tvapp");
        MultiScreenService.setChannelID("local.channel");
        MultiScreenService service = new MultiScreenService(tv, new ServiceConfig());
        assertTrue(service.hasCapability("Launcher.MSF"));
        service.setListener(new DeviceService.DeviceServiceListener() {
            @Override public void onConnectionSuccess(DeviceService s) { events.add("connected"); }
            @Override public void onDisconnect(DeviceService s, ServiceCommandError e) { events.add("disconnected"); }
        });
        service.connect();
        settle();
        assertEquals(List.of("connected"), events);
        assertTrue(service.isConnected() && service.isTVConnected());
        service.connect();
        settle();
        assertEquals("connecting again to the connected TV relaunches nothing", List.of("connected"), events);

        Launcher.AppInfoListener listener = new Launcher.AppInfoListener() {
            @Override public void onSuccess(AppInfo info) { answers.add(info.getRawData()); }
            @Override public void onError(ServiceCommandError error) { events.add("error"); }
        };
        service.sendTVCommand("video://v1", listener);
        service.sendTVCommand("state://retrieve", listener);
        settle();
        assertEquals(2, answers.size());
        JSONObject video = answers.get(1).getJSONObject("state").getJSONObject("video");
        assertEquals("v1", video.getString("id"));
        assertTrue(video.getBoolean("is_playing"));

        service.disconnect();
        settle();
        assertEquals(List.of("connected", "disconnected"), events);
        assertFalse(service.isConnected() || service.isTVConnected());
        assertNull(service.getDevice());
        service.sendTVCommand("state://retrieve", listener);
        settle();
        assertEquals("nothing is sent once disconnected", 2, answers.size());
    }

    private static void settle() {
        for (int i = 0; i < 5; i++) AppHost.idle();
    }
}
