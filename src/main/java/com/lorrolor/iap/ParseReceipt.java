/*
 * Decides from default shared preferences whether the user holds a given subscription, using the
 * keys that StoreObserver writes. isProductActive first requires the iap_enabled resource to be
 * "Y" (any case) and a non-empty product ID. It then accepts either a current stored receipt that
 * lists the product or an older receipt whose stored expiry time has not yet passed. Both checks
 * run on a private static instance.
 */
package com.lorrolor.iap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.lorrolor.R;

import java.util.Date;

/**
 * Class for parsing the Purchase JSON from the Google Play transaction
 */
public class ParseReceipt {
    private static final String TAG = "IAP_LOG";

    /**
     * Created eagerly and used only by the static isProductActive.
     */
    private static ParseReceipt ourInstance = new ParseReceipt();

    public static boolean isProductActive(Activity activity, String productID) {
        String iapEnabled = activity.getString(R.string.iap_enabled);
        if(!iapEnabled.equalsIgnoreCase("Y")) {
            Log.d(TAG, "IAP is not enabled");
            return false;
        }

        if(productID==null || productID.equalsIgnoreCase("")) {
            return false;
        }
        // The current receipt is checked first; the stored expiry of the previous receipt only
        // serves as a fallback when no current receipt matches.
        if(ourInstance.hasActivePurchase(activity, productID)){
            Log.d(TAG, "User has Active Subscription");
            return true;
        }
        if(ourInstance.isOldSubscriptionActive(activity)) {
            Log.d(TAG, "User doesn't have an Active Subscription, but their old subscription hasn't expired yet.");
            return true;
        }
        Log.d(TAG, "User DOES NOT have an Active Subscription");
        return false;
    }

    /**
     * Needs the receipt, the signature and the billing period all to be stored; any empty value
     * means no active purchase. It rebuilds a Purchase from the JSON and signature, and the
     * constructor throws on malformed JSON, which is reported as not active. The product match
     * ignores case.
     */
    private boolean hasActivePurchase(Activity activity,String productID) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity); //Use the Default preferences for the app
        String base64Receipt = prefs.getString("IAP_PURCHASE_RECEIPT", "");
        if (base64Receipt.equalsIgnoreCase("")) {
            Log.i(TAG, "IAP: No purchases stored");
            return false;
        }
        String purchaseSignature = prefs.getString("IAP_PURCHASE_SIGNATURE", "");
        if (purchaseSignature.equalsIgnoreCase("")) {
            Log.e(TAG, "IAP: Purchase JSON is there, but Purchase Signature isn't there");
            return false;
        }
        String billingPeriod = prefs.getString("IAP_BILLING_PERIOD", "");
        if (billingPeriod.equalsIgnoreCase("")) {
            Log.e(TAG, "IAP: Billing Period not found so app can't validate purchase expiration date");
            return false;
        }

        Purchase purchase;
        try {
            purchase = new Purchase(base64Receipt, purchaseSignature);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "Unable to load Purchase");
            return false;
        }

        boolean found = false;
        for(String purchaseProductID : purchase.getProducts()) {
            if(productID.equalsIgnoreCase(purchaseProductID)) {
                found = true;
                break;
            }
        }
        if(found) {
            Log.d(TAG, "Found a subscription for Product ID: " + productID);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the expiry that StoreObserver computed when the current receipt was cleared. A value
     * of 0, either a missing key or a failed calculation, means no old subscription. The
     * comparison is inclusive, so the subscription counts as active up to and including the stored
     * millisecond.
     */
    private boolean isOldSubscriptionActive(Activity activity) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity); //Use the Default preferences for the app
        long expDate = prefs.getLong("IAP_PURCHASE_EXPIRATION_ORIGINAL", 0);
        Log.d(TAG, "isOldSubscriptionActive(). Exp Date = " + new Date(expDate) + " (" + expDate + ")");
        if (expDate==0){
            return false;
        }
        Log.d(TAG, "Compare with current time = " + new Date(System.currentTimeMillis()) + " (" + System.currentTimeMillis() + ")");
        return System.currentTimeMillis() <= expDate;
    }
}
