/*
 * Runs a single HTTP GET on a new thread, with the same timeout applied to both connecting and
 * reading. Only a response with a 2xx status reaches the callback, and it arrives on that worker
 * thread. readBody is also shared by the POST code and the tests to turn a response stream into a
 * string.
 */
package com.fenroren.tsugunai;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/**
 * GETs a URL on a background thread and hands a 2xx body on to OnFetch there. Failures are only
 * logged under the caller's tag.
 */
public class HttpFetchRequest {
    public interface OnFetch {
        void invoke(String body);
    }

    private final String tag;
    private final int timeoutSeconds;
    private final OnFetch onFetch;

    public HttpFetchRequest(String tag, int timeoutSeconds, OnFetch onFetch) {
        this.tag = tag;
        this.timeoutSeconds = timeoutSeconds;
        this.onFetch = onFetch;
    }

    public void fetch(final String url) {
        // Each call starts its own thread, and onFetch runs on it, so any work on views must be
        // passed back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // The timeouts take milliseconds, so, for example, 10 seconds becomes 10000.
                    connection.setConnectTimeout(timeoutSeconds * 1000);
                    connection.setReadTimeout(timeoutSeconds * 1000);
                    int status = connection.getResponseCode();
                    // Integer division keeps only the hundreds digit: 204 passes, while 301 or 404
                    // are logged and dropped.
                    if (status / 100 != 2) {
                        Log.w(tag, "Fetch " + url + " failed with HTTP " + status);
                        return;
                    }
                    onFetch.invoke(readBody(connection.getInputStream()));
                } catch (Exception e) {
                    Log.w(tag, "Fetch " + url + " failed: " + e.toString());
                }
            }
        }).start();
    }

    static String readBody(InputStream inputStream) {
        try (Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name())) {
            // An empty stream has no token, so it gives "" instead of throwing.
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
