package com.dorvano.gallerylibrary.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [Flow] that emits only [ViewAllEvent] instances from the underlying event flow.
 *
 * Wraps the raw [EventBus.events] hot flow and passes every item through
 * [ViewAllEventFilter] before it reaches the downstream collector.
 *
 * @param source The underlying event flow (typically [EventBus.events]).
 */
internal class ViewAllEventFlow(
    private val source: Flow<Any?>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each collect call wraps its own collector in a new filter, so separate collections share
        // no filter state.
        source.collect(ViewAllEventFilter(collector))
    }
}
