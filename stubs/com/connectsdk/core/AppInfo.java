package com.connectsdk.core;

import org.json.JSONObject;

/** Stands in for the casting library's description of an app on a device, with its raw reply. */
public class AppInfo {

    private String id;
    private String name;
    private JSONObject rawData;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRawData(JSONObject rawData) {
        this.rawData = rawData;
    }

    public JSONObject getRawData() {
        return rawData;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
