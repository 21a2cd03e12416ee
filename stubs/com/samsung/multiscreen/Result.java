package com.samsung.multiscreen;

/** Stands in for the multiscreen result callback. */
public interface Result<T> {

    void onSuccess(T result);

    void onError(Error error);
}
