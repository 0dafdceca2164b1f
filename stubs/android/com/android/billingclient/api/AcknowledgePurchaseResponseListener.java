// Stand-in for Play Billing (com.android.billingclient.api); not the real library.
package com.android.billingclient.api;

/** Receives the answer to acknowledgePurchase. */
public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
