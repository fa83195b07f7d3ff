// A plain stand-in for the billing library, which is not served here: it connects, knows no
// product and no purchase, and answers every buy flow with a failure, so the app stays unpaid.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
