package com.dorvano.librarycore.event

/**
 * Subscribers match on this type; equal searchTxt values are still delivered every time.
 */
data class SearchEvent(
    val searchTxt: String
)
