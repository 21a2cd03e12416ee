package com.connectsdk.service.capability;

/** Stands in for the casting library's capability base; only the priority type is named by the code. */
public interface CapabilityMethods {

    enum CapabilityPriorityLevel {
    }
}
