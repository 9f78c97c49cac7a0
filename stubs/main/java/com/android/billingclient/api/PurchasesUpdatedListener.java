/*
 * Stand-in for Google Play billing's com.android.billingclient.api.PurchasesUpdatedListener (not served here):
 * a purchase flow's outcome, told to the client's listener.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated (BillingResult billingResult, List<Purchase> purchases);
}
