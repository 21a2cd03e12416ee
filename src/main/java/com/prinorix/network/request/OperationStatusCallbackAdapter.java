/*
 * Reports whether a server operation succeeded, delivering true or an exception to a DataReceiver.
 * A successful body must be a JSON object. An "error" member turns it into a ServerException,
 * built from ErrorDetails when the member is an object or from its text otherwise. Any other
 * object counts as success without its members being read. makeSynchronous switches delivery from
 * the main looper to the thread handling the response.
 */
package com.prinorix.network.request;

import com.prinorix.network.DataReceiver;
import com.prinorix.network.ErrorDetails;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.exception.ServerException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

public class OperationStatusCallbackAdapter extends AbstractCallbackAdapter<Boolean> {

    private static final String ERROR_ELEMENT_NAME = "error";

    private final DataReceiver<Boolean> dataReceiver;

    public OperationStatusCallbackAdapter(DataReceiver<Boolean> dataReceiver) {
        this.dataReceiver = dataReceiver;
    }

    @Override
    protected void onSuccessfulResponseContentObtained(String url, String content) {
        final JsonParser parser = new JsonParser();
        final JsonObject jsonResult;
        try {
            jsonResult = parser.parse(content).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            // Parse failures are passed on as they are, not as BadDataException, though
            // sendException still wraps them in DataRequestException.
            sendException(e);
            return;
        }

        if (jsonResult.has(ERROR_ELEMENT_NAME)) {
            final JsonElement errorElement = jsonResult.get(ERROR_ELEMENT_NAME);
            if (errorElement.isJsonObject()) {
                final ErrorDetails details = getGson().fromJson(errorElement, ErrorDetails.class);
                sendException(new ServerException(details));
            } else {
                sendException(new ServerException(errorElement.getAsString(), 0));
            }
        } else {
            // Success is always reported as true; false is never sent, and failure arrives only as
            // an exception.
            sendResult(true);
        }
    }

    @Override
    protected void sendException(Exception exception) {
        dispatchToReceiverThread(() -> dataReceiver.onDataReceived(new ResponseContainer<>(null, new DataRequestException(exception))));
    }

    @Override
    protected void sendResult(Boolean result) {
        dispatchToReceiverThread(() -> dataReceiver.onDataReceived(new ResponseContainer<>(result, null)));
    }

    /**
     * This must be called before the response arrives to take effect, since only later dispatches
     * use the new dispatcher.
     */
    public void makeSynchronous() {
        setReceiverThreadDispatcher(newSameThreadDispatcher());
    }
}
