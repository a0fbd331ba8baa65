package com.dorvano.librarycore.event

/**
 * Subscribers rebuild the home screen only for the name "Home".
 */
data class HomeEvent(val eventName: String)
