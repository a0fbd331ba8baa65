/*
 * Declares the house app's Koin bindings: its gallery data source, a named list of related apps,
 * and the in-app purchase setup. All of them use the same remove-ads product id.
 */
package com.dorvano.houseplan

import com.dorvano.gallerylibrary.data.GalleryDataProvider
import com.dorvano.librarycore.biz.data.DataProvider
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.iap.InAppAccessor
import com.dorvano.librarycore.dependency.iap.InAppBillingClient
import com.dorvano.librarycore.dependency.iap.InAppType
import com.dorvano.librarycore.ui.model.CardView
import com.google.gson.Gson
import com.google.iap.GoogleBillingClient
import kotlinx.coroutines.runBlocking
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Because createdAtStart is false, each single is built on its first request rather than when the
 * module loads.
 */
val houseModule: Module = module(createdAtStart = false) {
    single<DataProvider>() {
        // runBlocking blocks whichever thread first requests DataProvider until the
        // "gallery_house" data has loaded; as a single, this happens once.
        runBlocking { GalleryDataProvider(get(), get()).get("gallery_house") }
    }

    // The qualifier keeps this list apart from any unnamed List<CardView>; each entry holds a
    // title, a package name and an image URL.
    single<List<CardView>>(named("moreApps")) {
        listOf(
            CardView(
                "3D House designs",
                "com.dorvano.houseplan",
                "https://m.media-amazon.com/images/I/81DubeR3uJL.png"
            ),
            CardView(
                "Ceiling designs",
                "com.dorvano.ceiling",
                "https://m.media-amazon.com/images/I/81A5-K0pqKL.png"
            ),
            CardView(
                "Bedroom designs",
                "com.dorvano.bedroomideas",
                "https://m.media-amazon.com/images/I/81V4sO98WAL.png"
            )
        )
    }

    // IAP
    single<String>(named("IAP_PRODUCT")) { "house_remove_ads" }
    // IAP_FREE is set to true as a side effect of first resolving InAppAccessor, not when the
    // module is declared.
    single<InAppAccessor> {
        Preference.putBoolean("IAP_FREE", true)
        InAppAccessor(
            get(),
            "house_remove_ads"
        )
    }
    single<InAppBillingClient> {
        // The product id maps to InAppType.ENT, and it has to match the id given to InAppAccessor
        // and IAP_PRODUCT above.
        GoogleBillingClient(
            get(),
            mapOf("house_remove_ads" to InAppType.ENT),
            Gson()
        )
    }
}
