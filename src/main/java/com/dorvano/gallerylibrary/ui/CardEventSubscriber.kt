package com.dorvano.gallerylibrary.ui

import com.dorvano.librarycore.event.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * Extension-function wrapper for the [EventBus] subscription loop that
 * handles card events.
 *
 * @param activity The host [HomeActivity].
 */
internal class CardEventSubscriber(private val activity: HomeActivity) {
    /**
     * Suspends and collects events from [EventBus], dispatching
     * [CardEvent] instances to [CardEventHandler].
     */
    suspend fun CoroutineScope.collectCardEvents() {
        val events = EventBus.events
        // The handler checks this outer scope, not the per-event coroutine that collectLatest
        // creates.
        val handler = CardEventHandler(this@collectCardEvents, activity)
        // A newer card event cancels the handler block still running for the previous one.
        CardEventFlow(events)
            .collectLatest(handler::handle)
    }
}
