/*
 * Stand-in for Google Play's billing client, com.android.billingclient.api.BillingClient (the
 * store's billing service cannot be had here). It answers unpaid: the store account owns no
 * purchase and a purchase flow ends cancelled without one. The products and prices it lists come
 * from products.properties beside it. Only test code may add to OWNED_PURCHASES.
 * As with the real client, every answer reaches its listener on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BillingClient {

    private static final String TAG = "BillingClient";

    public @interface SkuType {
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
    }

    /** Purchases the store account owns: none unless test code adds one. */
    public static final List<Purchase> OWNED_PURCHASES = new ArrayList<>();

    private final PurchasesUpdatedListener mPurchasesUpdatedListener;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mConnected;

    private BillingClient (PurchasesUpdatedListener listener) {
        mPurchasesUpdatedListener = listener;
    }

    public static Builder newBuilder (Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener mListener;

        public Builder setListener (PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        /** Pending purchases are always allowed here: the stand-in makes none. */
        public Builder enablePendingPurchases () {
            return this;
        }

        public BillingClient build () {
            return new BillingClient(mListener);
        }
    }

    public void startConnection (final BillingClientStateListener listener) {
        mConnected = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run () {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    public void endConnection () {
        mConnected = false;
    }

    /** The owned purchases of products of this type. */
    public void queryPurchasesAsync (String skuType, final PurchasesResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<Purchase> purchases = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            Properties products = loadProducts();
            for (Purchase purchase : OWNED_PURCHASES) {
                if (skuType.equals(productType(products, purchase.mSku))) {
                    purchases.add(purchase);
                }
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run () {
                listener.onQueryPurchasesResponse(result, purchases);
            }
        });
    }

    /** The details of the asked products of the asked type that the products file lists. */
    public void querySkuDetailsAsync (SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final BillingResult result = connectionResult();
        final List<SkuDetails> details = new ArrayList<>();
        if (result.getResponseCode() == BillingResponseCode.OK) {
            Properties products = loadProducts();
            for (String sku : params.mSkus) {
                if (params.mType.equals(productType(products, sku))) {
                    details.add(new SkuDetails(sku, products.getProperty(sku).split(",", 2)[1].trim()));
                }
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run () {
                listener.onSkuDetailsResponse(result, details);
            }
        });
    }

    /**
     * Nothing can be paid here: the flow opens no store screen and ends as if the user cancelled,
     * telling the client's PurchasesUpdatedListener with no purchase.
     */
    public BillingResult launchBillingFlow (Activity activity, BillingFlowParams params) {
        BillingResult result = connectionResult();
        if (result.getResponseCode() != BillingResponseCode.OK) {
            return result;
        }
        final BillingResult flowResult = new BillingResult(BillingResponseCode.USER_CANCELED,
                "No payment can be made for " + params.mSkuDetails.getSku() + " on this device");
        Log.i(TAG, flowResult.getDebugMessage());
        mMainHandler.post(new Runnable() {
            @Override
            public void run () {
                mPurchasesUpdatedListener.onPurchasesUpdated(flowResult, null);
            }
        });
        return result;
    }

    private BillingResult connectionResult () {
        return mConnected ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected to the store");
    }

    /** The type of a listed product, or null when the products file does not list it. */
    private static String productType (Properties products, String sku) {
        String entry = products.getProperty(sku);
        return entry == null ? null : entry.split(",", 2)[0].trim();
    }

    /** products.properties: one line per product, {@code <product id>=<type>,<price>}. */
    private static Properties loadProducts () {
        Properties products = new Properties();
        try (InputStream in = BillingClient.class.getResourceAsStream("products.properties")) {
            products.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e(TAG, "Cannot read the products file", e);
        }
        return products;
    }
}
