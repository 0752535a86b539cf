/*
 * Tests InterstitialAd on a WebActivity whose ad id is stored in preferences, counting the
 * dismissal callbacks and the log lines under the InterstitialAd tag.
 */
package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    /**
     * An array, because the lambda can only capture effectively final variables but must increment
     * the count.
     */
    private final int[] callbacks = {0};
    private final Function0<Unit> onDismissed = () -> {
        callbacks[0]++;
        return Unit.INSTANCE;
    };

    private static WebActivity screenWithAdId(String adId) {
        WebActivity screen = Robolectric.buildActivity(WebActivity.class).setup().get();
        // commit() writes synchronously, so the id is stored before the test creates
        // InterstitialAd.
        PreferenceManager.getDefaultSharedPreferences(screen).edit().putString("AD_ID_INTERSTITIAL", adId).commit();
        return screen;
    }

    private static long logged(String message) {
        // Matches by prefix, since the failure line has details after "Failed to load ad: ".
        return ShadowLog.getLogsForTag("InterstitialAd").stream().filter(item -> item.msg.startsWith(message)).count();
    }

    @Test
    public void showInterstitialLoadsShowsAndCallsBackOnDismissal() {
        new InterstitialAd(screenWithAdId("ca-app-pub-standin/interstitial")).showInterstitial(onDismissed);
        // Runs the queued main-thread work, so loading, showing and dismissing finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("Ad showed fullscreen content."));
        assertEquals(1, callbacks[0]);
    }

    @Test
    public void blankIdLoadsNothingAndAFailedLoadStillCallsBack() {
        // A blank id loads nothing and never calls back.
        new InterstitialAd(screenWithAdId(" ")).showInterstitial(onDismissed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, callbacks[0]);

        WebActivity screen = screenWithAdId("ca-app-pub-standin/interstitial");
        // With no active network the load fails, yet the callback still runs exactly once.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new InterstitialAd(screen).showInterstitial(onDismissed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, logged("Failed to load ad: "));
        assertEquals(0, logged("Ad showed fullscreen content."));
        assertEquals(1, callbacks[0]);
    }
}
