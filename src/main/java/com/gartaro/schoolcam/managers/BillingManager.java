/*
 * Wraps the billing client for subscriptions. The constructor opens the connection; when setup
 * succeeds the listener hears onBillingClientSetupFinished and then the purchased subscriptions
 * from queryPurchases. Later purchases arrive in onPurchasesUpdated, which this class receives as
 * the client's purchase listener and filters the same way, so the listener only ever sees
 * purchases in the PURCHASED state. initiatePurchaseFlow looks up the product's details first and
 * launches the flow with them; destroy ends the connection.
 */
package com.gartaro.schoolcam.managers;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.gartaro.schoolcam.app.SchoolCamApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Connects to the billing client. Once set up, tells the listener, then hands it the user's
 * subscription purchases; purchases made through initiatePurchaseFlow reach it the same way.
 */
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Kept because launching the billing flow needs an Activity; see initiatePurchaseFlow.
     */
    private final Context mContext;
    private final BillingUpdatesListener mListener;
    private final BillingClient mBillingClient;

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished ();

        void onContextError ();

        void onPurchasesUpdated (List<Purchase> purchases);
    }

    public BillingManager (Context context, BillingUpdatesListener listener) {
        mContext = context;
        mListener = listener;
        // The client is built with this object as its purchase listener, so purchase results
        // arrive in onPurchasesUpdated below.
        mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished (BillingResult billingResult) {
                // A failed setup is only logged: the listener hears nothing, no purchases are
                // queried and no reconnection is attempted.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(SchoolCamApp.TAG, "Billing setup failed: " + billingResult.getDebugMessage());
                    return;
                }
                mListener.onBillingClientSetupFinished();
                // Purchases are queried only after setup reports OK, when the connection is ready
                // to serve requests.
                queryPurchases();
            }
        });
    }

    /**
     * Asks the user's subscription purchases and hands the completed ones to the listener.
     */
    private void queryPurchases () {
        mBillingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse (BillingResult billingResult, List<Purchase> purchases) {
                // A failed query is logged and the listener is not called.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Log.w(SchoolCamApp.TAG, "Querying purchases failed: " + billingResult.getDebugMessage());
                    return;
                }
                mListener.onPurchasesUpdated(purchased(purchases));
            }
        });
    }

    @Override
    public void onPurchasesUpdated (BillingResult billingResult, List<Purchase> purchases) {
        // Both OK and a non-null list are needed; an OK result with a null list falls to the last
        // branch and is only logged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            mListener.onPurchasesUpdated(purchased(purchases));
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i(SchoolCamApp.TAG, "Purchase flow cancelled: " + billingResult.getDebugMessage());
        } else {
            Log.w(SchoolCamApp.TAG, "Purchase flow failed: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Keeps only PURCHASED entries, so pending ones are dropped; three purchases with one pending
     * give a list of two, and an empty input gives an empty list.
     */
    private static List<Purchase> purchased (List<Purchase> purchases) {
        List<Purchase> purchased = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                purchased.add(purchase);
            }
        }
        return purchased;
    }

    public void querySkuDetailsAsync (String itemType, List<String> skuList, SkuDetailsResponseListener listener) {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        mBillingClient.querySkuDetailsAsync(params, listener);
    }

    /**
     * Launches the purchase of this product. The flow needs an Activity: made with any other
     * context, the manager reports onContextError instead.
     */
    public void initiatePurchaseFlow (final String skuId, String billingType) {
        // Checked before any request to the store, so a non-Activity context fails at once.
        if (!(mContext instanceof Activity)) {
            mListener.onContextError();
            return;
        }
        // Details for the single requested product are fetched first because the flow parameters
        // are built from a SkuDetails object, not from the id.
        querySkuDetailsAsync(billingType, Collections.singletonList(skuId), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse (BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null) {
                    Log.w(SchoolCamApp.TAG, "Querying " + skuId + " failed: " + billingResult.getDebugMessage());
                    return;
                }
                // The response is scanned for the exact id; the first match launches the flow and
                // returns, and no match falls through to the warning below.
                for (SkuDetails skuDetails : skuDetailsList) {
                    if (skuDetails.getSku().equals(skuId)) {
                        BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
                        BillingResult result = mBillingClient.launchBillingFlow((Activity) mContext, params);
                        // A launch failure is only logged; a launched flow reports its outcome
                        // later through onPurchasesUpdated.
                        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.w(SchoolCamApp.TAG, "Purchase flow not launched: " + result.getDebugMessage());
                        }
                        return;
                    }
                }
                Log.w(SchoolCamApp.TAG, "The store does not list " + skuId);
            }
        });
    }

    public void destroy () {
        // startConnection runs only in the constructor, so once ended this manager's client is not
        // connected again.
        mBillingClient.endConnection();
    }
}
