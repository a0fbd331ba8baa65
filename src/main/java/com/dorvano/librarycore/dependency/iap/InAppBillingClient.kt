/*
 * Contract for a billing client: readiness check, async product-detail query, and purchase
 * launched from an Activity.
 */
package com.dorvano.librarycore.dependency.iap

import android.app.Activity

interface InAppBillingClient {

    fun isReady(): Boolean

    fun queryProductDetailsAsync()

    fun purchase(productId: String, activity: Activity): Boolean
}
