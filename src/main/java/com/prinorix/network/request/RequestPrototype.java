package com.prinorix.network.request;

import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.prinorix.app.App;
import com.prinorix.app.Common;
import com.prinorix.device.DeviceId;
import com.prinorix.manager.configuration.Network;
import com.prinorix.manager.configuration.NetworkRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import java8.util.stream.StreamSupport;

import okhttp3.CacheControl;
import okhttp3.FormBody;
import okhttp3.Request;

/**
 * A prototype for creating requests
 */
public class RequestPrototype {

    private static final String METHOD_GET = "GET";
    private static final String METHOD_POST = "POST";

    /**
     * Read as seconds in build(): 180000 s / 3600 = 50 hours.
     */
    private static final int MAX_CACHE_AGE = 180000;

    private final Request.Builder requestBuilder = new Request.Builder();
    /**
     * A HashMap, so the order of parameters in the query string or body is unspecified.
     */
    private final Map<String, String> params = new HashMap<>();
    private final Uri.Builder uriBuilder;
    private final NetworkRequest sourceRequest;
    private final Uri baseUri;
    private final Network network;
    
    private int cacheValidityInterval = MAX_CACHE_AGE;

    /**
     * Constructor
     *
     * @param network network
     * @param sourceRequest network request
     * @param baseUri the initial Uri
     */
    public RequestPrototype(Network network, NetworkRequest sourceRequest, Uri baseUri) {
        this.baseUri = baseUri;
        this.network = network;
        this.sourceRequest = sourceRequest;
        // The endpoint is appended as already encoded, so it is not escaped again.
        this.uriBuilder = baseUri.buildUpon().appendEncodedPath(sourceRequest.getEndpoint());
        // Runs in the constructor. Defaults load first, then the source request's parameters
        // overwrite any default with the same key, and later putParameter calls overwrite both.
        loadCombinedRequestParameters(network);
    }

    /**
     * Get the current network configuration
     * @return network
     */
    protected Network getNetwork() {
        return this.network;
    }

    /**
     * Get the base Uri for service requests
     * @return URI
     */
    protected Uri getBaseUri() {
        return this.baseUri;
    }

    /**
     * Returns the original request builder
     * @return Request.Builder
     */
    public Request.Builder getRequestBuilder() {
        return this.requestBuilder;
    }

    /**
     * Returns the source network request
     * @return NetworkRequest instance
     */
    public NetworkRequest getSourceRequest() {
        return this.sourceRequest;
    }

    /**
     * Returns the main uri builder
     * @return Uri.Builder
     */
    public Uri.Builder getUriBuilder() {
        return this.uriBuilder;
    }

    /**
     * Load the default parameters into our map
     *
     * @param network network
     */
    private void loadDefaultParams(Network network) {
        putParameter(RequestParameters.VERSION, App.getAppVersionName());
        putParameter(RequestParameters.DEVICE_TYPE, Common.deviceType());
        putParameter(RequestParameters.PLATFORM, network.getPlatform());
        putParameter(RequestParameters.PARTNER, network.getPartner());
        // The connectivity monitor is read once, when the prototype is created, not when the
        // request is sent.
        putParameter(RequestParameters.CONNECTION, App.graph().connectivityMonitor().getCurrentConnection().getName());
        putParameter(RequestParameters.LANGUAGE, Locale.getDefault().getLanguage());
        putParameter(RequestParameters.DEVICE_ID, DeviceId.getDeviceId());
        putParameter(RequestParameters.DEVICE_WIDTH, App.getInstance().getScreenSize().x);
        putParameter(RequestParameters.DEVICE_HEIGHT, App.getInstance().getScreenSize().y);
        putParameter(RequestParameters.DEVICE_MODEL, Build.MODEL);
        putParameter(RequestParameters.DEVICE_MANUFACTURER, Build.MANUFACTURER);

        // The three 4K parameters are added together or not at all.
        if(Common.isSupport4K()) {
            putParameter(RequestParameters.MAX_RESOLUTION, 2160);
            putParameter(RequestParameters.MAX_BITRATE, 9000);
            putParameter(RequestParameters.H265, 1);
        }

        loadAuthenticationParams();
    }

    /**
     * Load the authentication data.
     *
     * If the token is not present, do not send it.
     */
    private void loadAuthenticationParams() {
        final String token = App.getInstance().getToken();
        // A missing or empty token leaves AUTH_TOKEN out entirely rather than sending an empty
        // value.
        if (!TextUtils.isEmpty(token)) {
            putParameter(RequestParameters.AUTH_TOKEN, token);
        }
    }

    /**
     * Pulls together the request parameters and adds on the default parameters.
     *
     * @param network network
     */
    private void loadCombinedRequestParameters(Network network) {
        loadDefaultParams(network);
        params.putAll(sourceRequest.getParameters());
    }

    /**
     * Set the expiration of the caching window.
     *
     * @param cacheValidityInterval the length of time (from now) for which the result
     *                              can be used.
     * @return reference to this
     */
    public RequestPrototype setCacheValidityInterval(int cacheValidityInterval) {
        this.cacheValidityInterval = cacheValidityInterval;
        return this;
    }

    /**
     * Builds a Uri only
     * @return Uri
     */
    public Uri buildUrlOnly() {
        // Each call appends all GET parameters to the shared uriBuilder again, so build or
        // buildUrlOnly should be called once per instance.
        prepareParametersAndMethod();
        return this.uriBuilder.build();
    }

    /**
     * Add all of the request parameters and build
     *
     * @return OKHttp request
     */
    public Request build() {

        prepareParametersAndMethod();

        // maxAge is in seconds. The default of 180000 allows a cached response for 50 hours.
        CacheControl cacheControl = new CacheControl.Builder()
                .maxAge(this.cacheValidityInterval, TimeUnit.SECONDS)
                .build();

        return this.requestBuilder
                .cacheControl(cacheControl)
                .url(this.uriBuilder.toString())
                .header("User-Agent", System.getProperty("http.agent"))
                .build();
    }

    private void prepareParametersAndMethod() {
        // The String switch is case-sensitive: only "GET" and "POST" are accepted, so "get" throws
        // IllegalArgumentException. A null method throws NullPointerException.
        switch(this.sourceRequest.getMethod()) {
            case METHOD_GET: buildGetRequest(); break;
            case METHOD_POST: buildPostRequest(); break;

            default: throw new IllegalArgumentException("Unsupported HTTP method: "
                    + this.sourceRequest.getMethod());
        }
    }

    /**
     * Adds the parameters to the request body
     */
    private void buildPostRequest() {
        this.requestBuilder.post(paramsToPostBody());
    }

    protected FormBody paramsToPostBody() {
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        StreamSupport.stream(this.params.entrySet())
                .forEach(entry ->
                        bodyBuilder.add(entry.getKey(), entry.getValue()));
        return bodyBuilder.build();
    }

    /**
     * Adds the parameters to the request url
     */
    private void buildGetRequest() {
        addParamsToUriBuilder();
        this.requestBuilder.get();
    }

    protected void addParamsToUriBuilder() {
        StreamSupport.stream(params.entrySet())
                .forEach(entry ->
                        this.uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue()));
    }

    /**
     * Retrieve the current params map
     * @return map of params
     */
    public Map<String, String> getParams() {
        // Returns the live map, not a copy, so changes made through it alter the request.
        return this.params;
    }

    /**
     * Inserts a parameter
     *
     * @param name parameter name
     * @param value parameter value
     * @return this request (to facilitate chaining)
     */
    public RequestPrototype putParameter(String name, Object value) {
        // String.valueOf turns a null value into the text "null", which is then sent.
        // putParameterIfNotNull avoids this.
        this.params.put(name, String.valueOf(value));
        return this;
    }

    /**
     * Inserts a parameter only if it is not null.
     *
     * @param name parameter name
     * @param value parameter value
     * @return this request (to facilitate chaining)
     */
    public RequestPrototype putParameterIfNotNull(String name, @Nullable Object value) {
        if (value != null) {
            putParameter(name, value);
        }
        return this;
    }

    public RequestPrototype putParameterIfNotNull(String name,
                                                  @Nullable Object value,
                                                  Object defaultValue) {
        // If defaultValue is also null, the literal "null" is sent.
        putParameter(name, value != null ? value : defaultValue);
        return this;
    }
}
