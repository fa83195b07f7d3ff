// A plain stand-in for the billing library, which is not served here: it connects, knows no
// product and no purchase, and answers every buy flow with a failure, so the app stays unpaid.
package com.android.billingclient.api;

public final class AcknowledgePurchaseParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setPurchaseToken(String purchaseToken) {
            return this;
        }

        public AcknowledgePurchaseParams build() {
            return new AcknowledgePurchaseParams();
        }
    }
}
