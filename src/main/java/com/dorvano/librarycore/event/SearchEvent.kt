package com.dorvano.librarycore.event

/**
 * Subscribers match on this type; equal queries are still delivered every time. A null content
 * searches the current content.
 */
data class SearchEvent(
    val query: String,
    val content: ContentEvent? = null
)
