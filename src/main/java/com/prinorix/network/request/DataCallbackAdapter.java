/*
 * Parses a successful body into an instance of a caller-given class and delivers it, or an
 * exception, to a DataReceiver inside a ResponseContainer. The body must be a JSON object. An
 * "error" member marks failure even when the HTTP status was successful, and it is read either as
 * an ErrorDetails object or as a plain message. Otherwise the whole object is bound to dataClass,
 * preprocessed first if it implements Preprocessable. Parse and cast failures become
 * BadDataException.
 */
package com.prinorix.network.request;

import com.prinorix.network.DataReceiver;
import com.prinorix.network.ErrorDetails;
import com.prinorix.network.Preprocessable;
import com.prinorix.network.ResponseContainer;
import com.prinorix.network.exception.BadDataException;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.exception.ServerException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

public class DataCallbackAdapter<T> extends AbstractCallbackAdapter<T> {

    private static final String ERROR_ELEMENT_NAME = "error";

    private final DataReceiver<T> dataReceiver;
    private final Class<T> dataClass;

    public DataCallbackAdapter(Class<T> dataClass, DataReceiver<T> dataReceiver) {
        this.dataReceiver = dataReceiver;
        this.dataClass = dataClass;
    }

    @Override
    protected void onSuccessfulResponseContentObtained(String url, String content) {
        final JsonParser parser = new JsonParser();
        try {
            // A body that is valid JSON but not an object, such as an array, throws
            // IllegalStateException here, which the catch below turns into bad data.
            final JsonObject jsonResult = parser.parse(content).getAsJsonObject();
            if (jsonResult.has(ERROR_ELEMENT_NAME)) {
                final JsonElement errorElement = jsonResult.get(ERROR_ELEMENT_NAME);
                if (errorElement.isJsonObject()) {
                    final ErrorDetails details = getGson().fromJson(errorElement, ErrorDetails.class);
                    sendException(new ServerException(details));
                } else {
                    // A non-object error value is read as text. For example, {"error":"expired"}
                    // yields a ServerException built from "expired" and 0.
                    final String errorDescription = errorElement.getAsString();
                    sendException(new ServerException(errorDescription, 0));
                }
            } else {
                final T resultObject = getGson().fromJson(jsonResult, dataClass);
                if (resultObject instanceof Preprocessable) {
                    ((Preprocessable) resultObject).preprocess();
                }
                sendResult(resultObject);
            }
        } catch (JsonSyntaxException | ClassCastException | IllegalStateException exception) {
            sendException(new BadDataException(exception));
        }
    }

    @Override
    protected void sendException(Exception exception) {
        // Failures carry a null value and an exception, while sendResult carries the value and a
        // null exception, so exactly one side is set.
        dispatchToReceiverThread(() -> dataReceiver.onDataReceived(new ResponseContainer<>(null, new DataRequestException(exception))));
    }

    @Override
    protected void sendResult(T data) {
        dispatchToReceiverThread(() -> dataReceiver.onDataReceived(new ResponseContainer<>(data, null)));
    }
}
