// Stand-in for Play Billing (com.android.billingclient.api); not the real library.
package com.android.billingclient.api;

import java.util.List;

/** Receives the end of every launchBillingFlow; purchases is null unless the result is OK. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
