/*
 * Changes the font of a span of text. The constructor resolves the typeface once, either from a
 * process-wide cache or by loading it. Measuring and drawing both apply that same typeface, so
 * layout widths match the drawn glyphs. When no font can be found, the span leaves the text as it
 * is.
 */
package com.lorrolor;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.Log;
import android.util.LruCache;

import androidx.core.content.res.ResourcesCompat;

import java.util.Locale;

/**
 * Draws text in a font from assets/fonts/<fontName>, or from res/font under the same name without
 * its extension when the asset is missing. Loaded typefaces are cached for the process.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private static final String TAG = "TypefaceSpan";
    /**
     * Holds at most 12 typefaces, keyed by the font name as given. Failed loads are not cached, so
     * each new span for a missing font retries the lookup.
     */
    private static final LruCache<String, Typeface> sTypefaceCache = new LruCache<>(12);

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String fontName) {
        Typeface typeface = null;
        if (fontName != null && !fontName.isEmpty()) {
            typeface = sTypefaceCache.get(fontName);
            if (typeface == null && context != null) {
                typeface = load(context.getApplicationContext(), fontName);
                if (typeface != null) {
                    sTypefaceCache.put(fontName, typeface);
                }
            }
        }
        mTypeface = typeface;
    }

    private static Typeface load(Context context, String fontName) {
        try {
            return Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
        } catch (RuntimeException e) {
            Log.w(TAG, "No font asset fonts/" + fontName);
        }
        // The resource name drops the extension, is lower-cased, and has hyphens and spaces turned
        // into underscores: Open Sans-Bold.ttf becomes open_sans_bold.
        String resName = fontName.contains(".") ? fontName.substring(0, fontName.lastIndexOf('.')) : fontName;
        resName = resName.toLowerCase(Locale.US).replace('-', '_').replace(' ', '_');
        int id = context.getResources().getIdentifier(resName, "font", context.getPackageName());
        // getIdentifier returns 0 when no font resource has that name.
        if (id != 0) {
            try {
                return ResourcesCompat.getFont(context, id);
            } catch (RuntimeException e) {
                Log.w(TAG, "Could not load font " + resName, e);
            }
        }
        return null;
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(TextPaint paint) {
        if (mTypeface != null) {
            paint.setTypeface(mTypeface);
            // Subpixel positioning is added to the paint's existing flags rather than replacing
            // them.
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
