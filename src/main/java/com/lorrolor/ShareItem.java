/*
 * Builds an ACTION_SEND intent from a title, a link and an optional bitmap, and starts it through
 * a chooser from the given Activity. A caption set earlier with setCustomCaption stays in the
 * instance and is put in front of every later share. When a bitmap is given, saveImage writes it
 * as a PNG and returns a content URI that the receiving app is granted read access to.
 */
package com.lorrolor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares a title, a link and an optional image through the system chooser. The image is written
 * to cache/images/share.png and handed out through the app's FileProvider
 * (authority package + ".fileprovider", paths in res/xml/file_paths.xml).
 */
public class ShareItem {

    private static final String TAG = "ShareItem";

    private final Activity activity;
    /**
     * Null means no caption; otherwise this holds the trimmed, possibly shortened text.
     */
    private String caption = null;

    public ShareItem(Activity activity) {
        this.activity = activity;
    }

    /**
     * The caption goes in front of the shared text, cut to maxLength characters when maxLength is a
     * positive number.
     */
    public void setCustomCaption(String caption, String maxLength) {
        if (caption == null || caption.trim().isEmpty()) {
            this.caption = null;
            return;
        }
        String c = caption.trim();
        try {
            // A null, blank or non-numeric maxLength throws NumberFormatException, and the caption
            // is then kept whole; zero or a negative number also means no cut. For example, the
            // caption Listen live with maxLength 6 gives Listen.
            int max = Integer.parseInt(maxLength == null ? "" : maxLength.trim());
            if (max > 0 && c.length() > max) {
                c = c.substring(0, max);
            }
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid caption length: " + maxLength);
        }
        this.caption = c;
    }

    public void Share(String title, String link, Bitmap bm) {
        if (activity == null) {
            return;
        }
        // With caption C, title T and link L, the text is C, T and L on separate lines; a missing
        // or empty link drops its line.
        String text = title == null ? "" : title;
        if (link != null && !link.isEmpty()) {
            text = text + "\n" + link;
        }
        if (caption != null) {
            text = caption + "\n" + text;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        // If the image cannot be saved, the share falls back to plain text instead of failing.
        Uri uri = bm == null ? null : saveImage(bm);
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/png");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }

        Intent chooser = Intent.createChooser(intent, title);
        if (uri != null) {
            // The read grant is also added to the chooser so it reaches the app picked there.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            activity.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No app to share with", e);
        }
    }

    private Uri saveImage(Bitmap bm) {
        File dir = new File(activity.getCacheDir(), "images");
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "Could not create " + dir);
            return null;
        }
        // Every share writes the same file, so a later share replaces the image of an earlier one.
        File file = new File(dir, "share.png");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
        } catch (IOException e) {
            Log.w(TAG, "Could not write the share image", e);
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            // getUriForFile throws IllegalArgumentException when the file lies outside the paths
            // the provider is configured for, and the share then goes out without the image.
            return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "FileProvider could not share " + file, e);
            return null;
        }
    }
}
