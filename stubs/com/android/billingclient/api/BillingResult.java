// A plain stand-in for the billing library, which is not served here: it connects, knows no
// product and no purchase, and answers every buy flow with a failure, so the app stays unpaid.
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode;
    }
}
