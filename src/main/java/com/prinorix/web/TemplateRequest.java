/*
 * Base for one request: reqest stores the URI and queues it through RequestHelper. Subclasses
 * implement the three callbacks, which run on the given Handler's thread.
 */
package com.prinorix.web;

import android.os.Handler;

import java.net.URI;

public abstract class TemplateRequest {
    public String responseString;
    public URI requestID;

    public TemplateRequest() {
    }

    public void reqest(URI requestId, boolean useGet,Handler handler) {
        this.requestID = requestId;
        RequestHelper.reqest(this, useGet, handler);
    }

    public abstract void responseOk();

    public abstract void responseNoConnect();

    public abstract void responseError(int message);

}
