/*
 * Parses a successful body as a DataContainer and delivers it, or an error, to a ContentReceiver
 * wrapped in a ContentResponseContainer. A null parse result, a container that reports an error
 * and malformed JSON each become exceptions. Only an error-free container is preprocessed and
 * passed on. Every exception is wrapped in a DataRequestException and, like results, leaves
 * through the base class's dispatcher.
 */
package com.prinorix.network.request;

import com.prinorix.entity.CODESObject;
import com.prinorix.network.ContentReceiver;
import com.prinorix.network.ContentResponseContainer;
import com.prinorix.network.DataContainer;
import com.prinorix.network.exception.BadDataException;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.exception.ServerException;
import com.google.gson.JsonSyntaxException;

public class ContentCallbackAdapter<T extends CODESObject> extends AbstractCallbackAdapter<DataContainer<T>> {

    private final ContentReceiver<T> contentReceiver;

    public ContentCallbackAdapter(ContentReceiver<T> contentReceiver) {
        this.contentReceiver = contentReceiver;
    }

    @Override
    protected void onSuccessfulResponseContentObtained(String url, String content) {
        try {
            // Gson receives the raw class, so T plays no part in how the contents are bound.
            final DataContainer<T> container = getGson().fromJson(content, DataContainer.class);
            // Gson returns null rather than throwing for empty content, hence this explicit check.
            if (container == null) {
                sendException(new BadDataException(new JsonSyntaxException("Empty response content")));
            } else if (container.hasError()) {
                sendException(new ServerException(container.getErrorDetails()));
            } else {
                // Preprocessing runs before dispatch, so receivers only ever see a preprocessed
                // container.
                container.preprocess();
                sendResult(container);
            }
        } catch (JsonSyntaxException | ClassCastException exception) {
            sendException(new BadDataException(exception));
        }
    }

    @Override
    protected void sendException(Exception exception) {
        dispatchToReceiverThread(() -> contentReceiver.onResponseReceived(ContentResponseContainer.forException(new DataRequestException(exception))));
    }

    @Override
    protected void sendResult(DataContainer<T> data) {
        dispatchToReceiverThread(() -> contentReceiver.onResponseReceived(ContentResponseContainer.forData(data)));
    }
}
