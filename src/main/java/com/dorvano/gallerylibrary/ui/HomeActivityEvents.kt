/*
 * Three HomeActivity extension functions each subscribe to the shared EventBus flow, keep one
 * event type and react to it; each suspends while collecting, so the caller must launch each in
 * its own coroutine. collectLatest cancels a handler that is still running when a newer matching
 * event arrives, and each handler first checks that the passed scope is still active. View changes
 * go to the UI thread through runnables, while lookups run on the collecting coroutine.
 */
package com.dorvano.gallerylibrary.ui

import android.widget.LinearLayout
import android.widget.ProgressBar
import com.dorvano.gallerylibrary.R
import com.dorvano.librarycore.dependency.Analytics
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.log.Log
import com.dorvano.librarycore.event.CardEvent
import com.dorvano.librarycore.event.CategoryEvent
import com.dorvano.librarycore.event.EventBus
import com.dorvano.librarycore.event.InAppEvent
import com.dorvano.librarycore.event.ViewAllEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter

@Suppress("UNCHECKED_CAST")
internal suspend fun HomeActivity.collectViewAllEvents(coroutineScope: CoroutineScope) {
    EventBus.events.filter { it is ViewAllEvent }.collectLatest {
        coroutineScope.ensureActive()
        val viewAllEvent = it as ViewAllEvent
        val progressBar: ProgressBar = findViewById(R.id.load_progress)
        // The progress bar is shown before the search so it stays visible during the lookup; the
        // result runnable gets the same bar.
        runOnUiThread(ShowProgressRunnable(progressBar))
        // "Favorite" lists the saved items instead of searching the store
        val searchItems = if (viewAllEvent.category == "Favorite") {
            getFavDataProvider().items
        } else {
            getSqlDataStore().search(viewAllEvent.category, false)
        }
        val container: LinearLayout = findViewById(R.id.fragment_content)
        val event = CardEvent(searchItems, 0, viewAllEvent.category, 0, 4)
        runOnUiThread(ShowSearchResultRunnable(this, container, event, progressBar))
    }
}


@Suppress("UNCHECKED_CAST")
internal suspend fun HomeActivity.collectCategoryEvents(coroutineScope: CoroutineScope) {
    EventBus.events.filter { it is CategoryEvent }.collectLatest { categoryEvent ->
        coroutineScope.ensureActive()
        // If navigationListener is null, the event is dropped without any effect.
        navigationListener?.showApp((categoryEvent as CategoryEvent).card.key)
    }
}


@Suppress("UNCHECKED_CAST")
internal suspend fun HomeActivity.collectInAppEvents(coroutineScope: CoroutineScope) {
    EventBus.events.filter { it is InAppEvent }.collectLatest {
        coroutineScope.ensureActive()
        val event = it as InAppEvent
        // The key is built from the product id, so product "x" checks "IAP-x"; true means it was
        // already bought and skips billing.
        if (!Preference.getBoolean("IAP-${getIapProductId()}")) {
            try {
                getBillingClient().purchase(getIapProductId(), this)
                // The report is sent only if purchase() returned without throwing.
                Analytics.report("iap_purchase")
                Log.print("Purchase button selected.")
            } catch (ex: Exception) {
                Analytics.report("iap_purchase_failure")
                Log.error("Purchase failure.", ex)
            }
        } else {
            Log.print("Purchase -> Product already purchased.")
            runOnUiThread(AlreadyPurchasedRunnable(this))
        }
    }
}
