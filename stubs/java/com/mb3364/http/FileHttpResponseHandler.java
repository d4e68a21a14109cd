/*
 * Replacement for the com.mb3364.http library, which no registry serves: only the members that
 * SyncDiff uses, over the JDK's HttpURLConnection.
 */
package com.mb3364.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Receives one answer. readFrom consumes the body (reporting its own progress through
 * onProgressChanged); the file given here is handed back to onSuccess and onFailure.
 */
public abstract class FileHttpResponseHandler {
    protected static final int BUFFER_SIZE = 8192;

    final File file;

    public FileHttpResponseHandler(File file) {
        this.file = file;
    }

    protected abstract byte[] readFrom(InputStream is, long contentLength) throws IOException;

    public abstract void onProgressChanged(long progress, long chunk, long total);

    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, File data);

    public abstract void onFailure(int statusCode, Map<String, List<String>> headers, File data);

    public abstract void onFailure(Throwable throwable);
}
