/*
 * Sends a form-encoded POST to a host, port and command path, and reports the outcome to a
 * listener, with each request on a new thread. postHttpsRequestAsync only starts that thread. post
 * builds the URL, writes the body as UTF-8, reads the answer through readAll, and calls onSuccess
 * or onFail after the connection is closed. The extra Bundle is handed back unchanged with either
 * callback. The shared instance keeps no state between requests.
 */
package com.galnotra.sdk.base.network;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts form bodies to the SDK's servers over HTTPS.
 */
public class HttpsEngine {

    private static final HttpsEngine INSTANCE = new HttpsEngine();
    /**
     * Used for both connecting and reading, so a stalled stage is given up after 15 s and reported
     * through onFail.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface HttpRequestListener {
        void onSuccess(int responseCode, String responseData, Bundle extraData);

        void onFail(int errorCode, Exception exception, Bundle extraData);
    }

    private HttpsEngine() {
    }

    public static HttpsEngine getInstance() {
        return INSTANCE;
    }

    /**
     * Posts params to https://host:port/cmd on a thread of its own. A 2xx answer goes to
     * onSuccess; any other answer to onFail with its code, and a request that got no answer to
     * onFail with -1.
     */
    public void postHttpsRequestAsync(final String host, final int port, final String cmd, final String params,
                                      final Bundle extraData, final HttpRequestListener listener) {
        // The listener runs on this new thread, not on the caller's, so it must switch threads
        // itself before touching UI.
        new Thread(() -> post(host, port, cmd, params, extraData, listener), "lilith_https").start();
    }

    private void post(String host, int port, String cmd, String params, Bundle extraData, HttpRequestListener listener) {
        HttpURLConnection connection = null;
        // Stays -1 when an exception comes before getResponseCode, such as an unreachable host, a
        // null params string or a connect timeout.
        int responseCode = -1;
        String body = null;
        Exception error = null;
        try {
            connection = (HttpURLConnection) new URL("https://" + host + ":" + port + "/" + cmd).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            // Closing the stream here sends the whole body before getResponseCode waits for the
            // answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            // Only 2xx bodies are read. A 404, for example, becomes an IOException with the text
            // HTTP 404 and reaches onFail with 404.
            if (responseCode >= 200 && responseCode < 300) {
                try (InputStream in = connection.getInputStream()) {
                    body = readAll(in);
                }
            } else {
                error = new IOException("HTTP " + responseCode);
            }
        } catch (Exception e) {
            // A failure after the code was read keeps that code, so a 200 whose body fails to read
            // reaches onFail with 200.
            error = e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The listener is called after disconnect and outside the try, so an exception it throws
        // is not turned into an onFail call.
        if (error == null) {
            listener.onSuccess(responseCode, body, extraData);
        } else {
            listener.onFail(responseCode, error, extraData);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // The body is decoded as UTF-8 whatever charset the server names.
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
