/*
 * Posts a JSON object to the URL in R.string.server_url and hands the parsed reply back through a
 * callback. Each send call reads the URL and starts a new thread that runs post. It parses the
 * body as a JSONArray or a JSONObject, depending on the callback type, and posts the result to the
 * main looper through mainHandler. Any exception on that thread, including the NetworkError that
 * post throws for a status other than 200, goes through postError, which wraps it if needed and
 * calls onError on the main thread. The one shared client comes from getInstance.
 */
package com.dranemex.etsmytvtlaid;

import android.os.Handler;
import android.os.Looper;

import com.networking.error.NetworkError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends a JSON request to the content server (R.string.server_url) off the main thread and
 * answers on the main thread. A failed connection, an error status or a body that isn't the
 * expected JSON reaches onError.
 */
public class ApiClient {
    private static ApiClient instance;
    /**
     * Bound to the main looper, so every callback, success or error, runs on the UI thread even
     * though the request runs on a worker thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ApiCallback {
        void onResponse(JSONArray res);

        void onError(NetworkError error);
    }

    public interface ApiObjectCallback {
        void onResponse(JSONObject res);

        void onError(NetworkError error);
    }

    private ApiClient() {
    }

    /**
     * Synchronized so two threads calling at once can't both see null and create two clients.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    public void send(final JSONObject params, final ApiCallback callback) {
        final String url = Application.getContext().getString(R.string.server_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A body that is valid JSON but not an array, such as an object, throws
                    // JSONException here and reaches onError instead of onResponse.
                    final JSONArray res = new JSONArray(post(url, params));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(res);
                        }
                    });
                } catch (Exception ex) {
                    postError(ex, callback, null);
                }
            }
        }).start();
    }

    public void send(final JSONObject params, final ApiObjectCallback callback) {
        final String url = Application.getContext().getString(R.string.server_url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject res = new JSONObject(post(url, params));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(res);
                        }
                    });
                } catch (Exception ex) {
                    postError(ex, null, callback);
                }
            }
        }).start();
    }

    /**
     * Exactly one callback is non-null: the array form of send passes callback and the object form
     * passes objectCallback. Other exceptions are wrapped with a message of class name and text,
     * e.g. "JSONException: " followed by its message.
     */
    private void postError(Exception ex, final ApiCallback callback, final ApiObjectCallback objectCallback) {
        final NetworkError error = ex instanceof NetworkError ? (NetworkError) ex
                : new NetworkError(ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onError(error);
                else objectCallback.onError(error);
            }
        });
    }

    private String post(String url, JSONObject params) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Both limits are 10000 ms, so a server that doesn't answer ends in a timeout
            // exception after about ten seconds per phase.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
            int status = connection.getResponseCode();
            // From 400 up the body is on the error stream, which can be null and is then read as
            // an empty body; below 400 the normal stream is read.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : read(in);
            // Only 200 counts as success: a 204 or 301 also throws, carrying the status and
            // whatever body was read, e.g. "HTTP 500: " plus the body.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new NetworkError("HTTP " + status + ": " + body, null);
            }
            return body;
        } finally {
            // Runs on every path, after a returned body or a thrown error.
            connection.disconnect();
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then decodes the whole byte
     * array as UTF-8 at once, so a multibyte character split across two chunks still decodes
     * correctly.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
