/*
 * Reads app and device facts afresh on every access, each getter going through the Context that
 * Koin holds; nothing is cached.
 */
package com.dorvano.librarycore.configuration

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.provider.Settings
import org.koin.mp.KoinPlatformTools

/**
 * Facts about the running app and device, read from the Context that Koin holds.
 */
object AppConfig {

    /**
     * Looked up on each read, so Koin must already hold a Context before any property here is
     * used.
     */
    private val context: Context
        get() = KoinPlatformTools.defaultContext().get().get()

    val appName: String
        get() = context.applicationInfo.loadLabel(context.packageManager).toString()

    val appVersion: String
        get() = context.packageManager.getPackageInfo(packageName, 0).versionName ?: ""

    val deviceId: String
        @SuppressLint("HardwareIds")
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    val packageName: String
        get() = context.packageName

    /**
     * The mask keeps only the device-type bits of uiMode, so night-mode bits do not change the
     * result.
     */
    val isTv: Boolean
        get() = (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
                Configuration.UI_MODE_TYPE_TELEVISION

    // This build bills through Google Play.
    val isPlayStoreClient = true
}
