/*
 * Response holder for lists of content objects; the private constructors leave forData and
 * forException as the only way to build one, carrying either a data container with no exception or
 * an exception with no data.
 */
package com.prinorix.network;

import com.prinorix.entity.CODESObject;
import com.prinorix.network.exception.DataRequestException;

public class ContentResponseContainer<T extends CODESObject> extends ResponseContainer<DataContainer<T>>
{
    private ContentResponseContainer(DataContainer<T> data, DataRequestException e)
    {
        super(data, e);
    }

    private ContentResponseContainer(DataRequestException e)
    {
        super(null, e);
    }

    public static <T extends CODESObject> ContentResponseContainer<T> forData(DataContainer<T> container)
    {
        return new ContentResponseContainer<>(container, null);
    }

    public static <T extends CODESObject> ContentResponseContainer<T> forException(DataRequestException e)
    {
        return new ContentResponseContainer<T>(e);
    }


}
