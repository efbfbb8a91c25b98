package com.lib.http.client;

/**
 * The answer to a request: its HTTP status and its body as a String.
 */
public class HttpResponse {

    public int statusCode;

    /**
     * The body as a String, or null when no stream came back.
     */
    public Object result;
}
