package com.connectsdk.service.config;

/** Stands in for the casting library's stored settings of a service; services on this machine need none. */
public class ServiceConfig {
}
