// Stand-in for Play Billing (com.android.billingclient.api); not the real library.
package com.android.billingclient.api;

import java.util.List;

/** Receives the answer to queryPurchasesAsync; purchases is never null. */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
