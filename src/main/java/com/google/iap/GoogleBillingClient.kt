/*
 * Wraps the Play Billing client to load product details, launch purchases and record owned in-app
 * products. Construction starts the connection. Once setup succeeds, cached product details are
 * read from preferences as JSON, and only when none are cached does it query product details and
 * existing purchases. Queried details fill productDetailsMap, which purchase needs, and are
 * written back to the cache. Purchases from the purchase listener and from the query are handled
 * the same way: each purchased product gets a preference flag, and any unacknowledged purchase is
 * acknowledged.
 */
package com.google.iap

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.dorvano.librarycore.configuration.AppConfig
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.iap.InAppBillingClient
import com.dorvano.librarycore.dependency.iap.InAppType
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

class GoogleBillingClient(
    context: Context,
    private val products: Map<String, InAppType>,
    private val gson: Gson
) : InAppBillingClient {
    /**
     * Forwards billing flow results to onPurchasesUpdated. It is declared before billingClient
     * because the builder reads it during initialisation.
     */
    private val purchasesUpdatedListener =
        PurchasesUpdatedListener { billingResult: BillingResult, list: List<Purchase>? ->
            onPurchasesUpdated(
                billingResult,
                list
            )
        }

    private val billingClientStateListener: BillingClientStateListener =
        object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {
                Log.i("IAP", "onBillingServiceDisconnected")
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.i("IAP", "onBillingSetupFinished - ${billingResult.responseCode}")
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // A missing cache defaults to an empty JSON object, which yields an empty map
                    // and triggers a fresh query.
                    val json =
                        Preference.getString("IAP-PRODUCTS", "{}")
                    val map: Map<String, ProductDetails> =
                        gson.fromJson(json, ProductTypeHolder.productsType)
                    productDetailsMap.putAll(map)
                    Log.i("IAP", "ProductsMap at Setup - $productDetailsMap")
                    // Only an empty cache triggers the queries, so existing purchases are
                    // re-queried only when no product details were cached.
                    if (productDetailsMap.isEmpty()) {
                        queryProductDetailsAsync()
                        queryPurchases()
                    }
                }
            }
        }

    /**
     * Declared before billingClient, so the map exists before init starts the connection and the
     * setup callback fills it.
     */
    private val productDetailsMap = HashMap<String, ProductDetails>()

    private val billingClient: BillingClient = BillingClient
        .newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases()
        .build()

    /**
     * The connection starts once, at construction, and onBillingServiceDisconnected only logs.
     */
    init {
        billingClient.startConnection(billingClientStateListener)
    }

    override fun isReady(): Boolean {
        return billingClient.isReady
    }

    override fun purchase(productId: String, activity: Activity): Boolean {
        // Returns false when the product has no known details, for example before setup or a query
        // has filled the map.
        val productDetails =
            productDetailsMap[productId] ?: return false
        val productDetailsParams = BillingFlowParams.ProductDetailsParams
            .newBuilder()
            .setProductDetails(productDetails)
            .build()

        val paramsList = listOf(productDetailsParams)
        val billingFlowParams = BillingFlowParams
            .newBuilder()
            .setProductDetailsParamsList(paramsList)
            .build()

        val result: BillingResult = billingClient.launchBillingFlow(
            activity,
            billingFlowParams
        )
        // True means the billing flow launched, not that the purchase completed; the outcome
        // arrives later through onPurchasesUpdated.
        return result.responseCode == BillingClient.BillingResponseCode.OK
    }

    /**
     * Turns each map entry into one query Product, with the key as product ID and its InAppType's
     * google_type as the type.
     */
    private fun createProductQueryList(entry: Map<String, InAppType>): List<QueryProductDetailsParams.Product> {
        return entry.entries.map { (key, value) ->
            QueryProductDetailsParams.Product
                .newBuilder()
                .setProductId(key)
                .setProductType(value.google_type)
                .build()
        }
    }

    override fun queryProductDetailsAsync() {
        val queryProductDetailsParams = QueryProductDetailsParams
            .newBuilder()
            .setProductList(createProductQueryList(products))
            .build()
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailList ->
            onProductDetailsQueried(
                billingResult,
                productDetailList
            )
        }
    }

    /**
     * Queries only in-app one-time products, not subscriptions.
     */
    private fun queryPurchases() {
        val queryPurchasesParams = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        billingClient.queryPurchasesAsync(queryPurchasesParams) { billingResult, purchaseList ->
            onPurchasesQueried(billingResult, purchaseList)
        }
    }

    private fun onPurchasesQueried(
        billingResult: BillingResult,
        purchaseList: MutableList<Purchase>
    ) {
        // A non-OK result drops the whole list without handling any purchase.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            for (purchase in purchaseList) handlePurchase(purchase)
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        // Pending and other states are ignored here. The flag is set on every pass, so handling a
        // purchase again just rewrites true.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Mark purchased products in preferences
            purchase.products.forEach { product ->
                Preference.putBoolean("IAP-$product", true)
            }

            // Acknowledge purchases
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                // The acknowledgment result is only logged.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams.build()) { result ->
                    onPurchaseAcknowledged(result)
                }
            }
        }
    }

    private fun onPurchaseAcknowledged(billingResult: BillingResult) {
        Log.i("IAP", "IAP Purchase acknowledge response - ${billingResult.responseCode}")
    }

    private fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i("IAP", "purchase updates received.")
            // Only purchases for this app's package in the PURCHASED state are handled, and a null
            // list does nothing.
            list?.let { purchaseList ->
                purchaseList.filter { purchase ->
                    purchase.packageName == AppConfig.packageName
                            && purchase.purchaseState == Purchase.PurchaseState.PURCHASED
                }.let { filteredList ->
                    filteredList.forEach { purchase ->
                        handlePurchase(purchase)
                    }
                }
            }
        }
    }

    private fun onProductDetailsQueried(
        billingResult: BillingResult,
        productDetailList: List<ProductDetails>
    ) {
        val responseCode = billingResult.responseCode

        if (responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i("IAP", "ProductsMap at queryProductDetailsAsync - $productDetailList")
            productDetailList.forEach {
                val productId = it.productId
                // A repeated product ID overwrites the earlier entry, so the map holds one details
                // object per ID.
                productDetailsMap[productId] = it
            }
            // The whole map, including entries loaded from the cache, is saved back as JSON for
            // the next setup.
            Preference.putString(
                "IAP-PRODUCTS",
                gson.toJson(productDetailsMap)
            )
        }
    }

    private companion object ProductTypeHolder {
        /**
         * Captures the generic Map<String, ProductDetails> type so Gson can rebuild the typed map
         * from JSON.
         */
        val productsType: Type = object : TypeToken<Map<String, ProductDetails>>() {}.type
    }
}
