package com.prinorix.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor slot for the Stetho inspector. Stetho is not part of this build, so the
 * request simply proceeds.
 */
public class StethoDelegatingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
