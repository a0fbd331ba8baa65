/*
 * Supplies the launch screen's hooks. load() starts the Mobile Ads SDK, flushes the log and
 * resolves the data provider and image handler from the Koin scope. It reports success only when
 * the provider has a non-empty category, and loadActivity() opens HomeActivity. The billing client
 * is resolved lazily and is touched on every resume.
 */
package com.dorvano.gallerylibrary.ui

import android.content.Intent
import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.biz.handler.ImageHandler
import com.dorvano.librarycore.dependency.iap.InAppBillingClient
import com.dorvano.librarycore.dependency.log.Log
import com.dorvano.librarycore.ui.activity.BaseLaunchActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.initialization.InitializationStatus
import org.koin.android.ext.android.getKoinScope

class LaunchActivity : BaseLaunchActivity() {

    private val billingClient: InAppBillingClient by lazy {
        getKoinScope().get(InAppBillingClient::class, null, null)
    }

    private fun initAds() {
        MobileAds.initialize(
            this
        ) { initializationStatus -> onInitializationComplete(initializationStatus) }
        // Ads test devices.
        val requestConfiguration = RequestConfiguration.Builder()
            .setTestDeviceIds(listOf("499834BA24E85A1B16E6344E60F755A8")).build()
        MobileAds.setRequestConfiguration(requestConfiguration)
    }

    private fun onInitializationComplete(initializationStatus: InitializationStatus) {
    }

    override suspend fun load(): Boolean {
        return try {
            // These local lazy delegates resolve only when first read, which happens in the log
            // call below, so a failed Koin lookup is thrown inside the try and turns into false.
            val dataProvider: DataProvider by lazy {
                getKoinScope().get(DataProvider::class, null, null)
            }
            val imageHandler: ImageHandler by lazy {
                getKoinScope().get(ImageHandler::class, null, null)
            }
            initAds()
            Log.flush()
            android.util.Log.i("CAT", "" + dataProvider.category + imageHandler)

            // Has data.
            dataProvider.category.isNotEmpty()
        } catch (e: Exception) {
            // Any exception is logged and reported as a failed load rather than escaping the
            // suspend call.
            Log.error("Launch activity failed.", e)
            false
        }
    }

    override fun loadActivity() {
        startActivity(Intent(this, HomeActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        // Reading billingClient here resolves its lazy delegate from the Koin scope on the first
        // resume; the returned readiness value is not used.
        billingClient.isReady()
    }
}
