/*
 * Stand-in for Google Play billing's com.android.billingclient.api.BillingClientStateListener (not served here):
 * the answer to a connection to the store.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished (BillingResult billingResult);
}
