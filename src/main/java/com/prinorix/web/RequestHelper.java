/*
 * Runs HTTP calls for TemplateRequest objects on a two-thread pool and reports the outcome on the
 * caller's Handler. reqest queues a task that shows a notification and runs
 * executeAndStoreResponse, which fills the request's responseString. The task then posts
 * HandleMessageHelper, which calls responseOk, responseNoConnect or responseError. A lazily built
 * client is shared by all requests. stop shuts the pool down and, once queued work ends, releases
 * the client; later calls rebuild both.
 */
package com.prinorix.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.prinorix.app.App;
import com.prinorix.app.Common;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public final class RequestHelper {
    private static final int REQUEST_TIMEOUT = 30000;
    /**
     * Each attempt uses 30000 ms connect, socket and pool timeouts, and up to 4 attempts are made.
     */
    private static final int REQUEST_TRIES = 4;

    public static final int ST_OK = HttpStatus.SC_OK;
    /**
     * 0 is not an HTTP status, so it cannot clash with a real server reply; it means offline or
     * every attempt failed.
     */
    public static final int ST_NO_CONNECT = 0;
    public static final int ST_NOT_FOUND = HttpStatus.SC_NOT_FOUND;
    public static final int ST_SERVICE_UNAVAILABLE = HttpStatus.SC_SERVICE_UNAVAILABLE;
    public static final int ST_UNAUTHORIZED = HttpStatus.SC_UNAUTHORIZED;
    public static final int ST_INTERNAL_SERVER_ERROR = HttpStatus.SC_INTERNAL_SERVER_ERROR;

    /**
     * volatile is needed for the double-checked creation in getHttpClient to publish a fully built
     * client to other threads.
     */
    private static volatile CODESClient httpClient;

    /**
     * Read, replaced and shut down only while holding the RequestHelper class lock.
     */
    private static ExecutorService requestLoadingExecutors;

    public static CODESClient getHttpClient() {
        // Double-checked locking: the outer check avoids the lock once the client exists, and the
        // inner one stops two threads from both creating it.
        if (httpClient == null) {
            synchronized (RequestHelper.class) {
                if (httpClient == null) {
                    httpClient = new CODESClient(App.getInstance().getApplicationContext());
                    // The system http.agent value becomes the client's User-Agent only when it is
                    // non-empty.
                    String userAgent = System.getProperty("http.agent");
                    if (userAgent != null && userAgent.length() > 0 && httpClient != null && httpClient.getParams() != null) {
                        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
                    }
                }
            }
        }
        return httpClient;
    }

    /**
     * useGet true means GET and false means POST. handler must be non-null, and the
     * callback runs on its thread. The default notification is shown for the duration of each
     * request.
     */
    public static void reqest(final TemplateRequest tRequest, final boolean useGet, final Handler handler) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                App.getInstance().addDefaultNotification();
                // Stays 0 if executeAndStoreResponse throws a RuntimeException, so the caller then
                // gets responseNoConnect.
                int status = ST_NO_CONNECT;
                try {
                    status = executeAndStoreResponse(tRequest, useGet);
                } catch (RuntimeException e) {
                    Log.d("Data", "Exception " + e);
                }
                // Posted even after an exception, so each queued request gets exactly one callback
                // on the handler's thread.
                handler.post(new HandleMessageHelper(tRequest, status));
                App.getInstance().removDefaultNotification();
            }
        };
        synchronized (RequestHelper.class) {
            // A pool that stop shut down or cleared is replaced here, so requests keep working
            // after stop.
            if (requestLoadingExecutors == null || requestLoadingExecutors.isShutdown()) {
                requestLoadingExecutors = Executors.newFixedThreadPool(2);
            }
            // Submitting inside the lock keeps stop from shutting this pool down between the check
            // and the submit.
            requestLoadingExecutors.submit(task);
        }
    }

    /**
     * The release work runs on its own single-thread executor once any pending requests have
     * finished.
     */
    public static void stop() {
        final ExecutorService pending;
        synchronized (RequestHelper.class) {
            // Detaching the pool under the lock makes the next reqest build a fresh one instead of
            // submitting to a dying pool.
            pending = requestLoadingExecutors;
            requestLoadingExecutors = null;
            if (pending != null) {
                // shutdown, not shutdownNow, so already queued requests still run to completion.
                pending.shutdown();
            }
        }
        // A separate thread does the waiting, so stop returns at once even while requests are
        // still running.
        final ExecutorService releaser = Executors.newSingleThreadExecutor();
        Runnable releaseAll = new Runnable() {
            @Override
            public void run() {
                try {
                    if (pending != null) {
                        pending.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; the client is still released below.
                    Thread.currentThread().interrupt();
                }
                // Same lock as getHttpClient, so the client cannot be created and released at the
                // same moment.
                synchronized (RequestHelper.class) {
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                        httpClient = null;
                    }
                }
                // This executor exists for one task and ends itself after it.
                releaser.shutdown();
            }
        };
        releaser.submit(releaseAll);
    }

    /**
     * Returns false when there is no ConnectivityManager, no active network, or the status query
     * throws.
     */
    public static boolean isOnline() {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) App
                .getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null && cm.getActiveNetworkInfo() != null) {
            try {
                result = cm.getActiveNetworkInfo().isConnectedOrConnecting();
            } catch (RuntimeException e) {
                // quashing
            }

        }
        return result;
    }

    /**
     * Runs on the handler's thread. For example, status 404 leads to responseError(404), 200 to
     * responseOk and 0 to responseNoConnect.
     */
    static private class HandleMessageHelper implements Runnable {
        int mStatus = -1;
        TemplateRequest mTemplateRequest;

        public HandleMessageHelper(TemplateRequest templateRequest, int status) {
            mTemplateRequest = templateRequest;
            mStatus = status;
        }

        public void run() {
            if (mTemplateRequest != null) {
                switch (mStatus) {
                    case ST_OK:
                        mTemplateRequest.responseOk();
                        break;
                    case ST_NO_CONNECT:
                        mTemplateRequest.responseNoConnect();
                        break;
                    default:
                        mTemplateRequest.responseError(mStatus);
                        break;
                }

                // Dropping the references makes a second run do nothing and lets the request be
                // collected.
                mTemplateRequest = null;
                mStatus = -1;
            }
        }
    }

    /**
     * Returns 0 without any attempt when offline. Otherwise it returns the first HTTP status
     * received, whatever its value, or 0 after all attempts end in exceptions.
     */
    private static int executeAndStoreResponse(TemplateRequest tRequest, boolean useGet) {
        int status = ST_NO_CONNECT;

        if (isOnline()) {
            HttpParams httpRequestParameters;
            HttpUriRequest request;
            HttpEntity httpEntity;
            StatusLine statusLine;

            if (useGet) {
                // HttpGet Request
                request = new HttpGet(tRequest.requestID);
            } else {
                // HttpPost Request
                request = new HttpPost(tRequest.requestID);
                try {
                    ((HttpPost) request).setEntity(new UrlEncodedFormEntity(URLEncodedUtils.parse(tRequest.requestID, null)));
                } catch (UnsupportedEncodingException e) {
                    Log.d("Data", "Exception UnsupportedEncodingException");
                }
            }
            // Setting Parameters
            httpRequestParameters = request.getParams();
            HttpConnectionParams.setConnectionTimeout(httpRequestParameters, REQUEST_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpRequestParameters, REQUEST_TIMEOUT);
            ConnManagerParams.setTimeout(httpRequestParameters, REQUEST_TIMEOUT);
            request.setParams(httpRequestParameters);

            // Make Request
            HttpClient httpClient = getHttpClient();
            HttpResponse response;
            // Only ClientProtocolException and IOException lead to another attempt; any server
            // reply, even 500, ends the loop at once.
            for (int requestTry = 1; requestTry <= REQUEST_TRIES; requestTry++) {
                try {
                    if (Common.DEBUG_API > 0)
                        Log.d("API", "     REQUEST: " + request.getURI().toString());
                    response = httpClient.execute(request);
                    // Get Server Response
                    statusLine = response.getStatusLine();
                    status = statusLine.getStatusCode();
                    httpEntity = response.getEntity();
                    if (httpEntity != null) {
                        // The whole body is read into the request. When the entity is null,
                        // responseString keeps whatever it held before.
                        tRequest.responseString = EntityUtils.toString(httpEntity);
                        if (Common.DEBUG_API > 1)
                            Log.d("API", "       RESPONSE " + status + " - " + request.getURI().getPath().substring(1) + " :" + tRequest.responseString);
                    }
                    return status;
                } catch (ClientProtocolException e) {
                    Log.d("Data", "Exception ClientProtocolException Try: " + Integer.toString(requestTry));
                } catch (IOException e) {
                    Log.d("Data", "Exception" + e.getLocalizedMessage());
                    Log.d("Data", "Exception IO Try: " + Integer.toString(requestTry));
                }
            }
            Log.d("Data", "Send Back No Connect");
            status = ST_NO_CONNECT;
        }
        return status;
    }

}
