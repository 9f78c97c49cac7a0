/*
 * Stand-in for Google Play billing's com.android.billingclient.api.Purchase (not served here): a
 * product the store account bought, and the state of that purchase. Only test code makes one.
 */
package com.android.billingclient.api;

public class Purchase {

    public @interface PurchaseState {
        int PURCHASED = 1;
    }

    final String mSku;
    private final int mPurchaseState;

    public Purchase (String sku, int purchaseState) {
        mSku = sku;
        mPurchaseState = purchaseState;
    }

    public int getPurchaseState () {
        return mPurchaseState;
    }
}
