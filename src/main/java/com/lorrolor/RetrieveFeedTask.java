/*
 * Fetches a URL on a background thread and reports its text on the main thread, using the app's
 * private files as a fallback cache. doInBackground downloads through the static download method
 * and saves the body with saveFile when a context and file name are given. On any IOException,
 * including a missing URL, it reads the last saved copy through LoadCachedFileTask.readFile.
 * download and saveFile are also used by RetrieveBlogsXML.
 */
package com.lorrolor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads a feed (GET) off the main thread. With a context the body is saved as cacheFileName
 * in the app's files dir, and a failed download falls back to that saved copy. The listener gets
 * the body, the cached copy, or "" on the main thread.
 */
public class RetrieveFeedTask extends AsyncTask<String, Void, String> {

    private static final String TAG = "RetrieveFeedTask";
    private static final int TIMEOUT_MS = 20000;

    private final RetrieveFeedListener listener;
    private final Context context;
    private final String cacheFileName;

    public interface RetrieveFeedListener {
        void onFeedRetrieved(String result);
    }

    public RetrieveFeedTask(RetrieveFeedListener listener, Context context, String unused1, String unused2, String cacheFileName) {
        this.listener = listener;
        // Keeping only the application context means the running task holds no Activity.
        this.context = context == null ? null : context.getApplicationContext();
        this.cacheFileName = cacheFileName;
    }

    @Override
    protected String doInBackground(String... params) {
        String url = (params != null && params.length > 0) ? params[0] : null;
        // Caching needs both a context and a non-empty file name; without them a failed download
        // yields an empty string.
        boolean hasCache = context != null && cacheFileName != null && !cacheFileName.isEmpty();

        try {
            if (url == null || url.isEmpty()) {
                throw new IOException("No URL");
            }
            String body = new String(download(url, TIMEOUT_MS), StandardCharsets.UTF_8);
            if (hasCache) {
                // The cache is overwritten only after a complete download, so a failed download
                // never replaces a good copy.
                saveFile(context, cacheFileName, body);
            }
            return body;
        } catch (IOException e) {
            Log.w(TAG, "Could not retrieve " + url + ": " + e.getMessage());
        }

        if (hasCache) {
            return LoadCachedFileTask.readFile(context, cacheFileName);
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        if (listener != null) {
            // A null result, such as a cache read that returned null, reaches the listener as an
            // empty string, so the listener never sees null.
            listener.onFeedRetrieved(result == null ? "" : result);
        }
    }

    /**
     * GETs the URL (redirects followed) and returns the body. A non-2xx status throws.
     */
    static byte[] download(String url, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setInstanceFollowRedirects(true);
            conn.setDoInput(true);
            int status = conn.getResponseCode();
            // Any status outside 200 to 299 counts as a failure; a 304 or a 404, for example,
            // throws with the status in the message.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                // The body is read in 8 KB chunks into memory, so the whole response must fit in
                // the heap.
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                return buffer.toByteArray();
            } finally {
                in.close();
            }
        } finally {
            // disconnect runs even after a failing status or a read error, releasing the
            // connection.
            conn.disconnect();
        }
    }

    /**
     * Writes the text to the app's files dir. Failures are only logged.
     */
    static void saveFile(Context context, String fileName, String body) {
        FileOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name; the text is stored as UTF-8,
            // which matches how download bodies are decoded.
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w(TAG, "Could not save " + fileName, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
