/*
 * Wraps a single private SharedPreferences file with typed getters and setters. The file is opened
 * lazily from the Context in the global Koin context on first use. Getters return the given
 * default when a key is absent. Each setter runs its own core-ktx edit block, which applies the
 * change asynchronously to disk but makes it visible to later reads at once.
 */
package com.dorvano.librarycore.dependency

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlin.LazyThreadSafetyMode
import org.koin.mp.KoinPlatformTools

object Preference {
    /**
     * PUBLICATION allows the initializer to run more than once under concurrent first access; all
     * callers keep the first result.
     */
    private val preferencesLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
        KoinPlatformTools.defaultContext().get().get<Context>()
                .getSharedPreferences(String.format("%s%s", "appConfig.appName", "Pref"), Context.MODE_PRIVATE)
    }

    private fun sharedPreferences(): SharedPreferences {
        return preferencesLazy.value
    }

    @JvmStatic
    fun getBoolean(key: String, defValue: Boolean = false): Boolean {
        return sharedPreferences().getBoolean(key, defValue)
    }

    @JvmStatic
    fun getInt(key: String, defValue: Int = 0): Int {
        return sharedPreferences().getInt(key, defValue)
    }

    @JvmStatic
    fun getLong(key: String, defValue: Long = 0): Long {
        return sharedPreferences().getLong(key, defValue)
    }

    @JvmStatic
    fun getString(key: String, defValue: String? = null): String? {
        return sharedPreferences().getString(key, defValue)
    }

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        sharedPreferences().edit {
            putBoolean(key, value)
        }
    }

    @JvmStatic
    fun putInt(key: String, value: Int) {
        sharedPreferences().edit {
            putInt(key, value)
        }
    }

    @JvmStatic
    fun putLong(key: String, value: Long) {
        sharedPreferences().edit {
            putLong(key, value)
        }
    }

    @JvmStatic
    fun putString(key: String, value: String?) {
        // SharedPreferences treats a null value here as removing the key.
        sharedPreferences().edit {
            putString(key, value)
        }
    }
}
