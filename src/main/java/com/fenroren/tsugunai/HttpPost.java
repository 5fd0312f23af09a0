/*
 * Sends a JSON body by POST from an AsyncTask worker, then reports the outcome through the resolve
 * or reject callbacks. The background step returns either the body string or an Exception in a
 * single Object, and onPostExecute tells them apart on the main thread. Like any AsyncTask, an
 * instance can be executed only once.
 */
package com.fenroren.tsugunai;

import android.os.AsyncTask;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * POSTs params as JSON in the background, then resolves with the response body, or rejects on a
 * transport or HTTP error, on the main thread.
 */
public class HttpPost extends AsyncTask<Void, Void, Object> {
    private final String url;
    private final JSONObject params;
    private final ResolveCallback resolve;
    private final RejectCallback reject;

    public HttpPost(String url, JSONObject params, ResolveCallback resolve, RejectCallback reject) {
        this.url = url;
        this.params = params;
        this.resolve = resolve;
        this.reject = reject;
    }

    @Override
    protected Object doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            connection.setDoOutput(true);
            // The body is written and its stream closed before the status is read, because
            // getResponseCode sends the request.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                // An unsuccessful status becomes an Exception whose message is, for example, "HTTP
                // 500", so it takes the same reject path as a transport failure.
                return new Exception("HTTP " + status);
            }
            return HttpFetchRequest.readBody(connection.getInputStream());
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // Every failure uses the code "network_error", with the exception message as the message
        // and the exception itself as the extra detail.
        if (result instanceof Exception) {
            reject.invoke("network_error", ((Exception) result).getMessage(), result);
        } else {
            resolve.invoke(result);
        }
    }
}
