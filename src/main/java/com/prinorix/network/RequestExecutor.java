/*
 * Runs HTTP requests against one configured host through a single OkHttp client whose dispatcher
 * uses a fixed pool of four threads, backed by OkHttp's own disk cache plus a separate file cache
 * of response bodies (LocalCache). Paged data loads check LocalCache first when the caller allows
 * it and serve a fresh body from a pool thread. Otherwise, or when that read misses, they go to
 * the network through CachingContentCallbackAdapter, which is handed the local cache. Other
 * callers get a RequestPrototype seeded with the network config, base URI and cache validity
 * interval, then run it either queued on the pool or blocking on their own thread.
 */
package com.prinorix.network;

import android.content.Context;
import android.net.Uri;

import com.prinorix.entity.CODESObject;
import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.configuration.NetworkRequest;
import com.prinorix.network.cache.CacheMissException;
import com.prinorix.network.cache.LocalCache;
import com.prinorix.network.exception.ServerException;
import com.prinorix.network.request.CachingContentCallbackAdapter;
import com.prinorix.network.request.ContentCallbackAdapter;
import com.prinorix.network.request.RequestPrototype;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import timber.log.Timber;

public class RequestExecutor {
    private static final int NETWORK_TIMEOUT = 30;
    private static final int WORKING_THREADS_NUMBER = 4;
    /**
     * 50 MiB, i.e. 52,428,800 bytes; the product of int literals fits in an int before widening to
     * long.
     */
    private static final long MAX_CACHE_SIZE = 50 * 1024 * 1024;
    private static final String CACHE_FOLDER = "okhttp_cache";
    private static final Pattern PROTOCOL_PATTERN = Pattern.compile("(\\w*):.*");

    private final ExecutorService threadPool;
    private final Cache networkCache;
    private final LocalCache localCache;
    private final Uri baseUri;
    private final OkHttpClient client;
    private final Network network;
    private final int cacheValidityInterval;

    public RequestExecutor(Context context, Network network, int cacheValidityInterval) {
        // The same pool backs OkHttp's dispatcher and the cache reads submitted in loadDataAsync,
        // so both kinds of work share these four threads.
        this.threadPool = Executors.newFixedThreadPool(WORKING_THREADS_NUMBER);
        this.network = network;
        this.cacheValidityInterval = cacheValidityInterval;
        baseUri = createBaseUri(network);
        // OkHttp's HTTP cache gets its own subfolder; LocalCache uses a different folder under the
        // same cache directory, so the two never share files.
        networkCache = new Cache(new File(context.getCacheDir(), CACHE_FOLDER), MAX_CACHE_SIZE);
        // LocalCache compares this interval against System.currentTimeMillis, so it is taken as
        // milliseconds.
        localCache = new LocalCache(context.getCacheDir(), cacheValidityInterval);
        // The URL logger is an application interceptor and runs once per call, even when OkHttp
        // answers from its cache; network interceptors run only for requests that reach the
        // network.
        client = new OkHttpClient.Builder()
                .followRedirects(true)
                .followSslRedirects(true)
                .dispatcher(new Dispatcher(threadPool))
                .addInterceptor(new UrlLoggingInterceptor())
                .addNetworkInterceptor(new StethoDelegatingInterceptor())
                .readTimeout(RequestExecutor.NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(RequestExecutor.NETWORK_TIMEOUT, TimeUnit.SECONDS)
                .cache(networkCache)
                .build();
    }

    /**
     * encodedAuthority takes the host string as-is, so a value such as "host:8080" keeps its port.
     */
    private static Uri createBaseUri(Network network) {
        String scheme = getSchemeFromProtocol(network.getProtocol());
        return new Uri.Builder()
                .scheme(scheme)
                .encodedAuthority(network.getHost())
                .build();
    }

    /**
     * Input that does not match is returned unchanged; "https" has no colon and comes back as
     * "https".
     */
    private static String getSchemeFromProtocol(String protocol) {
        Matcher matcher = PROTOCOL_PATTERN.matcher(protocol);
        return matcher.matches() ? matcher.group(1) : protocol;
    }

    /**
     * Caching stays allowed because DataRequestParameters defaults allowCaching to true.
     */
    public <T extends CODESObject>
    void loadDataAsync(NetworkRequest request, int startIndex, ContentReceiver<T> receiver) {
        loadDataAsync(request, new DataRequestParameters().setStartIndex(startIndex), receiver);
    }

    public <T extends CODESObject>
    void loadDataAsync(NetworkRequest request, DataRequestParameters requestParameters, ContentReceiver<T> receiver) {
        // The URL carries the start index, so each page gets its own cache key.
        Request executableRequest = newLoadDataRequest(request, requestParameters.getStartIndex());

        // hasEntry checks both that the file exists and that it is still fresh; the actual read
        // happens later on a pool thread, so the entry may be gone by then.
        if (requestParameters.isCachingAllowed() && localCache.hasEntry(executableRequest.url().toString())) {
            // Submitting the read keeps file I/O off the calling thread.
            threadPool.submit(() -> loadDataFromCache(executableRequest, receiver));
        } else {
            loadDataFromNetworkAsync(executableRequest, receiver);
        }
    }

    private <T extends CODESObject>
    void loadDataFromNetworkAsync(Request executableRequest, ContentReceiver<T> receiver) {
        client.newCall(executableRequest).enqueue(new CachingContentCallbackAdapter<>(receiver, localCache));
    }

    private <T extends CODESObject>
    void loadDataFromCache(Request executableRequest, ContentReceiver<T> receiver) {
        String url = executableRequest.url().toString();
        try {
            String content = localCache.load(url);
            // Runs on a pool thread, so the receiver is called from there, not from the caller of
            // loadDataAsync.
            new ContentCallbackAdapter<>(receiver).onCachedResponse(url, content);
        } catch (CacheMissException e) {
            Timber.e(e);
            // An entry that expired, was cleared or failed to read after the hasEntry check falls
            // back to the network, so the receiver still gets a result.
            loadDataFromNetworkAsync(executableRequest, receiver);
        }
    }

    /**
     * LocalCache is cleared first; an IOException from evictAll is only logged, so the caller is
     * not told the HTTP cache may still hold data.
     */
    public void clearNetworkCache() {
        localCache.clear();
        try {
            networkCache.evictAll();
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    public void executeRequestAsync(RequestPrototype prototype, Callback callback) {
        Request executableRequest = prototype.build();
        // OkHttp calls the callback on a dispatcher thread from the shared pool.
        client.newCall(executableRequest).enqueue(callback);
    }

    /**
     * Blocks the calling thread for up to the 30-second connect and read timeouts. An IOException
     * thrown inside callback.onResponse also lands in onFailure, because both calls share one try
     * block.
     */
    public void executeRequest(RequestPrototype prototype, Callback callback) {
        Request executableRequest = prototype.build();
        Call call = client.newCall(executableRequest);
        try {
            Response response = call.execute();
            callback.onResponse(call, response);
        } catch (IOException e) {
            callback.onFailure(call, e);
        }
    }

    /**
     * Callers add their own parameters to the returned prototype before building it.
     */
    public RequestPrototype createRequestPrototype(NetworkRequest request) {
        return new RequestPrototype(network, request, baseUri)
                .setCacheValidityInterval(cacheValidityInterval);
    }

    /**
     * The page offset is sent as the "start" query parameter.
     */
    private Request newLoadDataRequest(NetworkRequest networkRequest, int startIndex) {
        return createRequestPrototype(networkRequest)
                .putParameter("start", startIndex)
                .build();
    }

    /**
     * Logs the method and URL of each call, then the elapsed time and status, or the failure.
     */
    private static class UrlLoggingInterceptor implements Interceptor {
        private static final String REQUEST_TAG = "REQUEST";
        private static final String RESPONSE_TAG = "RESPONSE";

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Timber.tag(REQUEST_TAG).i(request.method().toLowerCase() + " " + request.url().toString());

            long start = System.nanoTime();
            Response response;
            try {
                response = chain.proceed(request);
            } catch (IOException e) {
                Timber.tag(RESPONSE_TAG).w(e.getClass().getName() + ": " + request.url());
                // Rethrown after logging so the call still fails for its caller.
                throw e;
            }
            // Nanoseconds to milliseconds; 250,000,000 ns becomes 250 ms.
            long duration = (System.nanoTime() - start) / 1000000;

            if (response.isSuccessful()) {
                String message = "%1$d ms, status %2$d";
                // cacheResponse is non-null whenever OkHttp used its cache, including a
                // conditional request that the server confirmed.
                if (response.cacheResponse() != null) {
                    message += ", cached";
                }
                Timber.tag(RESPONSE_TAG).i(message, duration, response.code());
            } else {
                // isSuccessful covers codes 200 to 299; any other code is logged as a warning with
                // the URL.
                Timber.tag(RESPONSE_TAG).w(response.code() + ": " + request.url());
            }

            return response;
        }
    }

    /**
     * Options for loadDataAsync: caching defaults to allowed, and the start index defaults to 0.
     */
    public static class DataRequestParameters {
        private boolean allowCaching = true;
        private int startIndex;

        public DataRequestParameters setAllowCaching(boolean allowCaching) {
            this.allowCaching = allowCaching;
            return this;
        }

        public DataRequestParameters setStartIndex(int startIndex) {
            this.startIndex = startIndex;
            return this;
        }

        public boolean isCachingAllowed() {
            return allowCaching;
        }

        public int getStartIndex() {
            return startIndex;
        }
    }

    public static class ErrorResponse {
        /**
         * There is no setter here; hasErrorDetails reports whether this field was populated.
         */
        private ErrorDetails error;

        public boolean hasErrorDetails() {
            return error != null;
        }

        public ErrorDetails getError() {
            return error;
        }

        /**
         * Server-supplied details take priority; otherwise a 404 gives a message like "call to
         * <url> failed: 404" with code 404, formatted in the device's default locale.
         */
        public ServerException generateExceptionFromResponse(Response response) {
            ServerException exception;
            if (error != null) {
                exception = new ServerException(error);
            } else {
                exception = new ServerException(
                        String.format(Locale.getDefault(),
                                "call to %1$s failed: %2$d",
                                response.request().url(),
                                response.code()),
                        response.code());
            }
            return exception;
        }
    }
}
