/*
 * Runs as an AsyncTask: the URL passed to execute is fetched with RetrieveFeedTask.download and
 * decoded in doInBackground, and onPostExecute applies the result on the main thread. Every
 * failure ends in a null bitmap, so the progress bar is hidden and the listener is called whether
 * or not the image arrived.
 */
package com.lorrolor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

/**
 * Downloads a bitmap off the main thread. On the main thread it is set on the image view (when
 * there is one), the progress bar beside the image (R.id.progressBar in the same parent) is
 * hidden, and the listener gets the view and the bitmap (null when the download failed).
 */
public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = "DownloadImageTask";
    /**
     * Passed to RetrieveFeedTask.download with each request.
     */
    private static final int TIMEOUT_MS = 15000;

    private final ImageView imageView;
    private final DownloadImageListener listener;

    public interface DownloadImageListener {
        void onDownloaded(ImageView imageView, Bitmap bitmap);
    }

    public DownloadImageTask(ImageView imageView) {
        this(imageView, null);
    }

    public DownloadImageTask(ImageView imageView, DownloadImageListener listener) {
        this.imageView = imageView;
        this.listener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        // Only the first URL is used; any extra arguments to execute are ignored.
        String url = (params != null && params.length > 0) ? params[0] : null;
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            byte[] data = RetrieveFeedTask.download(url, TIMEOUT_MS);
            // decodeByteArray returns null for bytes that are not an image, which onPostExecute
            // treats the same as a failed download.
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (IOException e) {
            Log.w(TAG, "Could not download " + url + ": " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "Out of memory decoding " + url);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (imageView != null) {
            // A failed download leaves whatever image the view already showed.
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            // The progress bar is searched for under the image's parent, so it is hidden only when
            // it sits inside that same parent.
            if (imageView.getParent() instanceof View) {
                View progressBar = ((View) imageView.getParent()).findViewById(R.id.progressBar);
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
        if (listener != null) {
            listener.onDownloaded(imageView, bitmap);
        }
    }
}
