package com.dorvano.gallerylibrary.ui

import com.dorvano.librarycore.event.HomeEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

/**
 * Handles a [HomeEvent] by posting work to the activity's UI thread.
 *
 * @param coroutineScope Used for cooperative cancellation checks.
 * @param activity The [HomeActivity] to update.
 */
internal class HomeEventHandler(
    private val coroutineScope: CoroutineScope,
    private val activity: HomeActivity,
) {
    /**
     * Processes a [HomeEvent], posting a [HomeActivity.RefreshHomeRunnable] to the main thread.
     *
     * @param event The home event emitted by the bus.
     */
    suspend fun handle(event: Any?) {
        // Throws CancellationException once the subscriber's scope is inactive, so no refresh is
        // posted.
        coroutineScope.ensureActive()
        val homeEvent = event as HomeEvent
        // Runs the refresh at once when already on the UI thread; otherwise posts it and returns.
        activity.runOnUiThread(RefreshHomeRunnable(activity))
    }
}
