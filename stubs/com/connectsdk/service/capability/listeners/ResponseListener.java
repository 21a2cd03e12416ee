package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

/** Stands in for the casting library's answer callback of a device command. */
public interface ResponseListener<T> {

    void onSuccess(T object);

    void onError(ServiceCommandError error);
}
