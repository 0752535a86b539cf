/*
 * The constructor keeps the delegate, the application context and the file name. doInBackground
 * calls readFile on a worker thread, and onPostExecute hands the text to the delegate on the main
 * thread. readFile is static and package-visible, so other classes in the package can call it
 * directly as well.
 */
package com.lorrolor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads a file from the app's files dir off the main thread and hands its text to the delegate on
 * the main thread; "" when the file is absent or unreadable.
 */
public class LoadCachedFileTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "LoadCachedFileTask";

    private final LoadCachedFilesTaskDelegate delegate;
    private final Context context;
    private final String fileName;

    public interface LoadCachedFilesTaskDelegate {
        void loadCachedFileComplete(String result);
    }

    public LoadCachedFileTask(LoadCachedFilesTaskDelegate delegate, Context context, String fileName) {
        this.delegate = delegate;
        // The application context is kept instead of the given one, so a task that outlives its
        // screen does not hold on to that screen.
        this.context = context == null ? null : context.getApplicationContext();
        this.fileName = fileName;
    }

    @Override
    protected String doInBackground(Void... params) {
        return readFile(context, fileName);
    }

    @Override
    protected void onPostExecute(String result) {
        if (delegate != null) {
            // The delegate always receives a non-null string.
            delegate.loadCachedFileComplete(result == null ? "" : result);
        }
    }

    static String readFile(Context context, String fileName) {
        if (context == null || fileName == null || fileName.isEmpty()) {
            return "";
        }
        File file = new File(context.getFilesDir(), fileName);
        // openFileInput throws for a missing file; checking first returns "" without logging a
        // warning.
        if (!file.exists()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = context.openFileInput(fileName);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // Reads in 8 KB chunks; for example, a 20,000-byte file takes three reads of data,
            // 8192 + 8192 + 3616 bytes, before a fourth read returns -1.
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // The bytes are decoded as UTF-8 only once all of them are in, so a multibyte
            // character split across two chunks stays intact.
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.w(TAG, "Could not read " + fileName, e);
            return "";
        } finally {
            // Closed in finally, so the stream is also released when a read fails.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
