/*
 * Replacement for the com.mb3364.http library, which no registry serves: only the members that
 * SyncDiff uses, over the JDK's HttpURLConnection.
 */
package com.mb3364.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs each request on its own worker thread, so several downloads can be under way at once.
 * A 2xx answer is read by the handler's readFrom, then reported by onSuccess; another status by
 * onFailure(status, headers, file); an exception on the way by onFailure(Throwable).
 */
public class AsyncHttpClient implements HttpClient {
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "AsyncHttpClient");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void get(String url, FileHttpResponseHandler handler) {
        executor.execute(() -> request(url, handler));
    }

    private void request(String url, FileHttpResponseHandler handler) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            Map<String, List<String>> headers = connection.getHeaderFields();
            if (status / 100 != 2) {
                handler.onFailure(status, headers, handler.file);
                return;
            }
            try (InputStream input = connection.getInputStream()) {
                handler.readFrom(input, connection.getContentLengthLong());
            }
            handler.onSuccess(status, headers, handler.file);
        } catch (IOException e) {
            handler.onFailure(e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
