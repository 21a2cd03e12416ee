package com.prinorix.network;

import com.prinorix.entity.CODESObject;

/**
 * Receives the result of a list request: a DataContainer of objects or the error that replaced it.
 */
@java8.lang.FunctionalInterface
public interface ContentReceiver<T extends CODESObject>
{
    void onResponseReceived(ContentResponseContainer<T> container);
}
