/*
 * Stand-in for Google Play billing's com.android.billingclient.api.BillingFlowParams (not served
 * here): the product a purchase flow is for.
 */
package com.android.billingclient.api;

public class BillingFlowParams {

    final SkuDetails mSkuDetails;

    private BillingFlowParams (SkuDetails skuDetails) {
        mSkuDetails = skuDetails;
    }

    public static Builder newBuilder () {
        return new Builder();
    }

    public static class Builder {

        private SkuDetails mSkuDetails;

        public Builder setSkuDetails (SkuDetails skuDetails) {
            mSkuDetails = skuDetails;
            return this;
        }

        public BillingFlowParams build () {
            return new BillingFlowParams(mSkuDetails);
        }
    }
}
