/*
 * Sells the one-time in-app product "remove_ads" through the Play Billing Library and records a
 * completed purchase in Prefs. onCreate shows the current ads flag and then connects the
 * BillingClient. Only a successful setup queries the product, and only a non-empty OK answer
 * stores it in product and enables Buy. Buy launches the billing flow from that product, and the
 * outcome arrives in onPurchasesUpdated, which sets the flag, acknowledges the purchase if needed
 * and updates the message. onDestroy closes the connection.
 */
package com.ixtebex.italianforkid.funnyui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.vocab.FontLoader
import app.vocab.Prefs
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.ixtebex.italianforkid.R

/**
 * The "remove ads" purchase screen (in-app product "remove_ads"), opened from the home screen.
 * It asks Play for the product, and Buy opens the purchase flow; a completed purchase sets the
 * ads flag, anything else leaves it as it is (the home screen's purchase query keeps it in step).
 */
class RemoveAdsForm : AppCompatActivity(), View.OnClickListener, PurchasesUpdatedListener {
    /**
     * Built in onCreate with this activity as its PurchasesUpdatedListener, so purchase results
     * arrive in onPurchasesUpdated; onDestroy closes it.
     */
    private lateinit var billingClient: BillingClient
    private lateinit var messageText: TextView
    private lateinit var buyButton: Button
    /**
     * Details of remove_ads from the last OK query. They stay null until then, and buy() returns
     * without doing anything while they are null.
     */
    private var product: ProductDetails? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.form_remove_ads)

        messageText = findViewById(R.id.txtMessage)
        messageText.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        buyButton = findViewById(R.id.btnBuy)
        buyButton.typeface = FontLoader.load("fonts/Dosis-Bold.ttf", this)
        buyButton.setOnClickListener(this)
        // Enabled once the product details have arrived.
        buyButton.isEnabled = false
        findViewById<View>(R.id.backbutton).setOnClickListener(this)
        findViewById<View>(R.id.relBack).setOnClickListener(this)

        // Only the value 1 counts as removed. The button is then hidden, but billing still
        // connects below.
        if (Prefs.getAdsRemoved(this) == 1) {
            messageText.text = "Ads are removed. Thank you!"
            buyButton.visibility = View.GONE
        } else {
            messageText.text = "Remove all ads from the app with one purchase."
        }

        billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        // The connection is asynchronous, so the product query waits for onBillingSetupFinished. A
        // failed or lost connection leaves Buy disabled.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryProduct()
                }
            }
        })
    }

    /**
     * Asks for the single INAPP product "remove_ads". Only the first entry of an OK, non-empty
     * answer is kept; an empty list or an error leaves Buy disabled.
     */
    private fun queryProduct() {
        val item = QueryProductDetailsParams.Product.newBuilder()
            .setProductId("remove_ads").setProductType(BillingClient.ProductType.INAPP).build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(item)).build()
        billingClient.queryProductDetailsAsync(params) { billingResult, details ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && details.isNotEmpty()) {
                product = details[0]
                buyButton.text = "REMOVE ADS  " + details[0].oneTimePurchaseOfferDetails?.formattedPrice
                buyButton.isEnabled = true
            }
        }
    }

    /**
     * buy() does nothing until product has loaded. A launch result other than OK only shows the
     * retry message; the purchase outcome itself comes through onPurchasesUpdated.
     */
    private fun buy() {
        val details = product ?: return
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details).build()
        val flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(productParams)).build()
        val result = billingClient.launchBillingFlow(this, flowParams)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            messageText.text = "The purchase did not complete. Please try again."
        }
    }

    /**
     * The flag is set only for an OK result with a PURCHASED purchase that lists remove_ads. For
     * example, OK with a single PENDING purchase gives purchase null and falls to the retry
     * message, unless the code is ITEM_ALREADY_OWNED.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        val purchase = purchases?.firstOrNull {
            it.purchaseState == Purchase.PurchaseState.PURCHASED && it.products.contains("remove_ads")
        }
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchase != null) {
            // The flag is stored first. The acknowledgement then runs asynchronously, and its
            // result does not change the flag.
            Prefs.setAdsRemoved(this, 1)
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.acknowledgePurchase(params) { }
            }
            messageText.text = "Ads are removed. Thank you!"
            buyButton.visibility = View.GONE
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            messageText.text = "You already own this. Ads are removed when you go back."
        } else {
            messageText.text = "The purchase did not complete. Please try again."
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnBuy -> buy()
            R.id.backbutton, R.id.relBack -> finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        billingClient.endConnection()
    }
}
