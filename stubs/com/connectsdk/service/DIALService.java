package com.connectsdk.service;

import com.connectsdk.Utility;
import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/** Stands in for the casting library's app-launch service; no device on this machine offers it. */
public class DIALService extends DeviceService {

    public DIALService(ServiceDescription serviceDescription, ServiceConfig serviceConfig) {
        super(serviceDescription, serviceConfig);
    }

    public static void registerApp(String appId) {
        Utility.d("DIAL app registered: " + appId);
    }
}
