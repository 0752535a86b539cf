/*
 * Shows one subscription product and lets the user buy it. onCreate reads the product name,
 * product ID and an optional brand colour from default shared preferences, styles the toolbar,
 * shows a loading dialog and asks the shared StoreObserver for product details, registering itself
 * as the delegate. The observer answers through the StoreObserverDelegate callbacks.
 * getProductsComplete fills in the price and description, and disables the button when
 * ParseReceipt reports the product active. showUnableMessage blocks purchasing, and
 * purchaseComplete closes the dialog. makePurchase depends on the product and offer token that
 * setProducts stored, so it only proceeds once product details have arrived.
 */
package com.lorrolor.iap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.ProductDetails;
import com.lorrolor.BVActivity;
import com.lorrolor.R;

import java.util.List;

public class IAPActivity extends BVActivity implements StoreObserver.StoreObserverDelegate {
    public static final long IAP_AUTO_PROMPT_DAYS = 31;
    /**
     * Holds the whole list the observer returned, although only its first entry is shown or
     * bought.
     */
    List<ProductDetails> productDetailsList;
    private String billingPeriod;
    private ProgressDialog loadingDialog;
    private TextView productPrice;
    private TextView productDescription;
    private Button btnPurchase;
    private ProductDetails productDetails;
    private StoreObserver storeObserver;
    private String iapProductID;
    /**
     * Stays empty until setProducts runs; makePurchase checks hasProductsConfigured before using
     * it.
     */
    private String selectedOfferToken = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iap);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string means no colour is configured, which triggers the fallback to the
        // resource colour below.
        String primaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
        String productName = (prefs.getString("IAP_PRODUCT_NAME", ""));
        iapProductID = prefs.getString("IAP_PRODUCT_ID", "");

        /* ======= Get DOM Elements ========*/
        productPrice = findViewById(R.id.txtIAP_Price);
        productDescription = findViewById(R.id.txtIAP_Description);
        btnPurchase = findViewById(R.id.btnIAP_Purchase);
        TextView txtIAPTitle = findViewById(R.id.txtIAPProductName);

        txtIAPTitle.setText(productName);

        /* ========== Prepare Progress Dialog ========*/
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setCancelable(true);
        loadingDialog.setMessage("Loading...");

        /* ============ get Custom Action bar===============*/
        Toolbar toolbar = findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(productName);

        if(primaryColor.equalsIgnoreCase("")){
            primaryColor = getResources().getString(R.color.action_bar_bg_color);
        }
        if(!primaryColor.equalsIgnoreCase("")) {
            try {
                // Strips any '#' and adds one back, so "1A2B3C" and "#1A2B3C" both become
                // "#1A2B3C"; parseColor throws on anything else, and the catch leaves the default
                // bar and status colours in place.
                String colorHex = primaryColor.replace("#", "");
                ab.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + colorHex)));
                getWindow().setStatusBarColor(Color.parseColor("#" + colorHex));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The dialog is shown before the request because the answer is usually asynchronous; if
        // the observer already has products cached, getProducts calls back at once and setProducts
        // dismisses it straight away.
        loadingDialog.show();
        // getInstance keeps only the activity from its first call; later callers share that
        // instance and its preferences context.
        storeObserver = StoreObserver.getInstance(this);
        // The delegate must be set before getProducts, or a synchronous or early callback would
        // find no one to notify.
        storeObserver.setDelegate(this);
        storeObserver.getProducts();
    }

    /**
     * Requires at least one product with at least one subscription offer and pricing phase, since
     * each get(0) throws on an empty list.
     */
    private void setProducts(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
        productDetails = productDetailsList.get(0);
        productDescription.setText(productDetails.getDescription());

        ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
        selectedOfferToken = offerDetails.getOfferToken();
        // Uses the first pricing phase; for example, a phase of "$4.99" with period "P1M" shows
        // "$4.99 / month".
        ProductDetails.PricingPhase pricingPhase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
        billingPeriod = pricingPhase.getBillingPeriod();
        productPrice.setText(String.format("%s %s", pricingPhase.getFormattedPrice(), getTerm(billingPeriod)));
        loadingDialog.dismiss();

        // Even with prices loaded, a subscription that is already active disables and greys the
        // button.
        if (ParseReceipt.isProductActive(this, iapProductID)) {
            btnPurchase.setText(getString(R.string.iap_already_subscribed));
            btnPurchase.setBackgroundColor(Color.GRAY);
            btnPurchase.setEnabled(false);
        }
    }

    /**
     * Maps an ISO 8601 billing period to a price suffix; any other value, such as "P2W", yields ""
     * and the price shows with only a trailing space.
     */
    private String getTerm(String period) {
        String term = "";
        switch (period) {
            case "P1W":
                term = "/ week";
                break;
            case "P1M":
                term = "/ month";
                break;
            case "P3M":
                term = "/ quarter";
                break;
            case "P6M":
                term = "/ 6 months";
                break;
            case "P1Y":
                term = "/ year";
                break;
        }
        return term;
    }

    /**
     * Takes a View so it can serve as a button click handler; the dialog is reused with a new
     * message and is dismissed by purchaseComplete.
     */
    public void makePurchase(View v) {
        if (!storeObserver.hasProductsConfigured()) {
            showUnableMessage();
            return;
        }
        loadingDialog.setMessage("Processing...");
        loadingDialog.show();
        storeObserver.makePurchase(this, productDetails, selectedOfferToken);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            //Button Selected = Back
            finish();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the delegate so the long-lived singleton stops calling back into a destroyed
        // activity.
        storeObserver.setDelegate(null);
    }

    /**
     * Launch the Terms & Conditions for In App Purchases in a web browser
     *
     * @param v View from button click
     */
    public void launchTerms(View v) {
        String url = getResources().getString(R.string.url_Terms);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void getProductsComplete(List<ProductDetails> productDetails) {
        setProducts(productDetails);
    }

    @Override
    public void showUnableMessage() {
        new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                .setTitle("Unable to Make Payment")
                .setMessage("This device is not setup to make payments.  Please try again from another device.")
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //do nothing.  Just close dialog
                    }
                }).show();
        // Greying and disabling the button stops further purchase attempts on this screen.
        btnPurchase.setBackgroundColor(Color.GRAY);
        btnPurchase.setEnabled(false);
    }

    @Override
    public void purchaseComplete(boolean success) {
        loadingDialog.dismiss();
        // A failed or cancelled purchase only closes the dialog, with no message to the user.
        if (success) {
            // Captured because inside the anonymous listener, this refers to the listener, not the
            // activity.
            final IAPActivity activity = this;

            new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert)
                    .setTitle("Purchase Completed")
                    .setMessage("Your subscription is active!")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    }).show();
            loadingDialog.dismiss();
        }
    }
}
