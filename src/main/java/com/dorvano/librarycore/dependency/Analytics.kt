/*
 * Sends Firebase analytics events that always carry an event_count value and up to three optional
 * level parameters. The FirebaseAnalytics instance comes from the global Koin context on the first
 * report call, so Koin must be started before then.
 */
package com.dorvano.librarycore.dependency

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.LazyThreadSafetyMode
import org.koin.mp.KoinPlatformTools

object Analytics {
    /**
     * PUBLICATION lets concurrent first calls each run the lookup, but every caller then gets the
     * first stored instance.
     */
    private val firebaseLazy = lazy(LazyThreadSafetyMode.PUBLICATION) {
        KoinPlatformTools.defaultContext().get().get<FirebaseAnalytics>()
    }

    private fun getFirebaseAnalytics(): FirebaseAnalytics {
        return firebaseLazy.value
    }

    @JvmStatic
    fun report(
            eventName: String,
            event1: String? = null,
            event2: String? = null,
            event3: String? = null,
            eventValue: Long = 1L
    ) {
        Bundle().apply {
            putLong("event_count", eventValue)

            // A null level is left out of the bundle, not stored as an empty value.
            event1?.let { putString("event_level_1", sanitizeParam(it)) }
            event2?.let { putString("event_level_2", sanitizeParam(it)) }
            event3?.let { putString("event_level_3", sanitizeParam(it)) }
        }.let {
            getFirebaseAnalytics().logEvent(eventName, it)
        }
    }

    private fun sanitizeParam(str: String): String {
        // Spaces become underscores, then the result is cut to 64 characters, so "Level One" is
        // sent as "Level_One".
        return str.replace(" ".toRegex(), "_")
                .let {
                    if (it.length > 64) it.substring(0, 64)
                    else it
                }
    }
}
