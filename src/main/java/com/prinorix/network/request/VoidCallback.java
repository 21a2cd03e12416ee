package com.prinorix.network.request;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Callback for requests whose answer is not used: the body is discarded, failures are logged.
 */
public class VoidCallback implements Callback {

    @Override
    public void onFailure(Call call, IOException e) {
        Timber.w(e, "request failed: %s", call.request().url());
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (!response.isSuccessful()) {
            Timber.w("request failed: %d %s", response.code(), call.request().url());
        }
        response.close();
    }
}
