// Stand-in for Play Billing (com.android.billingclient.api); not the real library.
package com.android.billingclient.api;

/** Receives the outcome of BillingClient.startConnection. */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
