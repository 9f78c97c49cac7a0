/*
 * Shows the pro subscription offer, its price and info links, and records pro status from
 * completed purchases. Creating a BillingManager with this activity as its listener starts the
 * flow: when setup finishes, a SKU query fills in the price, and purchase updates disable the
 * upgrade button and set the pro preference. The upgrade button buys the last SKU in
 * SKU_PRO_PURCHASES as a subscription. Restore builds a fresh manager so that the setup and
 * purchase callbacks can arrive again.
 */
package com.gartaro.schoolcam.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.BillingManager;

import java.util.Arrays;
import java.util.List;

public class PurchaseActivity extends AppCompatActivity implements BillingManager.BillingUpdatesListener {

    private Button mBtnUpgrade;
    private TextView txtPrice;
    /**
     * Replaced when Restore is tapped; the current instance is destroyed in onDestroy.
     */
    private BillingManager billingManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        // Initialize a new instance of BillingManager
        billingManager = new BillingManager(this,this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.pro_access);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ((TextView) findViewById(R.id.txtMessage)).setText(Html.fromHtml(getResources().
                getString(R.string.pro_message)));

        mBtnUpgrade = findViewById(R.id.btnUpgrade);
        txtPrice = findViewById(R.id.txtPrice);


        Button btnPrivacyPolicy = findViewById(R.id.btnPrivacyPolicy);
        Button btnTermsOfService = findViewById(R.id.btnTermsOfService);
        Button btnFAQ = findViewById(R.id.btnFAQ);
        Button btnContact = findViewById(R.id.btnContact);
        Button btnRestorePurchases = findViewById(R.id.btnRestorePurchases);

        btnPrivacyPolicy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Strips the "▶" marker from the button label so the text can be used as the page
                // title.
                startActivity(WebViewActivity.getIntent(PurchaseActivity.this,
                        getString(R.string.privacy_policy).replace("▶", "").trim(), getString(R.string.privacy_policy_url)));
            }
        });

        btnTermsOfService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(WebViewActivity.getIntent(PurchaseActivity.this,
                        getString(R.string.terms_of_service).replace("▶", "").trim(), getString(R.string.terms_of_service_url)));

            }
        });

        btnFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(WebViewActivity.getIntent(PurchaseActivity.this,
                        getString(R.string.read_faq), getString(R.string.read_faq_url)));

            }
        });

        btnContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mailto = "mailto:" + getString(R.string.contact_us_email);

                // ACTION_SENDTO with a mailto URI is handled by email apps; when none is
                // installed, the exception is only printed and the user sees nothing.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse(mailto));

                try {
                    startActivity(emailIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });


        btnRestorePurchases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new manager with this activity as listener starts billing setup again.
                billingManager = new BillingManager(PurchaseActivity.this,PurchaseActivity.this);
            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    @Override
    protected void onDestroy() {
        if (billingManager != null) {
            billingManager.destroy();
        }
        super.onDestroy();
    }

    public void onUpgradeToPROClick(View v) {
        // The last array element is the SKU that is bought; the price lookup below uses the same
        // index, so the shown price matches the purchase.
        billingManager.initiatePurchaseFlow(SchoolCamApp.SKU_PRO_PURCHASES[SchoolCamApp.SKU_PRO_PURCHASES.length - 1], BillingClient.SkuType.SUBS);
    }


    private void setProVersionPreference() {
        SchoolCamApp.getInstance().getPrefs().setIsProVersion(true);
    }

    @Override
    public void onBillingClientSetupFinished() {

        // All pro SKUs are queried as subscriptions, but only the last one's price is displayed.
        billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, Arrays.asList(SchoolCamApp.SKU_PRO_PURCHASES),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        for (SkuDetails skuDetails : skuDetailsList) {
                            if (skuDetails.getSku().equalsIgnoreCase(SchoolCamApp.SKU_PRO_PURCHASES[SchoolCamApp.SKU_PRO_PURCHASES.length - 1])) {
                                // The subscription_price format string receives the store's
                                // localized price text.
                                txtPrice.setText(String.format(getString(R.string.subscription_price), skuDetails.getPrice()));
                            }
                        }
                    }
                });

    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {

        for (Purchase purchase : purchases) {
            // Pending or other non-purchased states are skipped, so they never unlock pro.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // A disabled button marks that a completed purchase was seen, which the check after
            // the loop relies on.
            mBtnUpgrade.setEnabled(false);
            // The thanks dialog appears only while the app does not yet report pro; its OK button
            // closes this screen.
            if (!SchoolCamApp.getInstance().isProVersion()) {
                new AlertDialog.Builder(this, R.style
                        .AppCompatAlertDialogStyle)
                        .setTitle(R.string.thanks)
                        .setMessage(R.string.thanks_msg)
                        .setPositiveButton(android.R.string.ok, new DialogInterface
                                .OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                PurchaseActivity.this.finish();
                            }
                        })
                        .show();
            }

            setProVersionPreference();
        }


        // A completed purchase was seen while the app still does not report pro, so the button is
        // re-enabled and an error is shown. With an empty list and the button enabled, nothing
        // happens.
        if (!SchoolCamApp.getInstance().isProVersion() && !mBtnUpgrade.isEnabled()) {
            mBtnUpgrade.setEnabled(true);
            new AlertDialog.Builder(this, R.style
                    .AppCompatAlertDialogStyle)
                    .setTitle(R.string.purchase_error)
                    .setMessage(R.string.purchase_error_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface
                            .OnClickListener() {
                        // Empty handler: OK only dismisses the dialog.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
        }

    }

    @Override
    public void onContextError() {

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
