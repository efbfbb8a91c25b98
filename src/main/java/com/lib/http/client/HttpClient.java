/*
 * Sends form-encoded POST requests, each on its own new thread, and delivers the outcome on the
 * main thread. post starts the thread, which calls execute to encode the map as UTF-8, send it and
 * read the status and body. The response, or the message of an IOException, is then posted through
 * a Handler bound to the main looper, so both call-back methods run there. That handler is the
 * only state the requests share.
 */
package com.lib.http.client;

import android.os.Handler;
import android.os.Looper;

import com.lib.http.client.callback.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends form POST requests on a background thread and hands the answer to
 * the call-back on the main thread.
 */
public class HttpClient {

    /**
     * In milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 15000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * POSTs the parameters, form-encoded, to the url.
     * @param url the address of the request.
     * @param params the form parameters.
     * @param callback gets the status and body, or the exception's message when the request fails.
     */
    public void post(final String url, final Map<String, String> params, final HttpCallback callback) {
        // There is no pool: each request costs one thread, which ends after posting its call-back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final HttpResponse response = execute(url, params);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (final IOException e) {
                    // Only an IOException reaches onFailure, and its message may be null.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }

    private static HttpResponse execute(String url, Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        // Pairs are joined with '&' in the map's iteration order, and URLEncoder turns a space
        // into '+', so {"pay_code": "P 1"} becomes "pay_code=P+1".
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        byte[] body = form.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("POST");
            // Needed before getOutputStream, or the connection will not accept a request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body);
            out.close();

            HttpResponse response = new HttpResponse();
            response.statusCode = connection.getResponseCode();
            // getInputStream throws for statuses of 400 and above, so the error stream is read
            // instead; it can be null, which leaves result null.
            InputStream in = response.statusCode < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    data.write(buffer, 0, read);
                }
                in.close();
                // Decoded as UTF-8 whatever charset the server declares.
                response.result = data.toString("UTF-8");
            }
            return response;
        } finally {
            // Runs on success and on an exception alike.
            connection.disconnect();
        }
    }
}
