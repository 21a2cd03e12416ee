/*
 * Holds the outcome of a data request as either a value or a DataRequestException, never both and
 * never neither. getData hands back the value or rethrows the stored exception.
 */
package com.prinorix.network;

import com.prinorix.network.exception.DataRequestException;

public class ResponseContainer<T> {
    private final T data;
    private final DataRequestException storedException;

    public ResponseContainer(T data, DataRequestException error) {
        // Rejects the both-null and both-set cases, since each side is null exactly when the other
        // is not.
        if ((data == null) == (error == null)) {
            throw new IllegalArgumentException("either data or exception must be null");
        }
        storedException = error;
        this.data = data;
    }

    private void throwExceptionIfNeeded()
            throws DataRequestException {
        if (storedException != null) {
            throw storedException;
        }
    }

    public T getData()
            throws DataRequestException {
        throwExceptionIfNeeded();
        return data;
    }
}
