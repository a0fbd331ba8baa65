/*
 * Passes events from EventBus.events, through HomeEventFlow, to HomeEventHandler.handle;
 * collectLatest cancels an unfinished handle call when a newer event arrives.
 */
package com.dorvano.gallerylibrary.ui

import com.dorvano.librarycore.event.EventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

internal class HomeEventCollector(private val activity: HomeActivity) {
    suspend fun collect(scope: CoroutineScope) {
        HomeEventFlow(EventBus.events).collectLatest(HomeEventHandler(scope, activity)::handle)
    }
}
