/*
 * Helpers for the Robolectric tests. waitFor runs the paused main looper in a loop with short
 * real-time sleeps, so results that background AsyncTasks post to the main thread get delivered
 * while a condition is polled; settle uses it to wait until the AsyncTask pool is empty. texts
 * walks a view tree depth-first and gathers visible non-empty text, and screenshot lays out and
 * draws a window into a PNG file.
 */
package com.lorrolor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: run the main looper while background work (the app's AsyncTasks against the
 * stand-in server) finishes, read what a screen shows, and save a screenshot of it.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Idles the main looper until the condition holds or the timeout passes; returns the condition. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is in wall-clock time because the background threads run in real time,
        // whatever the looper's own clock says.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling first delivers anything the background threads have posted, so the condition
            // sees their effects.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // The condition is tested before the deadline, so one that already holds returns true
            // even with a zero timeout.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared, so callers further up can still
                // see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Idles the main looper until no AsyncTask runs or waits, so none of this test's finishes in a later test. */
    public static boolean settle() {
        // The cast relies on the platform's AsyncTask pool being a ThreadPoolExecutor, which
        // exposes the active count and the queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // All three must hold at once: no task is running, none is queued, and the main looper has
        // nothing left to deliver from them.
        return waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle(), 20000);
    }

    /** Every visible text on the screen, in view order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Returns for both INVISIBLE and GONE, so a hidden container hides every text beneath it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Subclasses of TextView such as buttons are included; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Lays the window out at 1080x1920 and writes it to target/screens/name.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY forces the full 1080x1920 size whatever the layout asks for, so every screenshot
        // has the same dimensions.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; if the directory is missing, the FileOutputStream below
        // fails.
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
