/*
 * Wraps the Play Billing client as a process-wide singleton that loads one subscription product,
 * runs purchases and caches the latest receipt in default shared preferences for ParseReceipt. The
 * client is built in the ON_CREATE lifecycle callback, which must run before any method that
 * touches billingClient. Once setup succeeds, the client queries owned subscriptions and product
 * details, both asynchronously. Results reach the UI only through one optional
 * StoreObserverDelegate, and every callback checks it for null. Owned and new purchases both pass
 * through handlePurchase, which acknowledges when needed and caches the receipt. An empty owned
 * list instead moves the previous receipt into the _ORIGINAL keys together with a computed expiry.
 */
package com.lorrolor.iap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StoreObserver implements LifecycleObserver, BillingClientStateListener, PurchasesResponseListener,
        PurchasesUpdatedListener, ProductDetailsResponseListener {
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads see a
     * fully constructed instance.
     */
    private static volatile StoreObserver INSTANCE;
    private static final String TAG = "IAP_LOG";
    /**
     * Published to nothing in this class; it is only declared and initialised here.
     */
    public MutableLiveData<List<Purchase>> purchaseUpdateEvent = new MutableLiveData<>(); //Events to update Purchases
    /**
     * The activity from the first getInstance call; it builds the billing client and supplies
     * every preferences lookup for the life of the singleton.
     */
    private final Activity activity;
    private BillingClient billingClient;
    /**
     * Acts as a cache: it is assigned only when Play returns at least one product, so getProducts
     * and hasProductsConfigured treat null and empty alike.
     */
    private List<ProductDetails> productDetailsList;
    /**
     * Only one listener at a time; setting a new one replaces the old, and null silences all
     * callbacks.
     */
    private StoreObserverDelegate delegate;

    private StoreObserver(Activity activity) {
        this.activity = activity;
    }

    public void setDelegate(StoreObserverDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The first null check avoids locking once the instance exists, and the second, inside the
     * lock, stops two threads that both saw null from each creating one.
     */
    public static StoreObserver getInstance(Activity activity) {
        if (INSTANCE == null) {
            synchronized (StoreObserver.class) {
                if (INSTANCE == null) {
                    Log.d(TAG, "Create new instance of StoreObserver");
                    INSTANCE = new StoreObserver(activity);
                }
            }
        }
        return INSTANCE;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        Log.d(TAG, "onCreate()");
        // The client reports purchase updates to this object through onPurchasesUpdated, and
        // pending purchases must be enabled before build.
        billingClient = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        startConnection();
    }

    private void startConnection() {
        Log.d(TAG, "startConnection()");
        // Skipping the call when the client is already ready avoids a second connection, for
        // example when onBillingServiceDisconnected fires after a reconnect.
        if (!billingClient.isReady()) {
            Log.d(TAG, "Starting BillingClient connection");
            billingClient.startConnection(this);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "onDestroy");
        // endConnection is only called on a ready client; the client is not rebuilt until another
        // ON_CREATE.
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }

    public void queryPurchases() {
        Log.d(TAG, "queryPurchases()");
        if (billingClient.isReady()) {
            // Only subscriptions are queried, and the answer arrives in onQueryPurchasesResponse.
            QueryPurchasesParams purchasesParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build();
            billingClient.queryPurchasesAsync(purchasesParams,this);
        } else {
            Log.e(TAG, "BillingClient NOT READY. Unable to query Purchases");
        }
    }

    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
        Log.d(TAG, "onQueryPurchasesResponse(). Purchases count = " + list.size());
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // An empty list means the user owns no subscriptions now, so the current receipt is
            // cleared while a copy and its expiry are kept; a non-OK response changes nothing.
            if (list.size() == 0) {
                cachePurchase(null);
            } else
                for (Purchase purchase : list) {
                    handlePurchase(purchase);
                }
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onBillingSetupFinished() - %s %s", responseCode, debugMessage));
        // Purchases and products are requested together; a failed setup is reported to the
        // delegate as being unable to pay.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            queryPurchases();
            getProducts();
        } else {
            if (delegate != null) {
                delegate.showUnableMessage();
            }
        }
    }

    public void getProducts() {
        // When products are already cached, the delegate is answered synchronously, before
        // getProducts returns, and no query is sent.
        if (productDetailsList != null && productDetailsList.size() > 0) {
            if (delegate != null) {
                delegate.getProductsComplete(productDetailsList);
            }
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity); //Use the Default preferences for the app
        // Uses the same preference key that IAPActivity reads, and an empty ID is sent to Play as
        // it stands.
        final String productID = prefs.getString("IAP_PRODUCT_ID", "");

        Log.d(TAG, "getProducts(). Product ID = " + productID);
        final QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(
                ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productID)
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build()
                        )).build();

        this.billingClient.queryProductDetailsAsync(queryProductDetailsParams, this);
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull List<ProductDetails> productDetailsList) {
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onProductDetailsResponse() - %s %s", responseCode, debugMessage));
        // A non-OK response gives the delegate no callback at all; an OK response forwards the
        // list even when it is empty.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (productDetailsList.size() > 0) {
                // Only a non-empty result replaces the cache, so an earlier good list survives an
                // empty answer.
                this.productDetailsList = productDetailsList;
                Log.d(TAG, "Products Returned from Google Play = " + productDetailsList.size());
            } else {
                Log.d(TAG, "No products returned from Google Play");
            }

            if (delegate != null) {
                delegate.getProductsComplete(productDetailsList);
            }
        }
    }

    public boolean hasProductsConfigured() {
        return productDetailsList != null && productDetailsList.size() > 0;
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected()");
        // Reconnects straight away; startConnection does nothing if the client already reports
        // ready.
        startConnection();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        final int responseCode = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, String.format("onPurchasesUpdated: %s %s", responseCode, debugMessage));
        // Response codes not listed here, such as SERVICE_UNAVAILABLE, are logged but produce no
        // delegate callback.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                if (purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else {
                    Log.d(TAG, "purchases are null");
                    if (delegate != null) {
                        delegate.purchaseComplete(false);
                    }
                }
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                if (delegate != null) {
                    delegate.purchaseComplete(false);
                }
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                if (delegate != null) {
                    delegate.purchaseComplete(false);
                }
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                if (delegate != null) {
                    delegate.purchaseComplete(false);
                }
                break;
        }
    }

    /**
     * Buys exactly one product with one offer token. The result comes back through
     * onPurchasesUpdated. The activity passed in hosts the billing screen and may differ from the
     * one stored at construction.
     */
    public void makePurchase(Activity activity, ProductDetails productDetails, String offerToken) {
        ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                ImmutableList.of(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)
                                .setOfferToken(offerToken)
                                .build()
                );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList).build();

        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Only purchases in the PURCHASED state are acknowledged or cached; pending purchases skip
     * both. An unacknowledged purchase is cached inside the acknowledgement callback, whatever the
     * response code, while an already acknowledged one is cached at once.
     */
    public void handlePurchase(final Purchase purchase) {
        Log.d(TAG, "handlePurchase() = " + purchase.getOriginalJson());
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                        new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                Log.d(TAG, "onAcknowledgePurchaseResponse().  Response Code = (" +
                                        billingResult.getResponseCode() + ") " + billingResult.getDebugMessage());
                                cachePurchase(purchase);
                            }
                        });
                if (delegate != null) {
                    delegate.purchaseComplete(true);
                }
            } else {
                cachePurchase(purchase);
            }
        }
        if (delegate != null) {
            delegate.purchaseComplete(false);
        }
    }

    /**
     * Writes the receipt keys that ParseReceipt reads, in one apply call. With a purchase, the
     * current keys take its JSON, its signature and the period "P1M". With null, the current keys
     * are emptied, after the previous receipt is first copied to the _ORIGINAL keys.
     */
    private void cachePurchase(Purchase purchase) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity); //Use the Default preferences for the app
        SharedPreferences.Editor edit = prefs.edit();

        if (purchase == null) {
            //No purchase to store: keep the previous receipt and its calculated Exp Date
            //so the old subscription stays usable until it actually expires
            String productID = prefs.getString("IAP_PRODUCT_ID", "");
            String purchaseReceipt = prefs.getString("IAP_PURCHASE_RECEIPT", "");
            String purchaseSignature = prefs.getString("IAP_PURCHASE_SIGNATURE", "");
            String purchaseBillingPeriod = prefs.getString("IAP_BILLING_PERIOD", "");
            // The old receipt is archived only when both receipt and signature exist; an empty
            // billing period still archives it, but calculateExpDate then returns 0, which
            // ParseReceipt treats as no old subscription.
            if(!purchaseReceipt.equalsIgnoreCase("") && !purchaseSignature.equalsIgnoreCase("")) {
                long endDateExpDate = calculateExpDate(productID, purchaseReceipt, purchaseSignature, purchaseBillingPeriod);

                edit.putString("IAP_PURCHASE_RECEIPT_ORIGINAL", purchaseReceipt);
                edit.putString("IAP_PURCHASE_SIGNATURE_ORIGINAL", purchaseSignature);
                edit.putString("IAP_BILLING_PERIOD_ORIGINAL", purchaseBillingPeriod);
                edit.putLong("IAP_PURCHASE_EXPIRATION_ORIGINAL", endDateExpDate);
            }
        }

        edit.putString("IAP_PURCHASE_RECEIPT", purchase != null ? purchase.getOriginalJson() : "");
        edit.putString("IAP_PURCHASE_SIGNATURE", purchase != null ? purchase.getSignature() : "");
        edit.putString("IAP_BILLING_PERIOD", purchase != null ? "P1M" : "");
        edit.apply();
    }

    /**
     * Repeats the validation in ParseReceipt.hasActivePurchase and returns 0 on any failure.
     * Otherwise it steps forward from the purchase time, one billing period at a time, until it
     * reaches the first boundary that is not before now. A purchase time at or after now is
     * returned unchanged.
     */
    private long calculateExpDate(String productID, String purchaseReceipt, String purchaseSignature, String billingPeriod) {
        if (purchaseReceipt.equalsIgnoreCase("")) {
            Log.i(TAG, "IAP: No purchases stored");
            return 0;
        }
        if (purchaseSignature.equalsIgnoreCase("")) {
            Log.e(TAG, "IAP: Purchase JSON is there, but Purchase Signature isn't there");
            return 0;
        }
        if (billingPeriod.equalsIgnoreCase("")) {
            Log.e(TAG, "IAP: Billing Period not found so app can't validate purchase expiration date");
            return 0;
        }

        Purchase purchase;
        try {
            purchase = new Purchase(purchaseReceipt, purchaseSignature);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to load Purchase");
            return 0;
        }

        boolean found = false;
        for(String purchaseProductID : purchase.getProducts()) {
            if(productID.equalsIgnoreCase(purchaseProductID)) {
                found = true;
                break;
            }
        }
        if(!found) {
            Log.e(TAG, "Didn't find a Purchase for this Product ID: " + productID);
            return 0;
        }

        Log.d(TAG, "Purchase: " + purchase.getOriginalJson());

        Date purchaseTime = new Date(purchase.getPurchaseTime());

        Calendar cal = Calendar.getInstance();
        cal.setTime(purchaseTime);
        Date currentTime = new Date();
        // Worked example with "P1M": a purchase on 15 January checked on 20 March steps to 15
        // February, then 15 March, then 15 April, which is the first date not before now and so
        // becomes the expiry.
        while (cal.getTime().before(currentTime)) {
            int monthNumber = -1;
            // Period codes map to step choices: "P1W" to 0, "P1M" to 4, "P3M" to 1, "P6M" to 2 and
            // "P1Y" to 3. Codes 4 and -1, the latter for any unknown period, both fall to the
            // default step of one month.
            switch (billingPeriod) {
                case "P1W":
                    monthNumber = 0;
                    break;
                case "P1M":
                    monthNumber = 4;
                    break;
                case "P3M":
                    monthNumber = 1;
                    break;
                case "P6M":
                    monthNumber = 2;
                    break;
                case "P1Y":
                    monthNumber = 3;
                    break;
            }
            switch (monthNumber) {
                case 0:
                    // A week is added as 168 hours.
                    cal.add(Calendar.HOUR, 168);
                    break;

                case 01:
                    cal.add(Calendar.MONTH, 3);
                    break;
                case 02:
                    cal.add(Calendar.MONTH, 6);
                    break;
                case 3:
                    cal.add(Calendar.YEAR, 1);
                    break;
                default:
                    cal.add(Calendar.MONTH, 1);
            }
        }
        Log.d(TAG, "Purchase Time: " + purchaseTime + ". Subscription ends: " + cal.getTime());
        return cal.getTimeInMillis();
    }

    /**
     * The callbacks a screen implements to receive product lists, setup failure and purchase
     * outcomes from the observer.
     */
    public interface StoreObserverDelegate {
        void getProductsComplete(List<ProductDetails> productDetails);

        void showUnableMessage();

        void purchaseComplete(boolean success);
    }
}
