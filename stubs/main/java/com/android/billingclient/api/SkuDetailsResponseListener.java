/*
 * Stand-in for Google Play billing's com.android.billingclient.api.SkuDetailsResponseListener (not served here):
 * the answer to a product details query.
 */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse (BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
