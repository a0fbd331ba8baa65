/*
 * Stores string values in Preference with their save time, under DG_VALUE_ and DG_KEY_ forms of
 * the same key. get gives null when nothing is stored, or when the entry is expired and the
 * network is connected, so stale values still serve offline.
 */
package com.dorvano.librarycore.dependency

import com.dorvano.librarycore.configuration.NetworkMonitor
import java.util.concurrent.TimeUnit

class Cache(private val expireInDays: Int) {
    operator fun get(key: String): String? =
            when {
                hasNoValue(key) -> null

                isExpired(key) && NetworkMonitor.isNetworkConnected() -> null

                else -> Preference.getString("DG_VALUE_$key")
            }

    fun put(key: String, value: String) {
        // "{}" in any case is skipped, because hasNoValue reads "{}" as empty.
        if (!value.equals("{}", ignoreCase = true)) {
            Preference.putLong("DG_KEY_$key", System.currentTimeMillis())
            Preference.putString("DG_VALUE_$key", value)
        }
    }

    private fun hasNoValue(key: String) =
            Preference.getString("DG_VALUE_$key", "{}") == "{}"

    /**
     * A missing save time reads as 0 and so counts as expired; with expireInDays 1, an entry saved
     * 25 hours ago is expired.
     */
    fun isExpired(key: String) =
            Preference.getLong("DG_KEY_$key", 0) <
                    System.currentTimeMillis() - TimeUnit.DAYS.toMillis(expireInDays.toLong())
}
