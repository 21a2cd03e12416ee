/*
 * Base OkHttp callback that turns a response into either a result or an exception for a subclass
 * to deliver. onResponse reads the body as a string. Non-success statuses become exceptions, using
 * a parsed ErrorResponse when the body allows it. Successful bodies go to the subclass's
 * onSuccessfulResponseContentObtained, which onCachedResponse also calls directly for stored
 * content. Subclasses deliver through dispatchToReceiverThread, which by default posts to the main
 * looper and can be switched to run inline.
 */
package com.prinorix.network.request;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.prinorix.network.RequestExecutor;
import com.prinorix.network.exception.DataRequestException;
import com.prinorix.network.parser.GsonFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

import java8.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class AbstractCallbackAdapter<T> implements Callback {

    private static final Consumer<Runnable> SYNCHRONOUS_RESULT_DISPATCHER = Runnable::run;

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final Gson gson;
    private Consumer<Runnable> resultDispatcher;

    public AbstractCallbackAdapter() {
        gson = GsonFactory.createGson();
        resultDispatcher = newMainThreadDispatcher();
    }

    protected abstract void sendException(Exception exception);

    protected abstract void sendResult(T t);

    @Override
    public void onFailure(Call call, IOException e) {
        sendException(e);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        final ResponseBody body = response.body();
        // The body is read fully and closed before any parsing, so every branch below works only
        // on the string.
        final String content = body.string();
        body.close();

        if (!response.isSuccessful()) {
            // An empty or missing error body skips parsing and gets the generic error.
            if (content != null && content.length() > 0) {
                try {
                    final RequestExecutor.ErrorResponse errorResponse = getGson().fromJson(content, RequestExecutor.ErrorResponse.class);
                    if (errorResponse != null) {
                        sendException(errorResponse.generateExceptionFromResponse(response));
                    } else {
                        sendException(new DataRequestException("unidentified server error"));
                    }
                } catch (IllegalStateException | JsonSyntaxException exception) {
                    sendException(new DataRequestException("unidentified server error"));
                }
            }  else {
                sendException(new DataRequestException("unidentified server error"));
            }
        } else {
            // The request URL is passed along so that subclasses, such as the caching one, can key
            // stored content by it.
            onSuccessfulResponseContentObtained(call.request().url().toString(), content);
        }
    }

    /**
     * Stored content skips all status checks and is handled exactly like a successful network
     * body.
     */
    public void onCachedResponse(String url, String content) {
        onSuccessfulResponseContentObtained(url, content);
    }

    protected abstract void onSuccessfulResponseContentObtained(String url, String content);

    protected void dispatchToReceiverThread(Runnable task) {
        resultDispatcher.accept(task);
    }

    protected Gson getGson() {
        return gson;
    }

    /**
     * Only dispatches made after this call use the new dispatcher.
     */
    protected void setReceiverThreadDispatcher(@NonNull Consumer<Runnable> resultDispatcher) {
        this.resultDispatcher = resultDispatcher;
    }

    /**
     * Runs each task on whichever thread calls dispatchToReceiverThread, which for an OkHttp
     * callback is the thread delivering the response.
     */
    protected Consumer<Runnable> newSameThreadDispatcher() {
        return SYNCHRONOUS_RESULT_DISPATCHER;
    }

    protected Consumer<Runnable> newMainThreadDispatcher() {
        return mainThreadHandler::post;
    }
}
