/*
 * Runs a donation screen built on the Play Billing library. In onCreate it starts a billing
 * connection, and once setup reports OK it calls querySkus. That query caches the product details
 * in skuDetailsMap and shows each matching button with its price. A click looks up the cached
 * details for its product id and launches the purchase flow. The result arrives separately in
 * onPurchasesUpdated, which stores the was_donated flag through SettingsHelper and shows a
 * thank-you dialog, or shows a toast with the response code. Clicks only work after the connection
 * and the query have both succeeded and filled the map.
 */
package com.evnera.control;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DonateActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    private BillingClient billingClient;

    /**
     * These ids are each given to one button's listener and are also the list queried in
     * querySkus, so returned details are matched back to buttons by these exact strings.
     */
    private final String SKU_DONATION_SMALL = "donation_small";
    private final String SKU_DONATION_MEDIUM = "donation_medium";
    private final String SKU_DONATION_LARGE = "donation_large";

    private ImageView imageView;
    private TextView textViewDonateSmall;
    private TextView textViewDonateMedium;
    private TextView textViewDonateLarge;

    /**
     * Keyed by product id. It stays empty until the details query returns OK, so a click before
     * then finds nothing and shows a toast.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        imageView = findViewById(R.id.image);
        // The image is shown or hidden by the orientation at creation time only.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            imageView.setVisibility(View.GONE);
        else
            imageView.setVisibility(View.VISIBLE);
        textViewDonateSmall = findViewById(R.id.donate_small);
        // Each listener is bound to one product id, which it uses as the lookup key into
        // skuDetailsMap on every click.
        textViewDonateSmall.setOnClickListener(new DonateClickListener(SKU_DONATION_SMALL));
        textViewDonateMedium = findViewById(R.id.donate_medium);
        textViewDonateMedium.setOnClickListener(new DonateClickListener(SKU_DONATION_MEDIUM));
        textViewDonateLarge = findViewById(R.id.donate_large);
        textViewDonateLarge.setOnClickListener(new DonateClickListener(SKU_DONATION_LARGE));

        toolbar.setNavigationOnClickListener(v -> { finish(); });

        // The activity is registered as the purchase listener, so the outcome of every
        // launchBillingFlow call is delivered to onPurchasesUpdated, not returned to the click
        // handler.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only an OK setup leads to the query; any other code shows no message and leaves
                // the map empty and the buttons without prices.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    querySkus();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // A lost connection shows the fault dialog, and closing that dialog finishes the
                // activity.
                googlePlayFault();
            }
        });
    }

    private void querySkus() {
        List<String> skuLists = new ArrayList<>();
        skuLists.add(SKU_DONATION_SMALL);
        skuLists.add(SKU_DONATION_MEDIUM);
        skuLists.add(SKU_DONATION_LARGE);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // INAPP asks for one-time in-app products, which is the type launchBillingFlow later buys
        // here.
        params.setSkusList(skuLists).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    // Process the result.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Every returned detail is cached first, before its id is matched, so an
                        // id other than the three is still stored but changes no button.
                        for (SkuDetails s : skuDetailsList) {
                            String skuId = s.getSku();
                            skuDetailsMap.put(skuId, s);
                            String price = s.getPrice();
                            // The localized price string from the store fills the donate_button
                            // format; for example, a returned price of 1,99 € for donation_small
                            // becomes the text of the small button.
                            String donateText = getResources().getString(R.string.donate_button, price);
                            TextView button = null;
                            if (skuId.equals(SKU_DONATION_SMALL))
                                button = textViewDonateSmall;
                            else if (skuId.equals(SKU_DONATION_MEDIUM))
                                button = textViewDonateMedium;
                            else if (skuId.equals(SKU_DONATION_LARGE))
                                button = textViewDonateLarge;
                            if (button != null) {
                                // Setting visibility here means a button is shown only once its
                                // price is known.
                                button.setVisibility(View.VISIBLE);
                                button.setText(donateText);
                            }
                        }
                    } else {
                        googlePlayFault();
                    }
                });
    }

    /**
     * Shows a dialog whose single button dismisses it and finishes the activity, so any billing
     * fault ends the screen.
     */
    private void googlePlayFault() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.billing_client_disconnected)
                    .setPositiveButton(R.string.close, (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    })
                    .create()
                    .show();
        } catch (Exception e) {
            // Errors while showing the dialog are ignored
        }
    }

    private void purchaseFault(int code) {
        // The raw numeric response code is passed into the purchase_fault string so the user sees
        // which code failed.
        Toast.makeText(DonateActivity.this, getResources().getString(R.string.purchase_fault, code), Toast.LENGTH_LONG).show();
    }

    private void purchaseSuccess(String skuId) {
        // Closing the thank-you dialog also finishes the activity.
        new AlertDialog.Builder(this)
                .setMessage(R.string.donate_thanks)
                .setPositiveButton(R.string.donate_close, (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                })
                .create()
                .show();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The transaction is finished either in success or error
        // The donation flag is stored without server verification
        int responseCode = billingResult.getResponseCode();
        // A null list counts as a failure even when the code is OK, in which case the toast shows
        // OK's code, 0; a user cancellation is not OK, so it also ends here.
        if (responseCode != BillingClient.BillingResponseCode.OK || purchases == null)
            purchaseFault(responseCode);
        else {
            // The flag is written before the loop, so an OK result with an empty list still sets
            // it but shows no dialog.
            SettingsHelper.getInstance(this).setBoolean("was_donated", true);
            for (Purchase p : purchases) {
                String skuId = p.getSku();
                purchaseSuccess(skuId);
                // The break limits the dialog to the first purchase, so a batch of several
                // purchases shows a single thanks.
                break;
            }
        }
    }

    public class DonateClickListener implements View.OnClickListener {
        private final String skuId;

        public DonateClickListener(String skuId) {
            this.skuId = skuId;
        }

        @Override
        public void onClick(View v) {
            SkuDetails skuDetails = skuDetailsMap.get(skuId);
            if (skuDetails == null) {
                // SKU details are not loaded yet
                Toast.makeText(DonateActivity.this, R.string.billing_client_disconnected, Toast.LENGTH_LONG).show();
                return;
            }

            // The details object must come from the earlier query; that is why the null check
            // above returns first.
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            BillingResult billingResult = billingClient.launchBillingFlow(DonateActivity.this, billingFlowParams);
            int responseCode = billingResult.getResponseCode();
            // A non-OK code means the flow could not start; an OK code only means it started, and
            // the purchase itself is reported later.
            if (responseCode != BillingClient.BillingResponseCode.OK) {
                // Handle the error
                purchaseFault(responseCode);
            }
            // The transaction is finished inside onPurchasesUpdated()
        }
    }
}
