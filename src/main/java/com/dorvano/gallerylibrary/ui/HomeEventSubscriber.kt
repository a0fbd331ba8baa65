package com.dorvano.gallerylibrary.ui

import com.dorvano.librarycore.event.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Extension wrapper for the [HomeEvent] subscription loop.
 *
 * Collects events from [EventBus], dispatching [HomeEvent] instances
 * to [HomeEventHandler].
 *
 * @param activity The host [HomeActivity].
 */
internal class HomeEventSubscriber(private val activity: HomeActivity) {
    suspend fun CoroutineScope.collectHomeEvents() {
        val events = EventBus.events
        // The handler checks this outer scope, not the per-event coroutine of collectLatest.
        val handler = HomeEventHandler(this@collectHomeEvents, activity)
        // A newer home event cancels the block still running for an earlier one.
        HomeEventFlow(events).collectLatest(handler::handle)
    }
}
