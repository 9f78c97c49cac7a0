/*
 * Stand-in for Google Play billing's com.android.billingclient.api.PurchasesResponseListener (not served here):
 * the answer to a query of the owned purchases.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse (BillingResult billingResult, List<Purchase> purchases);
}
