package com.connectsdk.service.command;

/** Stands in for the casting library's error of a device command. */
public class ServiceCommandError extends Exception {

    public ServiceCommandError(String message) {
        super(message);
    }
}
