package com.dorvano.librarycore.configuration

import android.content.Context
import android.net.ConnectivityManager
import org.koin.mp.KoinPlatformTools

object NetworkMonitor {

    /**
     * True when a connected network exists. Koin must hold a Context before the first call.
     */
    @JvmStatic
    fun isNetworkConnected(): Boolean {
        val context = KoinPlatformTools.defaultContext().get().get<Context>()
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
