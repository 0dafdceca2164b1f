// Stand-in for Play Billing (com.android.billingclient.api); not the real library.
// It answers UNPAID: no purchases exist, and every billing flow ends with USER_CANCELED and null
// purchases. Only a test's own call to recordPurchaseForTest may record a purchase.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The billing connection. Every listener is called on the main looper, as in the real library. */
public class BillingClient {
    /** Values of BillingResult.getResponseCode(). */
    public @interface BillingResponseCode {
        int SERVICE_TIMEOUT = -3;
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
        int NETWORK_ERROR = 12;
    }

    /** Product types. */
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /** In-app purchases recorded by tests: product id to "acknowledged". */
    private static final Map<String, Boolean> RECORDED = new LinkedHashMap<>();

    /**
     * Test hook: records a purchased, not yet acknowledged, in-app purchase of productId, which
     * queryPurchasesAsync then reports. Nothing in the app calls it.
     */
    public static void recordPurchaseForTest(String productId) {
        synchronized (RECORDED) {
            RECORDED.put(productId, false);
        }
    }

    /** Test hook: forgets every recorded purchase. */
    public static void clearPurchasesForTest() {
        synchronized (RECORDED) {
            RECORDED.clear();
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesUpdatedListener = listener;
    }

    public static Builder newBuilder(Context context) { return new Builder(); }

    public boolean isReady() { return ready; }

    /** Connects, then reports OK to onBillingSetupFinished. */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK));
        });
    }

    public void endConnection() { ready = false; }

    /** Answers with the recorded in-app purchases (none unless a test recorded one). */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        if (!ready) {
            post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<Purchase> purchases = new ArrayList<>();
        if (ProductType.INAPP.equals(params.getProductType())) {
            synchronized (RECORDED) {
                for (Map.Entry<String, Boolean> e : RECORDED.entrySet()) {
                    purchases.add(recordedPurchase(e.getKey(), e.getValue()));
                }
            }
        }
        post(() -> listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases));
    }

    /** Answers with details for every in-app product asked for; other types are left out. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        if (!ready) {
            post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), new ArrayList<>()));
            return;
        }
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.getProductList()) {
            if (ProductType.INAPP.equals(p.getProductType())) {
                details.add(new ProductDetails(p.getProductId(), p.getProductType()));
            }
        }
        post(() -> listener.onProductDetailsResponse(result(BillingResponseCode.OK), details));
    }

    /**
     * Returns OK (the flow "opens"), then reports to the PurchasesUpdatedListener with null
     * purchases: ITEM_ALREADY_OWNED if a test recorded the product, otherwise USER_CANCELED.
     * Nothing is ever bought. Before the connection is ready it returns SERVICE_DISCONNECTED.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return result(BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String productId = params.getProductDetailsParamsList().get(0).getProductDetails().getProductId();
        boolean owned;
        synchronized (RECORDED) {
            owned = RECORDED.containsKey(productId);
        }
        BillingResult outcome = result(owned ? BillingResponseCode.ITEM_ALREADY_OWNED : BillingResponseCode.USER_CANCELED);
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(outcome, null));
        return result(BillingResponseCode.OK);
    }

    /** Marks the recorded purchase with this token acknowledged; ITEM_NOT_OWNED if there is none. */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (!ready) {
            post(() -> listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.SERVICE_DISCONNECTED)));
            return;
        }
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (RECORDED) {
            for (Map.Entry<String, Boolean> e : RECORDED.entrySet()) {
                if (tokenFor(e.getKey()).equals(params.getPurchaseToken())) {
                    e.setValue(true);
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult answer = result(code);
        post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    private void post(Runnable r) { mainHandler.post(r); }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("").build();
    }

    private static String tokenFor(String productId) { return "test-purchase-token." + productId; }

    private static Purchase recordedPurchase(String productId, boolean acknowledged) {
        try {
            JSONObject json = new JSONObject()
                    .put("productId", productId)
                    .put("purchaseState", 0)
                    .put("acknowledged", acknowledged)
                    .put("purchaseToken", tokenFor(productId));
            return new Purchase(json.toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean pendingPurchasesEnabled;

        private Builder() {}

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            this.pendingPurchasesEnabled = true;
            return this;
        }

        /** As in the real library, a listener and enablePendingPurchases() are required. */
        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled.");
            }
            return new BillingClient(listener);
        }
    }
}
