package com.dorvano.librarycore.dependency.iap

import com.dorvano.librarycore.configuration.AppConfig
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.accessor.CloudDataAccessor
import com.dorvano.librarycore.ui.model.CardView
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlinx.coroutines.runBlocking

class InAppAccessor(
    private val cloudDataAccessor: CloudDataAccessor,
    private val productId: String
) {

    // store free flag
    private val free: Boolean = Preference.getBoolean("IAP_FREE", false)

    // store override flag
    private val overrideEnabled: Boolean

    init {

        /*
            check override
            looks up to the override database to enable premium for selected devices
         */
        if (Preference.getBoolean(IAP_OVERRIDE_ENABLED, false)) {

            runBlocking {

                // get data
                @Suppress("UNCHECKED_CAST")
                val overrideDB = (cloudDataAccessor.getData(
                    IAP_OVERRIDE_DB,
                    mapType
                ) as Map<String, List<String>>)

                // get current app name and device id
                val appName = AppConfig.appName
                val deviceId = AppConfig.deviceId

                // check if matches
                val override = overrideDB[appName]?.contains(deviceId) ?: false

                // store override flag
                Preference.putBoolean(IAP_OVERRIDE_ENABLED, override)
            }
        }

        overrideEnabled = Preference.getBoolean(IAP_OVERRIDE_ENABLED, false)
    }

    fun isFree(item: CardView): Boolean {
        return free || item.key.hashCode() % 4 == 0
    }

    fun isPlayable(item: CardView): Boolean {

        return if (free || isFree(item) || overrideEnabled) {
            true
        } else {
            Preference.getBoolean("IAP-$productId")
        }
    }

    companion object {

        // type map
        private val mapType: Type = object : TypeToken<Map<String?, List<String>>?>() {}.type

        // flag that override is enabled
        @Deprecated("")
        const val IAP_OVERRIDE_ENABLED = "IAP_OVERRIDE_ENABLED"

        // database path for override database
        @Deprecated("")
        const val IAP_OVERRIDE_DB = "iap_override"
    }
}
