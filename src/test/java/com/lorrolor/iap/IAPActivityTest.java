/*
 * Tests the subscription flow under Robolectric, where the Play billing client never connects.
 * MainActivity decides whether to open IAPActivity, and IAPActivity shows the product and reports
 * that payment failed. StoreObserver turns billing callbacks into stored receipt, signature,
 * period and expiration preferences, and ParseReceipt reads those preferences back to answer
 * whether a product is active. All tests share one SharedPreferences file, so each one seeds the
 * keys it needs through store() or direct edits before it asks.
 */
package com.lorrolor.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.lorrolor.MainActivity;
import com.lorrolor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Subscription: MainActivity's prompt, IAPActivity on this host's billing, StoreObserver and ParseReceipt. */
@RunWith(RobolectricTestRunner.class)
public class IAPActivityTest {

    private SharedPreferences prefs;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // StoreObserver keeps a static instance; clearing it by reflection makes getInstance build
        // a fresh one bound to this test's activity rather than reuse one from an earlier test.
        Field instance = StoreObserver.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        // Gives MainActivity a blogs.xml with one web tab in the files dir before it starts.
        Files.writeString(new File(files, "blogs.xml").toPath(),
                "<blogs><tabs><tab type=\"web\" title=\"Web\" url=\"https://www.appvendor.example/web/index.html\"/></tabs></blogs>");
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The product id and name drive both the prompt and the IAP screen; the colour is given
        // without '#', and the tests expect it shown as the opaque 0xFF1E88E5.
        prefs.edit().putString("IAP_PRODUCT_ID", "sub1").putString("IAP_PRODUCT_NAME", "Ad-free Listening")
                .putString("OWNER_PRIMARYCOLOR", "1E88E5").apply();
    }

    /** Starts MainActivity and returns the activity it opened, if any. */
    private Intent prompt() {
        // Kept in a field because later tests use this activity as the context for StoreObserver
        // and ParseReceipt.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Null when MainActivity chose not to prompt.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * A receipt JSON for product sub1 with purchase state 0; time becomes purchaseTime, from which
     * the expiration is counted.
     */
    private static String receipt(long time, boolean acknowledged) {
        return "{\"orderId\":\"GPA.1\",\"productId\":\"sub1\",\"purchaseTime\":" + time
                + ",\"purchaseState\":0,\"purchaseToken\":\"tok1\",\"acknowledged\":" + acknowledged + "}";
    }

    private void store(String receipt, String period) {
        prefs.edit().putString("IAP_PURCHASE_RECEIPT", receipt).putString("IAP_PURCHASE_SIGNATURE", "sig")
                .putString("IAP_BILLING_PERIOD", period).apply();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Test
    public void mainOpensIapActivityWhichShowsProductAndSurvivesThisHostsBilling() {
        Intent intent = prompt();
        assertEquals(IAPActivity.class.getName(), intent.getComponent().getClassName());
        IAPActivity iap = Robolectric.buildActivity(IAPActivity.class, intent).setup().get();
        assertEquals("Ad-free Listening", iap.getSupportActionBar().getTitle().toString());
        assertEquals("Ad-free Listening", ((TextView) iap.findViewById(R.id.txtIAPProductName)).getText().toString());
        Dialog loading = ShadowDialog.getLatestDialog();
        // Billing setup never finishes here, so the loading dialog stays up.
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        assertEquals(0xFF1E88E5, ((ColorDrawable) ((Toolbar) iap.findViewById(R.id.toolbarCommon)).getBackground()).getColor());
        assertEquals(0xFF1E88E5, iap.getWindow().getStatusBarColor());

        iap.findViewById(R.id.btnIAP_Purchase).performClick();
        // With no product details, the click disables the button and shows the payment error;
        // nothing is stored and the price stays blank.
        assertFalse(iap.findViewById(R.id.btnIAP_Purchase).isEnabled());
        assertEquals("Unable to Make Payment", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("", ((TextView) iap.findViewById(R.id.txtIAP_Price)).getText().toString());
        assertEquals("", prefs.getString("IAP_PURCHASE_RECEIPT", ""));
        assertFalse(ParseReceipt.isProductActive(iap, "sub1"));

        // Passing null works: the terms link opens without the view.
        iap.launchTerms(null);
        Intent terms = shadowOf(iap).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.appvendor.example/terms.html", terms.getDataString());
        // The up arrow finishes the screen.
        iap.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(iap.isFinishing());
    }

    @Test
    public void promptsOncePerPeriodAndNotWhenActiveOrWithoutProduct() {
        assertEquals(IAPActivity.class.getName(), prompt().getComponent().getClassName());
        // A second start right away does not prompt, because the first prompt recorded its time.
        assertNull(prompt());
        // One day beyond the auto-prompt interval puts the last prompt far enough back for a new
        // prompt.
        long due = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(IAPActivity.IAP_AUTO_PROMPT_DAYS + 1);
        prefs.edit().putLong("IAP_LAST_PROMPT", due).apply();
        assertEquals(IAPActivity.class.getName(), prompt().getComponent().getClassName());

        // Set again because the prompt just above moved the last-prompt time to now.
        prefs.edit().putLong("IAP_LAST_PROMPT", due).apply();
        store(receipt(System.currentTimeMillis(), true), "P1M");
        // An active subscription suppresses a due prompt, and so does an empty product id.
        assertNull(prompt());
        prefs.edit().putString("IAP_PURCHASE_RECEIPT", "").putString("IAP_PRODUCT_ID", "").apply();
        assertNull(prompt());
    }

    @Test
    public void onlyAnOkPurchaseIsStoredAndCompleted() throws Exception {
        IAPActivity iap = Robolectric.buildActivity(IAPActivity.class, prompt()).setup().get();
        StoreObserver observer = StoreObserver.getInstance(iap);
        Dialog loading = ShadowDialog.getLatestDialog();
        List<Purchase> bought = Collections.singletonList(new Purchase(receipt(System.currentTimeMillis(), false), "sig"));
        // Each of these codes must only dismiss the loading dialog; the latest dialog is still the
        // same one, so no new alert appears.
        for (int code : new int[] {BillingResponseCode.USER_CANCELED, BillingResponseCode.ITEM_ALREADY_OWNED, BillingResponseCode.DEVELOPER_ERROR}) {
            loading.show();
            observer.onPurchasesUpdated(result(code), bought);
            assertFalse(loading.isShowing());
            assertSame(loading, ShadowDialog.getLatestDialog());
        }
        // These failures store nothing, so sub1 stays inactive.
        observer.onPurchasesUpdated(result(BillingResponseCode.BILLING_UNAVAILABLE), bought);
        observer.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), bought);
        assertEquals("", prefs.getString("IAP_PURCHASE_RECEIPT", ""));
        assertFalse(ParseReceipt.isProductActive(iap, "sub1"));

        observer.onPurchasesUpdated(result(BillingResponseCode.OK), bought);
        assertEquals(bought.get(0).getOriginalJson(), prefs.getString("IAP_PURCHASE_RECEIPT", ""));
        assertEquals("sig", prefs.getString("IAP_PURCHASE_SIGNATURE", ""));
        // The billing period is stored with the purchase even though this test never wrote it.
        assertEquals("P1M", prefs.getString("IAP_BILLING_PERIOD", ""));
        assertEquals("Purchase Completed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ParseReceipt.isProductActive(iap, "sub1"));
    }

    @Test
    public void queryWithNoPurchasesKeepsOldEndDateAndClearsReceipt() {
        prompt();
        StoreObserver observer = StoreObserver.getInstance(main);
        // Forty days back keeps every expected end date in the future; the nearest one is six
        // weeks out.
        long bought = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40);
        String[] periods = {"P1W", "P1M", "P3M", "P6M", "P1Y"};
        int[] fields = {Calendar.HOUR, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH, Calendar.YEAR};
        // Expected lengths per period: P1W counts as 6 × 168 = 1,008 hours (six weeks), P1M as two
        // months, P3M as three, P6M as six and P1Y as one year.
        int[] amounts = {6 * 168, 2, 3, 6, 1};
        for (int i = 0; i < periods.length; i++) {
            store(receipt(bought, true), periods[i]);
            // An OK query with no purchases computes the end date from the stored receipt and
            // period into IAP_PURCHASE_EXPIRATION_ORIGINAL, then clears the receipt.
            observer.onQueryPurchasesResponse(result(BillingResponseCode.OK), Collections.emptyList());
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(bought);
            end.add(fields[i], amounts[i]);
            assertEquals(periods[i], end.getTimeInMillis(), prefs.getLong("IAP_PURCHASE_EXPIRATION_ORIGINAL", 0));
            assertEquals("", prefs.getString("IAP_PURCHASE_RECEIPT", "x"));
            // With the receipt gone, the product stays active through that saved end date.
            assertTrue(ParseReceipt.isProductActive(main, "sub1"));
        }
    }

    @Test
    public void isProductActiveNeedsProductAndReceiptOrUnexpiredOldSubscription() {
        prompt();
        assertFalse(ParseReceipt.isProductActive(main, "sub1"));
        store(receipt(System.currentTimeMillis(), true), "P1M");
        assertTrue(ParseReceipt.isProductActive(main, "sub1"));
        // The receipt must name the same product, and an empty id never matches.
        assertFalse(ParseReceipt.isProductActive(main, "sub2"));
        assertFalse(ParseReceipt.isProductActive(main, ""));
        store("", "");
        // With no receipt, a saved end one minute ahead keeps the product active and one minute
        // past does not.
        prefs.edit().putLong("IAP_PURCHASE_EXPIRATION_ORIGINAL", System.currentTimeMillis() + 60000).apply();
        assertTrue(ParseReceipt.isProductActive(main, "sub1"));
        prefs.edit().putLong("IAP_PURCHASE_EXPIRATION_ORIGINAL", System.currentTimeMillis() - 60000).apply();
        assertFalse(ParseReceipt.isProductActive(main, "sub1"));
    }
}
