package com.dorvano.gallerylibrary.ui

import com.dorvano.librarycore.event.ViewAllEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * A [FlowCollector] that filters for [ViewAllEvent] and forwards matching items.
 *
 * Non-matching items are silently dropped. The type check is made for each
 * emitted item.
 *
 * @param collector The downstream [FlowCollector] that receives matching items.
 */
internal class ViewAllEventFilter(private val collector: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Items of any other type, including null, are dropped without suspending, so the upstream
        // continues at once.
        if (value is ViewAllEvent) {
            collector.emit(value)
        }
    }
}
