// Stand-in for Play Billing (com.android.billingclient.api); not the real library.
package com.android.billingclient.api;

import java.util.List;

/** Receives the answer to queryProductDetailsAsync; the list is never null. */
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
