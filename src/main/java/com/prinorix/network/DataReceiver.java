/*
 * Callback that receives a finished request's response container.
 */
package com.prinorix.network;

@java8.lang.FunctionalInterface
public interface DataReceiver<T>
{
    void onDataReceived(ResponseContainer<T> container);
}
