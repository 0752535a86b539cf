/*
 * Adds optional automatic paging to ViewPager. startAutoscroll posts a runnable to the main looper
 * that moves one page forward and posts itself again, so it keeps running until stopAutoscroll
 * removes it; detaching from the window removes it as well.
 */
package com.lorrolor.photo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that can turn its pages by itself: every 5 seconds to the next page, after the last
 * page back to the first.
 */
public class ExtendedViewPager extends ViewPager {

    private static final long AUTOSCROLL_INTERVAL_MS = 5000;

    private final Handler autoscrollHandler = new Handler(Looper.getMainLooper());
    private final Runnable autoscrollRunnable = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            // With fewer than two pages nothing moves, but the runnable still reschedules, so
            // paging begins once the adapter has more pages.
            if (adapter != null && adapter.getCount() > 1) {
                // Wraps around: with 4 pages, from item 3 the next is (3 + 1) % 4 = 0.
                int next = (getCurrentItem() + 1) % adapter.getCount();
                // Smooth scrolling only when going forward; the jump back to page 0 is instant
                // rather than a scroll back through every page.
                setCurrentItem(next, next != 0);
            }
            autoscrollHandler.postDelayed(this, AUTOSCROLL_INTERVAL_MS);
        }
    };

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoscroll() {
        // Removing first keeps repeated calls from queuing several runnables, which would page
        // faster than the interval.
        autoscrollHandler.removeCallbacks(autoscrollRunnable);
        autoscrollHandler.postDelayed(autoscrollRunnable, AUTOSCROLL_INTERVAL_MS);
    }

    public void stopAutoscroll() {
        autoscrollHandler.removeCallbacks(autoscrollRunnable);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAutoscroll();
        super.onDetachedFromWindow();
    }
}
