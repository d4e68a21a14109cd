/*
 * Replacement for the com.mb3364.http library, which no registry serves: only the members that
 * SyncDiff uses, over the JDK's HttpURLConnection.
 */
package com.mb3364.http;

/** Issues GET requests whose answers go to a response handler. */
public interface HttpClient {
    void get(String url, FileHttpResponseHandler handler);
}
