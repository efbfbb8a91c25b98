package com.lib.http.client.callback;

import com.lib.http.client.HttpResponse;

/**
 * Receives the answer to a request on the main thread.
 */
public abstract class HttpCallback {

    /**
     * Called with the status and body of the answer.
     */
    public abstract void onResponse(HttpResponse response);

    /**
     * Called with the message of the exception when the request could not be made.
     */
    public abstract void onFailure(String strMsg);
}
