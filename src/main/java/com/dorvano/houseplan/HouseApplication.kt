/*
 * Starts the dependency injection context with the library modules plus the house module, then
 * stores an ad unit setting.
 */
package com.dorvano.houseplan

import android.util.Log
import com.dorvano.gallerylibrary.GalleryApplication
import com.dorvano.gallerylibrary.galleryModule
import com.dorvano.librarycore.coreModule
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.networkModule
import com.dorvano.player.exoPlayerModule
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

class HouseApplication : GalleryApplication() {

    override fun onCreate() {
        super.onCreate()
        Log.d("Test", "Launching...")
        // This runs after super.onCreate, so the GalleryApplication setup finishes before any
        // module is registered.
        startKoin {
            androidLogger()
            androidContext(this@HouseApplication)
            // houseModule, from HouseModule.kt, is loaded alongside the library modules in one
            // context.
            modules(coreModule, networkModule, galleryModule, exoPlayerModule, houseModule)
        }

        // The value is written under the ADD_UNIT key on every launch, after Koin has started.
        Preference.putString("ADD_UNIT", "ca-app-pub-0000000000000000/0000000000")
    }
}
