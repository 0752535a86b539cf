/*
 * Blurs a bitmap on the RenderScript context given at construction. It runs one intrinsic blur
 * pass repeatedly, alternating between two allocations, and copies the last result back into the
 * bitmap. All native objects are created and destroyed within each call.
 */
package com.lorrolor;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;

/**
 * Gaussian blur with RenderScript's ScriptIntrinsicBlur, applied repeat times. The result is
 * written back into the bitmap (a mutable ARGB_8888 copy when the bitmap is not one already).
 */
public class RSBlurProcessor {

    private static final String TAG = "RSBlurProcessor";

    private final RenderScript rs;

    public RSBlurProcessor(RenderScript rs) {
        this.rs = rs;
    }

    /**
     * The radius is clamped to (0, 25]. Returns the blurred bitmap, or null on failure.
     */
    public Bitmap blur(Bitmap bitmap, float radius, int repeat) {
        if (bitmap == null || rs == null) {
            return null;
        }
        // Zero or negative radii become 0.1 and anything above 25 becomes 25, because the
        // intrinsic only accepts radii in (0, 25].
        if (radius <= 0f) {
            radius = 0.1f;
        } else if (radius > 25f) {
            radius = 25f;
        }

        // A bitmap that is already mutable ARGB_8888 is blurred in place and the same object is
        // returned; otherwise the caller's bitmap stays untouched.
        Bitmap target = bitmap;
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !bitmap.isMutable()) {
            target = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            if (target == null) {
                return null;
            }
        }

        Allocation input = null;
        Allocation output = null;
        ScriptIntrinsicBlur script = null;
        try {
            input = Allocation.createFromBitmap(rs, target, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
            output = Allocation.createTyped(rs, input.getType());
            script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setRadius(radius);
            // After each pass the swap leaves the newest result in input. With repeat 2, pass one
            // writes output and swaps, then pass two blurs that result into output and swaps
            // again. With repeat zero or below the loop never runs, and the copy-back writes the
            // unblurred pixels.
            for (int i = 0; i < repeat; i++) {
                script.setInput(input);
                script.forEach(output);
                Allocation swap = input;
                input = output;
                output = swap;
            }
            input.copyTo(target);
            return target;
        } catch (RuntimeException e) {
            Log.w(TAG, "Blur failed", e);
            return null;
        } finally {
            if (input != null) {
                input.destroy();
            }
            if (output != null) {
                output.destroy();
            }
            if (script != null) {
                script.destroy();
            }
        }
    }
}
