/*
 * Process-wide publish/subscribe: publish emits any object into one shared flow on the IO scope,
 * and each subscribe launches its own collector filtered to one type.
 */
package com.dorvano.librarycore.event

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

object EventBus {
    /**
     * With no replay or buffer, an event published before a subscriber starts collecting never
     * reaches that subscriber.
     */
    private val mutableSharedFlow = MutableSharedFlow<Any>()
    val events: SharedFlow<Any> = mutableSharedFlow.asSharedFlow()

    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun publish(event: Any) {
        scope.launch { mutableSharedFlow.emit(event) }
    }

    inline fun <reified T> subscribe(crossinline onEvent: (T) -> Unit) {
        scope.launch {
            // A newer event cancels the previous one's block, and ensureActive skips a handler
            // whose event is already superseded.
            events.filterIsInstance<T>().collectLatest {
                coroutineContext.ensureActive()
                onEvent(it)
            }
        }
    }
}
